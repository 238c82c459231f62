/*
 * Cordova plugin entry point that turns JavaScript action names into calls on the device service
 * and on the intent handler. The constructor builds one bridge per device property. All bridges
 * share a single MasterDeviceHandler and a single DeviceCommandsHandler, and each action name is
 * mapped to a dispatcher. execute looks up the dispatcher for an action and runs it. The lifecycle
 * hooks bind and unbind the service and pass new intents on to the IntentHandler.
 */
package com.oracle.iot.cwservice.cordova;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Entry point for the Cordova plugin.
 */
public final class PluginMain extends CordovaPlugin {

    private static final String TAG = "cwservice.pluginmain";
    /**
     * Shared by every bridge and by the commands handler, so they all see the same connection
     * state.
     */
    private final MasterDeviceHandler masterDeviceHandler = new MasterDeviceHandler();
    private final IntentHandler intentHandler = new IntentHandler();
    /**
     * Filled only in the constructor and read by execute; keys must match the action strings sent
     * from JavaScript.
     */
    private final Map<String, JsonCallDispatcher> dispatcherMap;

    /**
     * Sole constructor.
     */
    public PluginMain() {
        // A single commands handler is passed to every bridge.
        DeviceCommandsHandler deviceCommandsHandler = new DeviceCommandsHandler(masterDeviceHandler);
        DeviceLocationBridge deviceLocationBridge = new DeviceLocationBridge(masterDeviceHandler,
                deviceCommandsHandler);
        DeviceStateBridge deviceStateBridge = new DeviceStateBridge(
                masterDeviceHandler,
                deviceCommandsHandler);
        CheckedStateBridge checkedStateBridge = new CheckedStateBridge(masterDeviceHandler,
                deviceCommandsHandler);
        AssociatedWorkerBridge associatedWorkerBridge = new AssociatedWorkerBridge(
                masterDeviceHandler,
                deviceCommandsHandler);

        // The device-state bridge registers only a getter, while the location bridge registers
        // only listener add and remove. No setters exist for either property.
        dispatcherMap = new HashMap<>();
        dispatcherMap.put("addLocationListener",
                deviceLocationBridge.addValueChangedListenerDispatcher());
        dispatcherMap.put("removeLocationListener",
                deviceLocationBridge.removeValueChangedListenerDispatcher());
        dispatcherMap.put("getDeviceState",
                deviceStateBridge.getValueDispatcher());
        dispatcherMap.put("getCheckedState",
                checkedStateBridge.getValueDispatcher());
        dispatcherMap.put("setCheckedState",
                checkedStateBridge.setValueDispatcher());
        dispatcherMap.put("addCheckedStateListener",
                checkedStateBridge.addValueChangedListenerDispatcher());
        dispatcherMap.put("removeCheckedStateListener",
                checkedStateBridge.removeValueChangedListenerDispatcher());
        dispatcherMap.put("getAssociatedWorker",
                associatedWorkerBridge.getValueDispatcher());
        dispatcherMap.put("setAssociatedWorker",
                associatedWorkerBridge.setValueDispatcher());
        dispatcherMap.put("clearAssociatedWorker",
                associatedWorkerBridge.clearValueDispatcher());
        dispatcherMap.put("addAssociatedWorkerListener",
                associatedWorkerBridge.addValueChangedListenerDispatcher());
        dispatcherMap.put("removeAssociatedWorkerListener",
                associatedWorkerBridge.removeValueChangedListenerDispatcher());
        // DeviceCookieManager is a dispatcher in its own right, not produced by a bridge.
        dispatcherMap.put("removeAllCookies", new DeviceCookieManager());

        dispatcherMap.put("setIntentHandler", intentHandler.setIntentHandlerDispatcher());
        dispatcherMap.put("getCordovaIntent", intentHandler.getCordovaIntentDispatcher());
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        LOG.i(TAG, "Initializing plugin");
        // The superclass is set up first; intentHandler then receives the Cordova interface that
        // getCordovaIntent needs.
        super.initialize(cordova, webView);
        intentHandler.initialize(cordova);

        // Binds the service through the web view's context; calls made before the connection
        // arrives are handled by the disconnected state.
        masterDeviceHandler.initialize(webView.getContext());
    }

    @Override
    public void onDestroy() {
        LOG.i(TAG, "Destroying plugin");
        super.onDestroy();
        // Unbinds through the context stored by initialize, so this relies on initialize having
        // run.
        masterDeviceHandler.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Dropped by the intent handler if no JavaScript handler has been registered.
        intentHandler.onNewIntent(intent);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws
            JSONException {

        LOG.i(TAG, "Calling execute for " + action);
        JsonCallDispatcher jsonCallDispatcher = dispatcherMap.get(action);
        if (jsonCallDispatcher == null) {
            // Returning false tells Cordova that the action is not handled.
            return false;
        }
        // The dispatcher returns true when the request was valid, not when the command succeeded.
        return jsonCallDispatcher.dispatch(action, data, callbackContext);
    }
}
