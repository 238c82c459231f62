package com.oracle.iot.cwservice.cordova;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Dispatcher that validates and invokes a request. Used to support dispatching to Cordova
 * commands by name.
 */
public interface JsonCallDispatcher {

    /**
     * Validates and then executes a request.  If validation fails, return quickly.
     *
     * @param action   action to execute
     * @param data     data of the request
     * @param callback where to send callbacks
     * @return {@code true} if command was valid (does not guarantee command succeeded),
     * {@code false} otherwise
     * @throws JSONException on error processing response data
     */
    boolean dispatch(String action, JSONArray data, CallbackContext callback) throws JSONException;

}
