// Stand-in for androidx.camera:camera-core (not served by the registry): the analysis use
// case. The stand-in camera (ProcessCameraProvider) hands it frames; it passes each to the
// analyzer on the analyzer's executor, holding back new frames while one is still open
// (STRATEGY_KEEP_ONLY_LATEST with a queue depth of 1).
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final Size targetResolution;
    private final Map<CaptureRequest.Key<?>, Object> captureOptions;
    private volatile Analyzer analyzer;
    private volatile Executor executor;
    private volatile Size deliveredResolution;
    private final AtomicBoolean frameOpen = new AtomicBoolean(false);

    private ImageAnalysis(Builder builder) {
        this.targetResolution = builder.targetResolution;
        this.captureOptions = new HashMap<>(builder.captureOptions);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        this.analyzer = null;
        this.executor = null;
    }

    public ResolutionInfo getResolutionInfo() {
        Size size = deliveredResolution != null ? deliveredResolution : targetResolution;
        return size == null ? null : new ResolutionInfo(size);
    }

    Object getCaptureOption(CaptureRequest.Key<?> key) {
        return captureOptions.get(key);
    }

    /** Called by the camera with a new frame; false when the frame was dropped. */
    boolean offer(final ImageProxy frame) {
        final Analyzer a = analyzer;
        final Executor e = executor;
        // A frame that arrives while another is still open is dropped here, whereas CameraX under
        // STRATEGY_KEEP_ONLY_LATEST keeps the newest one and delivers it once the open frame is
        // closed.
        if (a == null || e == null || !frameOpen.compareAndSet(false, true)) return false;
        deliveredResolution = new Size(frame.getWidth(), frame.getHeight());
        try {
            e.execute(() -> a.analyze(frame));
        } catch (RuntimeException rejected) {
            frameOpen.set(false);
            return false;
        }
        return true;
    }

    void frameClosed() {
        frameOpen.set(false);
    }

    public static final class Builder {
        private Size targetResolution;
        final Map<CaptureRequest.Key<?>, Object> captureOptions = new HashMap<>();

        /**
         * The rotation is ignored here, as are the arguments of setMaxResolution,
         * setDefaultResolution, setBackpressureStrategy and setImageQueueDepth below, while
         * CameraX applies each of them to the use case.
         */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public Builder setMaxResolution(Size resolution) {
            return this;
        }

        public Builder setDefaultResolution(Size resolution) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setImageQueueDepth(int depth) {
            return this;
        }

        /** Used by Camera2Interop.Extender. */
        public <T> void setCaptureRequestOption(CaptureRequest.Key<T> key, T value) {
            captureOptions.put(key, value);
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
