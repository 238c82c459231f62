/*
 * Shows as its summary a time stored as a long under its own key in shared preferences. When the
 * stored value is missing or zero, it shows a never-provisioned text instead. Once attached to the
 * hierarchy, it listens for changes to that key, so the summary refreshes whenever the value is
 * written.
 */
package com.oracle.iot.cwservice.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.oracle.iot.cwservice.R;

/**
 * Preference showing when the device was last provisioned.
 */
public final class ProvisioningPreference extends Preference
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public ProvisioningPreference(Context context) {
        // Constructors chain down with null attributes and a default style of 0.
        this(context, null);
    }

    public ProvisioningPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProvisioningPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Registering before the first updateSummary means later writes to the key also refresh
        // the summary.
        preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key are ignored; getKey() must be set, or this call throws
        // NullPointerException.
        if (getKey().equals(key)) {
            updateSummary();
        }
    }

    private void updateSummary() {
        // A default of 0 stands for "never", so a missing entry and a stored 0 show the same text.
        long provisioningTimestamp = getSharedPreferences().getLong(getKey(), 0L);
        Context ctx = getContext();
        setSummary(provisioningTimestamp == 0L
                ? ctx.getString(R.string.never_provisioned_summary)
                : ctx.getString(
                        R.string.provisioned_summary,
                        DateUtils.formatDateTime(ctx, provisioningTimestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
    }

}
