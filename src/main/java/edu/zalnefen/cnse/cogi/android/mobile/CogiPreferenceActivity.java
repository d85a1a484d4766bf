package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.cogi.mobile.R;

/** An abstract class for all Cogi PreferenceActivities.
 * Contains common/repeated logic. */
public abstract class CogiPreferenceActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set a portrait orientation lock if required.
        if(getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        // The orientation is requested before super.onCreate so it is already in place when the
        // base class sets up the activity.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CogiApplication.onActivityResume(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Resume always passes true. Subclasses override bufferingRequiredOnPause to change only
        // the flag passed on pause.
        CogiApplication.onActivityPause(this, bufferingRequiredOnPause());
    }

    /** Returns true if buffering is required when this activity is paused. */
    protected boolean bufferingRequiredOnPause() {
        // By default buffering isn't required.
        return false;
    }
}
