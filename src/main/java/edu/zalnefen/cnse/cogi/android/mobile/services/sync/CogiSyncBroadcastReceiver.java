/*
 * Turns two broadcasts into sync requests: the alarm set by CogiSyncService.requestDelayedSync,
 * and Wi-Fi network state changes once the network is connected. A request carrying an account is
 * passed to requestSync with its saved extras; without an account, a current-user sync is
 * requested.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import edu.zalnefen.cnse.android.util.Log;

public class CogiSyncBroadcastReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, as is a Wi-Fi broadcast without network info.
        boolean syncRequested = intent != null &&
                    (CogiSyncService.ACTION_REQUEST_SYNC.equals(intent.getAction()) ||
                    ((WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) &&
                            intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO))));

        // A wifi state change only triggers a sync once the network is connected.
        if (syncRequested && !CogiSyncService.ACTION_REQUEST_SYNC.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            syncRequested = info != null && info.isConnected();
        }

        if (syncRequested) {
            // The system's Wi-Fi broadcast does not carry this app-defined key, so Wi-Fi triggers
            // take the current-user path.
            Account account = intent.getParcelableExtra(CogiSyncService.EXTRA_ACCOUNT);
            if (account != null) {
                if (Log.isLoggable(CogiSyncService.LOG_TAG, Log.INFO)) {
                    Log.i(CogiSyncService.LOG_TAG, "Received delayed sync request for " + account.name);
                }

                Bundle extras = intent.hasExtra(CogiSyncService.EXTRA_EXTRAS) ?
                        (Bundle) intent.getParcelableExtra(CogiSyncService.EXTRA_EXTRAS) :
                        null;
                // requestSync then adds the explicit flag, so alarm-driven syncs bypass the
                // adapter's 15-minute throttle.
                extras = extras == null ? new Bundle() : extras;
                CogiSyncService.requestSync(account, extras);
            } else {
                // if an account isn't specified, then request a sync for the current user.
                CogiSyncService.requestSyncCurrentUser(context);
            }
        }
    }
}
