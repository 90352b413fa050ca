package com.quanetia.android.biometric.module.fingerprintreader.meta;

// Anti-fake report, 24 bytes from GPIO kind 0x40: byte 0 status (u8), the rest unused here.
public class FakeAntiData {
    private int status;

    public void UnPacket(byte[] data) {
        status = data[0] & 0xFF;
    }

    public int getStatus() {
        return status;
    }
}
