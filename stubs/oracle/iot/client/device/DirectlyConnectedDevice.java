/*
 * Stand-in for the IoT device client library's directly connected device: the device's own
 * connection, opened from the provisioning file through TrustedAssetsManager (see its format).
 * There is no network: activation only writes activated=true back to the file, and what the
 * virtual devices send is kept in SentMessages. Closing it stops the server from reaching the
 * callables its virtual devices set.
 */
package oracle.iot.client.device;

import com.oracle.iot.client.trust.TrustedAssetsManager;

import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import oracle.iot.client.DeviceModel;

public class DirectlyConnectedDevice implements Closeable {

    private final TrustedAssetsManager trustedAssetsManager;

    public DirectlyConnectedDevice(String path, String password) throws GeneralSecurityException {
        this.trustedAssetsManager = TrustedAssetsManager.Factory.getTrustedAssetsManager(path, password, null);
    }

    public boolean isActivated() {
        return trustedAssetsManager.isActivated();
    }

    public void activate(String... deviceModelUrns) throws IOException, GeneralSecurityException {
        trustedAssetsManager.setActivated(true);
        System.out.println("IoT server activated " + getEndpointId() + " with " + Arrays.toString(deviceModelUrns));
    }

    public String getEndpointId() {
        return trustedAssetsManager.getEndpointId();
    }

    public DeviceModel getDeviceModel(String deviceModelUrn) throws IOException, GeneralSecurityException {
        // Any URN gives a model here, whereas the library fetches the model from the server and
        // fails on one it does not know.
        return new DeviceModel(deviceModelUrn);
    }

    public VirtualDevice createVirtualDevice(String endpointId, DeviceModel deviceModel) {
        return new VirtualDevice(this, endpointId, deviceModel);
    }

    @Override
    public void close() throws IOException {
        VirtualDevice.forget(this);
        trustedAssetsManager.close();
    }
}
