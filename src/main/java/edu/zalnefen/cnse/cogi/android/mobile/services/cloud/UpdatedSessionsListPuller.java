/*
 * Polls the cloud back-end for sessions changed since the last recorded server time, marks
 * matching local sessions as having cloud updates, and creates local sessions for unknown ids.
 * call() gets a token through UserDataTask.getAuthToken, fetches the list with CloudProxy, walks
 * the ids, then advances the stored sync status only when every id was handled. Once a token is
 * obtained, the finally block schedules the next poll: an hour after a clean pass, ten seconds
 * after any error or exception. Any change found also triggers an immediate sync.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.content.Context;
import android.os.Bundle;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.SyncStatus;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.UpdatedSessionsList;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.Arrays;

/**
 * Checks, by pulling from the cloud back-end, for the list of lectures
 * that have been modified server-side since the last time this was checked.
 * Any changes are marked on the appropriate local lecture versions (i.e.
 * lectures being tracked but with matching uuids).
 */
class UpdatedSessionsListPuller extends UserDataTask<Void> {
    /**
     * Time interval we want to request one auto-sync after the last success.
     */
    static final long AUTO_SESSIONS_UPDATE_TIME = 1000L * 60L * 60L;
    /**
     * Amount of time to wait before trying to request again, in the case of a
     * failure.
     */
    static final long MIN_SESSIONS_UPDATE_TIME = 10L * 1000L;

    /**
     * Tag for logging.
     */
    public static final String LOG_TAG = "UpdatedSessionsPuller";

    /**
     * Construct task to pull updated lectures list.
     * @param context context
     * @param user the user whose data we're pulling
     */
    UpdatedSessionsListPuller(Context context, User user) {
        // The tag is handed to UserDataTask so getAuthToken logs under this class's tag.
        super(context, user, LOG_TAG);
    }

    @Override
    public Void call() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "call()");
        }
        // A null token ends the call without scheduling another poll, because the scheduling
        // finally block sits inside this check.
        String authToken = getAuthToken();
        if (authToken != null) {
            // Starts at the short retry delay so an uncaught runtime exception still reaches the
            // finally block with the ten-second value.
            long nextUpdateDelay = MIN_SESSIONS_UPDATE_TIME;
            try {
                SyncStatus syncStatus = user.getSyncStatus(context);
                CloudProxy proxy = new CloudProxy(context);
                // Asks only for changes after the server time stored by the last clean pass, so
                // the back-end's clock, not the device's, bounds the window.
                UpdatedSessionsList updatedLectures = proxy.getUpdatedSessions(authToken, syncStatus.getLastSessionsUpdateServerTime());
                // Taken right after the response so it is stored alongside the server time that
                // response reported.
                long localTime = System.currentTimeMillis();
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Got updated sessions: " + Arrays.toString(updatedLectures.getSessionUuids()));
                }
                boolean changesMade = false;
                boolean foundErrors = false;
                // Each id is either an existing local session, which is flagged, or an unknown
                // one, which is created in the user's current notebook.
                for (String uuid : updatedLectures.getSessionUuids()) {
                    Session local = Session.get(context, uuid);
                    if (local != null) {
                        // markHasUpdatesInCloud returns the resulting state; only UPDATES_IN_CLOUD
                        // counts as a change, and a session left in any other state adds nothing.
                        Session.SyncState sessionState = local.markHasUpdatesInCloud(context);
                        if (sessionState == Session.SyncState.UPDATES_IN_CLOUD) {
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Marked session, " + uuid + ", as having updates in the cloud.");
                            }
                            changesMade = true;
                        }
                        changesMade |= (sessionState == Session.SyncState.UPDATES_IN_CLOUD);
                    } else {
                        // Add this lecture.
                        Session newSession = user.getCurrentNotebook(context).newSessionFromCloud(context, uuid);
                        // A null result means the session could not be created; it is recorded as
                        // an error so the stored server time stays put and the next poll asks
                        // again from the same point.
                        if (newSession != null) {
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Marked session, " + newSession + ", as being new in the cloud.");
                            }
                            changesMade = true;
                        } else {
                            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                Log.w(LOG_TAG, "Failed to create new session from cloud with uuid, " + uuid);
                            }
                            // Don't consider this to have been successful.
                            foundErrors = true;
                        }
                    }
                }
                // Only a pass with no errors advances the stored server time; for example one
                // failed creation among five ids leaves it unchanged and retries in 10 s (10 ×
                // 1000 ms) instead of 1 h (1000 × 60 × 60 = 3,600,000 ms).
                if (!foundErrors) {
                    // Status is read again rather than reusing the copy from before the loop, so
                    // the write starts from what is stored now.
                    syncStatus = user.getSyncStatus(context);
                    syncStatus.setSessionsUpdated(updatedLectures.getServerCurrentTime(), localTime);
                    user.setSyncStatusData(context, syncStatus);
                    nextUpdateDelay = AUTO_SESSIONS_UPDATE_TIME;
                } else {
                    nextUpdateDelay = MIN_SESSIONS_UPDATE_TIME;
                }
                // Changes get an immediate sync request on top of the delayed poll scheduled in
                // finally.
                if (changesMade) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Changes found, will request sync.");
                    }
                    CogiSyncService.requestSync(user.getAccount(), Bundle.EMPTY, true);
                }
            } catch (NoNetworkException e) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "NoNetwork when trying to pull session updates for user, " + user.getName());
                }
                nextUpdateDelay = MIN_SESSIONS_UPDATE_TIME;
            } catch (NetworkSignOnException e) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "NetworkSign-On when trying to pull session updates for user, " + user.getName());
                }
                CogiAuthenticatorService.notifyOfNetworkSignOnDetected(context);
                nextUpdateDelay = MIN_SESSIONS_UPDATE_TIME;
            } catch (UnauthorizedException e) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "UnauthorizedException when trying to pull session updates for user, " + user.getName());
                }
                // The rejected token is invalidated, and the next poll stays at the short delay.
                CogiAuthenticatorService.invalidateAuthToken(context, authToken);
                nextUpdateDelay = MIN_SESSIONS_UPDATE_TIME;
            } catch (ConnectionException e) {
                nextUpdateDelay = MIN_SESSIONS_UPDATE_TIME;
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "ConnectionException when trying to pull session updates for user, " + user.getName(), e);
                }
            } finally {
                // Runs on success, caught errors and runtime exceptions alike, always under the
                // same request code REQUEST_CODE_PULL_SESSIONS.
                CogiSyncService.requestDelayedSync(context, user.getAccount(), Bundle.EMPTY, nextUpdateDelay, CogiSyncService.REQUEST_CODE_PULL_SESSIONS, false);
            }
        }
        return null;
    }
}
