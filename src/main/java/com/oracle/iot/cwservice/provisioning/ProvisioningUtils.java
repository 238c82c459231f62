/*
 * Copies a provisioning file from a content URI into app storage, stores its password in the
 * account manager, and records a timestamp in default shared preferences. getProvisioningInfo
 * rebuilds a ProvisioningInfo from those three stores. The timestamp both marks the device as
 * provisioned and names the file: 12345 gives provisioning-12345.bin. validateProvisioning tests a
 * file and password in a temporary copy and changes no stored state. All three public methods
 * synchronize on one lock, so they never interleave within this process.
 */
package com.oracle.iot.cwservice.provisioning;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.oracle.iot.client.trust.TrustedAssetsManager;
import com.oracle.iot.cwservice.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

/**
 * Utility class to manage IoT provisioning files
 */
public final class ProvisioningUtils {
    /**
     * Key in the default shared preferences; an absent entry or a value of 0 means not
     * provisioned.
     */
    public static final String PROVISIONING_TIMESTAMP_PREF = "provisioning.timestamp";

    /**
     * The lock keeps the test file and the file, password and timestamp trio from being read while
     * half written.
     */
    private static final Object PROVISIONING_LOCK = new Object();

    private ProvisioningUtils() {
    }

    public static boolean validateProvisioning(Context applicationContext,
                                               Uri provisioningFileUri,
                                               String provisioningPassword) {
        boolean valid = false;
        // Every validation reuses this fixed name; the lock stops two validations from writing it
        // at once.
        File testProvisioningFile = new File(applicationContext.getFilesDir(), "provisioning-test.bin");
        synchronized (PROVISIONING_LOCK) {
            try {
                // The copy must exist before opening, because the manager reads from the file
                // path.
                storeProvisioningFile(applicationContext, testProvisioningFile, provisioningFileUri);
                ProvisioningInfo testProvisioningInfo = new ProvisioningInfo(testProvisioningFile, provisioningPassword);
                try (TrustedAssetsManager trustedAssetsManager = testProvisioningInfo.getTrustedAssetsManager()) {
                    // Opening the trusted assets succeeded
                    valid = true;
                } catch (GeneralSecurityException e) {
                    // Keep it false
                } finally {
                    // Runs after both success and GeneralSecurityException, so a successfully
                    // copied test file does not outlive the check.
                    testProvisioningFile.delete();
                }
            } catch (IOException ex) {
                // Storing the file or closing the trusted assets failed
                valid = false;
            }
        }
        return valid;
    }

    public static void provisionDevice(Context applicationContext, Uri provisioningFileUri, String provisioningPassword)
            throws IOException {
        synchronized (PROVISIONING_LOCK) {
            // One timestamp value both names the file and is stored, letting getProvisioningInfo
            // find the file again. The file is written first and the timestamp last, so the new
            // file is not looked up until the timestamp is committed. If the copy throws, the
            // earlier password and timestamp stay in effect.
            long provisioningTimestamp = System.currentTimeMillis();
            File provisioningFile = getProvisioningFile(applicationContext, provisioningTimestamp);
            storeProvisioningFile(applicationContext, provisioningFile, provisioningFileUri);
            storeProvisioningPassword(applicationContext, provisioningPassword);
            storeProvisioningTimestamp(applicationContext, provisioningTimestamp);
        }
    }

    public static ProvisioningInfo getProvisioningInfo(Context applicationContext) {
        synchronized (PROVISIONING_LOCK) {
            // Get the provisioning timestamp
            ProvisioningInfo provisioningInfo = null;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            // With no timestamp stored, the method returns null instead of a ProvisioningInfo.
            long provisioningTimestamp = sharedPref.getLong(PROVISIONING_TIMESTAMP_PREF, 0L);
            if (provisioningTimestamp != 0L) {
                AccountManager accountManager = AccountManager.get(applicationContext);
                // The account is built from the same string resources as when storing, so it names
                // the same account.
                Account provisioningAccount = getProvisioningAccount(applicationContext);
                provisioningInfo = new ProvisioningInfo(
                        getProvisioningFile(applicationContext, provisioningTimestamp),
                        accountManager.getPassword(provisioningAccount));
            }
            return provisioningInfo;
        }
    }

    private static void storeProvisioningFile(
            Context applicationContext,
            File dstProvisioningFile,
            Uri provisioningFileUri) throws IOException {
        // The destination is overwritten. Both streams are closed even when reading or writing
        // throws.
        try (InputStream inputStream = applicationContext.getContentResolver()
                 .openInputStream(provisioningFileUri);
             OutputStream outputStream = new FileOutputStream(dstProvisioningFile)) {
            byte buffer[] = new byte[4096];
            int nRead;
            // read returns -1 at end of stream, which ends the loop.
            while ((nRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, nRead);
            }
        }
    }

    private static void storeProvisioningPassword(Context applicationContext, String provisioningPassword) {
        AccountManager accountManager = AccountManager.get(applicationContext);
        Account provisioningAccount = getProvisioningAccount(applicationContext);
        // addAccountExplicitly returns false when the account already exists; the result is
        // ignored, and setPassword replaces the password either way.
        accountManager.addAccountExplicitly(provisioningAccount, null, null);
        accountManager.setPassword(provisioningAccount, provisioningPassword);
    }

    private static void storeProvisioningTimestamp(Context applicationContext, long provisioningTimestamp) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(PROVISIONING_TIMESTAMP_PREF, provisioningTimestamp);
        // commit writes synchronously, so the timestamp is stored before the lock is released.
        editor.commit();
    }

    private static Account getProvisioningAccount(Context applicationContext) {
        return new Account(
                applicationContext.getString(R.string.provisioning_account_name),
                applicationContext.getString(R.string.provisioning_account_type));
    }

    private static File getProvisioningFile(Context applicationContext, long provisioningTimestamp) {
        String provisioningFileName = constructProvisioningFileName(provisioningTimestamp);
        return new File(applicationContext.getFilesDir(), provisioningFileName);
    }

    private static String constructProvisioningFileName(long provisioningTimestamp) {
        // For example, 12345 gives "provisioning-12345.bin".
        return "provisioning-" + provisioningTimestamp + ".bin";
    }

}
