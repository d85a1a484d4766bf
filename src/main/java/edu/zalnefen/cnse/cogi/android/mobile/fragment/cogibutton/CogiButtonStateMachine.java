/*
 * Drives the capture button's look and behaviour from a set of state objects, with one current at
 * a time in the state field. Touch events from the fragment, session and snapshot callbacks from
 * the service proxy, radar rewind notices and call notices all enter through synchronized methods.
 * Each of these asks the current state for the next state and then calls that state's
 * updateDisplay to set the views. States act on the service (starting or stopping a session or
 * snapshot), on the radar view, on the snapshot timer and by sending broadcasts, and most
 * transitions build a fresh state object. init must run once the views exist; until then the
 * machine stays in UninitializedState, which only records session and call status and draws
 * nothing.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.cogibutton;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.utils.StorageCheck;
import edu.zalnefen.cnse.cogi.android.mobile.CogiRadarView;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.TimerFragment;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.UnmanagedCallMonitor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Little state machine representing the state the button should be in.
 */
class CogiButtonStateMachine implements CogiServiceProxy.OnSessionChangeListener, CogiServiceProxy.OnSnapshotChangeListener,
        CogiRadarView.StateListener, UnmanagedCallMonitor.Receiver {

    private static final String LOG_TAG = "CogiButtonStateMachine";

    /**
     * Vibration lengths in milliseconds passed to Vibrator.vibrate: the longer one marks starting
     * or stopping a session (vibrateLong), the shorter one a plain press or release.
     */
    private static final int TIME_HAPTIC_SESSION = 60; // 60ms
    private static final int TIME_HAPTIC_SNAPSHOT = 30; // 30ms

    private final CogiServiceProxy cogiService;
    /**
     * Current state; it starts uninitialized so that callbacks arriving before init only record
     * data and never touch the still-null view fields. It is replaced on every dispatch below,
     * always while holding the machine's lock.
     */
    private State state = new UninitializedState();
    /**
     * Shared by all states, since states are rebuilt on most transitions. It is started when a
     * snapshot starts or resumes, shown or hidden by each updateDisplay, and stopped when a
     * snapshot stops.
     */
    private final SnapshotTimerUpdater timerUpdater = new SnapshotTimerUpdater();
    /**
     * Kept here rather than in a state so that it survives transitions. It is set once the
     * low-storage dialog is shown, and cleared when storage is no longer critically low or when a
     * session is stopped through InSessionDownState.stopSession. So within one session the dialog
     * appears once per low-storage spell.
     */
    private boolean hasLoStoWarningBeenDisplayed = false;

    /**
     * Assigned only in init and null until then; each state's updateDisplay sets these to VISIBLE
     * or GONE to draw its own layout.
     */
    private View buttonNoSession;
    private View buttonNoSessionDown;
    private View buttonInSessionInactive;
    private View buttonInSessionInactiveDown;
    private View buttonActive;
    private View buttonActiveDown;
    private TextView textPrimary;
    private TextView textTopInstructions;
    private TextView textBottomInstructions;
    private CogiRadarView radarView;
    private View buttonBgView;
    private TextView textPrimaryCenter;

    /**
     * The proxy is used by the states for every service call; the views arrive later through init.
     */
    CogiButtonStateMachine(CogiServiceProxy service) {
        this.cogiService = service;
    }

    /**
     * Stores the views, starts the radar, then asks the current state for its initialized
     * successor; from UninitializedState this picks the in-session, in-call or no-session state
     * from what was recorded earlier. The views must be stored before onInit and updateDisplay
     * run, because the new state draws into them at once. The timerRowView argument is not kept. A
     * second call leaves the state as it is (InitializedState.onInit) but still redraws.
     */
    synchronized void init(View buttonNoSession,
                                  View buttonNoSessionDown,
                                  View buttonInSessionInactive,
                                  View buttonInSessionInactiveDown,
                                  View buttonActive,
                                  View buttonActiveDown,
                                  TextView textPrimary,
                                  TextView textTopInstructions,
                                  TextView textBottomInstructions,
                                  View timerRowView,
                                  CogiRadarView radarView,
                                  View buttonBgView,
                                  TextView textPrimaryCenter) {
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
        final String oldStateClassName = state.getClass().getSimpleName();
        this.state = state.onInit();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "init [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
        // First real draw; the uninitialized state never drew anything.
        this.state.updateDisplay();
    }

    /**
     * Passes the timer fragment on to the shared timer updater; it is not tied to any state and
     * does not take the machine's lock.
     */
    void setTimerFragment(TimerFragment fragment) {
        timerUpdater.setTimerFragment(fragment);
    }

    /**
     * Brings the state back in line with the service after the screen was away, since callbacks
     * may have been missed meanwhile. If a snapshot is running and a session exists, the radar
     * resumes at the service's start time and the state moves to ActiveState through
     * State.onSnapshotStart, which no state overrides. Otherwise the current session is replayed
     * through onSessionChange and a stop through onAudioSnapshotStop; an ActiveState for the same
     * session keeps itself on the first call and drops to InSessionInactiveState on the second. A
     * RemoteException is logged and leaves the state unchanged.
     */
    synchronized void onResume(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onResume() [" + state.getClass().getSimpleName() + "]");
        }
        try {
            // If the audio snapshot is active in the service when this is called,  resume it.
            if (cogiService.isAudioSnapshotActive()) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onResume(), audio snapshot is active");
                }

                final Session currentSession = cogiService.getCurrentSession();
                if (currentSession != null) {
                    // The radar resumes from the service's snapshot start time before the state
                    // changes, so the animation and the timer count from the same moment.
                    radarView.snapshotActive(cogiService.getAudioSnapshotStartTime());
                    final String oldStateClassName = state.getClass().getSimpleName();
                    this.state = state.onSnapshotStart(currentSession, context);
                    state.updateDisplay();
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "onResume [" + oldStateClassName + "]" +
                                " -> [" + state.getClass().getSimpleName() + "]");
                    }
                } else {
                    // The service's answers disagree here, so this is handled as a change to no
                    // session, which moves in-session states to their no-session counterparts.
                    Log.w(LOG_TAG, "current session is null, but cogiService.isAudioSnapshotActive " +
                            "returned true.");
                    onSessionChange(currentSession, context);
                }
            } else {
                onSessionChange(cogiService.getCurrentSession(), context);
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
     * Only stops the radar animation; the state is kept and corrected again in onResume.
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
     * Each input method below follows one pattern: remember the old state's name, replace the
     * state with whatever the current state returns, then redraw. The redraw must follow the swap
     * because a state only draws its own view set; skipping it would leave the previous state's
     * views showing.
     */
    synchronized void onTouchDown(Context context) {
        final String oldStateClassName = state.getClass().getSimpleName();
        state = state.onTouchDown(context);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onTouchDown [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
        state.updateDisplay();
    }

    synchronized void onTouchUp(Context context) {
        final String oldStateClassName = state.getClass().getSimpleName();
        state = state.onTouchUp(context);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onTouchUp [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
        state.updateDisplay();
    }

    synchronized void onTouchCancel(Context context) {
        final String oldStateClassName = state.getClass().getSimpleName();
        state = state.onTouchCancel(context);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onTouchCancel [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
        state.updateDisplay();
    }

    /**
     * In NoSessionStateDown a long click starts the session at once. States that answer a long
     * click with an UpState ignore any later onTouchUp, because UpState returns itself for it.
     */
    synchronized void onLongClick(Context context) {
        final String oldStateClassName = state.getClass().getSimpleName();
        state = state.onLongClick(context);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onLongClick [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
        state.updateDisplay();
    }

    /**
     * Called on the main thread by the delay timer that FutureActiveState schedules. Only the two
     * future states react to it; every other state keeps itself through the default in State.
     */
    synchronized void onCouldBeActive(Context context) {
        final String oldStateClassName = state.getClass().getSimpleName();
        state = state.onCouldBeActive(context);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCouldBeActive [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
        state.updateDisplay();
    }

    /**
     * Service callback carrying the session that is now current, or null when there is none.
     * In-session states compare it with their own session by equals, so a repeat of the same
     * session changes nothing.
     */
    @Override
    public synchronized void onSessionChange(Session session, Context context) {
        final String oldStateClassName = state.getClass().getSimpleName();
        state = state.onSessionChange(session, context);
        state.updateDisplay();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onSessionChange [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
    }

    /**
     * Service callback for the end of a snapshot. ActiveDownState answers hasStoppedSnapshot with
     * true once it has asked the service to stop the snapshot itself. A stop notice that reaches
     * the machine while that state is still current is therefore dropped, and neither the state
     * nor the display changes.
     */
    @Override
    public synchronized void onAudioSnapshotStop(Context context) {
        final String oldStateClassName = state.getClass().getSimpleName();
        if (state.hasStoppedSnapshot(context)) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onAudioSnapshotStop [" + oldStateClassName + "]," +
                        " but hasStoppedSnapshot returned true, so the state transition won't be made.");
            }
            return;
        }
        state = state.onSnapshotStop(context);
        state.updateDisplay();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onAudioSnapshotStop [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
    }

    /**
     * Radar callback for the end of its rewind. ActiveState and ActiveDownState send the capturing
     * broadcast, the future states wait for their timer instead, and the rest ignore it.
     */
    @Override
    public synchronized void onDoneRewinding(Context context) {
        final String oldStateClassName = state.getClass().getSimpleName();
        state = state.onDoneRewinding(context);
        state.updateDisplay();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onDoneRewinding [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
    }

    /**
     * Call monitor callbacks. No-session and uninitialized states only flip their own flag, the
     * inactive in-session states move to the call states, and active states keep recording
     * unchanged.
     */
    @Override
    public synchronized void onInUnmanagedCall(Context context) {
        final String oldStateClassName = state.getClass().getSimpleName();
        state = state.inUnmanagedCall(context);
        state.updateDisplay();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onInUnmanagedCall [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
    }

    @Override
    public synchronized void onOutOfUnmanagedCall(Context context) {
        final String oldStateClassName = state.getClass().getSimpleName();
        state = state.outOfUnmanagedCall(context);
        state.updateDisplay();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onOutOfUnmanagedCall [" + oldStateClassName + "]" +
                    " -> [" + state.getClass().getSimpleName() + "]");
        }
    }

    /**
     * Each vibration helper checks the haptic preference on every call; a press and a release use
     * the short length, and a session start or stop uses the long one.
     */
    private void vibrateDown(Context context) {
        // Vibrate lower for button down
        if (CogiPreferences.Personalization.HapticFeedback.get(context)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(TIME_HAPTIC_SNAPSHOT);
        }
    }

    private void vibrateUp(Context context) {
        // Vibrate lower for button up
        if (CogiPreferences.Personalization.HapticFeedback.get(context)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(TIME_HAPTIC_SNAPSHOT);
        }
    }

    private void vibrateLong(Context context) {
        // Vibrate longer for long clicks
        if (CogiPreferences.Personalization.HapticFeedback.get(context)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(TIME_HAPTIC_SESSION);
        }
    }

    /**
     * The broadcast helpers send intents that carry only an action. Rewinding is sent when a
     * snapshot starts with a positive buffer time. Capturing is sent once rewinding is done or a
     * delayed start time is reached. Stopsnapshot is sent when the snapshot is stopped from the
     * button or the session disappears.
     */
    private void broadcastRewinding(Context context) {
        context.sendBroadcast(new Intent("com.cogi.button.action.rewinding"));
    }

    private void broadcastCapturing(Context context) {
        context.sendBroadcast(new Intent("com.cogi.button.action.capturing"));
    }

    private void broadcastStopSnapshot(Context context) {
        context.sendBroadcast(new Intent("com.cogi.button.action.stopsnapshot"));
    }

    /**
     * Base of every state. Each handler returns the state that should be current next, which is
     * this for no change; the machine stores it and redraws. Handlers given defaults here
     * (onCouldBeActive, onSnapshotStart, hasStoppedSnapshot) apply to every subclass that does not
     * override them.
     */
    private abstract class State {

        /**
         * True only while startAudioSnapshot runs on this object.
         * NoSessionStateDown.onSessionChange reads it to jump straight to ActiveState when a
         * session appears while it is set.
         */
        private boolean isStartingSnapshot = false;

        abstract State onInit();

        abstract State onTouchDown(Context context);

        abstract State onTouchUp(Context context);

        abstract State onTouchCancel(Context context);

        abstract State onLongClick(Context context);

        abstract State onDoneRewinding(Context context);

        abstract State onSnapshotStop(Context context);

        abstract State onSessionChange(Session session, Context context);

        abstract State inUnmanagedCall(Context context);

        abstract State outOfUnmanagedCall(Context context);

        abstract void updateDisplay();

        State onCouldBeActive(Context context) {
            return this;
        }

        /**
         * Used by onResume when the service already has a snapshot running. It starts the timer
         * from the service's start time and enters ActiveState directly, with no future-start or
         * rewinding handling. If the start time cannot be read, the state stays as it was and the
         * timer is not started.
         */
        State onSnapshotStart(Session session, Context context) {
            State state = this;
            try {
                long startTime = cogiService.getAudioSnapshotStartTime();
                timerUpdater.start(startTime, false, false);
                state = new ActiveState(session);
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Couldn't get snapshot start time in onSnapshotStart", e);
            }
            return state;
        }

        /**
         * Default for states that have no stop in progress, so onAudioSnapshotStop goes ahead.
         */
        boolean hasStoppedSnapshot(Context context) {
            return false;
        }

		/**
         * Performs the actions to start an audio snapshot.
         */
        final State startAudioSnapshot(Context context) {
            // Only InSessionInactiveDownState.onTouchUp calls this. The result stays this when the
            // service throws or no session exists, so the button remains in its pressed inactive
            // state.
            State state = this;
            try {
                // Raised for the duration of the call and lowered in finally, even when a
                // RemoteException escapes.
                isStartingSnapshot = true;
                cogiService.startAudioSnapshot();

                // The start time can lie after now, which the branch below checks; the timer is
                // started from it in both cases.
                long startTime = cogiService.getAudioSnapshotStartTime();
                timerUpdater.start(startTime, true, false);

                long bufferTime = cogiService.getAudioBufferTime();
                // A positive buffer time triggers the rewinding broadcast; zero or a negative
                // value sends nothing here.
                if (bufferTime > 0) {
                    broadcastRewinding(context);
                }

                Session session = cogiService.getCurrentSession();
                // Without a session, the snapshot that was just started is stopped again and the
                // state does not change.
                if (session != null) {
                    radarView.onStartSnapshot(CogiButtonStateMachine.this, startTime);

                    // Example: with now at 1000 ms and a start time of 1500 ms, the result is
                    // FutureActiveState, which waits 500 ms before switching to ActiveState. A
                    // start time of 1000 ms or earlier gives ActiveState at once.
                    if (startTime > System.currentTimeMillis()) {
                        state = new FutureActiveState(session, startTime);
                    } else {
                        state = new ActiveState(session);
                    }
                } else {
                    Log.w(LOG_TAG, "Tried to start an audio snapshot, but there is no session.");
                    cogiService.stopAudioSnapshot();
                }
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to start audio snapshot.");
            } finally {
                // sets it back regardless:
                isStartingSnapshot = false;
            }
            return state;
        }

        protected boolean isStartingSnapshot() {
            return isStartingSnapshot;
        }
    }

    /**
     * States reached after init; calling init again logs a warning and keeps the current state.
     */
    private abstract class InitializedState extends State {

        @Override
        final State onInit() {
            Log.w(LOG_TAG, "onInit called from an IntializedState");
            return this;
        }
    }

    /**
     * States while the finger is on the button; a second touch down is ignored.
     */
    private abstract class DownState extends InitializedState {

        @Override
        final State onTouchDown(Context context) {
            return this;
        }
    }

    /**
     * States while the button is released. Release, cancel and long click do nothing here, so the
     * only touch input that leaves them is a touch down.
     */
    private abstract class UpState extends InitializedState {

        @Override
        final State onTouchUp(Context context) {
            return this;
        }

        @Override
        final State onTouchCancel(Context context) {
            return this;
        }

        @Override
        final State onLongClick(Context context) {
            return this;
        }
    }

    /**
     * Pressed states tied to a session. The session is fixed at construction and must be non-null,
     * since onSessionChange calls equals on it.
     */
    private abstract class InSessionDownState extends DownState {

        private final Session session;

        InSessionDownState(Session session) {
            this.session = session;
        }

        @Override
        final State onSessionChange(Session session, Context context) {
            State state = this;
            // Same session: no change. Null: the session ended elsewhere, so the radar snapshot
            // and session are cleared, stopsnapshot is broadcast and the button takes the pressed
            // no-session look. Another session: the pressed inactive state for the new session.
            if (!getSession().equals(session)) {
                if (session == null) {
                    radarView.onStopSnapshot();
                    radarView.onStopSession();
                    broadcastStopSnapshot(context);
                    state = new NoSessionStateDown(false);
                } else {
                    state = new InSessionInactiveDownState(session);
                }
            }
            return state;
        }

        protected Session getSession() {
            return session;
        }

        /**
         * Gives the long vibration, stops the session on the service, clears the radar session and
         * re-arms the low-storage warning for the next session. If the service call throws, the
         * radar and the flag are left untouched and the caller keeps its state.
         */
        protected void stopSession(Context context) throws RemoteException {
            vibrateLong(context);
            cogiService.stopCurrentSession();
            radarView.onStopSession();
            hasLoStoWarningBeenDisplayed = false;
        }
    }

    /**
     * Released counterpart of InSessionDownState, with the same rule that the session is non-null.
     */
    private abstract class InSessionUpState extends UpState {

        private final Session session;

        InSessionUpState(Session session) {
            this.session = session;
        }

        @Override
        final State onSessionChange(Session session, Context context) {
            State state = this;
            // Same rules as the pressed version, but the targets are the released states
            // NoSessionState and InSessionInactiveState.
            if (!getSession().equals(session)) {
                if (session == null) {
                    radarView.onStopSnapshot();
                    radarView.onStopSession();
                    broadcastStopSnapshot(context);
                    state = new NoSessionState(false);
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "[" + getClass().getSimpleName() + "]" +
                                ".onSessionChange.  session.id: " + session.getId()
                                + ", current state session id: " + getSession().getId());
                    }
                    state = new InSessionInactiveState(session);
                }
            }
            return state;
        }

        protected Session getSession() {
            return session;
        }
    }

    /**
     * Released button while a snapshot records: shows the active button, the timer and both
     * instruction lines, and keeps the radar visible.
     */
    private class ActiveState extends InSessionUpState {

        ActiveState(Session session) {
            super(session);
        }

        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.GONE);
            buttonNoSessionDown.setVisibility(View.GONE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.VISIBLE);
            buttonActiveDown.setVisibility(View.GONE);
            textPrimary.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.VISIBLE);
            textBottomInstructions.setText(R.string.hold_to_end_current_session);
            textTopInstructions.setVisibility(View.VISIBLE);
            textTopInstructions.setText(R.string.tap_to_stop);
            timerUpdater.show();
            radarView.setVisibility(View.VISIBLE);
            buttonBgView.setVisibility(View.VISIBLE);
        }

        /**
         * Pressing only changes the look; the snapshot stops on release, in ActiveDownState.
         */
        @Override
        State onTouchDown(Context context) {
            vibrateDown(context);
            return new ActiveDownState(getSession());
        }

        /**
         * Rewind finished while recording, so capture is announced.
         */
        @Override
        State onDoneRewinding(Context context) {
            broadcastCapturing(context);
            return this;
        }

        /**
         * The service ended the snapshot on its own: the timer and the radar snapshot are stopped
         * and the session is kept.
         */
        @Override
        State onSnapshotStop(Context context) {
            stopSnapshotDisplay(context);
            return new InSessionInactiveState(getSession());
        }

        private void stopSnapshotDisplay(Context context) {
            timerUpdater.stop();
            radarView.onStopSnapshot();
        }

        /**
         * Calls do not interrupt a running snapshot; the state stays as it is.
         */
        @Override
        State inUnmanagedCall(Context context) {
            return this;
        }

        @Override
        State outOfUnmanagedCall(Context context) {
            return this;
        }
    }

    /**
     * Snapshot whose start time lies after now. It looks like the inactive button until that time,
     * then becomes ActiveState through onCouldBeActive. Being an ActiveState, it still goes to a
     * pressed state that stops the snapshot on release and ends the session on hold.
     */
    private class FutureActiveState extends ActiveState {

        /**
         * Used when a press is cancelled in FutureActiveDownState. It schedules no timer; the
         * timer scheduled earlier by the two-argument constructor still fires and reaches
         * whichever state is current.
         */
        FutureActiveState(Session session) {
            super(session);
        }

        FutureActiveState(Session session, long startTime) {
            super(session);
            // Calculate the time between now and the snapshot start time.
            long waitInterval = startTime - System.currentTimeMillis();
            // If this is 10 or less, just set it to 10.
            if (waitInterval <= 10) {
                waitInterval = 10;
            }
            Log.d(LOG_TAG, "Starting delay timer for " + waitInterval + " ms.");
            // A new Timer for this state. Its task moves to the main thread with View.post, so the
            // synchronized transition and the view updates run on the thread that owns the views
            // rather than on the Timer's thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // use the View instance's post method to get it off the timer thread
                    buttonActive.post(new Runnable() {
                        @Override
                        public void run() {
                            CogiButtonStateMachine.this.onCouldBeActive(buttonActive.getContext());
                        }
                    });
                }
            }, waitInterval);
        }

        /**
         * Draws as ActiveState, then swaps the active button for the inactive one, so the button
         * does not look like it is recording before the start time.
         */
        @Override
        void updateDisplay() {
            super.updateDisplay();
            buttonInSessionInactive.setVisibility(View.VISIBLE);
            buttonActive.setVisibility(View.GONE);
        }

        @Override
        State onTouchDown(Context context) {
            vibrateDown(context);
            return new FutureActiveDownState(getSession());
        }

        /**
         * Start time reached: capture is announced and the real active button is shown.
         */
        @Override
        State onCouldBeActive(Context context) {
            broadcastCapturing(context);
            return new ActiveState(getSession());
        }

        /**
         * Ignored here; capture is announced when the start time is reached instead.
         */
        @Override
        State onDoneRewinding(Context context) {
            return this;
        }
    }

    /**
     * Pressed version of FutureActiveState. Release stops the snapshot and hold ends the session,
     * both inherited from ActiveDownState, while the look stays inactive until the start time.
     */
    private class FutureActiveDownState extends ActiveDownState {

        FutureActiveDownState(Session session) {
            super(session);
        }

        @Override
        void updateDisplay() {
            super.updateDisplay();
            buttonInSessionInactiveDown.setVisibility(View.VISIBLE);
            buttonActiveDown.setVisibility(View.GONE);
        }

        /**
         * Returns to the waiting look without a new timer, relying on the one already scheduled.
         */
        @Override
        State onTouchCancel(Context context) {
            return new FutureActiveState(getSession());
        }

        /**
         * Start time reached while pressed: capture is announced and the state takes the
         * finger-down look of the real active button.
         */
        @Override
        State onCouldBeActive(Context context) {
            broadcastCapturing(context);
            return new ActiveDownState(getSession());
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }
    }

    /**
     * Finger on the button while a snapshot records. Release stops the snapshot, a long press
     * stops the snapshot and then the session, and cancel goes back to ActiveState.
     */
    private class ActiveDownState extends InSessionDownState {

        /**
         * Set by stopSnapshot just before the service is asked to stop, and read through
         * hasStoppedSnapshot so that the service's stop notice is not handled a second time while
         * this object is current.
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
            textPrimary.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.VISIBLE);
            textBottomInstructions.setText(R.string.hold_to_end_current_session);
            textTopInstructions.setVisibility(View.GONE);
            timerUpdater.show();
            radarView.setVisibility(View.VISIBLE);
            buttonBgView.setVisibility(View.VISIBLE);
        }

        /**
         * Release stops the snapshot and keeps the session running in the released inactive state;
         * if the service call throws, this state is kept.
         */
        @Override
        State onTouchUp(Context context) {
            State state = this;
            try {
                stopSnapshot(context);
                state = new InSessionInactiveState(getSession());
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to stop audio snapshot.", e);
            }
            return state;
        }

        @Override
        State onTouchCancel(Context context) {
            return new ActiveState(getSession());
        }

        /**
         * If either service call throws, this state is kept. When the session stop is the call
         * that fails, the snapshot has already been stopped.
         */
        @Override
        State onLongClick(Context context) {
            State state = this;
            try {
                // Stopping the snapshot is necessary since the session is
                // being stopped.
                stopSnapshot(context);
                stopSession(context);
                state = new NoSessionState(false);
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to stop audio snapshot.", e);
            }
            return state;
        }

        @Override
        State onDoneRewinding(Context context) {
            broadcastCapturing(context);
            return this;
        }

        /**
         * Snapshot ended by the service while pressed: the timer and the radar snapshot are
         * cleared and the state becomes the released inactive state.
         */
        @Override
        State onSnapshotStop(Context context) {
            stopSnapshotDisplay(context);
            return new InSessionInactiveState(getSession());
        }

        @Override
        boolean hasStoppedSnapshot(Context context) {
            return isStoppingSnapshot;
        }

        /**
         * Order: feedback and display first, then the flag, then the service call. A stop notice
         * handled while this state is current is therefore skipped by onAudioSnapshotStop. The
         * stopsnapshot broadcast goes out only after the service call returns without throwing.
         */
        private void stopSnapshot(Context context) throws RemoteException {
            vibrateUp(context);
            stopSnapshotDisplay(context);
            isStoppingSnapshot = true;
            cogiService.stopAudioSnapshot();
            broadcastStopSnapshot(context);
        }

        private void stopSnapshotDisplay(Context context) {
            timerUpdater.stop();
            radarView.onStopSnapshot();
        }

        /**
         * Calls are ignored while a snapshot is recording and the button is pressed.
         */
        @Override
        State inUnmanagedCall(Context context) {
            return this;
        }

        @Override
        State outOfUnmanagedCall(Context context) {
            return this;
        }
    }

    /**
     * Session running with no snapshot. A press leads to the pressed state whose release starts a
     * snapshot and whose hold ends the session; an unmanaged call switches to the in-call look.
     */
    private class InSessionInactiveState extends InSessionUpState {

        InSessionInactiveState(Session session) {
            super(session);
        }

        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.GONE);
            buttonNoSessionDown.setVisibility(View.GONE);
            buttonInSessionInactive.setVisibility(View.VISIBLE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.GONE);
            textPrimary.setVisibility(View.VISIBLE);
            textPrimaryCenter.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.VISIBLE);
            textBottomInstructions.setText(R.string.hold_to_end_current_session);
            textTopInstructions.setVisibility(View.GONE);
            timerUpdater.hide();
            radarView.setVisibility(View.VISIBLE);
            buttonBgView.setVisibility(View.VISIBLE);
        }

        @Override
        State onTouchDown(Context context) {
            // Vibrate on button down to start recording
            vibrateDown(context);
            return new InSessionInactiveDownState(getSession());
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        /**
         * A call that starts hides the session controls behind the in-call look until the call
         * ends.
         */
        @Override
        State inUnmanagedCall(Context context) {
            return new InSessionUnmanagedCallUp(getSession());
        }

        @Override
        State outOfUnmanagedCall(Context context) {
            return this;
        }
    }

    /**
     * Pressed with a session and no snapshot. Release starts a snapshot, hold ends the session,
     * and cancel returns to the released state.
     */
    private class InSessionInactiveDownState extends InSessionDownState {

        InSessionInactiveDownState(Session session) {
            super(session);
        }

        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.GONE);
            buttonNoSessionDown.setVisibility(View.GONE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.VISIBLE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.GONE);
            textPrimary.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.VISIBLE);
            textBottomInstructions.setText(R.string.hold_to_end_current_session);
            textTopInstructions.setVisibility(View.GONE);
            timerUpdater.hide();
            radarView.setVisibility(View.VISIBLE);
            buttonBgView.setVisibility(View.VISIBLE);
        }

        @Override
        State onTouchUp(Context context) {
            // The low-storage check runs only when the preference asks for it. Example: critically
            // low storage on two releases in a row shows the dialog once, and a release with
            // enough storage re-arms it. The snapshot starts whatever the result.
            if (CogiPreferences.Personalization.NotifyIfStorageLow.getShouldNotifyIfLowStorage(context)) {
                String path = AudioNote.getNewAudioFileDir(context).toString();
                if (StorageCheck.isStorageCriticallyLow(path)) {
                    if (!hasLoStoWarningBeenDisplayed) {
                        CogiButtonFragment.displayLowStorageDialog(context);
                        hasLoStoWarningBeenDisplayed = true;
                    }
                } else {
                    hasLoStoWarningBeenDisplayed = false;
                }
            }

            // Vibrate to notify snapshot has started
            vibrateUp(context);
            return startAudioSnapshot(context);
        }

        @Override
        State onTouchCancel(Context context) {
            return new InSessionInactiveState(getSession());
        }

        /**
         * On success the state becomes NoSessionState with no call flag; on failure it stays
         * pressed, so nothing changes on screen.
         */
        @Override
        State onLongClick(Context context) {
            State state = this;
            try {
                stopSession(context);
                state = new NoSessionState(false);
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to stop current session.");
            }
            return state;
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        /**
         * A call that starts while the button is pressed keeps the pressed look, in the call
         * variant.
         */
        @Override
        State inUnmanagedCall(Context context) {
            return new InSessionUnmanagedCallDown(getSession());
        }

        @Override
        State outOfUnmanagedCall(Context context) {
            return this;
        }
    }

    /**
     * The state in which no session is active.
     */
    private class NoSessionState extends UpState {

        /**
         * Tracks calls while no session exists, so that a session started later goes straight to
         * the in-call state; it is handed to and from the pressed variant.
         */
        private boolean isInUnmanagedCall;

        NoSessionState(boolean isInUnmanagedCall) {
            this.isInUnmanagedCall = isInUnmanagedCall;
        }

        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.VISIBLE);
            buttonNoSessionDown.setVisibility(View.GONE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.GONE);
            textPrimary.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.VISIBLE);
            textPrimaryCenter.setText(R.string.start_new_session);
            textTopInstructions.setVisibility(View.GONE);
            radarView.setVisibility(View.GONE);
            buttonBgView.setVisibility(View.GONE);
            timerUpdater.hide();
        }

        @Override
        State onTouchDown(Context context) {
            vibrateDown(context);
            return new NoSessionStateDown(isInUnmanagedCall);
        }

        @Override
        State onSessionChange(Session session, Context context) {
            // Null keeps this state; otherwise the call flag picks InSessionUnmanagedCallUp or
            // InSessionInactiveState.
            return session != null
                    ? isInUnmanagedCall
                    ? new InSessionUnmanagedCallUp(session)
                    : new InSessionInactiveState(session)
                    : this;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        @Override
        State inUnmanagedCall(Context context) {
            isInUnmanagedCall = true;
            return this;
        }

        @Override
        State outOfUnmanagedCall(Context context) {
            isInUnmanagedCall = false;
            return this;
        }
    }

    /**
     * Pressed with no session: a release or a long click starts a new session.
     */
    private class NoSessionStateDown extends DownState {

        private boolean isInUnmanagedCall;

        NoSessionStateDown(boolean isInUnmanagedCall) {
            this.isInUnmanagedCall = isInUnmanagedCall;
        }

        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.GONE);
            buttonNoSessionDown.setVisibility(View.VISIBLE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.GONE);
            textPrimary.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.GONE);
            textBottomInstructions.setVisibility(View.GONE);
            textTopInstructions.setVisibility(View.GONE);
            radarView.setVisibility(View.GONE);
            buttonBgView.setVisibility(View.GONE);
            timerUpdater.hide();
        }

        /**
         * The session is read back from the service after starting. If it is null, or if a call
         * throws, this pressed state remains.
         */
        @Override
        State onTouchUp(Context context) {
            // Vibrate longer for starting a session
            State state = this;
            try {
                vibrateLong(context);
                cogiService.startNewSession();
                Session session = cogiService.getCurrentSession();
                if (session != null) {
                    state = isInUnmanagedCall
                            ? new InSessionUnmanagedCallUp(session)
                            : new InSessionInactiveState(session);
                } else {
                    Log.w(LOG_TAG, "Failed to start new session onLongClick");
                }
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to start new session.", e);
            }
            return state;
        }

        @Override
        State onTouchCancel(Context context) {
            return new NoSessionState(isInUnmanagedCall);
        }

        /**
         * This is here to catch the case where the user long clicks, but leaves their finger on
         * the button.
         */
        @Override
        State onLongClick(Context context) {
            // After a successful start the new state is an UpState, so the eventual release
            // reaches UpState.onTouchUp, does nothing, and the session is started only once. If
            // starting failed, the release tries again.
            return onTouchUp(context);
        }

        @Override
        State onSessionChange(Session session, Context context) {
            // A session appearing while pressed gives ActiveState if this object is inside
            // startAudioSnapshot; otherwise the call flag picks the released call state or the
            // inactive state. Null keeps this state.
            return session != null
                    ? isStartingSnapshot()
                    ? new ActiveState(session)
                    : isInUnmanagedCall
                    ? new InSessionUnmanagedCallDown(session)
                    : new InSessionInactiveState(session)
                    : this;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        @Override
        State inUnmanagedCall(Context context) {
            isInUnmanagedCall = true;
            return this;
        }

        @Override
        State outOfUnmanagedCall(Context context) {
            isInUnmanagedCall = false;
            return this;
        }
    }

    /**
     * Pressed while a session exists and an unmanaged call is in progress. Release and cancel only
     * return to the released call state, so no snapshot starts from here.
     */
    private class InSessionUnmanagedCallDown extends DownState {

        private final Session session;

        InSessionUnmanagedCallDown(Session session) {
            this.session = session;
        }

        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.VISIBLE);
            buttonNoSessionDown.setVisibility(View.VISIBLE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.GONE);
            textPrimary.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.VISIBLE);
            textPrimaryCenter.setText(R.string.in_call);
            textBottomInstructions.setVisibility(View.VISIBLE);
            textBottomInstructions.setText(R.string.hold_to_end_current_session);
            textTopInstructions.setVisibility(View.GONE);
            timerUpdater.hide();
            radarView.setVisibility(View.GONE);
            buttonBgView.setVisibility(View.GONE);
        }

        @Override
        State onTouchUp(Context context) {
            return new InSessionUnmanagedCallUp(session);
        }

        @Override
        State onTouchCancel(Context context) {
            return new InSessionUnmanagedCallUp(session);
        }

        /**
         * Hold ends the session, and the resulting NoSessionState remembers that the call is still
         * in progress.
         */
        @Override
        State onLongClick(Context context) {
            State state = this;
            try {
                stopSession(context);
                state = new NoSessionState(true);
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to stop current session.");
            }
            return state;
        }

        @Override
        State onSessionChange(Session session, Context context) {
            State state = this;
            // Null leads to NoSessionStateDown with the call flag set, after the radar snapshot
            // and session are cleared and stopsnapshot is broadcast.
            if (!this.session.equals(session)) {
                if (session == null) {
                    radarView.onStopSnapshot();
                    radarView.onStopSession();
                    broadcastStopSnapshot(context);
                    state = new NoSessionStateDown(true);
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "[" + getClass().getSimpleName() + "]" +
                                ".onSessionChange.  session.id: " + session.getId()
                                + ", current state session id: " + this.session.getId());
                    }
                    state = new InSessionUnmanagedCallDown(this.session);
                }
            }
            return state;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        /**
         * This class does not extend InSessionDownState, so it carries its own session stop: long
         * vibration, a stop on the service, then clearing the radar session.
         */
        protected void stopSession(Context context) throws RemoteException {
            vibrateLong(context);
            cogiService.stopCurrentSession();
            radarView.onStopSession();
        }

        @Override
        State inUnmanagedCall(Context context) {
            return this;
        }

        /**
         * Call ended while pressed: back to the pressed inactive state, whose release then starts
         * a snapshot.
         */
        @Override
        State outOfUnmanagedCall(Context context) {
            return new InSessionInactiveDownState(session);
        }
    }

    /**
     * Released while a session exists during an unmanaged call. It shows the in-call text and
     * hides the radar and timer, and a touch down only moves to the pressed call state.
     */
    private class InSessionUnmanagedCallUp extends UpState {

        private final Session session;

        InSessionUnmanagedCallUp(Session session) {
            this.session = session;
        }

        @Override
        void updateDisplay() {
            buttonNoSession.setVisibility(View.VISIBLE);
            buttonNoSessionDown.setVisibility(View.VISIBLE);
            buttonInSessionInactive.setVisibility(View.GONE);
            buttonInSessionInactiveDown.setVisibility(View.GONE);
            buttonActive.setVisibility(View.GONE);
            buttonActiveDown.setVisibility(View.GONE);
            textPrimary.setVisibility(View.GONE);
            textPrimaryCenter.setVisibility(View.VISIBLE);
            textPrimaryCenter.setText(R.string.in_call);
            textBottomInstructions.setVisibility(View.VISIBLE);
            textBottomInstructions.setText(R.string.hold_to_end_current_session);
            textTopInstructions.setVisibility(View.GONE);
            timerUpdater.hide();
            radarView.setVisibility(View.GONE);
            buttonBgView.setVisibility(View.GONE);
        }

        @Override
        State onTouchDown(Context context) {
            return new InSessionUnmanagedCallDown(session);
        }

        @Override
        State onSessionChange(Session session, Context context) {
            State state = this;
            // Null clears the radar snapshot and session, broadcasts stopsnapshot and goes to
            // NoSessionState with the call flag set.
            if (!this.session.equals(session)) {
                if (session == null) {
                    radarView.onStopSnapshot();
                    radarView.onStopSession();
                    broadcastStopSnapshot(context);
                    state = new NoSessionState(true);
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "[" + getClass().getSimpleName() + "]" +
                                ".onSessionChange.  session.id: " + session.getId()
                                + ", current state session id: " + this.session.getId());
                    }
                    state = new InSessionUnmanagedCallUp(this.session);
                }
            }
            return state;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        @Override
        State inUnmanagedCall(Context context) {
            return this;
        }

        /**
         * Call ended: back to the normal inactive look for the same session.
         */
        @Override
        State outOfUnmanagedCall(Context context) {
            return new InSessionInactiveState(session);
        }
    }

    /**
     * The initial state; remembers the session and call state until init picks the real state.
     */
    private class UninitializedState extends State {

        /**
         * Last session reported before init; null when none was reported or the last report was
         * null.
         */
        private Session session;

        private boolean isInUnmanagedCall = false;

        /**
         * Example: a reported session plus a flagged call gives InSessionUnmanagedCallUp, while no
         * session gives NoSessionState carrying the call flag.
         */
        @Override
        State onInit() {
            return session != null
                    ? isInUnmanagedCall
                    ? new InSessionUnmanagedCallUp(session)
                    : new InSessionInactiveState(session)
                    : new NoSessionState(isInUnmanagedCall);
        }

        /**
         * The views are still null before init, so nothing is drawn.
         */
        @Override
        void updateDisplay() {
            // no-op
        }

        @Override
        State onTouchDown(Context context) {
            // ignore
            return this;
        }

        @Override
        State onTouchUp(Context context) {
            // ignore
            return this;
        }

        @Override
        State onTouchCancel(Context context) {
            return this;
        }

        @Override
        State onLongClick(Context context) {
            // ignore
            return this;
        }

        @Override
        State onSessionChange(Session session, Context context) {
            // this needs to be remembered so that the correct state can be returned in onInit.
            this.session = session;
            return this;
        }

        @Override
        State onSnapshotStop(Context context) {
            return this;
        }

        @Override
        State onDoneRewinding(Context context) {
            return this;
        }

        /**
         * The call status is kept so that onInit can use it as well.
         */
        @Override
        State inUnmanagedCall(Context context) {
            isInUnmanagedCall = true;
            return this;
        }

        @Override
        State outOfUnmanagedCall(Context context) {
            isInUnmanagedCall = false;
            return this;
        }
    }
}
