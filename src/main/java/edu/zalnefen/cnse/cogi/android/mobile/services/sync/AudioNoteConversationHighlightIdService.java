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
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.HighlightList;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UserNotAuthorizedException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Service that fetches the highlight identifier of a highlighted AudioNote
 * conversation from the back end.
 * 
 */
public class AudioNoteConversationHighlightIdService extends IntentService {

	public static final String EXTRA_CONVERSATION_ID = "com.cogi.android.mobile.service.extras.conversation";
	public static final String EXTRA_ACCOUNT = "com.cogi.android.mobile.service.extras.account";

	/** Log tag for this service */
	public static final String LOG_TAG = "LocalConvHighliteId";
	/** The name of the thread running this service. */
	public static final String THREAD_NAME = "LocalConvHighliteId";

	/** Request code for the delayed sync alarm */
	public static final int DELAY_NEXT_SYNC_REQUEST_CODE = 702;
	/** The time to delay before relaunching refresh, 1800000ms equals 30m */
	public static final long DELAY_NEXT_SYNC = 1800000; // 30m

	/**
	 * Default constructor
	 */
	public AudioNoteConversationHighlightIdService() {
		// This is the single worker thread on which onHandleIntent runs, one intent at a time.
		super(THREAD_NAME);
	} // ctor

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) Log.v(LOG_TAG, "onHandleIntent");

		// Both extras are required. Otherwise only a warning is logged.
		if (null != intent && intent.hasExtra(EXTRA_ACCOUNT) && intent.hasExtra(EXTRA_CONVERSATION_ID)) {
			long audioNoteConversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);
			Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);

			getHighlightId(account, audioNoteConversationId, true);
		} // if
		else if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "missing required extras");

	} // onHandleIntent()

	/**
	 * Gets the highlight identifier from the back end and adds it to a local
	 * SQLite conversation record.
	 * 
	 * @param account the current account by which to get an auth token
	 * @param audioNoteConversationId the AudioNote conversation to augment
	 * @param reattemptIfUnauthorized if user not authorized, should reattempt
	 *            be made
	 */
	private void getHighlightId(Account account, long audioNoteConversationId, boolean reattemptIfUnauthorized) {
		// get the local conversation record
		AudioNoteConversation anConversation = AudioNoteConversation.get(this, audioNoteConversationId);

		// Only HAS_HIGHLIGHT is handled, the status the highlighter service sets after adding its
		// highlight. There is no 20 s throttle here.
		if (null == anConversation || anConversation.getSyncStatus() != SyncStatus.HAS_HIGHLIGHT) {
			if (Log.isLoggable(LOG_TAG, Log.WARN))
				Log.w(LOG_TAG, "There is no conversation with id, " + audioNoteConversationId + ", or the conversation does not have the correct sync status.");
			return;
		} // if no conversation
		// get auth token
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Will attempt to get highlightId for conversation " + anConversation.getConversationId());

		TimeUnit timeUnit = TimeUnit.SECONDS;
		AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(this, account, null);
		try {
			// This waits up to 10 seconds for the token. A cancel lands in the first catch.
			Bundle authTokenBundle = future.getResult(10, timeUnit);
			if (authTokenBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				// get highlight from backend
				final String authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
				HighlightList highlights = CloudServiceProxyRetrofit.getInstance().getHighlights(anConversation.getConversationId(), authToken);
				// A null or empty list leaves the status at HAS_HIGHLIGHT and schedules a retry.
				if (null != highlights && highlights.size() > 0) {
					// Only the first highlight is used. The highlighter adds one covering the
					// whole recording.
					Highlight highLight = highlights.get(0);
					// The numeric ID is stored in its string form.
					anConversation.setHighlightId(Integer.toString(highLight.getId()));
					anConversation.setTranscriptionState(highLight.getTranscriptionState());
					// HAS_HIGHLIGHT_ID ends this service's work. The last sync state time is
					// cleared with it.
					anConversation.setSyncStatus(SyncStatus.HAS_HIGHLIGHT_ID, System.currentTimeMillis());
					anConversation.setLastSyncStateTime(0);
					anConversation.update(this);
					if (Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Updated conversation, " + anConversation.getConversationId() + ", with highlight ID, " + anConversation.getHighlightId());

					Bundle extras = new Bundle();
					CogiSyncService.requestSync(account, extras);
				} // if got highlight
				else {
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Failed to get highlightlist or there were no highlights for conversation " + anConversation.getConversationId());

					// try again a little later
					Bundle extras = new Bundle();
					// This retries in 30 minutes with request code 702. There is no cutoff here,
					// so retries go on while the list stays empty.
					CogiSyncService.requestDelayedSync(this, account, extras, DELAY_NEXT_SYNC, DELAY_NEXT_SYNC_REQUEST_CODE, false);
				} // else no highlight
			} // if auth token
			else
				CogiAuthenticatorService.notifyToAuthenticate(this, authTokenBundle);
		} // try
		catch (android.accounts.OperationCanceledException e) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Canceled getting auth token", e);
		} // catch
		catch (android.accounts.AuthenticatorException e) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Failed getting auth token", e);
		} // catch
		catch (IOException e) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "Failed reading auth token", e);
		} // catch
		catch (UserNotAuthorizedException e) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "User not authorized to get highlight list.");

			// invalidate the current token.
			AccountManager accountManager = AccountManager.get(this);
			if (null != accountManager) {
				// The failed token is invalidated so the retry below fetches a fresh one.
				accountManager.invalidateAuthToken("com.cogi", e.getFailedUserSessionToken());

				// if we should retry, then do so now
				if (reattemptIfUnauthorized) {
					// The retry passes false, so it happens at most once per intent.
					getHighlightId(account, audioNoteConversationId, false);
				} // if reattempt
			} // if account manager
		} // catch not auth

	} // getHighlightId

}// class AudioNoteConversationHighlightIdService
