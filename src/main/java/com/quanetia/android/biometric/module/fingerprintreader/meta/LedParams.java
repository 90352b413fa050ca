package com.quanetia.android.biometric.module.fingerprintreader.meta;

// EEPROM, 10 bytes: u8 main1, main2, side1, side2, anti1, anti2 @0..5, @6 u16 LE sum of bytes 0..5, 8..9 reserved.
public class LedParams {
    private static final int SUM_OFFSET = 6;

    private int main1LED;
    private int main2LED;
    private int side1LED;
    private int side2LED;
    private int anti1LED;
    private int anti2LED;
    private boolean sumOk;

    public void unPacket(byte[] data) {
        main1LED = data[0] & 0xFF;
        main2LED = data[1] & 0xFF;
        side1LED = data[2] & 0xFF;
        side2LED = data[3] & 0xFF;
        anti1LED = data[4] & 0xFF;
        anti2LED = data[5] & 0xFF;
        sumOk = ParamBytes.sum(data, SUM_OFFSET) == ParamBytes.u16(data, SUM_OFFSET);
    }

    /** Whether the block last unpacked carried a matching sum. */
    public boolean checkDataSum() {
        return sumOk;
    }

    public int getMain1LED() {
        return main1LED;
    }

    public int getMain2LED() {
        return main2LED;
    }

    public int getSide1LED() {
        return side1LED;
    }

    public int getSide2LED() {
        return side2LED;
    }

    public int getAnti1LED() {
        return anti1LED;
    }

    public int getAnti2LED() {
        return anti2LED;
    }
}
