/*
 * A full-screen gate that asks for every permission in PermissionsHelper.DANGEROUS_PERMS and
 * finishes with RESULT_OK once all of them are granted. A button press, or a return from the
 * system settings page, calls setupPermissions. onRequestPermissionsResult then either closes the
 * screen or shows a non-cancelable dialog that leads to another request or to the app settings
 * page. The calling-method extra received at start is handed back in the result, and a static flag
 * records whether an instance is in the foreground.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.GoogleAnalytics;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;

import net.hockeyapp.android.CrashManager;

public class PermissionsActivity extends CogiActivity {

    public static final String LOG_TAG = "PermissionsActivity";
    /**
     * This field is static, so all instances share it. onResume sets it true and onPause sets it
     * false, and other code reads it through getIsVisible.
     */
    private static boolean isVisible = false;

    /**
     * Holds the tag from the launching intent, or stays empty if the intent has none.
     * closeActivity returns it unchanged in the result intent.
     */
    private String previousMethod = "";
    /**
     * These request codes route results: this one goes to onRequestPermissionsResult, and
     * SETTINGS_REQUEST goes to onActivityResult.
     */
    public final int ALL_PERMISSIONS_REQUEST_CODE = 22522;
    public final int SETTINGS_REQUEST = 22523;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 3 = debug log level
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onCreate");

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(PermissionsHelper.CALLING_METHOD)) {
            previousMethod = intent.getStringExtra(PermissionsHelper.CALLING_METHOD);
        }


        setContentView(R.layout.activity_permissions);

        Button permissionsButton = (Button) findViewById(R.id.permissions_button);
        permissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setupPermissions returns false when nothing is missing, so a press with every
                // permission already granted closes the screen at once.
                if (!setupPermissions()) {
                    closeActivity();
                }
            }
        });

    }

    public static boolean getIsVisible() {
        return isVisible;
    }

    /**
     * Reports success with RESULT_OK and the original calling-method extra, then finishes.
     */
    private void closeActivity() {
        Intent intent = new Intent(this, PermissionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(PermissionsHelper.CALLING_METHOD, previousMethod);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onResume()");
        super.onResume();
        GoogleAnalytics.sendTrackerWithScreen(this, "PermissionsActivity");
        isVisible = true;
        checkForCrashes();
    }

    @Override
    protected void onPause() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onPause()");
        super.onPause();
        isVisible = false;
    }

    private void checkForCrashes() {
        try {
            // Reads the crash-reporting app identifier from this app's own manifest metadata. A
            // failed package lookup is rethrown unchecked.
            CrashManager.register(this, getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData
                    .getString("net.hockeyapp.android.appIdentifier"), new CogiCrashManagerListener());
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the app settings page requests whatever is still missing. The result
        // code is ignored, since only the current permission state matters.
        if (requestCode == SETTINGS_REQUEST) {
            setupPermissions();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ALL_PERMISSIONS_REQUEST_CODE: {
                if (grantResults.length > 0) {
                    // Scans results in order and acts only on the first denial. Each denial branch
                    // returns, so closeActivity runs only when every entry was granted.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                // User has chosen "never again show this dialog"
                                // Informs user that unless they go to settings and change that setting, cogi won't work
                                CogiAlertDialog dialog = new CogiAlertDialog();
                                dialog.setMessage(getString(R.string.permissions_setup_settings));
                                // Not cancelable, so the user can leave this dialog only through
                                // its button.
                                dialog.setCancelable(false);
                                dialog.setNegativeButton(getString(R.string.permissions_setup_settings_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // send user to app settings page
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", PermissionsActivity.this.getPackageName(), null);
                                        intent.setData(uri);
                                        // Started for a result, so coming back lands in
                                        // onActivityResult and triggers another request.
                                        startActivityForResult(intent, SETTINGS_REQUEST);
                                    }
                                });
                                dialog.showAllowingStateLoss(getSupportFragmentManager(), "permissionswarning");
                                return;
                            }
                            else {
                                //False if the user selected deny but not never again
                                CogiAlertDialog dialog = new CogiAlertDialog();
                                dialog.setMessage(getString(R.string.permissions_setup_warning));
                                dialog.setCancelable(false);
                                dialog.setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Asks again at once, so a plain denial keeps looping
                                        // until the user grants the permission or chooses never to
                                        // be asked again.
                                        setupPermissions();
                                        dialog.dismiss();
                                    }
                                });
                                // Skipped while the activity is finishing, which leaves no dialog
                                // and makes no new request.
                                if (!this.isFinishing()){
                                    dialog.showAllowingStateLoss(getSupportFragmentManager(), "permissionswarning");
                                }
                                return;
                            }
                        }
                    }
                    //All permissions granted
                    closeActivity();
                }
                else {
                    //No results returned; request the permissions again
                    setupPermissions();
                }

            }
        }
    }

    /**
     * Returns true when a request was made and its outcome will arrive in
     * onRequestPermissionsResult. Returns false when all eight permissions are already held and
     * nothing was asked.
     */
    private boolean setupPermissions() {
        if(!PermissionsHelper.haveAllPermissions(this)) {
            ActivityCompat.requestPermissions(this, PermissionsHelper.DANGEROUS_PERMS, ALL_PERMISSIONS_REQUEST_CODE);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }
}
