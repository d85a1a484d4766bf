/*
 * Turns Android call-state broadcasts into on-hook and off-hook notifications for a
 * CogiService.StateMachine, and notifies it only on the transitions listed in onCallStateChanged.
 * onStart registers this listener and immediately feeds in the current call state, so a call
 * already under way is reported at once; onStop unregisters it. Each public method is synchronized
 * on this instance, so start, stop and callbacks never interleave while they read or write state.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;

public class PhoneManager extends PhoneStateListener {
    public static final String LOG_TAG = "PhoneManager";

    /**
     * Local view of the phone's state. fromPhoneState maps TelephonyManager codes to these values
     * and treats IDLE and any unknown code as ON_HOOK.
     */
    private enum State {
        OFF_HOOK,
        ON_HOOK,
        RINGING;

        public static State fromPhoneState(int phoneState) {
            State state;

            switch (phoneState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    state = RINGING;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    state = OFF_HOOK;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                default:
                    state = ON_HOOK;
                    break;
            }

            return state;
        }
    }

    /**
     * Last state seen. It starts as ON_HOOK, so an OFFHOOK reading in onStart triggers
     * onPhoneOffHook.
     */
    private State state = State.ON_HOOK;

    private final CogiService.StateMachine cogiStateMachine;

    public PhoneManager(CogiService.StateMachine stateMachine) {
        this.cogiStateMachine = stateMachine;
    }

    public synchronized void onStart(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onStart");
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        tm.listen(this, PhoneStateListener.LISTEN_CALL_STATE);

        // The number passed is null, so a call that is already off-hook at start reaches
        // onPhoneOffHook with a null number.
        onCallStateChanged(tm.getCallState(), null);
    }

    public synchronized void onStop(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onStop");
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        tm.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    public synchronized void expectManagedCall(Call call) {

    }

    @Override
    public synchronized void onCallStateChanged(int phoneState, String incomingNumber) {
        // From ON_HOOK or RINGING, OFFHOOK calls onPhoneOffHook; from OFF_HOOK or RINGING, IDLE
        // calls onPhoneOnHook; every other pair only records the new state. Example: the sequence
        // IDLE, RINGING, OFFHOOK, IDLE fires off-hook once and on-hook once. From OFF_HOOK, the
        // sequence RINGING then IDLE fires only on-hook, and it fires from the RINGING branch.
        switch (state) {
            case OFF_HOOK:
                switch (phoneState) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // State is updated before the state machine is called, so an exception
                        // from the callback is only logged, and a repeated broadcast of the same
                        // phone state does not report the transition again.
                        state = State.fromPhoneState(phoneState);

                        try {
                            cogiStateMachine.onPhoneOnHook();
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Failed to transition from off_hook to on_hook", e);
                        }

                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        state = State.fromPhoneState(phoneState);

                        break;
                }

                break;
            case ON_HOOK:
                switch (phoneState) {
                    case TelephonyManager.CALL_STATE_IDLE:
                    case TelephonyManager.CALL_STATE_RINGING:
                        state = State.fromPhoneState(phoneState);

                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        state = State.fromPhoneState(phoneState);

                        try {
                            cogiStateMachine.onPhoneOffHook(incomingNumber);
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Failed to transition from on_hook to off_hook", e);
                        }

                        break;
                }

                break;
            case RINGING:
                switch (phoneState) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        state = State.fromPhoneState(phoneState);

                        try {
                            cogiStateMachine.onPhoneOnHook();
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Failed to transition from ringing to on_hook", e);
                        }

                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        state = State.fromPhoneState(phoneState);

                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        state = State.fromPhoneState(phoneState);

                        try {
                            cogiStateMachine.onPhoneOffHook(incomingNumber);
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Failed to transition from on_hook to off_hook", e);
                        }

                        break;
                }

                break;
        }
    }
}
