/*
 * Streams frames from the first back-facing camera into an IrLivenessController, converting each
 * YUV_420_888 image to NV21 and rotating it by the sensor orientation. start() creates a
 * background HandlerThread, picks the camera, records its orientation and the rotated frame size,
 * then opens the device asynchronously. onOpened builds an ImageReader session with a repeating
 * request. Each frame is converted, rotated and passed to storeIrFrame on that same thread. The
 * running flag is shared between the caller's thread and the camera thread, and stop() tears down
 * the session, device, reader and thread in that order.
 */
package com.dravadex.terminal.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.dravadex.terminal.faceengine.IrLivenessController

/**
 * 红外摄像头采集
 * 从后置相机(LENS_FACING_BACK)抓取 YUV 帧，转换为 NV21 并按传感器方向旋转后
 * 送入 IrLivenessController
 */
class IrCameraCapture(private val context: Context) {
    companion object {
        private const val TAG = "IrCameraCapture"
        /**
         * Size requested from the ImageReader; effectiveWidth and effectiveHeight are derived from
         * these constants, not from each frame's reported size.
         */
        private const val TARGET_WIDTH = 640
        private const val TARGET_HEIGHT = 480
    }

    private var cameraManager: CameraManager? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    private var sensorOrientation: Int = 0  // 传感器方向 (0/90/180/270)
    /**
     * Swapped in start() for 90° and 270° sensors and sent with every rotated frame, so the
     * controller receives the upright layout, e.g. 480×640 for a 90° sensor.
     */
    private var effectiveWidth: Int = TARGET_WIDTH   // 旋转后有效宽
    private var effectiveHeight: Int = TARGET_HEIGHT // 旋转后有效高
    @Volatile private var running = false

    private var irLivenessController: IrLivenessController? = null

    /**
     * May be called before or after start(); the listener reads the current controller on each
     * frame and skips frames while it is null or not enabled.
     */
    fun setIrLivenessController(controller: IrLivenessController?) {
        irLivenessController = controller
    }

