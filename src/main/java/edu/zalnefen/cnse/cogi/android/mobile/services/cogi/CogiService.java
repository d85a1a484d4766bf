/*
 * Keeps the app's session, notebook, call and audio-buffering state in a long-running service.
 * StateMachine holds one current State, and each transition replaces it with the successor that
 * State returns, saves it only when the two differ, then drives broadcasts, notifications, the
 * session watchdog and analytics. Provider is the binder handed to every bound client; it forwards
 * calls to StateMachine and turns TransitionException into RemoteException. Two receivers feed
 * broadcast intents and preference changes into the same machine. onCreate runs StateMachine.init
 * before registering receivers, and onDestroy unregisters them before shutting down recording and
 * phone monitoring.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.utils.StorageCheck;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.ImageNoteActivity;
import edu.zalnefen.cnse.cogi.android.mobile.NoteTextActivity;
import edu.zalnefen.cnse.cogi.android.mobile.SplashActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.Analytics;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notification;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.DemoPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PersonalizationPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.CogiPhoneCallNotification;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.NotificationHelper;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.State;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.TransitionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.notes.AudioRecoveryService;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncAdapter;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncBroadcastReceiver;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;
import edu.zalnefen.ssg.android.utils.prefs.PreferenceChangeListener;
import edu.zalnefen.ssg.android.utils.prefs.Preferences;
import edu.zalnefen.ssg.android.utils.prefs.PreferencesObserver;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>The CogiService is the glue that connects the UI and all of the
 * various actions and data streams.  It manages the current user, session,
 * notebook, active notes and overall app state through a state machine.</p>
 */
public class CogiService extends Service {
    /**
     * Logging tag
     */
    public static final String LOG_TAG = "CogiService";

    /**
     * Intent extra keys. EXTRA_NOTE carries the int note id that ACTION_RECOVER_AUDIO needs.
     * EXTRA_CALL and EXTRA_SESSION carry the Call or Session attached to the call-start and
     * session-change broadcasts. EXTRA_SYNC_EXTRAS carries a Bundle that is passed on to the sync
     * request unchanged.
     */
    public static final String EXTRA_NOTE = "com.cogi.service.note";
    public static final String EXTRA_CALL = "com.cogi.service.call";
    public static final String EXTRA_SESSION = "com.cogi.service.session";
    public static final String EXTRA_SYNC_EXTRAS = "com.cogi.service.extras.syncextras";
    /**
     * CogiActivityManager acts on ACTION_AUDIO_BUFFERING_REQUEST only when both of these boolean
     * extras are present; if either is missing, it logs a warning and changes nothing, including
     * the stored visibility.
     */
    public static final String EXTRA_AUDIO_BUFFERING_ENABLED = "com.cogi.service.audio.buffer.required";
    public static final String EXTRA_ACTIVITY_VISIBLE = "com.cogi.service.audio.buffer.visible";

    /**
     * Actions of the broadcasts this service sends out. The call-start, call-stop,
     * audio-buffering-failed, session-change and user-change broadcasts are built by the
     * broadcaster helpers near the end of the class.
     */
    public static final String ACTION_ON_SNAPSHOT_START = "com.cogi.service.broadcast.snapshot.start";
    public static final String ACTION_ON_SNAPSHOT_STOP = "com.cogi.service.broadcast.snapshot.stop";
    public static final String ACTION_ON_CALL_START = "com.cogi.service.broadcast.call.start";
    public static final String ACTION_ON_CALL_STOP = "com.cogi.service.broadcast.call.stop";
    public static final String ACTION_ON_AUDIO_BUFFERING_FAILED = "com.cogi.service.broadcast.audio.bufferingfailed";
    public static final String ACTION_SESSION_CHANGE = "com.cogi.service.broadcast.session.change";
    public static final String ACTION_USER_CHANGE = "com.cogi.service.broadcast.user.change";

    /** Below API 33 the unexported receivers require this signature permission, which only this app holds. */
    public static final String RECEIVER_PERMISSION = "com.cogi.mobile.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /**
     * Actions handled by CogiBroadcastReceiver, except ACTION_AUDIO_BUFFERING_REQUEST, which is
     * registered separately by CogiActivityManager together with its preference listener.
     */
    public static final String ACTION_RECOVER_AUDIO = "com.cogi.service.action.recoveraudio";
    public static final String ACTION_STOP_CURRENT_SESSION_IS_DELETED = "com.cogi.service.action.stopsession";
    public static final String ACTION_AUDIO_BUFFERING_REQUEST = "com.cogi.service.audio.buffer";
    public static final String ACTION_REQUEST_SYNC_CURRENT_USER = "com.cogi.service.action.requestsync";
    public static final String ACTION_REQUEST_SYNC_ENABLED_NOTIFICATION = "com.cogi.service.action.syncenabledcheck";
    /** Started by CogiAccountBroadcastReceiver when the device's accounts change. */
    public static final String ACTION_CHECK_USER = "com.cogi.service.action.checkuser";

    /**
     * Set after checkStorageRemaining posts the low-storage warning, so the warning is posted once
     * per low-storage spell rather than on every check. It is cleared when storage recovers, when
     * no session is running, or when a session stops. Because it is static, every instance in the
     * process shares it.
     */
    private static boolean lowStorageWarned = false;

    /**
     * The client Provider
     */
    private Provider provider;
    /**
     * Registered in onCreate and unregistered in onDestroy; its register method also registers
     * wifiReceiver, so the two receivers are always added and removed together.
     */
    private final CogiBroadcastReceiver receiver = new CogiBroadcastReceiver();
    /** Registered with receiver: wifi state changes reach only receivers registered at run time (API 26+). */
    private final CogiSyncBroadcastReceiver wifiReceiver = new CogiSyncBroadcastReceiver();

    /**
     * Period, in seconds, of the periodic poll sync.
     */
    public final static long PERIODIC_SYNC_POLL_FREQUENCY = 60 * 60; // 1 hr
    /**
     * Period, in seconds, of the periodic user info sync.
     */
    public final static long PERIODIC_SYNC_USER_INFO_FREQUENCY = 60 * 60; // 1hr;

    /**
     * Field initializers run in textual order, so stateMachine and activityManager must be
     * declared before the monitors that take them as constructor arguments; reordering these lines
     * would pass null into PhoneMonitor or SessionWatchdog.
     */
    private final StateMachine stateMachine = new StateMachine();
    private final PhoneMonitor phoneManager = new PhoneMonitor(stateMachine);
    private final CogiActivityManager activityManager = new CogiActivityManager();
    private final SessionWatchdog sessionWatchdog = new SessionWatchdog(this, stateMachine, activityManager);

    /**
     * Incremented by onBind and onRebind and decremented by onUnbind. Here it only feeds the debug
     * log. It is static, so it counts clients across every instance in the process.
     */
    private static int boundClients = 0;

    /**
     * The Provider is created once per service instance, and onBind returns this same binder to
     * every client.
     */
    public CogiService() {
        provider = new Provider();
    }

