/*
 * Drives PluginMain's execute directly with the arguments Cordova would pass, inside a host built
 * by PluginExample.startHost and against a real WorkerService, and checks what the plug-in sends
 * back. Recorder replaces the callback context and keeps every result, so tests see both the first
 * answer and later ones on kept callbacks, and can check the status and keep flag of the last.
 * Tests that need a connected server call activate, which serves the example data and provisions
 * the device, then wait for the service's log before going on. tearDown destroys the host before
 * the service and stops any server.
 */
package com.oracle.iot.cwservice.cordova;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;

import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.service.WorkerService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import workerserver.WorkerRestServer;

import static org.apache.cordova.PluginResult.Status.INVALID_ACTION;
import static org.apache.cordova.PluginResult.Status.NO_RESULT;
import static org.apache.cordova.PluginResult.Status.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PluginMain's actions as Cordova calls them, in the Cordova host, against WorkerService. */
@RunWith(RobolectricTestRunner.class)
public class PluginMainTest {

    /** Records what the plug-in sends to the JavaScript side. */
    private static final class Recorder extends CallbackContext {
        /**
         * Results arrive on other threads while await polls the list from the test thread, hence a
         * copy-on-write list.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Recorder(CordovaWebView webView) {
            super("cb", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        PluginResult last() {
            // Throws when nothing has been sent yet, so tests await a result before reading it.
            return results.get(results.size() - 1);
        }

        String message() {
            return last().getMessage();
        }

        void assertLast(PluginResult.Status status, boolean keep) {
            // PluginResult keeps its status as the enum's ordinal, so the comparison is by
            // ordinal.
            assertEquals(status.ordinal(), last().getStatus());
            // Kept means the plug-in may still send on this callback: listeners stay kept until
            // removed, while one-shot answers are not kept.
            assertEquals(keep, last().getKeepCallback());
        }
    }

    private WorkerService service;
    private PluginMain plugin;
    private CordovaWebViewImpl webView;
    private WorkerRestServer server;

    @Before
    public void setUp() {
        // Permission is granted before the service starts, because without it the service asks for
        // no location updates (see LocationTrackingTest).
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = TestHost.startWorkerService();
        webView = PluginExample.startHost(new Intent("cw.OPEN", Uri.parse("cw://start")));
        // PluginManager creates it and runs privateInitialize/initialize, as on the first exec.
        plugin = (PluginMain) webView.getPluginManager().getPlugin(PluginExample.SERVICE);
    }

    @After
    public void tearDown() {
        webView.handleDestroy();
        service.onDestroy();
        // Only tests that called activate have a server.
        if (server != null) {
            server.stop();
        }
    }

    private Recorder exec(String action, Object... args) throws Exception {
        Recorder recorder = new Recorder(webView);
        // execute must claim the action; the varargs become the positional arguments in their
        // given order.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), recorder));
        return recorder;
    }

    private static String json(Object... keysAndValues) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys and values alternate, so the count must be even. The result is compared as a
            // string with the plug-in's messages, so keys must be given in the order the plug-in
            // writes them.
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object.toString();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Waits at most 10 s, then fails the test rather than hanging.
        assertTrue(TestHost.await(condition, 10000));
    }

    /** Activates the device with the REST server stand-in (example data) as its server. */
    private void activate() throws Exception {
        // The relative path resolves against the working directory, so the tests must run from the
        // module root.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/workerserver/example-data.json")), StandardCharsets.UTF_8));
        // Gives the first worker an on-duty state at project 7, so a state fetched from the server
        // is distinguishable from the off-duty default.
        data.getJSONArray("workers").getJSONObject(0).put("checkedState",
                new JSONObject(json("state", "ON_DUTY_ON_SITE", "projectId", 7)));
        server = new WorkerRestServer(data);
        // Port 0 lets the server pick a free port; start returns that port for the provisioning
        // URL.
        provision("http://localhost:" + server.start(0));
    }

    private void provision(String url) throws Exception {
        TestHost.provision(TestHost.provisioningFile(url, "EP1", true, "pw"), "pw");
        // Provisioning completes asynchronously; the device reports itself activated only after
        // this log line.
        await(() -> TestHost.log(service).contains("Connected to IOT Server"));
    }

    /**
     * Delivers a position at altitude 10 to the emulated location manager, which passes it to the
     * listeners the service registered.
     */
    private static void simulateLocation(double latitude) {
        shadowOf(TestHost.app().getSystemService(LocationManager.class))
                .simulateLocation(TestHost.fix(latitude, 10));
    }

