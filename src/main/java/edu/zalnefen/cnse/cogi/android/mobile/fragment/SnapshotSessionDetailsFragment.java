package edu.zalnefen.cnse.cogi.android.mobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays details about the current session, such as the session name
 * that the user set and the duration of the session.
 */
public class SnapshotSessionDetailsFragment extends Fragment
        implements CogiServiceProxy.Listener, CogiServiceProxy.OnSessionChangeListener {

    /** Logging. */
    public static final String LOG_TAG = "SessionDetailsFrag";

    /** The duration to wait before persisting the session name. */
    private static final int DELAY_PERSIST_NAME = 2000; // 2 seconds.

    /** The fragment containing the session timer info. */
    private TimerFragment sessionTimerFragment;
    /** The view that will show the session title. */
    private EditText sessionName;
    /** The manager of the session timer display updates. */
    private final SessionTimerManager sessionTimerManager =
            new SessionTimerManager();
    /** The view switcher for session and no-session pages. */
    private ViewSwitcher viewSwitcher;
    /** The Cogi service client. */
    private final CogiServiceProxy cogiService = new CogiServiceProxy();
    /** Handler for delayed persistence of session name. */
    private android.os.Handler persistNameHandler;
    /** The current session name that is in the database. */
    private String persistedSessionName;

    /**
     * Called when the framework calls the fragment to create its view.
     * This will inflate the layout, set up the session start display,
     * and update it on service connect.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater,
            final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_snapshot_session_details, null);
        // The timer is a child fragment declared in this layout, so it is found through the child
        // fragment manager after inflation. The code below allows it to be null.
        sessionTimerFragment =
                (TimerFragment) getChildFragmentManager().findFragmentById(R.id.sessionTimer);
        sessionName = (EditText)view.findViewById(R.id.sessionName);

        TextView welcomeText = (TextView) view.findViewById(R.id.welcome_text);
        if (CogiPreferences.Demo.DemoMode.get(getActivity())) {
            welcomeText.setText(getResources().getString(R.string.snapshot_welcome_message_demo));
        } else if (PhoneNumber.isLocalPhoneDomestic(getActivity(), "us")){
            welcomeText.setText(getResources().getString(R.string.snapshot_welcome_message_demo));
        } else {
            welcomeText.setText(getResources().getString(R.string.snapshot_welcome_message));
        }

        viewSwitcher = (ViewSwitcher)view.findViewById(R.id.switcher);
        // Enter saves the name right away instead of waiting for the delayed save.
        sessionName.setOnKeyListener(new View.OnKeyListener(){
            /** If Enter/Done is pressed, clear focus on the field. */
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles each Enter press once, not on both key down and
                // key up.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_ENTER){
                        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "on enter key");
                    sessionName.clearFocus();
                    // If this save succeeds, any delayed save still pending will find the name
                    // unchanged and do nothing.
                    persistSessionNameIfChanged();
                    // hide soft keyboard
                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sessionName.getWindowToken(), 0);
                }
                // Returning false lets the EditText still handle the key itself.
                return false;
            }
        });
        // On any changes to the session name, start a timer to persist it to the database.
        sessionName.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "afterTextChanged");
                // If the handler isn't instantiated, instantiate it.
                if (persistNameHandler == null) {
                    // The handler is created lazily from this callback, which runs on the UI
                    // thread, so the delayed save also runs on the UI thread.
                    persistNameHandler = new Handler();
                }
                // Dropping the pending save restarts the 2 second wait. A burst of typing
                // therefore leads to one save, 2 seconds after the last keystroke. Text set by
                // updateSessionName also lands here, and that save then finds the name unchanged.
                persistNameHandler.removeCallbacksAndMessages(null);
                persistNameHandler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        persistSessionNameIfChanged();
                    }
                }, DELAY_PERSIST_NAME);
            } });
        return view;
    }

    /**
     * Register this fragment as a listener on the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The listeners are set before onResume binds, so the first connect callback reaches this
        // fragment.
        cogiService.setListener(this);
        cogiService.setOnSessionChangeListener(this);
    }

    /**
     * On resume of the fragment, bind to the service and start
     * the session timer updates.
     */
    @Override
    public void onResume(){
        super.onResume();
        cogiService.bind(getActivity());
        sessionTimerManager.startUpdateTimer();
    }

    /**
     * Persist any pending name change and disconnect from the service.
     */
    @Override
    public void onPause(){
        super.onPause();

        // A handler exists only if the text changed since the view was created or since the last
        // pause. Its pending save is cancelled and run now, while the service is still bound.
        if (persistNameHandler != null){
            persistNameHandler.removeCallbacksAndMessages(null);
            // Set to null so the next edit creates a fresh handler, and the next pause can tell
            // whether an edit happened.
            persistNameHandler = null;
            persistSessionNameIfChanged();
        }
        // Forgetting the stored name makes the next updateSessionName rewrite the field, because
        // no title equals null.
        persistedSessionName = null;
        sessionTimerManager.stopUpdateTimer();
        // Unbinding comes last so the service is still connected for the save above.
        cogiService.unbind(getActivity());
    }

    /**
     * Child 0 is the in-session page and child 1 is the no-session page. On a RemoteException the
     * switcher keeps its current page and only the name field is hidden.
     */
    public void updateViewSwitcher() {
        try {
            Session curSession = cogiService.getCurrentSession();
            if (curSession != null){
                // There is a current session, show the first view.
                viewSwitcher.setDisplayedChild(0);
            } else {
                // There is no current session, show the second view
                viewSwitcher.setDisplayedChild(1);
            }
        } catch (RemoteException e){
            Log.w(LOG_TAG, "Couldn't get current session.", e);
            sessionName.setVisibility(View.INVISIBLE);
        }
    }

    public void updateSessionName(Session session){
        if (session != null){
            // Display the session name if it exists.
            String newPersistedSessionName = session.getTitle(getActivity());
            // The field is rewritten only when the stored title differs from the last known one. A
            // stored title that has not changed never overwrites text the user is still editing.
            if (!newPersistedSessionName.equals(persistedSessionName)) {
                // The session name has changed, update the display.
                persistedSessionName = newPersistedSessionName;
                sessionName.setText(persistedSessionName);
            }
            sessionName.setVisibility(View.VISIBLE);
            if (sessionTimerFragment != null){
                sessionTimerFragment.getView().setVisibility(View.VISIBLE);
            } else { Log.w(LOG_TAG, "sessionTimerFragment is null in updateSessionName.  should set to visible"); }
        } else {
            sessionName.setVisibility(View.INVISIBLE);
            if (sessionTimerFragment != null){
                sessionTimerFragment.getView().setVisibility(View.INVISIBLE);
            } else { Log.w(LOG_TAG, "sessionTimerFragment is null in updateSessionName.  should set to invisible"); }
        }
    }

    private void updateSessionName() {
        try {
            Session curSession = cogiService.getCurrentSession();
            updateSessionName(curSession);
        } catch (RemoteException e){
            Log.w(LOG_TAG, "Couldn't get current session.", e);
            sessionName.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Persist the contents of the session name if it has changed.
     */
    void persistSessionNameIfChanged(){
        // This is null until onCreateView has run.
        if (sessionName != null){
            String viewText = sessionName.getText().toString();
            // A null stored name counts as changed, so the field is saved even when the stored
            // title is unknown.
            if (persistedSessionName == null
                        || !persistedSessionName.equals(viewText)) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "persistSessionNameIfChanged(), change to '" + viewText + "'");

                // When the service is not connected nothing is saved and persistedSessionName
                // keeps its old value, so a later call tries again.
                if (cogiService.isConnected()) {
                    try {
                        Session curSession = cogiService.getCurrentSession();
                        if (curSession != null) {
                            if (curSession.setAndSaveTitle(viewText, getActivity())){
                                // This is updated only after a successful save, so a failed save
                                // is retried on the next call.
                                persistedSessionName = viewText;
                            } else {
                                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) Log.w(LOG_TAG, "Failed to update the title for a session.");
                            }
                        } else {
                            // There is no current session, so skip updating the title.
                            if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) Log.w(LOG_TAG, "There is no current session for which to update the title.");
                        }
                    } catch (RemoteException e){
                        Log.w(LOG_TAG, "Failed to retrieve current session to update the name.", e);
                    }

                } else { if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "Won't persist session title because the service is not connected."); }
            } else {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG,
                        "persistSessionNameIfChanged(), not changed from " + (persistedSessionName == null ? "null" : "'" + persistedSessionName + "'"));
            }
        }
    }

    /**
     * Update the session timer according to whether or not a session is in progress.
     * @param animate True to animate the clock, false otherwise.
     */
    private void updateSessionCounter(boolean animate){
        try {
            // Show the session stats
            Session currentSession = cogiService.getCurrentSession();
            if (currentSession != null) {
                // Calculate the number of seconds that the session has been in progress.
                long sessionDurationSeconds = (System.currentTimeMillis() - currentSession.getStartTime())/1000;
                // Set the meter to the session's duration.
                sessionTimerManager.updateTime(sessionDurationSeconds, animate);
            } else {
                // There is no current session, so clear the meter for the next session.
                sessionTimerManager.updateTime(0, false);
            }

        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Couldn't get current session to update session counter.");
            // -1 is passed here, which is distinct from the 0 used when there is no session.
            sessionTimerManager.updateTime(-1, false);
        }
    }

    /**
     * On connect status.
     */
    @Override
    public void onCogiServiceConnected(){
        updateViewSwitcher();
        updateSessionName();
    }

    /**
     * On disconnect status.
     */
    @Override
    public void onCogiServiceDisconnected(){

    }

    /**
     * When the session changes, this gets called.
     */
    @Override
    public void onSessionChange(Session session, Context context) {
        updateViewSwitcher();
        updateSessionName();
        // Only session changes animate the clock; the periodic ticks pass false.
        updateSessionCounter(true);
    }

    /**
     * Used for updating the session timer read out from a timer task.
     */
    private class SessionTimerManager {

        public static final long UPDATE_INTERVAL = 1000;
        private Timer sessionTimer;

        /**
         * Updates the session timer display.
         * @param dur
         * @param animate
         */
        public void updateTime(long dur, boolean animate){
            if (sessionTimerFragment != null){
                sessionTimerFragment.update(dur, animate);
            }
        }

        /**
         * Any earlier timer is cancelled first, so repeated resumes never leave two timers
         * running. A cancelled Timer cannot schedule again, so a new one is created each time.
         */
        public synchronized void startUpdateTimer(){
            if (sessionTimer != null)
                sessionTimer.cancel();
            sessionTimer = new Timer();
            // The first tick lands 250 ms past the next whole second, then every second after. For
            // example, at x.300 s the delay is 1250 - 300 = 950 ms, so ticks fire at each x.250.
            // The delay always falls between 251 and 1250 ms.
            sessionTimer.scheduleAtFixedRate(
                    new TimerTask(){

                        @Override
                        public void run() {

                            updateSessionCounter(false);
                        } },
                        (UPDATE_INTERVAL + 250) - System.currentTimeMillis()%UPDATE_INTERVAL,
                        UPDATE_INTERVAL);
        }

        public synchronized void stopUpdateTimer(){
            if (sessionTimer != null){
                sessionTimer.purge(); // remove cancelled tasks from the queue.
                sessionTimer.cancel();
                // Setting this to null lets stop run twice safely and makes start always build a
                // new timer.
                sessionTimer = null;
            }
        }
    }
}