    @Override
    public void onCreate() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate");
        }

        // init runs first so that state is loaded before either receiver can deliver a broadcast;
        // the onReceive handlers call stateMachine getters, which dereference state and would fail
        // while it is still null.
        stateMachine.init();
        activityManager.register();
        receiver.register();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            if (intent != null) {
                Log.d(LOG_TAG, "onStartCommand, action: " + intent.getAction());
            } else {
                Log.d(LOG_TAG, "onStartCommand, null intent");
            }
        }

        // ACTION_CHECK_USER runs the current-user check made at start (StateMachine.init): when
        // the saved user's account is gone from the device, the running service signs it out.
        if (intent != null && ACTION_CHECK_USER.equals(intent.getAction()) && stateMachine.getUser().hasAccount()
                && !User.get(this, ApplicationState.CurrentUser.get(this)).hasAccount()) {
            try {
                // A User built from null becomes the new state user. If its account is null,
                // changeUser removes the old account's periodic syncs and posts the sign-in
                // notification.
                stateMachine.changeUser(new User(null));
            } catch (TransitionException e) {
                Log.e(LOG_TAG, "Failed to sign out the removed account.", e);
            }
        }

        // START_STICKY makes the system recreate the service after it is killed and call this
        // again with a null intent, which needs no work here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns the same provider, so every client talks to the one StateMachine of
        // this service.
        boundClients++;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onBind, clients: " + boundClients);
        }

        return provider;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boundClients--;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onUnbind, clients: " + boundClients);
        }

        // Returning false tells the system not to call onRebind for this intent; a later client
        // binding again goes through onBind.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        boundClients++;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onRebind, clients: " + boundClients);
        }
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onDestroy");
        }

        // Receivers are unregistered first so that no broadcast or preference change can start a
        // transition while the recording controller and the phone monitor are being stopped.
        activityManager.unregister();
        receiver.unregister();
        stateMachine.onDestroy();
        phoneManager.stop(this);

        // Takes the service out of the foreground and removes the buffering notification, so an
        // ongoing notification does not outlive the service.
        clearHighlightActiveNotification();

        super.onDestroy();
    }

    /**
     * Receives this app's requests to stop the session, recover audio, sync the current user and
     * recheck the sync notification. The isRegistered flag makes register and unregister safe to
     * call twice, because unregisterReceiver throws IllegalArgumentException for a receiver that
     * is not registered.
     */
    private class CogiBroadcastReceiver extends BroadcastReceiver {
        public boolean isRegistered = false;

        /**
         * Register this BroadcastReceiver to receive actions from the UI.
         */
        public synchronized void register() {
            if(!isRegistered) {
                isRegistered = true;

                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_STOP_CURRENT_SESSION_IS_DELETED);
                filter.addAction(ACTION_RECOVER_AUDIO);
                filter.addAction(ACTION_REQUEST_SYNC_CURRENT_USER);
                filter.addAction(ACTION_REQUEST_SYNC_ENABLED_NOTIFICATION);
                // Network state changes go to wifiReceiver through their own filter, so this
                // receiver never sees them and wifiReceiver sees nothing else.
                IntentFilter wifi = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);

                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    CogiService.this.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                    CogiService.this.registerReceiver(wifiReceiver, wifi, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // On this path the first receiver only accepts broadcasts whose sender holds
                    // RECEIVER_PERMISSION, while the wifi receiver is registered with no broadcast
                    // permission.
                    CogiService.this.registerReceiver(this, filter, RECEIVER_PERMISSION, null);
                    CogiService.this.registerReceiver(wifiReceiver, wifi);
                }
            }
        }

        /**
         * Unregister this BroadcastReceiver
         */
        public synchronized void unregister() {
            if(isRegistered) {
                isRegistered = false;
                // Both receivers are removed together because register added them together;
                // removing only one would leave the other registered after onDestroy.
                CogiService.this.unregisterReceiver(this);
                CogiService.this.unregisterReceiver(wifiReceiver);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_STOP_CURRENT_SESSION_IS_DELETED.equals(action)) {
                try {
                    // Passing true makes stopCurrentSession label the session-end analytics event
                    // "Manual" rather than "Timeout".
                    stateMachine.stopCurrentSession(true);
                } catch (TransitionException e) {
                    Log.w(LOG_TAG, "Could not stop current session as requested in a broadcast.", e);
                }

            } else if (ACTION_RECOVER_AUDIO.equals(action)) {
                if (intent.hasExtra(EXTRA_NOTE)) {
                    // hasExtra was checked above, so the -1 default only comes back if the extra
                    // is present but not an int.
                    int noteId = intent.getIntExtra(EXTRA_NOTE, -1);
                    AudioNote currentAudioNote = stateMachine.getAudioNote();

                    // Recovery is started only for a note other than the state's current audio
                    // note. When there is no current audio note, any id qualifies; a request for
                    // the active note is only logged.
                    if (currentAudioNote == null || currentAudioNote.getId() != noteId) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Will start " + AudioRecoveryService.class.getSimpleName() + " to recover audio for note, " + noteId);
                        }
                        Intent recoverIntent = new Intent(CogiService.this, AudioRecoveryService.class);
                        recoverIntent.putExtra("noteId", noteId);
                        // The note id is enqueued as work under AudioRecoveryService.JOB_ID, so
                        // the recovery runs as a background job instead of on this receiver's
                        // thread.
                        AudioRecoveryService.enqueueWork(CogiService.this, AudioRecoveryService.class,
                                AudioRecoveryService.JOB_ID, recoverIntent);
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "ACTION_RECOVER_AUDIO called on currently active note.");
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "ACTION_RECOVER_AUDIO broadcast without EXTRA_NOTE");
                }

            } else if (ACTION_REQUEST_SYNC_CURRENT_USER.equals(action)) {
                User currentUser = stateMachine.getUser();
                // Sync is requested only for a user with an account. Without EXTRA_SYNC_EXTRAS,
                // Bundle.EMPTY is passed, so the request carries no extras at all.
                if (currentUser != null && currentUser.hasAccount()) {
                    Bundle extras;
                    if(intent.hasExtra(EXTRA_SYNC_EXTRAS)) {
                        extras = intent.getBundleExtra(EXTRA_SYNC_EXTRAS);
                    } else {
                        extras = Bundle.EMPTY;
                    }
                    CogiSyncService.requestSync(currentUser.getAccount(), extras);
                }
            } else if (ACTION_REQUEST_SYNC_ENABLED_NOTIFICATION.equals(action)) {
                // Re-evaluates the keyed sync-off notice from the current user's features and the
                // cloud-sync preference.
                checkSyncEnabledNotification();
            }
        }
    }

    /**
     * Tracks whether the app's UI is visible, taking the value from ACTION_AUDIO_BUFFERING_REQUEST
     * broadcasts, and turns that flag plus the buffering state into the foreground and session
     * notifications. It also listens to preference changes and pushes new buffer length and audio
     * source values into the state machine.
     */
    class CogiActivityManager extends BroadcastReceiver implements PreferenceChangeListener {
        /**
         * Keep a preferences observer so that we can update the buffer time
         * when settings are changed.
         */
        PreferencesObserver preferencesObserver;
        /**
         * Read once when the service object is constructed. From then on, only buffering-request
         * broadcasts carrying both extras change it.
         */
        private boolean isVisible = CogiApplication.isActivityVisible();

        public CogiActivityManager() {

        }

        /**
         * Register this BroadcastReceiver and the preferences listener to receive
         * actions from the UI.
         */
        public synchronized void register() {
            if(preferencesObserver == null) {
                // Handler() binds to the looper of the calling thread; register is called from
                // onCreate, so preference callbacks arrive on the main thread. The non-null
                // observer also serves as the registered flag checked by register and unregister.
                preferencesObserver = new PreferencesObserver(CogiPreferences.getPreferences(CogiService.this), new Handler());
                preferencesObserver.registerListener(this);

                IntentFilter filter = new IntentFilter(ACTION_AUDIO_BUFFERING_REQUEST);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    CogiService.this.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Same permission rule as CogiBroadcastReceiver: below API 33, only senders
                    // holding RECEIVER_PERMISSION reach this receiver.
                    CogiService.this.registerReceiver(this, filter, RECEIVER_PERMISSION, null);
                }
            }
        }

        /**
         * Unregister this BroadcastReceiver and the preferences listener
         */
        public synchronized void unregister() {
            if(preferencesObserver != null) {
                CogiService.this.unregisterReceiver(this);
                preferencesObserver.unregisterListener(this);
                // Clearing the observer lets a later register call create a fresh observer and
                // register the receiver again.
                preferencesObserver = null;
            }
        }

        /**
         * See if we are visible
         * @return true if the user is in the CogiApplication
         */
        public synchronized boolean isVisible() {
            return isVisible;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_AUDIO_BUFFERING_REQUEST.equals(action)) {
                if (intent.hasExtra(EXTRA_AUDIO_BUFFERING_ENABLED) && intent.hasExtra(EXTRA_ACTIVITY_VISIBLE)) {
                    boolean audioBufferingRequired = intent.getBooleanExtra(EXTRA_AUDIO_BUFFERING_ENABLED, false);
                    // The visibility flag is stored before any transition, so
                    // updateBufferingNotification, called below or from the timer, decides by the
                    // new value.
                    isVisible = intent.getBooleanExtra(EXTRA_ACTIVITY_VISIBLE, false);

                    if (audioBufferingRequired) {
                        // Buffering enabled: move the state, refresh the notifications for the new
                        // visibility, and post the sync-off notification if the user's account is
                        // not syncable.
                        stateMachine.onBufferingEnabled();
                        updateBufferingNotification();
                        checkIfUserSyncIsDisabled();
                    } else {
                        // The state is told buffering is no longer required; it may only mark
                        // buffering as pending rather than stop at once.
                        stateMachine.onBufferingNotRequired();
                        // update the notification after a short delay.
                        if (!stateMachine.isAudioBufferingPending()) {
                            // When buffering is not pending, a one-shot Timer runs the refresh
                            // 1000 ms later on the Timer's own thread. When it is pending, no
                            // refresh is scheduled here; disableAudioBufferingAsScheduled
                            // refreshes the notifications when the scheduled disable runs.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    activityManager.updateBufferingNotification();
                                }
                            }, 1000);
                        }
                        // Leaving buffering also removes the sync-off notification that the enable
                        // path may have posted.
                        cancelUserSyncIsDisabledNotification();
                    }
                } else {
                    Log.w(LOG_TAG, "CogiActivityManager received intent which was missing the EXTRA_AUDIO_BUFFERING_ENABLED extra.");
                }

            } else {
                Log.w(LOG_TAG, "Intent with unsupported action, " + action + ", received by CogiActivityListener");
            }
        }

        /**
         * Picks notifications from visibility and buffering. Visible: drop the buffering
         * notification unless the workflow override is set, and drop the session notification.
         * Hidden and buffering: go foreground with the buffering notification and drop the session
         * notification. Hidden and not buffering: drop the buffering notification and show the
         * session notification only when a session exists and NotifyWhenInSession is on.
         */
        public void updateBufferingNotification() {
            if (isVisible) {
                //clear the recording notification
                if (!CogiApplication.inCogiWorkflowVisibilityOverride()) {
                    clearHighlightActiveNotification();
                }
                // clear the session notification if the user is in the cogi workflow.
                clearActiveSessionNotification();
            } else {
                // the activity is not visible.

                // if we are audio buffering, then put up the audio buffering
                // notification.
                if (stateMachine.isAudioBuffering()) {
                    // This goes through startForeground, so the service becomes a foreground
                    // service for as long as the buffering notification is shown.
                    postHighlightActiveNotification();
                    // clear the session notification if the user has backed out of the cogi flow.
                    clearActiveSessionNotification();

                // if we are not audio buffering, then we need to clear
                // the audio buffering notification, and post the ongoing session notification
                // if we are in a session.
                } else {
                    if (!CogiApplication.inCogiWorkflowVisibilityOverride()) {
                        clearHighlightActiveNotification();
                    }

                    clearHighlightActiveNotification();
                    // Both a current session and the user's NotifyWhenInSession preference are
                    // needed; if either is missing, any earlier session notification is removed.
                    if (stateMachine.getSession() != null && PersonalizationPreferences.NotifyWhenInSession.get(CogiService.this)) {
                        postActiveSessionNotification();
                    } else {
                        clearActiveSessionNotification();
                    }
                }
            }
        }

        /**
         * Pushes preference values into the recording state. The debug buffering notification
         * follows DemoPreferences and the buffering state. Buffer length and audio source are
         * compared with the controller's values and changed through the state machine. If the
         * state refuses either change, the whole method runs again one second later, and it keeps
         * doing so each second until both values match.
         */
        @Override
        public void onPreferencesChanged(Preferences preferences) {
            // Only a refused change clears this flag; a TransitionException is logged by its catch
            // and does not by itself schedule a retry.
            boolean updateSuccessful = true; // assume that the update was ok...

            // The debug notification is shown only while buffering and only when the demo
            // preference asks for it; every other combination clears it.
            if (stateMachine.isAudioBuffering() && DemoPreferences.BufAudioNotification.get(CogiService.this)) {
                stateMachine.recordingController.postDebugBufferingNotification();
            } else {
                stateMachine.recordingController.clearDebugBufferingNotification();
            }

            long preferenceBufferTime = HighlightPreferences.BufferLength.get(CogiService.this);
            long currentBufferTime = stateMachine.recordingController.getBufferTime();

            try {
                // update the buffer time if changed.
                if (currentBufferTime != preferenceBufferTime) {
                    if (stateMachine.onBufferTimeChangeRequest(HighlightPreferences.BufferLength.get(CogiService.this))) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Succesfully updated the buffer time to " + preferenceBufferTime);
                        }
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Buffer didn't update, we'll try again later.");
                        }
                        updateSuccessful = false;
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "preferences changed, but the buffer is already ok");
                    }
                }
            } catch (TransitionException e) {
                Log.e(LOG_TAG, "Problem changing buffer time", e);
            }
            // update the audio source if changed, will not change if the current audio source
            // is already the requested audio source.
            try {
                int preferenceAudioSource = HighlightPreferences.AudioSource.get(CogiService.this);
                int currentAudioSource = stateMachine.recordingController.getLocalAudioSource();
                // Same pattern as the buffer time: a refused change leaves updateSuccessful false,
                // and the method is retried.
                if (currentAudioSource != preferenceAudioSource) {
                    if (stateMachine.onLocalAudioSourceChangeRequest(preferenceAudioSource)) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Successfully updated the local audio source to " + preferenceAudioSource);
                        }
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Audio source didn't update. We'll try again later.");
                        }
                        updateSuccessful = false;
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "preferences changed, but the audio source is already ok");
                    }
                }
            } catch (TransitionException e) {
                Log.e(LOG_TAG, "Problem changing audio source", e);
            }

            // retry after a second if an update did not go through.
            if (!updateSuccessful) {
                // The background thread only sleeps 1000 ms; onPostExecute then runs on the main
                // thread and calls this method again, which reads the preferences afresh. An
                // interrupted sleep returns false, and that ends the retry chain.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e(LOG_TAG, "Interrupted onSharedPreferenceChange on CogiService, may not update buffer time.");
                            return false;
                        }
                        return true;
                    }

                    /**
                     * Recursive call
                     */
                    @Override
                    protected void onPostExecute(Boolean x) {
                        if (x) {
                            // Each retry runs from a new task's callback, not deeper on the same
                            // call stack, so repeated refusals do not grow the stack.
                            onPreferencesChanged(preferences);
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * The high-level state machine.
     */
    public final class StateMachine implements RecordingController.AudioBufferDisabler, PhoneMonitor.StateChangeListener, RecordingManager.AudioRecordingMonitor {
        /**
         * The current state the app is in
         */
        private State state;
        /**
         * The controller used by the state machine to actually do things
         */
        private final RecordingController recordingController;

        /**
         * At most one MakeCallMonitor is kept. startCallMonitor cancels it and builds a new one
         * when a different call needs monitoring.
         */
        private MakeCallMonitor callMonitor;

        public StateMachine() {
            // The machine passes itself as both callbacks, so the controller reports scheduled
            // buffering shutdowns through disableAudioBufferingAsScheduled and read failures
            // through onAudioReadFailed.
            recordingController = new RecordingController(CogiService.this, this, this);
        }

        /**
         * Builds the starting state. It loads the saved state for the user named in
         * ApplicationState, resumes phone and call monitoring, selects the user's notebook,
         * matches buffering to visibility, then posts or clears the sign-in notice and the sync
         * notice. All of this is saved once at the end, and the session watchdog is started.
         */
        public synchronized void init() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "StateMachine.init()");
            }

            // The controller gets the preference audio source and buffer length before the state
            // is loaded, so the loaded state starts from the user's current settings.
            recordingController.setLocalAudioSource(HighlightPreferences.AudioSource.get(CogiService.this));
            recordingController.setBufferTime(HighlightPreferences.BufferLength.get(CogiService.this));

            String userName = ApplicationState.CurrentUser.get(CogiService.this);
            if (Log.isLoggable(CogiService.LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, " current user: " + userName);
            }

            User user = User.get(CogiService.this, userName);

            // The loaded State receives the controller it will act through, so later transitions
            // drive recording without StateMachine touching the controller itself.
            state = State.loadState(CogiService.this, recordingController, user, null);

            phoneManager.start(CogiService.this);

            // A call restored from saved state gets its monitor back, so monitoring resumes after
            // the service is recreated.
            if (state.getCall() != null) {
                startCallMonitor(state.getCall(), user);
            }

            // While no activity is visible, buffering is set to not required before the visibility
            // check below, so a hidden app does not resume buffering from restored state.
            if (!CogiApplication.isActivityVisible()) {
                onBufferingNotRequired();
            }

            broadcastUserChange();

            if (user != null) {
                try {
                    changeNotebook(user.getCurrentNotebook(CogiService.this));
                } catch (TransitionException e) {
                    Log.e(LOG_TAG, "Failed to change notebook in CogiService.StateMachine.init.", e);
                }
            }

            if (activityManager.isVisible()) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Cogi App is visible, so starting buffering.");
                }
                // The transition is applied straight to state, without the save-on-change step,
                // because the single saveState call below persists everything init changed.
                state = state.onBufferingEnabled(CogiService.this);
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Cogi App is not visible, so not starting buffering.");
                }
            }

            if(getUser().hasAccount()) {
                if(!PermissionsHelper.shouldAskForPermission()
                || PermissionsHelper.hasPermission("android.permission.READ_CONTACTS", CogiService.this)) {
                    insertOrUpdateCogiContact(getUser().getAccount());
                }
                // The same key is posted in the else branch and in changeUser, so one sign-in
                // notice exists while no account is signed in and is cleared once one is.
                Notification.clear(CogiService.this, "0d7df167-aef0-40d7-80b3-116a1548cc71");
            } else {
                Notification.post(
                        CogiService.this
                        , "0d7df167-aef0-40d7-80b3-116a1548cc71"
                        , getString(R.string.sign_in_or_create_account)
                        , getString(R.string.notification_no_user_description)
                        , System.currentTimeMillis());
            }

            checkSyncEnabledNotification();

            state.saveState(CogiService.this);

            //start session watchdog
            sessionWatchdog.start();
        }

        /**
         * Other things need to shut down when the service dies or is stopped.
         */
        public void onDestroy() {
            // Not synchronized: it only forwards shutdown to the recording controller and does not
            // read or replace state.
            recordingController.onDestroy();
        }

        /**
         * The getters are synchronized so that binder threads, receivers and timers read state
         * only between transitions, never while a transition is replacing it.
         */
        public synchronized User getUser() {
            return state.getUser();
        }

        public synchronized Notebook getNotebook() {
            return state.getNotebook();
        }

        public synchronized Session getSession() {
            return state.getSession();
        }

        public synchronized AudioNote getAudioNote() { return state.getAudioNote(); }

        /**
         * Usual state-machine logic: -- based on current state, and transition trigger, create
         * a new state,
         * @return the current session
         */
        public synchronized Session startNewSession() throws TransitionException {
            // The pattern shared by the transition methods: keep the old state, ask it for the
            // successor, and save only when equals reports a change. Any exception from the
            // transition or its side effects is logged to analytics rather than thrown, so the
            // method then returns whatever session the state holds, which may be null.
            State current = state;
            try {
                state = state.startNewSession(CogiService.this);


                if (state.equals(current)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }

                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "startNewSession(): [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "] " + getUser() + ", notebook: " + getNotebook());
                }
                // The session-change broadcast and the watchdog start happen even when the state
                // did not change, so listeners are told of every start request.
                broadcastSessionChange();

                //start session watchdog
                sessionWatchdog.start();

                FirebaseAnalyticsWrapper.sendTrackerWithoutLabel(CogiService.this, FirebaseAnalyticsWrapper.AnalyticsCategory.SESSION, FirebaseAnalyticsWrapper.AnalyticsAction.START_SESSION);
                // clear the audio recording failed notification if a new session is started.
                clearAudioRecordingFailedNotification();
            } catch (Exception e) {
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
            return this.getSession();
        }

        /**
         * State machine logic repeated.
         * @return the session that was stopped
         */
        public synchronized Session stopCurrentSession(boolean stoppedByUser) throws TransitionException {
            // The session is read before the transition, because after stopping it the state may
            // no longer hold it, and the analytics below need its start time.
            State current = state;
            Session s = current.getSession();
            try {

                state = state.stopCurrentSession(CogiService.this);

                if (state.equals(current)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "stopCurrentSession(): [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
                broadcastSessionChange();

                //stop session watchdog
                sessionWatchdog.stop();

                //make sure the low storage warning goes away
                lowStorageWarned = false;
                // Stopping a session resets the static warning flag and removes the low-storage
                // notification, so the next session can warn again.
                cancelLowStorageNotification();

                // Only sessions that exist and have a non-negative length are logged by analytics.
                if (s != null && !s.isDeleted()) {
                    // Example: start time 1,000,000 ms and now 1,330,500 ms give 330,500 ms, and
                    // integer division gives 330 seconds for the END_SESSION event. A clock moved
                    // backwards can make the difference negative; that case is only logged.
                    long millisTotal = System.currentTimeMillis() - s.getStartTime();
                    //log session length, either manually or automatically based on how the session was stopped
                    if (millisTotal >= 0) {
                        long secondsTotal = millisTotal / 1000;
                        // log total sessions
                        User currentUser = getUser();
                        if (currentUser != null
                                && currentUser.getCountSessions(CogiService.this, 0L, System.currentTimeMillis()) == 10) {
                            Analytics.onUserStopped10thSession(CogiService.this);
                        }

                        // The label records how the session ended: "Manual" for a user stop,
                        // "Timeout" for every other stop.
                        if (stoppedByUser) {
                            FirebaseAnalyticsWrapper.sendTrackerWithAmountAndLabel(CogiService.this, FirebaseAnalyticsWrapper.AnalyticsCategory.SESSION, FirebaseAnalyticsWrapper.AnalyticsAction.END_SESSION, secondsTotal, "Manual");
                        } else {
                            FirebaseAnalyticsWrapper.sendTrackerWithAmountAndLabel(CogiService.this, FirebaseAnalyticsWrapper.AnalyticsCategory.SESSION, FirebaseAnalyticsWrapper.AnalyticsAction.END_SESSION, secondsTotal, "Timeout");
                        }
                    } else {
                        Log.w(LOG_TAG, "Session ended with negative duration.  Start time: " + new Date(s.getStartTime()) + "(" + s.getStartTime() + ")");
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Stopped session is either null or has been deleted.");
                    }
                }
            } catch (Exception e) {
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
                // Unlike most transitions here, failures are rethrown to the caller as a
                // TransitionException that holds only the original exception's text.
                throw new TransitionException(e.toString());
            }
            return s;
        }

        /**
         * Switches the user: move the state, select the new user's current notebook, and save.
         * Then it claims orphaned records when an account first appears, sets up or tears down
         * sync, toggles the sign-in and sync-off notices, and broadcasts the change. Exceptions
         * are logged to analytics, not thrown.
         */
        synchronized void changeUser(User u) throws TransitionException {
            try {
                State current = state;
                User previously = this.getUser();
                state = state.changeUser(u);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "changeUser(" + u.toString() + "): [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
                changeNotebook(u.getCurrentNotebook(CogiService.this));

                //save state so it can be restored
                state.saveState(CogiService.this);

                u = getUser(); //u might not be u from the start of this method.
                String name = u.getName();
                if (previously != null) {
                    // Orphaned records and the contact are handled only when going from a user
                    // without an account to one with an account and a non-empty name; switching
                    // between two accounts skips this.
                    if(u.hasAccount() && !previously.hasAccount() && name != null && !name.isEmpty()) {
                        updateOrphanedWhatnot(name);
                        insertOrUpdateCogiContact(u.getAccount());
                    }
                }

                Account account = u.getAccount();
                Bundle extras = new Bundle();
                extras.putBoolean("com.cogi.mobile.sync.extra.user", true);
                // The same two flags go on the immediate sync and on the second periodic sync, and
                // the removal path below must pass this same bundle.
                extras.putBoolean("com.cogi.mobile.sync.extra.isexplicit", true);

                if(null != account) {
                    //request an immediate sync
                    ContentResolver.requestSync(account, "edu.zalnefen.cnse.android.cogi", extras);
                    //add periodic info syncs
                    ContentResolver.addPeriodicSync(account, "edu.zalnefen.cnse.android.cogi", Bundle.EMPTY, PERIODIC_SYNC_USER_INFO_FREQUENCY);
                    ContentResolver.addPeriodicSync(account, "edu.zalnefen.cnse.android.cogi", extras, PERIODIC_SYNC_USER_INFO_FREQUENCY);
                } else {
                    if(null != previously && previously.hasAccount()) {
                        // Removal needs bundles equal to the ones used when adding, which is why
                        // the extras built above are passed here as well as Bundle.EMPTY.
                        ContentResolver.removePeriodicSync(previously.getAccount(), "edu.zalnefen.cnse.android.cogi", Bundle.EMPTY);
                        ContentResolver.removePeriodicSync(previously.getAccount(), "edu.zalnefen.cnse.android.cogi", extras);
                    }
                }

                if(null == account) {
                    // This clears the key used by checkSyncEnabledNotification, because a user
                    // without an account has no sync to warn about, and then posts the sign-in
                    // notice.
                    Notification.clear(CogiService.this, "5f20ef39-98c2-4a29-9d76-8068259a1e3b");
                    Notification.post(
                            CogiService.this
                            , "0d7df167-aef0-40d7-80b3-116a1548cc71"
                            , getString(R.string.sign_in_or_create_account)
                            , getString(R.string.notification_no_user_description)
                            , System.currentTimeMillis());

                } else {
                    Notification.clear(CogiService.this, "0d7df167-aef0-40d7-80b3-116a1548cc71");
                }
                broadcastUserChange();
            } catch (Exception e){
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        /**
         * See if storage is low... but only if a session is running
         */
        synchronized void checkStorageRemaining() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "checkStorageRemaining()");
            }
            // Warns only while a session exists and the directory for new audio files is low on
            // storage. Example: first low check posts the warning and sets the flag; a second low
            // check posts nothing; a check with storage recovered resets the flag and cancels the
            // notification.
            if(getSession() != null
                    && StorageCheck.isStorageLow(AudioNote.getNewAudioFileDir(CogiService.this).toString())) {
                if (!lowStorageWarned) {
                    displayLowStorageWarning();
                    lowStorageWarned = true;
                }
            } else {
                lowStorageWarned = false;
                cancelLowStorageNotification();
            }
        }

        /**
         * State machine magix
         * @return nothing, but update the state.
         */
        public synchronized void changeSession(Session s) throws TransitionException {
            // Unlike startNewSession, the watchdog follows the resulting state: it starts when the
            // new state has a session and stops when it does not, so a change to no session also
            // stops the timer.
            State current = state;
            try {
                state = state.changeSession(CogiService.this, s);

                if (state.equals(current)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "changeSession(" + s.toString() + "): [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
                broadcastSessionChange();

                // start or stop the dog
                if(state.getSession() != null) {
                    sessionWatchdog.start();
                } else {
                    sessionWatchdog.stop();
                }
            } catch (Exception e){
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        synchronized void continueSession() throws TransitionException {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "continueSession()");
            }
            Session session = getSession();
            if(session != null) {
                // The activity time is saved on the session itself and the watchdog is fed; with
                // no current session this call does nothing.
                session.setAndSaveLastActivityTime(System.currentTimeMillis(), CogiService.this);
                // reset the dog timer.
                sessionWatchdog.feedTheDog();
            }
        }

        /**
         * Only replaces and saves the state. No broadcast is sent, because changeUser and init
         * call this as one step of a larger change.
         */
        synchronized void changeNotebook(Notebook n) throws TransitionException {
            State current = state;
            try {
                state = state.changeNotebook( n);
                if (state.equals(current)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "changeNotebook(" + n.toString() + "): [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            } catch (Exception e){
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        /**
         * State machine
         * @return nothing, update state
         */
        public synchronized void startAudioSnapshot() throws TransitionException {
            // Runs first and may start a new session, so the state has a session before it begins
            // recording; that step's own failures are not caught below.
            beforeStartSnapshot();
            State current = state;
            try {
                state = state.startAudioSnapshot(CogiService.this);

                if (state.equals(current)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "startAudioSnapshot(): [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            } catch (Exception e){
                Log.w(LOG_TAG,"Failed to start audio snapshot", e);
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
                // Like stopCurrentSession, a failed transition reaches the caller as a
                // TransitionException carrying the original exception's text.
                throw new TransitionException(e.toString());
            }
        }

        /**
         * Start a new image snapshot by opening the image note activity.
         */
        synchronized void startImageSnapshot(int sessionId, boolean shouldGetFromGallery) throws TransitionException {
            // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK, because
            // there is no calling task to join.
            Intent i = new Intent(CogiService.this, ImageNoteActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("com.cogi.extra.sessionId", sessionId);
            i.putExtra("com.cogi.activity.imagenote.extra.should_get_from_gallery", shouldGetFromGallery);
            startActivity(i);
            // Feeding the watchdog here means opening the image screen counts as session activity;
            // no session is created at this point.
            sessionWatchdog.feedTheDog();
        }

        synchronized ImageNote getPersistentImageNote(int id) throws TransitionException {
            Session session = null;
            ImageNote imageNote = null;
            // A non-negative id looks up that stored session. Any negative id, such as -1, uses
            // the current session, starting one first if needed. If no session is found, null is
            // returned and no note is made.
            if(id > -1) {
                session = Session.get(CogiService.this, id);
            } else {
                beforeStartSnapshot();
                session = getSession();
            }
            if(session != null) {
                // The note is created with the current time and given the default title for its
                // session before it is returned.
                imageNote = (ImageNote)session.newNote(CogiService.this, Note.Type.IMAGE, System.currentTimeMillis());
                imageNote.setTitleToDefault(CogiService.this, session);
            }
            return imageNote;
        }

        /**
         * Start a text snapshot.
         * @return nothing, but a new note Activity will appear.
         */
        synchronized void startTextSnapshot() throws TransitionException {
            // The session is read before any new session could be started. When it is null, the
            // activity opens with no note id and no session is created here.
            Session session = state.getSession(); // will get null if new session needed
            Note textNote = null;

            Intent i = new Intent(CogiService.this, NoteTextActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(session != null) {
                List<? extends Note> notes = session.getNotes(CogiService.this, new Note.Type[]{Note.Type.TEXT});
                // One text note per session is reused: the first existing TEXT note is opened, and
                // a new one is created only when the session has none.
                if(notes.size() > 0) {
                    textNote = notes.get(0);
                } else {
                    beforeStartSnapshot();
                    textNote = session.newNote(CogiService.this, Note.Type.TEXT, System.currentTimeMillis());
                    textNote.setTitleToDefault(CogiService.this, session);
                }
                i.putExtra("com.cogi.extra.noteId", textNote.getId());
            }
            startActivity(i);
        }

        /**
         * Private method used by functions that create new notes or begin modifying old ones.
         * Automatically starts a new session if necessary, then feeds the dog.
         * @throws TransitionException
         */
        private synchronized void beforeStartSnapshot() throws TransitionException {
            // Monitors in Java are reentrant, so this synchronized helper can be called from the
            // other synchronized transitions, and startNewSession can be called from it, without
            // deadlock.
            Session session = state.getSession(); // will get null if new session needed
            if (session == null) {
                startNewSession();
            }
            // reset the dog timer.
            sessionWatchdog.feedTheDog();
        }

        /**
         * State machine
         * @return nothing
         */
        public synchronized void stopAudioSnapshot() throws TransitionException {
            // Stopping a recording counts as activity, so the watchdog is fed before the
            // transition, whether or not the transition then succeeds.
            sessionWatchdog.feedTheDog();  //gotta feed it when the user stops recording as well
            State current = state;
            try {
                state = state.stopAudioSnapshot(CogiService.this);


                if (state.equals(current)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "stopAudioSnapshot(): [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            } catch (Exception e){
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        /**
         * Invoked when audio buffering is requested, e.g. when the
         * application becomes visible.
         *
         * Can be called from any thread.
         */
        synchronized void onBufferingEnabled() {
            State current = state;
            try {
                // Enabling buffering only moves the state; callers such as CogiActivityManager
                // refresh the notifications themselves afterwards.
                state = state.onBufferingEnabled(CogiService.this);

                if (state.equals(current)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onBufferingEnabled(): [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            } catch (Exception e){
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }


        /**
         * Invoked when audio buffering is no longer required, e.g. when the
         * application is not visible.
         *
         * Can be called from any thread.
         */
        synchronized void onBufferingNotRequired() {
            State current = state;
            try {
                // The resulting state may keep buffering as pending; isAudioBufferingPending
                // reports that to the caller.
                state = state.onBufferingNotRequired(CogiService.this);

                if (state.equals(current)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onBufferingNotRequired(): [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            } catch (Exception e){
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        /**
         * Returns true when the controller ends up with the requested buffer time. Example:
         * controller 20000 and request 30000. The state transition runs, and if the controller now
         * reports 30000 the result is true; if it still reports 20000 the state deferred the
         * change and the result is false, which makes onPreferencesChanged retry. A request equal
         * to the current time returns true at once.
         */
        synchronized boolean onBufferTimeChangeRequest(long millis) throws TransitionException {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onBufferTimeChangeRequest(" + millis + "), previous buffer time: " + this.recordingController.getBufferTime());
            }

            if (millis != this.recordingController.getBufferTime()) {
                State current = state;
                try {
                    state = state.onBufferTimeChangeRequest(CogiService.this, millis);

                    if (state.equals(current)) {
                        //don't save
                    } else {
                        state.saveState(CogiService.this);
                    }

                    return (millis == this.recordingController.getBufferTime());
                } catch (Exception e){
                    FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
                    // A transition failure counts as not applied, so the caller schedules a retry
                    // instead of seeing an exception.
                    return false;
                }
            }
            // the buffer time is already the requested one
            return true;
        }

        /**
         * Unlike the buffer time, the transition runs even when the source already matches;
         * onPreferencesChanged only calls this after finding the two differ. It returns true only
         * when the controller now reports the requested source.
         */
        synchronized boolean onLocalAudioSourceChangeRequest(int audioSource) throws TransitionException {
            State current = state;
            try {
                state = state.onLocalAudioSourceChangeRequest(CogiService.this, audioSource);

                if (state.equals(current)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onLocalAudioSourceChangeRequest(" + audioSource + "), [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
                return (recordingController.getLocalAudioSource() == audioSource);
            } catch (Exception e){
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
            return false;
        }

        /**
         * Disables audio buffering as scheduled.
         * Can be called from any thread.
         */
        @Override
        public synchronized void disableAudioBufferingAsScheduled() throws TransitionException {
            State current = state;
            try {

                // Called back by the recording controller when a scheduled buffering shutdown is
                // due. The notification refresh afterwards removes the foreground buffering
                // notification once buffering has stopped.
                state = state.disableAudioBufferingAsScheduled(CogiService.this);

                if (state.equals(current)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                //update notification
                activityManager.updateBufferingNotification();


                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "disableAudioBufferingAsScheduled(): [" + current.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            } catch (Exception e){
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        /**
         * called by phone manager
         * Can be called from any thread.
         */
        @Override
        public synchronized void onPhoneOffHook(String number) {

            State lastState = state;
            try {
                // Off-hook moves the state through its own transition, independent of onCallStart.
                // The number argument is not passed to the state.
                state = state.onPhoneOffHook(CogiService.this);

                if (state.equals(lastState)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onPhoneOffHook(): [" + lastState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            } catch (Exception e){
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "onPhoneOffHook(): [" + lastState.getClass().getSimpleName() + "] Transition Exception", e);
                }
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        /**
         * called by phone manager
         * Can be called from any thread.
         */
        @Override
        public synchronized void onPhoneOnHook() {
            State lastState = state;
            try {

                // On-hook is the counterpart: the state decides what to resume. Failures are
                // logged as warnings and reported to analytics, never thrown.
                state = state.onPhoneOnHook(CogiService.this);

                if (state.equals(lastState)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onPhoneOnHook(): [" + lastState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            } catch (Exception e){
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "onPhoneOnHook(): [" + lastState.getClass().getSimpleName() + "] Transition Exception", e);
                }
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        /**
         * Called when a call starts.
         */
        public synchronized void onCallStart(Call call) throws TransitionException {
            State lastState = state;
            try {
                // After the transition, and whether or not the state changed, listeners get the
                // call-start broadcast, the phone-call notification is posted, and a call monitor
                // is started for this call when it qualifies.
                state = state.onCallStart(CogiService.this, call);

                if (state.equals(lastState)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                //let listeners know
                broadcastCallStart(call);

                // post the phone call notification
                CogiPhoneCallNotification.post(CogiService.this);

                //start call monitor.
                startCallMonitor(call, getUser());

                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onCallStart(" + call.toString() + "): [" + lastState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            } catch (Exception e) {
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        /**
         * Detect when a call ends.
         */
        public synchronized void onCallStop() throws TransitionException {
            State lastState = state;
            try {

                // Only the state and the call-stop broadcast are updated; the call monitor and the
                // phone-call notification are left as they are.
                state = state.onCallStop(CogiService.this);

                if (state.equals(lastState)) {
                    //don't save
                } else {
                    state.saveState(CogiService.this);
                }
                //let listeners know
                broadcastCallStop();

                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onCallStop(): [" + lastState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            } catch (Exception e) {
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        /**
         * Let everyone at the party know there was an issue.
         */
        @Override
        public synchronized void onAudioReadFailed() {
            State lastState = state;
            try {
                if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onAudioReadFailed(); [" + lastState.getClass().getSimpleName() + "]");
                }
                // A read failure is acted on only when the state requires local audio buffering.
                // The failure notification is posted only when the UI is hidden and cleared when
                // it is visible; the failure is broadcast and the current session is stopped.
                if(state.isLocalAudioBufferingRequired()) {
                    //only put up the notification if we're not in the Cogi lifeCycle
                    if (activityManager.isVisible()) {
                        clearAudioRecordingFailedNotification();
                    } else {
                        postAudioRecordingFailedNotification();
                    }
                    broadcastAudioBufferingFailed();
                    try {
                        // stop the current session since audio could not be read
                        stopCurrentSession(true);
                    } catch (TransitionException e) {
                        if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "transition exception onAudioReadFailed, state: " + lastState.getClass().getSimpleName());
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseAnalyticsWrapper.logException(CogiService.this, e, false);
            }
        }

        synchronized Call getCurrentCall() {
            return state.getCall();
        }

        public synchronized boolean isAudioSnapshotActive() {
            return state.isAudioSnapshotActive();
        }

        synchronized long getSnapshotStartTime() {
            return state.getSnapshotStartTime();
        }

        /**
         * @return true if the current state is buffering audio
         */
        synchronized boolean isAudioBuffering() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "isAudioBuffering for state " + state.getClass().getSimpleName() + ": " + state.isAudioBuffering());
            }
            return state.isAudioBuffering();
        }

        /**
         * @return true if audio buffering is pending in the current state
         */
        public synchronized boolean isAudioBufferingPending() {
            return state.isAudioBufferingPending();
        }

        /**
         * Get the time when the session will auto stop, from the session watchdog.
         * @return
         */
        long getSessionAutoStopTime() {
            // Not synchronized: the auto-stop time comes from the watchdog, not from state.
            return CogiService.this.sessionWatchdog.getSessionAutoStopTime();
        }

        /**
         * Get the length of the current audio buffer from the current state.
         */
        synchronized long getBufferedTime() {
            // The buffered length is read from the state, not the controller, so it reflects what
            // the current state reports.
            long bufferTime = state.getBufferedTime();
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "getBufferedTime() [" + state.getClass().getSimpleName() + "]: " + bufferTime);
            }
            return bufferTime;
        }

        /**
         * Start monitoring recording for a call
         * @param call
         * @param user
         */
        synchronized void startCallMonitor(Call call, User user) {
            // Only calls not on this device are monitored, and only for a user with an account. An
            // existing monitor for the same call is kept; one for another call is cancelled before
            // the new one starts.
            if (!call.isOnLocalDevice(CogiService.this)) {
                if (user != null) {
                    Account account = user.getAccount();
                    if (account != null) {
                        if (callMonitor == null || !callMonitor.isForCall(call)) {
                            if (callMonitor != null) {
                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG,"callMonitor running for a different call will be canceled.");
                                }
                                callMonitor.cancel();
                            }
                            // don't have a call monitor for the current call,
                            // so need to make one.
                            callMonitor = new MakeCallMonitor(CogiService.this, this, call, account);
                            callMonitor.start();
                        }
                    }
                }
            }
        }
    }


    /**
     * Binder stub whose methods run on binder threads. Each forwards to the synchronized
     * StateMachine, and a TransitionException becomes a RemoteException with no message or cause,
     * so the reason is visible only in the service's log.
     */
    private class Provider extends CogiServiceProvider.Stub {
        @Override
        public User getCurrentUser() throws RemoteException {
            return stateMachine.getUser();
        }

        @Override
        public void changeUser(User u) throws RemoteException {
            try {
                stateMachine.changeUser(u);
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public Notebook getCurrentNotebook() throws RemoteException {
            return stateMachine.getNotebook();
        }

        @Override
        public Session getCurrentSession() throws RemoteException {
            return stateMachine.getSession();
        }

        @Override
        public Session startNewSession() throws RemoteException {
            try {
                return stateMachine.startNewSession();
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public Session stopCurrentSession() throws RemoteException {
            try {
                // Client stops are treated as user stops for the analytics label.
                return stateMachine.stopCurrentSession(true);
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public void changeSession(Session s) throws RemoteException {
            try {
                stateMachine.changeSession(s);
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public void changeNotebook(Notebook n) throws RemoteException {
            try {
                stateMachine.changeNotebook(n);
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public void startAudioSnapshot() throws RemoteException {
            try {
                stateMachine.startAudioSnapshot();
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public void stopAudioSnapshot() throws RemoteException {
            try {
                stateMachine.stopAudioSnapshot();
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public void startImageSnapshot(int sessionId, boolean shouldGetFromGallery) throws RemoteException {
            try {
                stateMachine.startImageSnapshot(sessionId, shouldGetFromGallery);
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public Note getPersistentImageNote(int sessionId) throws RemoteException {
            try {
                // A negative sessionId makes the state machine use the current session, creating
                // one if needed; the result is null when no session is found.
                return stateMachine.getPersistentImageNote(sessionId);
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }
        @Override
        public void startTextSnapshot() throws RemoteException{
            try {
                stateMachine.startTextSnapshot();
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public long getAudioSnapshotStartTime() {
            return stateMachine.getSnapshotStartTime();
        }

        @Override
        public long getAudioBufferTime() {
            return stateMachine.getBufferedTime();
        }

        @Override
        public boolean isAudioSnapshotActive() {
            return stateMachine.isAudioSnapshotActive();
        }

        @Override
        public void continueSession() throws RemoteException {
            try {
                stateMachine.continueSession();
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public void checkSession() throws RemoteException {
            // Lets a client ask the watchdog to check whether the session should be stopped now,
            // instead of waiting for its own timer.
            sessionWatchdog.checkHungry();
        }

        @Override
        public long getSessionAutoStopTime() throws RemoteException {
            return stateMachine.getSessionAutoStopTime();
        }

        @Override
        public void onStartCall(Call call) throws RemoteException {
            try {
                // A call reported by a client goes through the same transition, broadcast,
                // notification and call-monitor path as any other call start.
                stateMachine.onCallStart(call);
            } catch (TransitionException e) {
                Log.e(LOG_TAG, e.getMessage());
                throw new RemoteException();
            }
        }

        @Override
        public Call getCurrentCall() throws RemoteException {
            return stateMachine.getCurrentCall();
        }
    }

    //***************************************** ANDROID SPECIFIC

    /**
     * Post an ongoing notification to the user to let him know
     * we are buffering audio.  Will start the CogiService as a
     * foreground service.
     */
    private void postHighlightActiveNotification() {
        // Puts the service in the foreground with an ongoing buffering notification that opens
        // SnapshotActivity. When the workflow override flag is set, the ticker is left out and the
        // flag is reset, so the override is used up by a single post.
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(this);

        builder.setSmallIcon(R.drawable.icon_recording);
        builder.setContentTitle(this.getResources().getString(R.string.recording_notification_title));
        builder.setContentText(this.getResources().getString(R.string.tag_line));
        String ticker;
        if (CogiApplication.inCogiWorkflowVisibilityOverride()) {
            CogiApplication.setInCogiWorkflowVisibilityOverride(false);
            ticker = null;
        } else {
            ticker = this.getResources().getString(R.string.tag_line);
        }
        builder.setTicker(ticker);
        builder.setOnlyAlertOnce(true); //to try and suppress a bunch of flashing every time we get a start snapshot
        builder.setOngoing(true);
        // clicking on this will bring the snaphot view if the activity is not already displayed.
        Intent nIntent = new Intent(this, SnapshotActivity.class);
        // Android 12 and later require each PendingIntent to say whether it is mutable; this one
        // is immutable. Request code 0 with an equal intent yields the same PendingIntent that
        // postActiveSessionNotification uses.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pIntent);

        // startForeground both shows the notification under this resource id and marks the service
        // as foreground; clearHighlightActiveNotification undoes both.
        startForeground(getResources().getInteger(R.integer.audio_buffering_notification), builder.build());
    }


    /**
     * Post a notification telling the user there was a problem
     */
    private void postAudioRecordingFailedNotification() {
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(this);
        Resources res = this.getResources();

        // Tapping the failure notification opens SplashActivity, built from the application
        // context.
        builder.setContentIntent(PendingIntent.getActivity(getApplication(), 0,
                new Intent(getApplication(), SplashActivity.class), PendingIntent.FLAG_IMMUTABLE));

        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setContentTitle(res.getString(R.string.notification_audio_record_failed_title));
        builder.setContentText(res.getString(R.string.notification_audio_record_failed_text));
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(res.getString(R.string.notification_audio_record_failed_text)));
        builder.setTicker(res.getString(R.string.notification_audio_record_failed_text));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // The pattern alternates delay and vibration times in ms: wait 0, buzz 100, pause 100,
        // buzz 100, pause 100, buzz 100, giving three short pulses.
        builder.setVibrate(new long[]{0, 100, 100, 100, 100, 100});

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure notification is plain, not foreground, and stays until
        // clearAudioRecordingFailedNotification cancels the same resource id, for example when a
        // new session starts.
        notificationManager.notify(res.getInteger(R.integer.audio_recording_failed_notification), builder.build());
    }

    /**
     *  Gets rid of the audio failed notification.
     */
    private void clearAudioRecordingFailedNotification() {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getResources().getInteger(R.integer.audio_recording_failed_notification));
    }

    /**
     * Takes the service out of the foreground and removes the
     * audio buffering notification.
     */
    private void clearHighlightActiveNotification() {
        // Passing true removes the buffering notification along with the foreground status. Calls
        // made while the service is not in the foreground do no harm.
        stopForeground(true);
    }

    /**
     * Post a notification that a session is active.
     */
    private void postActiveSessionNotification() {

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(this);

        builder.setSmallIcon(R.drawable.ic_notification_standard);
        builder.setContentTitle(getResources().getString(R.string.active_session_notification_title));
        builder.setContentText(getResources().getString(R.string.active_session_notification_text));
        builder.setOnlyAlertOnce(true); //to try and suppress a bunch of flashing every time we get a start snapshot
        // Not ongoing, so the user can swipe the session notification away;
        // updateBufferingNotification may post it again later.
        builder.setOngoing(false);
        // clicking on this will bring the snaphot view if the activity is not already displayed.
        Intent nIntent = new Intent(this, SnapshotActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pIntent);

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(getResources().getInteger(R.integer.active_session_notification), builder.build());
    }


    /**
     * Get rid of the notification started with postActiveSessionNotification()
     */
    private void clearActiveSessionNotification() {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getResources().getInteger(R.integer.active_session_notification));
    }

    /**
     * Post or clear a notification that cloud sync is turned off
     * for a user who has the cloud feature.
     */
    private void checkSyncEnabledNotification() {
        User user = stateMachine.getUser();
        // The keyed notice is shown only to a user with the "CLOUD" feature whose cloud-sync
        // preference forbids syncing; every other case, including no user, clears it.
        if(null != user && user.hasFeature(this, "CLOUD")
        && !SyncPreferences.CloudSyncAllowed.isAllowed(this)) {
            Notification.post(
                    this
                    , "5f20ef39-98c2-4a29-9d76-8068259a1e3b"
                    , getString(R.string.notification_sync_off_title)
                    , getString(R.string.notification_sync_off_description)
                    , java.lang.System.currentTimeMillis()
            );
        } else {
            Notification.clear(this, "5f20ef39-98c2-4a29-9d76-8068259a1e3b");
        }
    }

    //*************************************  BROADCASTERS
    /**
     * Let any activities that care know about the session change;
     */
    private void broadcastSessionChange() {
        // The session is read through the synchronized getter, so the extra holds the session that
        // the transition just produced, or null after a stop.
        Intent i = new Intent(ACTION_SESSION_CHANGE);
        i.putExtra(EXTRA_SESSION, stateMachine.getSession());
        sendBroadcast(i);
    }

    /**
     * Tell anyone who cares that the user has changed.
     * No extra is needed, the CogiServiceProvider can be asked at user leisure
     * to get the new user.
     */
    private void broadcastUserChange() {
        // No extras: receivers are expected to ask the binder for the new user.
        Intent i = new Intent(ACTION_USER_CHANGE);
        sendBroadcast(i);
    }

    /**
     * let anyone who needs to know.
     */
    private void broadcastCallStart(Call call) {
        Intent i = new Intent(ACTION_ON_CALL_START);
        // The Call that started is attached so receivers need not query the service.
        i.putExtra(EXTRA_CALL, call);
        sendBroadcast(i);
    }

    /**
     * let anyone who needs to know.
     */
    private void broadcastCallStop() {
        Intent i = new Intent(ACTION_ON_CALL_STOP);
        sendBroadcast(i);
    }

    /**
     * Let anyone who needs to know that audio buffering failed.
     */
    private void broadcastAudioBufferingFailed() {
        Intent i = new Intent(ACTION_ON_AUDIO_BUFFERING_FAILED);
        sendBroadcast(i);
    }

    //******************************************* SYNC-RELATED STUFF
    /**
     * Adds the Cogi contact if it does not exist yet.
     * @param account
     */
    private void insertOrUpdateCogiContact(Account account) {
        // Only inserts: when the contact already exists it is left unchanged.
        Contact contact = Contact.getCogiContact(this);
        if(contact == null) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Inserting Cogi contact.");
            }
            Contact.addCogiContact(this, account);
        }
    }

    /**
     * Assigns whatnots (notebooks, sessions, etc.) that were created without an
     * associated valid user to the given user.
     *
     * The update runs on a background thread.
     */
    private void updateOrphanedWhatnot(final String username) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Any orphaned notebooks, sessions, etc., will be updated to be created by: " + username);
        }
        // The provider update runs on an AsyncTask thread so the change-user transition, which
        // holds the state machine lock, does not wait on the database.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                ContentResolver contentResolver = CogiService.this.getContentResolver();
                ContentValues cv = new ContentValues();
                int count;
                cv.put("newcreator", username);
                //update the db
                count = contentResolver.update(Uri.parse("content://edu.zalnefen.cnse.android.cogi/updateorphans"), cv, null, null);
                //let people know
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, count + " orphaned whatnot(s) updated.");
                }

                return null;
            }

        }.execute();
    }

    /**
     * Posts a notification when the current user has an account that the sync adapter does not
     * mark as syncable, and cancels it otherwise. It uses the NotificationManager id
     * sync_off_notification, which is separate from the keyed notice used by
     * checkSyncEnabledNotification.
     */
    private void checkIfUserSyncIsDisabled() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "checkIfUserSyncIsDisabled()");
        }
        User user = stateMachine.getUser();

        // if the user does not have an account yet, no notification is
        // necessary.
        if(user.hasAccount() && !(CogiSyncAdapter.isSyncable(user.getAccount()))) {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "User has account, and it is not syncable.");
            }
            NotificationCompat.Builder builder = NotificationHelper.createBuilder(this);
            Resources res = this.getResources();

            builder.setSmallIcon(R.drawable.notification_small_icon);
            builder.setContentTitle(res.getString(R.string.notification_sync_off_title));
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(res.getString(R.string.notification_sync_off_description)));

            Intent intent = new Intent("android.settings.SYNC_SETTINGS");
            // The "authorities" extra limits the system sync settings screen to this app's content
            // authority.
            intent.putExtra("authorities", new String[]{"edu.zalnefen.cnse.android.cogi"});
            builder.setContentIntent(
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            );

            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // getSystemService may return null, so the notify and cancel calls are guarded rather
            // than assumed to succeed.
            if (notificationManager != null) {
                notificationManager.notify(
                        res.getInteger(R.integer.sync_off_notification),
                        builder.build());
            } else {
                Log.w(LOG_TAG,"Null notificationManager.  Can not notify user that sync is off.");
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG,"User has account: " + user.hasAccount() + ", but either is syncable, or doesn't matter.");
            }
            cancelUserSyncIsDisabledNotification();
        }
    }

    private void cancelUserSyncIsDisabledNotification() {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // just in case this is called multiple times...
        if (notificationManager != null) {
            notificationManager.cancel(
                    this.getResources().getInteger(R.integer.sync_off_notification));
        }
    }

    /**
     * Stick a notification on the user's screen that his storage is freaking low.
     */
    public void displayLowStorageWarning() {
        // Only posts the notification; deciding whether to post and setting lowStorageWarned are
        // left to checkStorageRemaining.
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "displayLowStorageWarning()");
        }
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(this);
        Resources res = this.getResources();

        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setContentTitle(res.getString(R.string.device_low_on_storage_title));
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(res.getString(R.string.device_low_on_avail_storage)));

        //Action: Show settings to allow configuration of internal storage.
        Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
        intent.putExtra("authorities", new String[]{"edu.zalnefen.cnse.android.cogi"});
        builder.setContentIntent(
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        );

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(
                    res.getInteger(R.integer.low_storage_notification),
                    builder.build());
        } else {
            Log.w(LOG_TAG,"Null notificationManager.  Can not notify user that sync is off.");
        }
    }

    /**
     * so nice...no more low-storage annoying-ments
     */
    public void cancelLowStorageNotification() {
        // Cancelling an id that is not showing does nothing, so this can run on every session stop
        // and every storage check.
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // just in case this is called multiple times...
        if (notificationManager != null) {
            notificationManager.cancel(
                    this.getResources().getInteger(R.integer.low_storage_notification));
        }
    }
}
