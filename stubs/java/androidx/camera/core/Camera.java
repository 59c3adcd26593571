// Stand-in for androidx.camera:camera-core (not served by the registry): a bound camera.
package androidx.camera.core;

/**
 * Declares no methods here, while CameraX's Camera offers getCameraControl and getCameraInfo.
 */
public interface Camera {
}
