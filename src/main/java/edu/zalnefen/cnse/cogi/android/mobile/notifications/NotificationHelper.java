/*
 * Supplies the notification builders that every notification class in this package starts from. On
 * API 26 and later each builder is bound to a shared low-importance channel; below API 26 it has
 * no channel.
 */
package edu.zalnefen.cnse.cogi.android.mobile.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    private static String NOTIFICATION_CHANNEL_ID = "com.cogi.mobile";
    private static String NOTIFICATION_CHANNEL_NAME = "General";

    public static NotificationCompat.Builder createBuilder(Context context) {
        //Prepare notification channel
         if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
             NotificationManager notificationManager =
                     (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
             if (notificationManager != null) {
                 // This runs on every builder request, and creating a channel whose ID already
                 // exists doesn't reset it. Repeated calls therefore don't undo changes the user
                 // made to the channel.
                 notificationManager.createNotificationChannel(notificationChannel);
             }
            return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        }
        else {
            return new NotificationCompat.Builder(context);
        }
    }
}
