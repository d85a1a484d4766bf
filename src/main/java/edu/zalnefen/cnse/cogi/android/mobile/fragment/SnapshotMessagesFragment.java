/*
 * Shows a status header for recording sessions, audio snapshot capture and rewind, tag changes and
 * the current phone call, in a two-child ViewSwitcher. Events arrive from the service proxy
 * callbacks, from a broadcast receiver for button actions, from a PhoneMonitor reporting hook
 * changes, and from the public inCall, notInCall, onTagsChanged and clearStatic methods. All of
 * these feed one TextStateMachine, which holds a State object, asks it for the next state on every
 * event and redraws only when a different object comes back. Drawing goes through update(), which
 * fills the hidden child of the switcher and flips it into view. Temporary messages run a Timer
 * whose callback is posted back to the UI thread to move on to the following state. Listeners are
 * attached in onStart and removed in onStop; binding, receiver and phone monitor are started in
 * onResume and stopped in onPause.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.PhoneMonitor;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SnapshotMessagesFragment extends Fragment implements CogiServiceProxy.Listener,
		CogiServiceProxy.OnSessionChangeListener {
	/**
	 * Kept short because Log.isLoggable rejects tags longer than 23 characters on some platform
	 * versions.
	 */
	public static final String LOG_TAG = "SnapshotMsgFrag";

	/**
	 * Bound only between onResume and onPause; its two listener slots point at this fragment only
	 * between onStart and onStop.
	 */
	private CogiServiceProxy serviceConnection = new CogiServiceProxy();
	/**
	 * Declared before phoneManager on purpose: field initializers run in order, so the state
	 * machine already exists when it is handed to PhoneMonitor as its listener.
	 */
	private final TextStateMachine stateMachine = new TextStateMachine();
	/**
	 * Registered for the snapshot button actions only while the fragment is resumed.
	 */
	private final ButtonStateReceiver receiver = new ButtonStateReceiver();
	/**
	 * Reports hook changes to the state machine through onPhoneOffHook and onPhoneOnHook.
	 */
	private final PhoneMonitor phoneManager = new PhoneMonitor(stateMachine);
	/**
	 * Last session passed to onSessionChange; compared with the next one to tell a new session
	 * from a stop.
	 */
	private Session currentSession = null;
	/**
	 * Task resolving the caller shown in the call block; kept so repeated redraws for the same
	 * call do not repeat the contact lookup.
	 */
	private CurrentCallUpdater callUpdater = null;

	/**
	 * Left and right padding views whose layout weight is set to 1 during a call and 0 otherwise.
	 */
	private View paddingLeft;
	private View paddingRight;
	/**
	 * update() writes into the hidden child and then flips, so the old text stays on screen until
	 * the new one is ready.
	 */
	private ViewSwitcher viewSwitcher;
	/**
	 * Non-null while the start-of-session help dialog is open; stops a second dialog from being
	 * stacked on the first.
	 */
	private CogiAlertDialog sessionStartDialog;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout attributes on the root view are not applied at this
		// point; the framework attaches the returned view.
		View view = inflater.inflate(R.layout.fragment_snapshot_messages, null);

		viewSwitcher = (ViewSwitcher) view.findViewById(R.id.snapshot_header);
		paddingLeft = view.findViewById(R.id.padding_left);
		paddingRight = view.findViewById(R.id.padding_right);

		// The state may have changed before the views existed, and update() does nothing while
		// viewSwitcher is null, so the current state is drawn once now.
		stateMachine.updateDisplay();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onStart()");
		}

		// Attached here and removed in onStop, so service callbacks reach the fragment only while
		// it is started.
		serviceConnection.setListener(this);
		serviceConnection.setOnSessionChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onResume()");
		}


		// Once binding completes, onCogiServiceConnected fetches the session and snapshot status.
		serviceConnection.bind(getActivity());
		receiver.register(getActivity());
		phoneManager.start(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onPause()");
		}

		// Undoes every step of onResume in the same order, so no binding, receiver or phone
		// listener outlives the resumed period.
		serviceConnection.unbind(getActivity());
		receiver.unregister(getActivity());
		phoneManager.stop(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onStop()");
		}
		serviceConnection.setListener(null);
		serviceConnection.setOnSessionChangeListener(null);
	}

	/**
	 * Synchronized on the fragment, the same lock as onSessionChange, so the fetch and the
	 * comparison with currentSession cannot interleave with a live session change.
	 */
	@Override
	public synchronized void onCogiServiceConnected() {
		stateMachine.updateDisplay();


		// Fetch the current session, as well as the audio snapshot status.
		try {
			Session curSession = serviceConnection.getCurrentSession();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onConnected, currentSession: " + currentSession);
			}

			// Routed through onSessionChange so a session found at connect time produces the same
			// transitions as a live change; from StartState a running session goes straight to
			// idle without a session-started message.
			onSessionChange(curSession, getActivity());

			// currentSession was just set by onSessionChange; when there is no session, the
			// snapshot status is not queried.
			if (currentSession != null) {
				if (serviceConnection.isAudioSnapshotActive()) {
					stateMachine.onAudioSnapshotCapturing();
				} else {
					stateMachine.onAudioSnapshotFinish();
				}
			}
		} catch (RemoteException e) {
			// On a RemoteException the display keeps whatever state it had before the fetch.
			Log.w(LOG_TAG, "Couldn't fetch current session.", e);
		}
	}

	@Override
	public void onCogiServiceDisconnected() {
		// No action necessary.
	}

	/**
	 * A non-null session that differs by equals from the stored one raises a new-session event;
	 * null after a stored session raises a stop with the old session; same session or null after
	 * null raises nothing. Example: A then A gives no event, A then null gives
	 * onCurrentSessionStopped(A). The new value is stored in every case.
	 */
	@Override
	public synchronized void onSessionChange(Session session, Context context) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onSessionChange(" + session + "), currentSession: " + currentSession);
		}

		if (session != null) {
			if (!session.equals(currentSession)) {
				stateMachine.onNewSessionCreated();
			}
		} else {
			if (currentSession != null) {
				stateMachine.onCurrentSessionStopped(currentSession);
			}
		}
		currentSession = session;
	}

	/**
	 * The default State behavior wraps the current state in a tag message that returns to it when
	 * the timer ends.
	 */
	public void onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
		stateMachine.onTagsChanged(tagsAdded, tagsRemoved);
	}

	/**
	 * Gives both padding views weight 1 so they share leftover width equally, then lets the state
	 * machine decide what the header shows for the call.
	 */
	public void inCall(Call call) {

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) paddingLeft.getLayoutParams();
			params.weight = 1.0f;
			params = (LinearLayout.LayoutParams) paddingRight.getLayoutParams();
			params.weight = 1.0f;

			stateMachine.inCall(call);

	}

	/**
	 * The null checks let this run before onCreateView has created the views; the state machine is
	 * told about the end of the call either way.
	 */
	public void notInCall() {
		if (paddingLeft != null && paddingRight != null && viewSwitcher != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) paddingLeft.getLayoutParams();
			params.weight = 0.00f;
			params = (LinearLayout.LayoutParams) paddingRight.getLayoutParams();
			params.weight = 0.00f;

			View view = viewSwitcher.getCurrentView();
			// Only the visible child is searched; the hidden child gets its call-block visibility
			// set by the next update().
			view = view.findViewWithTag("snapshot_current_call_text");
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
		stateMachine.outOfCall();
	}

	public void clearStatic() {
		stateMachine.clearStatic();
	}

	/**
	 * Blanks the visible child in place without flipping; states call it just before switching to
	 * a stop message or after a static clear.
	 */
	private void clear() {
		if (viewSwitcher != null) {
			View next = viewSwitcher.getCurrentView();
			TextView headerText = (TextView) next.findViewWithTag("header_text");
			TextView subHeaderText = (TextView) next.findViewWithTag("snapshot_subheader");
			View snapshotCallText = next.findViewWithTag("cogi_text_logo");
			snapshotCallText.setVisibility(View.GONE);
			headerText.setText("");
			subHeaderText.setText("");
		}
	}

	/**
	 * Null header or subheader text becomes an empty string. The contents go into the hidden
	 * child, and showNext at the end makes that child visible, so any switcher animation runs
	 * between the old and new text.
	 */
	private void update(String headerTextStr, String headerRegText, String subheaderTextStr, String headerTextSmaller,
						Call currentCall) {
		if (viewSwitcher != null) {
			viewSwitcher.setVisibility(View.VISIBLE);

			View next = viewSwitcher.getNextView();
			TextView headerText = (TextView) next.findViewWithTag("header_text");
			TextView subHeaderText = (TextView) next.findViewWithTag("snapshot_subheader");

			ViewGroup currentCallText = (ViewGroup) next.findViewWithTag("snapshot_current_call_text");

			View snapshotCallText = next.findViewWithTag("cogi_text_logo");

			if (headerTextStr != null) {
				headerText.setText(headerTextStr);
			} else {
				headerText.setText("");
			}

			// setSelected(true) is what lets a TextView with marquee ellipsizing scroll, if the
			// layout gives the subheader one.
			if (subHeaderText != null) {
				if (subheaderTextStr != null) {
					subHeaderText.setText(subheaderTextStr);
					subHeaderText.setSelected(true);
				} else {
					subHeaderText.setText("");
				}
			}

			// A call takes priority over everything else: header, subheader and logo are hidden,
			// and the call block is filled by CurrentCallUpdater.
			if (currentCall != null) {
				headerText.setVisibility(View.GONE);
				subHeaderText.setVisibility(View.GONE);
				snapshotCallText.setVisibility(View.GONE);
				currentCallText.setVisibility(View.VISIBLE);

				// One task per call: a task for a different call (compared by equals) is cancelled
				// and replaced, and a matching one is kept. isForCall compares against the call
				// stored in doInBackground, so until that runs a redraw with a non-null call
				// starts a replacement task.
				if (callUpdater == null) {
					callUpdater = new CurrentCallUpdater(getActivity(), viewSwitcher);
					callUpdater.execute(currentCall);
				} else {
					if (!callUpdater.isForCall(currentCall)) {
						callUpdater.cancel(true);
						callUpdater = new CurrentCallUpdater(getActivity(), viewSwitcher);
						callUpdater.execute(currentCall);
					}
				}
			} else {
				currentCallText.setVisibility(View.GONE);

				// With a smaller header text, the text logo is shown instead of the header and subheader
				if (headerTextSmaller != null) {
					headerText.setVisibility(View.GONE);
					subHeaderText.setVisibility(View.GONE);
					snapshotCallText.setVisibility(View.VISIBLE);
				} else {
					headerText.setVisibility(View.VISIBLE);
					subHeaderText.setVisibility(View.VISIBLE);
					snapshotCallText.setVisibility(View.GONE);
				}
			}
			// Brings the freshly filled child into view; the child shown before becomes the one
			// the next update() writes into.
			viewSwitcher.showNext();
		}
	}

	/**
	 * Runs from the updateDisplay of the session-started states, which can be called more than
	 * once for the same state; the null check plus the stored preference decide whether a dialog
	 * appears.
	 */
	private synchronized void showSessionStartDialogIfAppropriate() {
		if (sessionStartDialog == null) {
			if (CogiPreferences.Personalization.Help.StartOfSessionHelp.shouldShow(getActivity())) {
				sessionStartDialog = new CogiAlertDialog();

				// The negative button stores the preference so later sessions skip the dialog.
				sessionStartDialog.setNegativeButton(getString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CogiPreferences.Personalization.Help.StartOfSessionHelp.setShouldShow(getActivity(), false);
						sessionStartDialog.dismiss();
						// Clearing the field lets a later session show the dialog again while the
						// preference still allows it; the dismiss listener can clear it too, which
						// is harmless since it only sets null.
						onSessionStarDialogClose();
					}
				}, DialogInterface.BUTTON_NEGATIVE);

				sessionStartDialog.setPositiveButton(getString(R.string.cont), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sessionStartDialog.dismiss();
						onSessionStarDialogClose();
					}
				});

				sessionStartDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						onSessionStarDialogClose();
					}
				});

				sessionStartDialog.setTitle(getString(R.string.not_record_everything));
				sessionStartDialog.setMessage(getString(R.string.not_record_everything_descript));
				sessionStartDialog.setCloseable(true);
				sessionStartDialog.show(getFragmentManager(), "sessiondialog");
			}
		}
	}

	/**
	 * Resets the guard field; called from both buttons and the dismiss listener.
	 */
	private synchronized void onSessionStarDialogClose() {
		sessionStartDialog = null;
	}

	/**
	 * Resolves the name and number for a call off the UI thread and writes them into both switcher
	 * children. It is static and holds only a Context and the switcher, not the fragment. The
	 * result is a two-element array {display, phone}.
	 */
	private static class CurrentCallUpdater extends AsyncTask<Call, Void, Object[]> {
		private Call call;
		private final Context context;
		private final ViewSwitcher viewSwitcher;

		public CurrentCallUpdater(Context context, ViewSwitcher viewSwitcher) {
			this.context = context;
			this.viewSwitcher = viewSwitcher;
		}

		/**
		 * Null-safe equality: with no stored call it matches only a null argument.
		 */
		public boolean isForCall(Call call) {
			return this.call != null ? this.call.equals(call) : call == null;
		}

		@Override
		protected void onPreExecute() {
			if (!isCancelled() && viewSwitcher != null) {
				View child = viewSwitcher.getCurrentView();

				TextView name = (TextView) child.findViewWithTag("snapshot_current_call_name");
				TextView number = (TextView) child.findViewWithTag("snapshot_current_call_number");
				name.setText("");
				number.setText("");

				child = viewSwitcher.getNextView();
				name = (TextView) child.findViewWithTag("snapshot_current_call_name");
				number = (TextView) child.findViewWithTag("snapshot_current_call_number");
				name.setText("");
				number.setText("");
			}
		}

		@Override
		protected Object[] doInBackground(Call... args) {
			Object[] result = null;
			if (!isCancelled()) {
				call = args[0];
				boolean isDuringCall = false;
				String number;
				if (!TextUtils.isEmpty(call.getToNumber())) {
					number = call.getToNumber();
				} else {
					isDuringCall = true;
					number = call.getFromNumber();
				}

				String display;
				String phone;

				Resources resources = context.getResources();


				if (!TextUtils.isEmpty(number)) {
					List<Contact> contacts = Contact.findFromPhoneNumber(context, number);
					// When several contacts share the number, only the first one in the list is
					// used.
					if (contacts.size() > 0) {
						if (isDuringCall) {
							display = contacts.get(0).getFullDisplayName(context);
							phone = resources.getString(R.string.meeting_mode).toUpperCase();
						} else {
							display = contacts.get(0).getFullDisplayName(context);
							// Dashes become dots: if formatting yields 555-123-4567 the display is
							// 555.123.4567.
							phone = PhoneNumberUtils.formatNumber(number).replace('-', '.');
						}

					} else if (isDuringCall) {
						display = resources.getString(R.string.meeting_mode).toUpperCase();
						phone = PhoneNumberUtils.formatNumber(number).replace('-', '.');
					} else {
						display = resources.getString(R.string.unknown_caller);
						phone = PhoneNumberUtils.formatNumber(number).replace('-', '.');
					}
				} else {
					display = resources.getString(R.string.unknown_caller);
					phone = "";
				}

				// Stays null when the task was cancelled before the lookup started.
				result = new Object[] { display, phone };
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object[] vals) {
			if (!isCancelled() && viewSwitcher != null) {
				if (vals != null && vals.length > 1) {
					View child = viewSwitcher.getCurrentView();

					TextView name = (TextView) child.findViewWithTag("snapshot_current_call_name");
					TextView number = (TextView) child.findViewWithTag("snapshot_current_call_number");
					name.setText((String) vals[0]);
					number.setText((String) vals[1]);

					child = viewSwitcher.getNextView();
					name = (TextView) child.findViewWithTag("snapshot_current_call_name");
					number = (TextView) child.findViewWithTag("snapshot_current_call_number");
					name.setText((String) vals[0]);
					number.setText((String) vals[1]);
				}
			}
		}
	}

	/**
	 * Every public event method is synchronized, replaces state with the value the current State
	 * returns, and redraws only when a different object comes back (identity, not equals). A state
	 * that changes itself internally and returns this, as the temporary-text states do on call
	 * events, is therefore not redrawn. The phone hook callbacks come from PhoneMonitor through
	 * the StateChangeListener interface.
	 */
	private class TextStateMachine implements PhoneMonitor.StateChangeListener {
		/**
		 * Milliseconds a temporary message stays up; also the constant term of the tag-message
		 * duration formula.
		 */
		public static final long DURATION_TEMP_TEXT = 1500L;

		/**
		 * Starts in StartState, which shows the welcome display until the session situation is
		 * known.
		 */
		private State state = new StartState();

		public synchronized void updateDisplay() {
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "textStateMachine.updateDisplay(), state: " + state.getClass().getSimpleName());
			}
			state.updateDisplay();
		}

		public synchronized void onAudioSnapshotCapturing() {
			State prevState = state;
			state = state.onAudioSnapshotCapturing();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onAudioSnapshotStarted: [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		public synchronized void onAudioSnapshotRewinding() {
			State prevState = state;
			state = state.onAudioSnapshotRewinding();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onAudioSnapshotRewinding: [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		public synchronized void onAudioSnapshotFinish() {
			State prevState = state;
			state = state.onAudioSnapshotFinish();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onAudioSnapshotFinish: [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		public synchronized void onNewSessionCreated() {
			State prevState = state;
			state = state.onNewSessionCreated();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onNewSessionCreated: [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		public synchronized void onCurrentSessionStopped(Session stoppedSession) {
			State prevState = state;
			state = state.onCurrentSessionStopped(stoppedSession);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onCurrentSessionStopped: [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		public synchronized void onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
			State prevState = state;
			state = state.onTagsChanged(tagsAdded, tagsRemoved);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onTagsChanged(" + tagsAdded + ", " + tagsRemoved + "): ["
						+ prevState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		public synchronized void inCall(Call call) {
			State prevState = state;
			state = state.inCall(call);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "inCall(" + call + "): [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		public synchronized void outOfCall() {
			State prevState = state;
			state = state.outOfCall();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "outOfCall(): [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		public synchronized void onPhoneOffHook() {
			State prevState = state;
			state = state.onPhoneOffHook();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onPhoneOffHook(): [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		public synchronized void onPhoneOnHook() {
			State prevState = state;
			state = state.onPhoneOnHook();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onPhoneOnHook(): [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		public synchronized void clearStatic() {
			State prevState = state;
			state = state.clearStatic();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "clearStatic(): [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		/**
		 * Timer callbacks run on the Timer's own thread, but update() touches views, so the
		 * transition is posted to the UI thread. When the fragment has no activity, nothing is
		 * posted and the current state stays until another event arrives.
		 */
		private void onTempTextTimeElapsed() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextStateMachine.this.onTempTextTimeElapsedInUiThread();
					}
				});
			}
		}

		/**
		 * Holds the same lock as the event methods, so a timer transition cannot interleave with
		 * an event transition.
		 */
		private synchronized void onTempTextTimeElapsedInUiThread() {
			State prevState = state;
			state = state.onTempTextTimeElapsed();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onNewSessionCreatedElapsed: [" + prevState.getClass().getSimpleName() + "] -> [" +
						state.getClass().getSimpleName() + "]");
			}

			if (state != prevState) {
				updateDisplay();
			}
		}

		// Base state classes
		private abstract class State {
			public abstract void updateDisplay();
			public abstract State onNewSessionCreated();
			public abstract State onCurrentSessionStopped(Session stoppedSession);
			public abstract State onAudioSnapshotCapturing();
			public abstract State onAudioSnapshotRewinding();
			public abstract State onAudioSnapshotFinish();
			public abstract State onTempTextTimeElapsed();

			public State onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
				return new NewTagsState(this, tagsAdded, tagsRemoved);
			}

			public abstract State inCall(Call call);
			public abstract State outOfCall();
			public abstract State onPhoneOffHook();
			public abstract State onPhoneOnHook();
			public abstract State clearStatic();
		}

		/**
		 * Shows a message for a set time and then hands over to nextState. Call events update
		 * nextState in place and keep the message up. Snapshot capture and rewind jump straight to
		 * those states; other events cancel the timer and return whatever nextState would have
		 * returned for the same event.
		 */
		private abstract class TempTextState extends State {
			private State nextState;
			private final Timer timer;

			/**
			 * The timer starts as soon as the object is built, not when it is first drawn, and
			 * each instance owns its own Timer thread.
			 */
			public TempTextState(State nextState, long duration) {
				this.nextState = nextState;
				timer= new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						TextStateMachine.this.onTempTextTimeElapsed();
					}

				}, duration);
			}

			@Override
			public final State onAudioSnapshotCapturing() {
				return onExit(new CapturingState());
			}

			@Override
			public final State onAudioSnapshotRewinding() {
				return onExit(new RewindingState());
			}

			@Override
			public final State onAudioSnapshotFinish() {
				// Delegating to nextState gives the same result as if the message had already run
				// out before the event.
				return onExit(nextState.onAudioSnapshotFinish());
			}

			@Override
			public final State onTempTextTimeElapsed() {
				return onExit(onTempTextTimeElapsedInTempTextState());
			}

			protected State onTempTextTimeElapsedInTempTextState() {
				return nextState;
			}

			@Override
			public final State onNewSessionCreated() {
				return onExit(nextState.onNewSessionCreated());
			}

			@Override
			public final State onCurrentSessionStopped(Session stoppedSession) {
				return onExit(nextState.onCurrentSessionStopped(stoppedSession));
			}

			@Override
			public final State onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
				// A new tag message replaces this one over the same nextState, so messages never
				// stack into a chain.
				return onExit(new NewTagsState(nextState, tagsAdded, tagsRemoved));
			}

			@Override
			public final State inCall(Call call) {
				// Returns this so no redraw happens and the message keeps running. Example:
				// NewSessionState over IdleSessionState receiving inCall(c) turns nextState into
				// InCallInSessionState(c), and the call view appears when the timer fires.
				nextState = nextState.inCall(call);
				return this;
			}

			@Override
			public final State outOfCall() {
				nextState = nextState.outOfCall();
				return this;
			}

			@Override
			public State clearStatic() {
				return onExit(nextState.clearStatic());
			}

			/**
			 * The parameter shadows the nextState field; inside, nextState is the state being
			 * moved to. The timer is cancelled only when leaving this object, which also ends its
			 * thread.
			 */
			private State onExit(State nextState) {
				if (nextState != this) {
					timer.cancel();
				}

				return nextState;
			}

			@Override
			public State onPhoneOffHook() {
				// Hook changes go to nextState and end the message early with the result.
				return onExit(nextState.onPhoneOffHook());
			}

			@Override
			public State onPhoneOnHook() {
				return onExit(nextState.onPhoneOnHook());
			}

		}

		/**
		 * Same timed-message pattern as TempTextState, but it carries the call, so exits lead to
		 * call-aware states (InCallInSessionState, RewindingCallState, SessionStopCallMessage)
		 * rather than always delegating. Hook changes are ignored while it is shown.
		 */
		private abstract class CallTempTextState extends State {
			private State nextState;
			private Call call;
			private final Timer timer;

			public CallTempTextState(State nextState, long duration, Call c) {
				this.nextState = nextState;
				call = c;
				timer= new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						TextStateMachine.this.onTempTextTimeElapsed();
					}

				}, duration);
			}

			@Override
			public final State onAudioSnapshotCapturing() {
				// Capture shows the capturing message for the call and then falls back to the
				// in-session call view.
				return onExit(new CapturingCallMessage(new InCallInSessionState(call), call));
			}

			@Override
			public final State onAudioSnapshotRewinding() {
				return onExit(new RewindingCallState(call));
			}

			@Override
			public final State onAudioSnapshotFinish() {
				return new InCallInSessionState(call);
			}

			@Override
			public final State onTempTextTimeElapsed() {
				return onExit(onTempTextTimeElapsedInTempTextState());
			}

			protected State onTempTextTimeElapsedInTempTextState() {
				return nextState;
			}

			@Override
			public final State onNewSessionCreated() {
				return onExit(new InCallInSessionState(call));
			}

			@Override
			public final State onCurrentSessionStopped(Session stoppedSession) {
				// A stop during the message shows the stop message over the call, then the
				// out-of-session call view.
				return onExit(new SessionStopCallMessage(new InCallOutOfSessionState(call), call, stoppedSession));
			}

			@Override
			public final State onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
				// The tag message reuses this message's nextState and call, so the display returns
				// to the same place once it ends.
				return onExit(new NewTagsCallState(nextState,  tagsAdded, tagsRemoved, call));
			}

			@Override
			public final State inCall(Call call) {
				// The message stays up; the call change is recorded in nextState for when the
				// timer fires.
				nextState = nextState.inCall(call);
				return this;
			}

			@Override
			public final State outOfCall() {
				nextState = nextState.outOfCall();
				return this;
			}

			@Override
			public State clearStatic() {
				return onExit(nextState.clearStatic());
			}

			private State onExit(State nextState) {
				if (nextState != this && timer != null) {
					timer.cancel();
				}

				return nextState;
			}

			@Override
			public State onPhoneOffHook() {
				// Hook changes keep the message on screen.
				return this;
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}

		/**
		 * An idle state within a session, with no temporary text displayed.
		 */
		private class IdleSessionState extends State {
			@Override
			public void updateDisplay() {
				SnapshotMessagesFragment.this.update(null, null, null, null, null);
			}

			@Override
			public State onNewSessionCreated() {
				return new NewSessionState(this);
			}

			/**
			 * The visible child is blanked before the stop message is drawn on the other child;
			 * after the message the machine goes to the welcome display.
			 */
			@Override
			public State onCurrentSessionStopped(Session stoppedSession) {
				clear();
				return new StoppedSessionState(new WelcomeState(), stoppedSession);
			}

			@Override
			public State onAudioSnapshotCapturing() {
				return new CapturingState();
			}

			@Override
			public State onAudioSnapshotRewinding() {
				return new RewindingState();
			}

			@Override
			public State onAudioSnapshotFinish() {
				return this;
			}

			@Override
			public State onTempTextTimeElapsed() {
				return this;
			}

			@Override
			public State inCall(Call call) {return new InCallInSessionState(call);}

			@Override
			public State outOfCall() {return this;}

			/**
			 * Returns this, so only the blanking happens and no redraw follows.
			 */
			@Override
			public State clearStatic() {
				clear();
				return this;
			}
			/**
			 * Off-hook without an inCall notice means a call the app does not manage; the
			 * unmanaged variant labels it.
			 */
			@Override
			public State onPhoneOffHook() {
				return new IdleSessionStateUnmanagedCall();
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}

		/**
		 * Shows the unmanaged-call label. Stop, capture and rewind lead to unmanaged variants, so
		 * the label returns after them, and going back on-hook returns to the plain idle state. A
		 * new session inherits NewSessionState(this), which comes back to this same object.
		 */
		private class IdleSessionStateUnmanagedCall extends IdleSessionState {
			@Override
			public void updateDisplay() {
				SnapshotMessagesFragment.this.update(getString(R.string.unmanaged_call), null, null, null, null);
			}

			@Override
			public State onCurrentSessionStopped(Session stoppedSession) {
				clear();
				return new StoppedSessionState(new WelcomeStateUnmanagedCall(), stoppedSession);
			}

			@Override
			public State onAudioSnapshotCapturing() {
				return new CapturingStateUnmanagedCall();
			}

			@Override
			public State onAudioSnapshotRewinding() {
				return new RewindingStateUnmanagedCall();
			}

			@Override
			public State onPhoneOnHook() {
				return new IdleSessionState();
			}
		}

		/**
		 * The state used when no session is active, showing the welcome message.
		 */
		private class WelcomeState extends IdleSessionState {
			@Override
			public State onNewSessionCreated() {
				return new NewSessionState(new IdleSessionState());
			}

			@Override
			public State inCall(Call call) {
				return new InCallOutOfSessionState(call);
			}

			@Override
			public State clearStatic() {
				// A static clear here leads to the session-started message followed by the idle
				// state.
				clear();
				return new NewSessionState(new IdleSessionState());
			}

			@Override
			public void updateDisplay() {
				// Both branches pass empty header and subheader and put the message in the
				// headerTextSmaller slot, which makes update() show the logo.
				if (getActivity() != null && CogiPreferences.Demo.DemoMode.get(getActivity())) {
					SnapshotMessagesFragment.this.update("", "", "",
							getResources().getString(R.string.snapshot_welcome_message_demo), null);
				} else {
					SnapshotMessagesFragment.this.update("", "", "",
							getResources().getString(R.string.snapshot_welcome_message), null);
				}
			}

			@Override
			public State onPhoneOffHook() {
				return new WelcomeStateUnmanagedCall();
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}

		/**
		 * Welcome display while an unmanaged call is active; going back on-hook returns to
		 * WelcomeState, and stop transitions are inherited from IdleSessionStateUnmanagedCall.
		 */
		private class WelcomeStateUnmanagedCall extends IdleSessionStateUnmanagedCall {
			@Override
			public State onNewSessionCreated() {
				return new NewSessionState(new IdleSessionStateUnmanagedCall());
			}

			@Override
			public State inCall(Call call) {
				return new InCallOutOfSessionState(call);
			}

			@Override
			public State clearStatic() {
				clear();
				return new NewSessionState(new IdleSessionStateUnmanagedCall());
			}

			@Override
			public void updateDisplay() {
				SnapshotMessagesFragment.this.update(getString(R.string.unmanaged_call), null, null, null, null);
			}

			@Override
			public State onPhoneOffHook() {
				return this;
			}

			@Override
			public State onPhoneOnHook() {
				return new WelcomeState();

			}
		}

		/**
		 * The start state, used until the state of the current session is known.
		 */
		private class StartState extends WelcomeState {

			@Override
			public State onNewSessionCreated() {
				return new IdleSessionState();
			}

			@Override
			public State inCall(Call call) {
				return new InCallOutOfSessionState(call);
			}

			@Override
			public State outOfCall() {
				return new WelcomeState();
			}
			@Override
			public State clearStatic() {
				// Static clear keeps the start behavior but treats a session as already running.
				clear();
				return new StartStateInSession();
			}
			@Override
			public State onPhoneOffHook() {
				return this;
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}

		/**
		 * A start state reached through clear static, for when we are not in a call, yet a session
		 * was started previously.
		 */
		private class StartStateInSession extends StartState {
			@Override
			public State outOfCall(){
				return this;
			}
			@Override
			public State inCall(Call call) {
				return new StartStateInCallInSession(call);
			}

			@Override
			public State onPhoneOffHook() {
				return this;
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}

		/**
		 * A new session moves to the ordinary in-session call view without the session-started
		 * message.
		 */
		private class StartStateInCallInSession extends InCallInSessionState {
			public StartStateInCallInSession(Call call) {
				super(call);
			}

			@Override
			public State onNewSessionCreated() {
				return new InCallInSessionState(getCall());
			}

			@Override
			public State onPhoneOffHook() {
				return this;
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}

		/**
		 * A call state displaying the current call while a session is active.
		 */
		private class InCallInSessionState extends InCallState {
			/**
			 * Shares the call object with the capture message it creates, so the display returns
			 * to this same state when that 3000 ms message ends.
			 */
			public InCallInSessionState(Call call) {
				super(call);
			}

			@Override
			public State outOfCall(){
				return new IdleSessionState();
			}

			@Override
			public State onAudioSnapshotCapturing() {
				return new CapturingCallMessage(this, getCall());
			}
		}

		/**
		 * A call state displaying the current call while no session is active.
		 */
		private class InCallOutOfSessionState extends InCallState {
			public InCallOutOfSessionState(Call call) {
				super(call);
			}

			@Override
			public State outOfCall(){
				return new WelcomeState();
			}

			@Override
			public State onAudioSnapshotCapturing() {
				// Capture outside a session is logged and ignored; the state stays.
				Log.w(LOG_TAG, "onAudioSnaphsotCapturing called in InCallOutOfSessionState.");
				return this;
			}
		}

		/**
		 * An abstract state displaying the current call. Subclasses distinguish between being in a
		 * session or out of a session.
		 */
		private abstract class InCallState extends State {
			private final Call call;

			protected InCallState(Call call) {
				this.call = call;
			}

			@Override
			public State onAudioSnapshotRewinding() {
				return new RewindingCallState(call);
			}

			@Override
			public State onAudioSnapshotFinish() {
				return new InCallInSessionState(call);
			}

			@Override
			public State onTempTextTimeElapsed() {
				return this;
			}

			@Override
			public State inCall(Call call) {return this;}

			@Override
			public void updateDisplay() {
				SnapshotMessagesFragment.this.update(null, null, null, null, call);
			}

			@Override
			public State onNewSessionCreated() {
				return new NewSessionStateInCall(new InCallInSessionState(call), call);
			}

			@Override
			public final State onCurrentSessionStopped(Session stoppedSession) {
				return new SessionStopCallMessage(new InCallOutOfSessionState(call), call, stoppedSession);
			}

			@Override
			public State clearStatic() {
				return this;
			}

			@Override
			public State outOfCall() {
				return new IdleSessionState();
			}

			protected Call getCall() {
				return call;
			}

			@Override
			public State onPhoneOffHook() {
				return this;
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}

		/**
		 * Shows the session-started message over a call for DURATION_TEMP_TEXT, then returns to
		 * nextState.
		 */
		public class NewSessionStateInCall extends CallTempTextState {
			public NewSessionStateInCall(State nextState, Call call) {
				super(nextState, DURATION_TEMP_TEXT, call);
			}

			@Override
			public void updateDisplay() {
				SnapshotMessagesFragment.this
						.update(getResources().getString(R.string.session_started), null, null, null, null);
				// updateDisplay can run repeatedly for this state; the dialog guard prevents
				// duplicates.
				showSessionStartDialogIfAppropriate();
			}

			@Override
			public State onTempTextTimeElapsedInTempTextState() {
				return super.nextState;
			}
		}

		/**
		 * Shows the session-started message, then hands over to nextState after
		 * DURATION_TEMP_TEXT.
		 */
		private class NewSessionState extends TempTextState {
			public NewSessionState(State nextState) {
				super(nextState, DURATION_TEMP_TEXT);
			}

			@Override
			public void updateDisplay() {
				SnapshotMessagesFragment.this
						.update(getResources().getString(R.string.session_started), null, null, null, null);
				showSessionStartDialogIfAppropriate();
			}
		}

		/**
		 * A state displaying the end of a session during a call.
		 */
		public class SessionStopCallMessage extends CallTempTextState {
			/**
			 * Null until the first redraw asks for it; then it holds the cached answer.
			 */
			private Boolean isSessionEmpty = null;
			private final Session stoppedSession;

			public SessionStopCallMessage(State nextState, Call c, Session stoppedSession) {
				super(nextState, DURATION_TEMP_TEXT, c);
				this.stoppedSession = stoppedSession;
			}

			/**
			 * Computed once and cached, so repeated redraws of the same message do not query the
			 * session again.
			 */
			private boolean isSessionEmpty() {
				if (isSessionEmpty == null) {
					isSessionEmpty = stoppedSession.isEmpty(getActivity());
				}

				return isSessionEmpty;
			}

			/**
			 * An empty session reports session_ended; one with content reports session_saved.
			 */
			@Override
			public void updateDisplay() {
				String headerText;

				if (isSessionEmpty()) {
					headerText = getResources().getString(R.string.session_ended);
				} else {
					headerText = getResources().getString(R.string.session_saved);
				}

				SnapshotMessagesFragment.this.update(headerText, null, null, null, null);
			}
		}

		/**
		 * A state representing the display of a stopped session.
		 */
		private class StoppedSessionState extends TempTextState {
			private final Session stoppedSession;
			private Boolean isSessionEmpty = null;

			public StoppedSessionState(State nextState, Session stoppedSession) {
				super(nextState, DURATION_TEMP_TEXT);
				this.stoppedSession = stoppedSession;
			}

			private boolean isSessionEmpty() {
				if (isSessionEmpty == null) {
					isSessionEmpty = stoppedSession.isEmpty(getActivity());
				}

				return isSessionEmpty;
			}

			@Override
			public void updateDisplay() {
				String headerText;
				if (isSessionEmpty()) {
					headerText = getResources().getString(R.string.session_ended);
				} else {
					headerText = getResources().getString(R.string.session_saved);
				}

				SnapshotMessagesFragment.this.update(headerText, null, null, null, null);
			}
		}

		/**
		 * A state displaying the capturing message during a call.
		 */
		private class CapturingCallMessage extends CallTempTextState {
			public CapturingCallMessage(State nextState, Call call) {
				// Runs for 3000 ms rather than DURATION_TEMP_TEXT.
				super(nextState, 3000L, call);
			}

			@Override
			public void updateDisplay() {
				SnapshotMessagesFragment.this
						.update(getResources().getString(R.string.capturing), null, null, null, null);
			}
		}

		/**
		 * A state representing that the audio snapshot is currently in the process of capturing
		 * an audio sequence.
		 */
		private class CapturingState extends State {
			@Override
			public void updateDisplay() {
				SnapshotMessagesFragment.this.update(getResources().getString(R.string.capturing), null, null, null, null);
			}

			@Override
			public State onNewSessionCreated() {
				return new NewSessionState(new IdleSessionState());
			}

			@Override
			public State onCurrentSessionStopped(Session stoppedSession) {
				return new StoppedSessionState(new WelcomeState(), stoppedSession);
			}

			@Override
			public State onAudioSnapshotCapturing() {
				return this;
			}

			@Override
			public State onAudioSnapshotRewinding() {
				return new RewindingState();
			}

			@Override
			public State onAudioSnapshotFinish() {
				return new IdleSessionState();
			}

			@Override
			public State onTempTextTimeElapsed() {
				return this;
			}

			@Override
			public State inCall(Call call) {return new InCallInSessionState(call);}

			@Override
			public State outOfCall() {return this;}

			@Override
			public State clearStatic() {
				clear();
				return new IdleSessionState();
			}
			@Override
			public State onPhoneOffHook() {
				return new CapturingStateUnmanagedCall();
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}

		/**
		 * Capture during an unmanaged call; leaving capture goes back to the unmanaged idle label
		 * instead of the plain idle state.
		 */
		private class CapturingStateUnmanagedCall extends CapturingState {
			@Override
			public State onAudioSnapshotFinish() {
				return new IdleSessionStateUnmanagedCall();
			}

			@Override
			public State onAudioSnapshotRewinding() {
				return new RewindingStateUnmanagedCall();
			}

			@Override
			public State clearStatic() {
				clear();
				return new IdleSessionStateUnmanagedCall();
			}

			@Override
			public State onPhoneOffHook() {
				return this;
			}

			@Override
			public State onPhoneOnHook() {
				return new CapturingState();
			}
		}

		/**
		 * A state representing that the audio snapshot is currently rewinding its
		 * previous audio snapshot.
		 */
		private class RewindingState extends State {
			@Override
			public void updateDisplay() {
				SnapshotMessagesFragment.this.update(getResources().getString(R.string.rewinding), null, null, null, null);
			}

			@Override
			public State onNewSessionCreated() {
				return new NewSessionState(new IdleSessionState());
			}

			@Override
			public State onCurrentSessionStopped(Session stoppedSession) {
				return new StoppedSessionState(new WelcomeState(), stoppedSession);
			}

			@Override
			public State onAudioSnapshotCapturing() {
				return new CapturingState();
			}

			@Override
			public State onAudioSnapshotRewinding() {
				return this;
			}

			@Override
			public State onAudioSnapshotFinish() {
				return new IdleSessionState();
			}

			@Override
			public State onTempTextTimeElapsed() {
				return this;
			}

			@Override
			public State inCall(Call call) {return new InCallInSessionState(call);}

			@Override
			public State outOfCall() {return this;}

			@Override
			public State clearStatic() {
				clear();
				return new IdleSessionState();
			}
			@Override
			public State onPhoneOffHook() {
				return new RewindingStateUnmanagedCall();
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}

		/**
		 * Rewinding during a call. New session, finish, static clear and hook changes leave it as
		 * it is; a stop goes to the out-of-session call view with no message, capture shows the
		 * capture message before the in-session call view, and the end of the call returns to
		 * idle.
		 */
		private class RewindingCallState extends State{
			private Call call;

			public RewindingCallState(Call c) {
				call = c;
			}
			@Override
			public void updateDisplay() {
				 SnapshotMessagesFragment.this
						.update(getResources().getString(R.string.rewinding), null, null, null, null);
			}

			@Override
			public State onNewSessionCreated() {
				return this;
			}

			@Override
			public State onCurrentSessionStopped(Session stoppedSession) {
				return new InCallOutOfSessionState(call);
			}

			@Override
			public State onAudioSnapshotCapturing() {
				return new CapturingCallMessage(new InCallInSessionState(call), call);
			}

			@Override
			public State onAudioSnapshotRewinding() {
				return this;
			}

			@Override
			public State onAudioSnapshotFinish() {
				return this;
			}

			@Override
			public State onTempTextTimeElapsed() {
				return this;
			}

			@Override
			public State inCall(Call call) {return this;}

			@Override
			public State outOfCall() {return new IdleSessionState();}

			@Override
			public State clearStatic() {
				return this;
			}
			@Override
			public State onPhoneOffHook() {
				return this;
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}

		/**
		 * Rewind during an unmanaged call; capture, finish and static clear lead to unmanaged
		 * variants, and going back on-hook returns to plain rewinding.
		 */
		private class RewindingStateUnmanagedCall extends RewindingState {

			@Override
			public State onAudioSnapshotCapturing() {
				return new CapturingStateUnmanagedCall();
			}

			@Override
			public State onAudioSnapshotFinish() {
				return new IdleSessionStateUnmanagedCall();
			}

			@Override
			public State inCall(Call call) {return new InCallInSessionState(call);}

			@Override
			public State clearStatic() {
				clear();
				return new IdleSessionStateUnmanagedCall();
			}
			@Override
			public State onPhoneOffHook() {
				return this;
			}

			@Override
			public State onPhoneOnHook() {
				return new RewindingState();
			}
		}

		/**
		 * Tag message shown over a call; both arrays must be non-null, since their lengths are
		 * read in the constructor.
		 */
		private class NewTagsCallState extends CallTempTextState {
			private final String[] tagsAdded;
			private final String[] tagsRemoved;

			public NewTagsCallState(State nextState, String[] tagsAdded, String[] tagsRemoved, Call call) {
				// Duration is (1500 + 7500n) / (n + 5) ms for n tags in total, with integer
				// division: n=0 gives 300, n=1 gives 1500, n=2 gives 2357, n=5 gives 3900, growing
				// toward 7500 as n rises.
				super(nextState, (DURATION_TEMP_TEXT + 7500L * (tagsRemoved.length + tagsAdded.length))
						/ (tagsRemoved.length + tagsAdded.length + 5), call);
				this.tagsAdded = tagsAdded;
				this.tagsRemoved = tagsRemoved;
			}

			@Override
			public void updateDisplay() {

				// Comma-joined lists are built first; the branch with both additions and removals
				// uses only the first item of each.
				StringBuilder tagsAddedList = new StringBuilder();
				if (tagsAdded.length > 0) {
					tagsAddedList.append(tagsAdded[0]);
				}

				int i;
				for (i = 1; i < tagsAdded.length; ++i) {
					tagsAddedList.append(", ").append(tagsAdded[i]);
				}

				StringBuilder tagsRemovedList = new StringBuilder();
				if (tagsRemoved.length > 0) {
					tagsRemovedList.append(tagsRemoved[0]);
				}

				for (i = 1; i < tagsRemoved.length; ++i) {
					tagsRemovedList.append(", ").append(tagsRemoved[i]);
				}

				// With both additions and removals, the subheader shows the first of each and adds
				// "..." when there are more; for added [a, b] and removed [c] it reads the added
				// label, " a...", ", ", then the removed label directly followed by c.
				if (tagsAdded.length > 0) {
					if (tagsRemoved.length > 0) {
						Resources res = getResources();

						StringBuilder subHeaderText = new StringBuilder();
						subHeaderText.append(res.getString(R.string.tags_added_label)).append(" ").append(
								tagsAdded[0]);

						if (tagsAdded.length > 1) {
							subHeaderText.append("...");
						}
						subHeaderText.append(", ").append(res.getString(R.string.tags_removed_label));
						subHeaderText.append(tagsRemoved[0]);

						if (tagsRemoved.length > 1) {
							subHeaderText.append("...");
						}

						SnapshotMessagesFragment.this.update(res.getString(R.string.tags_changed),
								null,
								subHeaderText.toString(),
								null, null);
					} else {
						if (tagsAdded.length > 1) {
							// The count is formatted into the resource string with the default
							// locale; the subheader holds the full comma list, such as "a, b".
							String tagString = String.format(getResources().getString(R.string.tags_added_multiple),
									tagsAdded.length);
							SnapshotMessagesFragment.this.update(tagString, null, tagsAddedList.toString(), null, null);
						} else {
							String tagString = String.format(getResources().getString(R.string.tags_added_single),
									tagsAdded.length);
							SnapshotMessagesFragment.this.update(tagString, null, tagsAddedList.toString(), null, null);
						}
					}
				} else if (tagsRemoved.length > 0) {
					if (tagsRemoved.length > 1) {
						String tagString = String.format(getResources().getString(R.string.tags_removed_multiple),
								tagsRemoved.length);
						SnapshotMessagesFragment.this.update(tagString, null, tagsRemovedList.toString(), null, null);
					} else {
						String tagString = String.format(getResources().getString(R.string.tags_removed_single),
								tagsRemoved.length);
						SnapshotMessagesFragment.this.update(tagString, null, tagsRemovedList.toString(), null, null);
					}
				} else {
					// With both arrays empty, the generic tags-changed header is shown with an
					// empty subheader.
					SnapshotMessagesFragment.this.update(getResources().getString(R.string.tags_changed), null, "", null, null);
				}
			}
		}

		/**
		 * A state displaying the changing of tags within a session.
		 */
		private class NewTagsState extends TempTextState {
			private final String[] tagsAdded;
			private final String[] tagsRemoved;

			public NewTagsState(State nextState, String[] tagsAdded, String[] tagsRemoved) {
				super(nextState, (DURATION_TEMP_TEXT + 7500L * (tagsRemoved.length + tagsAdded.length))
						/ (tagsRemoved.length + tagsAdded.length + 5));
				this.tagsAdded = tagsAdded;
				this.tagsRemoved = tagsRemoved;
			}

			@Override
			public void updateDisplay() {

				StringBuilder tagsAddedList = new StringBuilder();
				if (tagsAdded.length > 0) {
					tagsAddedList.append(tagsAdded[0]);
				}

				int i;
				for (i = 1; i < tagsAdded.length; ++i) {
					tagsAddedList.append(", ").append(tagsAdded[i]);
				}

				StringBuilder tagsRemovedList = new StringBuilder();
				if (tagsRemoved.length > 0) {
					tagsRemovedList.append(tagsRemoved[0]);
				}

				for (i = 1; i < tagsRemoved.length; ++i) {
					tagsRemovedList.append(", ").append(tagsRemoved[i]);
				}

				if (tagsAdded.length > 0) {
					if (tagsRemoved.length > 0) {
						Resources res = getResources();

						StringBuilder subHeaderText = new StringBuilder();
						subHeaderText.append(res.getString(R.string.tags_added_label)).append(" ").append(
								tagsAdded[0]);

						if (tagsAdded.length > 1) {
							subHeaderText.append("...");
						}
						subHeaderText.append(", ").append(res.getString(R.string.tags_removed_label));
						subHeaderText.append(tagsRemoved[0]);

						if (tagsRemoved.length > 1) {
							subHeaderText.append("...");
						}

						SnapshotMessagesFragment.this.update(res.getString(R.string.tags_changed),
								null, subHeaderText.toString(), null, null);
					} else {
						if (tagsAdded.length > 1) {
							String tagString = String.format(getResources().getString(R.string.tags_added_multiple),
									tagsAdded.length);
							SnapshotMessagesFragment.this.update(tagString, null, tagsAddedList.toString(), null, null);
						} else {
							String tagString = String.format(getResources().getString(R.string.tags_added_single),
									tagsAdded.length);
							SnapshotMessagesFragment.this.update(tagString, null, tagsAddedList.toString(), null, null);
						}
					}
				} else if (tagsRemoved.length > 0) {
					if (tagsRemoved.length > 1) {
						String tagString = String.format(getResources().getString(R.string.tags_removed_multiple),
								tagsRemoved.length);
						SnapshotMessagesFragment.this.update(tagString, null, tagsRemovedList.toString(), null, null);
					} else {
						String tagString = String.format(getResources().getString(R.string.tags_removed_single),
								tagsRemoved.length);
						SnapshotMessagesFragment.this.update(tagString, null, tagsRemovedList.toString(), null, null);
					}
				} else {
					SnapshotMessagesFragment.this.update(getResources().getString(R.string.tags_changed), null, "", null, null);
				}
			}
			/**
			 * Overrides the TempTextState delegation so hook changes keep the tag message on
			 * screen.
			 */
			@Override
			public State onPhoneOffHook() {
				return this;
			}

			@Override
			public State onPhoneOnHook() {
				return this;
			}
		}
	}

	/**
	 * Private broadcast receiver to listen for button state changes of the audio snapshot.
	 */
	private class ButtonStateReceiver extends BroadcastReceiver {
		/**
		 * Tracks registration, because unregisterReceiver throws IllegalArgumentException for a
		 * receiver that is not registered.
		 */
		private boolean isRegistered = false;

		public synchronized void register(Context context) {
			// Registering twice is skipped, so onResume can run repeatedly without adding
			// duplicate registrations.
			if (!isRegistered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.cogi.button.action.capturing");
				intentFilter.addAction("com.cogi.button.action.rewinding");
				intentFilter.addAction("com.cogi.button.action.stopsnapshot");
				context.registerReceiver(this, intentFilter);
				isRegistered = true;
			}
		}

		public synchronized void unregister(Context context) {
			if (isRegistered) {
				context.unregisterReceiver(this);
				isRegistered = false;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Delivered on the main thread for a receiver registered this way; each of the three
			// actions maps to one snapshot event, and any other action is ignored.
			String action = intent.getAction();
			if ("com.cogi.button.action.capturing".equals(action)) {
				stateMachine.onAudioSnapshotCapturing();
			} else if ("com.cogi.button.action.rewinding".equals(action)) {
				stateMachine.onAudioSnapshotRewinding();
			} else if ("com.cogi.button.action.stopsnapshot".equals(action)) {
				stateMachine.onAudioSnapshotFinish();
			}
		}
	}
}
