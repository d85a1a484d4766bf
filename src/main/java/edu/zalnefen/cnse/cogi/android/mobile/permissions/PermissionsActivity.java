/*
 * A screen that asks for the default permission set and then returns control to the activity that
 * started it for a result. onCreate keeps the caller's CALLING_METHOD extra. The button runs
 * setupPermissions, which either finishes at once when all permissions are held or launches the
 * system request; the answer to that request also finishes the activity. closeActivity returns
 * RESULT_OK with the saved extra echoed back.
 */
package edu.zalnefen.cnse.cogi.android.mobile.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.CogiCrashManagerListener;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

import net.hockeyapp.android.CrashManager;

public class PermissionsActivity extends CogiActivity {
    public static final String LOG_TAG = "PermissionsActivity";
    /**
     * Stays empty when the starting intent lacks the extra, and is then returned empty.
     */
    private String previousMethod = "";
    /**
     * Static and set by onResume and onPause, so it reflects the last instance to resume or pause,
     * not any particular one.
     */
    private static boolean isVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate");
        }

        Intent intent = getIntent();
        if(intent != null) {
            if(intent.hasExtra(PermissionsHelper.CALLING_METHOD)) {
                previousMethod = intent.getStringExtra(PermissionsHelper.CALLING_METHOD);
            }
        }

        setContentView(R.layout.activity_permissions);
        Button button = findViewById(R.id.permissions_button);
        button.setOnClickListener(v -> {
            if(!setupPermissions()) {
                closeActivity();
            }
        });
    }

    public static boolean getIsVisible() {
        return isVisible;
    }

    private void closeActivity() {
        Intent intent = new Intent(PermissionsActivity.this, PermissionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(PermissionsHelper.CALLING_METHOD, previousMethod);
        // The intent only carries the extra back as result data and is never started. RESULT_OK is
        // set whether or not the permissions were granted.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onResume()");
        }
        super.onResume();
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, LOG_TAG);
        isVisible = true;
        checkForCrashes();
    }

    @Override
    protected void onPause() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPause()");
        }
        super.onPause();
        isVisible = false;
    }

    private void checkForCrashes() {
        try {
            // Registers crash reporting on each resume, using the app identifier from the manifest
            // meta-data. A failed lookup of the app's own package is rethrown as an unchecked
            // exception.
            CrashManager.register(this, this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(("net.hockeyapp.android.appIdentifier")), new CogiCrashManagerListener());
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == PermissionsHelper.SETTINGS_REQUEST) {
            // On return from the system settings page the set is rechecked. If something is still
            // missing, the system request is shown again, and its answer closes the activity.
            setupPermissions();
        }
    }

    protected boolean setupPermissions() {
        //First, check if we have all the permissions in the list.
        boolean hasPermissions
                = PermissionsHelper.haveAllDefaultPermissions(this);

        if (hasPermissions) {
            return false;
        }

        ActivityCompat.requestPermissions(this, PermissionsHelper.DEFAULT_PERMS, PermissionsHelper.ALL_PERMISSIONS_REQUEST_CODE);

        // Wait for the results.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Closes for any request code and any outcome, so the caller has to check the permissions
        // again itself.
        closeActivity();
    }
}
