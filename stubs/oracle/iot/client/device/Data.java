/*
 * Stand-in for the IoT device client library's data message: fields set, then submitted as one
 * data message of the given format (the data type URN) to SentMessages.
 */
package oracle.iot.client.device;

import java.util.LinkedHashMap;
import java.util.Map;

public class Data {

    private final VirtualDevice virtualDevice;
    private final String format;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    Data(VirtualDevice virtualDevice, String format) {
        this.virtualDevice = virtualDevice;
        this.format = format;
    }

    public Data set(String fieldName, Object value) {
        // Any field name is taken, whereas the library checks it against the data format.
        fields.put(fieldName, value);
        return this;
    }

    public void submit() {
        virtualDevice.send("data", format, fields);
    }
}
