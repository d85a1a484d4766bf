package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation.SyncStatus;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.Conversation;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UserNotAuthorizedException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Service that fetches the recorded duration of a completed AudioNote
 * conversation from the back end.
 * 
 */
public class AudioNoteConversationDurationService extends IntentService {

	/**
	 * The same extra key strings are used by the highlighter and highlight ID services, so one set
	 * of extras can start any of the three.
	 */
	public static final String				EXTRA_CONVERSATION_ID			=	"com.cogi.android.mobile.service.extras.conversation";
	public static final String				EXTRA_ACCOUNT					=	"com.cogi.android.mobile.service.extras.account";

	/** Log tag for this service */
	public static final String				LOG_TAG							=	"LocalConvDuration";
	/** The name of the thread running this service. */
	public static final String				THREAD_NAME						=	"LocalConvDuration";

	/** Request code for the delayed sync alarm */
	public static final int					DELAY_NEXT_SYNC_REQUEST_CODE	=	701;
	/** The time to delay before relaunching refresh, 1800000ms equals 30m */
	public static final long				DELAY_NEXT_SYNC					=	1800000;		// 30m

	/**
	 * Default constructor
	 */
	public AudioNoteConversationDurationService() {
		// IntentService handles intents one at a time on a single worker thread with this name, so
		// the blocking calls below never run on the main thread.
		super(THREAD_NAME);
	}			// ctor

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) Log.v(LOG_TAG, "onHandleIntent");

		// Both extras are required. Without them nothing is fetched and only a warning is logged.
		if (null != intent && intent.hasExtra(EXTRA_ACCOUNT) && intent.hasExtra(EXTRA_CONVERSATION_ID)) {
			long audioNoteConversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);
			Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
			updateConversationDuration(account, audioNoteConversationId, true);
		}			// if
		else if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "missing required extras");

	}			// onHandleIntent()

	/**
	 * Gets the duration of the identifier conversation from the back end and
	 * adds it to the local SQLite conversation record.
	 * 
	 * @param account the current account by which to get an auth token
	 * @param audioNoteConversationId the AudioNote conversation to augment
	 * @param reattemptIfUnauthorized if user not authorized, should reattempt
	 *            be made
	 */
	private void updateConversationDuration(Account account, long audioNoteConversationId, boolean reattemptIfUnauthorized) {
		//get the local conversation record
		AudioNoteConversation anConversation = AudioNoteConversation.get(this, audioNoteConversationId);

		// Only a conversation in CONVERSATION_COMPLETED is handled. Once it has moved on, repeated
		// intents for it do nothing.
		if (null == anConversation || anConversation.getSyncStatus() != SyncStatus.CONVERSATION_COMPLETED) {
			if (Log.isLoggable(LOG_TAG, Log.WARN))
				Log.w(LOG_TAG, "There is no conversation with id, " + audioNoteConversationId + ", or the conversation does not have the correct sync status.");
			return;
		}		// if no conversation

		long currentTime = System.currentTimeMillis();
		// The last sync state time is stamped on every attempt that finds no duration, so this is
		// the time since the previous try.
		long timeSinceLastCheck = currentTime - anConversation.getLastSyncStateTime();

		// Attempts within 20000 ms (20 s) of the previous one are skipped without a network call.
		// For example, 5000 ms after a miss this returns at once.
		if (timeSinceLastCheck < 20000) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Conversation with id, " + audioNoteConversationId + " doesn't have a duration, but it's only been " + timeSinceLastCheck + " ms since the last attempt to get the duration.");
			return;
		}		// if

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Will attempt to get duration for conversation " + anConversation.getId() + ", " + anConversation.getConversationId());
		// get auth token

		TimeUnit timeUnit = TimeUnit.SECONDS;
		AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(this, account, null);
		try {
			// This blocks the worker thread for up to 10 seconds. A cancel ends in the
			// OperationCanceledException catch.
			Bundle authTokenBundle = future.getResult(10, timeUnit);
			// When the bundle has no token key it needs user action, so the user is prompted
			// instead of fetching.
			if (authTokenBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				// get conversation details from backend
				final String authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
				Conversation serverConversation = CloudServiceProxyRetrofit.getInstance().getConversation(anConversation.getConversationId(), authToken);
				if (null != serverConversation) {

					// An incomplete conversation or a duration of zero or less counts as no
					// duration yet.
					if (!serverConversation.isComplete() || serverConversation.getRecordedDuration() <= 0) {
						// The last sync time is set only on the first miss, so it marks the start
						// of the one-day window.
						if (anConversation.getLastSyncTime() <= 0) anConversation.setLastSyncTime(System.currentTimeMillis());

						// This stamps the attempt for the 20 s throttle above.
						anConversation.setLastSyncStateTime(System.currentTimeMillis());

						// give up after one day without a duration
						if (System.currentTimeMillis() - anConversation.getLastSyncTime() >= 86400000L) {
							// This gives up 86400000 ms (24 h) after the first miss. For example,
							// a first miss at 08:00 and another miss at 08:00 the next day marks
							// the conversation UNSYNCABLE_DURATION, and no further delayed sync is
							// requested.
							Log.w(LOG_TAG, "Conversation, " + anConversation.getId() + ":" + anConversation.getConversationId() + ", has timed out getting a duration.  It will be marked unsyncable.");
							anConversation.setSyncStatus(SyncStatus.UNSYNCABLE_DURATION, System.currentTimeMillis());
							anConversation.setLastSyncStateTime(0);
						}			// if timed out
						else {
							if (Log.isLoggable(LOG_TAG, Log.DEBUG))
								Log.d(LOG_TAG, "Conversation, " + anConversation.getId() + ", " + anConversation.getConversationId() + ", does not yet have a duration, isComplete: " + serverConversation.isComplete() + ", time since last sync: "
										+ ((System.currentTimeMillis() - anConversation.getLastSyncTime()) / 1000 / 60) + " mins.");

							// This retries in 30 minutes. Request code 701 differs from the 702
							// used by the highlight ID service.
							Bundle extras = new Bundle();
							CogiSyncService.requestDelayedSync(this, account, extras, DELAY_NEXT_SYNC, DELAY_NEXT_SYNC_REQUEST_CODE, false);
						}			// else no duration but need to try again
						// A single write saves the timestamps and any status change from either
						// branch.
						anConversation.update(this);
					}			// if no duration
					else {
						anConversation.setRecordedDuration(serverConversation.getRecordedDuration());
						// HAS_DURATION is the status the highlighter service requires before it
						// adds a highlight.
						anConversation.setSyncStatus(SyncStatus.HAS_DURATION, System.currentTimeMillis());
						anConversation.update(this);
						if (Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Updated conversationn, " + anConversation.getConversationId() + ", with duration, " + anConversation.getRecordedDuration());


						Bundle extras = new Bundle();
						// This syncs now so the next step does not wait for the delayed alarm.
						CogiSyncService.requestSync(account, extras);
					}			// else got duration
				}			// if got serverConversation
				else if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Conversation, " + anConversation.getConversationId() + ", could not be found on the backend.");
			}			// if auth token
			else
				CogiAuthenticatorService.notifyToAuthenticate(this, authTokenBundle);
		}// try
		catch (android.accounts.OperationCanceledException e) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Canceled getting auth token", e);
		}			// catch
		catch (android.accounts.AuthenticatorException e) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Failed getting auth token", e);
		}			// catch
		catch (IOException e) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Failed reading auth token", e);
		}			// catch
		catch (UserNotAuthorizedException e) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "User not authorized to get conversation details.");

			// invalidate the current token.
			AccountManager accountManager = AccountManager.get(this);
			if (null != accountManager) {
				// The token that failed is invalidated so the next getAuthToken call does not
				// return it again.
				accountManager.invalidateAuthToken("com.cogi.publicApi", e.getFailedUserSessionToken());

				// if we should retry, then do so now
				if (reattemptIfUnauthorized) {
					// The retry passes false, so a second authorization failure ends here instead
					// of recursing.
					updateConversationDuration(account, audioNoteConversationId, false);

				}// if reattempt
			}// if account manager
		}// catch not auth

	}// updateConversationDuration

}// class AudioNoteConversationDurationService