    fun start() {
        // A second start() while running does nothing; running is set before the camera opens, so
        // frames are accepted as soon as the session delivers them.
        if (running) return
        running = true
        // Camera state callbacks, session callbacks and the image listener are all posted to this
        // thread's looper.
        backgroundThread = HandlerThread("IrCameraThread").apply { start() }
        backgroundHandler = Handler(backgroundThread!!.looper)

        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        cameraManager = manager

        try {
            // 找到第一个 LENS_FACING_BACK 的相机作为红外相机
            var irCameraId: String? = null
            // Takes the first match in cameraIdList order; if no camera faces back, irCameraId
            // stays null.
            for (id in manager.cameraIdList) {
                val chars = manager.getCameraCharacteristics(id)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    irCameraId = id
                    // 读取传感器方向补偿
                    sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
                    break
                }
            }

            if (irCameraId == null) {
                Log.e(TAG, "No back camera")
                return
            }

            // 计算旋转后的有效尺寸
            // sensorOrientation=90 → 图片顺时针旋转90° → 原640×480 变成 480×640
            // sensorOrientation=270 → 图片顺时针旋转270°(逆时针90°) → 480×640
            effectiveWidth = TARGET_WIDTH
            effectiveHeight = TARGET_HEIGHT
            if (sensorOrientation == 90 || sensorOrientation == 270) {
                effectiveWidth = TARGET_HEIGHT
                effectiveHeight = TARGET_WIDTH
            }

            Log.i(TAG, "IR camera: id=$irCameraId, sensorOrientation=$sensorOrientation°, effective=${effectiveWidth}x${effectiveHeight}")

            // openCamera is asynchronous: the session is only built in onOpened, and on disconnect
            // or error the device is closed and cleared with no reopen. Exceptions thrown here,
            // such as a missing camera permission, are only logged by the catch below.
            manager.openCamera(irCameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    cameraDevice = camera
                    createCaptureSession(camera)
                }
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close(); cameraDevice = null
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close(); cameraDevice = null
                }
            }, backgroundHandler)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to start IR camera", e)
        }
    }

    private fun createCaptureSession(camera: CameraDevice) {
        // maxImages 2 lets one image be held while the next arrives, and acquireLatestImage drops
        // older queued images so only the newest is processed.
        imageReader = ImageReader.newInstance(TARGET_WIDTH, TARGET_HEIGHT, ImageFormat.YUV_420_888, 2)

        imageReader!!.setOnImageAvailableListener({ reader ->
            if (!running) return@setOnImageAvailableListener
            val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                // Read once into a local so a concurrent setIrLivenessController call cannot
                // change it between the enabled check and storeIrFrame.
                val ctrl = irLivenessController
                if (ctrl != null && ctrl.enabled) {
                    // YUV_420_888 → NV21
                    val nv21 = yuv420888ToNv21(image)
                    if (nv21 != null) {
                        // 根据传感器方向补偿旋转
                        val rotated = rotateNv21(nv21, image.width, image.height, sensorOrientation)
                        ctrl.storeIrFrame(rotated, effectiveWidth, effectiveHeight)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Frame error", e)
            } finally {
                // Closing in finally returns the buffer even when conversion throws; with only two
                // images allowed, unclosed images would soon block further acquisition.
                image.close()
            }
        }, backgroundHandler)

        try {
            camera.createCaptureSession(listOf(imageReader!!.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    val req = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                        addTarget(imageReader!!.surface)
                        set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                    }
                    // No capture callback is given: results are not observed, only the images that
                    // reach the reader.
                    session.setRepeatingRequest(req.build(), null, backgroundHandler)
                    Log.i(TAG, "IR capture started: ${TARGET_WIDTH}x${TARGET_HEIGHT}")
                }
                override fun onConfigureFailed(s: CameraCaptureSession) { Log.e(TAG, "Session config failed") }
            }, backgroundHandler)
        } catch (e: Exception) { Log.e(TAG, "Create session failed", e) }
    }

    /**
     * 根据传感器方向旋转NV21数据，校正红外摄像头显示方向
     */
    private fun rotateNv21(data: ByteArray, w: Int, h: Int, rotation: Int): ByteArray {
        // Any other angle, including 0, returns the input array itself rather than a copy.
        return when (rotation) {
            // The sensor angle is the clockwise turn that makes the frame upright, so a sensor at
            // 90 is turned 90 clockwise and one at 270 is turned 270 clockwise.
            90 -> rotateNv21_90(data, w, h)  // 顺时针90°
            270 -> rotateNv21_270(data, w, h)  // 顺时针270°(=逆时针90°)
            180 -> rotateNv21_180(data, w, h)
            else -> data
        }
    }

    /**
     * NV21 顺时针旋转 90°（640×480 → 480×640）
     */
    private fun rotateNv21_90(data: ByteArray, w: Int, h: Int): ByteArray {
        // Rotation only rearranges bytes, so the size is unchanged; newW is the rotated row width
        // in bytes for both the Y rows and the VU rows. For 640×480, pixel (0,0) goes to out[479],
        // the top-right of the 480-wide image.
        val out = ByteArray(data.size)
        val newW = h
        // Y plane
        for (y in 0 until h) {
            for (x in 0 until w) {
                // 顺时针90°: 新位置(新x,新y) = 原位置(x,y)
                // 新x = h-1-y, 新y = x
                out[x * newW + (h - 1 - y)] = data[y * w + x]
            }
        }
        // VU interleaved plane (半分辨率)
        val uvW = w / 2
        val uvH = h / 2
        val ySize = w * h
        // Each VU pair covers a 2×2 Y block; source rows are w bytes wide, destination rows newW
        // bytes. For 640×480, uvH=240, so pair (0,0) lands at ySize+239*2, i.e. ySize+478.
        for (uvY in 0 until uvH) {
            for (uvX in 0 until uvW) {
                val srcIdx = ySize + uvY * w + uvX * 2
                // 新uv位置: 新uvX = uvH-1-uvY, 新uvY = uvX
                val newUvX = uvH - 1 - uvY
                val newUvY = uvX
                val dstIdx = ySize + newUvY * newW + newUvX * 2
                out[dstIdx] = data[srcIdx]       // V
                out[dstIdx + 1] = data[srcIdx + 1] // U
            }
        }
        return out
    }

    /**
     * NV21 旋转 180°
     */
    private fun rotateNv21_180(data: ByteArray, w: Int, h: Int): ByteArray {
        val out = ByteArray(data.size)
        val ySize = w * h
        // Y plane
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Reversing both axes amounts to reversing the whole Y plane: index i maps to
                // ySize-1-i.
                out[(h - 1 - y) * w + (w - 1 - x)] = data[y * w + x]
            }
        }
        // VU plane: ySize / 2 字节，即 ySize / 4 个 VU 对
        val uvLen = ySize / 4
        // Reverses the order of whole VU pairs while keeping V before U inside each pair, which
        // flips the chroma grid on both axes at once; for 640×480, uvLen=76800 and pair 0 moves to
        // pair 76799.
        for (i in 0 until uvLen) {
            val srcIdx = ySize + i * 2
            val dstIdx = ySize + (uvLen - 1 - i) * 2
            out[dstIdx] = data[srcIdx]
            out[dstIdx + 1] = data[srcIdx + 1]
        }
        return out
    }

    /**
     * NV21 逆时针旋转 90°（= 顺时针 270°，640×480 → 480×640）
     */
    private fun rotateNv21_270(data: ByteArray, w: Int, h: Int): ByteArray {
        val out = ByteArray(data.size)
        val newW = h
        // Y plane
        for (y in 0 until h) {
            for (x in 0 until w) {
                // 逆时针90°: 新位置 = 原位置(x,y)
                // 新x = y, 新y = w-1-x
                out[(w - 1 - x) * newW + y] = data[y * w + x]
            }
        }
        // VU interleaved plane
        val uvW = w / 2
        val uvH = h / 2
        val ySize = w * h
        for (uvY in 0 until uvH) {
            for (uvX in 0 until uvW) {
                val srcIdx = ySize + uvY * w + uvX * 2
                // 逆时针90°: 新uvX = uvY, 新uvY = uvW-1-uvX
                val newUvX = uvY
                // For 640×480, uvW=320, so pair (0,0) goes to row 319, byte ySize+319*480.
                val newUvY = uvW - 1 - uvX
                val dstIdx = ySize + newUvY * newW + newUvX * 2
                out[dstIdx] = data[srcIdx]       // V
                out[dstIdx + 1] = data[srcIdx + 1] // U
            }
        }
        return out
    }

    /**
     * YUV_420_888 转 NV21
     */
    private fun yuv420888ToNv21(image: Image): ByteArray? {
        val planes = image.planes
        // Returns null with fewer than three planes; otherwise the output is a w*h Y block
        // followed by w*h/2 bytes of V,U pairs.
        if (planes.size < 3) return null
        val yBuffer = planes[0].buffer
        val uBuffer = planes[1].buffer
        val vBuffer = planes[2].buffer
        val w = image.width
        val h = image.height
        val ySize = w * h
        val uvSize = ySize / 2
        val nv21 = ByteArray(ySize + uvSize)

        val yStride = planes[0].rowStride
        var pos = 0
        // A bulk copy is used only when Y rows have no padding; otherwise each row is read from
        // row*yStride, which skips the stride padding.
        if (yStride == w) { yBuffer.get(nv21, 0, ySize); pos = ySize }
        else { for (row in 0 until h) { yBuffer.position(row * yStride); yBuffer.get(nv21, pos, w); pos += w } }

        val uStride = planes[1].rowStride
        val vStride = planes[2].rowStride
        val uPixelStride = planes[1].pixelStride
        val vPixelStride = planes[2].pixelStride

        // Chroma is read with absolute get at row*rowStride + col*pixelStride, so it handles
        // separate planes (pixelStride 1) and interleaved ones (pixelStride 2) alike, without
        // moving buffer positions. V is written before U, which is the NV21 order.
        for (row in 0 until h / 2) {
            val uRowBase = row * uStride
            val vRowBase = row * vStride
            for (col in 0 until w / 2) {
                val uIdx = uRowBase + col * uPixelStride
                val vIdx = vRowBase + col * vPixelStride
                // pos advances only when both indices fall within their buffer limits.
                if (uIdx < uBuffer.limit() && vIdx < vBuffer.limit()) {
                    nv21[pos++] = vBuffer.get(vIdx); nv21[pos++] = uBuffer.get(uIdx)
                }
            }
        }
        return nv21
    }

    fun stop() {
        // Cleared first so the listener drops frames during teardown. The repeating request stops
        // before the session and device close, and the reader closes after them.
        running = false
        try { captureSession?.stopRepeating(); captureSession?.close() } catch (_: Exception) {}
        captureSession = null
        try { cameraDevice?.close() } catch (_: Exception) {}
        cameraDevice = null
        try { imageReader?.close() } catch (_: Exception) {}
        imageReader = null
        // quitSafely lets messages that are already due finish; join waits at most 1000 ms, and an
        // interruption just ends the wait.
        backgroundThread?.let { it.quitSafely()
            try { it.join(1000) } catch (_: InterruptedException) {} }
        backgroundThread = null; backgroundHandler = null
        Log.i(TAG, "IR camera stopped")
    }
}
