/*
 * Drives the front camera through CameraX with a single ImageAnalysis use case bound to its own
 * CameraLifecycleOwner. Each frame is converted to NV21 and bounded by 640x480, then given both to
 * PreviewGLRenderer for an on-demand redraw and to the RecognitionController. Host pause and
 * resume, and backlight-on events, move that lifecycle or rebind the use case. An IR capture runs
 * alongside the camera whenever an IR liveness controller is set. In AUTO_TEST builds the camera
 * is never bound, and a FrameGenerator draws into a TextureView instead. shutdown marks the
 * lifecycle destroyed, after which it can no longer be resumed.
 */
package com.dravadex.terminal.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CaptureRequest
import android.opengl.GLSurfaceView
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.dravadex.terminal.BuildConfig
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.faceengine.FrameConverter
import com.dravadex.terminal.faceengine.IrLivenessController
import com.dravadex.terminal.faceengine.RecognitionController
import com.dravadex.terminal.ui.PreviewGLRenderer
import com.dravadex.terminal.webadmin.ConfigHelper
import java.util.concurrent.Executors

/**
 * 相机管理器（CameraX + OpenGL 预览）
 *
 * 前置摄像头只绑定一路 ImageAnalysis：每帧转为 NV21 并限制到 ANALYSIS_SIZE，
 * 同一帧既提交给 PreviewGLRenderer 渲染预览，也交给 RecognitionController 识别。
 * 设置红外活体控制器时另行启动 IrCameraCapture。
 */
class CameraManager(private val context: Context) {

    companion object {
        private const val TAG = "CameraManager"
        /** 人脸分析目标分辨率 */
        private val ANALYSIS_SIZE = Size(640, 480)
    }

    private var recognitionController: RecognitionController? = null
    private var irLivenessController: IrLivenessController? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Runs the analyzer serially. With KEEP_ONLY_LATEST and a queue depth of 1, frames that arrive
     * while one is being processed are dropped rather than queued.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    private var imageAnalysis: ImageAnalysis? = null
    private val cameraLifecycle = CameraLifecycleOwner()
    /**
     * Set only in AUTO_TEST builds.
     */
    private var frameGenerator: FrameGenerator? = null
    private var autoTestTextureView: TextureView? = null
    private var irCameraCapture: IrCameraCapture? = null

    private var glSurfaceView: GLSurfaceView? = null
    private var glRenderer: PreviewGLRenderer? = null

    fun setRecognitionController(controller: RecognitionController?) {
        recognitionController = controller
        // Forwards the controller so it can be set either before or after startCamera.
        frameGenerator?.setRecognitionController(controller)
    }

    /**
     * 设置/清除红外活体：
     *  - 非空时若尚无红外采集则启动，否则把控制器接到现有采集上；
     *  - 置空时仅从红外采集上解除控制器。
     */
    fun setIrLivenessController(controller: IrLivenessController?) {
        // Kept even when null; restoreAfterBacklightOn checks it to decide whether to restart the
        // IR capture.
        irLivenessController = controller
        if (controller != null) {
            if (irCameraCapture == null) {
                startIrCamera()
            } else {
                irCameraCapture?.setIrLivenessController(controller)
            }
        } else {
            irCameraCapture?.setIrLivenessController(null)
        }
    }

    private fun startIrCamera() {
        // Prevents a second capture from being started while one exists.
        if (irCameraCapture != null) return
        val c = IrCameraCapture(context).apply {
            // Uses the stored controller, so the new capture gets whatever setIrLivenessController
            // last stored.
            setIrLivenessController(irLivenessController)
        }
        irCameraCapture = c
        c.start()
    }

    private fun stopIrCamera() {
        irCameraCapture?.stop()
        irCameraCapture = null
    }

    fun startCamera(view: View) {
        // Any other view type is ignored without binding anything.
        if (view !is GLSurfaceView) return
        if (BuildConfig.AUTO_TEST) {
            // Auto-test builds show generated frames (with test overlays) on a TextureView laid over
            // the preview, instead of the camera.
            val parent = view.parent as? ViewGroup ?: return
            val textureView = TextureView(context)
            // Inserting at index + 1 with the same layout params places the TextureView directly
            // above the GL view, covering it.
            parent.addView(textureView, parent.indexOfChild(view) + 1, view.layoutParams)
            autoTestTextureView = textureView
            startFrameGenerator(textureView)
            return
        }
        glSurfaceView = view
        // The GLES 2 context version must be set before setRenderer.
        view.setEGLContextClientVersion(2)
        glRenderer = PreviewGLRenderer()
        view.setRenderer(glRenderer!!)
        // Draws only when requestRender is called from the analyzer, so the preview rate follows
        // the rate of analyzed frames.
        view.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        bindCamera()
    }

