/*
 * Converts camera frames and bitmaps into NV21 byte arrays, converts NV21 into BGR24 buffers, and
 * shrinks, crops and pads NV21 frames. A camera frame enters through yuv420888ToNv21, which packs
 * the Y plane and then interleaves V/U pairs into one array. ensureMaxSize can then shrink it by
 * halving or by nearest-neighbour sampling. cropNv21ToBgr24 cuts a rectangle out with cropNv21,
 * pads it with padNv21 to dimensions that are multiples of 4, and hands it to nv21ToBgr24. Every
 * NV21 array here is a w*h luma block followed by w*h/2 bytes of V,U pairs, one pair per 2x2 block
 * of pixels.
 */
package com.dravadex.terminal.faceengine

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import androidx.camera.core.ImageProxy
import com.arcsoft.imageutil.ArcSoftImageFormat
import com.arcsoft.imageutil.ArcSoftImageUtil

/**
 * Holds no mutable state besides the log tag; each call allocates its own output array.
 */
object FrameConverter {
    private const val TAG = "FrameConverter"

    /**
     * Returns null when the image has fewer than three planes. Otherwise the result is always w*h
     * + w*h/2 bytes long, so a 640x480 frame gives 307200 + 153600 = 460800 bytes.
     */
    fun yuv420888ToNv21(image: ImageProxy): Nv21Frame? {
        val planes = image.planes
        if (planes.size < 3) {
            Log.w(TAG, "Expected 3 planes, got ${planes.size}")
            return null
        }

        val w = image.width
        val h = image.height
        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]

