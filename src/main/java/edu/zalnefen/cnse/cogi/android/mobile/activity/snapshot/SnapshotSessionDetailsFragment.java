package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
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

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.DemoPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.TimerFragment;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays an appropriate view for when a Cogi session is in progress.
 *
 */
public class SnapshotSessionDetailsFragment extends Fragment
    implements CogiServiceProxy.Listener, CogiServiceProxy.OnSessionChangeListener {
    public static final String LOG_TAG = "SessionDetailsFrag";

    // Delays persisting the session name while it's changed in case the user wants to make further changes.
    private static final int DELAY_PERSIST_NAME = 2000;

    private final SessionTimerManager sessionTimerManager = new SessionTimerManager();
    private final CogiServiceProxy cogiService = new CogiServiceProxy();

    private ViewSwitcher viewSwitcher;  // Handles swapping between 2 views.
    private EditText sessionName;

    private TimerFragment sessionTimerFragment;

    private String persistedSessionName;
    private Handler persistNameHandler;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View fragmentView = inflater.inflate(R.layout.fragment_snapshot_session_details, container, false);

        // Get the timer fragment.
        sessionTimerFragment = (TimerFragment) getChildFragmentManager().findFragmentById(R.id.sessionTimer);

        // Inflate the Session Name field.
        sessionName = (EditText)fragmentView.findViewById(R.id.sessionName);

        // Inflate the Welcome text field.
        TextView welcomeText = (TextView)fragmentView.findViewById(R.id.welcome_text);

        // Display the proper welcome message based on the user's geographic area.
        if(DemoPreferences.DemoMode.get(getActivity())) {
            welcomeText.setText(getResources().getString(R.string.snapshot_welcome_message_demo));
        } else if (PhoneNumber.isLocalPhoneDomestic(getActivity(), "us")) {
            welcomeText.setText(getResources().getString(R.string.snapshot_welcome_message_demo));
        } else {
            welcomeText.setText(getResources().getString(R.string.snapshot_welcome_message));
        }

        // Get the view switcher.
        viewSwitcher = (ViewSwitcher) fragmentView.findViewById(R.id.switcher);


        // Set up the key listener such that pressing "enter" will store the session name
        // and also hide the onscreen keyboard.
        sessionName.setOnKeyListener(new EditText.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event){
                // Both key-down and key-up arrive for Enter. Acting only on ACTION_UP handles each
                // press once.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "on enter key");
                    }
                    // Clear the session name focus.
                    sessionName.clearFocus();

                    // Persist the session name.
                    persistSessionNameIfChanged();

                    // Hide the keyboard.
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(sessionName.getWindowToken(), 0);

                }
                // Returning false leaves the event unconsumed, so the EditText still gets the
                // Enter key.
                return false;
            }
        });


        // Handle the session name change event.
        sessionName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "afterTextChanged");
                }
                // Created lazily on the first edit and dropped in onPause. TextWatcher callbacks
                // run on the UI thread, so the handler posts to the main looper.
                if (persistNameHandler == null) {
                    persistNameHandler = new Handler();
                }

                // Each edit cancels the pending save and restarts the 2000 ms wait, so a burst of
                // typing leads to one save after the last keystroke. The analytics event fires
                // with each debounced save attempt, whether or not the name actually changed.
                persistNameHandler.removeCallbacksAndMessages(null);
                persistNameHandler.postDelayed(
                        new Runnable() {
                            public void run() {
                                persistSessionNameIfChanged();
                                FirebaseAnalyticsWrapper.sendTrackerWithoutLabel(getActivity(),
                                        FirebaseAnalyticsWrapper.AnalyticsCategory.SESSION,
                                    FirebaseAnalyticsWrapper.AnalyticsAction.CHANGE_SESSION_TITLE);
                            }
                        },
                        DELAY_PERSIST_NAME);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        return fragmentView;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are registered here, before onResume binds, so the first connection callback
        // has somewhere to go.
        cogiService.setListener(this);
        cogiService.setOnSessionChangeListener(this);
    }

    public void onResume() {
        super.onResume();
        cogiService.bind(getActivity());
        sessionTimerManager.startUpdateTimer();
    }

    public void onPause() {
        super.onPause();

        // A handler exists only if the name was edited since the last resume. A debounced save
        // still waiting is dropped and done at once instead. This must happen before unbind below,
        // because saving needs a connected service.
        if (persistNameHandler != null) {
            persistNameHandler.removeCallbacksAndMessages(null);
            persistNameHandler = null;

            // Store any pending session name changes immediately so they aren't waiting when we resume.
            persistSessionNameIfChanged();
        }

        // Cleared so that after resume updateSessionName always rewrites the field. Until then,
        // any text counts as changed.
        persistedSessionName = null;

        sessionTimerManager.stopUpdateTimer();
        cogiService.unbind(getActivity());
    }

    /**
     * Switches the ViewSwitcher to point to the proper idle/active views.
     */
    public void updateViewSwitcher() {
        // Display the session details.  Make the current session name visible.
        try {
            Session session = cogiService.getCurrentSession();
            if (session != null) {
                // Child 0 is the view for an active session, child 1 the view for when there is
                // none.
                viewSwitcher.setDisplayedChild(0);
            } else {
                viewSwitcher.setDisplayedChild(1);
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Couldn't get current session.", e);
            sessionName.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the name of session and the visibility of session name and timer.
     */
    public void updateSessionName(Session session) {
        // Update the session title and visibility.
        if (session != null) {
            String sname = session.getTitle(getActivity());
            if (!sname.equals(persistedSessionName)) {
                // Recording the name before setText matters. setText triggers afterTextChanged,
                // and the save it schedules then finds no change. Skipping setText when the name
                // is unchanged also leaves the user's cursor alone.
                persistedSessionName = sname;
                sessionName.setText(sname);
            }
            sessionName.setVisibility(View.VISIBLE);    // Make session name visible.
            if (sessionTimerFragment != null) {
                // Make session timer visible.
                sessionTimerFragment.getView().setVisibility(View.VISIBLE);
            } else {
                Log.w(LOG_TAG, "sessionTimerFragment is null in updateSessionName.  should set to visible");
            }
        } else {
            sessionName.setVisibility(View.INVISIBLE);
            if (sessionTimerFragment != null) {
                // Make session timer invisible.
                sessionTimerFragment.getView().setVisibility(View.INVISIBLE);
            } else {
                Log.w(LOG_TAG, "sessionTimerFragment is null in updateSessionName.  should set to invisible");
            }
        }
    }

    private void updateSessionName() {
        // Display the session details.  Make the current session name visible.
        try {
            updateSessionName(cogiService.getCurrentSession());
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Couldn't get current session.", e);
            sessionName.setVisibility(View.INVISIBLE);
        }
    }

    void persistSessionNameIfChanged() {
        if (sessionName != null) {
            String newName = sessionName.getText().toString();
            // A null persisted name counts as changed, so the first save after a pause always goes
            // through.
            if (persistedSessionName == null || !persistedSessionName.equals(newName)) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "persistSessionNameIfChanged(), change to '" + newName + "'");
                }
                // Only update the name if the service is connected.
                if (cogiService.isConnected()) {
                    try {
                        Session session = cogiService.getCurrentSession();
                        if (session != null) {
                            if (session.setAndSaveTitle(newName, getActivity())) {
                                // Only a successful save updates the persisted name. After a
                                // failed save the text still differs, so the next call tries
                                // again.
                                persistedSessionName = newName;
                            } else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                Log.w(LOG_TAG, "Failed to update the title for a session.");
                            }
                        } else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "There is no current session for which to update the title.");
                        }
                    } catch (RemoteException e) {
                        Log.w(LOG_TAG, "Failed to retrieve current session to update the name.", e);
                    }
                } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Won't persist session title because the service is not connected.");
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    final String persistedName =
                            persistedSessionName == null ? "null" : "'" + persistedSessionName + "'";
                    Log.d(LOG_TAG, "persistSessionNameIfChanged(), not changed from " + persistedName);
                }
            }
        }
    }

    /**
     * Updates the session counter called from either a background timer for each second or from
     * a session change event.
     *
     * @param running indicates if this is running the counter for each second instead of reacting to a
     * change in the session.
     */
    private void updateSessionCounter(boolean running) {
        try {
            Session currentSession = cogiService.getCurrentSession();
            if (currentSession != null) {
                final long currentTime = System.currentTimeMillis();
                final long sessionStart = currentSession.getStartTime();
                // Integer division truncates. Example: 2,999 ms elapsed shows as 2 seconds.
                final long totalNumSeconds = (currentTime - sessionStart) / 1000;   // time in seconds
                sessionTimerManager.updateTime(totalNumSeconds, running);
            } else {
                // Show the timer in a disabled (0's) state since we don't have the session elapsed time to display.
                sessionTimerManager.updateTime(0, false);
            }
        } catch (RemoteException e) {
            // Handle the exception by not displaying time at all since the Cogi service is not available.
            Log.w(LOG_TAG, "Couldn't get current session to update session counter.");
            // -1 marks the service as unreachable, set apart from the 0 used when there is simply
            // no session.
            sessionTimerManager.updateTime(-1, false);
        }
    }

    @Override
    public void onCogiServiceConnected() {
        // inform the view switcher which views to display.
        updateViewSwitcher();
        updateSessionName();
    }

    @Override
    public void onSessionChange(Session session, Context context) {
        updateViewSwitcher();
        updateSessionName();
        updateSessionCounter(true);
    }

    @Override
    public void onCogiServiceDisconnected() {
        // There is no view update required for this.
    }

    /**
     * Ticks run on the java.util.Timer thread, not the UI thread. Start and stop are synchronized
     * because they share the sessionTimer field.
     */
    private class SessionTimerManager {
        static final long UPDATE_INTERVAL = 1000;   // in milliseconds

        private Timer sessionTimer;

        void updateTime(long totalNumSeconds, boolean running) {
            if (sessionTimerFragment != null) {
                sessionTimerFragment.update(totalNumSeconds, running);
            }
        }

        /**
         * This starts the recurring task update timer, which first fires shortly after the next
         * second rolls over and repeats every second.  If the timer is already running when you call
         * start again, it will be cancelled and start again.
         */
        synchronized void startUpdateTimer() {
            // Cancelling any previous timer keeps a repeated start from leaving two timers
            // ticking.
            if (sessionTimer != null) {
                sessionTimer.cancel();
            }

            // Start a new timer task that will execute every second
            // and update the session counter.
            sessionTimer = new Timer();
            // Aligns ticks to a quarter second past each wall-clock second. Example: at 12,300 ms,
            // 1000 - 300 = 700, plus 250 gives 950 ms, so the first tick lands at 13,250. The
            // delay always falls between 251 and 1250 ms.
            final long initialDelay = (UPDATE_INTERVAL - (System.currentTimeMillis() % UPDATE_INTERVAL))
                + UPDATE_INTERVAL / 4;  // Make it fire 1/4 of an interval after the next second rolls over.
            sessionTimer.scheduleAtFixedRate(
                new TimerTask() {
                    public void run(){
                        updateSessionCounter(false);
                    }
                },
                initialDelay,
                UPDATE_INTERVAL);
        }

        /**
         * This stops the timer that is firing every second, if a timer is running.  Otherwise,
         * this has no effect.
         */
        synchronized void stopUpdateTimer() {
            if (sessionTimer != null) {
                sessionTimer.purge();
                sessionTimer.cancel();
                sessionTimer = null;
            }
        }
    }
}
