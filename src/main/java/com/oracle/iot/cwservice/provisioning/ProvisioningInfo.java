/*
 * Holds a provisioning file's absolute path together with its password, and opens either a trusted
 * assets manager or a directly connected device from that pair. equals and hashCode use both
 * fields. So two instances naming the same file with different passwords are not equal.
 */
package com.oracle.iot.cwservice.provisioning;

import com.oracle.iot.client.trust.TrustedAssetsManager;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Objects;

import oracle.iot.client.device.DirectlyConnectedDevice;

/**
 * Provisioning information.
 */
public final class ProvisioningInfo {
    private final String provisioningFile;
    private final String provisioningPassword;

    public ProvisioningInfo(File provisioningFile, String provisioningPassword) {
        // The path is fixed as absolute at construction; a null file throws NullPointerException
        // here.
        this.provisioningFile = provisioningFile.getAbsolutePath();
        this.provisioningPassword = provisioningPassword;
    }

    public TrustedAssetsManager getTrustedAssetsManager() throws GeneralSecurityException {
        // The third argument is passed as null; a GeneralSecurityException from opening propagates
        // to the caller.
        return TrustedAssetsManager.Factory.getTrustedAssetsManager(provisioningFile, provisioningPassword, null);
    }

    public DirectlyConnectedDevice getDirectlyConnectedDevice() throws GeneralSecurityException {
        // Each call constructs a new device from the same path and password.
        return new DirectlyConnectedDevice(provisioningFile, provisioningPassword);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProvisioningInfo)) return false;
        ProvisioningInfo that = (ProvisioningInfo) o;
        return Objects.equals(provisioningFile, that.provisioningFile) &&
                Objects.equals(provisioningPassword, that.provisioningPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(provisioningFile, provisioningPassword);
    }

}
