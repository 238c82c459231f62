/*
 * Checks the account authenticator that WorkerService returns for ACTION_AUTHENTICATOR_INTENT by
 * calling three of its operations with a response that records every answer. Results are read
 * straight after the calls, so each operation must answer synchronously and exactly once. The
 * expected answers are true for confirmCredentials, false for hasFeatures, and an
 * unsupported-operation error with the app's own message for addAccount.
 */
package com.oracle.iot.cwservice.account;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.TestHost;
import com.oracle.iot.cwservice.service.WorkerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkerAuthenticatorTest {
    private WorkerService service;

    @After
    public void tearDown() {
        service.onDestroy();
    }

    @Test
    public void authenticatorAnswers() throws Exception {
        service = TestHost.startWorkerService();
        // The account manager holds this permission when it calls an authenticator.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Stub.asInterface wraps the binder that startWorkerService registered for the
        // authenticator action.
        IAccountAuthenticator auth = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        final List<Bundle> results = new ArrayList<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                results.add(result);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // A null entry marks an error, so a failed call still counts toward the three
                // results but then makes the reads below throw.
                results.add(null);
            }
        };
        String type = TestHost.app().getString(R.string.user_account_type);
        Account account = new Account(TestHost.app().getString(R.string.user_account_name), type);
        auth.confirmCredentials(response, account, new Bundle());
        auth.hasFeatures(response, account, new String[] {"x"});
        auth.addAccount(response, type, null, null, new Bundle());
        assertEquals(3, results.size());
        assertTrue(results.get(0).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // The default of true means a missing key fails the check instead of passing as false.
        assertFalse(results.get(1).getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                results.get(2).getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(TestHost.app().getString(R.string.unsupported_operation), results.get(2).getString(AccountManager.KEY_ERROR_MESSAGE));
    }
}
