package com.lorlezo.fingerprintecrnew.Networking;

/**
 * An error handed to FingerRequestEvent.onError. Failures the server reports carry its code and
 * message with type 3; parseError() stands for no usable answer (no connection, timeout, HTTP
 * error status or a body of an unexpected shape).
 */
public class SkyRequestError {

    private int code;
    private String message;
    private int type;

    public SkyRequestError(int code, String message, int type) {
        this.code = code;
        this.message = message;
        this.type = type;
    }

    public static SkyRequestError parseError() {
        return new SkyRequestError(0, "Сервертэй холбогдож чадсангүй. Cannot reach the server.", 1);
    }

    /**
     * Text shown to the user in a Toast.
     */
    public String getErrorMessage() {
        return message;
    }
}
