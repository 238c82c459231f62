/*
 * Stand-in for the IoT device client library's device model: only its URN, which names the
 * model in every message a virtual device of this model sends.
 */
package oracle.iot.client;

public class DeviceModel {

    private final String urn;

    public DeviceModel(String urn) {
        this.urn = urn;
    }

    public String getURN() {
        return urn;
    }
}
