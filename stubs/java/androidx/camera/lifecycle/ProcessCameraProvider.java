// Stand-in for androidx.camera:camera-lifecycle (not served by the registry): binds use cases
// to a lifecycle. Each bound ImageAnalysis gets its frames from a PictureFolderCamera, the
// stand-in of the terminal's RGB camera.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.PictureFolderCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<PictureFolderCamera> cameras = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /**
     * Always the same provider in an already finished future, whatever the context; CameraX's
     * future finishes only after camera initialisation and can fail.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new Ready<>(INSTANCE);
    }

    /**
     * Ignores the selector and gives frames only to ImageAnalysis use cases; CameraX also insists
     * on the main thread and throws when no camera matches the selector.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis && !isBound(useCase)) {
                cameras.add(new PictureFolderCamera(owner, (ImageAnalysis) useCase));
            }
        }
        return new Camera() {
        };
    }

    public synchronized boolean isBound(UseCase useCase) {
        for (PictureFolderCamera camera : cameras) {
            if (camera.getAnalysis() == useCase) return true;
        }
        return false;
    }

    public synchronized void unbindAll() {
        for (PictureFolderCamera camera : cameras) camera.stop();
        cameras.clear();
    }

    /** A future that is already done. */
    private static final class Ready<V> implements ListenableFuture<V> {
        private final V value;

        Ready(V value) {
            this.value = value;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return value;
        }
    }
}
