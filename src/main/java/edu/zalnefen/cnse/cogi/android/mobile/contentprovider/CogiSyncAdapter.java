package edu.zalnefen.cnse.cogi.android.mobile.contentprovider;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.AudioNoteTranscriptionUpdaterService;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CallTranscriptionPullerService;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.UserDataSynchronizer;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.UserInfoUpdater;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Sync adapter that picks one path from the extras: update user info, pull one call, pull one
 * audio note, or run a general user data sync. The work is handed to services or the shared
 * executor, so this returns before it finishes and never writes to syncResult.
 */
public class CogiSyncAdapter 
	extends AbstractThreadedSyncAdapter
{
	/**
	 * Extras keys for onPerformSync. Only one path runs per sync, checked in this order: user
	 * details flag, call id, audio note id.
	 */
	public static final String EXTRA_CALL_ID = "com.cogi.mobile.sync.extra.call";
	public static final String EXTRA_AUDIO_NOTE_ID = "com.cogi.mobile.sync.extra.audionoteid";
	public static final String EXTRA_UPDATE_USER_DETAILS = "com.cogi.mobile.sync.extra.user";
	
	/** 
	 * A log tag for convenient use with logger and distinguishing messages.
	 */
	public static final String LOG_TAG = "CogiSyncAdapter";

	/**
	 * A content resolver reference
	 */
	private ContentResolver contentResolver;
	
	/**
	 * A scheduled executor 
	 */
	private static final ScheduledExecutorService executor = 
		Executors.newScheduledThreadPool(1);
	
	
	/**
	 * Constructor.
	 * 
	 * @param context 			A reference to the service's context
	 * @param autoInitialize 	True if it should be auto initialized
	 */
	public CogiSyncAdapter (
		final Context context, 
		final boolean autoInitialize) 
	{
		super(context, autoInitialize);
		this.contentResolver = context.getContentResolver();
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param context 			A reference to the service's context
	 * @param autoInitialize 	True if it should be auto initialized
	 * @param allowParallelSyncs True if syncs may run in parallel
	 */
	public CogiSyncAdapter (
		final Context context, 
		final boolean autoInitialize,
		final boolean allowParallelSyncs)
	{
		super(context, autoInitialize, allowParallelSyncs);
		this.contentResolver = context.getContentResolver();
	}

	
	/**
	 * Accounts that are null or have no name are dropped with a warning. The user-info path
	 * ignores isOkToSync, while the other three paths require it.
	 */
	@Override
	public void onPerformSync(
		final Account account, 
		final Bundle extras, 
		final String authority, 
		final ContentProviderClient provider, 
		final SyncResult syncResult)
	{
		// Check for a valid account
		if ( account == null ) {
			Log.w(LOG_TAG, "onPerformSync called with null account." );
			return;
		}
		
		// Check for a valid account name
		if ( account.name == null || account.name.isEmpty() ) {
			Log.w(LOG_TAG, "onPerformSync called for account without a name." );
			return;
		}
		
		// Check for a request to update user info
		if ( extras != null && extras.getBoolean(EXTRA_UPDATE_USER_DETAILS, false) ) {
			User user = User.get(account);
			if ( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
				Log.d(
					LOG_TAG, 
					"onPerformSync for to update info for " 
						+ user.getName(this.getContext()));
			}
			
			if ( user != null ) {	
				Intent i = new Intent(this.getContext(), UserInfoUpdater.class);
				i.putExtra("com.cogi.mobile.services.sync.user", user);
				this.getContext().startService(i);
			}
		}
		
		// Check to see if a specific call was requested to be pulled
		else if ( extras != null && extras.containsKey(EXTRA_CALL_ID) ) {
			// Bundle.getInt returns 0 if the value stored under the key is not an int.
			int id = extras.getInt(EXTRA_CALL_ID);
			if ( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
				Log.d(LOG_TAG, "onPerformSync for " + account.name 
						+ " for call " + id);
			}
			
			if ( isOkToSync(this.getContext()) ) {
				Intent i = new Intent(this.getContext(), CallTranscriptionPullerService.class);
				// These literal keys must match the keys the receiving service reads.
				i.putExtra("com.cogi.mobile.services.transcriptionpuller.extra.callid", id);
				i.putExtra("com.cogi.mobile.service.transcriptionpuller.extra.account", account);
				this.getContext().startService(i);			
			}				
		}

		// Check to see if an audio note was requested to be pulled
		else if ( extras != null && extras.containsKey(EXTRA_AUDIO_NOTE_ID) ) {
			int id = extras.getInt(EXTRA_AUDIO_NOTE_ID);
			if ( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
				Log.d(LOG_TAG, "onPerformSync for " + account.name 
						+ " for audio note " + id);
			}
			
			if ( isOkToSync(this.getContext()) ) {
				Intent i = new Intent(this.getContext(), AudioNoteTranscriptionUpdaterService.class);
				i.putExtra("com.cogi.mobile.service.transcriptionpuller.extra.account", account);
				i.putExtra("com.cogi.mobile.services.transcriptionpuller.extra.audionoteid", id);
				this.getContext().startService(i);					
			}				
		}
		
		// Otherwise, continue with a general synchronization
		else {
			if ( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
				Log.d(LOG_TAG, "onPerformSync for " + account.name);
			}
			
			if ( isOkToSync(this.getContext()) ) {
				// Initiate synchronization for the account
				UserDataSynchronizer callSync =
					new UserDataSynchronizer(
						this.getContext(),
						account, 
						contentResolver,
						executor);
				// The executor is static and single-threaded, so general syncs from all adapter
				// instances queue and run one at a time. The synchronizer also gets the same
				// executor.
				executor.submit(callSync);
			}			
		}
	}
	
	
	/**
	 * Checks currently configured options to determine if synchronization 
	 * 	should occur.
	 */
	public final static boolean isOkToSync (final Context context) {
		boolean isOkay = false;
		
		// Check 'wifi only' setting
		if ( CogiPreferences.Synchronization.WifiOnly.get(context) ) {
			ConnectivityManager connMgr = 								
				(ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = 
				connMgr.getActiveNetworkInfo();

			// No active network means syncing is not possible
			if ( activeNetwork != null ) {
				if ( Log.isLoggable(LOG_TAG, Log.VERBOSE) ) {
					Log.v(LOG_TAG, 
						"Current network type: " + activeNetwork.getType());
				}
				
				switch ( activeNetwork.getType() ) {
					case ConnectivityManager.TYPE_ETHERNET:
						isOkay = true;
						break;
					case ConnectivityManager.TYPE_WIFI:
						isOkay = true;
						break;
						
					default:
						break;
				}
			}
		} else {
			isOkay = true;
		}
		
		// The "not OK" message logs at DEBUG, but the "OK" message needs VERBOSE as well.
		if ( Log.isLoggable(LOG_TAG, Log.DEBUG) ) {
			if ( isOkay ) {
				if ( Log.isLoggable(LOG_TAG, Log.VERBOSE) ) {
					Log.v(LOG_TAG, "Currently is OK to sync.");				
				}
			} else {
				Log.d(LOG_TAG, "Currently is not OK to sync.");
			}
		}
		
		return isOkay;
	}
	
	
	/**
	 * Reads only the automatic-sync flag for this account under the authority string given here.
	 */
	public static boolean isSyncable (final Account account) {
		boolean enabled = 
			ContentResolver.getSyncAutomatically(
				account, "edu.zalnefen.cnse.android.cogi");
				
		return enabled;
	}

}
