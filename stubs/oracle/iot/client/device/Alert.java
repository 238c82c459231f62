/*
 * Stand-in for the IoT device client library's alert: fields set, then raised as one alert
 * message of the given format (the alert URN) to SentMessages.
 */
package oracle.iot.client.device;

import java.util.LinkedHashMap;
import java.util.Map;

public class Alert {

    private final VirtualDevice virtualDevice;
    private final String format;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    Alert(VirtualDevice virtualDevice, String format) {
        this.virtualDevice = virtualDevice;
        this.format = format;
    }

    public Alert set(String fieldName, Object value) {
        // Any field name is taken, whereas the library checks it against the alert format.
        fields.put(fieldName, value);
        return this;
    }

    public void raise() {
        virtualDevice.send("alert", format, fields);
    }
}
