package com.oracle.iot.cwservice;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.mbientlab.metawear.android.BtleService;
import com.oracle.iot.cwservice.data.DataBase;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.output.Message;
import com.oracle.iot.cwservice.provisioning.ProvisioningUtils;
import com.oracle.iot.cwservice.service.WorkerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests: creates WorkerService as Android does and hands its binders
 * to the binds that the app's clients make; writes provisioning files for the IoT stand-in.
 */
public final class TestHost {

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates WorkerService and registers its binders (and the board service's) for binding. */
    public static WorkerService startWorkerService() {
        Application app = app();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, BtleService.class),
                Robolectric.setupService(BtleService.class).onBind(null));
        WorkerService service = Robolectric.buildService(WorkerService.class).create().get();
        ComponentName name = new ComponentName(app, WorkerService.class);
        for (String action : new String[] {ICWMasterDevice.class.getName(), ICWOutput.class.getName(),
                AccountManager.ACTION_AUTHENTICATOR_INTENT}) {
            Intent explicit = new Intent(app, WorkerService.class).setAction(action);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    explicit, name, service.onBind(explicit));
            Intent implicit = new Intent(action).setPackage(app.getPackageName());
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    implicit, name, service.onBind(implicit));
        }
        return service;
    }

    /** Writes a provisioning file in the IoT stand-in's format. */
    public static File provisioningFile(String url, String endpointId, boolean activated,
                                        String password) throws Exception {
        Uri uri = Uri.parse(url);
        File file = File.createTempFile("provisioning", ".txt", app().getCacheDir());
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(password.getBytes(StandardCharsets.UTF_8))));
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("scheme=" + uri.getScheme() + "\nhost=" + uri.getHost() + "\nport="
                    + uri.getPort() + "\nendpointId=" + endpointId + "\nactivated=" + activated
                    + "\npasswordSha256=" + hash + "\n");
        }
        return file;
    }

    /** Provisions the device as Settings does after ProvisioningActivity. */
    public static void provision(File file, String password) throws IOException {
        ProvisioningUtils.provisionDevice(app(), Uri.fromFile(file), password);
    }

    /** Runs the main looper until the condition holds or the timeout passes. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis)
            throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Starts WorkerService provisioned as Activated for a server on this machine at that port. */
    public static WorkerService startActivated(int serverPort) throws Exception {
        WorkerService service = startWorkerService();
        provision(provisioningFile("http://localhost:" + serverPort, "EP1", true, "pw"), "pw");
        ICWMasterDevice device = masterDevice(service);
        await(() -> device.getDeviceState() instanceof DeviceState.Activated, 20000);
        return service;
    }

    public static ICWMasterDevice masterDevice(WorkerService service) {
        return (ICWMasterDevice) service.onBind(new Intent(ICWMasterDevice.class.getName()));
    }

    /** The service log, a message a line. */
    public static String log(WorkerService service) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Message message : ((ICWOutput) service.onBind(new Intent(ICWOutput.class.getName())))
                .getMessages(Long.MAX_VALUE, 1000)) {
            text.append(message.getText()).append('\n');
        }
        return text.toString();
    }

    /** The DataBase that the service's components share. */
    public static DataBase dataBase(WorkerService service) throws Exception {
        Field field = WorkerService.class.getDeclaredField("dataBase");
        field.setAccessible(true);
        return (DataBase) field.get(service);
    }
}
