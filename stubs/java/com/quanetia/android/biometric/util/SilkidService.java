package com.quanetia.android.biometric.util;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the vendor's native image library of the fingerprint reader: correction of the raw
 * CMOS frame, quality scores and the anti-fake check. Images are 8-bit grey, row by row.
 * - Correction maps the target image (sizeTarget) onto the quadrilateral of the four grid corners
 *   in the origin frame (correctSizeorigin; the whole frame while no grid is set), sampling the
 *   nearest pixel and taking off the black frame given to correctUniform. The quality, perspective
 *   and option settings are accepted and not applied.
 * - Scores are 4 x the standard deviation of the grey values: a fingerprint scores >= 100, an
 *   empty platen well below.
 * - Anti-fake: a finger is live when the frames under the main and the anti-fake light both show
 *   ridges around the stripe reference point.
 */
public class SilkidService {
    private static final int SCORE_PER_STD = 4;
    // half the side of the anti-fake window around the stripe reference point
    private static final int FAKE_WINDOW = 32;
    // all five live-finger bits
    private static final int LIVE_FINGER = 0x1F;

    private static final Map<Long, Correction> corrections = new HashMap<>();
    private static long nextHandle = 1;

    private static int stripeX;
    private static int stripeY;
    private static int mainContrast = -1;
    private static int fakeContrast = -1;

    private static class Correction {
        int originWidth;
        int originHeight;
        int targetWidth;
        int targetHeight;
        int[] grid;
        byte[] black;
    }

    public static synchronized long correctInit() {
        long handle = nextHandle++;
        corrections.put(handle, new Correction());
        return handle;
    }

    public static synchronized int correctFree(long handle) {
        return corrections.remove(handle) != null ? 0 : -1;
    }

    public static void correctQuality(long handle, int quality) {
    }

    public static void correctPerspective(long handle, int left, int top, int right, int bottom) {
    }

    public static void correctOption(long handle, int option1, int denoise, int option3, int option4, int option5,
                                     int option6) {
    }

    public static synchronized void correctSizeorigin(long handle, int width, int height) {
        Correction c = corrections.get(handle);
        c.originWidth = width;
        c.originHeight = height;
    }

    public static synchronized void correctGrid(long handle, int ltX, int ltY, int rtX, int rtY, int lbX, int lbY,
                                                int rbX, int rbY) {
        corrections.get(handle).grid = new int[]{ltX, ltY, rtX, rtY, lbX, lbY, rbX, rbY};
    }

    /** Sets the output size; 0 = success, -1 for an unknown handle or an empty size. */
    public static synchronized int sizeTarget(long handle, int width, int height) {
        Correction c = corrections.get(handle);
        if (c == null || width <= 0 || height <= 0) {
            return -1;
        }
        c.targetWidth = width;
        c.targetHeight = height;
        return 0;
    }

    public static synchronized void correctUniform(long handle, byte[] black, byte[] white) {
        corrections.get(handle).black = black;
    }

    /** Corrects in (origin frame) into out (target image); returns the pixels written, or -1. */
    public static int correctImage(long handle, byte[] in, byte[] out) {
        Correction c;
        synchronized (SilkidService.class) {
            c = corrections.get(handle);
        }
        if (c == null || c.originWidth <= 0 || c.targetWidth <= 0
                || in.length < c.originWidth * c.originHeight || out.length < c.targetWidth * c.targetHeight) {
            return -1;
        }
        int ow = c.originWidth;
        int oh = c.originHeight;
        int tw = c.targetWidth;
        int th = c.targetHeight;
        int[] g = c.grid != null ? c.grid : new int[]{0, 0, ow - 1, 0, 0, oh - 1, ow - 1, oh - 1};
        for (int y = 0; y < th; y++) {
            double v = th > 1 ? (double) y / (th - 1) : 0;
            for (int x = 0; x < tw; x++) {
                double u = tw > 1 ? (double) x / (tw - 1) : 0;
                double a = (1 - u) * (1 - v);
                double b = u * (1 - v);
                double d = (1 - u) * v;
                double e = u * v;
                int sx = clamp((int) Math.round(a * g[0] + b * g[2] + d * g[4] + e * g[6]), ow);
                int sy = clamp((int) Math.round(a * g[1] + b * g[3] + d * g[5] + e * g[7]), oh);
                int p = sy * ow + sx;
                int value = in[p] & 0xFF;
                if (c.black != null) {
                    value = Math.max(0, value - (c.black[p] & 0xFF));
                }
                out[y * tw + x] = (byte) value;
            }
        }
        return tw * th;
    }

