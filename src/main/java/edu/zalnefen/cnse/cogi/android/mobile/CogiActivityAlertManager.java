/*
 * Receives the audio buffering-failed broadcast while its activity is in the foreground and shows
 * an alert dialog for it. The owning activity must call onResume and onPause from its own matching
 * callbacks. The isRegistered flag keeps those calls paired, so the receiver is registered at most
 * once and is unregistered only when it is registered.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;

public class CogiActivityAlertManager extends BroadcastReceiver {

    private boolean isRegistered = false;

    private final FragmentActivity activity;

    public CogiActivityAlertManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public synchronized void onResume() {
        // The guard also stops a second onResume from registering the same receiver twice.
        if (!isRegistered) {
            isRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cogi.service.broadcast.audio.bufferingfailed");
            // Not exported: the alert is sent by this app's service only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Below Android 13 the registration accepts only senders holding
                // CogiService.RECEIVER_PERMISSION.
                activity.registerReceiver(this, filter, CogiService.RECEIVER_PERMISSION, null);
            }
        }
    }

    public synchronized void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag check prevents that when a pause comes without a prior resume.
        if (isRegistered) {
            isRegistered = false;
            activity.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // The action is checked again here, so any other intent delivered to this receiver is
        // ignored.
        if (intent != null && "com.cogi.service.broadcast.audio.bufferingfailed".equals(intent.getAction())) {

            // bring up an alert dialog to indicate the recording just failed

            Resources r = activity.getResources();
            CogiAlertDialog dialog = new CogiAlertDialog();
            dialog.setTitle(r.getString(R.string.notification_audio_record_failed_title));
            dialog.setMessage(r.getString(R.string.notification_audio_record_failed_text));
            // this will close the message dialog
            dialog.setPositiveButton(r.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            // Shown through the activity's fragment manager under the tag audiobufferingfailed.
            dialog.show(activity.getSupportFragmentManager(), "audiobufferingfailed");
        }
    }
}
