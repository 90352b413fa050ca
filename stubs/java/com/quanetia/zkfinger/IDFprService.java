package com.quanetia.zkfinger;

import com.quanetia.android.biometric.util.SilkidService;

/*
 * Stand-in for the vendor's native image-matching library. Images are grey-value byte arrays of
 * equal size; matching is their normalised correlation, quality the contrast score SilkidService
 * gives (>= 100 for a fingerprint, < 100 for a blank frame).
 */
public class IDFprService {
    private static final String VERSION = "1.0.0";

    /**
     * Returns the correlation of the two images as a score 0..100 (negative correlation gives 0)
     * and writes the correlation itself into threshold[0]; -1 when the sizes differ.
     */
    public static int FP_ImageMatch(byte[] img1, byte[] img2, float[] threshold) {
        if (img1.length != img2.length || img1.length == 0) {
            return -1;
        }
        double mean1 = 0;
        double mean2 = 0;
        for (int i = 0; i < img1.length; i++) {
            mean1 += img1[i] & 0xFF;
            mean2 += img2[i] & 0xFF;
        }
        mean1 /= img1.length;
        mean2 /= img2.length;
        double cross = 0;
        double var1 = 0;
        double var2 = 0;
        for (int i = 0; i < img1.length; i++) {
            double d1 = (img1[i] & 0xFF) - mean1;
            double d2 = (img2[i] & 0xFF) - mean2;
            cross += d1 * d2;
            var1 += d1 * d1;
            var2 += d2 * d2;
        }
        double ncc = (var1 == 0 || var2 == 0) ? 0 : cross / Math.sqrt(var1 * var2);
        if (threshold != null && threshold.length > 0) {
            threshold[0] = (float) ncc;
        }
        return (int) Math.round(Math.max(0, ncc) * 100);
    }

    /** The contrast score of the image; zk10 is left as it is. */
    public static int FP_GetQualityScore(byte[] image, byte[] zk10) {
        return SilkidService.silkidComputeMainFIQ(image, image.length, 1);
    }

    /** Writes the version, NUL-terminated, into version; returns 1. */
    public static int FP_GetVersion(byte[] version) {
        byte[] text = VERSION.getBytes();
        int n = Math.min(text.length, version.length - 1);
        System.arraycopy(text, 0, version, 0, n);
        version[n] = 0;
        return 1;
    }
}
