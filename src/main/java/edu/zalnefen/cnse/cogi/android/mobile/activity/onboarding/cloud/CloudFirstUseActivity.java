package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PagerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudSynchronizer;

/**
 * Shown to users of the Cloud feature who haven't opted-in yet.
 *
 * Invoke the {@link #showIfAppropriate(Activity, User)} function to show this activity. It will take responsibility for determining
 * if the user requires it (ie. they already opted-in, or they're not Cloud, we should keep nagging them in the config of an agreed upon
 * time interval, etc).
 */
public class CloudFirstUseActivity extends PagerActivity {

    private static final String LOG_TAG = "CloudFirstUse";
    /**
     * Process-wide guard against starting this activity twice before the first instance is
     * created. It is set when launching and cleared in onCreate, so it stays true if the launched
     * activity never gets created.
     */
    private static boolean isShowing;

    /**
     * Call this to show the activity, it will abort on its own if it's not appropriate to show.
     * @param activity Calling activity
     * @param user Currently logged in user
     */
    public static void showIfAppropriate(Activity activity, User user) {
        // Shows only when all of these hold: no launch is pending, there is a user with the CLOUD
        // feature, cloud sync is not yet allowed, and enough time has passed since the last in-app
        // request. The null check must come before hasFeature.
        if (!isShowing && user != null && user.hasFeature(activity, "CLOUD") &&
                !SyncPreferences.CloudSyncAllowed.isAllowed(activity) &&
                SyncPreferences.CloudSyncAllowedRequest.hasBeenLongEnough(activity, System.currentTimeMillis(), true)) {
            isShowing = true;
            activity.startActivity(new Intent(activity, CloudFirstUseActivity.class));
            // Slides this screen up; 0 means the calling activity gets no exit animation.
            activity.overridePendingTransition(R.anim.slide_up_in, 0);
        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Won't show cloud first use:\n" +
                    " has cloud: " + (user != null ? user.hasFeature(activity, "CLOUD") : "null user") + "\n" +
                    " isAllowed: " + SyncPreferences.CloudSyncAllowed.isAllowed(activity) + "\n" +
                    " Time since last request: " +
                    (System.currentTimeMillis() - SyncPreferences.CloudSyncAllowedRequest.getTimeInAppRequest(activity)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the pending-launch flag once this screen exists, so later calls can show it
        // again.
        isShowing = false;
        // Wi-Fi-only sync is switched on every time this screen opens. The fragment's checkbox may
        // change it afterwards.
        SyncPreferences.WifiOnly.set(this, true);
    }

    @Override
    protected PagerActivityAdapter createAdapter(FragmentManager fragmentManager) {
        return new CloudOnboardingViewAdapter(fragmentManager);
    }

    @Override
    protected void onClickClose() {
        // Closing counts as declining for now. Recording the time makes hasBeenLongEnough wait a
        // full interval from this moment before showing the screen again.
        SyncPreferences.CloudSyncAllowedRequest.setTimeInAppRequest(this, System.currentTimeMillis());
        CloudSynchronizer.clearSyncNotAllowedNotification(this);
        super.onClickClose();
    }

    @Override
    protected int getFirstPageBackgroundResId() {
        return R.drawable.background_cloud_blurred;
    }

    @Override
    protected int getSubsequentPageBackgroundResId() {
        return R.drawable.background_cloud_blurred;
    }

    /**
     * Single-page adapter. getItem returns null for any position other than 0, so getCount must
     * stay 1.
     */
    private class CloudOnboardingViewAdapter extends PagerActivityAdapter {

        CloudOnboardingViewAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new CloudFirstUseFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
