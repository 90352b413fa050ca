/*
 * Statically forwards template verification, identification, merging and per-user template storage
 * to the native FingerprintService, gated by one shared flag. Every call first checks
 * sBiometricType. When it is 0, the call returns -1 without reaching the service; otherwise the
 * service's result is returned unchanged. All calls except get wrap the service call in enter and
 * leave info logs, which bracket the native call's duration in the log.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.zkfinger.FingerprintService;

public class ZKFingerService {
    // 0 disables all operations, which then return -1
    private static int sBiometricType = 1;

    /**
     * Accepts any int without checking it. Only 0 changes behaviour, and it affects every later
     * call.
     */
    public static void setBiometricType(int type) {
        sBiometricType = type;
    }

    public static int verify(byte[] template1, byte[] template2) {
        // Callers only see -1 here. Nothing else signals that the service was skipped rather than
        // called.
        if(sBiometricType == 0) {
            return -1;
        }

        LogHelper.i("ZKFingerService.verify enter");
        int iRet = FingerprintService.verify(template1, template2);
        LogHelper.i("ZKFingerService.verify leave");

        return iRet;
    }

    public static int verifyId(byte[] blob, String userId) {
        if(sBiometricType == 0) {
            return -1;
        }

        LogHelper.i("ZKFingerService.verifyId enter");
        int iRet = FingerprintService.verifyId(blob, userId);
        LogHelper.i("ZKFingerService.verifyId leave");

        return iRet;
    }

    /**
     * blob, templates, len and threshold are forwarded as given. This wrapper does no range or
     * null checks.
     */
    public static int identify(byte[] blob, byte[] templates, int len, int threshold) {
        if(sBiometricType == 0) {
            return -1;
        }

        LogHelper.i("ZKFingerService.identify enter");
        int iRet = FingerprintService.identify(blob, templates, len, threshold);
        LogHelper.i("ZKFingerService.identify leave");

        return iRet;
    }

    public static int merge(byte[] temp1, byte[] temp2, byte[] temp3, byte[] regTemp) {
        if(sBiometricType == 0) {
            return -1;
        }

        LogHelper.i("ZKFingerService.merge enter");
        int iRet = FingerprintService.merge(temp1, temp2, temp3, regTemp);
        LogHelper.i("ZKFingerService.merge leave");

        return iRet;
    }

    public static int save(byte[] blob, String userId) {
        if(sBiometricType == 0) {
            return -1;
        }

        LogHelper.i("ZKFingerService.save enter");
        int iRet = FingerprintService.save(blob, userId);
        LogHelper.i("ZKFingerService.save leave");

        return iRet;
    }

    /**
     * This is the one operation without enter and leave logs, so reads leave no trace in the log.
     */
    public static int get(byte[] blob, String userId) {
        if(sBiometricType == 0) {
            return -1;
        }

        return FingerprintService.get(blob, userId);
    }

    public static int del(String userId) {
        if(sBiometricType == 0) {
            return -1;
        }

        LogHelper.i("ZKFingerService.del enter");
        int iRet = FingerprintService.del(userId);
        LogHelper.i("ZKFingerService.del leave");

        return iRet;
    }

    public static int clear() {
        if(sBiometricType == 0) {
            return -1;
        }

        LogHelper.i("ZKFingerService.clear enter");
        int iRet = FingerprintService.clear();
        LogHelper.i("ZKFingerService.clear leave");

        return iRet;
    }

    public static int count() {
        if(sBiometricType == 0) {
            return -1;
        }

        LogHelper.i("ZKFingerService.count enter");
        int iRet = FingerprintService.count();
        LogHelper.i("ZKFingerService.count leave");

        return iRet;
    }
}
