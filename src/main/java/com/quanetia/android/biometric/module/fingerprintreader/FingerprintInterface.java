package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

/**
 * Capture by listener: each sensor index has one listener and, while started, one capture thread.
 */
public interface FingerprintInterface {
    void setFingerprintCaptureListener(int fingerIndex, FingerprintCaptureListener listener);

    void startCapture(int fingerIndex) throws FingerprintException;

    void stopCapture(int fingerIndex) throws FingerprintException;
}
