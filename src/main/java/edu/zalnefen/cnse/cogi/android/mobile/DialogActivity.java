package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import edu.zalnefen.cnse.cogi.android.mobile.dialog.SessionTimeoutDialog;

/**
 * Hosts the session timeout dialog in its own activity. The activity finishes on back, cancel or
 * done.
 */
public class DialogActivity extends AppCompatActivity implements
        SessionTimeoutDialog.UserEventHandler {

    public static final String LOG_TAG = "DialogActivity";

    private static final String TAG_TIMEOUT = "timeoutdialog";

    public static final String ACTION_DIALOG_ACTIVITY_STATUS =
            "com.cogi.dialogactivity.status";
    public static final String EXTRA_IS_VISIBLE = "com.cogi.dialogactivity.isvisible";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionTimeoutDialog timeoutDialog = new SessionTimeoutDialog();
        // The tag identifies the timeout dialog in the fragment manager.
        timeoutDialog.show(getSupportFragmentManager(), TAG_TIMEOUT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CogiApplication.onActivityResume(this, true);

        // Broadcast that the dialog activity is visible.
        Intent dialogStatus = new Intent(ACTION_DIALOG_ACTIVITY_STATUS);
        dialogStatus.putExtra(EXTRA_IS_VISIBLE, true);
        // Visibility is broadcast on every resume and paired with false on every pause, so
        // listeners can track whether this activity is showing.
        sendBroadcast(dialogStatus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause never asks for buffering here.
        CogiApplication.onActivityPause(this, false);

        // Broadcast that the dialog activity is hidden.
        Intent dialogStatus = new Intent(ACTION_DIALOG_ACTIVITY_STATUS);
        dialogStatus.putExtra(EXTRA_IS_VISIBLE, false);
        sendBroadcast(dialogStatus);
    }

    /** Turn back button into a Done action. */
    @Override
    public void onBackPressed() {
        finish();
    }

    // Event handlers for the user event interface.

    /** When the user clicks cancel button. */
    @Override
    public void onCancel() {
        finish();
    }

    /** When the user clicks done button. */
    @Override
    public void onDone() {
        finish();
    }
}
