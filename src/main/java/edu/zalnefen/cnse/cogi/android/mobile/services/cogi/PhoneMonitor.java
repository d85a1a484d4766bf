/*
 * Tracks the phone's call state and turns changes in it into off-hook and on-hook callbacks for
 * one StateChangeListener. start registers with the TelephonyManager and at once replays the
 * current call state with the number saved in ApplicationState, so a call already in progress is
 * reported. stop unregisters and clears the context, after which callbacks are ignored.
 * onCallStateChanged picks a callback from the previous and new state, and saves the number when a
 * call goes off hook.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;

public class PhoneMonitor extends PhoneStateListener {
	public static final String LOG_TAG = "PhoneMonitor";
	
	public interface StateChangeListener {
		void onPhoneOffHook(String number);
		void onPhoneOnHook();
	}
	
	private enum State {
		OFF_HOOK,
		ON_HOOK,
		RINGING;
		
		/**
		 * Any value other than RINGING or OFFHOOK, including CALL_STATE_IDLE, maps to ON_HOOK.
		 */
		public static State fromPhoneState(int intState) {
			State state = null;
			switch (intState) {
			case TelephonyManager.CALL_STATE_RINGING:
				state = RINGING;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				state = OFF_HOOK;
				break;
			default:
				state = ON_HOOK;
				break;
			}
			return state;
		}
	}

	private final StateChangeListener listener;
	/**
	 * Non-null only between start and stop; onCallStateChanged treats null as monitoring being
	 * off.
	 */
	private Context context;
	
	private State state = State.ON_HOOK;
	
	public PhoneMonitor(StateChangeListener listener) {
		this.listener = listener;
	}
	
	public synchronized void start(Context context) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "start");
		}
		// Set before the replay below, or the null-context guard would drop it.
		this.context = context;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		tm.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		// getCallState gives no number, so the saved one is passed; e.g. if the phone is already
		// OFFHOOK, the listener gets onPhoneOffHook with the stored number.
		String number = ApplicationState.CurrentPhoneCall.get(context);
		onCallStateChanged(tm.getCallState(), number);
	}
	
	public synchronized void stop(Context context) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "stop");
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		tm.listen(this, PhoneStateListener.LISTEN_NONE);
		this.context = null;
	}
	
	public synchronized boolean isOffHook() {
		return State.OFF_HOOK == state;
	}
	
	/**
	 * Returns the number saved on the last off-hook transition, which may belong to an earlier
	 * call.
	 */
	public synchronized String getPhoneNumber(Context context) {
		return ApplicationState.CurrentPhoneCall.get(context);
	}

	@Override
	public synchronized void onCallStateChanged(int state, String incomingNumber) {
		if (null == this.context) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) {
				Log.w(LOG_TAG, "onCallStateChanged, but context is null.");
			}
			return;
		}
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onCallStateChanged(" + State.fromPhoneState(state) + ", " + incomingNumber + "), [" +  this.state + "]");
		}
		// The outer switch is the previous state and the inner one is the new state. A repeated
		// OFFHOOK or RINGING only updates the state.
		switch (this.state) {
		case OFF_HOOK:
			// MANUAL - from OFF_HOOK
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// MANUAL - from OFF_HOOK to ON_HOOK
				this.state = State.fromPhoneState(state);
				listener.onPhoneOnHook();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// unlikely
				this.state = State.fromPhoneState(state);
				break;
			}
			break;
		case ON_HOOK:
			// MANUAL - from IDLE
			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// MANUAL - go right to OFFHOOK
				this.state = State.fromPhoneState(state);
				// A null number leaves the stored number in place, but the listener still receives
				// the null.
				if (null != incomingNumber && null != context) {
					ApplicationState.CurrentPhoneCall.set(context, incomingNumber);
				}
				listener.onPhoneOffHook(incomingNumber);
				break;
			// From ON_HOOK, RINGING is reported the same as IDLE; e.g. IDLE then RINGING gives two
			// on-hook callbacks.
			case TelephonyManager.CALL_STATE_IDLE:
			case TelephonyManager.CALL_STATE_RINGING:
				this.state = State.fromPhoneState(state);
				listener.onPhoneOnHook();
				break;
			}
			break;
		case RINGING:
			// MANUAL - from RINGING
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: // MANUAL - from RINGING to ON_HOOK
				this.state = State.fromPhoneState(state);
				listener.onPhoneOnHook();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// unlikely
				this.state = State.fromPhoneState(state);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// MANUAL - from RINGING to OFF_HOOK
				this.state = State.fromPhoneState(state);
				if (null != incomingNumber && null != context) {
					ApplicationState.CurrentPhoneCall.set(context, incomingNumber);
				}
				listener.onPhoneOffHook(incomingNumber);
				break;
			}
			break;
		}
	}
}
