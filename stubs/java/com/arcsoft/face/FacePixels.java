// Stand-in for the face SDK's image analysis (com.arcsoft.face, served by no registry): the pixel
// work behind the stand-in FaceEngine, on plain arrays. A face is the region that differs from the
// colour around it; its feature is made of luma/chroma histograms and ring statistics that do not
// change with scale or a quarter turn; IR liveness is judged from texture and contrast.
package com.arcsoft.face;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class FacePixels {

    private FacePixels() {
    }

    /** Minimum side of a face box, in pixels. */
    static final int MIN_FACE = 12;
    /** A pixel belongs to the foreground when |dY|+|dU|+|dV| to the surrounding colour exceeds this. */
    private static final int FG_THRESHOLD = 30;
    private static final int FEATURE_MAGIC = 0x44464631;
    private static final int Y_BINS = 16;
    private static final int UV_BINS = 8;
    private static final int RINGS = 6;
    private static final int INNER_RINGS = 5;
    private static final int HARMONICS = 3;
    static final int FEATURE_FLOATS = Y_BINS + UV_BINS * UV_BINS + RINGS * 3 + INNER_RINGS * HARMONICS;

    /** A frame as full-size luma and quarter-size chroma planes. */
    static final class Image {
        final int w;
        final int h;
        final int cw;
        final byte[] y;
        final byte[] u;
        final byte[] v;

        Image(int w, int h, byte[] y, byte[] u, byte[] v) {
            this.w = w;
            this.h = h;
            this.cw = (w + 1) / 2;
            this.y = y;
            this.u = u;
            this.v = v;
        }

        int y(int x, int yy) {
            return y[yy * w + x] & 0xff;
        }

        int u(int x, int yy) {
            return u[(yy >> 1) * cw + (x >> 1)] & 0xff;
        }

        int v(int x, int yy) {
            return v[(yy >> 1) * cw + (x >> 1)] & 0xff;
        }
    }

    /** NV21: full Y plane, then V,U pairs for each 2x2 block. Null when the buffer does not fit. */
    static Image fromNv21(byte[] data, int w, int h) {
        if (data == null || w <= 0 || h <= 0 || (w & 1) != 0 || (h & 1) != 0) return null;
        int ySize = w * h;
        if (data.length < ySize + ySize / 2) return null;
        int cw = w / 2, ch = h / 2;
        byte[] u = new byte[cw * ch];
        byte[] v = new byte[cw * ch];
        for (int r = 0; r < ch; r++) {
            int src = ySize + r * w;
            for (int c = 0; c < cw; c++) {
                v[r * cw + c] = data[src + c * 2];
                u[r * cw + c] = data[src + c * 2 + 1];
            }
        }
        return new Image(w, h, data, u, v);
    }

    /** BGR24: three bytes (B, G, R) a pixel; converted with the BT.601 studio-range formulas. */
    static Image fromBgr24(byte[] data, int w, int h) {
        if (data == null || w <= 0 || h <= 0 || data.length < w * h * 3) return null;
        int cw = (w + 1) / 2, ch = (h + 1) / 2;
        byte[] y = new byte[w * h];
        byte[] u = new byte[cw * ch];
        byte[] v = new byte[cw * ch];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int i = (r * w + c) * 3;
                int b = data[i] & 0xff, g = data[i + 1] & 0xff, rr = data[i + 2] & 0xff;
                y[r * w + c] = (byte) lumaOf(rr, g, b);
                if ((r & 1) == 0 && (c & 1) == 0) {
                    u[(r / 2) * cw + c / 2] = (byte) uOf(rr, g, b);
                    v[(r / 2) * cw + c / 2] = (byte) vOf(rr, g, b);
                }
            }
        }
        return new Image(w, h, y, u, v);
    }

    static int lumaOf(int r, int g, int b) {
        return clamp((66 * r + 129 * g + 25 * b + 128) / 256 + 16);
    }

    static int uOf(int r, int g, int b) {
        return clamp((-38 * r - 74 * g + 112 * b + 128) / 256 + 128);
    }

    static int vOf(int r, int g, int b) {
        return clamp((112 * r - 94 * g - 18 * b + 128) / 256 + 128);
    }

    static int clamp(int x) {
        return x < 0 ? 0 : (x > 255 ? 255 : x);
    }

    // ---------------------------------------------------------------- detection

    /**
     * Face boxes {left, top, right, bottom} (right/bottom exclusive), largest first: the regions
     * that differ from the colour of the frame's border, each narrowed while it holds a smaller
     * region differing from its own edge colour (a photo with its own background). A frame or box
     * whose edge has no one colour (a photo filling the frame) is taken whole.
     */
    static List<int[]> detect(Image im, int maxFaces) {
        int[] full = {0, 0, im.w, im.h};
        List<int[]> out = new ArrayList<>();
        List<int[]> found = regions(im, full);
        if (found == null) {
            if (im.w >= MIN_FACE && im.h >= MIN_FACE) out.add(full);
            return out;
        }
        for (int[] box : found) {
            if (out.size() >= maxFaces) break;
            out.add(refine(im, box, 0));
        }
        out.sort((a, b) -> area(b) - area(a));
        return out;
    }

    private static int[] refine(Image im, int[] box, int depth) {
        if (depth >= 3) return box;
        List<int[]> inner = regions(im, box);
        if (inner == null || inner.isEmpty()) return box;
        int[] best = inner.get(0);
        if (area(best) < area(box)) return refine(im, best, depth + 1);
        return box;
    }

    /** The regions differing from the box's edge colour, or null when the edge has no one colour. */
    private static List<int[]> regions(Image im, int[] box) {
        if (box[2] - box[0] < MIN_FACE || box[3] - box[1] < MIN_FACE) return null;
        int[] bg = ringMedian(im, box);
        return bg == null ? null : components(im, box, bg);
    }

    static int area(int[] b) {
        return (b[2] - b[0]) * (b[3] - b[1]);
    }

    /**
     * Median Y, U, V of a two-pixel ring two pixels inside the box's edge (clear of resampling
     * and chroma-subsampling seams), or null when fewer than 90% of the ring's pixels are close to
     * that colour.
     */
    private static int[] ringMedian(Image im, int[] box) {
        int[] ring = ringPixels(box);
        int[] hy = new int[256], hu = new int[256], hv = new int[256];
        int n = ring.length / 2;
        for (int i = 0; i < ring.length; i += 2) {
            hy[im.y(ring[i], ring[i + 1])]++;
            hu[im.u(ring[i], ring[i + 1])]++;
            hv[im.v(ring[i], ring[i + 1])]++;
        }
        int[] bg = {median(hy, n), median(hu, n), median(hv, n)};
        int near = 0;
        for (int i = 0; i < ring.length; i += 2) {
            if (distance(im, ring[i], ring[i + 1], bg) <= FG_THRESHOLD / 2) near++;
        }
        return near * 10 >= n * 9 ? bg : null;
    }

    /** x,y pairs of the pixels 2..3 pixels inside the box's edge. */
    private static int[] ringPixels(int[] box) {
        int l = box[0] + 2, t = box[1] + 2, r = box[2] - 2, b = box[3] - 2;
        int[] out = new int[4 * ((r - l) + (b - t)) * 2];
        int n = 0;
        for (int yy = t; yy < b; yy++) {
            boolean edgeRow = yy < t + 2 || yy >= b - 2;
            for (int x = l; x < r; x++) {
                if (!edgeRow && x >= l + 2 && x < r - 2) {
                    x = r - 3;
                    continue;
                }
                out[n++] = x;
                out[n++] = yy;
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }

    private static int median(int[] hist, int n) {
        int half = n / 2, acc = 0;
        for (int i = 0; i < 256; i++) {
            acc += hist[i];
            if (acc > half) return i;
        }
        return 255;
    }

    private static int distance(Image im, int x, int yy, int[] bg) {
        return Math.abs(im.y(x, yy) - bg[0]) + Math.abs(im.u(x, yy) - bg[1])
                + Math.abs(im.v(x, yy) - bg[2]);
    }

    private static boolean isForeground(Image im, int x, int yy, int[] bg) {
        return distance(im, x, yy, bg) > FG_THRESHOLD;
    }

    /** Connected foreground regions inside the box (on a coarse cell grid), largest first. */
    private static List<int[]> components(Image im, int[] box, int[] bg) {
        int bw = box[2] - box[0], bh = box[3] - box[1];
        List<int[]> out = new ArrayList<>();
        if (bw < MIN_FACE || bh < MIN_FACE) return out;
        int cell = Math.max(2, Math.min(bw, bh) / 60);
        int gw = (bw + cell - 1) / cell, gh = (bh + cell - 1) / cell;
        boolean[] fg = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int x0 = box[0] + gx * cell, y0 = box[1] + gy * cell;
                int x1 = Math.min(box[2], x0 + cell), y1 = Math.min(box[3], y0 + cell);
                int on = 0, all = 0;
                for (int yy = y0; yy < y1; yy++) {
                    for (int x = x0; x < x1; x++) {
                        all++;
                        if (isForeground(im, x, yy, bg)) on++;
                    }
                }
                fg[gy * gw + gx] = on * 5 >= all * 2;
            }
        }
        int[] label = new int[gw * gh];
        int[] stack = new int[gw * gh];
        int next = 0;
        for (int start = 0; start < fg.length; start++) {
            if (!fg[start] || label[start] != 0) continue;
            next++;
            int sp = 0, count = 0;
            int minX = gw, minY = gh, maxX = -1, maxY = -1;
            stack[sp++] = start;
            label[start] = next;
            while (sp > 0) {
                int c = stack[--sp];
                int cx = c % gw, cy = c / gw;
                count++;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy);
                maxY = Math.max(maxY, cy);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = cx + dx, ny = cy + dy;
                        if (nx < 0 || ny < 0 || nx >= gw || ny >= gh) continue;
                        int nc = ny * gw + nx;
                        if (fg[nc] && label[nc] == 0) {
                            label[nc] = next;
                            stack[sp++] = nc;
                        }
                    }
                }
            }
            if (count < 4) continue;
            // Cell box widened by one cell, then each side tightened to the first line that holds
            // foreground pixels.
            int[] b = {
                box[0] + Math.max(0, minX - 1) * cell,
                box[1] + Math.max(0, minY - 1) * cell,
                Math.min(box[2], box[0] + (maxX + 2) * cell),
                Math.min(box[3], box[1] + (maxY + 2) * cell)
            };
            tighten(im, b, bg);
            if (b[2] - b[0] >= MIN_FACE && b[3] - b[1] >= MIN_FACE) out.add(b);
        }
        out.sort((a, c) -> area(c) - area(a));
        return out;
    }

    private static void tighten(Image im, int[] b, int[] bg) {
        int need = Math.max(2, (Math.min(b[2] - b[0], b[3] - b[1])) / 50);
        while (b[0] < b[2] && columnCount(im, b, b[0], bg) < need) b[0]++;
        while (b[2] > b[0] && columnCount(im, b, b[2] - 1, bg) < need) b[2]--;
        while (b[1] < b[3] && rowCount(im, b, b[1], bg) < need) b[1]++;
        while (b[3] > b[1] && rowCount(im, b, b[3] - 1, bg) < need) b[3]--;
    }

    private static int columnCount(Image im, int[] b, int x, int[] bg) {
        int n = 0;
        for (int yy = b[1]; yy < b[3]; yy++) if (isForeground(im, x, yy, bg)) n++;
        return n;
    }

    private static int rowCount(Image im, int[] b, int yy, int[] bg) {
        int n = 0;
        for (int x = b[0]; x < b[2]; x++) if (isForeground(im, x, yy, bg)) n++;
        return n;
    }

    // ---------------------------------------------------------------- feature

    /** The feature of the face in the box, or null when the box is not inside the frame. */
    static float[] feature(Image im, int[] box) {
        int l = Math.max(0, box[0]), t = Math.max(0, box[1]);
        int r = Math.min(im.w, box[2]), btm = Math.min(im.h, box[3]);
        int bw = r - l, bh = btm - t;
        if (bw < MIN_FACE || bh < MIN_FACE) return null;
        float[] yHist = new float[Y_BINS];
        float[] uvHist = new float[UV_BINS * UV_BINS];
        double[] ringSum = new double[RINGS * 3];
        int[] ringCount = new int[RINGS];
        double[] harmRe = new double[INNER_RINGS * HARMONICS];
        double[] harmIm = new double[INNER_RINGS * HARMONICS];
        double cx = l + bw / 2.0, cy = t + bh / 2.0;
        int step = Math.max(1, Math.min(bw, bh) / 128);
        for (int yy = t; yy < btm; yy += step) {
            double ny = (yy + 0.5 - cy) / (bh / 2.0);
            for (int x = l; x < r; x += step) {
                double nx = (x + 0.5 - cx) / (bw / 2.0);
                int yv = im.y(x, yy), uv = im.u(x, yy), vv = im.v(x, yy);
                softBin(yHist, yv * (Y_BINS / 256f), 1f);
                softBin2(uvHist, uv * (UV_BINS / 256f), vv * (UV_BINS / 256f));
                double rr = nx * nx + ny * ny;
                int ring = rr >= 1 ? RINGS - 1 : (int) (rr * INNER_RINGS);
                ringSum[ring * 3] += yv;
                ringSum[ring * 3 + 1] += uv;
                ringSum[ring * 3 + 2] += vv;
                ringCount[ring]++;
                if (ring < INNER_RINGS) {
                    double theta = Math.atan2(ny, nx);
                    for (int k = 1; k <= HARMONICS; k++) {
                        harmRe[ring * HARMONICS + k - 1] += yv * Math.cos(k * theta);
                        harmIm[ring * HARMONICS + k - 1] += yv * Math.sin(k * theta);
                    }
                }
            }
        }
        normalise(yHist);
        normalise(uvHist);
        float[] f = new float[FEATURE_FLOATS];
        int p = 0;
        for (float v : yHist) f[p++] = v;
        for (float v : uvHist) f[p++] = v;
        for (int i = 0; i < RINGS; i++) {
            for (int c = 0; c < 3; c++) {
                f[p++] = ringCount[i] == 0 ? 0f : (float) (ringSum[i * 3 + c] / ringCount[i] / 255.0);
            }
        }
        for (int i = 0; i < INNER_RINGS; i++) {
            for (int k = 0; k < HARMONICS; k++) {
                int j = i * HARMONICS + k;
                f[p++] = ringCount[i] == 0 ? 0f
                        : (float) (Math.hypot(harmRe[j], harmIm[j]) / ringCount[i] / 255.0);
            }
        }
        return f;
    }

    private static void softBin(float[] hist, float pos, float weight) {
        float c = pos - 0.5f;
        int lo = (int) Math.floor(c);
        float frac = c - lo;
        if (lo >= 0) hist[lo] += weight * (1 - frac);
        else hist[0] += weight * (1 - frac);
        if (lo + 1 < hist.length) hist[lo + 1] += weight * frac;
        else hist[hist.length - 1] += weight * frac;
    }

    private static void softBin2(float[] hist, float pu, float pv) {
        float cu = pu - 0.5f, cv = pv - 0.5f;
        int lu = (int) Math.floor(cu), lv = (int) Math.floor(cv);
        float fu = cu - lu, fv = cv - lv;
        for (int i = 0; i < 2; i++) {
            int bu = Math.max(0, Math.min(UV_BINS - 1, lu + i));
            float wu = i == 0 ? 1 - fu : fu;
            for (int j = 0; j < 2; j++) {
                int bv = Math.max(0, Math.min(UV_BINS - 1, lv + j));
                float wv = j == 0 ? 1 - fv : fv;
                hist[bu * UV_BINS + bv] += wu * wv;
            }
        }
    }

    private static void normalise(float[] hist) {
        double s = 0;
        for (float v : hist) s += v;
        if (s <= 0) return;
        for (int i = 0; i < hist.length; i++) hist[i] = (float) (hist[i] / s);
    }

    static byte[] serialise(float[] f) {
        ByteBuffer bb = ByteBuffer.allocate(8 + f.length * 4);
        bb.putInt(FEATURE_MAGIC).putInt(f.length);
        for (float v : f) bb.putFloat(v);
        return bb.array();
    }

    /** The feature in the bytes, or null when they are not one. */
    static float[] deserialise(byte[] data) {
        if (data == null || data.length != 8 + FEATURE_FLOATS * 4) return null;
        ByteBuffer bb = ByteBuffer.wrap(data);
        if (bb.getInt() != FEATURE_MAGIC || bb.getInt() != FEATURE_FLOATS) return null;
        float[] f = new float[FEATURE_FLOATS];
        for (int i = 0; i < f.length; i++) f[i] = bb.getFloat();
        return f;
    }

    /** Similarity 0..1: histogram overlap (Bhattacharyya) and ring statistics agreement. */
    static float similarity(float[] a, float[] b) {
        int p = 0;
        double bcY = 0;
        for (int i = 0; i < Y_BINS; i++, p++) bcY += Math.sqrt(Math.max(0, a[p]) * Math.max(0, b[p]));
        double bcUv = 0;
        for (int i = 0; i < UV_BINS * UV_BINS; i++, p++) {
            bcUv += Math.sqrt(Math.max(0, a[p]) * Math.max(0, b[p]));
        }
        double dRing = 0;
        for (int i = 0; i < RINGS * 3; i++, p++) dRing += Math.abs(a[p] - b[p]);
        dRing /= RINGS * 3;
        double dHarm = 0;
        for (int i = 0; i < INNER_RINGS * HARMONICS; i++, p++) dHarm += Math.abs(a[p] - b[p]);
        dHarm /= INNER_RINGS * HARMONICS;
        double s = Math.pow(Math.min(1, bcY), 3) * Math.pow(Math.min(1, bcUv), 3)
                * Math.exp(-6 * dRing) * Math.exp(-6 * dHarm);
        return (float) Math.max(0, Math.min(1, s));
    }

    // ---------------------------------------------------------------- IR liveness

    /**
     * Liveness score 0..1 of the face in an IR frame, from the middle of the box: a live face has
     * skin texture and shading (pixel spread, local gradients); a photo on paper or a screen shows
     * a flat region.
     */
    static float irLivenessScore(Image im, int[] box) {
        int bw = box[2] - box[0], bh = box[3] - box[1];
        int l = Math.max(0, box[0] + bw / 5), r = Math.min(im.w, box[2] - bw / 5);
        int t = Math.max(0, box[1] + bh / 5), btm = Math.min(im.h, box[3] - bh / 5);
        if (r - l < 4 || btm - t < 4) return 0f;
        double sum = 0, sq = 0, grad = 0;
        int n = 0, ng = 0;
        for (int yy = t; yy < btm; yy++) {
            for (int x = l; x < r; x++) {
                int v = im.y(x, yy);
                sum += v;
                sq += (double) v * v;
                n++;
                if (x + 1 < r && yy + 1 < btm) {
                    grad += Math.abs(im.y(x + 1, yy) - v) + Math.abs(im.y(x, yy + 1) - v);
                    ng++;
                }
            }
        }
        double mean = sum / n;
        double std = Math.sqrt(Math.max(0, sq / n - mean * mean));
        double meanGrad = ng == 0 ? 0 : grad / ng;
        double contrast = Math.min(1, std / 20.0);
        double texture = Math.min(1, meanGrad / 4.0);
        // A face lit by the IR lamp is neither black nor blown out.
        double exposure = mean < 20 || mean > 240 ? 0 : 1;
        return (float) (Math.sqrt(contrast * texture) * exposure);
    }
}