    private fun startFrameGenerator(view: TextureView) {
        val database = AppDatabase.getInstance(context)
        val configHelper = ConfigHelper(database)
        frameGenerator = FrameGenerator(database, configHelper).apply {
            setRecognitionController(recognitionController)
        }

        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                frameGenerator?.start(view)
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                frameGenerator?.stop()
                // Returning true lets the TextureView release its SurfaceTexture.
                return true
            }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        // Handles a surface that was already available before the listener was attached, since the
        // callback would not fire for it.
        if (view.isAvailable && view.surfaceTexture != null) {
            frameGenerator?.start(view)
        }
    }

    private fun bindCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, the thread on which unbindAll and
        // bindToLifecycle are called here.
        cameraProviderFuture.addListener({
            try {
                val provider = cameraProviderFuture.get()
                cameraProvider = provider
                // Clears use cases from any earlier bind, so only the new analysis stays bound.
                provider.unbindAll()
                bindAnalysisOnly()
            } catch (e: Exception) {
                Log.e(TAG, "Camera bind failed", e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun bindAnalysisOnly() {
        val provider = cameraProvider ?: return

        // Target, maximum and default resolution are all 640x480, but the camera can still deliver
        // another size, so frames are bounded again after conversion.
        val analysisBuilder = ImageAnalysis.Builder()
            .setTargetRotation(Surface.ROTATION_0)
            .setTargetResolution(ANALYSIS_SIZE)
            .setMaxResolution(ANALYSIS_SIZE)
            .setDefaultResolution(ANALYSIS_SIZE)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setImageQueueDepth(1)
        // Asks Camera2 for a fixed 30–30 fps auto-exposure range.
        Camera2Interop.Extender(analysisBuilder)
            .setCaptureRequestOption(
                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                Range(30, 30)
            )
        val analysis = analysisBuilder.build()

        // Captured when the analyzer is built, so each rebind picks up the renderer current at
        // that moment.
        val renderer = glRenderer
        analysis.setAnalyzer(cameraExecutor) { imageProxy ->
            try {
                val nv21 = FrameConverter.yuv420888ToNv21(imageProxy)
                // Closed right after conversion so CameraX can deliver the next frame; with a
                // queue depth of 1, holding the proxy would stall analysis.
                imageProxy.close()
                // A frame that fails conversion is dropped without reaching the preview or
                // recognition.
                if (nv21 == null) return@setAnalyzer

                val scaledNv21 = FrameConverter.ensureMaxSize(
                    nv21,
                    ANALYSIS_SIZE.width,
                    ANALYSIS_SIZE.height
                )

                if (renderer != null) {
                    // The same array reference goes to both the renderer and recognition.
                    renderer.submitFrame(scaledNv21)
                    glSurfaceView?.requestRender()
                }

                recognitionController?.onNv21Frame(scaledNv21)
            } catch (e: Exception) {
                Log.e(TAG, "Analysis error", e)
                // Covers a failure that happens before the close above; any error from a second
                // close is ignored.
                try { imageProxy.close() } catch (_: Exception) {}
            }
        }
        imageAnalysis = analysis
        // The lifecycle must be RESUMED for the bound use case to receive frames.
        cameraLifecycle.markResumed()
        provider.bindToLifecycle(
            cameraLifecycle,
            CameraSelector.DEFAULT_FRONT_CAMERA,
            analysis
        )

        // Logs the resolution CameraX actually chose, which can differ from the target.
        val resInfo = analysis.resolutionInfo
        val actualRes = resInfo?.resolution
        Log.i(TAG, "Camera bound: ImageAnalysis + OpenGL preview, resolution=$actualRes (target=$ANALYSIS_SIZE)")
    }

    /**
     * 宿主 onPause：keepRunning 时保持相机 lifecycle 为 RESUMED，否则降为 CREATED。
     */
    fun onHostPaused(keepRunning: Boolean) {
        // Keeping the lifecycle RESUMED keeps frames flowing while the host is paused, so the
        // camera can wake the screen.
        if (keepRunning) {
            cameraLifecycle.markResumed()
            Log.i(TAG, "Host paused, keeping camera for screen-off wake")
        } else {
            cameraLifecycle.markCreated()
            Log.i(TAG, "Host paused, camera lifecycle CREATED")
        }
    }

    /** 宿主 onResume：拉回 lifecycle，若分析用例已被解绑则重新绑定 */
    fun onHostResumed() {
        cameraLifecycle.markResumed()
        val analysis = imageAnalysis
        val provider = cameraProvider
        // Rebinds only if a use case was built earlier and is no longer bound; if the first
        // asynchronous bind never finished, nothing happens here.
        if (analysis != null && provider != null && !provider.isBound(analysis)) {
            Log.w(TAG, "Camera unbound after pause, rebinding")
            bindAnalysisOnly()
        }
    }

    /**
     * 屏幕重新点亮后调用：恢复 GL 预览，解绑并重新绑定相机，
     * 启用红外活体时同时重启红外采集。
     */
    fun restoreAfterBacklightOn() {
        try { glSurfaceView?.onResume() } catch (e: Exception) {
            Log.w(TAG, "GLSurfaceView.onResume failed", e)
        }
        cameraLifecycle.markResumed()
        // A null provider means bindCamera never completed, so the full asynchronous bind is
        // repeated.
        if (cameraProvider == null) {
            bindCamera()
        } else {
            Log.i(TAG, "Rebinding camera after backlight on")
            try { cameraProvider?.unbindAll() } catch (e: Exception) {
                Log.w(TAG, "unbindAll after backlight on failed", e)
            }
            // Builds a new ImageAnalysis with a fresh analyzer; the unbindAll above drops the old
            // one.
            bindAnalysisOnly()
        }
        if (irLivenessController != null) {
            // Stop comes first because startIrCamera returns early while a capture exists.
            stopIrCamera()
            startIrCamera()
        }
    }

    /** 释放相机相关资源 */
    fun shutdown() {
        frameGenerator?.stop()
        frameGenerator = null
        stopIrCamera()
        // Clears the analyzer before unbinding, so no further frames reach the renderer or the
        // controller.
        imageAnalysis?.clearAnalyzer()
        imageAnalysis = null
        cameraProvider?.unbindAll()
        cameraProvider = null
        // After this call, markResumed is ignored, so this manager cannot be restarted; a new
        // instance is needed.
        cameraLifecycle.markDestroyed()
        // No new analysis tasks are accepted, but one already queued may still run.
        cameraExecutor.shutdown()
        glRenderer = null
    }

}
