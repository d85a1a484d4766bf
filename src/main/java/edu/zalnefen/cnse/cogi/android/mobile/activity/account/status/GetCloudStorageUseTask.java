/*
 * Fetches the user's media storage usage in the background and hands it to
 * AccountStatusActivity.setupStorageView. doInBackground gets an auth token, builds a CloudProxy
 * and returns the list from getMediaStorageUsage. Each caught failure is logged and yields null.
 * onPostExecute passes the first two list entries to the view, or -1 for both when no figures
 * arrived. AddStorageTask and UnsubscribeTask cancel and replace the instance held in the
 * activity's getCloudStorageUseTask field.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.status;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.AsyncTask;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UnauthorizedException;

import java.io.IOException;
import java.util.ArrayList;

class GetCloudStorageUseTask extends AsyncTask<Void, Void, ArrayList<Double>> {

    private final User user;
    private AccountStatusActivity accountStatusActivity;

    GetCloudStorageUseTask(AccountStatusActivity accountStatusActivity, User user) {
        this.accountStatusActivity = accountStatusActivity;
        this.user = user;
    }

    @Override
    protected ArrayList<Double> doInBackground(Void... huh) {
        // 3 is the debug log level
        if (Log.isLoggable("AccountStatus", Log.DEBUG)) {
            Log.d("AccountStatus", "running GetCloudStorageUseTask, " +
                    "isCancelled: " + isCancelled());
        }
        // Cancellation is checked before the token request and again before the storage request,
        // so a replaced task stops early.
        if(!isCancelled()) {
            CloudProxy cloudProxy;
            String authToken;
            try {
                authToken = user.getAuthToken(accountStatusActivity, 15);
                if(!isCancelled()) {
                    cloudProxy = new CloudProxy(accountStatusActivity);
                    try {
                        // A normal return ends the task here; each caught network failure below is
                        // logged and falls through to null.
                        return cloudProxy.getMediaStorageUsage(authToken);
                    } catch (NoNetworkException e) {
                        Log.w("AccountStatus", "There is no network connection.", e);
                    } catch (NetworkSignOnException e) {
                        Log.w("AccountStatus", "Network sign-on detected.", e);
                    } catch (UnauthorizedException e) {
                        Log.w("AccountStatus", "User not authorized to get storage usage info.", e);
                        // The token the server rejected is passed to invalidateAuthToken; the task
                        // still returns null.
                        CogiAuthenticatorService.invalidateAuthToken(accountStatusActivity, authToken);
                    } catch (ConnectionException e) {
                        Log.w("AccountStatus", "Unexpected connection exception getting storage usage info.", e);
                    }
                }
            } catch (OperationCanceledException e) {
                Log.w("AccountStatus", "User cancelled authentication.", e);
            } catch (AuthenticatorException e) {
                Log.w("AccountStatus", "Failed to get user token.", e);
            } catch (IOException e) {
                Log.w("AccountStatus", "Failed to read user token.", e);
            } catch (UserNotLoggedInException e) {
                // Login is requested only while the task is still current, so a replaced refresh
                // does not open a login prompt.
                if(!isCancelled()) {
                    e.requestLogin(accountStatusActivity);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Double> storageUse) {
        if(!isCancelled()) {
            if (storageUse != null) {
                // Expects at least two entries, passed in order as the two arguments of
                // setupStorageView.
                accountStatusActivity.setupStorageView(storageUse.get(0), storageUse.get(1));
            } else {
                // The view receives -1 for both values whenever usage could not be loaded,
                // including after a cancellation inside doInBackground.
                accountStatusActivity.setupStorageView(-1, -1);
            }
        }
    }
}
