package com.lorlezo.fingerprintecrnew.Model;

/**
 * Answer of the SPS registration (sentToSPS). The fields are text as the server sent them.
 */
public class SPSResult {

    private String code;
    private String success;
    private String message;

    public String getMessage() {
        return message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
