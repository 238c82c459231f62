/*
 * Runs the plug-in end to end the way a Cordova page does, printing results instead of checking
 * them. It binds WorkerService, builds the host web view with startHost, performs the bridge's
 * opening handshake to get its secret, then sends actions through the exposed JavaScript interface
 * and prints each return value and the queued callback messages. PluginMainTest reuses startHost
 * and SERVICE, relying on the plug-in being registered under that name so getPlugin can create it.
 * The service is started first so the plug-in has something to bind to when the first exec creates
 * it.
 */
package com.oracle.iot.cwservice.cordova;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.service.WorkerService;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The plug-in in the Cordova host: a Cordova web view over a host activity with PluginMain as the
 * plug-in entry "CWService", WorkerService bound as Android binds it, and a few actions called as
 * the JavaScript side calls them, through the web view's bridge. Prints what the bridge returns.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * Plug-in entry name that exec calls and getPlugin look the plug-in up by, so both test
     * classes must use this same value.
     */
    static final String SERVICE = "CWService";

    /**
     * Does what CordovaActivity does: the interface, the web view with its engine, the plug-in
     * entries (as config.xml gives them); PluginManager creates the plug-in when it is first used.
     */
    static CordovaWebViewImpl startHost(Intent intent) {
        AppCompatActivity activity;
        try {
            // get() only constructs the activity without driving its lifecycle; the intent given
            // here becomes the activity's intent, which getCordovaIntent later reports.
            activity = Robolectric.buildActivity(AppCompatActivity.class, intent).get();
        } catch (NoClassDefFoundError e) { // the first build fails once: appcompat has no R here
            activity = Robolectric.buildActivity(AppCompatActivity.class, intent).get();
        }
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        CordovaPreferences prefs = new CordovaPreferences();
        CordovaWebViewImpl webView =
                new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs));
        // The entry's false flag means the plug-in is not loaded at start-up, so the plug-in
        // manager creates it on first use.
        webView.init(cordova, Collections.singletonList(
                new PluginEntry(SERVICE, PluginMain.class.getName(), false)), prefs);
        // Hands the plug-in manager to the interface, as CordovaActivity does after init.
        cordova.onCordovaInit(webView.getPluginManager());
        return webView;
    }

    @Test
    public void run() throws Exception {
        WorkerService service = TestHost.startWorkerService();
        CordovaWebViewImpl cordovaView =
                startHost(new Intent(Intent.ACTION_VIEW, Uri.parse("cw://example")));
        WebView view = (WebView) cordovaView.getView();
        // cordova.js starts the bridge with a "gap_init:" prompt and gets the bridge secret.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", "",
                "gap_init:0", prompt);
        // The prompt answers with the secret as decimal text; every exec and retrieveJsMessages
        // call below passes it, and the bridge refuses calls without it.
        int secret = Integer.parseInt(prompt.getStringResult());
        ExposedJsApi js = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
        // The first call creates the plug-in, which binds; the command waits for the connection.
        System.out.println("getDeviceState[] (answered once connected): "
                + js.exec(secret, SERVICE, "getDeviceState", "CWService1", "[]"));
        print("  once connected", js, secret);
        // Each pair is an action name and its arguments, written as the JSON array text the
        // JavaScript side would send.
        String[][] calls = {
                {"addCheckedStateListener", "[\"C1\"]"},
                {"setCheckedState", "[{\"state\":\"ON_BREAK_ON_SITE\",\"projectId\":3}]"},
                {"getCheckedState", "[]"},
                {"setAssociatedWorker", "[1,\"worker1\",\"secret1\"]"},
                {"getAssociatedWorker", "[]"},
                {"getCordovaIntent", "[]"},
                {"setCheckedState", "[{\"state\":\"AWAY\"}]"},
                {"noSuchAction", "[]"}};
        for (int i = 0; i < calls.length; i++) {
            // Callback ids continue after CWService1, used by the first call: i = 0 gives
            // CWService2 and the eighth call gives CWService9.
            System.out.println(calls[i][0] + calls[i][1] + ": " + js.exec(secret, SERVICE,
                    calls[i][0], "CWService" + (i + 2), calls[i][1]));
        }
        // Collects what was queued for JavaScript since the last print, such as later results on
        // callbacks the plug-in kept.
        print("later, on the kept listener callback", js, secret);
        cordovaView.handleDestroy();
        service.onDestroy();
    }

    /** Prints the bridge's next messages for JavaScript once there are some. */
    private static void print(String label, ExposedJsApi js, int secret) throws Exception {
        String[] messages = new String[1];
        // Polls for up to 5 s; the one-element array lets the lambda hand out the batch it saw.
        // The result of await is not checked, so an empty wait prints null.
        TestHost.await(() -> (messages[0] = js.retrieveJsMessages(secret, false)) != null, 5000);
        System.out.println(label + ": " + messages[0]);
    }
}
