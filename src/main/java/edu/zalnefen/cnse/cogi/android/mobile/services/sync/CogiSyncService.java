/*
 * Hosts the single CogiSyncAdapter that the sync framework binds to, and offers static helpers for
 * requesting syncs. requestSync marks the bundle explicit and asks ContentResolver for a sync on
 * the app's authority. requestDelayedSync sets an alarm that later fires
 * CogiSyncBroadcastReceiver, which in turn calls requestSync. The current-user helpers send a
 * broadcast carrying no account.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import edu.zalnefen.cnse.android.util.Log;

public class CogiSyncService extends Service {
    public static final String LOG_TAG = "CogiSyncService";

    public static final String ACTION_REQUEST_SYNC = "com.cogi.mobile.sync.request";

    public static final String EXTRA_ACCOUNT = "com.cogi.mobile.sync.account";

    public static final String EXTRA_EXTRAS = "com.cogi.mobile.sync.extras";

    /**
     * Equals 1,800,000 ms.
     */
    public static final long DELAY_SYNC_AFTER_FAILURE = 30 * 60 * 1000; // 30 minutes.

    /**
     * Used as the requestCode of requestDelayedSync. PendingIntents are not matched by their
     * extras, so distinct codes keep one kind of delayed sync from matching another.
     */
    public static final int REQUEST_CODE_SYNC_AFTER_FAILURE = 429;

    public static final int REQUEST_CODE_PULL_SESSIONS = 430;

    /**
     * Static and created lazily under the lock, so every service instance hands out the same
     * adapter binder.
     */
    private static CogiSyncAdapter syncAdapter;

    private static final Object syncAdapterLock = new Object();

    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new CogiSyncAdapter(this, true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter exists by this point.
        return syncAdapter.getSyncAdapterBinder();
    }

    public static void requestSyncCurrentUser(Context context) {
        context.sendBroadcast(new Intent("com.cogi.service.action.requestsync"));
    }

    public static void requestSyncCurrentUser(Context context, Bundle extras) {
        Intent intent = new Intent("com.cogi.service.action.requestsync");
        // The extras travel inside the broadcast under their own key, not as intent extras of the
        // sync.
        intent.putExtra("com.cogi.service.extras.syncextras", extras);
        context.sendBroadcast(intent);
    }

    public static void requestSync(Account account, Bundle extras) {
        requestSync(account, extras, false);
    }

    /**
     * The caller's non-empty bundle is modified in place: the explicit flag, and possibly the
     * force flag, are added to it.
     */
    public static void requestSync(Account account, Bundle extras, boolean force) {
        if (account != null) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "requestSync for " + account.name + ", bundle: " + extras);
            }

            // Bundle does not override equals, so only the shared Bundle.EMPTY instance matches
            // here. That instance cannot take new entries, so it is replaced; any other empty
            // bundle is kept and filled.
            if (extras == null || extras.equals(Bundle.EMPTY)) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "  new bundle created to request sync explicitly.");
                }

                extras = new Bundle();
            }
            extras.putBoolean(CogiSyncAdapter.EXTRA_SYNC_REQUEST_IS_EXPLICIT, true);


            // setting the "force" flag to true indicates that you are explicitly requesting an immediate sync,
            // overriding the system settings. This is what happens when you sync using the "Sync" button
            // in the Settings | Accounts screen.
            // if you request immediate sync using this technique, be sure to do so sparingly.
            // Be sure to do so only when there are operations the user cannot live without.
            if (force) {
                extras.putBoolean("force", true);
            }

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "requesting sync for " + account.name + ", bundle: " + extras);
            }

            // This authority must match the one checked in CogiSyncAdapter.isSyncable.
            ContentResolver.requestSync(account, "edu.zalnefen.cnse.android.cogi", extras);
        } else {
            Log.w(LOG_TAG, "requestSync called with null account.  extras: " + extras);
        }
    }

    /**
     * The delay is measured on elapsed realtime, so changes to the wall clock do not move it.
     * wakeUp selects whether the alarm may wake a sleeping device.
     */
    public static void requestDelayedSync(Context context, Account account, Bundle extras, long waitTimeMilliseconds, int requestCode, boolean wakeUp) {
        if (context != null && account != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                Intent intent = new Intent(ACTION_REQUEST_SYNC);
                // Explicit, since implicit broadcasts no longer reach manifest receivers (API 26+).
                intent.setClass(context, CogiSyncBroadcastReceiver.class);
                intent.putExtra(EXTRA_ACCOUNT, account);
                intent.putExtra(EXTRA_EXTRAS, extras);

                // FLAG_ONE_SHOT lets the PendingIntent be sent only once. FLAG_IMMUTABLE keeps the
                // receiver from altering the account and extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null) {
                    int alarmType = wakeUp ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
                    // Example: elapsed 5,000,000 plus a 1,800,000 ms wait fires at 6,800,000.
                    long actualTime = SystemClock.elapsedRealtime() + waitTimeMilliseconds;
                    // set() may deliver the alarm later than requested. It replaces an earlier
                    // alarm that uses a matching PendingIntent.
                    alarmManager.set(alarmType, actualTime, pendingIntent);
                } else {
                    Log.w(LOG_TAG, "No pendingIntent operation created for requestFutureSync.");
                }
            } else {
                Log.w(LOG_TAG, "alarmManager is null in requestDelayedSync");
            }
        } else {
            Log.w(LOG_TAG, "requestDelayedSync called with null account or context.");
        }
    }
}
