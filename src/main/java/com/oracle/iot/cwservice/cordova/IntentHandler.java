/*
 * Lets JavaScript read the Android intent that launched the Cordova activity and receive any
 * intents delivered later. The two dispatchers route the "setIntentHandler" and "getCordovaIntent"
 * actions to the matching public methods. setIntentHandler stores a kept-open callback, and
 * onNewIntent pushes each later intent through it. getCordovaIntent answers once with the
 * activity's current intent. Both paths share intentToJson, and initialize must run before
 * getCordovaIntent is called.
 */
package com.oracle.iot.cwservice.cordova;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages interactions with the Apache Cordova Intents.
 */
public final class IntentHandler {

    private static final String TAG = "cwservice.IntentHandler";
    /**
     * Set by initialize; getCordovaIntent reaches the activity through it.
     */
    private CordovaInterface cordova;
    /**
     * Callback from the latest setIntentHandler call, or null before the first one; each call
     * replaces it, so only the last registered handler gets new intents.
     */
    private CallbackContext callbackContext;


    public void initialize(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    /**
     * The action name passed to dispatch is ignored; only the arguments and callback are
     * forwarded.
     */
    public JsonCallDispatcher setIntentHandlerDispatcher() {
        return new JsonCallDispatcher() {
            @Override
            public boolean dispatch(final String action, final JSONArray data, final CallbackContext callbackContext)
                    throws JSONException {
                return setIntentHandler(data, callbackContext);
            }
        };
    }

    public JsonCallDispatcher getCordovaIntentDispatcher() {
        return new JsonCallDispatcher() {
            @Override
            public boolean dispatch(final String action, final JSONArray data, final CallbackContext callbackContext)
                    throws JSONException {
                return getCordovaIntent(data, callbackContext);
            }
        };
    }

    public boolean setIntentHandler(final JSONArray data, final CallbackContext callbackContext) {
        // Only the argument count is checked, and it must be exactly one; the argument itself is
        // never read.
        if (data.length() != 1) {
            LOG.e(TAG, "Invalid setIntentHandler() request.");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            return false;
        }

        // We save a reference to this callback, so it may be used when the Cordova
        // wrapping activity receives an onNewIntent() call.
        this.callbackContext = callbackContext;
        // NO_RESULT with keepCallback leaves the JavaScript callback open, so later OK results
        // from onNewIntent can still reach it.
        final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
        return true;
    }

    public boolean getCordovaIntent(final JSONArray data, final CallbackContext callbackContext) {
        // Takes no arguments; any argument makes the request invalid.
        if (data.length() != 0) {
            LOG.e(TAG, "Invalid getCordovaIntent() request.");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            return false;
        }

        Intent intent = cordova.getActivity().getIntent();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, intentToJson(intent)));
        return true;
    }

    // Passes a newly received intent to the registered callback, if any.
    public void onNewIntent(final Intent intent) {
        if (callbackContext != null) {
            final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, intentToJson(intent));
            // Keeps the callback open so that each further intent can be delivered through the
            // same callback.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    // Returns a JSON representation of the given Android Intent.
    private JSONObject intentToJson(final Intent intent) {
        // Stays null if any put throws; the error is only logged and null is returned.
        JSONObject intentMessage = null;
        try {
            intentMessage = new JSONObject()
                    .put("action", intent.getAction())
                    .put("data", intent.getData())
                    .put("type", intent.getType())
                    .put("categories", intent.getCategories())
                    .put("flags", intent.getFlags())
                    .put("component", intent.getComponent())
                    .put("package", intent.getPackage())
                    ;

        } catch (JSONException e) {
            LOG.e(TAG, "Unable to convert android Intent to JSON.", e);
        }

        return intentMessage;
    }

}
