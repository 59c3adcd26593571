// Stand-in for androidx.camera:camera-core (not served by the registry): a frame's metadata.
package androidx.camera.core;

/**
 * Gives only the timestamp here, while CameraX's ImageInfo also reports rotation degrees.
 */
public interface ImageInfo {
    /** Capture time in nanoseconds. */
    long getTimestamp();
}
