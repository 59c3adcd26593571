// Stand-in for the face SDK's image conversions (com.arcsoft.imageutil.ArcSoftImageUtil; the SDK is
// served by no registry): NV21 <-> BGR24 and Bitmap -> BGR24/NV21 with the BT.601 studio-range
// formulas. Returns 0 on success.
package com.arcsoft.imageutil;

import android.graphics.Bitmap;

public final class ArcSoftImageUtil {
    private static final int OK = 0;
    private static final int INVALID_PARAM = 2;
    private static final int UNSUPPORTED = 3;

    private ArcSoftImageUtil() {
    }

    public static int transformImage(byte[] src, byte[] dst, int width, int height,
            ArcSoftImageFormat from, ArcSoftImageFormat to) {
        if (src == null || dst == null || from == null || to == null || width <= 0 || height <= 0
                || (width & 1) != 0 || (height & 1) != 0) {
            return INVALID_PARAM;
        }
        int pixels = width * height;
        if (src.length < size(from, pixels) || dst.length < size(to, pixels)) return INVALID_PARAM;
        if (from == to) {
            System.arraycopy(src, 0, dst, 0, size(from, pixels));
            return OK;
        }
        if (from == ArcSoftImageFormat.NV21 && to == ArcSoftImageFormat.BGR24) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int uv = pixels + (y / 2) * width + (x / 2) * 2;
                    int c = (src[y * width + x] & 0xff) - 16;
                    int v = (src[uv] & 0xff) - 128;
                    int u = (src[uv + 1] & 0xff) - 128;
                    int i = (y * width + x) * 3;
                    dst[i] = (byte) clamp((298 * c + 516 * u + 128) >> 8);
                    dst[i + 1] = (byte) clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                    dst[i + 2] = (byte) clamp((298 * c + 409 * v + 128) >> 8);
                }
            }
            return OK;
        }
        if (from == ArcSoftImageFormat.BGR24 && to == ArcSoftImageFormat.NV21) {
            int[] argb = new int[pixels];
            for (int p = 0; p < pixels; p++) {
                argb[p] = ((src[p * 3 + 2] & 0xff) << 16) | ((src[p * 3 + 1] & 0xff) << 8)
                        | (src[p * 3] & 0xff);
            }
            writeNv21(argb, width, height, dst);
            return OK;
        }
        return UNSUPPORTED;
    }

    public static int bitmapToImageData(Bitmap bitmap, byte[] dst, ArcSoftImageFormat format) {
        if (bitmap == null || dst == null || format == null) return INVALID_PARAM;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int pixels = width * height;
        if (dst.length < size(format, pixels)) return INVALID_PARAM;
        if (format == ArcSoftImageFormat.NV21 && ((width & 1) != 0 || (height & 1) != 0)) {
            return INVALID_PARAM;
        }
        int[] argb = new int[pixels];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        if (format == ArcSoftImageFormat.BGR24) {
            for (int p = 0; p < pixels; p++) {
                dst[p * 3] = (byte) argb[p];
                dst[p * 3 + 1] = (byte) (argb[p] >> 8);
                dst[p * 3 + 2] = (byte) (argb[p] >> 16);
            }
        } else {
            writeNv21(argb, width, height, dst);
        }
        return OK;
    }

    private static int size(ArcSoftImageFormat format, int pixels) {
        return format == ArcSoftImageFormat.BGR24 ? pixels * 3 : pixels + pixels / 2;
    }

    /** Luma for every pixel; V,U from the top-left pixel of each 2x2 block. */
    private static void writeNv21(int[] argb, int width, int height, byte[] dst) {
        int pixels = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                dst[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = pixels + (y / 2) * width + x;
                    dst[uv] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    dst[uv + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
