/*
 * Shared helpers for Robolectric tests. startWorkerService builds the service and registers its
 * binders with ShadowApplication so that later bindService calls receive them. provisioningFile
 * and provision write and apply a provisioning file, and await drives the main looper while
 * polling a condition. The remaining helpers reach into the service's DataBase, build
 * tracked-location and hazard JSON, make GPS fixes with rising elapsed time and read the service
 * log through its ICWOutput binder. Most helpers call app(), so they only work inside a
 * Robolectric test.
 */
package com.oracle.iot.cwservice;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.mbientlab.metawear.android.BtleService;
import com.oracle.iot.cwservice.data.DataBase;
import com.oracle.iot.cwservice.data.DataSet;
import com.oracle.iot.cwservice.data.JsonConverter;
import com.oracle.iot.cwservice.data.TrackedHazard;
import com.oracle.iot.cwservice.data.TrackedLocation;
import com.oracle.iot.cwservice.data.UpdateOperation;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.output.Message;
import com.oracle.iot.cwservice.provisioning.ProvisioningUtils;
import com.oracle.iot.cwservice.service.WorkerService;

import org.json.JSONObject;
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
import java.util.ArrayList;
import java.util.List;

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
        // BtleService is registered before WorkerService is created, so any bind the service makes
        // to it gets a real binder.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, BtleService.class),
                Robolectric.setupService(BtleService.class).onBind(null));
        WorkerService service = Robolectric.buildService(WorkerService.class).create().get();
        ComponentName name = new ComponentName(app, WorkerService.class);
        // Each action is registered twice because ShadowApplication matches a bind by its Intent:
        // once with the WorkerService component and once as an implicit intent limited to this
        // package, so a client using either form is served. onBind is called with that same Intent
        // so it can pick the binder by action.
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
        // BigInteger(1, ...) reads the digest as non-negative and %064x pads it to 64 hex digits,
        // so a digest whose first byte is 0x0a still starts with "0a" instead of losing the
        // leading zero.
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
        // The looper is idled before each check, so the condition is tested at least once even
        // with a zero timeout. The 20 ms sleep gives other threads time between polls, and the
        // loop can overrun the timeout by one poll.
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

    /** WorkerService's DataBase, which the app fills from the REST server. */
    public static DataBase dataBase(WorkerService service) throws Exception {
        // Reads the private field by name, so renaming dataBase in WorkerService makes this throw
        // NoSuchFieldException.
        Field field = WorkerService.class.getDeclaredField("dataBase");
        field.setAccessible(true);
        return (DataBase) field.get(service);
    }

    /** Puts the items, tracked locations or (with a "severity") hazards, as DataSynchronizer does. */
    public static void putTracked(DataBase dataBase, String... items) throws Exception {
        List<DataSet.Operation<Long, TrackedLocation>> locations = new ArrayList<>();
        List<DataSet.Operation<Long, TrackedHazard>> hazards = new ArrayList<>();
        JsonConverter<Long, TrackedLocation> locationConverter = TrackedLocation.CONVERTER;
        JsonConverter<Long, TrackedHazard> hazardConverter = TrackedHazard.CONVERTER;
        for (String item : items) {
            JSONObject node = new JSONObject(item);
            // An item is a hazard exactly when its JSON has a "severity" key; trackedHazard always
            // adds one and trackedLocation never does.
            if (node.has("severity")) {
                hazards.add(UpdateOperation.PUT.asDataSetOperation(hazardConverter, node));
            } else {
                locations.add(UpdateOperation.PUT.asDataSetOperation(locationConverter, node));
            }
        }
        // Both lists are applied through one writer and committed together; a kind with no items
        // gets an empty list.
        DataBase.Writer writer = dataBase.write();
        writer.get(DataBase.TRACKED_LOCATIONS).apply(locations);
        writer.get(DataBase.TRACKED_HAZARDS).apply(hazards);
        writer.commitAndRelease();
    }

    /** A tracked location's JSON; a square geofence from latitude south to north (none if equal). */
    public static String trackedLocation(long id, long projectId, long parentId, double south,
                                         double north, String altitudeRange, String hazards) {
        // The ring is a closed rectangle, with its first corner repeated at the end, between
        // longitudes -122.27 and -122.26, so fixes at -122.265 lie within it when their latitude
        // is between south and north. For example, south 37.5 and north 37.6 bound latitudes 37.5
        // to 37.6.
        String ring = "[[-122.27," + south + "],[-122.26," + south + "],[-122.26," + north
                + "],[-122.27," + north + "],[-122.27," + south + "]]";
        // With south equal to north the geofence key is left out entirely. A null altitudeRange
        // leaves properties empty, and hazards is inserted as raw JSON, such as "[20]".
        return "{\"id\":" + id + ",\"projectId\":" + projectId + ",\"parentId\":" + parentId
                + (south == north ? "" : ",\"geofence\":{\"type\":\"Feature\",\"properties\":{"
                + (altitudeRange == null ? "" : "\"altitude_range\":" + altitudeRange)
                + "},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[" + ring + "]}}")
                + ",\"hazards\":" + hazards + ",\"lastUpdated\":\"2024-01-01T00:00:00.000Z\"}";
    }

    /** A tracked hazard's JSON: subject "Crane", action "Wear a helmet", message "Keep clear". */
    public static String trackedHazard(long id) {
        return "{\"id\":" + id + ",\"severity\":\"CRITICAL\",\"subject\":\"Crane\",\"action\":"
                + "\"Wear a helmet\",\"message\":\"Keep clear\",\"lastUpdated\":\"2024-01-01T00:00:00.000Z\"}";
    }

    /**
     * Static, so the elapsed time keeps rising across every fix made in the same class loader.
     */
    private static long fixNanos;

    /** A GPS fix at longitude -122.265, a minute after the previous one. */
    public static Location fix(double latitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-122.265);
        location.setAltitude(altitude);
        // Each call adds 60000000000 ns, which is one minute: the first fix gets 60 s and the
        // second 120 s.
        fixNanos += 60000000000L;
        location.setElapsedRealtimeNanos(fixNanos);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Starts WorkerService provisioned as Activated for a server on this machine at that port. */
    public static WorkerService startActivated(int serverPort) throws Exception {
        WorkerService service = startWorkerService();
        provision(provisioningFile("http://localhost:" + serverPort, "EP1", true, "pw"), "pw");
        ICWMasterDevice device = masterDevice(service);
        // The result of await is ignored, so the returned service may not be Activated after 20 s;
        // callers that need that state check it themselves.
        await(() -> device.getDeviceState() instanceof DeviceState.Activated, 20000);
        return service;
    }

    public static ICWMasterDevice masterDevice(WorkerService service) {
        // The cast relies on onBind returning an object that itself implements ICWMasterDevice,
        // since no Stub.asInterface is used.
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

    /** Whether the service log holds a message with this text. */
    public static boolean logged(WorkerService service, String text) throws Exception {
        // Newlines on both sides make this a whole-line match: text "Started" does not match a
        // line "Started twice".
        return ("\n" + log(service)).contains("\n" + text + "\n");
    }
}
