/*
 * Uploads one stored media chunk to the cloud and returns true only when CloudProxy.pushChunk
 * reports success. call() fetches the user's auth token, loads the chunk record by id and passes
 * its number and file to the proxy, rechecking the wifi-only sync preference before each of those
 * steps. Failures become side effects on shared app state instead of exceptions: a discarded
 * token, a login request, a sign-on or out-of-storage notification, and the sync throttle in
 * SyncPreferences, which a payment-required response raises and a push call that returns normally
 * resets.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.data.MediaChunk;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.OutOfStorageNotification;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;

import java.io.IOException;
import java.util.concurrent.Callable;

class MediaChunkPusher implements Callable<Boolean> {

    public static final String LOG_TAG = "MediaPusher";

    private final Context context;
    private final User user;
    private final String mediaUuid;
    /**
     * Row id of the chunk record read by MediaChunk.get; the chunk number sent to the server comes
     * from that record.
     */
    private final long chunkId;

    MediaChunkPusher(Context context, User user, String mediaUuid, long chunkId) {
        this.context = context;
        this.user = user;
        this.mediaUuid = mediaUuid;
        this.chunkId = chunkId;
    }


    /**
     * Returns false without uploading when wifi-only sync blocks it, when the chunk is missing or
     * not in DEFAULT status, or when any caught failure occurs; NotFoundException and
     * ConflictException are not caught here and reach whoever runs call().
     */
    @Override
    public Boolean call() throws NotFoundException, ConflictException {
        // Only assigned after pushChunk returns, so every caught exception leaves it false.
        boolean pushSuccess = false;

        if (SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context)) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "No wifi, will not push chunk, " + chunkId + ".");
            }

            return false;
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Pushing MediaChunk " + chunkId);
        }

        try {
            // Token failures go to the outer catches: cancellation, authenticator and I/O errors
            // are only logged, and a missing login triggers a login request, so the method returns
            // false.
            String authToken = user.getAuthToken(context, 10L);

            // Rechecked after the token fetch, so a wifi change during that call still stops the
            // push.
            if (SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context)) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "No wifi, will not push chunk, " + chunkId + ".");
                }

                return false;
            }

            CloudProxy proxy = new CloudProxy(context);

            MediaChunk mediaChunk = MediaChunk.get(context, chunkId);
            // Only chunks still in DEFAULT status, the status MediaChunker gives new chunks, are
            // uploaded.
            if (mediaChunk == null || mediaChunk.getSyncStatus() != MediaChunk.SyncStatus.DEFAULT) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Chunk " + chunkId + " for media " + mediaUuid +
                            " is either missing or has the wrong state to push.");
                }

                return false;
            }

            try {
                if (SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context)) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "No wifi, will not push chunk, " + chunkId + ".");
                    }

                    return false;
                }

                pushSuccess = proxy.pushChunk(authToken, mediaUuid, mediaChunk.getChunkNumber(),
                        mediaChunk.getFile());

                // Runs whenever pushChunk returns without throwing, even with false, clearing the
                // backoff that PaymentRequiredException builds up.
                SyncPreferences.SyncThrottleState.reset(context);
            }
            catch (BadRequestException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "BadRequest attempting to push chunk " + mediaChunk.getId()
                            + " for media " + mediaUuid + ": " + e.getMessage(), e);
                }
            }
            catch (NetworkSignOnException e) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Can't push chunk " + mediaChunk.getId() + " for media "
                            + mediaUuid + ", because no network.");
                }

                CogiAuthenticatorService.notifyOfNetworkSignOnDetected(context);
            }
            catch (UnauthorizedException e) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Unauthorized to push chunk " + mediaChunk.getId() + " for media "
                            + mediaUuid + ".  Will invalidate token.");
                }

                // Discards the rejected token so a later attempt fetches a new one instead of
                // reusing it.
                CogiAuthenticatorService.invalidateAuthToken(context, authToken);
            }
            catch (ConnectionException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "ConnectionException attempting to push chunk " + mediaChunk.getId()
                            + " for media " + mediaUuid + ": " + e.getMessage(), e);
                }
            }
            catch (NoNetworkException e) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Can't push chunk " + mediaChunk.getId() + " for media "
                            + mediaUuid + ", because no network.");
                }
            }
            catch (PaymentRequiredException e) {
                // The server refused for lack of storage: the user may be notified, and throttling
                // grows so later syncs back off until a push call returns normally.
                OutOfStorageNotification.postNotificationIfAppropriate(context);
                SyncPreferences.SyncThrottleState.increaseThrottling(context);
            }
        } catch (OperationCanceledException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "User, " + user.getName() + ", cancelled attempt to get auth token when "
                        + "pushing chunk, " + chunkId);
            }
        } catch (AuthenticatorException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "AuthenticatorException when pushing chunk, " + chunkId + ", for user, "
                        + user.getName(), e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "IOException when getting auth token to push chunk, " + chunkId
                        + ", for user, " + user.getName(), e);
            }
        } catch (UserNotLoggedInException e) {
            e.requestLogin(context);
        }

        return pushSuccess;
    }
}
