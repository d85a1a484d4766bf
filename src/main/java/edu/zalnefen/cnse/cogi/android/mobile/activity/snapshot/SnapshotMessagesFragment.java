package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.DemoPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PersonalizationPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment that displays status messages on the snapshot screen.
 */
public class SnapshotMessagesFragment extends Fragment implements CogiServiceProxy.Listener, CogiServiceProxy.OnSessionChangeListener {
    public static final String LOG_TAG = "SnapshotMsgFrag";
    private static final String VIEW_TAG_CURRENT_CALL = "snapshot_current_call_text";
    private ViewSwitcher viewSwitcher;
    //the left and right padding around the current text.
    private View paddingLeft;
    private View paddingRight;
    private CogiAlertDialog sessionStartDialog;
    private CogiServiceProxy serviceConnection = new CogiServiceProxy();
    private final TextStateMachine stateMachine = new TextStateMachine();
    private final ButtonStateReceiver receiver = new ButtonStateReceiver();
    private Session currentSession = null;
    private CurrentCallUpdater callUpdater = null;

    public SnapshotMessagesFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the layout.
        View v = inflater.inflate(R.layout.fragment_snapshot_messages, container, false);

        //get handles to the textviews.
        viewSwitcher = (ViewSwitcher) v.findViewById(R.id.snapshot_header);
        paddingLeft = v.findViewById(R.id.padding_left);
        paddingRight = v.findViewById(R.id.padding_right);
        // update does nothing while viewSwitcher is null, so the current state is drawn here once
        // the views exist.
        stateMachine.updateDisplay();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onStart()");
        }

        // The listener covers the started period. Binding and the broadcast receiver follow the
        // shorter resumed period below.
        serviceConnection.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onResume()");
        }
        serviceConnection.bind(getActivity());
        receiver.register(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPause()");
        }
        serviceConnection.unbind(getActivity());
        receiver.unregister(getActivity());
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

    @Override
    public synchronized void onCogiServiceConnected() {
        //populate the view
        stateMachine.updateDisplay();

        try {
            // This local shadows the field. onSessionChange below stores it into the field, so the
            // field check after that call already sees the session just fetched.
            Session currentSession = serviceConnection.getCurrentSession();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                // This logs the field, which still holds the session from before this fetch.
                Log.d(LOG_TAG, "onConnected, currentSession: " + this.currentSession);
            }
            // The field starts null, so the first connection reports an already running session
            // through the same path as a newly created one.
            onSessionChange(currentSession, getActivity());

            // Only while a session exists is the capture state re-read from the service, replacing
            // whatever capture display the machine held.
            if (this.currentSession != null) {
                //reset any state that may have existed
                if (serviceConnection.isAudioSnapshotActive()) {
                    stateMachine.onAudioSnapshotCapturing();
                } else {
                    stateMachine.onAudioSnapshotFinish();
                }
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Couldn't fetch current session.", e);
        }
    }

    @Override
    public void onCogiServiceDisconnected() {
    }

    @Override
    public synchronized void onSessionChange(Session newSession, Context context) {
        //TODO consider session changes while activity is stopped.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onSessionChange(" + newSession + "), currentSession: " + currentSession);
        }

        // A non-null session equal to the current one produces no event, so repeated notices for
        // the same session do not restart the "session started" text. Null after a session reports
        // the stop with the old session; null after null does nothing.
        if (newSession != null) {
            if (!newSession.equals(currentSession)) {
                stateMachine.onNewSessionCreated();
            }
        } else if (currentSession != null) {
            stateMachine.onCurrentSessionStopped(currentSession);
        }
        // Assigned last so the stop event above still receives the session that ended.
        currentSession = newSession;
    }

    public void onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
        stateMachine.onTagsChanged(tagsAdded, tagsRemoved);
    }

    /**
     * Expects the view to exist: the padding views are used without a null check.
     */
    public void inCall(Call call) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "inCall");
        }
        //expand the padding to be fill_parent
        ((LinearLayout.LayoutParams) paddingLeft.getLayoutParams()).weight = 1f;
        ((LinearLayout.LayoutParams) paddingRight.getLayoutParams()).weight = 1f;

        stateMachine.inCall(call);
    }

    /**
     * Unlike inCall, this checks the views, so it may run before onCreateView. The state machine
     * is told either way.
     */
    public void notInCall() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "notInCall");
        }
        //contract the padding to wrap_content (so that it can be zero size)
        if (paddingLeft != null && paddingRight != null && viewSwitcher != null) {
            ((LinearLayout.LayoutParams) paddingLeft.getLayoutParams()).weight = 0f;
            ((LinearLayout.LayoutParams) paddingRight.getLayoutParams()).weight = 0f;
            // The call container is hidden in both children, since either one may be shown after
            // the next flip.
            View currentView = viewSwitcher.getCurrentView().findViewWithTag(VIEW_TAG_CURRENT_CALL);
            if (currentView != null) {
                currentView.setVisibility(View.GONE);
            }
            currentView = viewSwitcher.getNextView().findViewWithTag(VIEW_TAG_CURRENT_CALL);
            if (currentView != null) {
                currentView.setVisibility(View.GONE);
            }
        }

        stateMachine.outOfCall();
    }

    public void clearStatic() {
        stateMachine.clearStatic();
    }

    /**
     * Blanks only the visible child and hides its logo; the hidden child keeps its text until the
     * next update overwrites it. Does nothing before the view exists.
     */
    private void clear() {
        if (viewSwitcher != null) {
            View currentView = viewSwitcher.getCurrentView();
            TextView tvHeader = (TextView) currentView.findViewWithTag("header_text");
            TextView tvSubheader = (TextView) currentView.findViewWithTag("snapshot_subheader");

            View cogiTextLogo = currentView.findViewWithTag("cogi_text_logo");
            cogiTextLogo.setVisibility(View.GONE);

            tvHeader.setText("");
            tvSubheader.setText("");
        }
    }

    /**
     * Update the header, subheader and calls.
     *
     * @param header text of the header (first line)
     * @param subheader text of the subheader (second line)
     * @param headerLogoCenterpiece String that should be drawn as a centerpiece to take the place of "CogiText".
     *                              If this value is not null, the header and subheader will be collapsed and
     *                              the call paragraph will be hidden/
     * @param call the call to use for displaying the current call phone number.
     */
    private void update(String header, String subheader, String headerLogoCenterpiece, final Call call) {
        if (viewSwitcher != null) {
            viewSwitcher.setVisibility(View.VISIBLE);
            // All writes go to the hidden child, and showNext at the end brings it in. The visible
            // text is never changed in place, and the switch can animate from old to new.
            View nextView = viewSwitcher.getNextView();

            TextView tvHeader = (TextView) nextView.findViewWithTag("header_text");
            TextView tvSubheader = (TextView) nextView.findViewWithTag("snapshot_subheader");
            ViewGroup currentContainer = (ViewGroup) nextView.findViewWithTag(VIEW_TAG_CURRENT_CALL);
            View cogiTextLogo = nextView.findViewWithTag("cogi_text_logo");

            if (header != null) {
                tvHeader.setText(header);
            } else {
                tvHeader.setText("");
            }

            // The subheader may be absent from a child. The header, logo and call container are
            // used without a check and must exist.
            if (tvSubheader != null) {
                if (subheader != null) {
                    tvSubheader.setText(subheader);
                    // A TextView with marquee ellipsizing scrolls only while selected.
                    tvSubheader.setSelected(true);
                } else {
                    tvSubheader.setText("");
                }
            }

            // A call takes precedence over the centerpiece: header, subheader and logo are hidden
            // and the call container is shown.
            if (call != null) {
                tvHeader.setVisibility(View.GONE);
                if (tvSubheader != null) {
                    tvSubheader.setVisibility(View.GONE);
                }

                cogiTextLogo.setVisibility(View.GONE);

                currentContainer.setVisibility(View.VISIBLE);
                //TODO maybe: animate the current call.
                if (callUpdater == null) {
                    // A lookup starts only when the call differs from the one the running updater
                    // was given. Redraws for the same call reuse the earlier result.
                    callUpdater = new CurrentCallUpdater(getActivity(), viewSwitcher);
                    callUpdater.execute(call);
                } else if (!callUpdater.isForCall(call)) {
                    // The replaced task checks isCancelled in every phase, and AsyncTask skips
                    // onPostExecute once a task is cancelled. The old lookup therefore cannot
                    // overwrite the new call's text.
                    callUpdater.cancel(true); //is this right??
                    callUpdater = new CurrentCallUpdater(getActivity(), viewSwitcher);
                    callUpdater.execute(call);
                }

            } else {
                currentContainer.setVisibility(View.GONE);

                if (headerLogoCenterpiece != null) {
                    tvHeader.setVisibility(View.GONE);
                    if (tvSubheader != null) {
                        tvSubheader.setVisibility(View.GONE);
                    }
                    cogiTextLogo.setVisibility(View.VISIBLE);
                } else {
                    tvHeader.setVisibility(View.VISIBLE);
                    if (tvSubheader != null) {
                        tvSubheader.setVisibility(View.VISIBLE);
                    }
                    cogiTextLogo.setVisibility(View.GONE);
                }
            }

            // The flip comes last so only a fully prepared child is shown.
            viewSwitcher.showNext();
        }
    }

    /**
     * A non-null dialog field marks a dialog already shown, so repeated redraws of a
     * session-started state do not open a second one. Every close path resets the field through
     * onSessionStarDialogClose.
     */
    private synchronized void showSessionStartDialogIfAppropriate() {
        if (sessionStartDialog == null && PersonalizationPreferences.Help.StartOfSessionHelp.shouldShow(getActivity())) {
            //create the dialog.
            sessionStartDialog = new CogiAlertDialog();
            sessionStartDialog.setNegativeButton(getString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //set shouldn't show anymore.
                    PersonalizationPreferences.Help.StartOfSessionHelp.setShouldShow(getActivity(), false);
                    //close the dialog
                    sessionStartDialog.dismiss();
                    onSessionStarDialogClose();
                }
            }, DialogInterface.BUTTON_NEGATIVE);

            sessionStartDialog.setPositiveButton(getString(R.string.cont), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //close the dialog
                    sessionStartDialog.dismiss();
                    onSessionStarDialogClose();
                }
            });

            sessionStartDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //we've been dismissed
                    onSessionStarDialogClose();
                }
            });

            sessionStartDialog.setTitle(getString(R.string.not_record_everything));
            sessionStartDialog.setMessage(getString(R.string.not_record_everything_descript));

            sessionStartDialog.setCloseable(true);

            //show the dialog.
            sessionStartDialog.show(getFragmentManager(), "sessiondialog");
        }
    }

    /**
     * May run from a button handler and from the dismiss listener for the same dialog; resetting
     * to null twice is harmless.
     */
    private synchronized void onSessionStarDialogClose() {
        sessionStartDialog = null;
    }

    private class ButtonStateReceiver extends BroadcastReceiver {
        /**
         * Tracks registration so repeated register or unregister calls are harmless.
         * Context.unregisterReceiver throws for a receiver that is not registered.
         */
        private boolean isRegistered = false;

        public synchronized void register(Context context) {
            if (!isRegistered) {
                IntentFilter localRecorderFilter = new IntentFilter();
                localRecorderFilter.addAction("com.cogi.button.action.capturing");
                localRecorderFilter.addAction("com.cogi.button.action.rewinding");
                localRecorderFilter.addAction("com.cogi.button.action.stopsnapshot");

                // Not exported: the button actions are sent by this app only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this, localRecorderFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(this, localRecorderFilter, CogiService.RECEIVER_PERMISSION, null);
                }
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
            // Each of the three actions maps to one machine event; any other action is ignored.
            final String action = intent.getAction();
            if ("com.cogi.button.action.capturing".equals(action)) {
                stateMachine.onAudioSnapshotCapturing();
            } else if ("com.cogi.button.action.rewinding".equals(action)) {
                stateMachine.onAudioSnapshotRewinding();
            } else if ("com.cogi.button.action.stopsnapshot".equals(action)) {
                stateMachine.onAudioSnapshotFinish();
            }
        }
    }

    /**
     * Looks up the display name and number for a call off the UI thread. The result array holds
     * the name, then the number, and is written into both children of the switcher so the text
     * survives the next showNext.
     */
    private static class CurrentCallUpdater extends AsyncTask<Call, Void, Object[]> {
        private final Context context;
        private final ViewSwitcher viewSwitcher;
        private Call call;

        CurrentCallUpdater(Context context, ViewSwitcher viewSwitcher) {
            this.context = context;
            this.viewSwitcher = viewSwitcher;
        }

        /**
         * this.call is set only in doInBackground, so before that runs this matches only a null
         * call.
         */
        boolean isForCall(Call call) {
            if (this.call != null) {
                return this.call.equals(call);
            } else
                return call == null;
        }

        @Override
        protected void onPreExecute() {
            // Both children are blanked before the lookup so a previous call's name is not shown
            // in the meantime.
            if (!isCancelled()) {
                //clear both text displays
                if (viewSwitcher != null) {
                    //clear current
                    View currentContainer = viewSwitcher.getCurrentView();
                    TextView tvName = (TextView) currentContainer.findViewWithTag("snapshot_current_call_name");
                    TextView tvNumber= (TextView) currentContainer.findViewWithTag("snapshot_current_call_number");
                    tvName.setText("");
                    tvNumber.setText("");

                    //clear next
                    currentContainer = viewSwitcher.getNextView();
                    tvName = (TextView) currentContainer.findViewWithTag("snapshot_current_call_name");
                    tvNumber= (TextView) currentContainer.findViewWithTag("snapshot_current_call_number");
                    tvName.setText("");
                    tvNumber.setText("");
                }
            }
        }

        @Override
        protected Object[] doInBackground(Call... params) {
            Object[] returnValue = null;

            if (!isCancelled()){
                call = params[0];
                //figure out what number we should show.
                String phoneNumber;
                boolean isMeetingMode = false;
                // An empty to-number marks meeting mode, and the from-number is looked up instead.
                if (!TextUtils.isEmpty(call.getToNumber())) {
                    //a joined call not originated within cogi shows the from number
                    if (call.isJoinedUnmanagedCall(context)) {
                        phoneNumber = call.getFromNumber();
                    } else {
                        phoneNumber = call.getToNumber();
                    }
                } else {
                    phoneNumber = call.getFromNumber();
                    isMeetingMode = true;
                }

                //do the database lookup.
                String name;
                String number;
                Resources res = context.getResources();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    List<Contact> result = Contact.findFromPhoneNumber(context, phoneNumber);
                    if (result.size() > 0) {
                        //there is at least one contact for this number. use the first.
                        if (isMeetingMode) {
                            // In meeting mode with a contact, the contact name fills the name line
                            // and the upper-cased meeting-mode label replaces the number. Without
                            // a contact, the label moves to the name line and the formatted number
                            // is shown.
                            name = result.get(0).getFullDisplayName(context);
                            number = res.getString(R.string.meeting_mode).toUpperCase();
                        } else {
                            name = result.get(0).getFullDisplayName(context);
                            number = PhoneNumber.formatPhoneNumber(phoneNumber);
                        }
                    } else {
                        if (isMeetingMode) {
                            name = res.getString(R.string.meeting_mode).toUpperCase();
                            number = PhoneNumber.formatPhoneNumber(phoneNumber);
                        } else {
                            name = res.getString(R.string.unknown_caller);
                            number = PhoneNumber.formatPhoneNumber(phoneNumber);
                        }
                    }
                } else {
                    // With no number at all, the unknown-caller label is shown with an empty
                    // number line.
                    name = res.getString(R.string.unknown_caller);
                    number = "";
                }

                returnValue = new Object[]{name, number};
            }

            // Null when cancelled before the lookup; onPostExecute then writes nothing.
            return returnValue;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            if (!isCancelled()){
                if (viewSwitcher != null) {
                    // Both name and number are needed; a null result is skipped.
                    if (result != null && result.length > 1) {
                        //update the view with the result.
                        View currentView = viewSwitcher.getCurrentView();
                        TextView tvName = (TextView) currentView.findViewWithTag("snapshot_current_call_name");
                        TextView tvNumber = (TextView) currentView.findViewWithTag("snapshot_current_call_number");
                        tvName.setText((String)result[0]);
                        tvNumber.setText((String)result[1]);

                        currentView = viewSwitcher.getNextView();
                        tvName = (TextView) currentView.findViewWithTag("snapshot_current_call_name");
                        tvNumber = (TextView) currentView.findViewWithTag("snapshot_current_call_number");
                        tvName.setText((String)result[0]);
                        tvNumber.setText((String)result[1]);

                    }
                }
            }
        }
    }

    /**
     * The state machine that handles messages to be displayed on the snapshot screen.
     */
    private class TextStateMachine {

        /*package*/ static final long DURATION_TEMP_TEXT = 1500;

        /**
         * Starts in StartState. Every event method replaces this reference with the state returned
         * by the current one.
         */
        private State state = new StartState();

        /**
         * An abstract class that represents the different display states, and can update
         * or react to certain events based on the current state.
         */
        private abstract class State {
            /**
             * Called when the UI should update.
             */
            public abstract void updateDisplay();

            /**
             * Called when a new session is created, regardless of if in call or out of call.
             * @return the next state, or this one if self-transitions are supported.
             */
            public abstract State onNewSessionCreated();

            /**
             * Called when the current session is stopped, regardless of if in call or out of call.
             * @param stoppedSession the session that was stopped.
             * @return the next state, or this one if self-transitions are supported.
             */
            public abstract State onCurrentSessionStopped(Session stoppedSession);

            /**
             * Called when the audio snapshot start state occurred, regardless of if in call or out of call.
             * @return the next state, or this one if self-transitions are supported.
             */
            public abstract State onAudioSnapshotCapturing();

            /**
             * Called when the audio snapshot rewinding state occurred, regardless of if in call or out of call
             * @return the next state, or this one if self-transitions are supported.
             */
            public abstract State onAudioSnapshotRewinding();

            /**
             * Called when the audio snapshot finish state occurred, regardless if in call or out of call.
             * @return the next state, or this one if self-transitions are supported.
             */
            public abstract State onAudioSnapshotFinish();

            /**
             * Called when tags were changed, regardless of if in call or out of call.
             * @param tagsAdded the tags that are new.
             * @param tagsRemoved the tags that were removed.
             * @return the new state, defaults to a NewTagsState with this set as the next state.
             */
            public State onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
                //we should display newly changed tags!
                return new NewTagsState(this, tagsAdded, tagsRemoved);
            }

            /**
             * Called when a call comes back from the call listener (regardless of session state.)
             * @param call the call that has become available.
             * @return the new state.
             */
            public abstract State inCall(Call call);

            /**
             * Called when the call listener reports that the call was ended (regardless of session state.)
             * @return the new state.
             */
            public abstract State outOfCall();

            /**
             * Called when the "clear static" button is pressed while the snapshot screen is displayed.
             * @return the new state.
             */
            public abstract State clearStatic();

            /**
             * Called when the Temporary text timer was expired.
             * @return the new state, regardless of state.
             */
            public abstract State onTempTextTimeElapsed();
        }

        /**
         * The initial state.
         */
        private class StartState extends WelcomeState {

            private StartState() {}

            /**
             * Going straight to IdleSessionState, unlike WelcomeState, skips the "session started"
             * text. A session already running when the service first connects arrives here as a
             * new one, and this keeps it from being announced.
             */
            @Override
            public State onNewSessionCreated() {
                //transition to start with session
                return new IdleSessionState();
            }

            @Override
            public State inCall(Call call) {
                return new InCallOutOfSessionState(call);
            }

            @Override
            public State outOfCall() {
                //transition to the welcome state
                return new WelcomeState();
            }

            /**
             * Clearing from the start state is treated as being inside a session: the next state
             * stays on the start view when a call ends and moves silently to idle on a session
             * notice.
             */
            @Override
            public State clearStatic() {
                SnapshotMessagesFragment.this.clear();
                return new StartStateInSession();
            }
        }

        /**
         * A State represented when it's the first state, but we are currently in a session.
         */
        private class StartStateInSession extends StartState {
            private StartStateInSession() {}

            @Override
            public State inCall(Call call) {
                return new StartStateInCallInSession(call);
            }

            /**
             * Staying here keeps the start view when a call ends, rather than dropping to
             * WelcomeState as StartState does.
             */
            @Override
            public State outOfCall() {
                return this;
            }
        }

        /**
         * A State represented when it's the first state, we are currently in a call, but we are still in a session.
         */
        private class StartStateInCallInSession extends InCallInSessionState {
            StartStateInCallInSession(Call call) {
                super(call);
            }

            /**
             * Moves to the plain in-session call state without the NewSessionStateInCall message,
             * matching StartState's silent handling of a session it finds already running.
             */
            @Override
            public State onNewSessionCreated() {
                return new InCallInSessionState(getCall());
            }
        }

        /**
         * The state that shows the welcome message.
         */
        private class WelcomeState extends IdleSessionState {
            /**
             * WelcomeState inherits the idle state's handling of capture, rewind, finish, session
             * stop and timer events; only the display, session start, call start and clear differ.
             */
            private WelcomeState() {}

            /**
             * From the welcome view, a new session is announced with the temporary "session
             * started" text and then settles to the idle view.
             */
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
                SnapshotMessagesFragment.this.clear();
                return new NewSessionState(new IdleSessionState());
            }

            @Override
            public void updateDisplay() {
                //get the demomode preference
                if (getActivity() != null && DemoPreferences.DemoMode.get(getActivity())) {
                    // update only tests the centerpiece argument for null. A non-null value hides
                    // header and subheader and shows the logo; the string itself is not written to
                    // a view. The activity check keeps the preference lookup off a detached
                    // fragment, which then falls to the non-demo branch.
                    update("", "", getResources().getString(R.string.snapshot_welcome_message_demo), null);
                } else {
                    update("", "", getResources().getString(R.string.snapshot_welcome_message), null);
                }
            }
        }

        /**
         * The idle state when out of call.
         */
        private class IdleSessionState extends State {

            private IdleSessionState() {}

            @Override
            public void updateDisplay() {
                // All-null arguments leave header and subheader empty and visible and hide the
                // logo and the call container.
                SnapshotMessagesFragment.this.update(null, null, null, null);
            }

            @Override
            public State onNewSessionCreated() {
                return new NewSessionState(this);
            }

            @Override
            public State onCurrentSessionStopped(Session stoppedSession) {
                // The old text is cleared before the ended or saved message is drawn. After the
                // timer, the machine falls back to the welcome view.
                SnapshotMessagesFragment.this.clear();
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
                //we definitely shouldn't be in this state. Stay here.
                return this;
            }

            @Override
            public State inCall(Call call) {
                return new InCallInSessionState(call);
            }

            @Override
            public State outOfCall() {
                //we're already out of call. This is where we should be. Stay here.
                return this;
            }

            @Override
            public State clearStatic() {
                SnapshotMessagesFragment.this.clear();
                return this;
            }

            @Override
            public State onTempTextTimeElapsed() {
                //we'd only be here if an invalid temp text transition occurred.
                //stay here in this state.
                //TODO should we log??
                return this;
            }
        }

        /**
         * The state when audio is capturing
         */
        private class CapturingState extends State {
            private CapturingState() {}

            @Override
            public void updateDisplay() {
                SnapshotMessagesFragment.this.update(getResources().getString(R.string.capturing), null, null, null);
            }

            @Override
            public State onNewSessionCreated() {
                //start a new session.
                return new NewSessionState(new IdleSessionState());
            }

            @Override
            public State onCurrentSessionStopped(Session stoppedSession) {
                return new StoppedSessionState(new WelcomeState(), stoppedSession);
            }

            @Override
            public State onAudioSnapshotCapturing() {
                //already capturing, stay here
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
            public State inCall(Call call) {
                return new InCallInSessionState(call);
            }

            @Override
            public State outOfCall() {
                // Ending a call does not interrupt the capture text.
                return this;
            }

            @Override
            public State clearStatic() {
                SnapshotMessagesFragment.this.clear();
                return new IdleSessionState();
            }

            @Override
            public State onTempTextTimeElapsed() {
                //we'd only be here if an invalid temp text transition occurred.
                //stay here in this state.
                //TODO should we log??
                return this;
            }
        }

        /**
         * The state when the audio snapshot is rewinding
         */
        private class RewindingState extends State {
            private RewindingState() {}
            @Override
            public void updateDisplay() {
                SnapshotMessagesFragment.this.update(getResources().getString(R.string.rewinding), null, null, null);
            }

            @Override
            public State onNewSessionCreated() {
                //start a new session.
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
                //shouldn't get here, but stay here
                return this;
            }

            @Override
            public State onAudioSnapshotFinish() {
                return new IdleSessionState();
            }

            @Override
            public State inCall(Call call) {
                return new InCallInSessionState(call);
            }

            @Override
            public State outOfCall() {
                return this;
            }

            @Override
            public State clearStatic() {
                SnapshotMessagesFragment.this.clear();
                return new IdleSessionState();
            }

            @Override
            public State onTempTextTimeElapsed() {
                //we'd only be here if an invalid temp text transition occurred.
                //stay here in this state.
                //TODO should we log??
                return this;
            }
        }

        /**
         * A state that shows temporary text until its timer elapses.
         */
        private abstract class TempTextState extends State {
            /**
             * The state shown once the timer expires. In-call and out-of-call events rewrite it in
             * place while the temporary text stays up.
             */
            private State nextState;
            private final Timer timer;

            /**
             * fullDuration is in milliseconds and starts counting immediately.
             */
            TempTextState(State nextState, long fullDuration) {
                this.nextState = nextState;

                //set a timer to execute the transition to the next state.
                this.timer = new Timer();
                // java.util.Timer runs the task on its own background thread, one per state
                // instance. The countdown starts when the state is constructed, not when it
                // becomes current.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TextStateMachine.this.onTempTextTimeElapsed();
                    }
                }, fullDuration);
            }

            /**
             * @return a new CapturingState, stopping the timer.
             */
            @Override
            public final State onAudioSnapshotCapturing() {
                return onExit(new CapturingState());
            }

            /**
             * @return a new RewindingState, stopping the timer.
             */
            @Override
            public final State onAudioSnapshotRewinding() {
                return onExit(new RewindingState());
            }

            /**
             * @return the result of nextState.onAudioSnapshotFinish();
             */
            @Override
            public final State onAudioSnapshotFinish() {
                return onExit(nextState.onAudioSnapshotFinish());
            }

            /**
             * @return the next state, regardless.
             */
            @Override
            public final State onTempTextTimeElapsed() {
                return onExit(onTempTextTimeElapsedInTempTextState());
            }

            /**
             * Called when the temporary text time has elapsed, before transitioning to the next state.
             * @return the next state. Defaults to the next state.
             */
             State onTempTextTimeElapsedInTempTextState() {
                return nextState;
            }

            /**
             * @return the result of nextState.onNewSessionCreated();
             */
            @Override
            public final State onNewSessionCreated() {
                return onExit(nextState.onNewSessionCreated());
            }

            /**
             * @return the result of nextState.onCurrentSessionStopped(sessionStopped);
             */
            @Override
            public final State onCurrentSessionStopped(Session sessionStopped) {
                return onExit(nextState.onCurrentSessionStopped(sessionStopped));
            }

            /**
             * @return the NewTagsState configured with this message.
             */
            @Override
            public final State onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
                // Wraps nextState rather than this, so a tag change during a temporary message
                // replaces that message instead of queuing behind it. The machine still returns to
                // the same underlying state afterwards.
                return onExit(new NewTagsState(nextState, tagsAdded, tagsRemoved));
            }

            /**
             * Updates the underlying next state.
             * @return this.
             */
            @Override
            public final State inCall(Call call) {
                //don't restart the timers, just update the underlying next state.
                nextState = nextState.inCall(call);
                // Returning this means the machine sees no transition and does not redraw. The
                // temporary text stays up, and the call change shows only when the timer hands
                // over to the updated next state.
                return this;
            }

            /**
             * Updates the underlying next state.
             * @return this.
             */
            @Override
            public final State outOfCall() {
                //don't restart the timers, just update the underlying next state.
                nextState = nextState.outOfCall();
                return this;
            }

            /**
             * @return nextState.clearStatic().
             */
            @Override
            public State clearStatic() {
                return onExit(nextState.clearStatic());
            }

            private State onExit(State next) {
                // The timer keeps running through self-transitions and is cancelled only once a
                // different state is returned. Events that keep this state therefore neither
                // extend nor restart the countdown.
                if (next != this) {
                    timer.cancel();
                }
                return next;
            }
        }

        /**
         * A temporary text state that knows that it was appended to a call.
         */
        private abstract class CallTempTextState extends State {
            /**
             * Same timer-driven temporary text as TempTextState, but it remembers the call so
             * capture, rewind, session and tag events lead back to in-call states for that call.
             */
            private Call call;
            private State nextState;
            private final Timer timer;

            /**
             * @param nextState the state to move to when the timer elapses.
             * @param fullDuration how long the text is shown, in milliseconds.
             * @param call the current call.
             */
            CallTempTextState(State nextState, long fullDuration, Call call) {
                this.nextState = nextState;
                this.call = call;
                //set a timer to execute the transition to the next state.
                this.timer = new Timer();
                // Same timer arrangement as TempTextState: the countdown starts at construction
                // and the task runs off the UI thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TextStateMachine.this.onTempTextTimeElapsed();
                    }
                }, fullDuration);
            }

            /**
             * @return a CapturingCallMessage for this call.
             */
            @Override
            public final State onAudioSnapshotCapturing() {
                //if the capturing event happens, restart the capturing text.
                return onExit(new CapturingCallMessage(new InCallInSessionState(call), call));
            }

            /**
             * @return a RewindingCallState for this call.
             */
            @Override
            public final State onAudioSnapshotRewinding() {
                return onExit(new RewindingCallState(call));
            }

            /**
             * @return InCallInSessionState for this call.
             */
            @Override
            public final State onAudioSnapshotFinish() {
                //when finished, just = InCallInSessionState.
                //we shouldn't get to this state, but we could, so transition to desired behavior.
                return new InCallInSessionState(call);
            }

            /**
             * @return the result of onTempTextTimeElapsedInTempTextState()
             */
            @Override
            public final State onTempTextTimeElapsed() {
                return onExit(onTempTextTimeElapsedInTempTextState());
            }

            /**
             * Use this like you would onTempTextTimeElapsed.
             * @return the next state by default
             */
            protected State onTempTextTimeElapsedInTempTextState() {
                return nextState;
            }

            /**
             * @return new InCallInSessionState
             */
            @Override
            public final State onNewSessionCreated() {
                //if a new session is created, we no longer want to show the "Session Ended" message.
                return onExit(new InCallInSessionState(call));
            }

            /**
             * @return a SessionStopCallMessage for this call.
             */
            @Override
            public final State onCurrentSessionStopped(Session stoppedSession) {
                //stop the timers and transition to new state.
                return onExit(new SessionStopCallMessage(new InCallOutOfSessionState(call), call, stoppedSession));
            }

            /**
             * @return a NewTagsCallState that keeps track of the call.
             */
            @Override
            public final State onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
                // As in TempTextState, the tag message wraps nextState so messages do not stack.
                // The call is carried along so later capture, rewind and session events still
                // resolve to this call.
                return onExit(new NewTagsCallState(nextState, tagsAdded, tagsRemoved, call));
            }

            /**
             * Updates the underlying next state.
             * @return this.
             */
            @Override
            public final State inCall(Call call) {
                nextState = nextState.inCall(call);
                return this;
            }

            /**
             * @return the next state after it handled the end of the call.
             */
            @Override
            public final State outOfCall() {
                // Unlike TempTextState.outOfCall, this leaves the temporary text at once and
                // returns the updated next state. The timer is not cancelled here, so when it
                // fires, the state current at that moment receives onTempTextTimeElapsed; the
                // non-temporary states answer that by staying put.
                return nextState = nextState.outOfCall();
            }

            @Override
            public State clearStatic() {
                return onExit(nextState.clearStatic());
            }

            private State onExit(State next) {
                if (next != this) {
                    if (timer != null) {
                        timer.cancel();
                    }
                }

                return next;
            }
        }

        private class NewSessionState extends TempTextState {
            NewSessionState(State nextState) {
                super(nextState, DURATION_TEMP_TEXT);
            }

            @Override
            public void updateDisplay() {
                SnapshotMessagesFragment.this.update(getResources().getString(R.string.session_started), null, null, null);

                //show the session start dialog if appropriate
                showSessionStartDialogIfAppropriate();
            }
        }

        private class StoppedSessionState extends TempTextState {
            private final Session stoppedSession;
            private Boolean isSessionEmpty = null;
            StoppedSessionState(State nextState, Session stoppedSession) {
                super(nextState, DURATION_TEMP_TEXT);
                this.stoppedSession = stoppedSession;
            }

            /**
             * @return true if the stopped session was empty.
             */
            private boolean isSessionEmpty() {
                // Looked up once and cached, so repeated redraws of this state show the same
                // message without another lookup.
                if (isSessionEmpty == null) {
                    isSessionEmpty = stoppedSession.isEmpty(getActivity());
                }
                return isSessionEmpty;
            }

            @Override
            public void updateDisplay() {
                String sessionStoppedMessage;
                // An empty session shows the ended message; a non-empty one shows the saved
                // message.
                if (isSessionEmpty()) {
                    sessionStoppedMessage = getResources().getString(R.string.session_ended);
                } else {
                    sessionStoppedMessage = getResources().getString(R.string.session_saved);
                }
                SnapshotMessagesFragment.this.update(sessionStoppedMessage, null, null, null);
            }
        }

        /**
         * A temporary state that shows the tags that were added or removed.
         */
        private class NewTagsState extends TempTextState {
            private final String[] tagsAdded;
            private final String[] tagsRemoved;

            NewTagsState(State nextState, String[] tagsAdded, String[] tagsRemoved) {
                // The display time grows with the number of changed tags and levels off below 7500
                // ms. With n = added + removed it is (n * 7500 + 1500) / (n + 5) in whole
                // milliseconds: n = 0 gives 300, n = 1 gives 1500, n = 2 gives 2357 and n = 10
                // gives 5100. Both arrays must be non-null, because their lengths are read before
                // anything else.
                super(nextState, ((tagsRemoved.length + tagsAdded.length) * 2500L * 3 + DURATION_TEMP_TEXT) / (tagsRemoved.length + tagsAdded.length + 5));
                this.tagsAdded = tagsAdded;
                this.tagsRemoved = tagsRemoved;
            }

            @Override
            public void updateDisplay() {
                //build a list of added tags and removed tags.
                StringBuilder addedBuilder = new StringBuilder();
                // Joins all tags with ", ". For example, {a, b, c} gives "a, b, c", and an empty
                // array gives an empty string.
                if (tagsAdded.length > 0) {
                    addedBuilder.append(tagsAdded[0]);
                }
                for (int i = 1; i < tagsAdded.length; i++) {
                    addedBuilder.append(", ");
                    addedBuilder.append(tagsAdded[i]);
                }
                StringBuilder removedBuilder = new StringBuilder();
                if (tagsRemoved.length > 0) {
                    removedBuilder.append(tagsRemoved[0]);
                }
                for (int i = 1; i < tagsRemoved.length; i++) {
                    removedBuilder.append(", ");
                    removedBuilder.append(tagsRemoved[i]);
                }
                if (tagsAdded.length > 0) {
                    if (tagsRemoved.length > 0) {
                        //we added and removed some
                        Resources res = getResources();
                        StringBuilder subtitleBuilder = new StringBuilder();
                        // With both kinds of change, only the first tag of each is named and "..."
                        // marks more. For example, added {a, b} and removed {c} give the added
                        // label, a space, "a...", then ", ", the removed label and "c".
                        subtitleBuilder.append(res.getString(R.string.tags_added_label)).append(" ").append(tagsAdded[0]);
                        if (tagsAdded.length > 1) {
                            subtitleBuilder.append("...");
                        }
                        subtitleBuilder.append(", ").append(res.getString(R.string.tags_removed_label)).append(tagsRemoved[0]);
                        if (tagsRemoved.length > 1) {
                            subtitleBuilder.append("...");
                        }
                        SnapshotMessagesFragment.this.update(res.getString(R.string.tags_changed), subtitleBuilder.toString(), null, null);
                    } else if (tagsAdded.length > 1) {
                        // The multiple-tags string is formatted with the tag count, and the joined
                        // list goes on the subheader.
                        SnapshotMessagesFragment.this.update(String.format(getResources().getString(R.string.tags_added_multiple), tagsAdded.length), addedBuilder.toString(), null, null);
                    } else {
                        SnapshotMessagesFragment.this.update(getResources().getString(R.string.tags_added_single), addedBuilder.toString(), null, null);
                    }
                } else if (tagsRemoved.length > 0) {
                    if (tagsRemoved.length > 1) {
                        SnapshotMessagesFragment.this.update(String.format(getResources().getString(R.string.tags_removed_multiple), tagsRemoved.length), removedBuilder.toString(), null, null);
                    } else {
                        SnapshotMessagesFragment.this.update(getResources().getString(R.string.tags_removed_single), removedBuilder.toString(), null, null);
                    }
                } else {
                    //no tags? shouldn't get here, but just in case...
                    SnapshotMessagesFragment.this.update(getResources().getString(R.string.tags_changed), "", null, null);
                }
            }
        }

        class NewSessionStateInCall extends CallTempTextState {
            NewSessionStateInCall(State nextState, Call call) {
                super(nextState, DURATION_TEMP_TEXT, call);
            }

            @Override
            public State onTempTextTimeElapsedInTempTextState() {
                return super.onTempTextTimeElapsedInTempTextState();
            }

            @Override
            public void updateDisplay() {
                SnapshotMessagesFragment.this.update(getResources().getString(R.string.session_started), null, null, null);

                //show the session start dialog if appropriate
                showSessionStartDialogIfAppropriate();
            }
        }

        class SessionStopCallMessage extends CallTempTextState {
            private final Session stoppedSession;
            private Boolean isSessionEmpty = null;
            SessionStopCallMessage(State nextState, Call call, Session stoppedSession) {
                super(nextState, DURATION_TEMP_TEXT, call);
                this.stoppedSession = stoppedSession;
            }

            /**
             * @return true if the stopped session was empty.
             */
            private boolean isSessionEmpty() {
                // Cached as in StoppedSessionState.
                if (isSessionEmpty == null) {
                    isSessionEmpty = stoppedSession.isEmpty(getActivity());
                }
                return isSessionEmpty;
            }

            @Override
            public void updateDisplay() {
                String sessionStoppedMessage;
                if (isSessionEmpty()) {
                    sessionStoppedMessage = getResources().getString(R.string.session_ended);
                } else {
                    sessionStoppedMessage = getResources().getString(R.string.session_saved);
                }
                SnapshotMessagesFragment.this.update(sessionStoppedMessage, null, null, null);
            }
        }

        private class CapturingCallMessage extends CallTempTextState {
            CapturingCallMessage(State previousState, Call call) {
                // In a call, the capture message stays for 3000 ms, twice the usual 1500 ms.
                super(previousState, 3000, call);
            }

            @Override
            public void updateDisplay() {
                SnapshotMessagesFragment.this.update(getResources().getString(R.string.capturing), null, null, null);
            }
        }

        private class NewTagsCallState extends CallTempTextState {
            private final String[] tagsAdded;
            private final String[] tagsRemoved;
            NewTagsCallState(State nextState, String[] tagsAdded, String[] tagsRemoved, Call call) {
                // Same duration rule as NewTagsState: one changed tag shows for 1500 ms, two for
                // 2357 ms, and the time approaches 7500 ms as the count grows.
                super(nextState, ((tagsRemoved.length + tagsAdded.length) * 2500L * 3 + DURATION_TEMP_TEXT) / (tagsRemoved.length + tagsAdded.length + 5), call);
                this.tagsAdded = tagsAdded;
                this.tagsRemoved = tagsRemoved;
            }

            @Override
            public void updateDisplay() {
                //build a list of added tags and removed tags.
                StringBuilder addedBuilder = new StringBuilder();
                if (tagsAdded.length > 0) {
                    addedBuilder.append(tagsAdded[0]);
                }
                for (int i = 1; i < tagsAdded.length; i++) {
                    addedBuilder.append(", ");
                    addedBuilder.append(tagsAdded[i]);
                }
                StringBuilder removedBuilder = new StringBuilder();
                if (tagsRemoved.length > 0) {
                    removedBuilder.append(tagsRemoved[0]);
                }
                for (int i = 1; i < tagsRemoved.length; i++) {
                    removedBuilder.append(", ");
                    removedBuilder.append(tagsRemoved[i]);
                }
                if (tagsAdded.length > 0) {
                    if (tagsRemoved.length > 0) {
                        //we added and removed some
                        Resources res = getResources();
                        StringBuilder subtitleBuilder = new StringBuilder();
                        // Same subtitle rule as NewTagsState: the first added and first removed
                        // tag, each followed by "..." when there are more.
                        subtitleBuilder.append(res.getString(R.string.tags_added_label)).append(" ").append(tagsAdded[0]);
                        if (tagsAdded.length > 1) {
                            subtitleBuilder.append("...");
                        }
                        subtitleBuilder.append(", ").append(res.getString(R.string.tags_removed_label)).append(tagsRemoved[0]);
                        if (tagsRemoved.length > 1) {
                            subtitleBuilder.append("...");
                        }
                        SnapshotMessagesFragment.this.update(res.getString(R.string.tags_changed), subtitleBuilder.toString(), null, null);
                    } else if (tagsAdded.length > 1) {
                        SnapshotMessagesFragment.this.update(String.format(getResources().getString(R.string.tags_added_multiple), tagsAdded.length), addedBuilder.toString(), null, null);
                    } else {
                        SnapshotMessagesFragment.this.update(getResources().getString(R.string.tags_added_single), addedBuilder.toString(), null, null);
                    }
                } else if (tagsRemoved.length > 0) {
                    if (tagsRemoved.length > 1) {
                        SnapshotMessagesFragment.this.update(String.format(getResources().getString(R.string.tags_removed_multiple), tagsRemoved.length), removedBuilder.toString(), null, null);
                    } else {
                        SnapshotMessagesFragment.this.update(getResources().getString(R.string.tags_removed_single), removedBuilder.toString(), null, null);
                    }
                } else {
                    //no tags? shouldn't get here, but just in case...
                    SnapshotMessagesFragment.this.update(getResources().getString(R.string.tags_changed), "", null, null);
                }
            }
        }

        /**
         * An abstract state for use when in a call.
         */
        private abstract class InCallState extends State {

            /**
             * The call is kept so the displayed number and every later in-call state refer to the
             * same call.
             */
            private final Call call;
            InCallState(Call call) {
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
            public void updateDisplay() {
                //Show the current number.
                update(null, null, null, call);
            }

            @Override
            public State onNewSessionCreated() {
                return new NewSessionStateInCall(new InCallInSessionState(call), call);
            }

            /**
             * Final so every in-call state ends a session the same way: a session-stopped message,
             * then the out-of-session call view for the same call.
             */
            @Override
            public final State onCurrentSessionStopped(Session sessionStopped) {
                return new SessionStopCallMessage(new InCallOutOfSessionState(call), call, sessionStopped);
            }

            @Override
            public State outOfCall() {
                // Ending the call returns to the idle view; InCallOutOfSessionState overrides this
                // to return to the welcome view.
                return new IdleSessionState();
            }

            protected Call getCall() {
                return call;
            }

            @Override
            public State clearStatic() {
                // Clearing has no effect while a call is shown.
                return this;
            }

            @Override
            public State inCall(Call call) {
                // A further call report while a call is already shown is ignored. The first call
                // stays displayed until outOfCall.
                return this;
            }

            @Override
            public State onTempTextTimeElapsed() {
                //stay here, we shouldn't be called in this state.
                return this;
            }
        }

        private class RewindingCallState extends State {
            /**
             * While rewinding in a call, session start, finish, repeated rewinds, further calls,
             * clears and timer events are all ignored. Only a capture, a session stop or the end
             * of the call leaves this state.
             */
            private Call call;

            RewindingCallState(Call call) {
                this.call = call;
            }

            @Override
            public void updateDisplay() {
                SnapshotMessagesFragment.this.update(getResources().getString(R.string.rewinding), null, null, null);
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
            public State onTempTextTimeElapsed() {
                return this;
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
            public State inCall(Call call) {
                return this;
            }

            @Override
            public State outOfCall() {
                return new IdleSessionState();
            }

            @Override
            public State clearStatic() {
                return this;
            }
        }

        /**
         * A state for showing the call stuff while in a session.
         */
        private class InCallInSessionState extends InCallState {
            InCallInSessionState(Call call) {
                super(call);
            }

            @Override
            public State outOfCall() {
                return new IdleSessionState();
            }

            @Override
            public State onAudioSnapshotCapturing() {
                // Passing this means the capture message returns to this very state, with its
                // call, when its timer expires.
                return new CapturingCallMessage(this, getCall());
            }
        }

        /**
         * A state for showing the call stuff after a session has completed.
         */
        private class InCallOutOfSessionState extends InCallState {
            InCallOutOfSessionState(Call call) {
                super(call);
            }

            @Override
            public State outOfCall() {
                // A call that ends after its session stopped returns to the welcome view; the
                // in-session variant returns to the idle view instead.
                return new WelcomeState();
            }

            @Override
            public State onAudioSnapshotCapturing() {
                //not good. Something happened.
                Log.w(LOG_TAG, "onAudioSnaphsotCapturing called in InCallOutOfSessionState.");
                // A capture start without a session keeps the call view unchanged.
                return this;
            }
        }

        /**
         * Creates a new state machine.
         */
        TextStateMachine() {
        }

        // Event methods.
        //TODO should this be synchronized? The following methods are in response to an event/call.

        /**
         * Call to update the display. Updates the display according to our current state.
         */
        synchronized void updateDisplay() {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "textStateMachine.updateDisplay(), state: " + state.getClass().getSimpleName());
            }
            //defer to the current state to update the UI.
            state.updateDisplay();
        }

        /**
         * Each event method follows the same pattern: ask the current state for its successor, log
         * the transition, and redraw only if a different state came back.
         */
        synchronized void onAudioSnapshotCapturing() {
            State oldState = state;
            state = state.onAudioSnapshotCapturing();

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onAudioSnapshotStarted: [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
            }
            if (state != oldState) {
                updateDisplay();
            }

        }

        synchronized void onAudioSnapshotRewinding() {
            State oldState = state;
            state = state.onAudioSnapshotRewinding();

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onAudioSnapshotRewinding: [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
            }
            if (state != oldState) {
                updateDisplay();
            }
        }

        synchronized void onAudioSnapshotFinish() {
            State oldState = state;
            state = state.onAudioSnapshotFinish();

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onAudioSnapshotFinish: [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
            }
            if (state != oldState) {
                updateDisplay();
            }
        }

        synchronized void onNewSessionCreated() {
            State oldState = state;
            state = state.onNewSessionCreated();

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onNewSessionCreated: [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
            }
            if (state != oldState) {
                updateDisplay();
            }
        }

        synchronized void onCurrentSessionStopped(Session session) {
            State oldState = state;
            state = state.onCurrentSessionStopped(session);

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onCurrentSessionStopped: [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
            }
            if (state != oldState) {
                updateDisplay();
            }
        }

        synchronized void onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
            State oldState = state;
            state = state.onTagsChanged(tagsAdded, tagsRemoved);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onTagsChanged: [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
            }
            if (state != oldState) {
                updateDisplay();
            }
        }

        synchronized void inCall(Call call) {
            State oldState = state;
            state = state.inCall(call);

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "inCall(" + call + "): [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
            }
            if (state != oldState) {
                updateDisplay();
            }
        }

        synchronized void outOfCall() {
            State oldState = state;
            state = state.outOfCall();

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "outOfCall(): [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
            }
            if (state != oldState) {
                updateDisplay();
            }
        }

        synchronized void clearStatic() {
            State oldState = state;
            state = state.clearStatic();

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "clearStatic(): [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
            }
            if (state != oldState) {
                updateDisplay();
            }
        }

        /**
         * Called when it's time to elapse the middle temporary text state.
         */
        private void onTempTextTimeElapsed() {
            // The timer thread must not touch views, so the transition is posted to the UI thread.
            // If the fragment has no activity when the timer fires, the event is dropped and the
            // temporary state stays current until another event moves it.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onTempTextTimeElapsedInUiThread();
                    }
                });
            }
        }

        /**
         * Synchronized on the machine like the other event methods, so a timer expiry cannot
         * interleave with a broadcast or service event changing the state.
         */
        private synchronized void onTempTextTimeElapsedInUiThread() {
            State oldState = state;
            //ask our current state to elapse, and update state if appropriate.
            state = state.onTempTextTimeElapsed();

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onTempTextTimeElapsedInUiThread: [" + oldState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
            }
            if (state != oldState) {
                updateDisplay();
            }
        }
    }
}
