/*
 * Stand-in for the IoT device client library's virtual device base: only its error callback
 * types. VirtualDevice reports through them a failure of a callable the server invoked.
 */
package oracle.iot.client;

public abstract class AbstractVirtualDevice {

    public interface ErrorCallback<V> {
        void onError(ErrorEvent<V> event);
    }

    /**
     * Only a message here, whereas the library's error event also gives its virtual device.
     */
    public static class ErrorEvent<V> {

        private final String message;

        public ErrorEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
