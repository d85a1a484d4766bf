/*
 * Fetches the server audio for one Call, saves it locally, and chains on to pulling the call's
 * highlight data. call() either clears a call lacking a conversation id or requests an auth token
 * asynchronously. GetAudioUrlHandler receives the token and asks CloudServiceProxyRetrofit for the
 * audio URL, whose reply arrives as a Message to ResultHandler. ResultHandler submits an
 * AudioDownloader to the shared executor, which streams the file, marks the call PULLED, slices
 * the audio and submits a CallHighlightDataPuller. The context, account, call and executor fields
 * are shared across these steps, and several failure paths schedule a delayed sync instead of
 * retrying in place.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.utils.StorageCheck;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiSyncAdapter;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Tracks everything needed to pull the audio from a call.
 */
public class CallAudioPuller implements Callable<Void>
{
	public static final String LOG_TAG = "CallAudioPuller";
	
	final private Context context;
	final private Account account;
	final private Call call;
	/**
	 * The same executor runs AudioDownloader and then CallHighlightDataPuller.
	 */
	final private ScheduledExecutorService executor;

	public CallAudioPuller(Context context, 
			Account account,
			Call call,
			ScheduledExecutorService executor)
	{
		this.context = context;
		this.account = account;
		this.call = call;
		this.executor = executor;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public Void call() throws Exception
	{
		if( Log.isLoggable(LOG_TAG, Log.INFO) ) {
			Log.i(LOG_TAG, getClass().getSimpleName() + ".call() for call: " + call);
		}
		
		// A null or empty id resets the sync state to UNSYNCD, normalizes the id to null, and
		// persists the call.
		if( call.getConversationId() == null
				|| call.getConversationId().isEmpty() )
		{
			// This call has no conversation ID.  Clear out all server-related data
			// so we don't try to pull.
			Log.w(LOG_TAG, "Call, " + call + " has no conversation ID.");
			call.setSyncState(Call.SyncState.UNSYNCD);
			call.setConversationId(null);
			call.insertOrUpdate(context);
		} else {
			// Got a conversation ID, go check for the audio file.
			CogiAuthenticatorService.getAuthToken(context, account, new GetAudioUrlHandler());
		}
		
		// Returns before the token arrives; the rest of the work happens in GetAudioUrlHandler.
		return null;
	}
	
	/**
	 * Receives the auth token result and starts the audio URL lookup.
	 */
	private class GetAudioUrlHandler
	implements AccountManagerCallback<Bundle>
	{

		/* (non-Javadoc)
		 * @see android.accounts.AccountManagerCallback#run(android.accounts.AccountManagerFuture)
		 */
		@Override
		public void run(AccountManagerFuture<Bundle> future)
		{
			// Starting from an empty bundle means a failed getResult leaves no token and no
			// intent, so the else branch finds nothing to launch.
			Bundle bundle = new Bundle();
			try {
				bundle = future.getResult();
			} catch( Exception e ) {
				if( Log.isLoggable(LOG_TAG, Log.ERROR) ) {
					Log.e(LOG_TAG, "acquiring auth token did not succeed.", e);
				}
			}
			if( bundle.containsKey(AccountManager.KEY_AUTHTOKEN) ) {
				String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				// new Handler(callback) binds to the Looper of the thread running this callback,
				// so ResultHandler's messages are delivered on that thread.
				CloudServiceProxyRetrofit.getInstance().getAudioUrl(call.getConversationId(),
						authToken,
						new Messenger(new Handler(new ResultHandler())));
			} else {
				Intent authenticateToCogiIntent = bundle.getParcelable(AccountManager.KEY_INTENT);
				if( authenticateToCogiIntent != null ) {
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity
					// context.
					authenticateToCogiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(authenticateToCogiIntent);
				}
			}
		}
		
		/**
		 * Reads the getAudioUrl reply and either starts the download or schedules a retry.
		 */
		private class ResultHandler implements Handler.Callback {

			/* (non-Javadoc)
			 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
			 */
			@Override
			public boolean handleMessage(Message message)
			{
				boolean handled = true;
				Bundle resultBundle = message.getData();
				if( Log.isLoggable(LOG_TAG, Log.VERBOSE) ) {
					Log.v(LOG_TAG, "getAudioUrl callback bundle: " + resultBundle);
				}
				// These literal keys must match what the proxy puts in the reply. An absent flag
				// reads as false and takes the failure branch.
				boolean successFlag = resultBundle.getBoolean("com.cogi.cloud.keySuccessFlag");
				if( successFlag && resultBundle.containsKey("com.cogi.cloud.audioUrl") ) {
					// Get the audio URL
					String audioUrl = resultBundle.getString("com.cogi.cloud.audioUrl");
					if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
						Log.d(LOG_TAG, "Got audio URL, " + audioUrl
								+ ", for conversation ID, " + call.getConversationId());
					}
					// Download the audio file
					executor.submit(new AudioDownloader(audioUrl));
				} else {
					// Request failed.  Get the sync adapter to re-try.
					if( Log.isLoggable(LOG_TAG, Log.WARN) ) {
						Log.w(LOG_TAG, "Call to getAudioUrl failed for call with conversation ID "
								+ call.getConversationId() + ".");
					}
					CogiSyncService.requestDelayedSync(context,
							account,
							null,
							CogiSyncService.DELAY_SYNC_AFTER_FAILURE,
							CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
							false);
				}
				// Always true, so the message counts as consumed.
				return handled;
			}
		}
	}

