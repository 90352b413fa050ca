package com.quanetia.android.biometric.core.exception;

/**
 * A failure of the transport (USB) below a biometric device. The error code says which step
 * failed; the internal error code is what the host API returned, 0 when it returned nothing.
 */
public class BiometricTransportException extends Exception {
    public static final int DEVICE_NOT_FOUND = -10001;
    public static final int NO_PERMISSION = -10002;
    public static final int OPEN_FAILED = -10003;
    public static final int NOT_OPENED = -10004;
    public static final int TRANSFER_FAILED = -10005;

    private final int errorCode;
    private final int internalErrorCode;

    public BiometricTransportException(String message, int errorCode, int internalErrorCode) {
        super(message);
        this.errorCode = errorCode;
        this.internalErrorCode = internalErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getInternalErrorCode() {
        return internalErrorCode;
    }
}
