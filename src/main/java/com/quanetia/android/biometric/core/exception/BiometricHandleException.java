package com.quanetia.android.biometric.core.exception;

/**
 * A failure of a biometric module, identified by its error code. The internal error code is the
 * code of the lower-level failure behind it, 0 when none was given.
 */
public class BiometricHandleException extends Exception {
    private final int errorCode;
    private final int internalErrorCode;

    protected BiometricHandleException(String message, int errorCode) {
        this(message, errorCode, 0);
    }

    protected BiometricHandleException(String message, int errorCode, int internalErrorCode) {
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
