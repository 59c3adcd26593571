// Stand-in for androidx.camera:camera-core (not served by the registry): the size a bound
// use case delivers.
package androidx.camera.core;

import android.util.Size;

/**
 * Holds only the size; CameraX's ResolutionInfo also reports a crop rect and rotation degrees.
 */
public final class ResolutionInfo {
    private final Size resolution;

    ResolutionInfo(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }
}
