package com.oracle.iot.cwservice.utils;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *   Similar to the default JsonRequest but includes JSON response headers.
 */
public final class JsonWithHeadersRequest extends JsonRequest<JsonWithHeaders> {

    /**
     * Holds a copy of the caller's headers plus Authorization; getHeaders returns this map on
     * every call.
     */
    private final Map<String, String> headers;

    /**
     * Construct a JSON-over-HTTP request.
     * @param method the HTTP request method
     * @param url URL where requests will be sent
     * @param jsonRequest Json body for POST or PUT requests.
     * @param authUserName user name for HTTP Basic Authentication
     * @param authPassword password for HTTP Basic Authentication.
     * @param headers additional request headers
     * @param listener {@link JsonWithHeaders listener} called when server has responded
     * @param errorListener {@link Response.ErrorListener error listener} called when an error occurs
     */
    public JsonWithHeadersRequest(int method, String url, JSONObject jsonRequest,
            String authUserName, String authPassword, Map<String, String> headers,
            Response.Listener<JsonWithHeaders> listener, Response.ErrorListener errorListener) {
        // A null JSON body sends the request with no body.
        super(method, url, jsonRequest != null ? jsonRequest.toString() : null, listener,
                errorListener);

        // Copied so that adding Authorization leaves the caller's map untouched. A null headers
        // map throws NullPointerException.
        this.headers = new HashMap<>(headers);

        // A null user name or password is formatted as the text "null".
        String auth = String.format("%s:%s", authUserName, authPassword);
        // NO_WRAP keeps the encoded value on one line, as a header value requires. For example,
        // "a:b" gives "Basic YTpi".
        auth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        // Replaces any Authorization header the caller passed in.
        this.headers.put("Authorization", auth);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Response<JsonWithHeaders> parseNetworkResponse(NetworkResponse response) {

        Response<JsonWithHeaders> result;

        try {
            // Uses the charset from Content-Type, and utf-8 when none is given.
            String jsonString = new String(response.data, HttpHeaderParser
                    .parseCharset(response.headers, PROTOCOL_CHARSET));

            // The body must be a JSON object. An empty body or a top-level array throws
            // JSONException and becomes a ParseError.
            JsonWithHeaders jsonWithHeaders = new JsonWithHeaders(new JSONObject(jsonString),
                    response.headers);
            result = Response
                    .success(jsonWithHeaders, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            result = Response.error(new ParseError(e));
        }

        return result;
    }

}
