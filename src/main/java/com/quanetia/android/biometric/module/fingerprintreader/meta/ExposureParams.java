/*
 * Decodes the sensor exposure and colour-gain block read from EEPROM and records whether its
 * stored sum matches; every field stays 0 and checkDataSum stays false until unPacket runs.
 */
package com.quanetia.android.biometric.module.fingerprintreader.meta;

// EEPROM, 12 bytes, u16 LE: @0 exposure, @2 red, @4 green1, @6 green2, @8 blue, @10 sum of bytes 0..9.
public class ExposureParams {
    private static final int SUM_OFFSET = 10;

    private int sensorExposure;
    private int sensorRedGain;
    private int sensorGreenGain1;
    private int sensorGreenGain2;
    private int sensorBlueGain;
    private boolean sumOk;

    public void unPacket(byte[] data) {
        sensorExposure = ParamBytes.u16(data, 0);
        sensorRedGain = ParamBytes.u16(data, 2);
        sensorGreenGain1 = ParamBytes.u16(data, 4);
        sensorGreenGain2 = ParamBytes.u16(data, 6);
        sensorBlueGain = ParamBytes.u16(data, 8);
        // Sums bytes 0..9 unsigned, cut to 16 bits, against the word at 10; e.g. ten bytes of 0x10
        // sum to 0x00A0, so data[10] must be 0xA0 and data[11] 0x00. Fewer than 12 bytes throws
        // ArrayIndexOutOfBoundsException.
        sumOk = ParamBytes.sum(data, SUM_OFFSET) == ParamBytes.u16(data, SUM_OFFSET);
    }

    /** Whether the block last unpacked carried a matching sum. */
    public boolean checkDataSum() {
        return sumOk;
    }

    public int getSensorExposure() {
        return sensorExposure;
    }

    public int getSensorRedGain() {
        return sensorRedGain;
    }

    public int getSensorGreenGain1() {
        return sensorGreenGain1;
    }

    public int getSensorGreenGain2() {
        return sensorGreenGain2;
    }

    public int getSensorBlueGain() {
        return sensorBlueGain;
    }
}
