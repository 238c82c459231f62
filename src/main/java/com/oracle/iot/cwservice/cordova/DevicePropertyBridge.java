package com.oracle.iot.cwservice.cordova;

import android.os.RemoteException;

import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.utils.Consumer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base to create a Cordova bridge for {@link ICWMasterDevice} properties.
 * <p>
 *     Provides support to delay access to a {@link ICWMasterDevice} instance until a connect
 *     event has been delivered, and for forwarding listeners for property change notifications.
 *     Subclasses may override {@code get}/{@code set} methods to provide access to corresponding
 *     methods on {@link ICWMasterDevice} as well as implementing {@code add}/{@code remove} property
 *     change listener methods. The property type is a generic type parameter and can be specified
 *     accordingly.
 * </p>
 * <p>
 *     Subclasses may override any of the provided template methods to implement their functionality.
 * </p>
 *
 * @param <T>  The type of the related {@link ICWMasterDevice} property.
 *
 * @see CheckedStateBridge
 * @see DeviceLocationBridge
 */
public abstract class DevicePropertyBridge<T> {
    /**
     * Extracts a T from a property-change notification. The captured flag separates a captured
     * null value from an event that did not match.
     */
    protected abstract static class NotificationConverter<T>
            extends DeviceNotification.AbstractVisitor {
        private boolean captured;
        private T notificationParam;

        public boolean isCaptured() {
            return captured;
        }

        public T getParam() {
            return notificationParam;
        }

        /**
         * This is final so that no converter can treat the device proxy from Connected as a
         * property value.
         */
        @Override
        public final void visit(DeviceNotification.Connected connectNotification) {
            // cannot capture !
        }

        /**
         * The DeviceNotification<T> parameter ties the captured value to the bridge's type at
         * compile time.
         */
        protected final void capture(final DeviceNotification<T> deviceNotification) {
            notificationParam = deviceNotification.getParam();
            captured = true;
        }
    }

    /**
     * Runs only once a Connected event arrives. Any exception, including
     * UnsupportedOperationException from a missing override, goes back to the script as an error
     * carrying its message.
     */
    private final class SetValueCommand implements Consumer<ICWMasterDevice> {
        private final T value;
        private final CallbackContext callbackContext;

        SetValueCommand(T value, CallbackContext callbackContext) {
            this.value = value;
            this.callbackContext = callbackContext;
        }

