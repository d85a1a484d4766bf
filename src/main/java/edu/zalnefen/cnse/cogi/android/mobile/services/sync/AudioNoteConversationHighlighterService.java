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
 * Service that adds a highlight covering a whole AudioNote conversation on
 * the back end.
 * 
 */
public class AudioNoteConversationHighlighterService extends IntentService {

	public static final String EXTRA_CONVERSATION_ID = "com.cogi.android.mobile.service.extras.conversation";
	public static final String EXTRA_ACCOUNT = "com.cogi.android.mobile.service.extras.account";

	/** Log tag for this service */
	public static final String LOG_TAG = "LocalConvHighliter";
	/** The name of the thread running this service. */
	public static final String THREAD_NAME = "LocalConvHighliter";

	/**
	 * Default constructor
	 */
	public AudioNoteConversationHighlighterService() {
		// This is the single worker thread; intents are handled one at a time, off the main
		// thread.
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
			addHighlights(account, audioNoteConversationId, true);
		} // if
		else if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "missing required extras");

	} // onHandleIntent()

	/**
	 * Adds a highlight representing the entire audio note, from 0 to duration.
	 * 
	 * @param account the current account by which to get an auth token
	 * @param audioNoteConversationId the AudioNote conversation to augment
	 * @param reattemptIfUnauthorized if user not authorized, should reattempt
	 *            be made
	 */
	private void addHighlights(Account account, long audioNoteConversationId, boolean reattemptIfUnauthorized) {
		// get the local conversation record
		AudioNoteConversation anConversation = AudioNoteConversation.get(this, audioNoteConversationId);

		// Only HAS_DURATION is handled, so the recorded duration used below has already been
		// stored from the back end.
		if (null == anConversation || anConversation.getSyncStatus() != SyncStatus.HAS_DURATION) {
			if (Log.isLoggable(LOG_TAG, Log.WARN))
				Log.w(LOG_TAG, "There is no conversation with id, " + audioNoteConversationId + ", or the conversation does not have the correct sync status.");
			return;
		} // if no conversation

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Will attempt to highlight conversation " + anConversation.getId() + ", " + anConversation.getConversationId());

		TimeUnit timeUnit = TimeUnit.SECONDS;
		AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(this, account, null);
		try {
			// This waits up to 10 seconds for the token. A cancel lands in the first catch.
			Bundle authTokenBundle = future.getResult(10, timeUnit);
			if (authTokenBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				// add highlight on backend
				final String authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
				HighlightList highlights = new HighlightList();
				// One highlight spans the whole recording, from 0 to the recorded duration.
				Highlight highlight = new Highlight(0, anConversation.getRecordedDuration());
				highlights.add(highlight);

				// On false the status stays HAS_DURATION and nothing is scheduled here. A later
				// intent can try again because the status check still passes.
				if (CloudServiceProxyRetrofit.getInstance().addHighlights(anConversation.getConversationId(), highlights, authToken)) {
					// HAS_HIGHLIGHT is the status the highlight ID service waits for.
					anConversation.setSyncStatus(SyncStatus.HAS_HIGHLIGHT, System.currentTimeMillis());
					anConversation.update(this);
					if (Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Created highlight for conversation " + anConversation.getConversationId());

					Bundle extras = new Bundle();
					// This syncs now so the highlight ID step can run.
					CogiSyncService.requestSync(account, extras);
				} // if highlight added
				else {
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Failed to add highlights to conversation " + anConversation.getConversationId());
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
			if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "User not authorized to add highlights to conversation " + audioNoteConversationId);

			// invalidate the current token.
			AccountManager accountManager = AccountManager.get(this);
			if (null != accountManager) {
				// The failed token is invalidated so the retry below fetches a fresh one.
				accountManager.invalidateAuthToken("com.cogi", e.getFailedUserSessionToken());

				// if we should retry, then do so now
				if (reattemptIfUnauthorized) {
					// The retry passes false, so a second authorization failure stops the
					// recursion.
					addHighlights(account, audioNoteConversationId, false);
				} // if reattempt
			} // if account manager
		} // catch not auth

	} // addHighlights

}// class AudioNoteConversationHighlighterService
