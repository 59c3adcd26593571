/*
 * Shadows YuvImage.compressToJpeg. Each pixel of the requested rectangle of an NV21 frame is
 * converted to an opaque ARGB colour, the colours become a bitmap, and that bitmap's JPEG
 * compression writes to the stream.
 */
package com.dravadex.terminal.host;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The host's JPEG encoder for camera frames: Robolectric has none for YuvImage, so an NV21 image
 * is turned into a bitmap and compressed by the host's bitmap encoder.
 */
@Implements(YuvImage.class)
public class HostYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Any other YUV format returns false and writes nothing.
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] data = real.getYuvData();
        int width = real.getWidth();
        int height = real.getHeight();
        int w = rect.width();
        int h = rect.height();
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int x = rect.left + col;
                int y = rect.top + row;
                // The luma plane has one byte per pixel in rows of the full frame width, not the
                // rectangle's width.
                int luma = data[y * width + x] & 0xff;
                // The interleaved V,U plane follows the luma plane, with one pair per 2x2 block.
                // In a 640x480 frame, pixel (5, 3) reads its pair at 307200 + 1 * 640 + 4 =
                // 307844.
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                // Fixed-point conversion: each sum is shifted right by 10 and clamped to 0..255.
                int c = Math.max(0, luma - 16) * 1192;
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                argb[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int x) {
        return Math.max(0, Math.min(255, x));
    }
}
