/*
 * Checks that WorkerService raises a hazard notification when location fixes approach and then
 * enter a tracked hazard area, updating that one notification in place. The test stores a tracked
 * location and hazard 20 in the service database, waits for a location listener, then simulates
 * fixes. assertShown verifies the single notification's title, text, subtext and content-intent
 * URI.
 */
package com.oracle.iot.cwservice.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;

import com.oracle.iot.cwservice.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HazardNotificationTest {
    /**
     * Notification id expected for hazard 20: the hazard id with bit 29 (0x20000000) set.
     */
    private static final int ID = 0x20000000 | 20;
    private WorkerService service;
    private ShadowNotificationManager notifications;

    @After
    public void tearDown() {
        service.onDestroy();
    }

    @Test
    public void approachingThenInsideHazardNotifies() throws Exception {
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) TestHost.app()
                .getSystemService(Context.LOCATION_SERVICE));
        notifications = shadowOf((NotificationManager) TestHost.app()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        service = TestHost.startWorkerService();
        // Stores tracked location 10 whose hazards map gives hazard 20 the state UNSAFE, together
        // with hazard 20 itself.
        TestHost.putTracked(TestHost.dataBase(service), TestHost.trackedLocation(10, 7, -1, 37.53,
                37.54, null, "{\"20\":\"UNSAFE\"}"), TestHost.trackedHazard(20));
        // Fixes sent before the service registers its listener would be lost, so the test waits
        // for one to be registered.
        assertTrue(TestHost.await(() -> !locations.getLocationUpdateListeners().isEmpty(), 5000));
        // One degree of latitude spans about 111195 m, so this fix lies about 11 m south of
        // latitude 37.53, which yields the approaching notification.
        locations.simulateLocation(TestHost.fix(37.53 - 11 / 111195.0, 0));
        assertTrue(TestHost.await(() -> notifications.getNotification(ID) != null, 5000));
        assertShown("Approaching hazard: Crane", "cw.hazard:approaching/20");
        // 37.535 lies between 37.53 and 37.54, so the same notification id switches to the inside
        // title.
        locations.simulateLocation(TestHost.fix(37.535, 0));
        assertTrue(TestHost.await(() -> title().startsWith("Inside"), 5000));
        assertShown("Inside hazard: Crane", "cw.hazard:inside/20");
        // At 37.5 the exit is logged, but the inside notification stays shown and is not
        // cancelled.
        locations.simulateLocation(TestHost.fix(37.5, 0));
        assertTrue(TestHost.await(() -> TestHost.logged(service, "Exited hazard 20"), 5000));
        assertShown("Inside hazard: Crane", "cw.hazard:inside/20");
    }

    private String title() {
        return notifications.getNotification(ID).extras.getCharSequence(Notification.EXTRA_TITLE)
                .toString();
    }

    /**
     * Checks the title, text, subtext and the content intent's data URI, the URI compared as
     * scheme plus scheme-specific part (e.g. cw.hazard:inside/20). A size of 1 shows that updates
     * replaced the notification rather than adding new ones.
     */
    private void assertShown(String title, String data) {
        Notification notification = notifications.getNotification(ID);
        assertEquals(1, notifications.size());
        assertEquals(title, title());
        assertEquals("Wear a helmet", notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                .toString());
        assertEquals("Keep clear", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                .toString());
        Uri uri = shadowOf(notification.contentIntent).getSavedIntent().getData();
        assertEquals(data, uri.getScheme() + ":" + uri.getSchemeSpecificPart());
    }
}
