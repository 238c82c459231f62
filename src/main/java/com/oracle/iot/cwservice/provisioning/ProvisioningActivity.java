/*
 * Lets the user pick a provisioning file with the system content chooser and type its password,
 * then checks the pair and returns both to the caller as result extras. The OK button is enabled
 * only while a file URI is held and the password is not empty. The button state is recomputed
 * after each password edit, each file pick and each state restore. The chosen URI and the typed
 * password survive recreation through the saved-instance bundle, under the same keys that the
 * result intent uses.
 */
package com.oracle.iot.cwservice.provisioning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.oracle.iot.cwservice.R;

/**
 * Activity to specify the provisioning file and password for a new provisioning.
 */
public class ProvisioningActivity extends AppCompatActivity {
    /**
     * Used both as the password extra in the result intent and as the password entry in the saved
     * instance state.
     */
    public static final String PROVISIONING_PASSWORD_KEY = "provisioning.password";
    public static final String PROVISIONING_FILE_KEY = "provisioning.file";

    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int PICK_FILE_REQUEST = 1;

    private TextView provisioningFileView;
    private TextView provisioningPasswordView;
    private Button provisioningOkButton;

    /**
     * Null until a file is picked or restored; while it is null the file label is empty and the OK
     * button stays disabled.
     */
    private Uri provisioningFileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provisioning);
        provisioningFileView = (TextView) findViewById(R.id.provisioning_file);
        provisioningPasswordView = (TextView) findViewById(R.id.provisioning_password);
        provisioningOkButton = (Button) findViewById(R.id.provisioning_ok);

        // Only afterTextChanged acts, so the button follows every password edit, including
        // clearing the field.
        provisioningPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonState();
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The URI is restored before the password text, because setting the text fires the
        // watcher, and updateButtonState must already see the restored URI.
        provisioningFileUri = savedInstanceState.getParcelable(PROVISIONING_FILE_KEY);
        updateProvisioningFileView();
        provisioningPasswordView.setText(savedInstanceState.getCharSequence(PROVISIONING_PASSWORD_KEY));
        updateButtonState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null URI is saved as null and read back as null, which keeps the button disabled after
        // recreation.
        outState.putParcelable(PROVISIONING_FILE_KEY, provisioningFileUri);
        outState.putCharSequence(PROVISIONING_PASSWORD_KEY, provisioningPasswordView.getText());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for another request, leaves the current file choice
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_FILE_REQUEST) {
            // Store the returned URI
            Uri uri = data.getData();
            // A result without a URI also keeps the previous choice.
            if (uri != null) {
                provisioningFileUri = uri;
                updateProvisioningFileView();
                updateButtonState();
            }
        }
    }

    public void onSelectProvisioningFile(View view) {
        // Any MIME type is allowed. CATEGORY_OPENABLE asks for content that can be opened as a
        // stream, which is what storeProvisioningFile reads. EXTRA_LOCAL_ONLY asks for content
        // already on the device.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        Intent chooserIntent = Intent.createChooser(intent, "Select File");
        startActivityForResult(chooserIntent, PICK_FILE_REQUEST);
    }

    public void onProvisioningOk(View view) {
        // Validation copies the file and tries to open it with the password. On failure a long
        // toast is shown and the activity stays open for another try. On success the URI and
        // password go back with RESULT_OK and the activity finishes.
        String provisioningPassword = provisioningPasswordView.getText().toString();
        Context ctx = getApplicationContext();
        if (!ProvisioningUtils.validateProvisioning(ctx, provisioningFileUri, provisioningPassword)) {
            Toast.makeText(
                    ctx,
                    ctx.getString(R.string.invalid_provisioning_message),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            final Intent resultData = new Intent();
            resultData.putExtra(PROVISIONING_FILE_KEY, provisioningFileUri);
            resultData.putExtra(PROVISIONING_PASSWORD_KEY, provisioningPassword);
            setResult(Activity.RESULT_OK, resultData);
            finish();
        }
    }

    /**
     * When no URI is held, the label is cleared by setting null text instead of looking up a name.
     */
    private void updateProvisioningFileView() {
        provisioningFileView.setText(provisioningFileUri != null
            ? getDisplayName(getApplicationContext(), provisioningFileUri) : null);
    }

    private void updateButtonState() {
        // For example, a file chosen with an empty password gives length 0, so the button is
        // disabled.
        this.provisioningOkButton.setEnabled(provisioningFileUri != null && provisioningPasswordView.getText().length() > 0);
    }

    /**
     * Reads DISPLAY_NAME from the first row returned by the content provider for the URI, or
     * takes the URI's last path segment when the provider gives no such row or column.
     */
    private static String getDisplayName(Context ctx, Uri uri) {
        // Try-with-resources closes the cursor on every path and accepts a null cursor, which the
        // check below then handles.
        try (Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column, so the
                // code falls through to the path segment.
                if (nameIndex >= 0) {
                    return cursor.getString(nameIndex);
                }
            }
        }
        return uri.getLastPathSegment();
    }
}
