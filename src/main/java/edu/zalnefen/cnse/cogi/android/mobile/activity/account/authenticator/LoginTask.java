/*
 * Runs the inherited log-in work while a progress dialog shows the signing-in text, then reports
 * the outcome to AuthenticatorActivity. On failure the inherited error message goes to the log-in
 * form; on success the user and token go to onUserAuthenticated as a returning user. A cancelled
 * task skips its results, and onCancelled dismisses the dialog.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator;

import android.app.ProgressDialog;
import android.view.View;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.account.LoginUserTask;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

class LoginTask extends LoginUserTask
{
    private ProgressDialog waitingDialog;
    private final AuthenticatorActivity authenticatorActivity;

    LoginTask(final AuthenticatorActivity authenticatorActivity, final String username, final String password)
    {
        super(authenticatorActivity, username, password);
        this.authenticatorActivity = authenticatorActivity;
    }

    @Override
    protected void onPreExecute()
    {
        // A task cancelled before it starts shows no dialog, so waitingDialog can be null later.
        if (!isCancelled())
        {
            waitingDialog = ProgressDialog.show(authenticatorActivity, "",
                    authenticatorActivity.getResources().getString(R.string.signing_in));
        }
    }

    @Override
    protected void onPostExecute(final User user)
    {
        // Cancellation from onPause leaves the activity untouched.
        if (!isCancelled())
        {
            if (waitingDialog != null)
            { waitingDialog.dismiss(); }

            if (user == null)
            {
                // errMsgResId and authToken are filled in by the inherited log-in work.
                authenticatorActivity.loginError.setText(errMsgResId);
                authenticatorActivity.loginError.setVisibility(View.VISIBLE);
                authenticatorActivity.registerError.setVisibility(View.GONE);
            }
            else
            {
                authenticatorActivity.loginError.setVisibility(View.GONE);
                authenticatorActivity.registerError.setVisibility(View.GONE);

                // Passing false marks the user as returning, so the welcome text is the logged-in
                // message unless a subscription change follows.
                authenticatorActivity.onUserAuthenticated(user, authToken, false);
            }
        }
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        if (waitingDialog != null)
        { waitingDialog.dismiss(); }
    }
}
