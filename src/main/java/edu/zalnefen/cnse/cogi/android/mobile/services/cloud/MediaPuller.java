/*
 * Downloads the media of one attachment into a given local file for a user, returning that file on
 * success and null otherwise. call() stops early when Wi-Fi-only sync is on and Wi-Fi is off, then
 * fetches an auth token, loads the attachment by id, and pulls only when its sync state is
 * HAS_CHANGES_ON_BACKEND and it can be moved to its next state. The download goes through
 * CloudProxy.getMedia, after which the started transition is marked successful or failed.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.content.Context;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaPuller extends UserDataTask<File> {

	public static final String LOG_TAG = "MediaPuller";

	/**
	 * Database id used to look up the Attachment when call() runs, not at construction.
	 */
	private final int attachmentId;
	/**
	 * Destination for the downloaded media, and the value call() returns when the pull succeeds.
	 */
	private final File localFile;

	protected MediaPuller(Context context, User user, int attachmentId, File localFile) {
		super(context, user, LOG_TAG);
		this.attachmentId = attachmentId;
		this.localFile = localFile;
	}

	@Override
	public File call() {
		// With Wi-Fi-only sync set and no Wi-Fi, nothing is fetched, not even a token.
		if (SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context)) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "No wifi, will not pull attachment, " + attachmentId + ".");
			return null;
		}

		String authToken = getAuthToken();
		// The Wi-Fi condition is tested again after the token is obtained, so the pull starts only
		// if it still holds at that point.
		if (SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context)) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "No wifi, will not pull attachment, " + attachmentId + ".");
			return null;
		}
		// Stays false on every path that does not reach a true result from getMedia, so all
		// failures return null.
		boolean success = false;
		if (authToken != null) {
			Attachment attachment = Attachment.get(context, attachmentId);
			if (attachment != null) {
				// Only attachments whose newer content is on the backend are pulled; any other
				// state is just logged.
				if (attachment.getSyncState() == Attachment.SyncState.HAS_CHANGES_ON_BACKEND) {
					// When the transition is refused, no download happens and no success or
					// failure is marked.
					if (attachment.transitionToNextState(context)) {
						try {
							if (Log.isLoggable(LOG_TAG, Log.DEBUG))
								Log.d(LOG_TAG, "Pulling media for " + attachment.getUuid());
							CloudProxy p = new CloudProxy(context);
							success = p.getMedia(authToken, attachment.getUuid(), localFile);
						} catch (FileNotFoundException e) {
							if (Log.isLoggable(LOG_TAG, Log.WARN)) {
								Log.w(LOG_TAG, "Was unable to find local file, " + localFile.getAbsolutePath() + ", to which to put pulled media for " + attachment.getUuid());
							}
						} catch (NoNetworkException e) {
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
								Log.d(LOG_TAG, "No network available to pull " + attachment.getUuid());
							}
						} catch (NotFoundException e) {
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
								Log.d(LOG_TAG, "Media, " + attachment.getUuid() + ", not found.");
							}
						} catch (UnauthorizedException e) {
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
								Log.d(LOG_TAG, "UnauthorizedException caught when pulling media " + attachment.getUuid());
							}
							// A rejected token is invalidated so a later request fetches a fresh
							// one.
							CogiAuthenticatorService.invalidateAuthToken(context, authToken);
						} catch (ForbiddenException e) {
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
								Log.d(LOG_TAG, "User forbidden to access media, " + attachment.getUuid());
							}
						} catch (ConnectionException e) {
							if (Log.isLoggable(LOG_TAG, Log.WARN)) {
								Log.w(LOG_TAG, "Unexpected connection problem pulling media, " + attachment.getUuid(), e);
							}
						} finally {
							// Runs whatever the outcome of getMedia, so an attachment that was
							// moved to its next state always gets marked either successful or
							// failed.
							if (success) {
								if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
									Log.d(LOG_TAG, "Successfully pulled media for " + attachment.getUuid());
								}
								attachment.markTransitionSuccess(context);
							} else {
								if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
									Log.d(LOG_TAG, "Was unable to pull media for " + attachment.getUuid());
								}
								attachment.markTransitionFailed(context);
							}
						}
					} else {
						if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
							Log.d(LOG_TAG, "Was not able to transition state for " + attachment.getUuid());
						}
					}

				} else {
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
						Log.d(LOG_TAG, "Won't pull media for " + attachment.getUuid() + " because it is in sync state " + attachment.getSyncState());
					}
				}
			} else {
				if (Log.isLoggable(LOG_TAG, Log.WARN)) {
					Log.w(LOG_TAG, "Can't find attachment for which to pull media, " + attachmentId);
				}
			}
		} else {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) {
				Log.w(LOG_TAG, "Can't pull media for " + attachmentId + " - no authToken");
			}
		}

		if (success) {
			return localFile;
		} else {
			return null;
		}
	}
}
