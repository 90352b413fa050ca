package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.module.fingerprintreader.exception.FingerprintException;

/**
 * Receives the results of a capture thread, on that thread.
 */
public interface FingerprintCaptureListener {
    void captureOK(byte[] fpImage);

    void captureError(FingerprintException e);
}
