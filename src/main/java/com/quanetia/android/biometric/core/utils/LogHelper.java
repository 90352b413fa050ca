package com.quanetia.android.biometric.core.utils;

import android.util.Log;

/**
 * SDK logging under one tag. The level is an android.util.Log priority (VERBOSE 2 .. ERROR 6); a
 * message is logged when its priority is at or above the level.
 */
public class LogHelper {
    private static final String TAG = "BiometricSDK";
    private static int level = Log.INFO;

    public static void setLevel(int value) {
        level = value;
    }

    public static int getLevel() {
        return level;
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    private static void log(int priority, String msg) {
        if (priority >= level) {
            Log.println(priority, TAG, msg);
        }
    }
}
