package edu.zalnefen.cnse.cogi.android.mobile;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PersonalizationPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PromotionsPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SharedPrefsMigration;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsActivity;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.UserInfoUpdater;
import edu.zalnefen.cnse.cogi.android.mobile.share.DemoSessionFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.utils.HockeyLog;

/**
 * Shows a loading screen only when upgrade or first-use work is pending. Otherwise it goes
 * straight to SnapshotActivity. When it is shown, it leaves only after both the minimum timer and
 * the LoadingTask have finished. Whichever finishes second calls gotoSnapshot.
 */
public class SplashActivity extends CogiActivity implements CogiServiceProxy.Listener {

	public static final String LOG_TAG = "SplashActivity";

	/**
	 * The minimum time the splash should be visible.  After this time, the application will be moved to the next screen, if possible.
	 */
	public static final long MIN_TIME_VISIBLE = 1000L;

	private CogiServiceProxy service;

	private TextView progressText;
	private ProgressBar progressBar;

	private LoadingTask loadingTask;
	private MinimumTimerTask minimumTimerTask;

	private final Handler timerHandler = new Handler();

	/**
	 * Gates every use of service, loadingTask and minimumTimerTask. These are created only in the
	 * shown branch and stay null otherwise.
	 */
	private boolean isShown = false;

