/*
 * Logs a failed Volley request to the OutputService as error lines: the action name with "failed",
 * the error message, and, only when the error carries a network response, its HTTP status code.
 */
package com.oracle.iot.cwservice.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.oracle.iot.cwservice.service.OutputService;

public final class NetworkUtils {

    public static void reportError(OutputService outputService, String action, VolleyError error) {

        outputService.logError(action + " failed");
        outputService.logError(error.getMessage());

        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            outputService.logError("Status code: " + networkResponse.statusCode);
        }
    }

    private NetworkUtils() {
        // No instantiation.
    }

}
