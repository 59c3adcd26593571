// Stand-in for androidx.camera:camera-core (not served by the registry): selects the
// terminal's one RGB camera.
package androidx.camera.core;

/**
 * Lacks DEFAULT_BACK_CAMERA and Builder, which CameraX's CameraSelector offers.
 */
public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;

    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(LENS_FACING_FRONT);

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public int getLensFacing() {
        return lensFacing;
    }
}
