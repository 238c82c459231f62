/*
 * Builds the settings screen from two preference resources and sends taps on it to other
 * activities. The provisioning entry opens ProvisioningActivity for a result, and the board name
 * and address entries both open DeviceSensorSearchActivity. From onCreate until onDestroy the
 * activity listens on the screen's SharedPreferences, so a changed board name or address shows up
 * at once as that entry's summary. When ProvisioningActivity returns RESULT_OK, onActivityResult
 * passes the returned file URI and password to ProvisioningUtils.provisionDevice and reports an
 * IOException with a toast.
 */
package com.oracle.iot.cwservice.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.preferences.Key;
import com.oracle.iot.cwservice.provisioning.ProvisioningActivity;
import com.oracle.iot.cwservice.provisioning.ProvisioningUtils;

import java.io.IOException;

/**
 * Settings: provisioning, sensor board selection and switches, and the minutes allowed in the
 * leaving state.
 */
public final class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Acitivity request id for provisioning. */
    private static final int PROVISIONING_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both resources are added to the one screen, so findPreference below can reach keys from
        // either file; each key it looks up must exist in one of them, or findPreference returns
        // null.
        addPreferencesFromResource(R.xml.pref_general);
        addPreferencesFromResource(R.xml.pref_sensordevs);

        // Starting for a result ties the reply to PROVISIONING_REQUEST, which onActivityResult
        // checks before it reads any extras.
        findPreference(ProvisioningUtils.PROVISIONING_TIMESTAMP_PREF).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivityForResult(new Intent(SettingsActivity.this,
                                ProvisioningActivity.class), PROVISIONING_REQUEST);
                        return true;
                    }
                });
        // One listener serves both board entries, since either one opens the same search screen.
        // It starts without a result, so nothing comes back here directly, and the summaries
        // change only through onSharedPreferenceChanged.
        Preference.OnPreferenceClickListener searchListener =
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(SettingsActivity.this,
                                DeviceSensorSearchActivity.class));
                        return true;
                    }
                };
        findPreference(Key.BLUETOOTH_DEVICE_NAME).setOnPreferenceClickListener(searchListener);
        findPreference(Key.BLUETOOTH_DEVICE_ADDRESS).setOnPreferenceClickListener(searchListener);

        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // The listener fires only on later changes, so these calls fill both summaries from the
        // stored values on first display; a key with no stored value gets a null summary.
        onSharedPreferenceChanged(sharedPreferences, Key.BLUETOOTH_DEVICE_NAME);
        onSharedPreferenceChanged(sharedPreferences, Key.BLUETOOTH_DEVICE_ADDRESS);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate, so the finished activity no longer receives
        // preference changes.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Shows the chosen board's name and address as their summaries.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every other key is ignored, so changes to the general preferences leave their summaries
        // as they are.
        if (Key.BLUETOOTH_DEVICE_NAME.equals(key) || Key.BLUETOOTH_DEVICE_ADDRESS.equals(key)) {
            findPreference(key).setSummary(sharedPreferences.getString(key, null));
        }
    }

    /**
     * Provisions the device with the file and password that ProvisioningActivity validated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled runs and replies to other request codes are ignored, since only an OK
        // provisioning result carries the file and password extras.
        if (requestCode == PROVISIONING_REQUEST && resultCode == Activity.RESULT_OK) {
            Uri provisioningFileUri =
                    data.getParcelableExtra(ProvisioningActivity.PROVISIONING_FILE_KEY);
            String provisioningPassword =
                    data.getStringExtra(ProvisioningActivity.PROVISIONING_PASSWORD_KEY);
            try {
                ProvisioningUtils.provisionDevice(
                        getApplicationContext(), provisioningFileUri, provisioningPassword);
            } catch (IOException e) {
                // A failed provisioning is only reported with a long toast, and nothing is
                // retried.
                Toast.makeText(this, R.string.invalid_provisioning_message, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