	/**
	 * Performs the download of the call audio file and updating the call.
	 */
	private class AudioDownloader
	implements Callable<Void>
	{
		/**
		 * Audio URL returned by getAudioUrl.
		 */
		private final String url;

		public AudioDownloader(String url) {
			this.url = url;
		}

		/* (non-Javadoc)
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		public Void call()
		{
			// When syncing is not allowed, nothing is fetched and a delayed sync is requested
			// instead.
			if( CogiSyncAdapter.isOkToSync(context) ) {
				if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
					Log.d(LOG_TAG, "downloadCallAudio(" + url + ") for call " + call);
				}
				File localFile;
				try {
					localFile = call.getAudioFile(context, true);
					int size = 0;
					URL connUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)connUrl.openConnection();
					// Only status 200 proceeds; any other code schedules a sync after 60000 ms,
					// that is one minute.
					boolean httpConnSuccess = conn.getResponseCode() == 200;
					if( httpConnSuccess ) {
						// Check we've got enough space to save the file
						File audioFile = call.getAudioFile(context, true);
						// getContentLength is -1 when the server sends no length, and that value
						// is passed through as is.
						if( ! StorageCheck.enoughStorageAvailable(audioFile.getParent(), conn.getContentLength()) ) {
							// Insufficient storage.  Mark the call as not synced for low space.
							call.setNoSyncLowSpace(true);
							call.insertOrUpdate(context);
							// Try the sync again in 15 minutes.
							CogiSyncService.requestDelayedSync(context,
									account,
									null,
									900000L,
									CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
									false);
						} else {
							try {
								InputStream in = new BufferedInputStream(conn.getInputStream());
								// After getInputStream, conn.getURL() reflects any redirect that
								// was followed. A different host means nothing is written, no sync
								// is requested, and null is returned, though the finally block
								// still disconnects.
								if( connUrl.getHost().equals(conn.getURL().getHost()) ) {
									FileOutputStream out = new FileOutputStream(localFile);
									// Copies in 1024-byte blocks and adds each to size; reads of
									// 1024, 1024 and 452 bytes give a size of 2500.
									byte[] buf = new byte[1024];
									int len = 0;
									while( (len = in.read(buf)) > 0 ) {
										size += len;
										out.write(buf, 0, len);
									}
									in.close();
									out.close();
								} else {
									Log.w(LOG_TAG, "Audio download url, " + connUrl.toString()
											+ ", got redirected to " + conn.getURL().getHost()
											+ ".  This is probably some sort of WIFI logon deal.");
									return null;
								} // end else: redirected
							} finally {
								conn.disconnect();
							}
							if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
								Log.d(LOG_TAG, "downloaded call audio and saved to "
										+ localFile.getAbsolutePath() + ", size: " + size);
							}
							
							// Clears any low-space flag left by an earlier attempt, then stores
							// the URI and PULLED state before slicing.
							call.setNoSyncLowSpace(false);
							call.setAudioUri(Uri.fromFile(localFile).toString());
							call.setSyncState(Call.SyncState.PULLED);
							call.insertOrUpdate(context);
							call.sliceAudio(context);

							// Start the conversation data pull
							CallHighlightDataPuller idPuller
									= new CallHighlightDataPuller(context, account, call, executor);
							// Chains the highlight data pull only after the audio is saved.
							executor.submit(idPuller);
							
							if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
								Log.d(LOG_TAG, "updated call audio URI: " + call);
							}
						}
					} else {
						// Download failed.
						CogiSyncService.requestDelayedSync(context, account, null,
								60000L,
								CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
								false);
						if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
							Log.d(LOG_TAG, "Requesting delayed sync due to HTTP Error Code "
									+ Integer.toString(conn.getResponseCode())
									+ " when attempting"
									+ "to download call audio MP3.");
						}
					}
				} catch (MalformedURLException e) {
					// A malformed URL is only logged; no sync is scheduled.
					Log.w(LOG_TAG, "Malformed audio URL, '" + url
							+ "', for call, " + call.toString(), e);
				} catch (IOException e) {
					Log.w(LOG_TAG, "Could not open connection to audio URL, '" + url + "'"
							+ " for call, " + call.toString(), e);
					// Connection, read and write failures all land here and retry through a
					// delayed sync.
					CogiSyncService.requestDelayedSync(context, account, null,
							CogiSyncService.DELAY_SYNC_AFTER_FAILURE,
							CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
							false);
				}
			} else {
				if( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
					Log.d(LOG_TAG, "Won't download call audio because it's not ok to sync.");
				}
				CogiSyncService.requestDelayedSync(context, account, null,
						CogiSyncService.DELAY_SYNC_AFTER_FAILURE, 
						CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
			}
			
			// The result value is unused; outcomes are recorded on the call or through sync
			// requests.
			return null;
		}
		
		
		
	} // End AudioDownloader class

}
