/*
 * Tests that WorkerService turns server messages and worker status changes into Android
 * notifications, read back through Robolectric's ShadowNotificationManager. Server messages arrive
 * through VirtualDevice.invokeCallable("onNewMessage") once the device is connected. Status
 * changes arrive as checked states set on the bound ICWMasterDevice. logged() scans the output
 * history for an exact text.
 */
package com.oracle.iot.cwservice.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.master.CheckedState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.output.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import oracle.iot.client.device.VirtualDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSenderTest {
    private WorkerService service;
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void stop() {
        // No null check: each test sets service first.
        service.onDestroy();
    }

    @Test
    public void postsServerMessages() throws Exception {
        TestHost.provision(TestHost.provisioningFile("https://iot.test:8443", "CW-1", true, "pw"), "pw");
        service = TestHost.startWorkerService();
        assertTrue(TestHost.await(() -> logged("Connected to IOT Server"), 5000));
        // Left without its closing brace so that each call can append the ending it needs.
        String message = "{\"id\":7,\"priority\":\"HIGH\",\"senderName\":\"Ann\"";
        // Without a text field the call returns 1, logs a failure and posts no notification.
        assertEquals(1, VirtualDevice.invokeCallable("onNewMessage", message + "}"));
        assertTrue(logged("Failed to process notification message"));
        assertEquals(0, notifications.size());
        VirtualDevice.invokeCallable("onNewMessage", message + ",\"text\":\"Gas leak\"}");
        // Server messages use id 0x10000000. The title is "New message from " plus senderName,
        // priority HIGH maps to PRIORITY_HIGH, and the content intent's data is cw.message:
        // followed by the id.
        Notification n = notifications.getNotification(0x10000000);
        assertEquals("New message from Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gas leak", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals(Uri.parse("cw.message:7"), shadowOf(n.contentIntent).getSavedIntent().getData());
        assertTrue(logged("Gas leak"));
    }

    @Test
    public void postsEachCheckedState() throws Exception {
        service = TestHost.startWorkerService();
        ICWMasterDevice device = (ICWMasterDevice) service.onBind(new Intent(ICWMasterDevice.class.getName()));
        // Indexed in the order of CheckedState.Type.values(), so adding or reordering types means
        // updating this array.
        String[] texts = {"On duty, leaving the site", "On duty, on site", "On duty, off site",
                "On break, on site", "On break, off site", "Off duty, on site", "Off duty, off site"};
        CheckedState.Type[] types = CheckedState.Type.values();
        for (int i = 0; i < types.length; i++) {
            device.setCheckedState(types[i].create(new JSONObject("{\"projectId\":3}")));
            String text = texts[i];
            // Every status change reuses id 0x40000000, so each replaces the previous
            // notification. The wait polls until the text matches the current state.
            assertTrue(text, TestHost.await(() -> {
                Notification n = notifications.getNotification(0x40000000);
                return n != null && text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
                        && "Worker status changed".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            }, 5000));
        }
    }

    private boolean logged(String text) {
        for (Message m : ((OutputService) service.onBind(new Intent(ICWOutput.class.getName())))
                .getMessages(Long.MAX_VALUE, 1000)) {
            if (m.getText().equals(text)) {
                return true;
            }
        }
        return false;
    }
}