	/**
	 * Set on the background thread by migratePreferences and read by gotoSnapshot on the main
	 * thread.
	 */
	private boolean killCogiService;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//We have requested permissions.
		if(requestCode == PermissionsHelper.PERMISSIONS_ACTIVITY_REQUEST_CODE){
			//All permissions are accounted for
			if(resultCode == RESULT_OK){
				
				//If we were in the splash activity, finish the on create process
				if(data.hasExtra("Calling_Method") && data.getExtras().getString("Calling_Method").equals("OnCreate")){
					// Only a request that came from onCreate completes startup here. A result
					// carrying any other Calling_Method does nothing.
					finishOnCreate();
				}
			}
			//We're missing some permissions
			else{
				//Check if we've asked before
				if(ApplicationState.PermissionsFirstCheck.wasChecked(this)){
					//Assume the user wants to continue on without proper permissions.
					finishOnCreate();		
				}else{
					//Ask for permissions
					ApplicationState.PermissionsFirstCheck.set(this, true);
					// PermissionsFirstCheck is set before asking again, so a second refusal takes
					// the branch above and continues without the permissions. The user is re-asked
					// at most once.
					Intent permissionsIntent = new Intent(this, PermissionsActivity.class);
					// Catch what activity first called to give back status after completion
					permissionsIntent.putExtra("Calling_Method", data.getStringExtra("Calling_Method"));
					startActivityForResult(permissionsIntent, PermissionsHelper.PERMISSIONS_ACTIVITY_REQUEST_CODE);
				}
			}

		}
	}

	//Break out on create into a second function.  Call at the completion of this one or the asynchronous permission one.
	private void finishOnCreate(){
		// The layout is set here, not in onCreate, so nothing is drawn until the permission flow
		// has resolved.
		setContentView(R.layout.activity_splash);

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onCreate");
		}

		progressText = (TextView)findViewById(R.id.progress_text);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		progressBar.setIndeterminate(true);

		//Start the service but don't necessarily allow it to do anything.  We will manage that until we know what states we're in.
		final Intent intent = new Intent(SplashActivity.this, CogiService.class);
		// On newer Android versions startService throws IllegalStateException when the app is in
		// the background. Startup continues without the service in that case.
		try {
			startService(intent);
		} catch (IllegalStateException e) {
			//Log in Android and HockeyApp if it's a background Start not Allowed Exception.
			Log.e("ssg_log", e.toString());
			HockeyLog.debug("ssg_log", e);
		}

		// Check it this is a brand new install.  If so, we may be showing the show promo, and loading service.
		if(PersonalizationPreferences.FirstUseItemCompleted.getFirstUseItemShown(this, 8L)
				&& !PromotionsPreferences.ImportExploreCogiPromotionalSession.get(this)
				&& ApplicationState.LastAppVersion.isCurrentVersion(this)
				&& !SyncPreferences.ResetSync.shouldReset(this)
				&& !SyncPreferences.RegenerateWaveformVectors.shouldRegenerate(this)) {
			//No need to show the splash screen.

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "should NOT show splash");
			}

			// The splash is skipped only when every pending-work flag is clear. Any one of them
			// routes startup through LoadingTask instead.
			gotoSnapshot();
		} else {
			//We should show the loading screen.

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "should show splash");
			}

			isShown = true;
			// Recorded immediately, so the next launch can skip the splash once the other
			// conditions are also clear.
			PersonalizationPreferences.FirstUseItemCompleted.saveFirstUseItemShown(this, true, 8L);
			service = new CogiServiceProxy();
			service.setListener(this);
			killCogiService = false;

			// Both tasks are created here but started later. The timer is posted in onResume, and
			// the loading task starts in onCogiServiceConnected.
			loadingTask = new LoadingTask();
			minimumTimerTask = new MinimumTimerTask();
		}  // end should show splash else clause

		//Regardless, make sure we're set up for syncing
		User currentUser = User.get(this, ApplicationState.CurrentUser.get(this));
		if(currentUser != null) {

			if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
				android.util.Log.d(LOG_TAG, "On init(), current user: " +
						currentUser.getName());
			}

			Account account = currentUser.getAccount();
			if (account != null) {
				Bundle periodicBundle = new Bundle();
				periodicBundle.putBoolean("com.cogi.mobile.sync.extra.user", true);
				periodicBundle.putBoolean("com.cogi.mobile.sync.extra.isexplicit", true);
				// if information is out of date then request update
				long lastUserUpdateMillis = SyncPreferences.UsersInfoLastUpdated.get(this);
				// 1000*60*60 = 3,600,000 ms, so an immediate sync is requested when the last user
				// update is more than one hour old.
				if (System.currentTimeMillis() - lastUserUpdateMillis > 1000*60*60) {
					if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
						android.util.Log.d(LOG_TAG, "Need user update now.  Will request.");
					}
					ContentResolver.requestSync(account, "edu.zalnefen.cnse.android.cogi", periodicBundle);
				} else {
					if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
						android.util.Log.d(LOG_TAG, "Only " +
								(System.currentTimeMillis() - lastUserUpdateMillis) / 1000 +
								"s since the last user update.");
					}
				}
				// Periods are in seconds, so 60*60 = 3600 s (one hour). ContentResolver keys
				// periodic syncs by account, authority and extras. These two calls therefore
				// register two separate syncs, and repeating them on later launches only updates
				// the existing periods.
				ContentResolver.addPeriodicSync(account,
						"edu.zalnefen.cnse.android.cogi",
						Bundle.EMPTY,
						60*60);
				ContentResolver.addPeriodicSync(account, "edu.zalnefen.cnse.android.cogi",  periodicBundle, (long)(60*60));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//See if we've checked for permissions before
		if (!ApplicationState.PermissionsFirstCheck.wasChecked(this) 
				&& !PermissionsHelper.haveAllDefaultPermissions(this)) {

			// If the permissions screen is already visible, this instance neither launches it nor
			// calls finishOnCreate.
			if(!PermissionsActivity.getIsVisible()){
				// Set before launching, so a refusal reported to onActivityResult continues
				// startup instead of asking again.
				ApplicationState.PermissionsFirstCheck.set(this, true);

				Intent permissionsIntent = new Intent(this, PermissionsActivity.class);
				permissionsIntent.putExtra("Calling_Method", "OnCreate");
				startActivityForResult(permissionsIntent, PermissionsHelper.PERMISSIONS_ACTIVITY_REQUEST_CODE);
			}

		}else{
			//finish onCreate
			finishOnCreate();
		}

		
	}
	
	@Override
	protected void onResume() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onResume()");
		}

		super.onResume();

		FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Splash");

		if (isShown) {
			// Posted again on every resume. The timer runs on the main thread after
			// MIN_TIME_VISIBLE (1000 ms).
			timerHandler.postDelayed(minimumTimerTask, MIN_TIME_VISIBLE);
			// Connecting triggers onCogiServiceConnected, which starts the loading task.
			service.bind(this);
		}

		//Check for HockeyApp crashes
		checkForCrashes();

	}
	@Override
	protected void onPause() {

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onPause()");
		}
		super.onPause();
		//Only release the service if it was transferred into memory
		if (isShown) {
			// Paired with the bind in onResume. The isShown check is needed because service is
			// null otherwise.
			service.unbind(this);
			// The pending timer is removed here and posted again in onResume.
			timerHandler.removeCallbacks(minimumTimerTask);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(this, AuthenticatorActivity.class);
		switch (item.getItemId()) {
		case R.id.menu_sign_in:
			intent.setAction("com.cogi.mobile.activity.account.register.login");
			break;
		// Create account keeps the authenticator's default action. Both menu choices finish the
		// splash.
		case R.id.menu_create_account:
			break;
		default:
			return false;
		}
		startActivity(intent);
		finish();
		return true;
	}

	@Override
	public void onCogiServiceConnected() {

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onCogiServiceConnected()");
		}

		if (isShown) {
			// An AsyncTask can execute only once. A reconnect after a later onResume finds it
			// RUNNING or FINISHED, and that is only logged.
			if (loadingTask.getStatus() == AsyncTask.Status.PENDING) {
				loadingTask.execute();

			} else {
				Log.w(LOG_TAG, "loadingTask has status: " + loadingTask.getStatus());
			}
		}
	}

	@Override
	public void onCogiServiceDisconnected() {
		// Overridden because required by the interface, not because it's necessary to handle these events.
	}

	private void gotoSnapshot() {
		// Cleared before stopping, so a repeated call stops the service at most once.
		if (killCogiService) {
			killCogiService = false;
			stopService(new Intent(this, CogiService.class));
		}

		startActivity(new Intent(this, SnapshotActivity.class));
		// Must directly follow startActivity to apply to this transition.
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		finish();
	}

	/**
	 * Registers the HockeyApp crash manager using the app identifier from the manifest meta-data.
	 */
	private void checkForCrashes() {
		try {
			String appIdentifier = getPackageManager()
					.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("net.hockeyapp.android.appIdentifier");
			CrashManager.register(this, appIdentifier, new CogiCrashManagerListener());
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package name should always resolve, so a failure is surfaced as an
			// unchecked exception.
			throw new RuntimeException(e);
		}
	}

	private class MinimumTimerTask implements Runnable {

		private boolean hasMinimumTimeElapsed = false;

		@Override
		synchronized public void run() {

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Minimum time has elapsed.");
			}

			hasMinimumTimeElapsed = true;

			// If loading is still running, onPostExecute performs the navigation instead.
			if (loadingTask.isDone()) {

				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Minimum time has elapsed and loading task is done, so gotoSnapshot.");
				}

				gotoSnapshot();
			}

		}

		synchronized boolean hasMinimumTimeElapsed() {
			return hasMinimumTimeElapsed;
		}
	}

	private class LoadingTask extends AsyncTask<Void, Void, Void> {

		private boolean isDone = false;

		/**
		 * Order matters. Preferences are migrated first so later steps read the migrated names.
		 * The version is saved last so each step's LastAppVersion.isBefore check still sees the
		 * old version. If the task dies partway, isCurrentVersion stays false and the whole
		 * sequence runs again on the next launch.
		 */
		@Override
		protected Void doInBackground(Void... voids) {

			//Migrate preferences names before doing any updates.
			boolean isFirstInstallAfterUpdate = migratePreferences();

			// import explore cogi session
			importExploreCogi();

			// Need to pull user info from content provider?
			updateUserInfo(isFirstInstallAfterUpdate);

			//Turn off real-time encoding if necessary.
			turnOffRealTimeEncoding(isFirstInstallAfterUpdate);

			//Reset all of the sync status's if necessary
			resetSync();

			//Regenerate waveform vectors if necessary
			regenerateWaveformVectors();

			//Save the current version so we can know what state to revert to if necessary next upgrade.
			ApplicationState.LastAppVersion.saveToCurrent(SplashActivity.this);

			return null;
		}

		/**
		 * Imports a promotional session from Explore-CoGi if necessary.
		 */
		private void importExploreCogi() {
			// The flag is cleared only after the insert returns. An exception leaves it set, so
			// the import is retried on the next launch.
			if (PromotionsPreferences.ImportExploreCogiPromotionalSession.get(SplashActivity.this)) {

				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "adding demo session");
				}

				//Show to the user that the demo session is loading
				if(progressText != null){
					// doInBackground runs off the main thread, so all view changes are posted to
					// the view's thread.
					progressText.post(new Runnable() {
						@Override
						public void run() {
							progressText.setVisibility(View.VISIBLE);
							progressText.setText(R.string.splash_loading_session);
						}
					});
				}

				DemoSessionFactory factory = new DemoSessionFactory();
				factory.insertDemoSessions(SplashActivity.this, service);
				PromotionsPreferences.ImportExploreCogiPromotionalSession.save(SplashActivity.this, false);
			} else {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "demo session does not need to be loaded.");
				}
			}
		}

		/**
		 * Forces the devices to re-run CloudSync for all Sessions due to a major upgrade
		 */
		private void resetSync() {
			// This method never turns CloudSyncAllowed back on after disabling it.
			if (SyncPreferences.ResetSync.shouldReset(SplashActivity.this)) {

				if (Log.isLoggable(LOG_TAG, Log.INFO)) {
					Log.i(LOG_TAG, "Resetting sync.");
				}

				//Disable the sync manager
				SyncPreferences.CloudSyncAllowed.setIsAllowed(SplashActivity.this, false);

				//Inform the user what's happening
				progressText.post(new Runnable() {
					@Override
					public void run() {
						progressText.setVisibility(View.VISIBLE);
						progressText.setText(R.string.turning_off_sync);
					}
				});


				//Retrieve sessions
				Cursor cursor = getContentResolver().query(CogiContract.Session.URI,
						new String[] {BaseColumns._ID},
						null,
						null,
						null);
				if (cursor != null) {
					try {
						//Find the number of sessions for our progress bar
						final int sessionCount = cursor.getCount();
						progressText.post(new Runnable() {
							@Override
							public void run() {
								// With zero sessions the bar stays indeterminate.
								if(sessionCount > 0) {
									progressBar.setIndeterminate(false);
									progressBar.setProgress(0);
									progressBar.setMax(sessionCount);
								}
							}
						});


						while (cursor.moveToNext()) {
							// Column 0 is _ID, the only column projected.
							int id = cursor.getInt(0);
							final Session session = Session.get(SplashActivity.this, id);
							if (session != null) {

								//Update the progress bar; the runnable formats the title into the message
								progressText.post(new ProgressTextUpdateResettingSyncRunnable(
										session.getTitle(SplashActivity.this),
										true));
								//Performing the update
								session.resetSync(SplashActivity.this);
							}
						}
					}
					finally {
						cursor.close();
					}
				}

				//Update preferences to not continue resetting sync
				SyncPreferences.ResetSync.setShouldReset(SplashActivity.this, false);
				//Inform the user what has happening
				progressText.post(new Runnable() {
					@Override
					public void run() {
						progressText.setVisibility(View.VISIBLE);
						progressText.setText(R.string.resetting_sync_done);
					}
				});
			}

		}

		/**
		 * Regenerate the waveform vectors using the latest waveform model.
		 */
		private void regenerateWaveformVectors() {
			if (SyncPreferences.RegenerateWaveformVectors.shouldRegenerate(SplashActivity.this)) {

				if (Log.isLoggable(LOG_TAG, Log.INFO)) {
					Log.i(LOG_TAG, "regenerating waveform vectors.");
				}

				//Retrieve audio notes
				Cursor cursor = getContentResolver().query(CogiContract.Note.URI,
						null,
						"type=? OR type=?",
						new String[] {Note.Type.AUDIO.toString(), Note.Type.CALL_AUDIO.toString()},
						null);
				try {
					// The query limits the rows to AUDIO and CALL_AUDIO notes. The cast below
					// relies on these parsing to AudioNote. The cursor may be null, which is why
					// close is guarded in finally.
					final List<Note> audioNotes = Note.parseMutliple(cursor);

					if (Log.isLoggable(LOG_TAG, Log.INFO)) {
						Log.i(LOG_TAG, "Generating waveform vectors for " + audioNotes.size() + " audio notes.");
					}

					// With no audio notes, sync is left untouched but the regenerate flag is still
					// cleared.
					if (audioNotes.size() > 0) {
						//Save the status of the avaliblity of sync.
						boolean cloudSyncIsEnabled = SyncPreferences.CloudSyncAllowed.isAllowed(SplashActivity.this);

						//Disabled the sync manager when purporting the notes
						if (cloudSyncIsEnabled) {
							// The prior state is remembered so sync is re-enabled only if it was
							// on before.
							SyncPreferences.CloudSyncAllowed.setIsAllowed(SplashActivity.this, false);
						}

						//Inform the user what is happening
						final String message = SplashActivity.this.getString(R.string.updating_waveform_model);
						progressText.post(new Runnable() {
							@Override
							public void run() {
								progressText.setText(message);
								progressText.setVisibility(View.VISIBLE);

								//Set the progress bar appropriately
								progressBar.setIndeterminate(false);
								progressBar.setProgress(0);
								progressBar.setMax(audioNotes.size());
							}
						});

						//Enumerate notes
						for (Note note : audioNotes) {
							// Advances once per note, including notes that already have a vector,
							// so the bar reaches audioNotes.size().
							progressText.post(new ProgressTextUpdateRunnable(message, true));

							AudioNote audioNote = (AudioNote)note;
							Attachment vectorAttachment = audioNote.getWaveformVectorAttachment(SplashActivity.this);

							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
								Log.d(LOG_TAG, "Regenerating waveform for note, " + note.getId() + ", attachment: " + vectorAttachment);
							}

							//If the file exists, we will not generate it.  If it doesn't exist, it will be regenerated on demand.
							if (vectorAttachment == null) {
								File waveformVectorFile = audioNote.getNewWaveformVectorFile(SplashActivity.this);

								try {
									//Generate the waveform vector file using the latest code.
									audioNote.saveWaveformVector(SplashActivity.this, waveformVectorFile, false);

									if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
										Log.d(LOG_TAG, "Setting waveform vector for " + note.getId() + " to " + waveformVectorFile.getAbsolutePath());
									}
								} catch (FileNotFoundException e) {
									// There's nothing we can do about this exception, but it represents a problem that
									// should be repaired.
									Log.w(LOG_TAG, "Unexpected exception regenerating waveforms", e);
								}
							}
						}

						//Re-enable sync
						if (cloudSyncIsEnabled) {
							SyncPreferences.CloudSyncAllowed.setIsAllowed(SplashActivity.this, true);
						}
					}

					//Save that the waveform vectors don't need to be regenerated.
					SyncPreferences.RegenerateWaveformVectors.setShouldRegenerate(SplashActivity.this, false);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}

		/**
		 * Turn off real-time encoding if necessary.  This may occur if this application is updated from a previous
		 * version where real-time encoding was enabled.
		 */
		private void turnOffRealTimeEncoding(boolean isFirstInstallAfterUpdate) {

			// isFirstInstallAfterUpdate is true when the saved version is before 1.0.0.
			if (!isFirstInstallAfterUpdate) {
				// check if the app should turn off cogi real time encoding
				if (HighlightPreferences.EncodeAudioLive.shouldEncodeLive(SplashActivity.this)) {

					// check cogi current version is lower or newer.
					if (ApplicationState.LastAppVersion.isBefore("1.14.4", SplashActivity.this)) {

						// display user progress message
						if (progressText != null) {
							progressText.post(new Runnable() {
										@Override
										public void run() {
											progressText.setVisibility(View.VISIBLE);
											progressText.setText(R.string.turing_off_realtime_encoding);
										}
									}
									);
						}

						progressBar.post(new Runnable() {
							@Override
							public void run() {
								progressBar.setIndeterminate(true);
							}
						});

						//Turn off for real-time encoding
						HighlightPreferences.EncodeAudioLive.setShouldEncodeLive(SplashActivity.this, false);

						//Wait a few seconds to show the feedback
						synchronized (this) {
							try {
								// wait releases this task's monitor, so a main-thread call to the
								// synchronized isDone() does not block during the six-second
								// pause.
								wait(6000);
							} catch (InterruptedException e) {
								// No one is going to interrupt this thread.
							}
						}
					} else {
						if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
							Log.d(LOG_TAG, "Don't need to turn off real-time encoding because the last version, " + ApplicationState.LastAppVersion.get(SplashActivity.this) + " was > 1.14.4");					}

					}
				}
			} else {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Don't need to turn off real-time encoding because it's a first install.");
				}
			}
		}

		/**
		 * Upgrades preferences from previous versions of the application.
		 *
		 * @return {@code true} if this is the first time the application was
		 * installed.
		 */
		private boolean migratePreferences() {

			//Perform the migration if it's necessary
			if (service.isConnected() && ApplicationState.LastAppVersion.isBefore("2.6.5", SplashActivity.this)) {

				if (Log.isLoggable(LOG_TAG, Log.INFO)) {
					Log.i(LOG_TAG, "Migrating preferences.");
				}

				SharedPrefsMigration migration = new SharedPrefsMigration(SplashActivity.this);
				// Runs only when the service is connected and the last version is before 2.6.5.
				// The service is then stopped on leaving the splash.
				migration.run();

				//Closes the Cogi Service at the end of this activity
				killCogiService = true;

			} else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Preferences don't need migrating.");
			}
			// Computed after migration. The callers treat true as a first install and skip the
			// upgrade fixes.
			return ApplicationState.LastAppVersion.isBefore("1.0.0", SplashActivity.this);
		}
		/**
		 * If the last cogi version was less than 2.2.2 then user's information
		 * may not have been full updated.
		 */
		private void updateUserInfo(boolean isFirstInstallAfterUpdate) {
			// Skipped on a first install and when the service is not connected.
			if (!isFirstInstallAfterUpdate && service.isConnected() &&
					ApplicationState.LastAppVersion.isBefore("2.2.2", SplashActivity.this)) {

				try {
					User currentUser = service.getCurrentUser();
					UserInfoUpdater.startService(SplashActivity.this, currentUser);

				} catch (RemoteException e) {
					// Ignored; the user info is simply not updated.
				}
			}
		}

		@Override
		synchronized protected void onPostExecute(Void unused) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Loading task is complete.");
			}

			// Set before the timer check, so a timer that fires afterwards sees the task as done
			// and navigates.
			isDone = true;

			if (minimumTimerTask.hasMinimumTimeElapsed()) {

				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Loading task is complete and minimum time has elapsed, so gotoSnapshot");
				}

				gotoSnapshot();
			}
		}

		synchronized public boolean isDone() {
			return isDone;
		}

	} // end loading task

	/**
	 * Runs on the view's thread. Each post replaces the text and, if requested, adds one to the
	 * progress bar.
	 */
	private class ProgressTextUpdateRunnable implements Runnable {


		private final String text;
		private final boolean shouldIncrementProgress;

		ProgressTextUpdateRunnable(final String text, final boolean shouldIncrementProgress) {
			this.text = text;
			this.shouldIncrementProgress = shouldIncrementProgress;
		}

		final protected String getText() {
			return text;
		}

		/**
		 * Hook for subclasses. run is final, so formatting is the only behaviour a subclass can
		 * change.
		 */
		protected String getFormattedText() {
			return text;
		}

		@Override
		public final void run() {
			progressText.setText(getFormattedText());

			//Advance the progress bar
			if (shouldIncrementProgress) {
				progressBar.setProgress(progressBar.getProgress() + 1);
			}
		}
	}

	private class ProgressTextUpdateResettingSyncRunnable extends ProgressTextUpdateRunnable{

		ProgressTextUpdateResettingSyncRunnable(final String text, final boolean shouldIncrementProgress) {
			super(text, shouldIncrementProgress);
		}
		@Override
		protected final String getFormattedText() {
			// The session title is substituted as an argument into the resource pattern.
			// Apostrophes and braces in the pattern follow MessageFormat quoting rules.
			return MessageFormat.format(getString(R.string.resetting_sync_for_session), getText());
		}
	}

}
