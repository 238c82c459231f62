/*
 * Cordova call handler that wipes every WebView cookie and then reports success, ignoring the
 * method name and parameters.
 */
package com.oracle.iot.cwservice.cordova;

import android.webkit.CookieManager;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge that deletes all cookies of the WebView.
 */
public final class DeviceCookieManager implements JsonCallDispatcher {
    @Override
    public boolean dispatch(String method,
                            JSONArray params,
                            CallbackContext callbackContext) throws JSONException {
        deleteCookies();
        callbackContext.success();
        return true;
    }

    private void deleteCookies() {
        final CookieManager cookieManager = CookieManager.getInstance();
        // No completion callback is passed; flush writes the emptied cookie store to persistent
        // storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