        @Override
        public void accept(ICWMasterDevice masterDevice) {
            try {
                setValue(masterDevice, value);
                callbackContext.success();
            } catch (Exception e) {
                LOG.e(TAG, "Failed to set \"" + propertyName + "\" device property value", e);
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * Runs after connect like SetValueCommand. A null value reaches the script as an OK result
     * with a null payload.
     */
    private final class GetValueCommand implements Consumer<ICWMasterDevice> {
        private final CallbackContext callbackContext;

        GetValueCommand(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void accept(ICWMasterDevice masterDevice) {
            try {
                final T deviceProperty = getValue(masterDevice);
                callbackContext.sendPluginResult(constructPluginResult(deviceProperty));
            } catch (Exception e) {
                LOG.e(TAG, "Failed to get \"" + propertyName + "\" device property value", e);
                callbackContext.error(e.getMessage());
            }
        }
    }

    /**
     * This is a long-lived listener. It implements Visitor directly so every event kind is routed,
     * and non-matching ones are filtered by the converter.
     */
    private final class OnValueChangedHandler
            implements Consumer<DeviceNotification<?>>, DeviceNotification.Visitor {
        private final CallbackContext callbackContext;

        OnValueChangedHandler(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        void destroy() {
            // A NO_RESULT without keepCallback releases the script's callback, ending the stream
            // of change notifications.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        }

        @Override
        public void accept(DeviceNotification<?> deviceNotification) {
            deviceNotification.accept(this);
        }

        @Override
        public void visit(DeviceNotification.Connected connectNotification) {
            // On connect, the current value is pushed so the script gets the initial state.
            // Failures, such as a bridge without getValue, are only logged.
            try {
                forwardPropertyChanged(getValue(connectNotification.getParam()));
            } catch (Exception e) {
                LOG.e(TAG, "Failed to get initial \"" + propertyName + "\" device property value", e);
            }
        }

        @Override
        public void visit(DeviceNotification.LocationChanged locationNotification) {
            handlePropertyChanged(locationNotification);
        }

        @Override
        public void visit(DeviceNotification.DeviceStateChanged deviceStateNotification) {
            handlePropertyChanged(deviceStateNotification);
        }

        @Override
        public void visit(DeviceNotification.CheckedStateChanged checkedStateNotification) {
            handlePropertyChanged(checkedStateNotification);
        }

        @Override
        public void visit(DeviceNotification.WorkerAssociationChanged workerAssociationChanged) {
            handlePropertyChanged(workerAssociationChanged);
        }

        private void handlePropertyChanged(final DeviceNotification<?> propertyChangedNotification) {
            // A fresh converter per event keeps an earlier capture from leaking into this one. An
            // unsupported bridge throws here, at the first event, not at registration.
            final NotificationConverter<T> notificationConverter = createNotificationConverter();
            propertyChangedNotification.accept(notificationConverter);
            // Events for other properties are not captured and are dropped.
            if (notificationConverter.isCaptured()) {
                forwardPropertyChanged(notificationConverter.getParam());
            }
        }

        private void forwardPropertyChanged(final T propertyValue) {
            try {
                final PluginResult pluginResult = constructPluginResult(propertyValue);
                // keepCallback lets the same script callback receive later changes.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } catch (JSONException e) {
                // Only serialization failures are caught here. Runtime exceptions from valueToJson
                // propagate to the notification source.
                LOG.e(TAG, "Failed to convert value of \"" + propertyName + "\" device property to JSON", e);
            }
        }
    }

    private static final String TAG = "cwservice.devicepropertybridge";

    private final MasterDeviceHandler masterDeviceHandler;
    private final DeviceCommandsHandler deviceCommandsHandler;
    /**
     * This is package-private so the inner command and handler classes can name the property in
     * log messages.
     */
    final String propertyName;

    /**
     * @param masterDeviceHandler    Handler for ICWMasterDevice's notification listeners.
     * @param deviceCommandsHandler  Handler for delayed execution of device related commands.
     * @param propertyName           The name of the property to be associated with this bridge.
     */
    protected DevicePropertyBridge(final MasterDeviceHandler masterDeviceHandler,
                                   final DeviceCommandsHandler deviceCommandsHandler,
                                   final String propertyName) {
        this.masterDeviceHandler = masterDeviceHandler;
        this.deviceCommandsHandler = deviceCommandsHandler;
        this.propertyName = propertyName;
    }

    /**
     * Template method, returns the value of the related {@link ICWMasterDevice} property.
     *
     * @param masterDevice  The device to get the property value from.
     * @return              The value of the related {@link ICWMasterDevice} property.
     *
     * @throws RemoteException  If a remote exception occurs.
     */
    protected T getValue(final ICWMasterDevice masterDevice) throws RemoteException {
        // Default implementations throw, and subclasses override only what their property
        // supports. Command callers turn the exception into a script error.
        throw new UnsupportedOperationException(unsupportedOperation(propertyName, "get value"));
    }

    /**
     * Template method, sets the value of the related {@link ICWMasterDevice} property.
     *
     * @param masterDevice  The device to set the property value for.
     * @param value         The new value to be set for the property.
     *
     * @throws RemoteException  If a remote exception occurs.
     */
    protected void setValue(final ICWMasterDevice masterDevice, T value) throws RemoteException {
        throw new UnsupportedOperationException(unsupportedOperation(propertyName, "set value"));
    }

    /**
     * Template method, serializes the specified {@link ICWMasterDevice} property.
     *
     * @param value  The property value to be serialized.
     * @return       An {@code JSONObject} instance representing the value.
     *
     * @throws JSONException  In case the value cannot be serialized.
     */
    protected JSONObject valueToJson(final T value) throws JSONException {
        // The message names "get value" because serialization is only used on read and
        // notification paths.
        throw new UnsupportedOperationException(unsupportedOperation(propertyName, "get value"));
    }

    /**
     * Template method, deserializes a {@link ICWMasterDevice} property from the specified parameters.
     *
     * @param params  The parameters to be deserialized.
     * @return        The deserialized {@link ICWMasterDevice} property.
     *
     * @throws JSONException  In case the parameters cannot be deserialized.
     */
    protected T jsonToValue(final JSONArray params) throws JSONException {
        // This runs synchronously inside setValueDispatcher, so its exception escapes dispatch
        // instead of reaching the callback.
        throw new UnsupportedOperationException(unsupportedOperation(propertyName, "set value"));
    }

    /**
     * Template method, used to intercept property change events of the related masterDevice.
     *
     * @return  A {@code NotificationConverter} for the related {@link ICWMasterDevice} property.
     */
    protected NotificationConverter<T> createNotificationConverter() {
        // This is called lazily per event in handlePropertyChanged, so adding a listener succeeds
        // even when unsupported.
        throw new UnsupportedOperationException(unsupportedOperation(propertyName, "listener registration"));
    }

    /**
     * Enqueues the specific command for getting the value of the associated {@link ICWMasterDevice}
     * property as soon as a bridge connection is established.
     *
     * @param callbackContext  The Cordova callback context to be notified of the async results.
     */
    protected final void executeGetValue(CallbackContext callbackContext) {
        // Not executed now. The command waits for the next Connected event delivered by the
        // handler.
        deviceCommandsHandler.executeCommand(new GetValueCommand(callbackContext));
    }

    /**
     * Enqueues the specific command for setting the value of the associated {@link ICWMasterDevice}
     * property as soon as a bridge connection is established.
     *
     * @param value            The new value to be set for the property.
     * @param callbackContext  The Cordova callback context to be notified of the async results.
     */
    protected final void executeSetValue(T value, CallbackContext callbackContext) {
        // A null value is passed through unchanged; clearValueDispatcher relies on this.
        deviceCommandsHandler.executeCommand(new SetValueCommand(value, callbackContext));
    }

    /**
     * Registers a notification handler for the associated {@link ICWMasterDevice} property, and
     * notifies the specified Cordova script for subsequent changes.
     *
     * @param callbackId       The identifier associated with the callback registrant.
     * @param callbackContext  The Cordova callback context to be notified of the async results.
     */
    protected final void addValueChangedListener(String callbackId, CallbackContext callbackContext) {
        // callbackId is the key later passed to removeValueChangedListener.
        masterDeviceHandler.addNotificationHandler(callbackId, new OnValueChangedHandler(callbackContext));
    }

    /**
     * Unregisters a notification handler for the associated {@link ICWMasterDevice} property.
     *
     * @param callbackId  The identifier associated with the callback registrant.
     */
    protected final void removeValueChangedListener(String callbackId) {
        final OnValueChangedHandler valueChangedHandler =
                (OnValueChangedHandler) masterDeviceHandler.removeNotificationHandler(callbackId);
        // Null means nothing was registered under this id. Removal is then a no-op and still
        // reports success.
        if (valueChangedHandler != null) {
            valueChangedHandler.destroy();
        }
    }

    /**
     * Returns a {@link JsonCallDispatcher} for the {@link #executeGetValue(CallbackContext)} method.
     *
     * @return  A {@link JsonCallDispatcher} for the {@link #executeGetValue(CallbackContext)} method.
     */
    public final JsonCallDispatcher getValueDispatcher() {
        return new JsonCallDispatcher() {
            @Override
            public boolean dispatch(String method,
                                    JSONArray params,
                                    CallbackContext callbackContext) throws JSONException {
                executeGetValue(callbackContext);
                return true;
            }
        };
    }

    /**
     * Returns a {@link JsonCallDispatcher} for the {@link #executeSetValue(Object, CallbackContext)}
     * method.
     *
     * @return  A {@link JsonCallDispatcher} for the {@link #executeSetValue(Object, CallbackContext)}
     *          method.
     */
    public final JsonCallDispatcher setValueDispatcher() {
        return new JsonCallDispatcher() {
            @Override
            public boolean dispatch(String method,
                                    JSONArray params,
                                    CallbackContext callbackContext) throws JSONException {
                // Params are parsed before queueing, so malformed input throws from dispatch at
                // once, not after connect.
                executeSetValue(jsonToValue(params), callbackContext);
                return true;
            }
        };
    }

    /**
     * Returns a {@link JsonCallDispatcher} for the {@link #addValueChangedListener(String, CallbackContext)}
     * method.
     *
     * @return  A {@link JsonCallDispatcher} for the {@link #addValueChangedListener(String, CallbackContext)}
     *          method.
     */
    public final JsonCallDispatcher addValueChangedListenerDispatcher() {
        return new JsonCallDispatcher() {
            @Override
            public boolean dispatch(String method,
                                    JSONArray params,
                                    CallbackContext callbackContext) throws JSONException {
                // params[0] is the listener id used for later removal.
                addValueChangedListener(params.getString(0), callbackContext);
                return true;
            }
        };
    }

    /**
     * Returns a {@link JsonCallDispatcher} for the {@link #removeValueChangedListener(String)} method.
     *
     * @return  A {@link JsonCallDispatcher} for the {@link #removeValueChangedListener(String)} method.
     */
    public final JsonCallDispatcher removeValueChangedListenerDispatcher() {
        return new JsonCallDispatcher() {
            @Override
            public boolean dispatch(String method,
                                    JSONArray params,
                                    CallbackContext callbackContext) throws JSONException {
                removeValueChangedListener(params.getString(0));
                // Success is reported whether or not a listener was found.
                callbackContext.success();
                return true;
            }
        };
    }

    /**
     * Constructs a Cordova plugin result for the specified value of the related {@link ICWMasterDevice}
     * property.
     *
     * @param value  The value to be used for constructing the plugin result.
     * @return       The constructed Cordova plugin result.
     *
     * @throws JSONException  If the specified value cannot be serialized.
     */
    final PluginResult constructPluginResult(final T value) throws JSONException {
        // A null value never reaches valueToJson; it becomes an OK result with a null string
        // payload. For example, a cleared associated worker arrives in the script as null.
        return value != null ? new PluginResult(PluginResult.Status.OK, valueToJson(value)) :
                new PluginResult(PluginResult.Status.OK, (String) null);
    }

    private static String unsupportedOperation(final String propertyName,
                                               final String operationName) {
        return "Invoking " + operationName + " on property \"" + propertyName + "\" is not supported";
    }
}
