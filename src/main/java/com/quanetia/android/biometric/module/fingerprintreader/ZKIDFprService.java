/*
 * Statically forwards image matching, quality scoring and version lookup to IDFprService. init and
 * free return a constant 1 without calling the library.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.zkfinger.IDFprService;

public class ZKIDFprService
{

    /**
     * Returns 1 whatever the library's state, so the value says nothing about readiness.
     */
    public static int init() {
        return 1;
    }

    public static int free() {
        return 1;
    }


    public static int imageMatch(byte[] bytesImage1, byte[] bytesImage2, float[] arrThreshold) {
        return IDFprService.FP_ImageMatch(bytesImage1, bytesImage2, arrThreshold);
    }

    public static int gtQualityScore(byte[] bytesImage, byte[] bytesZK10) {
        return IDFprService.FP_GetQualityScore(bytesImage, bytesZK10);
    }

    public static int getVersion(byte[] version) {
        return IDFprService.FP_GetVersion(version);
    }

}
