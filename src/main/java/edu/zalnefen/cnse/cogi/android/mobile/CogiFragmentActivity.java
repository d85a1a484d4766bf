/*
 * Base activity like CogiActivity, with result routing through ActivityStarter.Impl and visibility
 * reporting to CogiApplication. It adds a CogiActivityAlertManager that shows the buffering-failed
 * alert while this activity is resumed. Unlike CogiActivity, every resume requests buffering.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

public abstract class CogiFragmentActivity extends AppCompatActivity implements ActivityStarter {

    private final Impl starter = new Impl(this);

    private final CogiActivityAlertManager alertManager = new CogiActivityAlertManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subclasses that return false from shouldLockToPortraitOnSmallScreens keep the system's
        // default orientation handling.
        if (shouldLockToPortraitOnSmallScreens()) {
            try {
                if (getResources().getBoolean(R.bool.portrait_only)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            } catch (IllegalStateException e) {
                Log.e("ssg_log", e.toString());
                FirebaseAnalyticsWrapper.logException(this, e, false);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode, ActivityStarterHandler handler) {
        starter.startActivityForResult(i, requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        starter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        alertManager.onResume();
        // Always true here, so every resume broadcasts a buffer request with visible set to true.
        CogiApplication.onActivityResume(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver that the matching onResume call registered.
        alertManager.onPause();
        CogiApplication.onActivityPause(this, bufferingRequiredOnPause());
    }

    protected boolean bufferingRequiredOnPause() {
        return false;
    }

    protected boolean shouldLockToPortraitOnSmallScreens() {
        return true;
    }

}