    @Test
    public void deviceStateAndCommandsBeforeConnection() throws Exception {
        // Both commands are issued before the plug-in's service connection is up. Neither has
        // answered when execute returns; both answer once it connects, so awaiting checked also
        // covers state.
        Recorder state = exec("getDeviceState");
        Recorder checked = exec("getCheckedState");
        assertTrue(state.results.isEmpty());
        await(() -> !checked.results.isEmpty());
        assertEquals(json("type", "unprovisioned"), state.message());
        assertEquals(json("state", "OFF_DUTY_OFF_SITE"), checked.message());

        // Provisioning alone, without reaching a server, already reports activated with the given
        // URL and endpoint id.
        provision("http://localhost:9");
        assertEquals(json("type", "activated", "iotServer", "http://localhost:9", "deviceId", "EP1"),
                exec("getDeviceState").message());
        // An unknown action returns false instead of throwing.
        assertFalse(plugin.execute("noSuchAction", new JSONArray(), new Recorder(webView)));
    }

    @Test
    public void locationListener() throws Exception {
        activate();
        // Associating the worker brings in that worker's areas from the example data, so the
        // position below lies in location 10, hazard 20 and project 7.
        exec("setAssociatedWorker", 1, "worker1", "secret1");
        Recorder listener = exec("addLocationListener", "L1");
        // A new listener is answered at once, with empty state lists while no position is known.
        assertEquals(json("locationStates", new JSONArray(), "hazardStates", new JSONArray(),
                "projectStates", new JSONArray()), listener.message());
        listener.assertLast(OK, true);

        simulateLocation(37.535);
        // Earlier updates may come first; waiting for crossing true skips to the one at the new
        // position.
        await(() -> listener.message().contains("\"crossing\":true"));
        listener.assertLast(OK, true);
        String inside = ("{'position':{'latitude':37.535,'longitude':-122.265,'altitude':10,"
                + "'accuracy':0},'locationStates':[{'id':10,'crossing':true,'approaching':true}],"
                + "'hazardStates':[{'id':20,'crossing':true,'approaching':true}],"
                + "'projectStates':[{'id':7,'crossing':true,'approaching':true}]}").replace('\'', '"');
        // The single quotes are swapped for double quotes only so the literal stays readable.
        assertEquals(inside, listener.message());
        Recorder second = exec("addLocationListener", "L2");
        // A listener added later is sent the last update straight away instead of empty lists.
        assertEquals(inside, second.message());

        exec("removeLocationListener", "L1");
        // Removal closes the callback with a NO_RESULT that is not kept, so the JavaScript side
        // can drop it.
        listener.assertLast(NO_RESULT, false);
        int count = listener.results.size();
        simulateLocation(37.6);
        await(() -> second.message().contains("37.6"));
        // Once the second listener has seen the next position, the removed one must have received
        // nothing more.
        assertEquals(count, listener.results.size());
    }

    @Test
    public void checkedState() throws Exception {
        Recorder listener = exec("addCheckedStateListener", "C1");
        // The first answer waits for the service connection.
        await(() -> !listener.results.isEmpty());
        assertEquals(json("state", "OFF_DUTY_OFF_SITE"), listener.message());
        String onBreak = json("state", "ON_BREAK_ON_SITE", "projectId", 3);
        // A setter answers OK once and does not keep the callback.
        exec("setCheckedState", new JSONObject(onBreak)).assertLast(OK, false);
        assertEquals(onBreak, exec("getCheckedState").message());
        // The change also reaches the listener, as its second result on the kept callback.
        await(() -> listener.results.size() == 2);
        assertEquals(onBreak, listener.message());
        listener.assertLast(OK, true);

        // An unknown state name makes execute throw instead of sending an error result.
        assertThrows(IllegalArgumentException.class,
                () -> exec("setCheckedState", new JSONObject(json("state", "AWAY"))));
        exec("removeCheckedStateListener", "C1");
        listener.assertLast(NO_RESULT, false);
        Recorder second = exec("addCheckedStateListener", "C2");
        exec("setCheckedState", new JSONObject(json("state", "OFF_DUTY_OFF_SITE")));
        await(() -> second.results.size() == 2);
        // The removed listener still has exactly three results: the initial state, the change, and
        // the closing NO_RESULT.
        assertEquals(3, listener.results.size());
    }

