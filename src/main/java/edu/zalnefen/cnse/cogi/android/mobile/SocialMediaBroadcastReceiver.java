/*
 * Routes social media notification broadcasts by action. For the Facebook and Twitter actions it
 * opens the matching web page, logs an analytics event and stores in preferences that the user
 * liked or followed. For the dismiss action it only records the dismissal. A null intent or any
 * other action does nothing.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SocialMediaPreferences;

/**
 * Broadcast receiver responsible for handling Social Media notification events
 */

public class SocialMediaBroadcastReceiver extends BroadcastReceiver {

    // Actions
    public static final String ACTION_LIKE_COGI_ON_FACEBOOK = "com.cogi.mobile.action.likecogi";
    public static final String ACTION_FOLLOW_COGI_ON_TWITTER = "com.cogi.mobile.action.followcogi";

    // Extras
    public static final String EXTRA_ANALYTICS_LABEL = "com.cogi.mobile.action.socialmedia.label";

    // Urls
    public static final String URL_TWITTER_FOLLOW = "https://twitter.com/intent/follow?screen_name=ExampleApp";
    public static final String URL_FACEBOOK_LIKE = "https://www.facebook.com/ExampleApp";

    public SocialMediaBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            if (ACTION_LIKE_COGI_ON_FACEBOOK.equals(intent.getAction())) {

                // "Unknown" is used only when the extra is absent; an extra present with a null
                // value is passed on as null.
                String analyticsLabel = "Unknown";
                if (intent.hasExtra(EXTRA_ANALYTICS_LABEL)) {
                    analyticsLabel = intent.getStringExtra(EXTRA_ANALYTICS_LABEL);
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(URL_FACEBOOK_LIKE));
                // Receivers have no activity task of their own, so starting an activity from this
                // context needs FLAG_ACTIVITY_NEW_TASK or Android refuses the launch.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The page is opened before logging and saving, so if no app can handle the URL
                // and this call throws, neither the event nor the flag is recorded.
                context.startActivity(i);

                FirebaseAnalyticsWrapper.sendTrackerWithLabel(context, FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.FACEBOOK_LIKE, analyticsLabel);

                SocialMediaPreferences.Facebook.saveFBLiked(context, true);

            } else if (ACTION_FOLLOW_COGI_ON_TWITTER.equals(intent.getAction())) {

                String analyticsLabel = "Unknown";
                if (intent.hasExtra(EXTRA_ANALYTICS_LABEL)) {
                    analyticsLabel = intent.getStringExtra(EXTRA_ANALYTICS_LABEL);
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(URL_TWITTER_FOLLOW));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Same order as the Facebook branch: launch, then log, then save.
                context.startActivity(i);

                FirebaseAnalyticsWrapper.sendTrackerWithLabel(context, FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.TWITTER_FOLLOW, analyticsLabel);

                SocialMediaPreferences.Twitter.saveTwitterIsFollowed(context, true);

            } else if ("com.cogi.mobile.notification.social.action.dismiss".equals(intent.getAction())) {

                // Dismissal opens no page and logs no analytics event; it only updates the
                // notification state in preferences.
                SocialMediaPreferences.Notification.setIsDismissed(context);
            }
        }
    }
}