    /** Quality score of the whole image. */
    public static int silkidComputeMainFIQ(byte[] image, int width, int height) {
        return score(image, width, 0, 0, width, height);
    }

    /** Scores of the four quarters of the origin frame (top left, top right, bottom left, bottom right). */
    public static void silkidComputeMainFIQEx(long handle, byte[] image, int orgWidth, int orgHeight, int dstWidth,
                                              int dstHeight, int[] stds) {
        int halfW = orgWidth / 2;
        int halfH = orgHeight / 2;
        stds[0] = score(image, orgWidth, 0, 0, halfW, halfH);
        stds[1] = score(image, orgWidth, halfW, 0, orgWidth, halfH);
        stds[2] = score(image, orgWidth, 0, halfH, halfW, orgHeight);
        stds[3] = score(image, orgWidth, halfW, halfH, orgWidth, orgHeight);
    }

    /** Green-only smoothing of a Bayer (RGGB) frame in place: red and blue sites get the mean of their green neighbours. */
    public static void silkidBayerSmoothWithGreenOnly(byte[] image, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = y % 2; x < width; x += 2) {
                int sum = 0;
                int n = 0;
                if (x > 0) { sum += image[y * width + x - 1] & 0xFF; n++; }
                if (x < width - 1) { sum += image[y * width + x + 1] & 0xFF; n++; }
                if (y > 0) { sum += image[(y - 1) * width + x] & 0xFF; n++; }
                if (y < height - 1) { sum += image[(y + 1) * width + x] & 0xFF; n++; }
                if (n > 0) {
                    image[y * width + x] = (byte) (sum / n);
                }
            }
        }
    }

    public static synchronized void silkidAntiFakeInit(int x, int y) {
        stripeX = x;
        stripeY = y;
        mainContrast = -1;
        fakeContrast = -1;
    }

    public static synchronized void silkidAntiFakeFree() {
        mainContrast = -1;
        fakeContrast = -1;
    }

    /**
     * Takes the frame under the main light (flag 1) or under the anti-fake light (flag 0). Returns
     * 1 once both are held for the status, else 0.
     */
    public static synchronized int silkidAntiFakeSetImage(byte[] image, int width, int height, int flag) {
        int contrast = score(image, width, Math.max(0, stripeX - FAKE_WINDOW), Math.max(0, stripeY - FAKE_WINDOW),
                Math.min(width, stripeX + FAKE_WINDOW), Math.min(height, stripeY + FAKE_WINDOW));
        if (flag == 1) {
            mainContrast = contrast;
            fakeContrast = -1;
        } else {
            fakeContrast = contrast;
        }
        return mainContrast >= 0 && fakeContrast >= 0 ? 1 : 0;
    }

    /** out[0] = 0x1F (live) when both frames score at least 40 + 20 x level around the point, else 0. */
    public static synchronized void silkidAntiFakeGetStatus(int[] out, int level) {
        int min = 40 + 20 * level;
        out[0] = mainContrast >= min && fakeContrast >= min ? LIVE_FINGER : 0;
    }

    /** Score of the rectangle [x0, x1) x [y0, y1) of an image width pixels wide; 0 when empty. */
    private static int score(byte[] image, int width, int x0, int y0, int x1, int y1) {
        long n = (long) (x1 - x0) * (y1 - y0);
        if (n <= 0) {
            return 0;
        }
        double sum = 0;
        double squares = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int value = image[y * width + x] & 0xFF;
                sum += value;
                squares += value * value;
            }
        }
        double mean = sum / n;
        return (int) Math.round(SCORE_PER_STD * Math.sqrt(Math.max(0, squares / n - mean * mean)));
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }
}
