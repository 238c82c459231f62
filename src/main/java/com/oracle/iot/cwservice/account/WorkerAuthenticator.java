/*
 * Implements the Android account authenticator callbacks that the system account manager calls for
 * this app's accounts. Editing properties, adding accounts, fetching auth tokens and updating
 * credentials are all refused with an unsupported-operation error bundle carrying a localized
 * message. Credential confirmation always succeeds and feature queries always answer false.
 * Results are returned as Bundles built by two private helpers, and only the "basic" token type
 * gets a label.
 */
package com.oracle.iot.cwservice.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.oracle.iot.cwservice.R;

/**
 * Worker authentication management.
 */
public final class WorkerAuthenticator extends AbstractAccountAuthenticator {
    
    /**
     * Authentication token type name for Basic Authentication schemes.
     */
    private static final String BASIC_AUTH_TOKEN = "basic";
    
    /**
     * Application context.
     */
    private final Context applicationContext;
    
    /**
     * Creates a new instance.
     * 
     * @param applicationContext application context
     */
    public WorkerAuthenticator(Context applicationContext) {
        // The base class needs the context, and the field keeps it so
        // createUnsupportedOperationResult can load its localized error text.
        super(applicationContext);
        this.applicationContext = applicationContext;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return createUnsupportedOperationResult(applicationContext);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        return createUnsupportedOperationResult(applicationContext);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        // Every account is confirmed without prompting the user, by returning true under
        // KEY_BOOLEAN_RESULT.
        return createBooleanResult(true);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return createUnsupportedOperationResult(applicationContext);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Calling equals on the constant means a null authTokenType gives null instead of
        // throwing; any type other than "basic" also gives null.
        return BASIC_AUTH_TOKEN.equals(authTokenType) ? "basic" : null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return createUnsupportedOperationResult(applicationContext);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        // No account is reported as having any feature, whatever is requested, including an empty
        // array.
        return createBooleanResult(false);
    }

    /**
     * Creates an operation unsupported result. 
     * 
     * @param applicationContext application context
     * @return operation unsupported result
     */
    private Bundle createUnsupportedOperationResult(Context applicationContext) {
        Bundle result = new Bundle();
        // The error code and message keys are how AccountManager recognises the bundle as a
        // failure and reports it to the caller.
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        result.putString(AccountManager.KEY_ERROR_MESSAGE,
            applicationContext.getString(R.string.unsupported_operation));
        return result;
    }

    /**
     * Creates a boolean result. 
     * 
     * @param value boolean result value
     * @return boolean result
     */
    private static Bundle createBooleanResult(boolean value) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, value);
        return result;
    }
}
