/*
 * Posts a dismissible out-of-cloud-storage notification and, as the broadcast receiver for its
 * delete intent, records when the user swipes it away. postNotificationIfAppropriate skips posting
 * while ApplicationState reports a recent dismissal. Otherwise it shows the notification with a
 * tap that opens AccountStatusActivity and a delete intent carrying ACTION_ON_DISMISS. When that
 * action arrives, onReceive stores the current time in the same ApplicationState section that the
 * next post attempt asks.
 */
package edu.zalnefen.cnse.cogi.android.mobile.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.status.AccountStatusActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;

public class OutOfStorageNotification extends BroadcastReceiver {

    /**
     * The delete intent and onReceive's action check both use this string, so changing it here
     * changes both.
     */
    public static final String ACTION_ON_DISMISS = "com.cogi.mobile.notifications.outofstorage.ondismiss";
    public static final String LOG_TAG = "OutOfStorage";

    public static void postNotificationIfAppropriate(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "postNotificationIfAppropriate");
        }

        if (ApplicationState.OutOfStorageNotification.isRecentlyDismissed(context)) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Notification has been dismissed too recently.");
            }
            return;
        }

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context);
        Resources resources = context.getResources();
        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setContentTitle(resources.getString(R.string.out_of_cloud_storage));
        builder.setContentText(resources.getString(R.string.out_of_cloud_storage_explain));
        // Reposting with the same ID updates the notification silently instead of sounding or
        // vibrating again.
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);


        Intent intent = new Intent(context, AccountStatusActivity.class);
        PendingIntent pI = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pI);
        // The delete intent is an action broadcast to the app's package (implicit broadcasts no
        // longer reach manifest receivers, API 26+); the manifest registers this receiver for it.
        intent = new Intent(ACTION_ON_DISMISS).setPackage(context.getPackageName());
        pI = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent(pI);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(resources.getInteger(R.integer.out_of_store_notification), builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onReceive");
        }

        // A null intent, or any other action, leaves the stored dismissal time unchanged.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_ON_DISMISS.equals(action)) {
            // Uses wall-clock milliseconds, so changing the device clock also shifts how old the
            // recorded dismissal appears.
            ApplicationState.OutOfStorageNotification.setIsDismissed(context,
                    System.currentTimeMillis());
        }
    }

}
