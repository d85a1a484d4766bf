/*
 * Pushes a conversation's recorded audio chunks to the cloud service on the IntentService worker
 * thread, then advances the conversation's sync status. onHandleIntent checks the two extras and
 * that the conversation is in HAS_CONVERSATION, then hands off to uploadChunks. uploadChunks gets
 * an auth token synchronously and calls uploadChunk for each chunk queried with DEFAULT status,
 * stopping at the first failure. Only when every chunk succeeds is the conversation marked
 * UPLOADED and a sync requested. A UserNotAuthorizedException invalidates the token and retries
 * once, while a missing file or mimetype sends the conversation back to DEFAULT to be re-chunked.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation.Chunk;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UserNotAuthorizedException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioPusherService extends IntentService
{
	/**
	 * Passed to the IntentService constructor as the name of its worker thread.
	 */
	public static final String THREAD_NAME = "AudioPusherService";
	
	public static final String LOG_TAG = "AudioPusherService";
	
	/**
	 * Both extra keys must be present or the intent is only logged and ignored.
	 */
	public static final String EXTRA_CONVERSATION_ID = "com.cogi.android.mobile.service.extras.conversation";
	
	public static final String EXTRA_ACCOUNT = "com.cogi.android.mobile.service.extras.account";
	
	public AudioPusherService() {
		super(THREAD_NAME);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( Log.isLoggable(LOG_TAG, Log.VERBOSE) ) {
			Log.v(LOG_TAG, "onHandleIntent");
		}

		if( intent != null && intent.hasExtra(EXTRA_ACCOUNT) && intent.hasExtra(EXTRA_CONVERSATION_ID)) {
			if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
				Log.d(LOG_TAG, "Will attempt to push audio for conversation "
						+ intent.getLongExtra(EXTRA_CONVERSATION_ID, -1));
			}
			AudioNoteConversation conversation = AudioNoteConversation.get(this, intent.getLongExtra(EXTRA_CONVERSATION_ID, -1));
			Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
			// Conversations in any other sync status, or not found, are left untouched.
			if( conversation != null
					&& conversation.getSyncStatus() == AudioNoteConversation.SyncStatus.HAS_CONVERSATION )
			{
				// With no server conversation id, the chunks cannot be addressed. Setting CHUNKED
				// takes the conversation out of HAS_CONVERSATION, so this service will not pick it
				// up again.
				if( TextUtils.isEmpty(conversation.getConversationId()) ) {
					if( Log.isLoggable(LOG_TAG, Log.WARN) ) {
						Log.w(LOG_TAG, "Conversation " + conversation.getId()
								+ " has no conversationId.  Status will be changed to CHUNKED.");
					}
					conversation.setSyncStatus(AudioNoteConversation.SyncStatus.CHUNKED, System.currentTimeMillis());
					conversation.update(this);
				} else {
					// True allows exactly one retry after an authorization failure.
					uploadChunks(account, conversation, true);
				}
			} else if( Log.isLoggable(LOG_TAG, Log.WARN) ) {
				Log.w(LOG_TAG, "Conversation, "
						+ intent.getLongExtra(EXTRA_CONVERSATION_ID, -1) + ", could not be found"
						+ ", or doesn't have syncStatus HAS_CONVERSATION");
			}
		} else if( Log.isLoggable(LOG_TAG, Log.WARN) ) {
			Log.w(LOG_TAG, "Started without required extras.");
		}
	}
	
	private void uploadChunks(Account account,
			AudioNoteConversation conversation,
			boolean reattemptIfNotAuthorized)
	{
		boolean uploaded = false;
		List<Chunk> chunks = conversation.getChunks(this, Chunk.SyncStatus.DEFAULT);
		if( chunks.size() > 0 ) {
			// With a null callback, the future is read synchronously on this worker thread,
			// blocking up to 10 seconds.
			AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(this, account, null);
			try {
				Bundle bundle = future.getResult(10, TimeUnit.SECONDS);
				// Without a token, the bundle is handed to notifyToAuthenticate and uploaded stays
				// false, so no status change happens.
				if( bundle.containsKey(AccountManager.KEY_AUTHTOKEN) ) {
					String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					// Upload the chunks and if they all work, consider this successful
					boolean chunksUploadError = false;
					// Each successful chunk is persisted as UPLOADED inside uploadChunk. If chunk
					// 2 of 3 fails, chunk 1 stays UPLOADED, the loop breaks, and the conversation
					// remains HAS_CONVERSATION for a later run.
					for( Chunk chunk : chunks ) {
						if( ! uploadChunk(authToken, conversation, chunk) ) {
							chunksUploadError = true;
						}
						if( chunksUploadError ) {
							if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
								Log.d(LOG_TAG, "Failed to upload chunk, " + chunk.getId());
							}
							break;
						}
					}
					uploaded = ! chunksUploadError;
				} else {
					CogiAuthenticatorService.notifyToAuthenticate(this, bundle);
				}
			} catch( OperationCanceledException e ) {
				if( Log.isLoggable(LOG_TAG, Log.WARN) ) {
					Log.w(LOG_TAG, "Canceled getting auth token", e);
				}
			} catch( AuthenticatorException e ) {
				if( Log.isLoggable(LOG_TAG, Log.WARN) ) {
					Log.w(LOG_TAG, "Failed getting auth token", e);
				}
			} catch( IOException e ) {
				if( Log.isLoggable(LOG_TAG, Log.WARN) ) {
					Log.w(LOG_TAG, "Failed reading auth token", e);
				}
			} catch( UserNotAuthorizedException e ) {
				// Invalidate the auth token and try again
				AccountManager am = AccountManager.get(this);
				if( am != null ) {
					// Invalidating the rejected token makes the next getAuthToken fetch a new one.
					// Passing false bounds this to one recursive retry, which does its own status
					// update while this frame's uploaded stays false.
					am.invalidateAuthToken("com.cogi",
							e.getFailedUserSessionToken());
					if( reattemptIfNotAuthorized ) {
						uploadChunks(account, conversation, false);
					}
				}
			}
		} else {
			// An empty DEFAULT chunk list resets the conversation to DEFAULT and requests a sync
			// instead of marking it uploaded.
			if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
				Log.d(LOG_TAG, "Conversation, " + conversation.getId()
						+ ", has no chunks with syncState DEFAULT."
						+ "  Upload is assumed failed.");
			}
			// This shouldn't happen.  Log it and set the conversation status back to DEFAULT.
			// Then request a sync.
			conversation.setSyncStatus(AudioNoteConversation.SyncStatus.DEFAULT, System.currentTimeMillis());
			conversation.update(this);
			uploaded = false;
			CogiSyncService.requestSync(account, new Bundle());
		}
		// Reached true only when a token was obtained and no chunk failed.
		if( uploaded ) {
			if( Log.isLoggable(LOG_TAG, Log.INFO) ) {
				Log.i(LOG_TAG, "Audio uploaded for conversation, " + conversation.getId()
						+ ", global id, " + conversation.getConversationId());
			}
			// Update the status
			conversation.setSyncStatus(AudioNoteConversation.SyncStatus.UPLOADED, System.currentTimeMillis());
			conversation.update(this);
			// Request a sync
			CogiSyncService.requestSync(account, new Bundle());
		}
	}
	
	/**
	 * Uploads a chunk to the server.
	 * @return True if the chunk was uploaded, false otherwise.
	 */
	private boolean uploadChunk(String authToken,
			AudioNoteConversation conversation,
			Chunk chunk) throws UserNotAuthorizedException
	{
		boolean uploaded = false;
		if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
			Log.d(LOG_TAG, "Attempting to upload audio chunk, " + chunk.getId()
					+ " for conversation " + conversation.getId());
		}
		// A chunk not in DEFAULT counts as success, so the loop in uploadChunks moves on past it.
		if( chunk.getSyncStatus() == Chunk.SyncStatus.DEFAULT ) {
			File file = chunk.getFile();
			if( file != null && file.exists() ) {
				String mimetype = chunk.getMimeType();
				// A null mimetype sends the conversation back to DEFAULT and returns false, which
				// aborts the remaining chunks.
				if( mimetype != null ) {
					// UserNotAuthorizedException from this call propagates to uploadChunks for the
					// invalidate-and-retry path.
					uploaded = CloudServiceProxyRetrofit.getInstance().uploadConversationChunk(
							conversation.getConversationId(),
							chunk.getChunkNumber(),
							chunk.getFile(),
							mimetype,
							authToken);
					// The chunk's UPLOADED status is stored at once, so progress survives a later
					// chunk failing.
					if( uploaded ) {
						chunk.setSyncStatus(Chunk.SyncStatus.UPLOADED);
						chunk.update(this);
					}
				} else {
					Log.w(LOG_TAG, "Chunk with file, " + file.getAbsolutePath() + ", has unknown mimetype."
							+ " will re-chunk.");
					conversation.setSyncStatus(AudioNoteConversation.SyncStatus.DEFAULT, System.currentTimeMillis());
					conversation.update(this);
				}
			} else {
				// A missing file is treated like an unknown mimetype: the conversation returns to
				// DEFAULT and false is returned.
				Log.w(LOG_TAG, "Chunk with file, " + (file != null ? file.getAbsolutePath() : null) + ", does not exist"
						+ ", will re-chunk.");
				conversation.setSyncStatus(AudioNoteConversation.SyncStatus.DEFAULT, System.currentTimeMillis());
				conversation.update(this);
			}
		} else {
			if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
				Log.d(LOG_TAG, "Chunk, " + chunk.getId() + ", is already uploaded.");
			}
			uploaded = true;
		}
		return uploaded;
	}

}
