/*
 * Pushes one local session to the cloud service as a Callable task and schedules a delayed retry
 * sync whenever the push does not complete. It gets the user's auth token first, then loads the
 * session only if Session.getToSynchronize returns it, and sends it through CloudProxy wrapped in
 * a SessionTranslator. A non-null version code returned by the server is the single success
 * signal: it is stored on the session and is the only path that clears syncLaterForError. Token
 * failures, a missing session and every push error leave the flag set, so the account gets a
 * failure-delayed sync request before call returns.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.SessionTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.IOException;
import java.util.concurrent.Callable;

class SessionPusher implements Callable<Void> {
    public static final String LOG_TAG = "SessionPusher";
    private final User user;
    /**
     * Local session id handed to Session.getToSynchronize; also used in log messages when no
     * Session object is available.
     */
    private final int sessionId;
    private  Context context;

    SessionPusher (Context context, User user, int sessionId){
        this.context = context;
        this.user = user;
        this.sessionId = sessionId;
    }

    @Override
    public Void call() {
        // Cleared only once the session has been pushed successfully
        boolean syncLaterForError = true;
        try {
            // Any failure here skips the push entirely and lands in the outer catch clauses below,
            // so a retry sync is still requested.
            String authToken = this.user.getAuthToken(this.context, 10L);

            Session session = Session.getToSynchronize(this.context, this.sessionId);

            if(session != null) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Pushing session, " + session.getUuid() + ", version code, " + session.getVersionCode());
                }

                // Stays null unless putSession returns normally; the finally block below decides
                // success only from this value.
                String versionCode = null;
                try {
                    versionCode = (new CloudProxy(this.context)).putSession(authToken, new SessionTranslator(session));

                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Successfully synchronized session, " + session.getUuid() + ", new version code: " + versionCode);
                    }
                } catch (NoNetworkException e) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Couldn't synchronize session, " + session.getUuid() + ": no network connection.");
                    }
                } catch (ConnectionException e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Couldn't synchronize session, " + session.getUuid() + ": unexpected problem.", e);
                    }
                } catch (BadRequestException e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Couldn't synchronize session, " + session.getUuid() + ": bad request", e);
                    }
                } catch (NetworkSignOnException e) {
                    // No log for this case, only the notification through
                    // CogiAuthenticatorService.
                    CogiAuthenticatorService.notifyOfNetworkSignOnDetected(this.context);
                } catch (UnauthorizedException e) {
                    if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                        Log.i(LOG_TAG, "Unauthorized when attempting to synchronize session, " + session.getUuid() + ".  Will invalidate token.");
                    }

                    // Invalidating the rejected token makes the next attempt, such as the delayed
                    // retry below, obtain a new one instead of reusing it.
                    CogiAuthenticatorService.invalidateAuthToken(this.context, authToken);
                } finally {
                    // Runs for every outcome of putSession, including an unchecked exception,
                    // which then continues to the outer catch (Exception) after the session is
                    // marked failed.
                    if (versionCode != null) {
                        session.updateAsPushedToCloud(this.context, versionCode);

                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Session, " + session.getUuid() + ", pushed successfully and now in sync state, " + session.getSyncState());
                        }

                        syncLaterForError = false;
                    } else {
                        session.markSyncTransitionFailed(this.context);

                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Session, " + session.getUuid() + ", marked as state failed to transition");
                        }
                    }
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Session, " + this.sessionId + ", is not unsynchronized or cannot be found.");
                }
            }
        } catch (OperationCanceledException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "User, " + this.user.getName() + ", cancelled attempt to get auth token when synchronizing session, " + this.sessionId);
            }
        } catch (AuthenticatorException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "AuthenticatorException when getting auth token to synchronize session, " + this.sessionId + ", for user, " + this.user.getName(), e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "IOException when getting auth token to synchronize session, " + this.sessionId + ", for user, " + this.user.getName(), e);
            }
        } catch (UserNotLoggedInException e) {
            // The login request is made in addition to, not instead of, the retry sync scheduled
            // below.
            e.requestLogin(this.context);
        } catch (Exception e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Unexpected exception synchronizing session, " + this.sessionId, e);
            }
        }

        // Uses an empty extras bundle with the failure delay and request code constants from
        // CogiSyncService.
        if (syncLaterForError) {
            Bundle extras = new Bundle();
            CogiSyncService.requestDelayedSync(this.context, this.user.getAccount(), extras, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
        }

        return null;
    }
}
