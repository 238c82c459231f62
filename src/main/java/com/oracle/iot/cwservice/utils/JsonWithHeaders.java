/*
 * Pairs a parsed JSON response body with its header map so both can be returned as one value. The
 * constructor stores both references as given, so a later change to the caller's map shows through
 * getHeaders.
 */
package com.oracle.iot.cwservice.utils;

import org.json.JSONObject;

import java.util.Map;

/**
 * A JSON response body together with the response headers it came with.
 */
public final class JsonWithHeaders {

    private final JSONObject body;
    private final Map<String, String> headers;

    /**
     * Creates a new instance.
     *
     * @param body the JSON object parsed from the response body
     * @param headers the response headers, as handed over by Volley
     */
    public JsonWithHeaders(JSONObject body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }

    public JSONObject getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
