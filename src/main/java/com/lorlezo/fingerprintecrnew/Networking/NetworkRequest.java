package com.lorlezo.fingerprintecrnew.Networking;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Volley request for every FingerRequest endpoint. Parameters (from the constructor or
 * addParameter) go into the query string of a GET and into the form body
 * (application/x-www-form-urlencoded) of a POST; a null value is sent as an empty one. The body
 * is read as UTF-8 and delivered as a NetworkResponse.
 */
public class NetworkRequest extends Request<NetworkResponse> {

    private final Response.Listener<NetworkResponse> listener;
    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * params may be null (no parameters yet).
     */
    public NetworkRequest(int method, String url, Map<String, String> params,
                          Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet())
                addParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A POST of params as a form. requestBody, the same fields as a "?a=b&..." text, is not sent.
     */
    public NetworkRequest(String url, String requestBody, Response.Listener<NetworkResponse> listener,
                          Response.ErrorListener errorListener, Map<String, String> params) {
        this(Method.POST, url, params, listener, errorListener);
    }

    public void addParameter(String key, String value) {
        params.put(key, value == null ? "" : value);
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        if (getMethod() != Method.GET || params.isEmpty())
            return url;
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        String body = new String(response.data, StandardCharsets.UTF_8);
        NetworkResponse networkResponse = new NetworkResponse();
        try {
            networkResponse.setResult(new JSONObject(body));
        } catch (JSONException e) {
            networkResponse.setResult(body);
        }
        return Response.success(networkResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
