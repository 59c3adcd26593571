// Stand-in for the terminal's RGB camera behind androidx.camera (not served by the registry).
// While its lifecycle is at least STARTED, it reads the picture files (jpg, jpeg, png, bmp,
// webp; by name) of the folder that the system property "terminal.camera.dir" names, looping,
// and hands each to the bound ImageAnalysis as a YUV_420_888 frame, at the rate that the
// analysis' CONTROL_AE_TARGET_FPS_RANGE asks (10 frames a second without one). With the
// property unset, or no picture in the folder, no frame is delivered. The folder is read again
// at each frame, so pictures may be swapped while it runs.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.Range;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PictureFolderCamera {
    public static final String FOLDER_PROPERTY = "terminal.camera.dir";
    private static final String TAG = "PictureFolderCamera";

    private final LifecycleOwner owner;
    private final ImageAnalysis analysis;
    private final Thread thread;
    private volatile boolean running = true;
    private int index;
    private final Map<String, Frame> decoded = new HashMap<>();

    public PictureFolderCamera(LifecycleOwner owner, ImageAnalysis analysis) {
        this.owner = owner;
        this.analysis = analysis;
        this.thread = new Thread(this::loop, "picture-folder-camera");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public ImageAnalysis getAnalysis() {
        return analysis;
    }

    public void stop() {
        running = false;
        thread.interrupt();
    }

    private long frameIntervalMs() {
        Object range = analysis.getCaptureOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        int fps = 10;
        if (range instanceof Range && ((Range<?>) range).getUpper() instanceof Integer) {
            fps = Math.max(1, (Integer) ((Range<?>) range).getUpper());
        }
        return 1000L / fps;
    }

    private void loop() {
        while (running) {
            long interval = frameIntervalMs();
            try {
                Lifecycle.State state = owner.getLifecycle().getCurrentState();
                if (state == Lifecycle.State.DESTROYED) break;
                if (state.isAtLeast(Lifecycle.State.STARTED)) {
                    Frame frame = nextFrame();
                    if (frame != null) {
                        analysis.offer(new Proxy(frame, analysis));
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "frame failed", e);
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Frame nextFrame() {
        String dir = System.getProperty(FOLDER_PROPERTY);
        if (dir == null || dir.isEmpty()) return null;
        File[] files = new File(dir).listFiles(f -> {
            String n = f.getName().toLowerCase(Locale.ROOT);
            return f.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")
                    || n.endsWith(".bmp") || n.endsWith(".webp"));
        });
        if (files == null || files.length == 0) return null;
        Arrays.sort(files);
        File file = files[index++ % files.length];
        String key = file.getAbsolutePath() + "@" + file.lastModified();
        Frame frame = decoded.get(key);
        if (frame == null) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                Log.w(TAG, "not a picture: " + file);
                return null;
            }
            frame = Frame.fromBitmap(bitmap);
            decoded.put(key, frame);
        }
        return frame;
    }

    /** A picture as I420: full-size Y, then quarter-size U and V. */
    static final class Frame {
        final int width;
        final int height;
        final byte[] y;
        final byte[] u;
        final byte[] v;

        Frame(int width, int height, byte[] y, byte[] u, byte[] v) {
            this.width = width;
            this.height = height;
            this.y = y;
            this.u = u;
            this.v = v;
        }

        static Frame fromBitmap(Bitmap bitmap) {
            int w = bitmap.getWidth() & ~1;
            int h = bitmap.getHeight() & ~1;
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            byte[] y = new byte[w * h];
            byte[] u = new byte[(w / 2) * (h / 2)];
            byte[] v = new byte[(w / 2) * (h / 2)];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int c = argb[row * w + col];
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    y[row * w + col] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        int i = (row / 2) * (w / 2) + col / 2;
                        u[i] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        v[i] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
            return new Frame(w, h, y, u, v);
        }

        private static int clamp(int x) {
            return Math.max(0, Math.min(255, x));
        }
    }

    private static final class Plane implements ImageProxy.PlaneProxy {
        private final byte[] data;
        private final int rowStride;

        Plane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            // The pixel stride is always 1, since the planes are planar I420, while real
            // YUV_420_888 frames may report 2 for the chroma planes, with U and V interleaved.
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            // This keeps working after the proxy is closed, whereas a closed CameraX ImageProxy
            // throws IllegalStateException when its planes are read.
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }
    }

    private static final class Proxy implements ImageProxy, ImageInfo {
        private final Frame frame;
        private final ImageAnalysis owner;
        /**
         * Taken from System.nanoTime when the proxy is built, not from the sensor's capture time
         * as CameraX reports it.
         */
        private final long timestamp = System.nanoTime();
        private final PlaneProxy[] planes;
        private boolean closed;

        Proxy(Frame frame, ImageAnalysis owner) {
            this.frame = frame;
            this.owner = owner;
            this.planes = new PlaneProxy[] {
                    new Plane(frame.y, frame.width),
                    new Plane(frame.u, frame.width / 2),
                    new Plane(frame.v, frame.width / 2)
            };
        }

        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            owner.frameClosed();
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return frame.width;
        }

        @Override
        public int getHeight() {
            return frame.height;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }
}
