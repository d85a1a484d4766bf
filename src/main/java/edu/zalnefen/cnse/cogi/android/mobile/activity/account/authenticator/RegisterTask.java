/*
 * Runs the inherited registration work while a progress dialog shows the registering text, then
 * reports to AuthenticatorActivity. A failure is logged and shown on the sign-up form. A success
 * goes to onUserAuthenticated, with the new-to-offer flag depending on whether the account already
 * existed. Cancellation dismisses the dialog and skips the result.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator;

import android.app.ProgressDialog;
import android.view.View;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.RegisterUserTask;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

class RegisterTask extends RegisterUserTask
{
    private ProgressDialog waitingDialog;
    private final AuthenticatorActivity authenticatorActivity;

    RegisterTask(final AuthenticatorActivity authenticatorActivity, final String username, final String password)
    {
        super(authenticatorActivity, username, password);
        this.authenticatorActivity = authenticatorActivity;
        // Turns on the parent task's handling of an email that is already registered;
        // userAlreadyExists then tells onPostExecute which case happened.
        setShouldAttemptLoginIfUserAlreadyExists(true);
    }

    @Override
    protected void onPreExecute()
    {
        // No dialog is shown for a task that is already cancelled, so the dismiss calls check for
        // null.
        if (!isCancelled())
        {
            waitingDialog = ProgressDialog.show(authenticatorActivity, "",
                    authenticatorActivity.getResources().getString(R.string.registering_user));
        }
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        if (waitingDialog != null)
        { waitingDialog.dismiss(); }
    }

    @Override
    protected void onPostExecute(final User user)
    {
        if (!isCancelled())
        {
            if (waitingDialog != null)
            { waitingDialog.dismiss(); }

            if (user == null)
            {
                // The resource id is resolved to its text so the log holds the actual message
                // shown to the user.
                Log.w(AuthenticatorActivity.LOG_TAG, "Failed to create user: " + authenticatorActivity.getString(errMsgResId));
                authenticatorActivity.registerError.setText(errMsgResId);
                authenticatorActivity.registerError.setVisibility(View.VISIBLE);
                authenticatorActivity.loginError.setVisibility(View.GONE);
            }
            else
            {
                authenticatorActivity.loginError.setVisibility(View.GONE);
                authenticatorActivity.registerError.setVisibility(View.GONE);

                // A newly created account counts as new to the offer and gets the registration
                // welcome; an existing account is treated like a log-in.
                authenticatorActivity.onUserAuthenticated(user, authToken, !userAlreadyExists);
            }
        }
    }
}