    @Test
    public void associatedWorker() throws Exception {
        activate();
        Recorder listener = exec("addAssociatedWorkerListener", "W1");
        await(() -> !listener.results.isEmpty());
        // No worker is associated yet, so the first result carries a null message.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, listener.last().getMessageType());

        exec("setAssociatedWorker", 1, "worker1", "secret1").assertLast(OK, false);
        String worker = json("id", 1, "userName", "worker1", "password", "secret1");
        assertEquals(worker, exec("getAssociatedWorker").message());
        await(() -> listener.results.size() == 2);
        assertEquals(worker, listener.message());
        // The managed services use it: the checked state comes from the server for this worker.
        String serverState = json("state", "ON_DUTY_ON_SITE", "projectId", 7);
        // Once the managed services run for worker 1, the server's state replaces the local one,
        // so getCheckedState is polled until it matches.
        await(() -> serverState.equals(exec("getCheckedState").message()));

        exec("clearAssociatedWorker").assertLast(OK, false);
        assertEquals(PluginResult.MESSAGE_TYPE_NULL,
                exec("getAssociatedWorker").last().getMessageType());
        await(() -> listener.results.size() == 3);
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, listener.last().getMessageType());
        // With the third argument missing, reading the arguments throws JSONException.
        assertThrows(JSONException.class, () -> exec("setAssociatedWorker", 2, "worker2"));
        exec("removeAssociatedWorkerListener", "W1");
        listener.assertLast(NO_RESULT, false);
    }

    @Test
    public void listenerRegisteredAgainAfterAFailedRegistration() throws Exception {
        // Wraps the service's device in a proxy that throws RemoteException on the first
        // registerListener only and passes every other call through.
        ICWMasterDevice device = TestHost.masterDevice(service);
        AtomicBoolean failed = new AtomicBoolean();
        ICWMasterDevice failingOnce = (ICWMasterDevice) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICWMasterDevice.class}, (proxy, method, args) -> {
                    if (method.getName().equals("registerListener") && !failed.getAndSet(true)) {
                        throw new RemoteException("transient");
                    }
                    return method.invoke(device, args);
                });
        Binder binder = new Binder();
        // attachInterface makes queryLocalInterface return the proxy, so an AIDL asInterface on
        // this binder gets it in-process.
        binder.attachInterface(failingOnce, ICWMasterDevice.class.getName());
        MasterDeviceHandler handler = new MasterDeviceHandler();
        List<DeviceNotification<?>> heard = new CopyOnWriteArrayList<>();
        handler.addNotificationHandler("N1", heard::add);
        handler.onServiceConnected(null, binder);
        // A failed registration still lets the handler report Connected to N1.
        assertTrue(failed.get() && heard.get(0) instanceof DeviceNotification.Connected);
        // Adding another handler after the failure must register the listener again; otherwise the
        // checked-state change below would never reach N1.
        handler.addNotificationHandler("N2", notification -> { });
        device.setCheckedState(new CheckedState.OnBreakOnSite(3));
        await(() -> heard.get(heard.size() - 1) instanceof DeviceNotification.CheckedStateChanged);
    }

    @Test
    public void removeAllCookies() throws Exception {
        ICordovaCookieManager cookies = webView.getCookieManager();
        cookies.setCookie("https://localhost/", "session=1");
        // Uses the web view's own cookie manager, the one whose cookies the plug-in clears.
        assertEquals("session=1", cookies.getCookie("https://localhost/"));
        exec("removeAllCookies").assertLast(OK, false);
        assertNull(cookies.getCookie("https://localhost/"));
    }

    @Test
    public void intents() throws Exception {
        // The plug-in reports the intent the host activity was built with in setUp: its action and
        // data URI as strings.
        JSONObject started = new JSONObject(exec("getCordovaIntent").message());
        assertEquals("cw.OPEN", started.getString("action"));
        assertEquals("cw://start", started.getString("data"));
        Recorder invalid = new Recorder(webView);
        // An extra argument makes the action invalid: execute returns false and sends
        // INVALID_ACTION, not kept.
        assertFalse(plugin.execute("getCordovaIntent", new JSONArray().put("x"), invalid));
        invalid.assertLast(INVALID_ACTION, false);

        Recorder handler = exec("setIntentHandler", "h");
        // The handler is held open with a kept NO_RESULT until an intent arrives.
        handler.assertLast(NO_RESULT, true);
        assertFalse(plugin.execute("setIntentHandler", new JSONArray(), invalid));
        invalid.assertLast(INVALID_ACTION, false);
        // A new intent given to the web view reaches the handler as its second result, OK and
        // kept.
        webView.onNewIntent(new Intent("cw.NEXT"));
        assertEquals(2, handler.results.size());
        assertEquals("cw.NEXT", new JSONObject(handler.message()).getString("action"));
        handler.assertLast(OK, true);
    }
}
