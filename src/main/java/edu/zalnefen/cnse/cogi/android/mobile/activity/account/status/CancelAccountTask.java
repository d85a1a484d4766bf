/*
 * Cancels the user's account through the legacy Retrofit cloud proxy behind a modal progress
 * dialog and reports the outcome as a toast. The background step needs a user with an account and
 * an active network, then fetches an auth token and calls cancelSubscription. On success it
 * switches the running service to an empty user and removes the user's ownership and local
 * account. The result is a string resource id, or null when nothing should be shown. onPostExecute
 * finishes the activity only after a success, then clears the activity's cancelAccountTask
 * reference and closes the dialog.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.status;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;

import java.io.IOException;

class CancelAccountTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Set on the background thread only after the account is removed; read in onPostExecute to
     * decide whether to close the activity.
     */
    private boolean success = false;
    /**
     * Stays null if the task was already cancelled in onPreExecute, which is why onPostExecute
     * null-checks it.
     */
    private ProgressDialog progressDialog;
    private AccountStatusActivity activity;
    private final User user;

    CancelAccountTask(AccountStatusActivity activity, User user) {
        this.user = user;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        if (!isCancelled()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.cancelling_account));
            progressDialog.setIndeterminate(true);
            // The dialog cannot be dismissed by the user, so it stays until onPostExecute cancels
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (!isCancelled()) {
            if (user != null &&
                    user.hasAccount()) {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager)
                        activity.getSystemService(Context.CONNECTIVITY_SERVICE)).
                        getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, so that counts as
                // offline; a connection still being set up counts as online.
                boolean isConnected = activeNetworkInfo != null &&
                        activeNetworkInfo.isConnectedOrConnecting();
                if (!isConnected) {
                    return R.string.no_network_connection;
                }

                try {
                    if(!isCancelled()) {
                        String authToken = user.getAuthToken(activity, 10);
                        CloudServiceProxyRetrofit proxyRetrofit = CloudServiceProxyRetrofit.getInstance(activity);
                        boolean result = proxyRetrofit.cancelSubscription(authToken);

                        if (result) {
                            try {
                                // Switches the service to a User built with null before the local
                                // account is removed. A RemoteException here is only logged, so
                                // the removal still goes ahead.
                                activity.cogiService.changeUser(new User(null));
                            } catch (RemoteException e) {
                                Log.w("MainMenuFrag", "Failed to change current user after cancelling account.");
                            }
                            user.removeOwnership(activity);
                            user.removeAccount(activity);
                            success = true;
                            // Returning a resource id rather than text lets onPostExecute build
                            // the toast on the main thread.
                            return R.string.account_canceled;
                        } else {
                            Log.w("MainMenuFrag", "Failed to cancel subscription");
                            return R.string.account_fail_cancel;
                        }
                    }
                } catch (OperationCanceledException e) {
                    // Token failures are only logged and fall through to null, so no toast appears
                    // and the activity stays open.
                    Log.w("MainMenuFrag", "User canceled operation to get authToken.", e);
                } catch (AuthenticatorException e) {
                    Log.w("MainMenuFrag", "Failed to authenticate", e);
                } catch (IOException e) {
                    Log.w("MainMenuFrag", "IOException getting auth token", e);
                } catch (UserNotLoggedInException e) {
                    // Asks the user to log in again instead of showing an error; the task still
                    // ends with null.
                    e.requestLogin(activity);
                }
            } else {
                Log.w("MainMenuFrag", "User is null or doesn't have an account, so the account won't be canceled.");
            }
        }
        // Reached when the task was cancelled, the user is null or has no account, or one of the
        // caught exceptions occurred.
        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (!isCancelled()) {
            // A null result means the failure was only logged, so no toast is shown.
            if (result != null) {
                Toast.makeText(activity, activity.getString(result), Toast.LENGTH_LONG).show();
            }
            if (success) {
                activity.finish();
            }
        }

        // Clears the activity's reference so a new cancel can be started, then dismisses the
        // dialog opened in onPreExecute.
        activity.cancelAccountTask = null;
        if (null != progressDialog) {
            progressDialog.cancel();
        }
    }
}