        // Rewinding puts each position at zero so the bulk get below reads from the start of the
        // plane even if the buffer was read before.
        val yBuffer = yPlane.buffer.also { it.rewind() }
        val uBuffer = uPlane.buffer.also { it.rewind() }
        val vBuffer = vPlane.buffer.also { it.rewind() }

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "YUV planes: y=${yBuffer.limit()} (stride=${yPlane.rowStride},pix=${yPlane.pixelStride}), " +
                "u=${uBuffer.limit()} (stride=${uPlane.rowStride},pix=${uPlane.pixelStride}), " +
                "v=${vBuffer.limit()} (stride=${vPlane.rowStride},pix=${vPlane.pixelStride}), w=$w h=$h")
        }

        val ySize = w * h
        val nv21 = ByteArray(ySize + ySize / 2)

        val yPixelStride = yPlane.pixelStride
        val yRowStride = yPlane.rowStride
        if (yPixelStride == 1) {
            // Packed rows allow one bulk copy of the whole luma plane; otherwise each row is read
            // from its row-stride offset, skipping padding at the row's end, e.g. width 640 with
            // row stride 704 skips 64 bytes per row.
            if (yRowStride == w) {
                yBuffer.get(nv21, 0, ySize)
            } else {
                var dst = 0
                for (row in 0 until h) {
                    yBuffer.position(row * yRowStride)
                    yBuffer.get(nv21, dst, w)
                    dst += w
                }
            }
        } else {
            // A pixel stride above 1 means luma samples are spaced apart, so each one is read by
            // absolute index.
            var dst = 0
            for (row in 0 until h) {
                for (col in 0 until w) {
                    nv21[dst++] = yBuffer.get(row * yRowStride + col * yPixelStride)
                }
            }
        }

        // Integer halving drops an odd last column or row of chroma, so with an odd width or
        // height some bytes at the end of nv21 are never written and stay zero.
        val uvW = w / 2
        val uvH = h / 2
        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        val uPixStride = uPlane.pixelStride
        val vPixStride = vPlane.pixelStride

        // This branch takes each pair's two bytes straight from the U buffer, and only when both
        // pixel strides are 2, U holds at least two bytes per pair and V is shorter than one full
        // chroma plane. The U buffer runs U,V,U,V, so each pair is written V (off + 1), then U
        // (off).
        if (uPixStride == 2 && vPixStride == 2 &&
            uBuffer.limit() >= uvW * uvH * 2 &&
            vBuffer.limit() < uvW * uvH) {
            var dst = ySize
            for (row in 0 until uvH) {
                val rowOff = row * uRowStride
                for (col in 0 until uvW) {
                    val off = rowOff + col * 2
                    // Because off only grows, once a pair falls past the limit every later pair
                    // does too, so the skipped pairs leave the tail of nv21 at zero.
                    if (off + 1 < uBuffer.limit()) {
                        nv21[dst++] = uBuffer.get(off + 1)
                        nv21[dst++] = uBuffer.get(off)
                    }
                }
            }
        } else {
            // V and U are read separately at their own strides, V first as NV21 orders them; dst
            // advances even when a read is out of range, so a short plane leaves zero bytes and
            // later pairs stay aligned.
            var dst = ySize
            for (row in 0 until uvH) {
                for (col in 0 until uvW) {
                    val uOff = row * uRowStride + col * uPixStride
                    val vOff = row * vRowStride + col * vPixStride
                    if (vOff < vBuffer.limit()) {
                        nv21[dst] = vBuffer.get(vOff)
                    }
                    dst++
                    if (uOff < uBuffer.limit()) {
                        nv21[dst] = uBuffer.get(uOff)
                    }
                    dst++
                }
            }
        }

        // Rotation is not given here, so it takes the constructor's default.
        return Nv21Frame(
            data = nv21,
            width = w,
            height = h,
            timestamp = image.imageInfo.timestamp,
        )
    }

    /**
     * Frames within the limits come back as the same object. An exact double of the limits, e.g.
     * 1280x960 for the defaults, takes the halving path, and any other oversize frame is resampled
     * to exactly maxW x maxH, which can change its aspect ratio.
     */
    fun ensureMaxSize(frame: Nv21Frame, maxW: Int = 640, maxH: Int = 480): Nv21Frame {
        if (frame.width <= maxW && frame.height <= maxH) return frame
        if (frame.width == maxW * 2 && frame.height == maxH * 2) {
            return scaleNv21Half(frame)
        }
        return scaleNv21Nearest(frame, maxW, maxH)
    }

    /**
     * Keeps the top-left sample of each 2x2 luma block, so a 1280x960 frame becomes 640x480.
     */
    fun scaleNv21Half(frame: Nv21Frame): Nv21Frame {
        val sw = frame.width
        val sh = frame.height
        val dw = sw / 2
        val dh = sh / 2
        val src = frame.data
        val out = ByteArray(dw * dh + dw * dh / 2)

        var di = 0
        for (y in 0 until dh) {
            val srcOff = y * 2 * sw
            for (x in 0 until dw) {
                out[di++] = src[srcOff + x * 2]
            }
        }

        val srcUv = sw * sh
        val dstUv = dw * dh
        // Each output chroma row reads every second source chroma row (y*2*sw past the luma block)
        // and every second V/U pair (x*4), copying V then U unchanged.
        for (y in 0 until dh / 2) {
            val srcOff = srcUv + y * 2 * sw
            val dstOff = dstUv + y * dw
            for (x in 0 until dw / 2) {
                val s = srcOff + x * 4
                val d = dstOff + x * 2
                out[d] = src[s]
                out[d + 1] = src[s + 1]
            }
        }

        return Nv21Frame(out, dw, dh, frame.timestamp, frame.rotation)
    }

    /**
     * Maps each output coordinate to a source one by integer scaling; going from 1920 wide to 640,
     * x = 10 reads source column 10*1920/640 = 30.
     */
    private fun scaleNv21Nearest(frame: Nv21Frame, dw: Int, dh: Int): Nv21Frame {
        val sw = frame.width
        val sh = frame.height
        val src = frame.data
        val out = ByteArray(dw * dh + dw * dh / 2)

        for (y in 0 until dh) {
            // Multiplying before dividing gives the source row index y*sh/dh, and multiplying that
            // by sw turns it into a byte offset.
            val srcOff = y * sh / dh * sw
            val dstOff = y * dw
            for (x in 0 until dw) {
                out[dstOff + x] = src[srcOff + x * sw / dw]
            }
        }

        val srcUv = sw * sh
        val dstUv = dw * dh
        for (y in 0 until dh / 2) {
            val srcOff = srcUv + y * (sh / 2) / (dh / 2) * sw
            val dstOff = dstUv + y * dw
            for (x in 0 until dw / 2) {
                // sx is a source pair index times 2, so it always lands on a V byte and V and U
                // stay together.
                val sx = x * (sw / 2) / (dw / 2) * 2
                out[dstOff + x * 2] = src[srcOff + sx]
                out[dstOff + x * 2 + 1] = src[srcOff + sx + 1]
            }
        }

        return Nv21Frame(out, dw, dh, frame.timestamp, frame.rotation)
    }

    /**
     * Returns null when the ArcSoft conversion reports a nonzero code; otherwise the buffer holds
     * 3 bytes per pixel in B, G, R order.
     */
    fun nv21ToBgr24(nv21: ByteArray, width: Int, height: Int): ByteArray? {
        val bgr24 = ByteArray(width * height * 3)
        val ret = ArcSoftImageUtil.transformImage(
            nv21, bgr24, width, height,
            ArcSoftImageFormat.NV21, ArcSoftImageFormat.BGR24,
        )
        if (ret != 0) {
            Log.e(TAG, "NV21 to BGR24 conversion failed: $ret")
            return null
        }
        return bgr24
    }

    fun bitmapToBgr24(bitmap: Bitmap): ByteArray? {
        var bmp = bitmap
        val width = bmp.width
        val height = bmp.height

        // Scale up to dimensions that are multiples of 4
        val needAlign = width % 4 != 0 || height % 4 != 0
        if (needAlign) {
            // Rounds up to the next multiple of 4: 641 becomes ((641 + 3) / 4) * 4 = 644, while
            // 640 stays 640.
            val newW = ((width + 3) / 4) * 4
            val newH = ((height + 3) / 4) * 4
            Log.d(TAG, "Aligning bitmap from ${width}x$height to ${newW}x$newH")
            bmp = Bitmap.createScaledBitmap(bmp, newW, newH, true)
        }

        val bgr = ByteArray(bmp.width * bmp.height * 3)
        val ret = ArcSoftImageUtil.bitmapToImageData(
            bmp, bgr, ArcSoftImageFormat.BGR24,
        )

        // Only the scaled copy is recycled, and this happens after the pixels have been copied
        // into bgr; the caller's bitmap is left untouched.
        if (needAlign && bmp != bitmap) {
            bmp.recycle()
        }

        if (ret != 0) {
            Log.e(TAG, "Bitmap to BGR24 conversion failed: $ret")
            return null
        }
        return bgr
    }

    /**
     * Uses integer BT.601 limited-range coefficients, so white (255,255,255) gives y = 56100/256 +
     * 16 = 235. Chroma is taken from the top-left pixel of each 2x2 block, not averaged. Pixels
     * are ARGB ints, so alpha is ignored.
     */
    fun bitmapToNv21(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val nv21 = ByteArray(w * h + w * h / 2)

        var yp = 0
        for (j in 0 until h) {
            for (i in 0 until w) {
                val r = (pixels[j * w + i] shr 16) and 0xFF
                val g = (pixels[j * w + i] shr 8) and 0xFF
                val b = pixels[j * w + i] and 0xFF
                val y = (66 * r + 129 * g + 25 * b) / 256 + 16
                nv21[yp++] = y.coerceIn(0, 255).toByte()

                if (j % 2 == 0 && i % 2 == 0) {
                    // For even j and i, (j/2)*w + (i/2)*2 addresses this block's pair, so pixel
                    // (4,2) maps to w*h + w + 4; V is written before U as NV21 orders them.
                    val uvIndex = w * h + (j / 2) * w + (i / 2) * 2
                    // Pairs on an odd last row fail this check because they have no room in the
                    // w*h/2 chroma block.
                    if (uvIndex + 1 < nv21.size) {
                        val u = (-38 * r - 74 * g + 112 * b) / 256 + 128
                        val v = (112 * r - 94 * g - 18 * b) / 256 + 128
                        nv21[uvIndex] = v.coerceIn(0, 255).toByte()
                        nv21[uvIndex + 1] = u.coerceIn(0, 255).toByte()
                    }
                }
            }
        }
        return nv21
    }

    /**
     * Returns null for an empty rect or one outside the frame. Otherwise the buffer covers the
     * crop rounded up to multiples of 4, so a 101x50 crop yields a 104x52 image whose extra
     * columns and rows repeat the edge pixels.
     */
    fun cropNv21ToBgr24(
        nv21: ByteArray,
        width: Int,
        height: Int,
        rect: Rect,
    ): ByteArray? {
        val cropW = rect.width()
        val cropH = rect.height()
        if (cropW <= 0 || cropH <= 0) return null

        val alignedW = ((cropW + 3) / 4) * 4
        val alignedH = ((cropH + 3) / 4) * 4

        val croppedNv21 = cropNv21(nv21, width, height, rect) ?: return null

        // Already aligned crops go straight to conversion without an extra padded copy.
        return if (cropW == alignedW && cropH == alignedH) {
            nv21ToBgr24(croppedNv21, cropW, cropH)
        } else {
            val padded = padNv21(croppedNv21, cropW, cropH, alignedW, alignedH)
            nv21ToBgr24(padded, alignedW, alignedH)
        }
    }

    /**
     * Expects src to be a tightly packed srcW x srcH NV21 array, as cropNv21 produces, with dstW
     * >= srcW and dstH >= srcH.
     */
    private fun padNv21(src: ByteArray, srcW: Int, srcH: Int, dstW: Int, dstH: Int): ByteArray {
        val result = ByteArray(dstW * dstH + dstW * dstH / 2)

        // Y plane: copy rows, pad right edge by repeating last pixel
        for (row in 0 until srcH) {
            System.arraycopy(src, row * srcW, result, row * dstW, srcW)
            val lastPixel = src[row * srcW + srcW - 1]
            for (col in srcW until dstW) {
                result[row * dstW + col] = lastPixel
            }
        }
        // Pad bottom rows by repeating last row
        val lastRowOff = (srcH - 1) * dstW
        for (row in srcH until dstH) {
            // The copy reads from result's last source row, which is already widened, so the added
            // rows include the right-edge padding.
            System.arraycopy(result, lastRowOff, result, row * dstW, dstW)
        }

        // UV plane (NV21: V first, then U)
        val srcUvOff = srcW * srcH
        val dstUvOff = dstW * dstH
        val srcUvH = srcH / 2
        val dstUvH = dstH / 2

        // A chroma row holds srcW / 2 whole V/U pairs; with an odd srcW its last byte is no pair.
        val srcUvW = srcW / 2 * 2
        for (row in 0 until srcUvH) {
            System.arraycopy(src, srcUvOff + row * srcW, result, dstUvOff + row * dstW, srcUvW)
            // The last whole pair is repeated into the added columns, and stepping by 2 keeps V on
            // even and U on odd offsets; srcW must be at least 2 for these indices to stay in the
            // row.
            val lastV = src[srcUvOff + row * srcW + srcUvW - 2]
            val lastU = src[srcUvOff + row * srcW + srcUvW - 1]
            for (col in srcUvW until dstW step 2) {
                result[dstUvOff + row * dstW + col] = lastV
                result[dstUvOff + row * dstW + col + 1] = lastU
            }
        }
        // Extra chroma rows are copies of the last source chroma row, which is already padded to
        // dstW.
        val lastUvRowOff = dstUvOff + (srcUvH - 1) * dstW
        for (row in srcUvH until dstUvH) {
            System.arraycopy(result, lastUvRowOff, result, dstUvOff + row * dstW, dstW)
        }

        return result
    }

    /**
     * Returns null when the rect leaves the frame; right and bottom are exclusive, so rect.right
     * == srcW is allowed.
     */
    private fun cropNv21(src: ByteArray, srcW: Int, srcH: Int, rect: Rect): ByteArray? {
        val cropW = rect.width()
        val cropH = rect.height()
        if (rect.left < 0 || rect.top < 0 ||
            rect.right > srcW || rect.bottom > srcH) {
            Log.w(TAG, "Crop rect out of bounds: $rect, frame=${srcW}x$srcH")
            return null
        }

        val ySize = cropW * cropH
        val uvSize = ySize / 2
        val result = ByteArray(ySize + uvSize)

        for (row in 0 until cropH) {
            val srcOff = (rect.top + row) * srcW + rect.left
            val dstOff = row * cropW
            System.arraycopy(src, srcOff, result, dstOff, cropW)
        }

        // NV21 layout: [Y(w*h)] [VU interleaved (w/2)*(h/2)*2]
        // Crop UV from interleaved V/U pairs
        val uvSrcOff = srcW * srcH
        // Halving maps pixel coordinates to chroma rows and pairs, so a rect at left 10, top 6
        // starts at chroma row 3, pair 5, byte uvSrcOff + 3*srcW + 10.
        val uvCropLeft = rect.left / 2
        val uvCropTop = rect.top / 2
        val uvCropW = cropW / 2
        val uvCropH = cropH / 2

        for (row in 0 until uvCropH) {
            val srcRow = uvCropTop + row
            val srcRowOff = uvSrcOff + srcRow * srcW + uvCropLeft * 2
            // Destination chroma rows are cropW bytes apart, matching the tight layout that
            // padNv21 and nv21ToBgr24 read.
            val dstRowOff = ySize + row * cropW
            for (col in 0 until uvCropW) {
                // VU byte pair: V at even, U at odd
                val srcPair = srcRowOff + col * 2
                val dstPair = dstRowOff + col * 2
                // Pairs that would fall outside either array are skipped and stay zero.
                if (srcPair + 1 < src.size && dstPair + 1 < result.size) {
                    result[dstPair] = src[srcPair]       // V
                    result[dstPair + 1] = src[srcPair + 1] // U
                }
            }
        }

        return result
    }
}
