/*
 * Pushes a call's not-yet-pushed notes to the cloud as highlights, and runs as a task on a shared
 * scheduled executor. call() first hands calls with no conversation ID or no positive duration to
 * other synchronizers on the same executor. It skips any call whose sync state is not UNSYNCD.
 * Otherwise it turns the notes into a HighlightList and requests an auth token;
 * AddHighlightsHandler sends the list once the token arrives. ResultHandler then either marks the
 * call PUSHED and schedules a delayed sync, or schedules a retry. A call with no unpushed notes is
 * marked PUSHED at once.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiSyncAdapter;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call.SyncState;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.HighlightList;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

public class CallHighlightPusher implements Callable<Void> {
	public static final int REQUEST_DELAY_SYNC = 540;
	/**
	 * Delay in milliseconds (five seconds) passed to requestDelayedSync for the follow-up sync
	 * after the server accepts the highlights.
	 */
	public static final long DELAY_PULL_DATA = 5000;
	public static final String LOG_TAG = "CallHighlightPusher";
	
    private final Context context;

    private final Account account;

    private final Call call;

    /**
     * The fallback synchronizers are submitted to this executor, and it is also passed on to them.
     */
    private final ScheduledExecutorService executor;
	
	public CallHighlightPusher(final Context context, 
			final Account account,
			final Call call,
			final ScheduledExecutorService executor) {
		this.context = context;
		this.account = account;
		this.call = call;
		this.executor = executor;
	}
	
	@Override
	public Void call() throws Exception {
		if (Log.isLoggable(LOG_TAG, Log.INFO)) {
			Log.i(LOG_TAG, getClass().getSimpleName() + ".call() for call: " + call );
		}
		// addHighlights is addressed by conversation ID, so a call without one goes to a
		// synchronizer instead, chosen by whether a call-server session ID exists. When
		// CogiSyncAdapter.isOkToSync is false, nothing is submitted and the call is left
		// unchanged.
		if (call.getConversationId() == null || call.getConversationId().isEmpty()) {
			Log.w(LOG_TAG, getClass().getSimpleName() + " called for a call, " + call.getId() + ", has no conversation ID.");
			if (CogiSyncAdapter.isOkToSync(context)) {
				if (call.getCallServerSessionId() != null && !call.getCallServerSessionId().isEmpty()) {
					CallConversationlessCallSynchronizer syncr = new CallConversationlessCallSynchronizer(context, account, call, executor);
					executor.submit(syncr);
				} else {
					PlaceCallConversationlessCallSynchronizer syncr = new PlaceCallConversationlessCallSynchronizer(context, account, call, executor);
					executor.submit(syncr);
				}
			}
			return null;
		}
		// A zero or negative duration sends the call to DurationlessCallSynchronizer, and no notes
		// are pushed.
		if (call.getDuration() <= 0) {
			Log.w(LOG_TAG, getClass().getSimpleName() + " called for a call, " + call.getId() + ", has no duration.");
			if (CogiSyncAdapter.isOkToSync(context)) {
				DurationlessCallSynchronizer syncr = new DurationlessCallSynchronizer(context, account, call, executor);
				executor.submit(syncr);
			}
			return null;
		}
		// Only UNSYNCD calls go on; a call that is already PUSHED, or in any other state, returns
		// here untouched.
		if (!call.getSyncState().equals(Call.SyncState.UNSYNCD)) {
			Log.w(LOG_TAG, getClass().getSimpleName() + " called for a call, " + call.getId() + ", which has sync state, " + call.getSyncState() );
			return null;
		}
		List<Note> unpushedNotes = call.getUnpushedNotes(context);
		if (unpushedNotes.size() > 0) {
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "*********** Unpushed notes for call with conversation id: " + call.getConversationId() + " ****************" );
			}
			HighlightList highlights = new HighlightList(unpushedNotes.size());
			for (Note note : unpushedNotes) {
				// fromCallNote may return null, and such notes are left out, so the list can end
				// up shorter than unpushedNotes.
				Highlight highlight = Highlight.fromCallNote(call, note);
				if (highlight != null) {
					if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
						Log.v(LOG_TAG, " note " + note.getId() + " -> " + highlight.toString());
					}
					highlights.add(highlight);
				}
			}
			if (highlights.size() > 0) {
				// The token is fetched asynchronously, and the push and any state change happen
				// later in AddHighlightsHandler.run, so call() returns before the outcome is
				// known.
				CogiAuthenticatorService.getAuthToken(context, account, new AddHighlightsHandler(highlights));
			} else {
				// The sync state is not changed here, so the call stays UNSYNCD with its notes
				// unpushed.
				Log.w(LOG_TAG, "Call with conversation ID " + call.getConversationId() + " has unpushed notes, but no highlights were generated." ); 
			}
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "**********************************************************************" );
			}
		} else {
			if (Log.isLoggable(LOG_TAG, Log.INFO)) {
				Log.i(LOG_TAG, "Call with conversation ID " + call.getConversationId() + " has no unpushed audio notes." ); 
			}
			// With nothing to send, the call is marked PUSHED directly, without a server request.
			updateCallSyncStateAsPushed();
		}
		return null;
	}
	
	private void updateCallSyncStateAsPushed() {
		if (Log.isLoggable(LOG_TAG, Log.INFO)) {
			Log.i(LOG_TAG, "Call with conversation ID " + call.getConversationId() + " will have sync status updated to " + SyncState.PUSHED.toString());
		}
		call.setSyncState(SyncState.PUSHED);
		call.insertOrUpdate(context);
	}
	
	private class AddHighlightsHandler implements AccountManagerCallback<Bundle> {
	    private final HighlightList highlightList;
	    
	    /**
	     * Kept so that ResultHandler can invalidate the exact token that was used if the server
	     * answers 401.
	     */
	    private String authToken;
	    
	    public AddHighlightsHandler(HighlightList highlightList) {
	    	this.highlightList = highlightList;
	    }
	    
	    @Override
	    public void run(AccountManagerFuture<Bundle> future) {
	        // The bundle starts empty, so if getResult throws, neither branch below finds a token
	        // or an intent, and nothing further happens.
	        Bundle bundle = new Bundle();
	        try {
	            bundle = future.getResult();
	        } catch (Exception e) {
	            if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
	                Log.e(LOG_TAG, "acquiring auth token did not succeed", e);
	            }
	        }
	        if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
	        	authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	        	CloudServiceProxyRetrofit.getInstance().addHighlights(call.getConversationId(), 
	        			highlightList, 
	        			authToken,
			                        new Messenger(new Handler(new ResultHandler())));
	        } else {
	            // With no token, the account manager may supply an intent for signing in. NEW_TASK
	            // is set because context need not be an activity.
	            Intent authenticateToCogiIntent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
	            if (authenticateToCogiIntent != null) {
	                authenticateToCogiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                context.startActivity(authenticateToCogiIntent);
	            }
	        }
	    }
	
	    private class ResultHandler implements Handler.Callback {
			@Override
			public boolean handleMessage(Message msg) {
				Bundle resultBundle = msg.getData();
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG, "addHighlights callback bundle: " + resultBundle );
				}
				// A missing success flag reads as false and is handled as a failure.
				boolean successFlag = resultBundle.getBoolean("com.cogi.cloud.keySuccessFlag");
				if (successFlag) {
					if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
						Log.v(LOG_TAG, "addHighlights was successful for call with conversation ID " + call.getConversationId() + ".  SyncState will be updated to " + SyncState.PUSHED );
					}
					call.setSyncState(SyncState.PUSHED);
					call.insertOrUpdate(context);
					
					CogiSyncService.requestDelayedSync(context, account, null, DELAY_PULL_DATA, REQUEST_DELAY_SYNC, false);
				} else {
					if (Log.isLoggable(LOG_TAG, Log.WARN)) {
						Log.w(LOG_TAG, "Call to addHighlights failed for call with conversation ID " + call.getConversationId() + "." );
					}

					String responseCode = resultBundle.getString("com.cogi.cloud.keyResponseCode");
					// On a 401 response the cached token is invalidated, so the next getAuthToken
					// does not hand back the token the server just rejected.
					if ("401".equals(responseCode)) {
						AccountManager am = AccountManager.get(context);
						if (am != null) {
							am.invalidateAuthToken("com.cogi", authToken);
						}
					}

					// Retry in 30 minutes.
					final long delayMillis = 30*60000L;
					// The sync state is not changed on failure, so the call stays UNSYNCD and can
					// be pushed again on a later run.
					CogiSyncService.requestDelayedSync(context, account, null, delayMillis, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
				}

				// Returning true tells the Handler that the message was consumed.
				return true;
			}
		}
		
	}
}
