package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserNotAuthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Service which uploads the audio of an AudioNoteConversation to the Cogi data cloud.
 * Conversations are uploaded in chunks.
 */
public class AudioPusherService extends JobIntentService {

	public static final String LOG_TAG = "AudioPusherService";

	public static final String THREAD_NAME = "AudioPusherService";
	public static final int JOB_ID = 1003;
	public static final String EXTRA_ACCOUNT = "com.cogi.android.mobile.service.extras.account";
	public static final String EXTRA_CONVERSATION_ID = "com.cogi.android.mobile.service.extras.conversation";


	@Override
	protected void onHandleWork(Intent intent) {
		if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "onHandleIntent");
		}
		if(intent == null || !intent.hasExtra(EXTRA_ACCOUNT) || !intent.hasExtra(EXTRA_CONVERSATION_ID)) {
			if(Log.isLoggable(LOG_TAG, Log.WARN)) {
				Log.w(LOG_TAG, "Started without required extras.");
			}
		}
		else {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Will attempt to push audio for conversation " + intent.getLongExtra(EXTRA_CONVERSATION_ID, -1));
			}

			AudioNoteConversation avc = AudioNoteConversation.get(this,intent.getLongExtra(EXTRA_CONVERSATION_ID, -1));
			Account a = intent.getParcelableExtra(EXTRA_ACCOUNT);
			// Only conversations in CHUNKED are pushed. Any other state is left untouched by this
			// job.
			if(avc == null || avc.getSyncStatus() != AudioNoteConversation.SyncStatus.CHUNKED) {
				if(Log.isLoggable(LOG_TAG, Log.WARN)) {
					Log.w(LOG_TAG, "Conversation, " + intent.getLongExtra(EXTRA_CONVERSATION_ID, -1) +
							", could not be found, or doesn't have syncStatus HAS_CONVERSATION");
				}
			}
			else {
				// uploadConversationChunk addresses chunks by conversationId. Without one the
				// conversation is reset to DEFAULT instead of being uploaded.
				if(!TextUtils.isEmpty(avc.getConversationId())) {
					// Passing true allows exactly one retry after the server rejects the auth
					// token.
					uploadChunks(a, avc, true);
				}else {
					if (Log.isLoggable(LOG_TAG, Log.WARN)) {
						Log.w(LOG_TAG, "Conversation " + avc.getId() + " has no conversationId.  Status will be changed to DEFAULT.");
					}
					avc.setSyncStatus(AudioNoteConversation.SyncStatus.DEFAULT,System.currentTimeMillis());
					avc.update(this);
				}
			}
		}
	}


	/**
	 * Uploads any AudioNoteConversation.Chunk in an AudioNoteConversation that have not yet been
	 * uploaded.
	 *
	 * @param a the account used to get an auth token
	 * @param audio the conversation whose chunks are uploaded
	 * @param tryAgain whether to retry once after the auth token was rejected
	 */
	private void uploadChunks(Account a, AudioNoteConversation audio, boolean tryAgain) {
		// Only chunks still in DEFAULT are fetched, so chunks uploaded in an earlier run are not
		// sent again.
		List<AudioNoteConversation.Chunk> chunks = audio.getChunks(this,
				AudioNoteConversation.Chunk.SyncStatus.DEFAULT);
		boolean uploadSucceeded = false;
		if(chunks.size() > 0) {
			AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(this, a, null);
			try {
				//TODO find a better way to deal with the blocking call
				Bundle bundle = future.getResult(10L, TimeUnit.SECONDS);
				if(bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
					// Set before the loop. Any failed chunk clears it, so the conversation becomes
					// UPLOADED only when every pending chunk succeeded.
					uploadSucceeded = true;
					String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					for(AudioNoteConversation.Chunk c : chunks) {
						if(!uploadChunk(authToken, audio, c)) {
							//this means the chunk was not uploaded and will be tried again later
							//               i.e. network is not available or not allowed
							uploadSucceeded = false;
							if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        						Log.d(LOG_TAG, "Failed to upload chunk, " + c.getId());
							}
							// The remaining chunks stay in DEFAULT and are picked up on a later
							// run.
							break;
						}
					}
				}else {
					// The bundle holds no token, so the user is prompted to sign in and nothing is
					// uploaded.
					CogiAuthenticatorService.notifyToAuthenticate(this, bundle);
				}
			}catch(OperationCanceledException e) {
				if(Log.isLoggable(LOG_TAG, Log.WARN)) {
					Log.w(LOG_TAG, "Canceled getting auth token", e);
				}
			}catch(AuthenticatorException e) {
				if(Log.isLoggable(LOG_TAG, Log.WARN)) {
					Log.w(LOG_TAG, "Failed getting auth token", e);
				}
			}catch(IOException e) {
				if(Log.isLoggable(LOG_TAG, Log.WARN)) {
					Log.w(LOG_TAG, "Failed reading auth token", e);
				}
			}catch (UserNotAuthorizedException e) {
				AccountManager mgr = AccountManager.get(this);
				if (mgr != null) {
					// Invalidating the rejected token makes the next getAuthToken fetch a fresh
					// one instead of returning the cached one. The retry passes false, so a second
					// rejection ends here instead of recursing again.
					mgr.invalidateAuthToken("com.cogi", e.getFailedUserSessionToken());
					if (tryAgain) uploadChunks(a, audio, false);
				}
			}
		}else {
			if(audio.getChunks(this, AudioNoteConversation.Chunk.SyncStatus.UPLOADED).size() > 0) {
				//This conversation has chunks and they are all uploaded, so it is assumed to have succeeded.
				uploadSucceeded = true;
				if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Conversation, " + audio.getId() + ", in state CHUNKED has chunks which are updloaded, " +
							"but none that are not. We'll assume upload has succeeded.");
				}
			}else {
				//This shouldn't happen but if it does, will change conversation state to HAS_CONVERSATION
				// which will cause it to be re-chunked on next sync
				uploadSucceeded = false;
				if(Log.isLoggable(LOG_TAG, Log.WARN)) {
					Log.w(LOG_TAG, "Conversation, " + audio.getId() + ", has no chunks.  Upload is" +
							" assumed failed, will re-chunk.");
				}
				audio.setSyncStatus(AudioNoteConversation.SyncStatus.HAS_CONVERSATION, System.currentTimeMillis());
				audio.update(this);
				// A sync is requested so the conversation, now back in HAS_CONVERSATION, is
				// re-chunked.
				CogiSyncService.requestSync(a, new Bundle());
			}
		}
		// Reached when every pending chunk uploaded, or when there were none pending but some were
		// already UPLOADED.
		if(uploadSucceeded) {
			if(Log.isLoggable(LOG_TAG, Log.INFO)) {
				Log.i(LOG_TAG, "Audio uploaded for conversation, " + audio.getId() + ", global id, " + audio.getConversationId());
			}
			audio.setSyncStatus(AudioNoteConversation.SyncStatus.UPLOADED, System.currentTimeMillis());
			audio.update(this);
			CogiSyncService.requestSync(a, new Bundle());
		}
	}


	/**
	 *
	 * @return Returns {@code true} if the upload was successful and {@code false} otherwise.  The
	 * intent is that on a {@code false} result the upload should be skipped now, and tried again
	 * later such that the failure is not seen as a fatal failure of this chunk.
	 */
	private boolean uploadChunk(String authToken, AudioNoteConversation audio, AudioNoteConversation.Chunk chunk)
			                                                   throws UserNotAuthorizedException {
		boolean uploadSucceeded = false;
		// When the Wi-Fi-only preference blocks the upload, false is returned. The chunk stays
		// DEFAULT and is retried later rather than treated as broken.
		if(SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(this)) {
			//skip this upload
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Not allowed to upload audio chunk, " + chunk.getId() +
						" for conversation " + audio.getId());
			}
		}else {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Attempting to upload audio chunk, " + chunk.getId() +
						" for conversation " + audio.getId());
			}
			if(chunk.getSyncStatus() == AudioNoteConversation.Chunk.SyncStatus.DEFAULT) {
				File chunkFile = chunk.getFile();
				if(chunkFile == null || !chunkFile.exists()) {
					//set state to HAS_CONVERSATION, which will cause it to be chunked and tried again later
					Log.w(LOG_TAG, "Chunk with file, " + (chunkFile == null ? null : chunkFile.getAbsolutePath()) + ", does not exist, will re-chunk.");
					// The conversation is sent back for re-chunking, and false is returned so the
					// caller stops uploading this round.
					audio.setSyncStatus(AudioNoteConversation.SyncStatus.HAS_CONVERSATION, System.currentTimeMillis());
					audio.update(this);
				}else {
					String mimeType = chunk.getMimeType();
					if(mimeType != null) {
						// May throw UserNotAuthorizedException, which propagates to uploadChunks
						// for its single retry. The chunk is marked UPLOADED only after a
						// successful result, so a failed upload leaves it in DEFAULT.
						uploadSucceeded = CloudServiceProxyRetrofit.getInstance(this).uploadConversationChunk(audio.getConversationId(),
								chunk.getChunkNumber(), chunk.getFile(), mimeType, authToken);
						if(uploadSucceeded) {
							chunk.setSyncStatus(AudioNoteConversation.Chunk.SyncStatus.UPLOADED);
							chunk.update(this);
						}
					}else {
						Log.w(LOG_TAG, "Chunk with file, " + chunkFile.getAbsolutePath() +
								", has unknown mimetype. will re-chunk.");
						audio.setSyncStatus(AudioNoteConversation.SyncStatus.HAS_CONVERSATION, System.currentTimeMillis());
						audio.update(this);
					}
				}
			}else {
				if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Chunk, " + chunk.getId() + ", is already uploaded."); 
				}
				// A chunk that is not in DEFAULT counts as a success so it does not stop the
				// caller's loop.
				uploadSucceeded = true;
			}
		}
		return uploadSucceeded;
	}
}
