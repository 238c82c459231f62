/*
 * Stand-in for what the IoT server receives (not a class of the device client library): every
 * message a VirtualDevice sends is printed as one line on System.out and kept here in order, for
 * a test or the start example to read with list() and empty with clear(). The server calling a
 * device's callable is VirtualDevice.invokeCallable.
 */
package oracle.iot.client.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SentMessages {

    public static final class Message {
        /** "attribute", "data" or "alert". */
        public final String kind;
        public final String endpointId;
        public final String deviceModelUrn;
        /** The data type or alert format; null for an attribute message. */
        public final String format;
        public final Map<String, Object> fields;

        Message(String kind, String endpointId, String deviceModelUrn, String format, Map<String, Object> fields) {
            this.kind = kind;
            this.endpointId = endpointId;
            this.deviceModelUrn = deviceModelUrn;
            this.format = format;
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        }

        @Override
        public String toString() {
            return kind + " " + endpointId + " " + deviceModelUrn + (format != null ? " " + format : "") + " " + fields;
        }
    }

    private static final List<Message> MESSAGES = new ArrayList<>();

    private SentMessages() {
    }

    public static synchronized List<Message> list() {
        return new ArrayList<>(MESSAGES);
    }

    public static synchronized void clear() {
        MESSAGES.clear();
    }

    static synchronized void add(Message message) {
        System.out.println("IoT server received " + message);
        MESSAGES.add(message);
    }
}
