/*
 * Wraps the app's backend calls in static methods that share one Volley RequestQueue. Each request
 * method finds its endpoint address (most read it from string resources, getSpsList takes it from
 * the caller), calls init so the queue exists, builds a NetworkRequest with a success listener and
 * an error listener, and adds it to the queue. Each listener checks the NetworkResponse result's
 * type and, for most endpoints, a status field (result_code, code or success). It then converts
 * the data with JSONParse and reports to the caller's FingerRequestEvent. Every request uses a
 * 25-second timeout, no retry and no cache, and every Volley error reaches the caller as
 * SkyRequestError.parseError().
 */
package com.lorlezo.fingerprintecrnew.Networking;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.lorlezo.fingerprintecrnew.Model.BuildingList;
import com.lorlezo.fingerprintecrnew.Model.DistrictList;
import com.lorlezo.fingerprintecrnew.Model.FingerResult;
import com.lorlezo.fingerprintecrnew.Model.HTMLText;
import com.lorlezo.fingerprintecrnew.Model.KhorooList;
import com.lorlezo.fingerprintecrnew.Model.SPSResult;
import com.lorlezo.fingerprintecrnew.Model.SignatureList;
import com.lorlezo.fingerprintecrnew.Model.SignatureListIPTV;
import com.lorlezo.fingerprintecrnew.Model.SpsList;
import com.lorlezo.fingerprintecrnew.Model.User;
import com.lorlezo.fingerprintecrnew.R;
import com.lorlezo.fingerprintecrnew.util.JSONParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FingerRequest {
    /**
     * Set by init from the context passed on the first call made while there is no queue, or by
     * setContext. The request methods never read it back; they use their own context parameter,
     * which shadows this field.
     */
    private static Context context;

    /**
     * Returns whatever init or setContext stored last, or null if neither has run yet.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Replaces only the stored context; the queue, and the URLs already loaded from resources,
     * keep coming from the context they were built with.
     */
    public static void setContext(Context context) {
        FingerRequest.context = context;
    }

    /**
     * This stops the dispatchers and drops the queue, so the next request's init builds and starts
     * a new one.
     */
    public static void dispose() {
        if (requestQueue != null)
            requestQueue.stop();
        // The URL fields are not cleared, so getLogin, getSendUserSign and getSendPdf keep the
        // addresses they already hold after dispose, while init reloads its five when the queue is
        // rebuilt.
        requestQueue = null;
    }

    /**
     * The callback pair through which each request reports back; Volley's default delivery runs
     * the listeners, and so these calls, on the main thread. Most listeners call onSuccess inside
     * a try block, so an exception thrown by a caller's onSuccess is caught and followed by an
     * onError on the same event.
     */
    public interface FingerRequestEvent<T> {
            void onSuccess(T response);
            void onError(SkyRequestError error);
    }

    /**
     * Shared by every request. It is created and started in init, and again after dispose.
     */
    private static RequestQueue requestQueue;

    /**
     * Endpoint addresses cached from string resources. init fills the first five and sendPdf is
     * filled only by getSendPdf. Many request methods ignore these fields and read their resource
     * again on every call.
     */
    private static String login;
    private static String finger_print;
    /**
     * Written by both sentToSPS and saveLog, each just before use, so at any moment it holds the
     * address of whichever of the two ran last.
     */
    private static String sendSPS;
    private static String sendSign;
    private static String sendUserSign;
    private static String sendPdf;

    public static void init(Context context) {
        // Only a call made while there is no queue (the first, or the first after dispose) loads
        // the URLs, stores the context and builds the queue. Later calls change nothing, even
        // when they pass a different context.
        if (requestQueue == null) {

            login = context.getResources().getString(R.string.login);
            finger_print = context.getResources().getString(R.string.finger_print);
            sendSPS = context.getResources().getString(R.string.sendSPS);
            sendSign = context.getResources().getString(R.string.sendSign);
            sendUserSign = context.getResources().getString(R.string.sendUserSign);
            setContext(context);

            // Instantiate the RequestQueue.
            requestQueue = Volley.newRequestQueue(context);

            // Start the queue
            requestQueue.start();


        }
    }

    /**
     * The cachedJson argument is parsed as JSON text, not fetched as an address. The result is wrapped in
     * a NetworkResponse and handed straight to listener without any network call. Malformed text
     * is dropped silently, listener is not called, and event is never used.
     */
    private static void parseCachedData(String cachedJson, Response.Listener<NetworkResponse> listener, FingerRequestEvent event) {
        try {
            final JSONObject jsonObject = new JSONObject(cachedJson);
            NetworkResponse networkResponse = new NetworkResponse();
            networkResponse.setResult(jsonObject);
            listener.onResponse(networkResponse);
        } catch (Exception e) {

        }
    }

    /**
     * Signs a user in. The listener accepts only a JSON object whose result_code reads as "1000"
     * and hands the User built by JSONParse.convertJsonToLogin to onSuccess. Any other code
     * becomes a SkyRequestError carrying that code as a number and the server's result_message.
     */
    public static void getLogin(final FingerRequestEvent<User> event, Context context, String user, String password) {
        // This runs before init, so on a very first call the address is loaded here and again
        // inside init. Afterwards the field keeps its value for as long as the class is loaded,
        // because dispose does not clear it.
        if (login == null) {
            login = context.getResources().getString(R.string.login);
        }
        String url = login;
        // init must come before requestQueue.add below, because the queue is null on the first
        // call and after every dispose.
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {

                try {
                    // A String result is turned away here as a parse error before the JSONObject
                    // cast. That cast would otherwise throw ClassCastException and reach the catch
                    // with the same outcome.
                    if (response.getResult() instanceof String) {
                        System.out.println("???? result 123 login " + response.getResult());
                        event.onError(SkyRequestError.parseError());
                        return;
                    }
                    JSONObject resultObject = (JSONObject) response.getResult();
                    System.out.println("???? resultObject ndmjksb" + resultObject);
                    // getString returns the value as text, so a quoted "1000" and a bare numeric
                    // 1000 both match. For example {"result_code":1000,...} takes the success
                    // branch.
                    if (resultObject.getString("result_code").equals("1000")) {
                        JSONParse jsonParser = new JSONParse();
                        User user = jsonParser.convertJsonToLogin(resultObject);
                        event.onSuccess(user);
                    } else {
                        // getInt throws if result_code is not numeric text, and a missing
                        // result_message throws too. Either case moves to the catch and becomes a
                        // parse error instead of a coded error.
                        event.onError(new SkyRequestError(resultObject.getInt("result_code"), resultObject.getString("result_message"), 3));
                    }
                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                    System.out.println("???? result 123 error " + e.getMessage());
                }

            }
        };
        // With zero retries, a 25-second timeout or any connection or HTTP failure arrives here
        // straight away. The VolleyError's details are only printed; the caller always gets
        // parseError().
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If the caller's own onError throws, the catch calls onError a second time with a
                // fresh parse error, so a callback can run twice.
                try {
                    event.onError(SkyRequestError.parseError());
                    System.out.println("???? result 123 error VolleyError" + error.getMessage());
                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                    System.out.println("???? result 123 error exception" + e.getMessage());

                }
            }
        };
        // The same three pairs are built twice, once as a query-style string and once as the
        // params map. Both go to the five-argument NetworkRequest constructor, which decides how
        // they are sent.
        String requestBody = "?username=" + user + "&password=" + password
                + "&token=" + "YOUR_API_TOKEN";
        HashMap<String, String> params = new HashMap<>();
        // The empty-string prefix turns a null user or password into the text "null" instead of
        // putting a null value in the map.
        params.put("username", "" + user);
        params.put("password", "" + password);
        params.put("token", "YOUR_API_TOKEN");
        NetworkRequest networkRequest = new NetworkRequest(url, requestBody, listener, errorListener, params);
        // DefaultRetryPolicy(25000, 0, ...) sets a 25-second socket timeout and allows no retry,
        // so the backoff multiplier never applies. Every request in this class uses the same
        // policy.
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        // setShouldCache(false) above means Volley neither answers this request from its disk
        // cache nor stores the reply.
        requestQueue.add(networkRequest);
    }
    /**
     * Fetches a contract document for a phone number and staff id as a GET with both values added
     * as parameters. The whole result, whatever its type, is turned into text and given to
     * JSONParse.convertJsonToSign. No status field is checked, so only a parse failure or a Volley
     * error reaches onError.
     */
    public static void getGeree(final FingerRequestEvent<HTMLText> event, Context context, String phone, String staffId)
    {

        // Read from resources on every call; the sendSign field that init loads is not used here.
        String url = context.getResources().getString(R.string.sendSign);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                System.out.println("???? result 132456789 =  "+response.getResult());
                try {
                    // A null result throws NullPointerException here and is reported as a parse
                    // error. A JSONObject result is turned back into its JSON text before
                    // convertJsonToSign reads it.
                    String htmlText = response.getResult().toString();
                    JSONParse jsonParser = new JSONParse();
                    HTMLText data = jsonParser.convertJsonToSign(htmlText);
                    event.onSuccess(data);
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        // GET with a null body. The parameters are attached afterwards through addParameter, so
        // NetworkRequest decides how they are placed in the request.
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("phone", phone);
        networkRequest.addParameter("staff_id", staffId);
        requestQueue.add(networkRequest);
        System.out.println("request = "+networkRequest);
    }
    /**
     * Same request and parsing as getGeree, sending phone and staff_id, but with the
     * sendSignPipeline address. The two methods share no code, so a change to one does not reach
     * the other.
     */
    public static void getGereePipeline(final FingerRequestEvent<HTMLText> event, Context context, String phone, String staffId)
    {

        // Looked up on every call; no field caches this address.
        String url = context.getResources().getString(R.string.sendSignPipeline);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                System.out.println("???? result 132456789 =  "+response.getResult());
                try {
                    String htmlText = response.getResult().toString();
                    JSONParse jsonParser = new JSONParse();
                    HTMLText data = jsonParser.convertJsonToSign(htmlText);
                    event.onSuccess(data);
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("phone", phone);
        networkRequest.addParameter("staff_id", staffId);
        requestQueue.add(networkRequest);
    }
    /**
     * Same flow as getGeree against the sendSignIptvPipeline address. The raw result is printed
     * before being converted with convertJsonToSign, and there is no status check.
     */
    public static void getContractPipelineIPTV(final FingerRequestEvent<HTMLText> event, Context context, String phone, String staffId)
    {

        String url = context.getResources().getString(R.string.sendSignIptvPipeline);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                System.out.println("???? result 132456789 =  "+response.getResult());
                try {
                    String htmlText = response.getResult().toString();
                    JSONParse jsonParser = new JSONParse();
                    HTMLText data = jsonParser.convertJsonToSign(htmlText);
                    event.onSuccess(data);
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("phone", phone);
        networkRequest.addParameter("staff_id", staffId);
        requestQueue.add(networkRequest);
    }
    /**
     * Looks up signatures for a phone and register number. A JSON object whose code reads as
     * "1000" becomes a SignatureList through convertSignature. Any other code is reported as an
     * error made from that code and the text under result.
     */
    public static void getSignature(final FingerRequestEvent<SignatureList> event, Context context, String phone, String register)
    {

        String url = context.getResources().getString(R.string.getSignature);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                try {
                    // A String result fails this cast with ClassCastException, and a reply without
                    // code throws JSONException. Both are caught below and become parse errors.
                    JSONObject resultObject = (JSONObject)response.getResult();
                    System.out.println("???? resultObject signature" + response.getResult());
                    if(resultObject.getString("code").equals("1000"))
                    {
                        JSONParse jsonParser = new JSONParse();
                        SignatureList list = jsonParser.convertSignature(resultObject);
                        event.onSuccess(list);
                    }
                    else {
                        // Example: {"code":"404","result":"..."} produces an error with code 404
                        // and that text. A non-numeric code makes getInt throw and ends as a parse
                        // error instead.
                        event.onError(new SkyRequestError(resultObject.getInt("code"), resultObject.getString("result"), 3));
                    }
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("phone", phone);
        networkRequest.addParameter("register", register);
        requestQueue.add(networkRequest);
        System.out.println("request = "+networkRequest);
    }

    /**
     * Uses the same getSignature address and the same response handling as getSignature. It sends
     * type=1 and the phone in place of a register number, and returns the same SignatureList type.
     */
    public static void signatureIPTV(final FingerRequestEvent<SignatureList> event, Context context, String phone)
    {

        String url = context.getResources().getString(R.string.getSignature);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                try {
                    JSONObject resultObject = (JSONObject)response.getResult();
                    System.out.println("???? resultObject signature" + response.getResult());
                    if(resultObject.getString("code").equals("1000"))
                    {
                        JSONParse jsonParser = new JSONParse();
                        SignatureList list = jsonParser.convertSignature(resultObject);
                        event.onSuccess(list);
                    }
                    else {
                        event.onError(new SkyRequestError(resultObject.getInt("code"), resultObject.getString("result"), 3));
                    }
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        // type is always the literal "1" here; getSignature sends no type parameter at all.
        networkRequest.addParameter("type", "1");
        networkRequest.addParameter("phone", phone);
        requestQueue.add(networkRequest);
        System.out.println("request = " + networkRequest);
    }

    /**
     * Fetches IPTV signatures from its own address with phone and staff_id. Unlike getSignature,
     * there is no status-code check: any JSON object goes to convertSignatureIPTV, and only a
     * conversion failure counts as an error.
     */
    public static void getSignatureIPTV(final FingerRequestEvent<SignatureListIPTV> event, Context context, String phone, String staff_id)
    {

        String url = context.getResources().getString(R.string.getSignatureIPTV);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                try {
                    JSONObject resultObject = (JSONObject)response.getResult();
                    System.out.println("???? resultObject signature iptv == " + response.getResult());
                    // Casting a null result gives null and lands in the else branch as a parse
                    // error. A String result never gets this far, because the cast above throws
                    // first.
                    if(resultObject != null)
                    {
                        JSONParse jsonParser = new JSONParse();
                        SignatureListIPTV list = jsonParser.convertSignatureIPTV(resultObject);
                        event.onSuccess(list);
                    }
                    else {
                        event.onError(SkyRequestError.parseError());
                    }
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("phone", phone);
        networkRequest.addParameter("staff_id", staff_id);
        requestQueue.add(networkRequest);
        System.out.println("request = "+networkRequest);
    }
    /**
     * The endpoint address comes from the caller, not from resources. The reply must hold three
     * nested objects: econtract_arr, econtract_cust_arr and econtract_type_arr. If any one of them
     * is missing or is not an object, getJSONObject throws and the caller gets a parse error,
     * never a partial SpsList.
     */
    public static void getSpsList(final FingerRequestEvent<SpsList> event, Context context, String phone, String staff_id, String url)
    {

        // Called only to make sure the queue exists; none of the URLs it loads are used here.
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                try {
                    JSONObject resultObject = (JSONObject) response.getResult();
                    System.out.println("???? result getSpsList =  " + resultObject);
                    JSONParse jsonParser = new JSONParse();
                    SpsList spsList = jsonParser.convertJsonToSpsList(resultObject.getJSONObject("econtract_arr"), resultObject.getJSONObject("econtract_cust_arr"), resultObject.getJSONObject("econtract_type_arr"));
                    event.onSuccess(spsList);
                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    event.onError(SkyRequestError.parseError());
                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("phone", phone);
        networkRequest.addParameter("staff_id", staff_id);
        requestQueue.add(networkRequest);
        System.out.println("request = " + networkRequest);
    }
    /**
     * Records an action with nine parameters. Success depends only on code being 1000, and
     * onSuccess then receives a fixed text rather than anything from the reply.
     */
    public static void sendLog(final FingerRequestEvent<String> event, Context context, String contType, String buttonName,
                               String phone, String smartId, String smartName, String userName, String contAt,
                               String userRegister, int category)
    {

        String url = context.getResources().getString(R.string.sendLog);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                System.out.println("???? result sendLog =  " + response.getResult());
                try {
                    JSONObject resultObject = (JSONObject)response.getResult();
                    JSONParse jsonParser = new JSONParse();
                    // getInt accepts both 1000 and "1000". Any other code, for example 500, goes
                    // to onError with a fixed failure text, and a missing code throws into the
                    // catch.
                    if(resultObject.getInt("code") == 1000)
                        event.onSuccess("Амжилттай лог");
                    else event.onError(new SkyRequestError(resultObject.getInt("code"), "Амжилтгүй лог", 3));
                    // This print runs after the callback. If the caller's callback throws, the
                    // print is skipped and the catch calls onError on top of the callback that
                    // already ran.
                    System.out.println("resultObject sendLog=== " + resultObject);
                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("cont_type", contType);
        networkRequest.addParameter("buttun_name", buttonName);
        networkRequest.addParameter("phone", phone);
        networkRequest.addParameter("smart_id", smartId);
        networkRequest.addParameter("smart_name", smartName);
        networkRequest.addParameter("user_name", userName);
        networkRequest.addParameter("cont_at", contAt);
        networkRequest.addParameter("user_register", userRegister);
        // The int category is made into text by concatenation; for example 3 is sent as "3".
        networkRequest.addParameter("category", ""+category);
        requestQueue.add(networkRequest);
        System.out.println("request = " + networkRequest);
    }
    /**
     * Same flow as getGeree against the sendSignIPTV address: phone and staff_id go as parameters,
     * and the result's text goes to convertJsonToSign with no status check.
     */
    public static void getGereeIPTV(final FingerRequestEvent<HTMLText> event, Context context, String phone, String staffId)
    {

        String url = context.getResources().getString(R.string.sendSignIPTV);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                System.out.println("???? result 132456789 =  "+response.getResult());
                try {
                    String htmlText = response.getResult().toString();
                    JSONParse jsonParser = new JSONParse();
                    HTMLText data = jsonParser.convertJsonToSign(htmlText);
                    event.onSuccess(data);
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("phone", phone);
        networkRequest.addParameter("staff_id", staffId);
        requestQueue.add(networkRequest);
        System.out.println("request = "+networkRequest);
    }
    /**
     * Sends a photo value with a user id, a mobile number, a confirm type and a fixed type of 2.
     * The reply must be a JSON object whose success field is the integer 1; its message text then
     * goes to onSuccess.
     */
    public static void getSendUserSign(final FingerRequestEvent<String> event, Context context,String photo,String mobile,String userId,String confirmType
    ) {
        // Loaded lazily before init runs, so even the very first call has an address. Once set,
        // the field keeps its value across dispose.
        if (sendUserSign == null) {
            sendUserSign = context.getResources().getString(R.string.sendUserSign);
        }
        String url = sendUserSign;
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                System.out.println("???? result 132456789 batunaigiih =  "+response.getResult());
                try {
                    if (response.getResult() instanceof String) {
                        event.onError(SkyRequestError.parseError());
                        return;
                    }
                    JSONObject object = (JSONObject) response.getResult();
                    System.out.println("???? result 132456789 batunaigiih =  "+response.getResult());
                    if (object != null) {
                        // Example: {"success":0,"message":"..."} takes the else branch and yields
                        // an error whose code is 0 and whose text is that message. A reply without
                        // message throws and becomes a parse error instead.
                        if (object.getInt("success") == 1) {
                            event.onSuccess(object.getString("message"));
                        } else {
                            event.onError(new SkyRequestError(object.getInt("success"), object.getString("message"), 3));
                        }
                    } else {
                        event.onError(SkyRequestError.parseError());
                    }
                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }catch (Exception e){
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        // type=2 is fixed in both forms. The string lists the pairs in a set order, while the
        // HashMap has no defined order.
        String requestBody = "?photo="+photo+"&userId="+userId+"&type=2&mobile="+mobile+"&confirmType="+confirmType;
        HashMap<String, String> params = new HashMap<>();
        params.put("photo", photo);
        params.put("userId", userId);
        params.put("mobile",mobile);
        params.put("type","2");
        params.put("confirmType", confirmType);

        NetworkRequest networkRequest = new NetworkRequest(url, requestBody, listener, errorListener, params);
        networkRequest.setShouldCache(false);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(networkRequest);
    }
    /**
     * Posts a phone number, a file value and a staff id to the sendPdf address. That address is
     * kept in its own field and loaded only by this method, never by init.
     */
    public static void getSendPdf(final FingerRequestEvent<HTMLText> event, Context context, String phone, String file, String staffId)
    {
        if (sendPdf == null) {
            sendPdf = context.getResources().getString(R.string.sendPdf);
        }
        String url = sendPdf;
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                System.out.println("???? sendpdf result 132456789 =  "+response.getResult());
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        // POST with a null body; the three values are attached as parameters below in the same way
        // the GET methods attach theirs.
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.POST, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("phone", phone);
        networkRequest.addParameter("file", file);
        networkRequest.addParameter("staff_id", staffId);
        requestQueue.add(networkRequest);
        System.out.println("request = "+networkRequest);
    }

    /**
     * Sends a captured fingerprint image with the employee's and the customer's register numbers
     * and a fixed soapType of "address". On result_code "1000", the xyp field decides the result's
     * shape: complete person data becomes a parsed FingerResult, and anything else is passed back
     * as raw text inside a FingerResult.
     */
    public static void sendFingerPrintData(final FingerRequestEvent<FingerResult> event, Context context, String regNumEmp,
                                           String regNum, String image) {
        // Unlike getLogin, the field is read from resources again on every call, so the value init
        // loaded is always replaced before use.
        finger_print = context.getResources().getString(R.string.finger_print);
        String url = finger_print;
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {

                try {
                    JSONObject resultObject = (JSONObject) response.getResult();
                    System.out.println("sendFingerPrintData response: " + resultObject);
                    if (resultObject.getString("result_code").equals("1000")) {
                        JSONParse jsonParser = new JSONParse();
                        // xyp is read as text and searched for six key names. If even one is
                        // absent, for example when the text holds a message without "birthPlace",
                        // the whole text is stored through setHur and reported as a success, not
                        // an error. Only when all six appear is xyp parsed as JSON.
                        if (!resultObject.getString("xyp").contains("birthDateAsText") ||
                                !resultObject.getString("xyp").contains("birthPlace") ||
                                !resultObject.getString("xyp").contains("gender") ||
                                !resultObject.getString("xyp").contains("firstname") ||
                                !resultObject.getString("xyp").contains("image") ||
                                !resultObject.getString("xyp").contains("lastname")){
                            String xypText = resultObject.getString("xyp");
                            FingerResult data= new FingerResult();
                            data.setHur(xypText);
                            event.onSuccess(data);
                        } else {
                            // Both xyp and address_info must hold JSON object text here. A missing
                            // or malformed address_info throws and makes the whole call a parse
                            // error, even though xyp was complete.
                            JSONObject jsonObject = new JSONObject(resultObject.getString("xyp"));
                            JSONObject jsonObjectAddress = new JSONObject(resultObject.getString("address_info"));
                            FingerResult information = jsonParser.convertJsonToFingerInformation(jsonObject, "" , jsonObjectAddress);
                            event.onSuccess(information);}
                    } else {
                        // A result_code other than "1000" is reported with its numeric value and
                        // result_message; non-numeric codes end in the catch as parse errors.
                        event.onError(new SkyRequestError(resultObject.getInt("result_code"), resultObject.getString("result_message"), 3));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.printStackTrace();
                    event.onError(SkyRequestError.parseError());
                    System.out.println("spin: ");
                    System.out.println("spin: " + error.getMessage());

                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }
            }

        };


        String requestBody = "?regNumEmp=" + regNumEmp + "&regNum=" + regNum +
                "&soapType=" + "address" + "&image=" + image;
        HashMap<String, String> params = new HashMap<>();
        params.put("regNumEmp", regNumEmp);
        params.put("regNum", regNum);
        // soapType is always "address"; the string form and the map carry the same four values.
        params.put("soapType", "address");
        params.put("image", image);
        System.out.println("requestBody :" + requestBody);
        NetworkRequest networkRequest = new NetworkRequest(url, requestBody, listener, errorListener, params);
        networkRequest.setShouldCache(false);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(networkRequest);

    }

    /**
     * Submits a person's details. Success is decided by the success field read as text equal to
     * "1", in which case convertJsonToSPSResult builds the result; otherwise the success value and
     * message form the error.
     */
    public static void sentToSPS(final FingerRequestEvent<SPSResult> event, Context context, String user_id,
                                 String family, String firstname, String lastname, String reg, String gender, String userPhone,
                                 String spouseRegNum, String address) {
        // Reloaded on every call because saveLog stores a different address in this same field.
        sendSPS = context.getResources().getString(R.string.sendSPS);
        String url = sendSPS;
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {

                try {
                    JSONObject resultObject = (JSONObject) response.getResult();
                    System.out.println("sendSkyHub sentToSPS: " + resultObject);
                    // getString coerces, so a numeric 1 and a quoted "1" both count as success; 0
                    // or "0" takes the error branch with code 0.
                    if (resultObject.getString("success").equals("1")) {
                        JSONParse jsonParser = new JSONParse();
                        SPSResult information = jsonParser.convertJsonToSPSResult(resultObject);
                        event.onSuccess(information);
                    } else {
                        event.onError(new SkyRequestError(resultObject.getInt("success"), resultObject.getString("message"), 3));
                    }
                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.printStackTrace();
                    event.onError(SkyRequestError.parseError());
                    System.out.println("spin: ");
                    System.out.println("spin: " + error.getMessage());

                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }
            }

        };


        String requestBody = "?userId=" + user_id + "&family=" + family + "&firstname=" +
                firstname + "&lastname=" +
                lastname + "&reg=" +
                reg + "&gender=" + gender + "&address=";
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", user_id);
        params.put("family", family);
        params.put("firstname", firstname);
        params.put("lastname", lastname);
        params.put("reg", reg);
        params.put("gender", gender);
        params.put("address", address);

        System.out.println("bodyParams = " + params);
        NetworkRequest networkRequest = new NetworkRequest(url, requestBody, listener, errorListener, params);
        networkRequest.setShouldCache(false);

        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(networkRequest);
    }

    /**
     * Sends thirteen person fields, from names and register number to portrait, address, expiry
     * date and cardCivilId, along with userSmart and userSmartDep. On result_code "1000" the
     * server's message text is passed to onSuccess.
     */
    public static void saveLog(final FingerRequestEvent<String> event, Context context, String user_id,
                               String family, String firstname, String lastname, String reg, String gender, String birthDate,
                               String portrait, String address, String userSmart, String userSmartDep, String expiryDate, String cardCivilId) {
        // Puts the saveLog address into the sendSPS field, replacing whatever sentToSPS left
        // there. sentToSPS reloads its own address on each call, so neither method relies on the
        // other's value.
        sendSPS = context.getResources().getString(R.string.saveLog);
        String url = sendSPS;
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {

                try {
                    JSONObject resultObject = (JSONObject) response.getResult();
                    System.out.println("sendSkyHub saveLog: " + resultObject);
                    if (resultObject.getString("result_code").equals("1000")) {
                        JSONParse jsonParser = new JSONParse();
                        event.onSuccess(resultObject.getString("message"));
                    } else {
                        // Any code other than "1000" is reported with the numeric code and
                        // message. A non-numeric code or a missing message makes the lookup throw,
                        // and the catch turns it into a parse error.
                        event.onError(new SkyRequestError(resultObject.getInt("result_code"), resultObject.getString("message"), 3));
                    }
                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.printStackTrace();
                    event.onError(SkyRequestError.parseError());
                    System.out.println("spin: ");
                    System.out.println("spin: " + error.getMessage());

                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }
            }

        };


        String requestBody = "?user_smart_id=" + user_id +
                "&family_name=" + family +
                "&given_name=" + firstname +
                "&surname=" + lastname +
                "&reg_num=" + reg +
                "&birth_date=" + birthDate +
                "&portrait=" + portrait +
                "&address=" + address +
                "&user_smart=" + userSmart +
                "&user_smart_dep=" + userSmartDep +
                "&expiry_date=" + expiryDate +
                "&card_civilId=" + cardCivilId +
                "&sex=" + gender;
        // The map and the string carry the same thirteen names, although sex sits last in the
        // string and sixth in the map.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_smart_id", user_id);
        params.put("family_name", family);
        params.put("given_name", firstname);
        params.put("surname", lastname);
        params.put("reg_num", reg);
        params.put("sex", gender);
        params.put("birth_date", birthDate);
        params.put("portrait", portrait);
        params.put("address", address);
        params.put("user_smart", userSmart);
        params.put("user_smart_dep", userSmartDep);
        params.put("expiry_date", expiryDate);
        params.put("card_civilId", cardCivilId);

        System.out.println("bodyParams = " + params);
        NetworkRequest networkRequest = new NetworkRequest(url, requestBody, listener, errorListener, params);
        networkRequest.setShouldCache(false);

        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(networkRequest);
    }

    /**
     * Fetches the district list with no parameters. A code of 1000 with an empty district_list
     * calls onSuccess(null), not an empty list, so callers must check for null. A non-empty array
     * is converted element by element with convertToDistrictList, in server order.
     */
    public static void getDistrict(final FingerRequestEvent<List<DistrictList>> event, Context context) {

        String url = context.getResources().getString(R.string.duureg);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                try {
                    if (response.getResult() instanceof String) {
                        event.onError(SkyRequestError.parseError());
                        return;
                    }
                    JSONObject resultObject = (JSONObject) response.getResult();
                    System.out.println("CorprateList = " + resultObject);
                    JSONParse jsonParser = new JSONParse();
                    // isNull is true both when code is missing and when it holds JSON null. Either
                    // case ends as a parse error before getInt could throw.
                    if(resultObject.isNull("code"))
                    {
                        event.onError(SkyRequestError.parseError());
                        return;
                    }
                    if(resultObject.getInt("code") == 1000){
                        // Example: {"code":1000,"district_list":[]} gives onSuccess(null), while
                        // two objects in district_list give a two-element list. A missing
                        // district_list throws and becomes a parse error.
                        if (resultObject.getJSONArray("district_list").length() == 0)
                            event.onSuccess(null);
                        else {
                            List<DistrictList> data = new ArrayList<>();
                            JSONArray array = resultObject.getJSONArray("district_list");
                            // One element that is not an object, or that convertToDistrictList
                            // cannot read, aborts the loop. The caller then gets a parse error
                            // rather than the elements read so far.
                            for(int i = 0; i < array.length(); i++){
                                data.add(jsonParser.convertToDistrictList(array.getJSONObject(i)));
                            }
                            event.onSuccess(data);
                        }
                    }
                    else event.onError(new SkyRequestError(resultObject.getInt("code"), resultObject.getString("message"), 3));

                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }catch (Exception e){
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setShouldCache(false);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(networkRequest);

    }
    /**
     * Same response rules as getDistrict, but for the khoroo_list array filtered by the districtId
     * parameter. An empty array likewise yields onSuccess(null), and a bad element fails the whole
     * call.
     */
    public static void getKhorooSkymedia(final FingerRequestEvent<List<KhorooList>> event, Context context, String district_id) {

        String url = context.getResources().getString(R.string.khoroo);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                try {
                    if (response.getResult() instanceof String) {
                        event.onError(SkyRequestError.parseError());
                        return;
                    }
                    JSONObject resultObject = (JSONObject) response.getResult();
                    System.out.println("CorprateList = " + resultObject);
                    JSONParse jsonParser = new JSONParse();
                    if(resultObject.isNull("code"))
                    {
                        event.onError(SkyRequestError.parseError());
                        return;
                    }
                    if(resultObject.getInt("code") == 1000){
                        if (resultObject.getJSONArray("khoroo_list").length() == 0)
                            event.onSuccess(null);
                        else {
                            List<KhorooList> data = new ArrayList<>();
                            JSONArray array = resultObject.getJSONArray("khoroo_list");
                            for(int i = 0; i < array.length(); i++){
                                data.add(jsonParser.convertToKhorooList(array.getJSONObject(i)));
                            }
                            event.onSuccess(data);
                        }
                    }
                    else event.onError(new SkyRequestError(resultObject.getInt("code"), resultObject.getString("message"), 3));


                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }catch (Exception e){
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setShouldCache(false);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.addParameter("districtId", district_id);
        requestQueue.add(networkRequest);

    }
    /**
     * Same flow as getDistrict, sending districtId and khorooId and reading the building_info
     * array into BuildingList items. The same null result is returned for an empty array and the
     * same code-1000 test applies.
     */
    public static void getBuilding(final FingerRequestEvent<List<BuildingList>> event, Context context, String district_id, String khoroo_id) {

        String url = context.getResources().getString(R.string.bair);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                try {
                    if (response.getResult() instanceof String) {
                        event.onError(SkyRequestError.parseError());
                        return;
                    }
                    JSONObject resultObject = (JSONObject) response.getResult();
                    System.out.println("BuildingList = " + resultObject);
                    JSONParse jsonParser = new JSONParse();
                    if(resultObject.isNull("code"))
                    {
                        event.onError(SkyRequestError.parseError());
                        return;
                    }
                    if(resultObject.getInt("code") == 1000){
                        if (resultObject.getJSONArray("building_info").length() == 0)
                            event.onSuccess(null);
                        else {
                            List<BuildingList> data = new ArrayList<>();
                            JSONArray array = resultObject.getJSONArray("building_info");
                            for(int i = 0; i < array.length(); i++){
                                data.add(jsonParser.convertToBuildingList(array.getJSONObject(i)));
                            }
                            event.onSuccess(data);
                        }
                    }
                    else event.onError(new SkyRequestError(resultObject.getInt("code"), resultObject.getString("message"), 3));


                } catch (Exception e) {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }catch (Exception e){
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setShouldCache(false);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.addParameter("districtId", district_id);
        networkRequest.addParameter("khorooId", khoroo_id);
        requestQueue.add(networkRequest);

    }
    /**
     * Same flow as getGeree against the sendSignDealer address, with phone and staff_id
     * parameters. The raw result goes to convertJsonToSign with no status check.
     */
    public static void getGereeDealer(final FingerRequestEvent<HTMLText> event, Context context, String phone, String staffId)
    {

        String url = context.getResources().getString(R.string.sendSignDealer);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                System.out.println("???? result 132456789 =  "+response.getResult());
                try {
                    String htmlText = response.getResult().toString();
                    JSONParse jsonParser = new JSONParse();
                    HTMLText data = jsonParser.convertJsonToSign(htmlText);
                    event.onSuccess(data);
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    event.onError(SkyRequestError.parseError());
                }
                catch (Exception e)
                {
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.GET, url, null, listener, errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("phone", phone);
        networkRequest.addParameter("staff_id", staffId);
        requestQueue.add(networkRequest);
        System.out.println("request = "+networkRequest);
    }
    /**
     * Looks up a register number, sending empty lastName and firstName values. On result_code 1000
     * the caller receives the raw xyp text, not a parsed object, so any JSON inside it must be
     * read by the caller.
     */
    public static void checkRegister(final FingerRequestEvent<String> event, Context context, String registerNumber)
    {

        String url = context.getResources().getString(R.string.check_register);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                try {
                    JSONObject resultObject = (JSONObject)response.getResult();
                    // toString on a null result throws NullPointerException, which the catch turns
                    // into a parse error along with any missing field.
                    System.out.println("xyp resultObject: " + resultObject.toString());
                    if(resultObject.getInt("result_code") == 1000){
                        event.onSuccess(resultObject.getString("xyp"));
                    }
                    else event.onError(new SkyRequestError(resultObject.getInt("success"), resultObject.getString("message"), 3));
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("spin: " + e.getMessage());
                    event.onError(SkyRequestError.parseError());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.printStackTrace();
                    event.onError(SkyRequestError.parseError());
                    System.out.println("spin: " + error.getMessage());
                }catch (Exception e){
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        // lastName and firstName are always empty in both the string and the map; only regNum
        // varies.
        String requestBody = "?regNum="+registerNumber+
                "&lastName="+""+
                "&firstName="+"";
        System.out.println("requestBody = : "+requestBody + "....end");
        HashMap<String,String> params = new HashMap<>();
        params.put("regNum", registerNumber);
        params.put("lastName","");
        params.put("firstName","");
        NetworkRequest networkRequest = new NetworkRequest(url,requestBody,listener,errorListener, params);
        networkRequest.setShouldCache(false);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(networkRequest);
    }
    /**
     * Posts a single cus_reg parameter to the checkSignatureAgreement address. A success value of
     * 1 passes the message text to onSuccess, and any other value is reported with that value and
     * the same message field.
     */
    public static void checkSignatureData(final FingerRequestEvent<String> event, Context context, String cusReg)
    {

        String url = context.getResources().getString(R.string.checkSignatureAgreement);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                try {
                    JSONObject resultObject = (JSONObject)response.getResult();
                    System.out.println("xyp resultObject: " + resultObject.toString());
                    // getInt accepts 1 or "1". A reply without success, or with a value that is
                    // not a number, throws and becomes a parse error.
                    if(resultObject.getInt("success") == 1){
                        event.onSuccess(resultObject.getString("message"));
                    }
                    else event.onError(new SkyRequestError(resultObject.getInt("success"), resultObject.getString("message"), 3));
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("spin: " + e.getMessage());
                    event.onError(SkyRequestError.parseError());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.printStackTrace();
                    event.onError(SkyRequestError.parseError());
                    System.out.println("spin: " + error.getMessage());
                }catch (Exception e){
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(Request.Method.POST,url,null,listener,errorListener);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        networkRequest.setShouldCache(false);
        networkRequest.addParameter("cus_reg",cusReg);
        networkRequest.setShouldCache(false);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(networkRequest);
    }
    /**
     * Requests person data for a register number taken from a passport scan, together with the
     * employee's register number and a fixed empType of 2. It applies the same six-key test on xyp
     * as sendFingerPrintData. A complete xyp is parsed with convertJsonToFingerInformationPassport
     * alone, with no address_info, and errors take their text from result_msg rather than
     * result_message.
     */
    public static void getInformationByPassportScan(final FingerRequestEvent<FingerResult> event, Context context, String regNumEmp,
                                                    String regNumPassport)
    {

        String url = context.getResources().getString(R.string.passpord_scan_info);
        init(context);
        Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response)
            {
                try {
                    JSONObject resultObject = (JSONObject)response.getResult();
                    System.out.println("getInformationByPassportScan resultObject: " + resultObject.toString());
                    if(resultObject.getString("result_code").equals("1000")){
                        JSONParse jsonParser = new JSONParse();
                        // Example: an xyp that has firstname and lastname but no "image" is
                        // returned as raw text in a FingerResult through setHur, and reported as a
                        // success.
                        if (!resultObject.getString("xyp").contains("birthDateAsText") ||
                                !resultObject.getString("xyp").contains("birthPlace") ||
                                !resultObject.getString("xyp").contains("gender") ||
                                !resultObject.getString("xyp").contains("firstname") ||
                                !resultObject.getString("xyp").contains("image") ||
                                !resultObject.getString("xyp").contains("lastname")){
                            String xypText = resultObject.getString("xyp");
                            FingerResult data= new FingerResult();
                            data.setHur(xypText);
                            event.onSuccess(data);
                        } else {
                            // xyp must be JSON object text once all six names are present;
                            // otherwise the JSONObject constructor throws and the caller gets a
                            // parse error.
                            JSONObject xyp = new JSONObject(resultObject.getString("xyp"));
                            FingerResult information = jsonParser.convertJsonToFingerInformationPassport(xyp);
                            event.onSuccess(information);
                        }
                    }
                    else event.onError(new SkyRequestError(resultObject.getInt("result_code"), resultObject.getString("result_msg"), 3));
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("spin: " + e.getMessage());
                    event.onError(SkyRequestError.parseError());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.printStackTrace();
                    event.onError(SkyRequestError.parseError());
                    System.out.println("spin: " + error.getMessage());
                }catch (Exception e){
                    event.onError(SkyRequestError.parseError());
                }
            }
        };
        // empType is always "2"; the string and the map carry the same three values.
        String requestBody = "?regNumEmp=" + regNumEmp + "&regNum=" + regNumPassport + "&empType=2";
        HashMap<String,String> params = new HashMap<>();
        params.put("regNumEmp", regNumEmp);
        params.put("regNum", regNumPassport);
        params.put("empType", "2");
        NetworkRequest networkRequest = new NetworkRequest(url,requestBody,listener,errorListener, params);
        networkRequest.setShouldCache(false);
        networkRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        requestQueue.add(networkRequest);
    }
}
