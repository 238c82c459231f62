/*
 * Checks, under Robolectric, that the settings screen lists its preferences, shows stored values
 * as summaries and keeps them current, and acts on a tapped row by flipping a value or starting
 * another screen. The one test seeds the default shared preferences before building the activity,
 * so the summaries read on creation already hold those values. click finds a preference's row by
 * identity in the activity's list adapter and taps it as a user would.
 */
package com.oracle.iot.cwservice.activity;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.preferences.Key;
import com.oracle.iot.cwservice.provisioning.ProvisioningActivity;
import com.oracle.iot.cwservice.provisioning.ProvisioningUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsPreferencesAndStartsTheirScreens() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestHost.app());
        // commit writes synchronously, unlike apply, so the values are stored before the activity
        // reads them.
        prefs.edit().putString(Key.BLUETOOTH_DEVICE_NAME, "MetaWear")
                .putString(Key.BLUETOOTH_DEVICE_ADDRESS, "C0:FF:EE:00:00:01").commit();
        // setup drives the activity through create, start and resume, so the preference list is
        // built and bound to the list view.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(6, settings.getListView().getAdapter().getCount());
        assertEquals("Never provisioned",
                settings.findPreference(ProvisioningUtils.PROVISIONING_TIMESTAMP_PREF).getSummary());
        // Nothing stored this key beforehand, yet the next line finds it saved: the default is
        // written to the shared preferences, not only displayed.
        assertEquals("5", ((EditTextPreference) settings.findPreference(Key.MAX_MINUTES_IN_LEAVING_STATE)).getText());
        assertEquals("5", prefs.getString(Key.MAX_MINUTES_IN_LEAVING_STATE, null));
        assertEquals("MetaWear", settings.findPreference(Key.BLUETOOTH_DEVICE_NAME).getSummary());
        assertEquals("C0:FF:EE:00:00:01", settings.findPreference(Key.BLUETOOTH_DEVICE_ADDRESS).getSummary());
        // Changing the value while the screen is up must update the summary without rebuilding the
        // activity.
        prefs.edit().putString(Key.BLUETOOTH_DEVICE_NAME, "Board 2").commit();
        assertEquals("Board 2", settings.findPreference(Key.BLUETOOTH_DEVICE_NAME).getSummary());
        // Each switch starts off and is on after one tap, which shows the tap reached the
        // preference and the new value was stored.
        for (String key : new String[] {Key.METAWEAR_R_LIGHT_SENSOR_ON, Key.METAWEAR_R_BAROMETER_SENSOR_ON}) {
            assertFalse(prefs.getBoolean(key, false));
            click(settings, key);
            assertTrue(prefs.getBoolean(key, false));
        }

        click(settings, ProvisioningUtils.PROVISIONING_TIMESTAMP_PREF);
        // The provisioning row must use startActivityForResult, so the intent is read from the
        // for-result queue, not the plain one.
        ShadowActivity.IntentForResult forResult = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ProvisioningActivity.class.getName(), forResult.intent.getComponent().getClassName());
        for (String key : new String[] {Key.BLUETOOTH_DEVICE_NAME, Key.BLUETOOTH_DEVICE_ADDRESS}) {
            click(settings, key);
            assertEquals(DeviceSensorSearchActivity.class.getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Clicks the preference's row in the list, as a tap does. */
    static void click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity, since the adapter holds the very Preference objects that
            // findPreference returns.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A key that is not listed fails the test here instead of tapping nothing.
        throw new AssertionError(key + " not shown");
    }
}
