/*
 * Drives the on-screen record button through a family of nested State objects. Each public handler
 * asks the current state for its successor, stores it, and calls updateDisplay so the new state
 * can choose which of the six button views, texts, radar and timer are shown. Events come from
 * touch callbacks, the service proxy's session and snapshot listeners, onResume, and a
 * java.util.Timer that fires once a snapshot whose start lies in the future becomes current. Every
 * handler that replaces the state is synchronized on the machine, and all states share the outer
 * fields: views, service proxy, timer updater, haptic flag and low-storage flag. init must run
 * before touch or display events, because it stores the views every updateDisplay touches and
 * moves out of UninitializedState.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.cogibutton;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.utils.StorageCheck;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.CogiRadarView;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PersonalizationPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.TimerFragment;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * State machine for the cogi button.
 * <p/>
 * Event handlers such as onTouchUp() and the timer-driven transitions (e.g. when a snapshot
 * whose start lies in the future becomes active) are synchronized on the state machine, so
 * state changes do not race with each other.
 */
class CogiButtonStateMachine
        implements CogiServiceProxy.OnSessionChangeListener,
        CogiServiceProxy.OnSnapshotChangeListener,
        CogiRadarView.StateListener {

    /**
     * Debug transition logs are guarded by Log.isLoggable, so their string building is skipped
     * unless debug logging is enabled for this tag.
     */
    private static final String LOG_TAG = "CogiButtonStateMachine";

    /*
      The vibration duration for snapshot start and end
     */
    private static final int TIME_HAPTIC_SNAPSHOT = 30;

    /*
      The vibration duration for session start and stop
     */
    private static final int TIME_HAPTIC_SESSION = 60;

    /**
     * Set when the low-storage dialog is shown on a touch-up in InSessionInactiveDownState.
     * Cleared when storage is no longer critically low or when a session is stopped, so the dialog
     * appears at most once per low-storage episode within a session.
     */
    private boolean hasLoStoWarningBeenDisplayed = false;

    // UI elements
    private TextView textPrimary;

    /**
     * Only NoSessionState makes this visible, with the start-new-session text; every other
     * initialized state hides it.
     */
    private TextView textPrimaryCenter;

    /**
     * Shown with the tap-to-stop text only by ActiveState's display, which FutureActiveState
     * reuses through super.updateDisplay.
     */
    private TextView textTopInstructions;

    /**
     * Hidden in the no-session states and set to the end-session hint in every in-session state.
     */
    private TextView textBottomInstructions;

    // Background ring drawable
    private View buttonBgView;

    //Radar Circles
    private CogiRadarView radarView;

    // The initial state.
    private State state = new UninitializedState();

    /**
     * Every service call below can throw RemoteException. Handlers either catch it and keep their
     * state, or let it reach onTouchUp or onAudioSnapshotStart, which restore the previous state.
     */
    private final CogiServiceProxy cogiService;

    /**
     * Shared by all states: started with the snapshot start time when a snapshot begins, shown by
     * the active states, hidden by the inactive and no-session states, and stopped when a snapshot
     * ends.
     */
    private final SnapshotTimerUpdater timerUpdater = new SnapshotTimerUpdater();

    // Button views
    private View buttonNoSession;

    /**
     * Each button has an up and a pressed variant, and each initialized state's updateDisplay sets
     * the visibility of all six explicitly, so no earlier state's choice leaks through.
     */
    private View buttonNoSessionDown;

    private View buttonInSessionInactive;

    private View buttonInSessionInactiveDown;

    private View buttonActive;

    private View buttonActiveDown;

    /*
      Whether to do haptic feedback (vibration) on button press; read from the preferences in
      onResume.
     */
    private boolean hapticFeedback = false;

    /**
     * Only stores the proxy; the view fields stay null until init. UninitializedState never
     * touches them, so session and snapshot events that arrive first are simply recorded.
     */
    CogiButtonStateMachine(final CogiServiceProxy cogiService) {
        this.cogiService = cogiService;
    }

    /**
     * Stores the views, starts the radar and performs the single transition out of
     * UninitializedState. onInit uses whatever earlier events recorded: a session S plus a
     * snapshot start gives ActiveState(S), S alone gives InSessionInactiveState(S), and no session
     * gives NoSessionState. A second call reaches InitializedState.onInit, which logs a warning
     * and keeps the state.
     */
    synchronized void init(
            View buttonNoSession, View buttonNoSessionDown,
            View buttonInSessionInactive, View buttonInSessionInactiveDown,
            View buttonActive, View buttonActiveDown,
            TextView textPrimary, TextView textTopInstructions,
            TextView textBottomInstructions, CogiRadarView radarView,
            View buttonBgView, TextView textPrimaryCenter

    ) {
        this.buttonNoSession = buttonNoSession;
        this.buttonNoSessionDown = buttonNoSessionDown;
        this.buttonInSessionInactive = buttonInSessionInactive;
        this.buttonInSessionInactiveDown = buttonInSessionInactiveDown;
        this.buttonActive = buttonActive;
        this.buttonActiveDown = buttonActiveDown;
        this.textPrimary = textPrimary;
        this.textTopInstructions = textTopInstructions;
        this.textBottomInstructions = textBottomInstructions;
        this.radarView = radarView;
        this.buttonBgView = buttonBgView;
        this.textPrimaryCenter = textPrimaryCenter;

        radarView.start();

        // Captured before the transition so the debug line can show both the old and the new
        // state.
        final String initialState = state.getClass().getSimpleName();

        // Initialize the starting state.
        state = state.onInit();

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "init [" + initialState + "] -> [" + state.getClass().getSimpleName()
                    + "]");
        }

        state.updateDisplay();
    }

    /**
     * Not synchronized; it only hands the fragment to the shared timer updater.
     */
    void setTimerFragment(final TimerFragment timerFragment) {
        timerUpdater.setTimerFragment(timerFragment);
    }

    /**
     * Rebuilds the state from what the service reports now, rather than from events. An active
     * snapshot in a session leads through onSnapshotStart(Session); otherwise the current session
     * is applied and then a snapshot stop. A RemoteException is logged, and whatever transitions
     * already ran are kept.
     */
    synchronized void onResume(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onResume() [" + state.getClass().getSimpleName() + "]");
        }

        // Read on every resume, so a changed haptic preference takes effect the next time the
        // screen returns.
        hapticFeedback = PersonalizationPreferences.HapticFeedback.get(context);
        try {
            if (cogiService.isAudioSnapshotActive()) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onResume(), audio snapshot is active");
                }

                Session currentSession = cogiService.getCurrentSession();

                if (currentSession != null) {
                    // The radar receives the start time directly here, because the Session
                    // overload of onSnapshotStart does not touch the radar.
                    radarView.snapshotActive(cogiService.getAudioSnapshotStartTime());
                    final String oldState = state.getClass().getSimpleName();
                    // The Session overload does not ask the service to start anything. It reads
                    // the start time, starts the timer and picks FutureActiveState or ActiveState
                    // by comparing that time with now.
                    state = state.onSnapshotStart(currentSession);
                    state.updateDisplay();
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG,
                                "onResume [" + oldState + "] -> [" + state.getClass().getSimpleName
                                        () + "]");
                    }
                } else {
                    Log.w(LOG_TAG,
                            "current session is null, but cogiService.isAudioSnapshotActive " +
                            "returned true.");
                    // Something is out of wack.  One shouldn't be able to have an active
                    // snapshot without being in a session. For whatever reason the state isn't
                    // consistent.  Just defer to the unexpected session change event.
                    onSessionChange(null, context);
                }
            } else {
                // A null session moves an in-session state to NoSessionState. The following stop
                // then returns Active or ActiveDown states to InSessionInactiveState, unless an
                // ActiveDownState reports that it stopped the snapshot itself.
                onSessionChange(cogiService.getCurrentSession(), context);

                // Set the stopped state to prepare for an incoming snapshot start.
                onAudioSnapshotStop(context);
            }

            // Restarts the radar animation that onPause stopped.
            if (radarView != null) {
                radarView.start();
            }

        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Failed accessing cogi service in onResume", e);
        }

    }

    /**
     * Only the radar animation is stopped; the state, the timer and any scheduled future-start
     * callback are left as they are.
     */
    synchronized void onPause() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPause() [" + state.getClass().getSimpleName() + "]");
        }
        if (radarView != null) {
            radarView.stop();
        }
    }

    /**
     * Up states move to their pressed counterpart with a short vibration; DownState makes a
     * repeated touch-down a no-op.
     */
    synchronized void onTouchDown(Context context) {
        final String initialState = state.getClass().getSimpleName();
        state = state.onTouchDown(context);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG,
                    "onTouchDown [" + initialState + "] -> [" + state.getClass().getSimpleName()
                            + "]");
        }
        state.updateDisplay();
    }

    /**
     * Only InSessionInactiveDownState's touch-up declares RemoteException, thrown when starting
     * the snapshot fails. Every other state's touch-up either returns itself or catches the
     * failure and stays put, so the rollback below applies to a failed snapshot start.
     */
    synchronized void onTouchUp(Context context) {
        // Kept so a failed transition can restore the exact previous state object, including its
        // session.
        final State oldState = state;
        final String initialState = oldState.getClass().getSimpleName();
        try {
            state = state.onTouchUp(context);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG,
                        "onTouchUp [" + initialState + "] -> [" + state.getClass().getSimpleName()
                                + "]");
            }
            state.updateDisplay();
        } catch (RemoteException e) {
            Log.e(LOG_TAG, e.toString());
            FirebaseAnalyticsWrapper.logException(context, e, false);

            // Reset the state so the cogi button can be used again.
            state = oldState;
            state.updateDisplay();

            // Activate the ui
            textPrimary.setVisibility(View.VISIBLE);

            // A non-cancelable dialog, so the user must acknowledge the failure with the single
            // button, which just dismisses it.
            CogiAlertDialog dialog = new CogiAlertDialog();
            dialog.setMessage(context.getString(R.string.highlight_failure));
            dialog.setCancelable(false);
            dialog.setNegativeButton(context.getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // The cast requires the context to be a CogiFragmentActivity; any other Context here
            // would throw ClassCastException.
            dialog.show(
                    ((CogiFragmentActivity) context).getSupportFragmentManager(),
                    "highlightwarning");
        }
    }

    /**
     * Pressed states return to their up counterpart without any service call. NoSessionStateDown
     * goes to NoSessionState, InSessionInactiveDownState to InSessionInactiveState,
     * ActiveDownState to ActiveState, and FutureActiveDownState to FutureActiveState; up states
     * ignore it.
     */
    synchronized void onTouchCancel(Context context) {
        final String initialState = state.getClass().getSimpleName();
        state = state.onTouchCancel(context);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG,
                    "onTouchCancel [" + initialState + "] -> [" + state
                            .getClass()
                            .getSimpleName() + "]");
        }
        state.updateDisplay();
    }

    /**
     * Up states ignore it. NoSessionStateDown starts a session, InSessionInactiveDownState stops
     * the session, and ActiveDownState (and FutureActiveDownState through inheritance) stops the
     * snapshot and then the session.
     */
    synchronized void onLongClick(Context context) {
        final String initialState = state.getClass().getSimpleName();
        state = state.onLongClick(context);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG,
                    "onLongClick [" + initialState + "] -> [" + state
                            .getClass()
                            .getSimpleName() + "]");
        }
        state.updateDisplay();
    }

    /**
     * Called on the UI thread by the delay timer of FutureActiveState. The base State ignores it,
     * so if the user has moved to another state by then, the late call changes nothing; only the
     * two future states advance.
     */
    synchronized void onCouldBeActive(Context context) {
        final String initialState = state.getClass().getSimpleName();
        state = state.onCouldBeActive(context);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG,
                    "onCouldBeActive [" + initialState + "] -> [" + state
                            .getClass()
                            .getSimpleName() + "]");
        }
        state.updateDisplay();
    }

    /**
     * A null session means there is none; in-session states compare the new session with their own
     * using equals to decide whether anything changed.
     */
    @Override
    public synchronized void onSessionChange(Session session, Context context) {
        final String initialState = state.getClass().getSimpleName();
        state = state.onSessionChange(session, context);
        state.updateDisplay();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG,
                    "onSessionChange [" + initialState + "] -> [" + state.getClass().getSimpleName
                            () + "]");
        }
    }

    /**
     * Skips the transition when the current state reports that it already stopped the snapshot
     * itself. An example is an ActiveDownState whose stopSnapshot ran but whose stopSession then
     * threw, leaving it current; without the guard it would be replaced by InSessionInactiveState.
     */
    @Override
    public synchronized void onAudioSnapshotStop(Context context) {
        final String initialState = state.getClass().getSimpleName();
        if (state.hasStoppedSnapshot(context)) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onAudioSnapshotStop [" + initialState + "], but hasStoppedSnapshot" +
                             " returned true, so the state transition won't be made.");
            }
        } else {
            state = state.onSnapshotStop(context);
            state.updateDisplay();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onAudioSnapshotStop [" + initialState + "] -> [" + state.getClass()
                        .getSimpleName() + "]");
            }
        }
    }

    /**
     * Start reported by the service, so states call startAudioSnapshot with startNewSnapshot
     * false. Any failure arrives here as RemoteException, since startAudioSnapshot wraps other
     * exceptions, and the previous state and its display are restored.
     */
    @Override
    public synchronized void onAudioSnapshotStart(Context context) {
        final String initialState = state.getClass().getSimpleName();
        final State oldState = state;
        try {
            state = state.onSnapshotStart(context);
            state.updateDisplay();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG,
                        "onAudioSnapshotStart [" + initialState + "] -> [" + state.getClass()
                                .getSimpleName() + "]");
            }
        } catch (RemoteException e) {
            Log.e(LOG_TAG, e.toString());
            FirebaseAnalyticsWrapper.logException(context, e, false);

            state = oldState;

            // Restore the display of the previous state.
            state.updateDisplay();

            // Now we need to be able to click it if we couldn't start the snapshot.
            textPrimary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Never changes the state. Only ActiveState and ActiveDownState react, by broadcasting the
     * capturing action; the future states override it to stay silent.
     */
    @Override
    public synchronized void onDoneRewinding(Context context) {
        final String initialState = state.getClass().getSimpleName();
        state = state.onDoneRewinding(context);
        state.updateDisplay();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG,
                    "onDoneRewinding [" + initialState + "] -> [" + state.getClass().getSimpleName
                            () + "]");
        }
    }

    // Handy helper functions
    private void vibrateDown(Context context) {
        // With haptics off no vibration happens. Snapshot feedback uses the 30 ms duration;
        // vibrateLong uses the 60 ms session duration.
        if (hapticFeedback) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
                    .vibrate(TIME_HAPTIC_SNAPSHOT);
        }
    }

    private void vibrateUp(Context context) {
        if (hapticFeedback) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
                    .vibrate(TIME_HAPTIC_SNAPSHOT);
        }
    }

    private void vibrateLong(Context context) {
        if (hapticFeedback) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
                    .vibrate(TIME_HAPTIC_SESSION);
        }
    }

    /**
     * Sent from startAudioSnapshot only when the service reports a buffer time above zero.
     */
    private void broadcastRewinding(Context context) {
        context.sendBroadcast(new Intent("com.cogi.button.action.rewinding"));
    }

    /**
     * Sent when rewinding finishes in an active state, and when a future state becomes active.
     */
    private void broadcastCapturing(Context context) {
        context.sendBroadcast(new Intent("com.cogi.button.action.capturing"));
    }

    /**
     * Sent when the user stops a snapshot and when a session disappears under an in-session state.
     */
    private void broadcastStopSnapshot(Context context) {
        context.sendBroadcast(new Intent("com.cogi.button.action.stopsnapshot"));
    }

    /**
     * True only for the released no-session state; NoSessionStateDown is a separate class and
     * yields false.
     */
    public boolean isNoSessionState() {
        if (state instanceof NoSessionState) {
            return true;
        } else {
            return false;
        }
    }

    // Each state handles its own UI updates as well as the transition logic for events. Each
    // handler returns the next state to transition to ("this" to stay in the current state).

    /**
     * Abstract base State supporting all event handlers.
     */
    private abstract class State {

        /**
         * True only while startAudioSnapshot runs on this state object. Because every handler
         * holds the machine's monitor, only a call nested inside that method on the same thread
         * can observe it as true, such as a session change reported during the service calls.
         */
        private boolean isStartingSnapshot = false;

        /**
         * Initialize display for the current state.
         */
        abstract void updateDisplay();

        abstract State onDoneRewinding(Context context);

        abstract State onInit();

        abstract State onLongClick(Context context);

        /**
         * Used by onResume for a snapshot that is already running, so no service start is
         * requested. For example, a start time 2000 ms ahead gives a FutureActiveState whose timer
         * fires about 2000 ms later, while a start time already past gives ActiveState. If the
         * start time cannot be read, the state stays unchanged.
         */
        State onSnapshotStart(final Session session) {
            try {
                long snapshotStart = cogiService.getAudioSnapshotStartTime();

                timerUpdater.start(snapshotStart, false, false);

                final State returnState;
                if (snapshotStart > System.currentTimeMillis()) {
                    returnState = new FutureActiveState(session, snapshotStart);
                } else {
                    returnState = new ActiveState(session);
                }
                return returnState;
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Couldn't get snapshot start time in onSnapshotStart", e);
                return this;

            }

        }

        abstract State onSnapshotStart(Context context) throws RemoteException;

        abstract State onSnapshotStop(Context context);

        /**
         * Only ActiveDownState overrides this; every other state lets onAudioSnapshotStop proceed.
         */
        boolean hasStoppedSnapshot(Context context) {
            return false;
        }

        /**
         * Start a new audio snapshot on the service and start the timer and radar for it.
         *
         * @return The state to transition to. This may be the same as the current state.
         */
        final State startAudioSnapshot(Context context) throws RemoteException {
            // The user-initiated form: the service is told to start a new snapshot before its
            // start time is read.
            return startAudioSnapshot(context, true);
        }

        /**
         * Start the timer and radar for an audio snapshot.
         *
         * @param context          The context from which the audio snapshot start is initiated. This
         *                         is
         *                         used to broadcast rewinding information.
         * @param startNewSnapshot If true, the service will be told to start a new snapshot.  If
         *                         false,
         *                         the snapshot should have already been started on the service.
         * @return The state to transition to. This may be the same as the current state.
         */
        final State startAudioSnapshot(Context context, boolean startNewSnapshot)
                throws RemoteException {
            // Order matters: the flag is raised, the service is started if asked, the start time
            // is read and the timer started, rewinding is broadcast, and only then is the session
            // checked. For example, snapshotStart = now + 500 yields FutureActiveState with a
            // delay of about 500 ms, and snapshotStart = now − 3000 yields ActiveState.
            try {
                isStartingSnapshot = true;
                if (startNewSnapshot) {
                    cogiService.startAudioSnapshot();
                }

                long snapshotStart = cogiService.getAudioSnapshotStartTime();

                timerUpdater.start(snapshotStart, true, false);

                //If buffer time > 0, then rewinding
                if (cogiService.getAudioBufferTime() > 0) {
                    broadcastRewinding(context);
                }

                Session currentSession = cogiService.getCurrentSession();

                // The radar is told of the snapshot only when a session exists; without one, the
                // service is asked to stop the snapshot and the method falls through to return the
                // current state.
                if (currentSession != null) {
                    radarView.onStartSnapshot(CogiButtonStateMachine.this,
                            snapshotStart);
                    final State returnState;
                    if (snapshotStart > System.currentTimeMillis()) {
                        returnState = new FutureActiveState(currentSession, snapshotStart);
                    } else {
                        returnState = new ActiveState(currentSession);
                    }
                    return returnState;
                } else {
                    Log.w(LOG_TAG, "Tried to start an audio snapshot, but there is no session.");
                    cogiService.stopAudioSnapshot();
                }
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to start audio snapshot.");
                throw e;
            } catch (Exception e) {
                Log.w(LOG_TAG, "Failed to start audio snapshot.");
                throw new RemoteException(e.toString());
            } finally {
                // Cleared on every exit path, whether the method returns a new state, returns
                // this, or throws.
                isStartingSnapshot = false;

            }
            return this;
        }

        protected boolean isStartingSnapshot() {
            return isStartingSnapshot;
        }

        abstract State onSessionChange(Session session, final Context context);

        abstract State onTouchCancel(Context context);

        abstract State onTouchDown(Context context);

        abstract State onTouchUp(Context context) throws RemoteException;

        /**
         * Default no-op; only FutureActiveState and FutureActiveDownState advance on this event.
         */
        State onCouldBeActive(Context context) {
            return this;
        }
    }

    /*
        The uninitialized state.  Transitions out asap.
     */

    private class UninitializedState extends State {
        /**
         * Recorded by onSessionChange before init; null means no session.
         */
        private Session session;
        /**
         * Set by a snapshot start that arrives before init; onInit uses it only when a session was
         * also recorded.
         */
        private boolean isInSnapshot = false;

        @Override
        void updateDisplay() {
            // Do nothing.
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        @Override
        State onInit() {
            // With no session, a recorded snapshot start is ignored and the result is
            // NoSessionState.
            if (session != null) {
                if (isInSnapshot) {
                    return new ActiveState(session);
                }
                return new InSessionInactiveState(session);
            } else {
                return new NoSessionState();
            }
        }

        @Override
        State onLongClick(Context context) {
            return this;
        }

        @Override
        State onSessionChange(Session session, Context context) {
            this.session = session;
            return this;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        @Override
        State onTouchCancel(Context context) {
            return this;
        }

        @Override
        State onTouchDown(Context context) {
            return this;
        }

        @Override
        State onTouchUp(Context context) {
            return this;
        }

        @Override
        State onSnapshotStart(Context context) {
            isInSnapshot = true;
            return this;
        }
    }

    /*
        Base State classes for the button-up and the button-down states.
     */

    private abstract class UpState extends InitializedState {

        /**
         * The finger is not down in an up state, so release, cancel and long click are ignored;
         * final keeps subclasses from changing this.
         */
        @Override
        final State onLongClick(Context context) {
            return this;
        }

        @Override
        final State onTouchCancel(Context context) {
            return this;
        }

        @Override
        final State onTouchUp(Context context) {
            return this;
        }
    }


    private abstract class DownState extends InitializedState {

        /**
         * A second touch-down while already pressed keeps the state, and the final modifier stops
         * subclasses from overriding it.
         */
        @Override
        final State onTouchDown(Context context) {
            return this;
        }
    }

    /*
        Class for all states after the Uninitialized state.  States past this point cannot be
        asked to initialize - they are already by definition initialized.  This class exists for
        no other reason than to disallow "onInit" on an already initialized state.
     */

    private abstract class InitializedState extends State {

        /**
         * final, so no initialized state can re-run the start-up transition.
         */
        @Override
        final State onInit() {
            Log.w(LOG_TAG, "onInit called from an IntializedState");
            return this;
        }
    }

    /*
        Up state when there is no session.
     */

    private class NoSessionState extends UpState {

        /**
         * Hides the radar, ring and timer and shows only the centered start-new-session text.
         */
        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.VISIBLE);
            buttonNoSessionDown.setVisibility(View.GONE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.GONE);
            // Button text
            textPrimary.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.VISIBLE);
            textPrimaryCenter.setText(R.string.start_new_session);
            textTopInstructions.setVisibility(View.GONE);
            //Radar
            radarView.setVisibility(View.GONE);
            buttonBgView.setVisibility(View.GONE);

            //Timer
            timerUpdater.hide();

        }

        @Override
        State onTouchDown(Context context) {
            vibrateDown(context);
            return new NoSessionStateDown();
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        /**
         * A null session keeps this state; any non-null session moves to the inactive in-session
         * state.
         */
        @Override
        State onSessionChange(Session session, Context context) {
            if (session != null) {
                return new InSessionInactiveState(
                        session);
            }
            return this;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        /**
         * A snapshot started elsewhere while no session is known. startAudioSnapshot goes active
         * if the service now reports a session; otherwise it stops the snapshot and stays here.
         */
        @Override
        State onSnapshotStart(Context context) throws RemoteException {
            return startAudioSnapshot(context, false);
        }

    }

    /*
        Down state when there is no session.
     */

    private class NoSessionStateDown extends DownState {

        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.GONE);
            buttonNoSessionDown.setVisibility(View.VISIBLE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.GONE);
            // Button text
            textPrimary.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.GONE);
            textTopInstructions.setVisibility(View.GONE);
            //Radar
            radarView.setVisibility(View.GONE);
            buttonBgView.setVisibility(View.GONE);
            //Timer
            timerUpdater.hide();

        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        @Override
        State onLongClick(Context context) {
            // A long press behaves exactly like a release here: both start a new session.
            return onTouchUp(context);
        }

        @Override
        State onSessionChange(Session session, Context context) {
            if (session != null) {
                // A session that appears during a snapshot start goes straight to ActiveState
                // instead of the inactive state.
                if (isStartingSnapshot()) {
                    return new ActiveState(session);
                } else {
                    return new InSessionInactiveState(session);
                }
            }
            return this;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        @Override
        State onSnapshotStart(Context context) throws RemoteException {
            return startAudioSnapshot(context, false);
        }

        @Override
        State onTouchCancel(Context context) {
            return new NoSessionState();
        }

        /**
         * RemoteException is caught, so the machine's rollback never runs from this state. If the
         * service reports no session after starting one, the state stays pressed, and the display
         * keeps showing the pressed button.
         */
        @Override
        State onTouchUp(Context context) {
            try {
                vibrateLong(context);
                cogiService.startNewSession();
                Session session = cogiService.getCurrentSession();

                if (session != null) {
                    //Started a session
                    return new InSessionInactiveState(
                            session);
                } else {
                    Log.w(LOG_TAG, "Failed to start new session onLongClick");
                }
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to start new session.", e);
            }

            return this;
        }
    }

    /*
        Base class for the up states inside of a session.
     */

    private abstract class InSessionUpState extends UpState {

        private final Session session;

        InSessionUpState(final Session session) {
            this.session = session;
        }

        @Override
        final State onSessionChange(Session session, Context context) {
            // The same session keeps this state. A null session stops the radar, broadcasts the
            // snapshot stop and leaves the session. A different non-null session is logged, and
            // the state becomes inactive in the new session.
            if (!getSession().equals(session)) {
                if (session == null) {
                    radarView.onStopSnapshot();
                    radarView.onStopSession();
                    broadcastStopSnapshot(context);
                    return new NoSessionState();
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "[" + getClass().getSimpleName() + "].onSessionChange.  " +
                                     "session.id: " + session.getId() + ", current state session " +
                                     "id: " + getSession().getId());
                    }
                }
                return new InSessionInactiveState(session);
            } else {
                return this;
            }
        }

        /**
         * The session fixed at construction; onSessionChange compares incoming sessions against
         * it.
         */
        protected Session getSession() {
            return session;
        }
    }

    private abstract class InSessionDownState extends DownState {

        private final Session session;

        InSessionDownState(final Session session) {
            this.session = session;
        }

        /**
         * Unlike the up variant, the finger is still down. A null session goes to
         * NoSessionStateDown, and a different session goes to InSessionInactiveDownState, without
         * logging.
         */
        @Override
        final State onSessionChange(Session session, Context context) {
            if (!getSession().equals(session)) {
                if (session == null) {
                    radarView.onStopSnapshot();
                    radarView.onStopSession();
                    broadcastStopSnapshot(context);
                    return new NoSessionStateDown();
                } else {
                    return new InSessionInactiveDownState(
                            session);
                }
            } else {
                return this;
            }
        }

        protected Session getSession() {
            return session;
        }

        /**
         * If stopCurrentSession throws, the radar session stop and the flag reset are skipped.
         * Resetting the flag lets the next session show the low-storage warning again.
         */
        protected void stopSession(Context context) throws RemoteException {
            //Vibrate
            vibrateLong(context);

            cogiService.stopCurrentSession();
            radarView.onStopSession();
            hasLoStoWarningBeenDisplayed = false;
        }
    }

    /*
        Up state when inside of a session, but the button has not been pressed. Pressing the
        button in this state leads to the down state, whose release begins recording an audio
        snapshot.
     */

    private class InSessionInactiveState extends InSessionUpState {

        InSessionInactiveState(final Session session) {
            super(session);
        }

        /**
         * Radar and ring stay visible for the whole session; the timer is hidden because no
         * snapshot is running.
         */
        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.GONE);
            buttonNoSessionDown.setVisibility(View.GONE);
            buttonInSessionInactive.setVisibility(View.VISIBLE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.GONE);
            // Button text
            textPrimary.setVisibility(View.VISIBLE);
            textPrimaryCenter.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.VISIBLE);
            textBottomInstructions.setText(R.string.hold_to_end_current_session);
            textTopInstructions.setVisibility(View.GONE);
            //Timer
            timerUpdater.hide();
            //Radar
            radarView.setVisibility(View.VISIBLE);
            buttonBgView.setVisibility(View.VISIBLE);

        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        @Override
        State onSnapshotStart(Context context) throws RemoteException {
            return startAudioSnapshot(context, false);
        }

        /**
         * Carries the same session into the pressed state so later comparisons in onSessionChange
         * still match.
         */
        @Override
        State onTouchDown(Context context) {
            vibrateDown(context);
            return new InSessionInactiveDownState(
                    getSession());
        }
    }

    /*
        Down state when inside of a session, but the button has not been pressed. Lifting your
        finger in this state begins recording an audio snapshot.
     */

    private class InSessionInactiveDownState extends InSessionDownState {

        InSessionInactiveDownState(final Session session) {
            super(session);
        }

        /**
         * The net result shows the same button and primary text as the up state. The lines after
         * the radar override the pressed choices made earlier, so only the bottom hint differs
         * from nothing.
         */
        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.GONE);
            buttonNoSessionDown.setVisibility(View.GONE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.VISIBLE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.GONE);
            // Button text
            textPrimary.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.VISIBLE);
            textBottomInstructions.setText(R.string.hold_to_end_current_session);
            textTopInstructions.setVisibility(View.GONE);
            //Timer
            timerUpdater.hide();
            //Radar
            radarView.setVisibility(View.VISIBLE);
            buttonBgView.setVisibility(View.VISIBLE);

            // Keep showing the inactive button and primary text while pressed
            textPrimary.setVisibility(View.VISIBLE);
            buttonInSessionInactive.setVisibility(View.VISIBLE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);

        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        /**
         * If stopping fails, the state stays pressed in the same session.
         */
        @Override
        State onLongClick(Context context) {
            try {
                stopSession(context);
                return new NoSessionState();
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to stop current session.");
            }
            return this;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        @Override
        State onSnapshotStart(Context context) throws RemoteException {
            return startAudioSnapshot(context, false);
        }

        @Override
        State onTouchCancel(Context context) {
            return new InSessionInactiveState(
                    getSession());
        }

        /**
         * The storage check runs only when the notify preference is on, and a warning never blocks
         * the start: the snapshot is started either way. A RemoteException from startAudioSnapshot
         * reaches the machine's onTouchUp, which restores this state and shows the failure dialog.
         */
        @Override
        State onTouchUp(Context context) throws RemoteException {
            if (PersonalizationPreferences.NotifyIfStorageLow.getShouldNotifyIfLowStorage
                    (context)) {
                if (StorageCheck.isStorageCriticallyLow(AudioNote.getNewAudioFileDir(context)
                            .toString())) {
                    // The dialog is shown once until storage recovers or a session is stopped.
                    if (!hasLoStoWarningBeenDisplayed) {
                        CogiButtonFragment.displayLowStorageDialog(context);
                        hasLoStoWarningBeenDisplayed = true;
                    }
                } else {
                    hasLoStoWarningBeenDisplayed = false;
                }
            }
            //Vibrate
            vibrateUp(context);

            return startAudioSnapshot(context);
        }
    }

    /*
        Up state while the snapshot's start time still lies in the future. Becomes "Active" once
        that time has been reached.
     */

    private class FutureActiveState extends ActiveState {

        /**
         * Schedules no timer. It is used when a press is cancelled from FutureActiveDownState, and
         * relies on the timer scheduled by the earlier FutureActiveState, whose callback reaches
         * whichever state is current.
         */
        FutureActiveState(Session session) {
            super(session);
        }

        FutureActiveState(Session session, long snapshotStartTime) {
            super(session);
            // The delay is clamped to at least 10 ms. A start 2500 ms ahead gives 2500; a start
            // time that passed before this line gives 10.
            final long delay = Math.max(snapshotStartTime - System.currentTimeMillis(), 10L);
            Log.d(LOG_TAG, "Starting delay timer for " + delay + " ms.");
            // Each such construction creates its own Timer. Posting to buttonActive runs the
            // handler on the UI thread, where the views may be touched, and the call goes through
            // the synchronized machine method rather than to this object directly.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    buttonActive.post(new Runnable() {
                        @Override
                        public void run() {
                            CogiButtonStateMachine.this.onCouldBeActive(buttonActive.getContext());
                        }
                    });
                }
            }, delay);
        }

        /**
         * Reached only through the machine's onCouldBeActive, which the delay timer triggers.
         */
        @Override
        State onCouldBeActive(Context context) {
            broadcastCapturing(context);
            return new ActiveState(getSession());
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        /**
         * Reuses the active layout, timer and tap-to-stop text, but swaps in the inactive button
         * image until the start time arrives.
         */
        @Override
        void updateDisplay() {
            super.updateDisplay();
            buttonInSessionInactive.setVisibility(View.VISIBLE);
            buttonActive.setVisibility(View.GONE);
        }

        /**
         * The pressed variant keeps the future status, so a cancel returns to FutureActiveState
         * instead of ActiveState.
         */
        @Override
        State onTouchDown(Context context) {
            vibrateDown(context);
            return new FutureActiveDownState(getSession());
        }

    }

    /*
        Down state while the snapshot's start time still lies in the future. Becomes
        "ActiveDown" once that time has been reached.
     */

    private class FutureActiveDownState extends ActiveDownState {

        FutureActiveDownState(Session session) {
            super(session);
        }

        /**
         * Returns to the future up state without a new timer; the pending timer's callback still
         * reaches the state then current.
         */
        @Override
        State onTouchCancel(Context context) {
            return new FutureActiveState(getSession());
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        /**
         * Same pressed active layout, with the inactive pressed image until the start time
         * arrives.
         */
        @Override
        void updateDisplay() {
            super.updateDisplay();
            buttonInSessionInactiveDown.setVisibility(View.VISIBLE);
            buttonActiveDown.setVisibility(View.GONE);
        }

        /**
         * The finger is still down, so the result is the pressed active state.
         */
        @Override
        State onCouldBeActive(Context context) {
            broadcastCapturing(context);
            return new ActiveDownState(getSession());
        }
    }

    /*
        Up state when an audio snapshot is actively recording (or rewinding).
     */

    private class ActiveState extends InSessionUpState {

        ActiveState(Session session) {
            super(session);

        }

        /**
         * Shows the active button, the tap-to-stop and end-session hints, the running timer and
         * the radar.
         */
        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.GONE);
            buttonNoSessionDown.setVisibility(View.GONE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.VISIBLE);
            buttonActiveDown.setVisibility(View.GONE);
            // Button text
            textPrimary.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.VISIBLE);
            textBottomInstructions.setText(R.string.hold_to_end_current_session);
            textTopInstructions.setVisibility(View.VISIBLE);
            textTopInstructions.setText(R.string.tap_to_stop);
            timerUpdater.show();
            //Radar
            radarView.setVisibility(View.VISIBLE);
            buttonBgView.setVisibility(View.VISIBLE);
        }

        @Override
        State onDoneRewinding(Context context) {
            broadcastCapturing(context);
            return this;
        }

        /**
         * A stop reported by the service: the timer and radar snapshot display end, and the state
         * returns to inactive in the same session.
         */
        @Override
        State onSnapshotStop(Context context) {
            stopSnapshotDisplay();
            return new InSessionInactiveState(getSession());
        }

        /**
         * A new start while already active re-reads the start time and may return
         * FutureActiveState.
         */
        @Override
        State onSnapshotStart(Context context) throws RemoteException {
            return startAudioSnapshot(context, false);
        }

        @Override
        State onTouchDown(Context context) {
            vibrateDown(context);
            return new ActiveDownState(getSession());
        }

        private void stopSnapshotDisplay() {
            //Timer
            timerUpdater.stop();
            //Radar
            radarView.onStopSnapshot();

        }
    }

    /*
        Down state when an audio snapshot is actively recording (or rewinding). Releasing the
        button in this state stops the snapshot; holding it stops the snapshot and the current
        session.
     */

    private class ActiveDownState extends InSessionDownState {

        /**
         * Set inside stopSnapshot before the service is called, so it reads true even if that call
         * throws.
         */
        private boolean isStoppingSnapshot = false;

        ActiveDownState(Session session) {
            super(session);
        }

        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.GONE);
            buttonNoSessionDown.setVisibility(View.GONE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.VISIBLE);
            // Button text
            textPrimary.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.VISIBLE);
            textBottomInstructions.setText(R.string.hold_to_end_current_session);
            textTopInstructions.setVisibility(View.GONE);
            timerUpdater.show();
            //Radar
            radarView.setVisibility(View.VISIBLE);
            buttonBgView.setVisibility(View.VISIBLE);
        }

        @Override
        State onDoneRewinding(Context context) {
            broadcastCapturing(context);
            return this;
        }

        @Override
        State onSnapshotStop(Context context) {
            // A stop reported by the service while the finger is down ends in the released
            // inactive state.
            stopSnapshotDisplay();
            return new InSessionInactiveState(getSession());
        }

        @Override
        State onSnapshotStart(Context context) throws RemoteException {
            return startAudioSnapshot(context, false);
        }

        /**
         * Cancelling the press keeps the snapshot running.
         */
        @Override
        State onTouchCancel(Context context) {
            return new ActiveState(getSession());
        }

        /**
         * The snapshot is stopped before the session. If stopSnapshot throws, the session is left
         * running; if stopSession throws, the snapshot is already stopped and the state stays
         * pressed.
         */
        @Override
        State onLongClick(Context context) {
            try {
                stopSnapshot(context);
                stopSession(context);
                return new NoSessionState();
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to stop audio snapshot.", e);
            }
            return this;
        }

        @Override
        boolean hasStoppedSnapshot(Context context) {
            // True once this state has stopped the snapshot itself, so the stop event from the
            // service causes no further transition.
            return isStoppingSnapshot;
        }

        /**
         * On failure the state stays pressed, though the timer and radar display were already
         * stopped inside stopSnapshot.
         */
        @Override
        State onTouchUp(Context context) {
            try {
                stopSnapshot(context);
                return new InSessionInactiveState(getSession());
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to stop audio snapshot.", e);
            }
            return this;
        }

        /**
         * The display is stopped and the flag set before the service call. The stop broadcast is
         * sent only if the service call returns normally.
         */
        private void stopSnapshot(Context context) throws RemoteException {
            //Vibrate
            vibrateUp(context);

            stopSnapshotDisplay();
            isStoppingSnapshot = true;
            cogiService.stopAudioSnapshot();
            broadcastStopSnapshot(context);
        }

        private void stopSnapshotDisplay() {

            //Timer

            timerUpdater.stop();

            //Radar

            radarView.onStopSnapshot();

        }
    }

}
