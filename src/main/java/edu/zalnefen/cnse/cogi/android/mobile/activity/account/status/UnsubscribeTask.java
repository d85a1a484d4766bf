/*
 * Removes the subscription to one offer through CloudProxy and refreshes the account screen
 * afterwards. onPreExecute swaps the storage details for a progress view with the removing-storage
 * text. doInBackground gets an auth token, calls unsubscribe with the offer uuid, and then
 * refreshes the user's info. Each caught failure is mapped to a user-facing message kept in
 * errorMessage. onPostExecute shows a toast when the result is not true, then cancels and restarts
 * the activity's subscription-info and storage-usage tasks and restores the details view.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.status;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ForbiddenException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NotFoundException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UnauthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.UserInfoUpdater;

import java.io.IOException;

/**
 * An asynchronous task which attempts to unsubscribe
 * the user from the subscription. The result tells
 * whether it succeeded and any failures are handled here.
 *
 */
class UnsubscribeTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Used both to check whether warnings are loggable and as the tag of those warnings.
     */
    public static final String LOG_TAG = "UnsubscribeTask";

    private final User user;
    private final String offerUuid;

    /**
     * Written on the background thread and read only in onPostExecute. It stays null when a
     * failure has no specific message, such as a login request.
     */
    private String errorMessage;

    private final AccountStatusActivity activity;

    /**
     * Creates a new task to remove the subscription to the
     * offer with the passed uuid for this user.
     *
     * @param activity accountStatusActivity which references us.
     * @param user the current user.
     * @param offerUuid uuid of the offer being removed.
     */
    UnsubscribeTask(AccountStatusActivity activity, User user, String offerUuid) {
        this.activity = activity;
        this.user = user;
        this.offerUuid = offerUuid;
    }

    @Override
    protected void onPreExecute() {
        if (!isCancelled()) {
            activity.storageDetailsInProgressTextView
                    .setText(R.string.removing_storage);
            activity.storageDetailsView.setVisibility(View.GONE);
            activity.storageDetailsInProgressView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Declared outside the try so the UnauthorizedException handler can pass the token that
        // was in use to invalidateAuthToken.
        String authToken = null;

        try {
            if(!isCancelled()) {
                authToken = user.getAuthToken(activity, 15);

                if(!isCancelled()) {

                    CloudProxy cloudProxy = new CloudProxy(activity);
                    // Failures of this call surface as the exceptions caught below, each mapped to
                    // its own message.
                    cloudProxy.unsubscribe(authToken, offerUuid);

                    if (!isCancelled()) {
                        // User info is refreshed only after unsubscribe returned normally and only
                        // while the task is still current.
                        UserInfoUpdater.updateUserInfo(activity, user);
                        return true;
                    }
                }
            }
            // Reached only when a cancellation check stopped the work; the result is then null
            // rather than false.
            return null;
        } catch (OperationCanceledException e) {
            // 5 is the warn log level
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "User canceled getting authToken");
            }
            // Token failures, IOException and unexpected connection errors all map to the generic
            // unsubscribe-failed message.
            errorMessage = activity.getString(R.string.unsubscribe_failed);
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "User canceled getting authToken");
            }
            errorMessage = activity.getString(R.string.unsubscribe_failed);
        } catch (AuthenticatorException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "User canceled getting authToken");
            }
            errorMessage = activity.getString(R.string.unsubscribe_failed);
        } catch (UserNotLoggedInException e) {
            // No errorMessage is set here, so onPostExecute falls back to the generic failure text
            // alongside the login request.
            e.requestLogin(activity);
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "User needs to re-authenticate to unsubscribe.");
            }
        } catch (ForbiddenException e) {
            // Server and network conditions each get their own message: forbidden, no network,
            // network sign-on and not found.
            errorMessage = activity.getString(R.string.unsubscribe_forbidden);
        } catch (NoNetworkException e) {
            errorMessage = activity.getString(R.string.inaccessible_network);
        } catch (NetworkSignOnException e) {
            errorMessage = activity.getString(R.string.network_sign_on);
        } catch (NotFoundException e) {
            errorMessage = activity.getString(R.string.unsubscribe_not_found);
        } catch (UnauthorizedException e) {
            errorMessage = activity.getString(R.string.unsubscribe_failed);
            // Shows the generic failure text and passes the token in use to invalidateAuthToken.
            CogiAuthenticatorService.invalidateAuthToken(activity, authToken);
        } catch (ConnectionException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "User canceled getting authToken");
            }
            errorMessage = activity.getString(R.string.unsubscribe_failed);
        }

        // Each caught failure falls through to false, which onPostExecute turns into a toast.
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (!isCancelled()) {
            if (!success) {
                String message = errorMessage;
                if (null == message) {
                    // Falls back to the generic text when no handler set a message, for example
                    // after a login request.
                    message = activity.getString(R.string.unsubscribe_failed);
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG)
                        .show();
            }
            // The refresh runs after success and failure alike. Any earlier task is cancelled
            // before its replacement starts, so a stale one skips its UI update.
            if (activity.getSubscriptionInfoTask != null) {
                activity.getSubscriptionInfoTask.cancel(true);
            }
            activity.getSubscriptionInfoTask =
                    new GetSubscriptionInfoTask(activity, activity.currentUser);
            activity.getSubscriptionInfoTask.execute();

            if (activity.getCloudStorageUseTask != null) {
                activity.getCloudStorageUseTask.cancel(true);
            }
            activity.getCloudStorageUseTask =
                    new GetCloudStorageUseTask(activity, activity.currentUser);
            activity.getCloudStorageUseTask.execute();

            // The details view is restored once both refresh tasks have started; their results
            // fill it in later.
            activity.storageDetailsView.setVisibility(View.VISIBLE);
            activity.storageDetailsInProgressView.setVisibility(View.GONE);
        }
    }
}
