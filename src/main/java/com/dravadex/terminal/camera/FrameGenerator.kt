/*
 * Produces a steady stream of synthetic NV21 frames on a background HandlerThread, optionally
 * stamps a test overlay into each one, passes it to the recognition controller and paints a
 * rotated, letterboxed preview onto a TextureView. start() creates the thread and posts a runnable
 * that reschedules itself; stop() clears the running flag and tears the thread down. Each tick
 * works on a fresh copy of a prebuilt black buffer, so the overlay never alters the template. The
 * preview also reads the controller's latestFaceRect to outline the face in green.
 */
package com.dravadex.terminal.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import android.view.TextureView
import com.dravadex.terminal.data.AppDatabase
import com.dravadex.terminal.faceengine.Nv21Frame
import com.dravadex.terminal.faceengine.RecognitionController
import com.dravadex.terminal.faceengine.TestOverlayInjector
import com.dravadex.terminal.webadmin.ConfigHelper

/**
 * Generates synthetic 640×480 NV21 black frames at 15 fps.
 * Routes them through the [RecognitionController] as synthetic frames.
 */
class FrameGenerator(
    private val db: AppDatabase,
    private val configHelper: ConfigHelper,
) {
    companion object {
        private const val TAG = "FrameGenerator"
        const val FRAME_WIDTH = 640
        const val FRAME_HEIGHT = 480
        /**
         * 640 × 480 gives 307200 luma bytes, and the interleaved chroma plane adds half that
         * again, so each frame is 460800 bytes.
         */
        private const val Y_SIZE = FRAME_WIDTH * FRAME_HEIGHT
        /**
         * 1000 / 15 is about 66.7, truncated to 66. The delay is counted from the end of each
         * tick's work, so the real rate drops below 15 fps whenever a frame takes noticeable time.
         */
        private const val FRAME_INTERVAL_MS = 66L // 15 fps
    }

    /**
     * Luma 16 with chroma 128 is video-range black with no colour cast. It decodes to RGB (16, 16,
     * 16) in nv21ToBitmap.
     */
    private val blackNv21: ByteArray = ByteArray(Y_SIZE + Y_SIZE / 2).also { buf ->
        for (i in 0 until Y_SIZE) buf[i] = 16.toByte()
        for (i in Y_SIZE until buf.size) buf[i] = 0x80.toByte()
    }

    private var generatorThread: HandlerThread? = null
    private var generatorHandler: Handler? = null
    /**
     * Volatile because stop() can run on another thread while the generator thread reads the flag
     * in each tick.
     */
    @Volatile private var running = false

    /** The TextureView that generated frames are rendered to. */
    private var textureView: TextureView? = null

    /** Shared reference to the recognition controller. */
    private var recognitionController: RecognitionController? = null

    fun setRecognitionController(controller: RecognitionController?) {
        recognitionController = controller
    }

    fun start(view: TextureView) {
        // A second call while running is ignored, so there is never more than one generator
        // thread.
        if (running) return
        textureView = view

        generatorThread = HandlerThread("FrameGenerator").apply { start() }
        generatorHandler = Handler(generatorThread!!.looper)
        running = true

        Log.i(TAG, "Frame generator started at 15 fps")
        generatorHandler!!.post(tickRunnable)
    }

    fun stop() {
        running = false
        // The pending tick is removed before the looper quits, so no further frame is scheduled
        // from the queue.
        generatorHandler?.removeCallbacks(tickRunnable)
        generatorThread?.quitSafely()
        generatorThread = null
        generatorHandler = null
        textureView = null
        Log.i(TAG, "Frame generator stopped")
    }

    private val tickRunnable = object : Runnable {
        override fun run() {
            if (!running) return
            try {
                generateFrame()
            } catch (e: Exception) {
                Log.e(TAG, "Frame generation error", e)
            }
            // Rescheduling happens even after a caught exception, so a single bad frame does not
            // stop the stream.
            generatorHandler?.postDelayed(this, FRAME_INTERVAL_MS)
        }
    }

    private fun generateFrame() {
        // The copy is what the injector and the controller receive, which keeps blackNv21
        // unchanged for later ticks.
        val nv21Data = blackNv21.copyOf()
        val nv21 = Nv21Frame(nv21Data, FRAME_WIDTH, FRAME_HEIGHT)

        // 1. Inject test overlay if enabled
        TestOverlayInjector.injectIfEnabled(nv21, db, configHelper)

        // 2. Pipe through recognition pipeline
        recognitionController?.onNv21Frame(nv21)

        // 3. Render to TextureView
        renderToTextureView(nv21Data)
    }

    private fun renderToTextureView(nv21Data: ByteArray) {
        val tv = textureView ?: return
        val surfaceTexture = tv.surfaceTexture ?: return

        // The bitmap is recycled in the finally block on every path past this point.
        val bitmap = nv21ToBitmap(nv21Data, FRAME_WIDTH, FRAME_HEIGHT) ?: return

        var surface: Surface? = null
        try {
            surface = Surface(surfaceTexture)
            // The Surface wraps the texture per frame and must be released on every path,
            // including a failed lock and a throw.
            val canvas = surface.lockCanvas(null) ?: run {
                surface.release()
                return
            }

            val bmpW = bitmap.width.toFloat()
            val bmpH = bitmap.height.toFloat()
            val canvasW = canvas.width.toFloat()
            val canvasH = canvas.height.toFloat()
            // The scale fits the bitmap inside the canvas and centres it. For example, the rotated
            // 480×640 bitmap on a 1080×1920 canvas gives min(2.25, 3.0) = 2.25, a 1080×1440 image,
            // left 0 and top 240.
            val scale = minOf(canvasW / bmpW, canvasH / bmpH)
            val drawW = (bmpW * scale).toInt()
            val drawH = (bmpH * scale).toInt()
            val left = ((canvasW - drawW) / 2f).toInt()
            val top = ((canvasH - drawH) / 2f).toInt()

            val destRect = Rect(left, top, left + drawW, top + drawH)
            canvas.drawColor(Color.BLACK)
            canvas.drawBitmap(bitmap, null, destRect, null)

            // Draw green face outline box from shared latestFaceRect
            drawFaceBox(canvas, canvasW, canvasH, scale, left.toFloat(), top.toFloat())

            surface.unlockCanvasAndPost(canvas)
            surface.release()
        } catch (e: Exception) {
            Log.e(TAG, "Render to TextureView failed", e)
            surface?.release()
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Draw a green rectangle outline around the latest detected face,
     * using the same scale/offset as drawBitmap.
     */
    private fun drawFaceBox(
        canvas: Canvas,
        canvasW: Float,
        canvasH: Float,
        bmpScale: Float,
        offsetLeft: Float,
        offsetTop: Float,
    ) {
        val rect = recognitionController?.latestFaceRect ?: return
        if (rect.isEmpty) return

        val paint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.STROKE
            strokeWidth = 4f
            isAntiAlias = true
        }

        // Swap the axes of the raw frame rect to match the bitmap rotated by 270°, which also
        // mirrors the vertical axis: raw x becomes FRAME_WIDTH - x.
        val x = rect.top.toFloat()
        // Example: a raw rect (100, 50, 300, 250) becomes x 50, y 640 − 300 = 340, w 200, h 200 in
        // bitmap space.
        val y = (FRAME_WIDTH - rect.right).toFloat()
        val w = (rect.bottom - rect.top).toFloat()
        val h = (rect.right - rect.left).toFloat()

        // Scale bitmap coords to canvas coords + offset
        val bx = x * bmpScale + offsetLeft
        // This uses the same scale and offsets as the destination rect in renderToTextureView, so
        // the box lines up with the drawn image.
        val by = y * bmpScale + offsetTop
        val bw = w * bmpScale
        val bh = h * bmpScale

        canvas.drawRect(bx, by, bx + bw, by + bh, paint)
    }

    /**
     * Convert NV21 to a Bitmap rotated by 270°.
     */
    private fun nv21ToBitmap(nv21: ByteArray, width: Int, height: Int): Bitmap? {
        return try {
            val argb = IntArray(width * height)
            val frameSize = width * height

            for (y in 0 until height) {
                for (x in 0 until width) {
                    val yIdx = y * width + x
                    val yVal = (nv21[yIdx].toInt() and 0xFF)
                    // Each 2×2 pixel block shares one V,U pair, stored V first after the luma
                    // plane, and each chroma row is width bytes long. For example, pixel (5, 3)
                    // reads frameSize + 1·640 + 2·2 = frameSize + 644.
                    val uvIdx = frameSize + (y / 2) * width + (x / 2) * 2
                    val v = (nv21[uvIdx].toInt() and 0xFF) - 128
                    val u = (nv21[uvIdx + 1].toInt() and 0xFF) - 128

                    // These are the BT.601 YUV-to-RGB coefficients. They are applied to the raw Y
                    // value without expanding the 16–235 range, and the results are clamped to
                    // 0–255 below.
                    var r = (yVal + 1.402f * v).toInt()
                    var g = (yVal - 0.344f * u - 0.714f * v).toInt()
                    var b = (yVal + 1.772f * u).toInt()
                    r = r.coerceIn(0, 255)
                    g = g.coerceIn(0, 255)
                    b = b.coerceIn(0, 255)
                    argb[yIdx] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
            }

            val src = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
            // Rotating by 270° swaps the dimensions, so 640×480 becomes 480×640.
            val m = Matrix().apply { postRotate(270f) }
            val rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
            // createBitmap can return the source itself, so the source is recycled only when a new
            // bitmap was made.
            if (rotated != src) src.recycle()
            rotated
        } catch (e: Exception) {
            Log.e(TAG, "NV21→Bitmap failed", e)
            null
        }
    }
}
