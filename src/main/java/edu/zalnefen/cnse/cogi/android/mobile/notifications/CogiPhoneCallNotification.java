/*
 * Shows and removes a single high-priority notification whose tap opens SnapshotActivity. post and
 * clear address it by the same ID, read from the cogi_call_notification integer resource. As a
 * result, clear removes what post shows, and a repeated post replaces the earlier notification
 * rather than adding a second one.
 */
package edu.zalnefen.cnse.cogi.android.mobile.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;

public class CogiPhoneCallNotification {

    public static void post(Context context) {
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context);
        Resources resources = context.getResources();
        builder.setSmallIcon(R.drawable.ic_notification_standard);
        builder.setContentTitle(resources.getString(R.string.call_notification_title));
        builder.setContentText(resources.getString(R.string.call_notification_text));
        builder.setPriority(Notification.PRIORITY_MAX);
        Intent intent = new Intent(context, SnapshotActivity.class);
        // FLAG_IMMUTABLE sets the pending intent's mutability explicitly, which Android requires
        // from API 31 onward.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(resources.getInteger(R.integer.cogi_call_notification), builder.build());
    }

    /**
     * Cancelling is harmless when nothing with this ID is currently showing.
     */
    public static void clear(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(context.getResources().getInteger(R.integer.cogi_call_notification));
    }

}
