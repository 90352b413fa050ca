package com.lorlezo.fingerprintecrnew.Networking;

/**
 * The answer of a NetworkRequest: a JSONObject when the body is a JSON object, otherwise the body
 * text (the contract endpoints answer with HTML).
 */
public class NetworkResponse {

    private Object result;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
