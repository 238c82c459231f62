/*
 * Stand-in for the IoT device client library's virtual device: one endpoint's device model.
 * update(), set() and finish() send one attribute message; createData and createAlert build data
 * and alert messages. Every message goes to SentMessages.
 *
 * Server side: invokeCallable(name, data) does what the server does when it calls an action: it
 * calls the callable of that name set on each virtual device whose DirectlyConnectedDevice is not
 * closed. A RuntimeException thrown by the callable goes to the device's error callback, if set.
 */
package oracle.iot.client.device;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.iot.client.AbstractVirtualDevice;
import oracle.iot.client.DeviceModel;

public class VirtualDevice extends AbstractVirtualDevice {

    public interface Callable<T> {
        void call(VirtualDevice virtualDevice, T data);
    }

    /**
     * The devices that set a callable, until their DirectlyConnectedDevice is closed.
     */
    private static final CopyOnWriteArrayList<VirtualDevice> WITH_CALLABLES = new CopyOnWriteArrayList<>();

    private final DirectlyConnectedDevice directlyConnectedDevice;
    private final String endpointId;
    private final DeviceModel deviceModel;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final Map<String, Callable<?>> callables = new ConcurrentHashMap<>();
    private volatile ErrorCallback<VirtualDevice> onError;

    VirtualDevice(DirectlyConnectedDevice directlyConnectedDevice, String endpointId, DeviceModel deviceModel) {
        this.directlyConnectedDevice = directlyConnectedDevice;
        this.endpointId = endpointId;
        this.deviceModel = deviceModel;
    }

    /**
     * Starts an attribute message: the attributes set until finish() go out together.
     */
    public VirtualDevice update() {
        attributes.clear();
        return this;
    }

    public VirtualDevice set(String attributeName, Object value) {
        // Even outside update() the value waits for finish(), whereas the library sends a set made
        // outside update() at once and checks the name against the device model.
        attributes.put(attributeName, value);
        return this;
    }

    public void finish() {
        send("attribute", null, attributes);
        attributes.clear();
    }

    public Data createData(String format) {
        return new Data(this, format);
    }

    public Alert createAlert(String format) {
        return new Alert(this, format);
    }

    public void setOnError(ErrorCallback<VirtualDevice> callback) {
        this.onError = callback;
    }

    public void setCallable(String actionName, Callable<?> callable) {
        callables.put(actionName, callable);
        WITH_CALLABLES.addIfAbsent(this);
    }

    /**
     * Calls the callables named actionName with data; returns how many were called.
     */
    @SuppressWarnings("unchecked")
    public static int invokeCallable(String actionName, Object data) {
        int called = 0;
        for (VirtualDevice device : WITH_CALLABLES) {
            final Callable<Object> callable = (Callable<Object>) device.callables.get(actionName);
            if (callable == null) {
                continue;
            }
            called++;
            try {
                callable.call(device, data);
            } catch (RuntimeException e) {
                final ErrorCallback<VirtualDevice> callback = device.onError;
                if (callback == null) {
                    throw e;
                }
                callback.onError(new ErrorEvent<VirtualDevice>(e.getMessage()));
            }
        }
        return called;
    }

    static void forget(DirectlyConnectedDevice directlyConnectedDevice) {
        for (VirtualDevice device : WITH_CALLABLES) {
            if (device.directlyConnectedDevice == directlyConnectedDevice) {
                WITH_CALLABLES.remove(device);
            }
        }
    }

    void send(String kind, String format, Map<String, Object> fields) {
        SentMessages.add(new SentMessages.Message(kind, endpointId, deviceModel.getURN(), format, fields));
    }
}
