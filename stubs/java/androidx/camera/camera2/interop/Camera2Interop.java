// Stand-in for androidx.camera:camera-camera2 (not served by the registry): passes Camera2
// capture-request options to a use case builder. The stand-in camera reads
// CONTROL_AE_TARGET_FPS_RANGE as its frame rate.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.ImageAnalysis;

public final class Camera2Interop {
    private Camera2Interop() {
    }

    public static final class Extender {
        private final ImageAnalysis.Builder builder;

        /**
         * Takes only an ImageAnalysis.Builder, while CameraX's Extender takes any extendable
         * use-case builder.
         */
        public Extender(ImageAnalysis.Builder builder) {
            this.builder = builder;
        }

        public <ValueT> Extender setCaptureRequestOption(CaptureRequest.Key<ValueT> key, ValueT value) {
            builder.setCaptureRequestOption(key, value);
            return this;
        }
    }
}
