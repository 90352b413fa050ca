package com.quanetia.android.biometric.module.fingerprintreader.meta;

// EEPROM, 4 bytes, u16 LE: @0 stripe reference point X, @2 Y; no sum.
public class FakeDectRectParams {
    private int stripeReferencePointX;
    private int stripeReferencePointY;

    public void unPacket(byte[] data) {
        stripeReferencePointX = ParamBytes.u16(data, 0);
        stripeReferencePointY = ParamBytes.u16(data, 2);
    }

    public int getStripe_Reference_Point_X() {
        return stripeReferencePointX;
    }

    public int getStripe_Reference_Point_Y() {
        return stripeReferencePointY;
    }
}
