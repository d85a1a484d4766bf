package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot;

import android.content.Context;
import android.os.RemoteException;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.PhoneMonitor;

/**
 * Handles acquiring and releasing call control based on when a call is placed and ended.
 *
 */
class UnmanagedCallMonitor
        implements PhoneMonitor.StateChangeListener, CogiServiceProxy.OnCallChangeListener, CogiServiceProxy.Listener {
    public static final String LOG_TAG = "UnmanagedCallMonitor";

    /**
     * Represents the possible states this state machine needs to monitor.
     */
    private enum State {
        ON_HOOK_UNMANAGED,
        ON_HOOK_MANAGED,
        OFF_HOOK_MANAGED,
        OFF_HOOK_UNMANAGED
    }

    private final PhoneMonitor phoneManager = new PhoneMonitor(this);
    private final CogiServiceProxy cogiService = new CogiServiceProxy();
    private final Receiver receiver;

    private State state = State.ON_HOOK_UNMANAGED;
    /**
     * Held from start until stop, and passed to every Receiver callback.
     */
    private Context context;

    /**
     * Creates an UnmanagedCallMonitor using the given listener.
     *
     * @param receiver The listener which will be notified of events it needs to handle as they occur.
     */
    public UnmanagedCallMonitor(Receiver receiver) {
        this.receiver = receiver;

        cogiService.setOnCallChangeListener(this);
        cogiService.setListener(this);
    }

    /**
     * Starts the state machine, which will receive notification of events and pass them on
     * through the Receiver listener implementation passed into the constructor.
     *
     * @param context The Context being used to start this monitor.  This must be a context that can exist for the
     *                lifetime of this monitor.
     */
    public synchronized void start(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "start()");
        }

        // Stored before anything else, because changeState refuses transitions while the context
        // is null.
        this.context = context;
        phoneManager.start(context);

        // Seeded from the current hook status only, always as unmanaged. The managed half is
        // corrected once onCogiServiceConnected sees the current call.
        if(phoneManager.isOffHook()) {
            this.state = State.OFF_HOOK_UNMANAGED;
        } else {
            this.state = State.ON_HOOK_UNMANAGED;
        }


        // Start listening for call changes now that we've started.
        cogiService.bind(context);
        // If bind has not finished yet, the isConnected guard in onCogiServiceConnected makes this
        // call a no-op.
        onCogiServiceConnected();   // Call this manually, since the service connecting won't be an event.
    }

    /**
     * Stops the state machine from receiving processing events or notifying the Receiver listener.
     */
    public synchronized void stop() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "stop()");
        }

        // A null context means the monitor was never started or is already stopped, which makes
        // repeated stop calls harmless.
        if(context != null) {
            phoneManager.stop(context);
            cogiService.unbind(context);
        }

        context = null;
        // Reset so that a later start begins from a known state before re-reading the hook status.
        this.state = State.ON_HOOK_UNMANAGED;
    }

    @Override
    public synchronized void onPhoneOnHook() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPhoneOnHook(), state: " + state);
        }

        boolean stateChanged = false;
        switch(state) {
            case ON_HOOK_UNMANAGED:
                // Stay in the same state.
                break;

            case ON_HOOK_MANAGED:
                // Stay in the same state.
                break;

            case OFF_HOOK_MANAGED:
                // Go to on hook managed state.
                stateChanged = changeState(State.ON_HOOK_MANAGED);
                break;

            case OFF_HOOK_UNMANAGED:
                // Go to on hook unmanaged state.
                stateChanged = changeState(State.ON_HOOK_UNMANAGED);
                break;
        }

        // Exactly one notification per hook event. If changeState told the receiver nothing, for
        // example while the service is disconnected, the plain onPhoneOnHook goes out instead.
        if (!stateChanged) {
            receiver.onPhoneOnHook();
        }
    }

    @Override
    public synchronized void onPhoneOffHook(String matchingTwimlId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPhoneOffHook(), state: " + state);
        }

        boolean stateChanged = false;
        switch(state) {
            case ON_HOOK_MANAGED:
                // Go to off hook managed state.
                stateChanged = changeState(State.OFF_HOOK_MANAGED);
                break;

            case ON_HOOK_UNMANAGED:
                // Go to off hook unmanaged state.
                stateChanged = changeState(State.OFF_HOOK_UNMANAGED);
                break;

            case OFF_HOOK_MANAGED:
                // Stay in the same state.
                break;

            case OFF_HOOK_UNMANAGED:
                // Stay in the same state.
                break;
        }

        // Same rule as onPhoneOnHook. A transition message from changeState replaces the plain
        // onPhoneOffHook.
        if (!stateChanged) {
            receiver.onPhoneOffHook();
        }
    }

    @Override
    public synchronized void onCallStart(Call call) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCallStart(), state: " + state);
        }

        // Call events ignore changeState's result. Unlike hook events, they send no plain
        // notification of their own.
        switch(state) {
            case ON_HOOK_MANAGED:
                // Stay in the same state.
                break;

            case ON_HOOK_UNMANAGED:
                // Go to on hook managed state.
                changeState(State.ON_HOOK_MANAGED);
                break;

            case OFF_HOOK_MANAGED:
                // Stay in the same state.
                break;

            case OFF_HOOK_UNMANAGED:
                // Go to off hook managed state.
                changeState(State.OFF_HOOK_MANAGED);
                break;
        }
    }

    @Override
    public synchronized void onCallStop() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onManagedCallStop(), state: " + state);
        }

        switch(state) {
            case ON_HOOK_MANAGED:
                // Go to on hook unmanaged state.
                changeState(State.ON_HOOK_UNMANAGED);
                break;

            case ON_HOOK_UNMANAGED:
                // Stay in the same state.
                break;

            case OFF_HOOK_MANAGED:
                // Go to off hook unmanaged state.
                changeState(State.OFF_HOOK_UNMANAGED);
                break;

            case OFF_HOOK_UNMANAGED:
                // Stay in the same state.
                break;
        }
    }

    @Override
    public synchronized void onCogiServiceConnected() {
        if (!cogiService.isConnected()) {
            return; // We may have reverted to unbound state, and this would be a leftover message.
        }

        try {
            final Call call = cogiService.getCurrentCall();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onCogiServiceConnected [" + state + "], call: " + call);
            }

            // No current call means no managed call, so either managed state drops back to its
            // unmanaged counterpart.
            if (call == null) {
                switch (state) {
                    case ON_HOOK_UNMANAGED:
                        // No call is in progress, so the receiver is not in an unmanaged call.
                        receiver.onOutOfUnmanagedCall(context);
                        break;

                    // changeState from ON_HOOK_MANAGED to ON_HOOK_UNMANAGED sends nothing, so the
                    // receiver has to be told here.
                    case ON_HOOK_MANAGED:
                        // Move to the unmanaged state and notify the receiver.
                        receiver.onOutOfUnmanagedCall(context);
                        changeState(State.ON_HOOK_UNMANAGED);
                        break;

                    // The only path that records the IN_UNMANAGED_CALL analytics event.
                    case OFF_HOOK_UNMANAGED:
                        receiver.onInUnmanagedCall(context, phoneManager.getPhoneNumber(context));
                        FirebaseAnalyticsWrapper.sendTrackerWithoutLabel(
                                context,
                                FirebaseAnalyticsWrapper.AnalyticsCategory.APP,
                                FirebaseAnalyticsWrapper.AnalyticsAction.IN_UNMANAGED_CALL);
                        break;

                    case OFF_HOOK_MANAGED:
                        // Move to the unmanaged call state and notify the receiver.
                        receiver.onInUnmanagedCall(context, phoneManager.getPhoneNumber(context));
                        changeState(State.OFF_HOOK_UNMANAGED);
                        break;
                }
            } else {
                switch (state) {
                    case ON_HOOK_UNMANAGED:
                        // The Cogi service is in a managed call, even though we didn't know about it.
                        if (!changeState(State.ON_HOOK_MANAGED)) {
                            receiver.onOutOfUnmanagedCall(context);
                        }
                        break;

                    case OFF_HOOK_UNMANAGED:
                        // The Cogi service is in a managed call, even though we didn't know about it.
                        if (!changeState(State.OFF_HOOK_MANAGED)) {
                            receiver.onOutOfUnmanagedCall(context);
                        }
                        break;

                    case ON_HOOK_MANAGED:
                    case OFF_HOOK_MANAGED:
                        // Inform the snapshot now that the Cogi service has been bound and we're in a managed call.
                        receiver.onOutOfUnmanagedCall(context);
                        break;
                }
            }
        } catch (RemoteException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't get current call", e);
            }
        }
    }

    // Returns true if the state change contains a message that was sent to the Receiver,
    // or false if no message was sent for this state change.
    private boolean changeState(State newState) {
        // A null context means start has not run or stop has run. The state is left untouched, and
        // callers send their own notification.
        if (context == null) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "changeState, but context is null");
            }
            return false;
        }

        boolean messageSent = false;
        // Messages go out only on entering OFF_HOOK_UNMANAGED (onInUnmanagedCall) or leaving it
        // (onOutOfUnmanagedCall), and only while the service is connected. The new state is stored
        // either way. A false return tells callers the receiver heard nothing.
        switch(state) {
            case ON_HOOK_UNMANAGED:
                // Going to the off hook unmanaged state.  Inform the snapshot the a call
                // hasn't been started from within a managed session so we need to prompt the user
                // to choose between exiting the call and starting a managed session, or staying
                // in the call.
                switch (newState) {
                    case OFF_HOOK_UNMANAGED:
                        if (cogiService.isConnected()) {
                            receiver.onInUnmanagedCall(context, phoneManager.getPhoneNumber(context));
                            messageSent = true;
                        }
                        break;

                    case OFF_HOOK_MANAGED:
                    case ON_HOOK_MANAGED:
                        // Don't send a message because nothing has changed to require showing the receiver.
                }
                break;

            case ON_HOOK_MANAGED:
                // Going from a managed session to an unmanaged call is ok.
                switch (newState) {
                    case OFF_HOOK_UNMANAGED:
                        if (cogiService.isConnected()) {
                            receiver.onInUnmanagedCall(context, phoneManager.getPhoneNumber(context));
                            messageSent = true;
                        }
                        break;

                    case OFF_HOOK_MANAGED:
                    case ON_HOOK_UNMANAGED:
                        // Don't send a message because nothing has changed to require showing the receiver.
                }
                break;

            case OFF_HOOK_MANAGED:
                // Only leaving the managed call while still off hook needs the receiver.
                switch (newState) {
                    case OFF_HOOK_UNMANAGED:
                        if (cogiService.isConnected()) {
                            receiver.onInUnmanagedCall(context, phoneManager.getPhoneNumber(context));
                            messageSent = true;
                        }
                        break;

                    case ON_HOOK_MANAGED:
                    case ON_HOOK_UNMANAGED:
                        // Don't send a message because nothing has changed to require showing the receiver.
                        break;
                }
                break;

            case OFF_HOOK_UNMANAGED:
                // Going to a managed session from an unmanaged call, or hanging up the call.
                switch (newState) {
                    // Falls through on purpose, so a call ending shares the notification for
                    // entering a managed state.
                    case ON_HOOK_UNMANAGED:
                        // Call ended
                    case OFF_HOOK_MANAGED:
                    case ON_HOOK_MANAGED:
                        if (cogiService.isConnected()) {
                            receiver.onOutOfUnmanagedCall(context);
                            messageSent = true;
                        }
                        break;

                    case OFF_HOOK_UNMANAGED:
                        // Don't send a message because nothing has changed to require showing the receiver.
                }
                break;
        }

        // Store the new state.
        state = newState;

        return messageSent;
    }

    @Override
    public void onCogiServiceDisconnected() {
        // TODO: Any additional handling for when the cogi service disconnects
    }

    /**
     * Handles events triggered by changing states.
     */
    public interface Receiver {

        /**
         * The phone is off hook in a call that isn't managed by the Cogi service.
         *
         * @param number The phone number in use.
         */
        void onInUnmanagedCall(Context context, String number);

        /**
         * There is no longer an unmanaged call in progress.
         */
        void onOutOfUnmanagedCall(Context context);

        /**
         * Move to OnHook state.
         */
        void onPhoneOnHook();

        /**
         * Move to OffHook state.
         */
        void onPhoneOffHook();
    }
}
