/*
 * Uses a notification to prompt the user to like or follow the app on social media, with action
 * buttons that broadcast like and follow requests to the app's own package. shouldPostNotification
 * decides from the session count and preference state whether to post. postNotification records a
 * dismissal in SocialMediaPreferences and then shows the notification, and clearNotification
 * removes it by the same resource ID. Tapping the body opens SplashActivity, and swiping the
 * notification away broadcasts ACTION_DISMISS.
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

import edu.zalnefen.cnse.cogi.android.mobile.SplashActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SocialMediaPreferences;

public class SocialMediaNotification {

    static final int MIN_SESSIONS_TO_POST_NOTIFICATIONS = 10;

    public static final String ACTION_DISMISS = "com.cogi.mobile.notification.social.action.dismiss";

    /**
     * All four conditions must hold, and they are checked left to right, so with fewer than ten
     * sessions no preference is read. Example: 12 sessions, no recent dismissal, and neither
     * followed nor liked gives true; 9 sessions gives false whatever the preferences say.
     */
    public static boolean shouldPostNotification(Context context, int appSessionCount) {
        return appSessionCount >= MIN_SESSIONS_TO_POST_NOTIFICATIONS
                && !SocialMediaPreferences.Notification.isRecentlyDismissed(context)
                && !SocialMediaPreferences.Twitter.isTwitterFollowed(context)
                && !SocialMediaPreferences.Facebook.isFBLiked(context);
    }

    public static void postNotification(Context context) {
        // Sets the dismissal state at posting time; this is the same state that
        // shouldPostNotification reads through isRecentlyDismissed.
        SocialMediaPreferences.Notification.setIsDismissed(context);
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context);
        Resources resources = context.getResources();

        Intent intent = new Intent(context, SplashActivity.class);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        builder.setSmallIcon(R.drawable.ic_notification_warn);

        builder.setContentTitle(resources.getString(R.string.like_us));
        builder.setContentText(resources.getString(R.string.social_media_notification_text));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(resources.getString(R.string.social_media_notification_text)));
        builder.setTicker(resources.getString(R.string.social_media_notification_text));

        // Priority takes effect below API 26; from API 26 the channel importance set in
        // NotificationHelper applies instead.
        builder.setPriority(Notification.PRIORITY_MAX);
        // The pattern alternates off and on durations in milliseconds: no initial wait, then three
        // 100 ms pulses separated by 100 ms pauses.
        builder.setVibrate(new long[] {0L, 100L, 100L, 100L, 100L, 100L});

        intent = new Intent("com.cogi.mobile.action.likecogi").setPackage(context.getPackageName());
        intent.putExtra("com.cogi.mobile.action.socialmedia.label", "Notification");
        // Both action broadcasts use request code 0, but their different actions keep the two
        // pending intents distinct.
        PendingIntent pI = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(R.drawable.ic_facebook, resources.getString(R.string.like_us), pI);

        intent = new Intent("com.cogi.mobile.action.followcogi").setPackage(context.getPackageName());
        intent.putExtra("com.cogi.mobile.action.socialmedia.label", "Notification");
        pI = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(R.drawable.ic_twitter, resources.getString(R.string.follow_us), pI);

        // A swipe-away sends ACTION_DISMISS. The notification ID must match the one in
        // clearNotification. Like all three broadcasts here, it names the app's package, since
        // implicit broadcasts no longer reach manifest receivers (API 26+).
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent(ACTION_DISMISS).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(resources.getInteger(R.integer.social_media_notification), builder.build());
    }

    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(context.getResources().getInteger(R.integer.social_media_notification));
    }
}
