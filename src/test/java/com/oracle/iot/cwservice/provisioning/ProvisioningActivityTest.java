/*
 * Drives provisioning through the UI. A Settings preference click starts ProvisioningActivity for
 * a result, and the activity's chooser returns a content URI served by the Files provider. OK
 * stays disabled until both a file and a non-empty password are present. A wrong password shows a
 * toast and keeps the activity open; the right one finishes it with the URI and password as
 * extras. SettingsActivity then consumes those extras to record a provisioning timestamp and
 * activate the WorkerService's master device.
 */
package com.oracle.iot.cwservice.provisioning;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.TextView;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.activity.SettingsActivity;
import com.oracle.iot.cwservice.master.DeviceState;
import com.oracle.iot.cwservice.master.ICWMasterDevice;
import com.oracle.iot.cwservice.output.ICWOutput;
import com.oracle.iot.cwservice.output.Message;
import com.oracle.iot.cwservice.service.WorkerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningActivityTest {

    /** A picker's document provider: the display names (contents: through ShadowContentResolver). */
    public static final class Files extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with one row holding the URI's last path segment under
            // DISPLAY_NAME, ignoring projection and selection, so the activity sees the picked
            // file's own name. The other operations return null or 0 and write nothing.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private WorkerService service;

    @Before
    public void setUp() {
        // Registers Files under the "test.files" authority, the one used by the URIs built below,
        // before any activity resolves them.
        Robolectric.buildContentProvider(Files.class).create("test.files");
        service = TestHost.startWorkerService();
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    @Test
    public void provisionsFromChosenFileAndPassword() throws Exception {
        final File file = TestHost.provisioningFile("http://localhost:1", "CW-1", false, "right");
        // A content URI whose path is the file's path, so the provider reports the file name as
        // its last segment.
        Uri uri = new Uri.Builder().scheme("content").authority("test.files").path(file.getPath()).build();
        // The shadow resolver has no real data behind the URI; this supplier opens the file each
        // time the activity reads the stream.
        shadowOf(TestHost.app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference pref = settings.findPreference(ProvisioningUtils.PROVISIONING_TIMESTAMP_PREF);
        // Clicking the timestamp preference is what launches ProvisioningActivity. Its request
        // intent is reused both to build the activity and, later, to deliver the result back.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();

        ProvisioningActivity activity =
                Robolectric.buildActivity(ProvisioningActivity.class, request.intent).setup().get();
        Button ok = (Button) activity.findViewById(R.id.provisioning_ok);
        TextView password = (TextView) activity.findViewById(R.id.provisioning_password);
        password.setText("wrong");
        // A password alone does not enable OK; a file must also be chosen.
        assertFalse(ok.isEnabled());
        activity.onSelectProvisioningFile(null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The started intent is a chooser, and its inner EXTRA_INTENT carries ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivering the picked URI fills the file field from the provider's display name.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(file.getName(), ((TextView) activity.findViewById(R.id.provisioning_file)).getText().toString());
        assertTrue(ok.isEnabled());
        // An empty password disables OK again, even with a file chosen.
        password.setText("");
        assertFalse(ok.isEnabled());

        password.setText("wrong");
        // The wrong password fails validation: a toast with the invalid-provisioning message
        // appears and the activity stays open.
        ok.performClick();
        assertEquals(activity.getString(R.string.invalid_provisioning_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        password.setText("right");
        ok.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the URI and the password unchanged under the activity's keys.
        assertEquals(uri, result.getParcelableExtra(ProvisioningActivity.PROVISIONING_FILE_KEY));
        assertEquals("right", result.getStringExtra(ProvisioningActivity.PROVISIONING_PASSWORD_KEY));

        // Handing the result back to the settings screen stores a timestamp under the same
        // preference key and shows it, with date and time, in the summary.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, result);
        long time = PreferenceManager.getDefaultSharedPreferences(settings)
                .getLong(ProvisioningUtils.PROVISIONING_TIMESTAMP_PREF, 0L);
        assertEquals(settings.getString(R.string.provisioned_summary, DateUtils.formatDateTime(settings, time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)), pref.getSummary());
        final ICWMasterDevice device = (ICWMasterDevice) service.onBind(new Intent(ICWMasterDevice.class.getName()));
        // Provisioning then drives the master device to ACTIVATED within 5 seconds.
        assertTrue(TestHost.await(() -> device.getDeviceState().getType() == DeviceState.Type.ACTIVATED, 5000));
        boolean connecting = false;
        // Scans the output messages for the connection notice, which shows the service went on to
        // connect after activation.
        for (Message message : ((ICWOutput) service.onBind(new Intent(ICWOutput.class.getName())))
                .getMessages(Long.MAX_VALUE, 100)) {
            connecting |= message.getText().equals("Connecting to IOT Server");
        }
        assertTrue(connecting);
    }

    @Test
    public void showsTheFileNameWhenNoProviderGivesOne() throws Exception {
        // Same flow with a file URI instead: no provider answers for it, yet the file field still
        // shows the file's name.
        File file = TestHost.provisioningFile("http://localhost:1", "CW-1", false, "right");
        ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class).setup().get();
        activity.onSelectProvisioningFile(null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(file.getName(), ((TextView) activity.findViewById(R.id.provisioning_file)).getText().toString());
    }
}
