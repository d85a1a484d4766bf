package edu.zalnefen.cnse.cogi.android.mobile.account;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The account has no valid auth token: the AccountManager result carries no KEY_AUTHTOKEN, and
 * usually a KEY_INTENT that lets the user log in again.
 */
public class UserNotLoggedInException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Bundle authResult;

    /**
     * @param authResult the AccountManager getAuthToken result that held no auth token
     */
    public UserNotLoggedInException(Bundle authResult) {
        super("User is not logged in");
        this.authResult = authResult;
    }

    /**
     * Starts the login screen that the authenticator put in the result, if there is one. Outside
     * an Activity the screen is started in a new task.
     */
    public void requestLogin(Context context) {
        Intent intent = authResult == null ? null
                : (Intent) authResult.getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
