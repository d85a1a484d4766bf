/*
 * Listens for the system broadcast that the device's accounts changed and forwards it to
 * CogiService as a start request with the checkuser action, leaving all handling of the change to
 * that service.
 */
package edu.zalnefen.cnse.cogi.android.mobile.account;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;

public class CogiAccountBroadcastReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = "CogiActBrdcstRcvr";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Any other action delivered here is ignored.
        if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
            final Intent cogiSvcIntent = new Intent(context, CogiService.class);
            cogiSvcIntent.setAction("com.cogi.service.action.checkuser");
            context.startService(cogiSvcIntent);
        }
    }
}
