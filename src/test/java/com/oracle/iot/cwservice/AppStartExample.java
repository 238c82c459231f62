/*
 * Runs the whole app under Robolectric against a local WorkerRestServer fed from
 * stubs/workerserver/example-data.json. The server is started first so that its port can go into
 * the provisioning file. Then the device is provisioned, location permission is granted,
 * WorkerService is created and the first worker of the data file is associated with it. A GPS fix
 * is injected and MainActivity is set up, and the main looper runs for five seconds before the
 * service log is printed and the screen is rendered to a PNG. The finally block tears down service
 * and server even when a step throws.
 */
package com.oracle.iot.cwservice;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.oracle.iot.cwservice.activity.MainActivity;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.master.WorkerInfo;
import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.output.Message;
import com.oracle.iot.cwservice.service.WorkerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import workerserver.WorkerRestServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with the REST server stand-in and a provisioning file pointing
 * at it; runs a short while, prints the service log and saves target/main-screen.png.
 * Run: mvn -B test -Dtest=AppStartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class AppStartExample {

    @Test
    public void run() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/workerserver/example-data.json")), StandardCharsets.UTF_8));
        WorkerRestServer server = new WorkerRestServer(data);
        server.start(0);
        // The URL uses the loopback address and the port that server.getPort reports after
        // start(0).
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort();
        // The file stores a SHA-256 of "example", and provision gets the same password, with
        // activated false.
        TestHost.provision(TestHost.provisioningFile(url, "CW-DEVICE-1", false, "example"), "example");
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WorkerService service = TestHost.startWorkerService();
        try {
            JSONObject worker = data.getJSONArray("workers").getJSONObject(0);
            ICWMasterDevice.Stub.asInterface(service.onBind(new Intent(ICWMasterDevice.class.getName())))
                    .setAssociatedWorker(new WorkerInfo(worker.getLong("id"),
                            worker.getString("userName"), worker.getString("password")));
            Location position = new Location(LocationManager.GPS_PROVIDER);
            position.setLatitude(37.535);
            position.setLongitude(-122.265);
            position.setAltitude(10);
            position.setAccuracy(5);
            position.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE))
                    .simulateLocation(position);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The condition is never true, so this only runs the main looper for about five
            // seconds and returns false.
            TestHost.await(() -> false, 5000);

            for (Message message : ((ICWOutput) service.onBind(new Intent(ICWOutput.class.getName())))
                    .getMessages(Long.MAX_VALUE, 100)) {
                System.out.println(message.getType() + " " + message.getText());
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; with GraphicsMode NATIVE, drawing
            // into it produces real pixels at the xhdpi density set on the class.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen saved to " + png.getAbsolutePath());
        } finally {
            service.onDestroy();
            server.stop();
        }
    }
}
