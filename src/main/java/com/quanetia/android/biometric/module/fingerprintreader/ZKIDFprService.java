package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.zkfinger.IDFprService;

/**
 * Static wrappers over IDFprService that pass the native return codes through unchanged.
 */
public class ZKIDFprService
{

    /**
     * Always returns 1 without touching IDFprService. free behaves the same way.
     */
    public static int init() {
        int iRet = 1;

        return iRet;
    }

    public static int free() {
        int iRet = 1;

        return iRet;
    }


    public static int imageMatch(byte[] bytesImage1, byte[] bytesImage2, float[] arrThreshold) {
        int iRet = IDFprService.FP_ImageMatch(bytesImage1, bytesImage2, arrThreshold);
        return iRet;
    }

    public static int gtQualityScore(byte[] bytesImage, byte[] bytesZK10) {
        int iRet = IDFprService.FP_GetQualityScore(bytesImage, bytesZK10);
        return iRet;
    }

    public static int getVersion(byte[] verison) {
        int iRet = IDFprService.FP_GetVersion(verison);
        return iRet;
    }

}
