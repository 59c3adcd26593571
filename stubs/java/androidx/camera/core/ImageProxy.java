// Stand-in for androidx.camera:camera-core (not served by the registry): one camera frame,
// YUV_420_888 in three planes.
package androidx.camera.core;

import java.nio.ByteBuffer;

/**
 * Has no crop rect or getImage, unlike CameraX's ImageProxy.
 */
public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
