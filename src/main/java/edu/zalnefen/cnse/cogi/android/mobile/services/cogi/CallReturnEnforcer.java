/*
 * Three seconds after being scheduled, checks whether any app activity is visible and, if none is,
 * acts on the user's call preference: nothing for PHONE, opening the snapshot screen for RETURN,
 * and opening a dialog that asks the user for any other value. The task runs once on its own Timer
 * thread and starts activities from the stored Context.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.content.Context;
import android.content.Intent;

import edu.zalnefen.cnse.cogi.android.mobile.CallActionDialog;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CallPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class CallReturnEnforcer extends TimerTask {

    private static final long TIME_SWITCH_BACK = 3000L;

    private final Context context;
    private final Timer timer = new Timer();

    public CallReturnEnforcer(Context context) {
        this.context = context;
    }

    public void schedule() {
        // A TimerTask can be scheduled only once, so calling this twice on the same instance makes
        // Timer throw IllegalStateException; each check needs a new enforcer.
        timer.schedule(this, TIME_SWITCH_BACK);
    }

    @Override
    public void run() {
        // If a Cogi activity is already visible, nothing is shown, whatever the preference.
        if (!CogiApplication.isActivityVisible()) {
            CallPreferences.CogiManaged.Value callsValue = CallPreferences.CogiManaged.get(context);
            switch (callsValue) {
                case PHONE:
                    // Nothing to do
                    break;
                case RETURN:
                    goToCogi();
                    break;
                default:
                    /* Any other preference: ask the user whether to return to Cogi. */
                    askToGoToCogi();
                    break;
            }
        }
    }

    private void goToCogi() {
        Intent intent = new Intent(context, SnapshotActivity.class);
        // NEW_TASK is needed because the stored Context need not be an activity, and this code
        // runs on the Timer thread.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void askToGoToCogi() {
        Intent intent = new Intent(context, CallActionDialog.class);
        intent.putExtra("com.cogi.CallActionDialog.type", 2);
        // CLEAR_TOP brings an existing dialog in the task forward instead of stacking a second one
        // on top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
