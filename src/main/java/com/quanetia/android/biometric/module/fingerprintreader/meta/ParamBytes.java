package com.quanetia.android.biometric.module.fingerprintreader.meta;

/**
 * Little-endian field access and the byte sum shared by the parameter blocks.
 */
final class ParamBytes {
    private ParamBytes() {
    }

    static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /** The sum of the unsigned bytes data[0..length), cut to 16 bits. */
    static int sum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }
}
