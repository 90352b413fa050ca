package com.quanetia.zkfinger;

/*
 * Stand-in for the setting of the vendor's fingerprint algorithm library: the name of the native
 * library FingerprintService loads ("zkfinger10" for type 1, "zkfinger.iso" for type 2).
 */
public class ZKFingerLibSetting {
    public static String sFingerLibName = "zkfinger10";
}
