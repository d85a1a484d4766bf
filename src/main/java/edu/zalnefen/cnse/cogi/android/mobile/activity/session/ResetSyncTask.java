package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.SyncStatus;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

/**
 * Resets sync state for one session, then asks for a delayed sync for the session creator's
 * account.
 */
class ResetSyncTask extends AsyncTask<Void, Void, Boolean> {

    public static final String LOG_TAG = "ResetSyncTask";

    /**
     *      the request code to delay the sync
     */
    private static final int SYNC_REQUEST_CODE = 60293;

    /**
     *      the session to reset/resync
     */
    final Session session;

    /**
     *      the app's context to update settings
     */
    final Context context;

    /**
     *      track when the sync is still running
     */
    private boolean isDone = false;

    /**
     *      constructor requiring a session and context
     */
    ResetSyncTask(Session session, Context context) {
        // Both arguments are required, so the background work never checks them for null.
        if (session == null || context == null) {
            throw new IllegalArgumentException();
        }
        this.session = session;
        this.context = context;
    }

    /**
     *      disable sync, reset the sync time for this session, request a delayed sync, then
     *      return true
     * @param params
     * @return true is returned, unless the task was canceled before it got this far
     */
    @Override
    protected Boolean doInBackground(Void ... params) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "ResetSyncTask doInBackground for " + session.getId() + ":" + session.getUuid());
        }
        boolean result = false;
        Account account = null;

        if (!isCancelled()) {
            boolean isAllowed = SyncPreferences.CloudSyncAllowed.isAllowed(context);
            // Cloud sync is turned off for the duration of the reset so no other sync runs against
            // a half-reset session.
            SyncPreferences.CloudSyncAllowed.setIsAllowed(context, false); // prevent any other syncing
            try {
                session.resetSync(context);
                String creator = session.getCreator();
                User user = User.get(context, creator);
                if (user != null && user.hasAccount()) {
                    account = user.getAccount();
                    SyncStatus status = user.getSyncStatus(context);
                    if (status != null) {
                        // The user's stored sync status is updated to match the session's version
                        // time.
                        status.setSessionsUpdated(session.getVersionTime(), 0L);
                        user.setSyncStatusData(context, status);
                    } else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "User, " + creator + ", has no sync status.  session: " + session.getId() + ":" + session.getUuid());
                    }
                } else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "User, " + creator + ", has no account.  session: " + session.getId() + ":" + session.getUuid());
                }
            } finally {
                // Runs even if the reset throws. Sync is re-enabled only if it was allowed before,
                // and result stays false in that case.
                if (isAllowed) {
                    SyncPreferences.CloudSyncAllowed.setIsAllowed(context, true); // restore syncing
                }
                // Marked done before the sync request, so cancel() no longer shows the cancelled
                // message once the reset has run.
                isDone = true;
                if (account != null) {
                    // The resync runs 3000 ms later, and only when the creator has an account.
                    CogiSyncService.requestDelayedSync(context, account, Bundle.EMPTY, 3000L, SYNC_REQUEST_CODE, true);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     *      display success messaging
     * @param success
     */
    @Override
    protected void onPostExecute(Boolean success) {
        // After cancel() has shown its own message, neither the success nor the failure message is
        // shown.
        if (!isCancelled()) {
            if (success) {
                Toast.makeText(context, context.getString(R.string.session_reset_sync_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.session_reset_sync_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     *      show cancel message if the async task was cancelled before returning
     */
    public synchronized void cancel() {
        // The cancel message appears only if the reset had not finished yet. The task is cancelled
        // either way.
        if (!isDone) {
            Toast.makeText(context, context.getString(R.string.session_reset_sync_cancelled), Toast.LENGTH_SHORT).show();
        }
        super.cancel(true);
    }
}
