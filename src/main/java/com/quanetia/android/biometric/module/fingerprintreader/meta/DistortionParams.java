/*
 * Decodes the lens-distortion block read from EEPROM into widths, heights and four corner points,
 * and records whether its stored sum matches. unPacket must run first; until then every getter
 * returns 0 and checkDataSum returns false.
 */
package com.quanetia.android.biometric.module.fingerprintreader.meta;

// EEPROM, 30 bytes, u16 LE: @0 orgW, @2 orgH, @4 dstW (flags in bits 12-15), @6 dstH, @8..@22 LT, RT, LB, RB (x, y), @24 sum of bytes 0..23, 26..29 reserved.
public class DistortionParams {
    private static final int SUM_OFFSET = 24;

    private int orgWidth;
    private int orgHeight;
    private int dstWidth;
    private int dstHeight;
    private int leftTopX;
    private int leftTopY;
    private int rightTopX;
    private int rightTopY;
    private int leftBottomX;
    private int leftBottomY;
    private int rightBottomX;
    private int rightBottomY;
    private boolean sumOk;

    public void unPacket(byte[] data) {
        orgWidth = ParamBytes.u16(data, 0);
        orgHeight = ParamBytes.u16(data, 2);
        // Kept as the raw 16-bit word, so flag bits 12-15 stay in it; e.g. 0x1190 reads as 4496,
        // not 400.
        dstWidth = ParamBytes.u16(data, 4);
        dstHeight = ParamBytes.u16(data, 6);
        leftTopX = ParamBytes.u16(data, 8);
        leftTopY = ParamBytes.u16(data, 10);
        rightTopX = ParamBytes.u16(data, 12);
        rightTopY = ParamBytes.u16(data, 14);
        leftBottomX = ParamBytes.u16(data, 16);
        leftBottomY = ParamBytes.u16(data, 18);
        rightBottomX = ParamBytes.u16(data, 20);
        rightBottomY = ParamBytes.u16(data, 22);
        // Sums bytes 0..23 as unsigned values, cut to 16 bits, and compares that with the
        // little-endian word at 24; e.g. a sum of 0x1234 matches only when data[24] is 0x34 and
        // data[25] is 0x12. An array shorter than 26 bytes throws ArrayIndexOutOfBoundsException.
        sumOk = ParamBytes.sum(data, SUM_OFFSET) == ParamBytes.u16(data, SUM_OFFSET);
    }

    /** Whether the block last unpacked carried a matching sum. */
    public boolean checkDataSum() {
        return sumOk;
    }

    public int getOrgWidth() {
        return orgWidth;
    }

    public int getOrgHeight() {
        return orgHeight;
    }

    public int getDstWidth() {
        return dstWidth;
    }

    /**
     * Replaces the decoded value; the next unPacket overwrites it again.
     */
    public void setDstWidth(int value) {
        dstWidth = value;
    }

    public int getDstHeight() {
        return dstHeight;
    }

    public int getLeftTopX() {
        return leftTopX;
    }

    public int getLeftTopY() {
        return leftTopY;
    }

    public int getRightTopX() {
        return rightTopX;
    }

    public int getRightTopY() {
        return rightTopY;
    }

    public int getLeftBottomX() {
        return leftBottomX;
    }

    public int getLeftBottomY() {
        return leftBottomY;
    }

    public int getRightBottomX() {
        return rightBottomX;
    }

    public int getRightBottomY() {
        return rightBottomY;
    }
}
