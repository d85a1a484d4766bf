/*
 * Warns the user with a notification when cloud media storage runs low, and records when that
 * warning is swiped away. startService enqueues work carrying the account; onHandleWork gets a
 * token through CogiAuthenticatorService, fetches used and available amounts with CloudProxy into
 * static fields, and postWarningIfAppropriate decides from them whether to post. The
 * notification's delete intent restarts the service with ACTION_ON_DISMISS, which onStartCommand
 * routes straight to onHandleWork, so the dismissal time is stored and further warnings are held
 * back while it is recent.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.status.AccountStatusActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.NotificationHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class WarnCloudStorageService extends JobIntentService {
    private final static String ACCOUNT_KEY = "account";
    /**
     * Marks a start that comes from dismissing the warning rather than from startService.
     */
    public static final String ACTION_ON_DISMISS = "com.cogi.mobile.services.cloud.warnaboutstorage.ondismiss";

    private static final String LOG_TAG = "WarnCloudStorageService";
    private static final String THREAD_NAME = "WarnCloudStorageService";

    /**
     * Static, so the values from the latest fetch are shared by every instance and overwritten on
     * each fetch; postWarningIfAppropriate reads them right after they are set.
     */
    private static double used;
    private static double available;

    /**
     * Starts this service, warning about a low space issue.
     *
     * @param context context
     */
    public static void startService(Context context, Account account) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "startService");
        }
        Intent intent = new Intent(context, WarnCloudStorageService.class);
        intent.putExtra(ACCOUNT_KEY, account);
        // 1012 is the job id passed to enqueueWork for this service's work.
        enqueueWork(context, WarnCloudStorageService.class, 1012, intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only enqueued work reaches onHandleWork from a start on API 26 and up, so the
        // notification's delete intent, which starts this service, is handled here.
        if (intent != null && ACTION_ON_DISMISS.equals(intent.getAction())) {
            onHandleWork(intent);
            // This direct start never went through the work queue, so it is stopped by its own
            // start id once handled.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Null on the dismiss path, where the intent carries only the action.
        Account account = intent.getParcelableExtra(ACCOUNT_KEY);
        if (ACTION_ON_DISMISS.equals(intent.getAction())) {
            // Stores the dismissal time that isRecentlyDismissed later checks.
            ApplicationState.StorageWarningNotification.setIsDismissed(this, System.currentTimeMillis());
        } else {
            AccountManagerFuture<Bundle> task = CogiAuthenticatorService.getAuthToken(this, account, null);
            try {
                // Blocks up to 15 seconds for the token; a timeout surfaces as
                // OperationCanceledException and is logged below.
                Bundle result = task.getResult(15, TimeUnit.SECONDS);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Got authtoken to get storage usage info.");
                }
                // A result without a token ends the work quietly: no usage is fetched and no
                // warning is posted.
                if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                    try {
                        CloudProxy proxy = new CloudProxy(this);
                        ArrayList<Double> usage = proxy.getMediaStorageUsage(token);
                        // The first list entry is taken as used and the second as available.
                        used = usage.get(0);
                        available = usage.get(1);
                        postWarningIfAppropriate();
                    } catch (NoNetworkException e) {
                        Log.w(LOG_TAG, "There is no network connection.", e);
                    } catch (NetworkSignOnException e) {
                        Log.w(LOG_TAG, "Network sign-on detected.", e);
                    } catch (UnauthorizedException e) {
                        Log.w(LOG_TAG, "User not authorized to get storage usage info.", e);
                        CogiAuthenticatorService.invalidateAuthToken(this, token);
                    } catch (ConnectionException e) {
                        Log.w(LOG_TAG, "Unexpected connection exception getting storage usage info.", e);
                    }
                }
            } catch (OperationCanceledException e) {
                Log.w(LOG_TAG, "User cancelled authentication.", e);
            } catch (AuthenticatorException e) {
                Log.w(LOG_TAG, "Failed to get user token.", e);
            } catch (IOException e) {
                Log.w(LOG_TAG, "Failed to read user token.", e);
            }
        }
    }

    private void postWarningIfAppropriate() {
        // Warn if a small quota is over 90% used, or if less than 2.5E5 remains.
        boolean warnUser = false;
        // Below 2.5E6 available the check is a ratio, otherwise an absolute margin: available
        // 2,000,000 with used 1,900,000 gives 0.95 > 0.9, so warn; available 10,000,000 with used
        // 9,800,000 leaves 200,000 < 2.5E5, so warn.
        if (available < 2.5E6) {
            // With available zero, any positive used gives an infinite ratio and a warning, while
            // both zero gives NaN, which compares false.
            double frac = used / available;
            warnUser = frac > 0.9;
        } else {
            double remaining = available - used;
            warnUser = remaining < 2.5E5;
        }
        // Don't warn if the warning was recently dismissed.
        if (warnUser && !ApplicationState.StorageWarningNotification.isRecentlyDismissed(this)) {
            // Create a NotificationCompat.Builder to build pre-configured notification
            NotificationCompat.Builder builder = NotificationHelper.createBuilder(this);
            Resources resources = getResources();
            // Set icon, title and text.
            builder.setSmallIcon(R.drawable.notification_small_icon);
            builder.setContentTitle(resources.getString(R.string.cloud_storage_warning_title));
            builder.setContentText(resources.getString(R.string.cloud_storage_warning_text));
            // Keeps a repost under the same id from alerting again while the warning is still
            // shown.
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            // Tapping the warning opens AccountStatusActivity, and auto-cancel then removes it.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, AccountStatusActivity.class), PendingIntent.FLAG_IMMUTABLE));
            Intent dismissIntent = new Intent(this, WarnCloudStorageService.class).setAction(ACTION_ON_DISMISS);
            // Swiping it away starts this service with ACTION_ON_DISMISS, which onStartCommand
            // handles to record the dismissal.
            builder.setDeleteIntent(PendingIntent.getService(this, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id comes from a resource integer, so each post replaces the previous warning
            // rather than adding another.
            notificationManager.notify(resources.getInteger(R.integer.storage_warning_notification), builder.build());
        }
    }
}
