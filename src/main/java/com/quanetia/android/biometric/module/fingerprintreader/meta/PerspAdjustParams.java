package com.quanetia.android.biometric.module.fingerprintreader.meta;

// EEPROM, 10 bytes, u16 LE: @0 left, @2 top, @4 right, @6 bottom, @8 sum of bytes 0..7.
public class PerspAdjustParams {
    private static final int SUM_OFFSET = 8;

    private int left;
    private int top;
    private int right;
    private int bottom;
    private boolean sumOk;

    public void unPacket(byte[] data) {
        left = ParamBytes.u16(data, 0);
        top = ParamBytes.u16(data, 2);
        right = ParamBytes.u16(data, 4);
        bottom = ParamBytes.u16(data, 6);
        sumOk = ParamBytes.sum(data, SUM_OFFSET) == ParamBytes.u16(data, SUM_OFFSET);
    }

    /** Whether the block last unpacked carried a matching sum. */
    public boolean checkDataSum() {
        return sumOk;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
