/*
 * Shows one recorded session. It reads the session and a starting tab from the launching intent,
 * builds the tabs, audio-note list and divider fragments, and wires the toolbar buttons to the
 * sliding menu, the capture screen, the parent screen and help. A StateMachine gets the saved
 * state, listens to the audio list and the tabs, and calls back into this activity through
 * StateMachineOutput. While resumed, the activity observes the session for tag changes and binds
 * the service proxy. Once connected, it asks for a cloud sync every 30 seconds until paused. It
 * also sizes the audio list so that the tabs keep their minimum height on screen.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.HelpActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.state.StateMachine;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.state.StateMachineOutput;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.TranscriptFragmentHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.TranscriptScrollingController;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.SessionDividerFragment;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.mainmenu.MainMenuFragment;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackService;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;
import edu.zalnefen.cnse.cogi.android.mobile.toolbar.ToolbarManager;

public class SessionActivity extends CogiFragmentActivity implements
        CogiServiceProxy.Listener, 
        CogiServiceProxy.OnUserChangeListener, 
        StateMachineOutput, 
        MainMenuFragment.MainMenuActivity, 
        SessionTabsFragmentActivity,
        TranscriptFragmentHost {
    public static final String LOG_TAG = "SessionActivity";
    /**
     * Extra key for the Parcelable Session to show; if it is missing, or decodes to null, onCreate
     * logs a warning and calls finish().
     */
    public static final String EXTRA_SESSION = "com.cogi.activity.session.extra.session";
    /**
     * Extra holding a SessionTabsFragment.Tab ordinal; it indexes Tab.values() directly, so it
     * must lie within the enum's range.
     */
    public static final String EXTRA_TAB = "com.cogi.activity.session.extra.tab";
    /**
     * Intent action that makes onResume call stateMachine.resumePlayAll() on every resume while
     * this intent is the current one.
     */
    public static final String ACTION_PLAY_ALL = "com.cogi.activity.session.action.playall";

    private Session session;
    private SessionSlidingMenuManager slidingMenuManager;
    /**
     * Created once per activity; it is bound in onResume and unbound in onPause, so it is
     * connected only while the activity is resumed.
     */
    private final CogiServiceProxy cogiService = new CogiServiceProxy();
    private SessionObserver sessionObserver;
    /**
     * Gets this activity as its StateMachineOutput; it receives saved state in onCreate, saves it
     * in onSaveInstanceState, and is the listener for both the audio note list and the tabs
     * fragment.
     */
    private final StateMachine stateMachine = new StateMachine(this);
    private AudioNoteListFragment audioNoteListFragment;
    private SessionDividerFragment sessionDividerFragment;
    private ToolbarManager toolbarManager;
    /**
     * Last list height in pixels computed by setAudioListHeight; it stays 0 until the first call
     * and is sent to HelpActivity under the audioNoteHeight extra.
     */
    private int audioNoteListHeight = 0;
    /**
     * Set by showHelp and cleared in onResume; while it is set, the home, capture and review
     * buttons and showTags do nothing, and sliding is disabled.
     */
    private boolean isHelpClicked = false;

    // This value sets the length of time between each sync request, measured in milliseconds.
    public static final int SYNC_REQUEST_PERIOD = 30000;
    // Handler used to repeat the sync request at a fixed rate while the activity is resumed.
    private Handler syncRequestHandler;

    public SessionActivity() {
        super();
        // Built in the constructor rather than in onCreate, so it exists before any lifecycle
        // callback; it is given the session later, in onCreate.
        slidingMenuManager = new SessionSlidingMenuManager(this);
    }

    /* START Life Cycle Methods */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // assume we default to the PicsNVideo Tab
        SessionTabsFragment.Tab startTab = SessionTabsFragment.Tab.PICS_N_VID;

        // parse extras
        Intent intent = getIntent();
        if (intent != null) {
            // get the session
            if (intent.hasExtra(EXTRA_SESSION)) {
                session = intent.getParcelableExtra(EXTRA_SESSION);
                if (session == null) {
                    Log.w(LOG_TAG,
                            "SessionActivity was started with a null session specified in its intent");
                    finish();
                }
            } else {
                Log.w(LOG_TAG,
                        "SessionActivity was started without a session being specified in its intent");
                finish();
            }

            // get which tab to present
            if (intent.hasExtra(EXTRA_TAB)) {
                // Falls back to the default tab's ordinal if the extra can't be read as an int;
                // for example, a value of 0 selects the first constant of Tab.
                int tabOrdinal = intent.getIntExtra(EXTRA_TAB, startTab.ordinal());
                SessionTabsFragment.Tab[] tabs = SessionTabsFragment.Tab.values();
                startTab = tabs[tabOrdinal];
            }
        }

        // cogiService needs a listener
        cogiService.setListener(this);
        // Both listeners are set before the proxy is bound in onResume, so connection and
        // user-change callbacks reach this activity.
        cogiService.setOnUserChangeListener(this);

        // Must come before the fragment lookups below, which find the audio list and divider
        // fragments by their ids in this layout.
        setContentView(R.layout.activity_session);

        //give state machine a reference to saved instance
        stateMachine.onCreate(savedInstanceState);

        // get fragment references
        FragmentManager fragmentManager = getSupportFragmentManager();
        audioNoteListFragment = (AudioNoteListFragment) fragmentManager
                .findFragmentById(R.id.sessionAudioNoteList);
        sessionDividerFragment = (SessionDividerFragment) fragmentManager
                .findFragmentById(R.id.sessionDivider);

        // create and add the tab fragment
        if (savedInstanceState == null) {
            SessionTabsFragment sessionTabsFragment = SessionTabsFragment.newInstance(
                    session, startTab);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.sessionTabs, sessionTabsFragment);
            fragmentTransaction.commit();
        }

        //push listener down to audiolist fragment
        audioNoteListFragment.setListener(stateMachine);

        // Gives the sliding menus the session read from the intent.
        slidingMenuManager.onCreate(session);

        toolbarManager = new ToolbarManager(this);
        toolbarManager.init(false);
        // Each toolbar listener checks isHelpClicked, so taps are ignored once the help screen has
        // been opened until onResume clears the flag.
        toolbarManager.setHomeOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isHelpClicked) {
                    slidingMenuManager.showMainMenu();
                }
            }
        });

        toolbarManager.setCaptureOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isHelpClicked) {
                    //create intent to record activity
                    Intent intent = new Intent(SessionActivity.this, SnapshotActivity.class);
                    //check if up is enabled, if not: start record activity
                    if (NavUtils.shouldUpRecreateTask(SessionActivity.this, intent)) {
                        //Navigation up is invoked (up button)
                        TaskStackBuilder.create(SessionActivity.this)
                                // Create the synthetic back stack of the targeted activity
                                .addNextIntentWithParentStack(intent)
                                .startActivities();
                    } else {
                        // navigateUpTo brings the capture activity forward within this task and
                        // finishes this activity.
                        NavUtils.navigateUpTo(SessionActivity.this, intent);
                    }
                    // Once navigation to capture has started, any episode playback from the
                    // PlaybackService is stopped.
                    Intent playbackService = new Intent(SessionActivity.this, PlaybackService.class);
                    SessionActivity.this.stopService(playbackService);//stop episode playback
                }
            }
        });

        toolbarManager.setReviewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!isHelpClicked) {
                    // Review goes to the declared parent with the slide-down animation, then stops
                    // playback the same way as capture does.
                    goToParentActivity();
                    Intent playbackService = new Intent(SessionActivity.this, PlaybackService.class);
                    SessionActivity.this.stopService(playbackService);
                }
            }
        });

        // Not gated on isHelpClicked here, because showHelp itself ignores repeat taps.
        toolbarManager.setRightActionOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showHelp();
            }
        });

    }


    @Override
    protected void onStart() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onStart");
        }
        super.onStart();

        // The sliding menu is started and stopped in step with the activity's own onStart and
        // onStop.
        slidingMenuManager.onStart();
    }

    @Override
    protected void onResume() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onResume");
        }
        super.onResume();
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Session");

        // Set up a handler for syncing at a given frequency.
        if(syncRequestHandler == null) {
            // Created only when missing; onPause sets it back to null, which also stops
            // doPeriodicSyncRequest from rescheduling itself.
            syncRequestHandler = new Handler();
        }

        // A fresh observer is registered on each resume and dropped in onPause, so change
        // callbacks arrive only while the activity is resumed.
        sessionObserver = new SessionObserver(new Handler());
        sessionObserver.register();

        // Clearing the flag here re-enables the toolbar buttons and sliding when returning from
        // the help screen.
        isHelpClicked = false;
        slidingMenuManager.setSlidingEnabled(true);
        // Connect to cogi service - onCogiServiceConnected will get called
        // once the connection is complete
        cogiService.bind(this);
        // The proxy is bound before the fragments get the session; the sync chain starts only
        // later, from onCogiServiceConnected.
        toolbarManager.onResume();

        //set dividersession to listen for changes in tags and set its value to current session
        sessionDividerFragment.setSession(session);

        audioNoteListFragment.setSession(session);

        // Runs after both fragments have been given the session.
        stateMachine.refresh();

        // check for a play all request
        Intent intent = getIntent();
        if (intent != null && ACTION_PLAY_ALL.equals(intent.getAction())) {
            stateMachine.resumePlayAll();
        }
    }

    @Override
    protected void onPause() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onPause");
        }

        super.onPause();
        if (sessionObserver != null) {
            sessionObserver.unregister();
            sessionObserver = null;
        }

        toolbarManager.onPause();
        // Disconnect from cogi service
        cogiService.unbind(this);
        if (syncRequestHandler != null) {
            // Removing every callback cancels the pending periodic sync; setting the handler to
            // null also keeps a sync already running from posting another.
            syncRequestHandler.removeCallbacksAndMessages(null);
        }
        syncRequestHandler = null;
    }

    @Override
    protected void onStop() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onStop");
        }

        super.onStop();

        slidingMenuManager.onStop();
    }

    @Override
    protected boolean bufferingRequiredOnPause() {
        return CogiApplication.inCogiWorkflowVisibilityOverride();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // give the state machine a chance to save its state
        stateMachine.onSaveInstanceState(savedInstanceState);
    }

    /* END Life Cycle Methods */

    private class SessionObserver extends Session.Observer {
        SessionObserver(Handler handler) {
            super(handler);
        }

        public void register() {
            // Uses the activity's session field at call time, so register and unregister must both
            // see the same session object.
            session.registerObserver(SessionActivity.this, this);
        }

        void unregister() {
            session.unregisterObserver(SessionActivity.this, this);
        }

        /**
         * Ignores the session passed in and only refreshes the sliding menu's tags.
         */
        @Override
        public void onChange(boolean selfChange, Session session) {
            //only update if there are changes to the session
            slidingMenuManager.updateTags();
        }
    }

    /**
     * When Help is clicked, disable the slide tab actions
     */
    private void showHelp() {
        // Guarded so that repeated taps open only one help screen; the flag is reset in onResume.
        if (!isHelpClicked) {
            isHelpClicked = true;
            slidingMenuManager.setSlidingEnabled(false);
            Intent intent = new Intent(this, HelpActivity.class);
            intent.setAction("actionShowhelpSessionActivity");
            // Sends the last computed list height, which is 0 if setAudioListHeight has not run
            // yet.
            intent.putExtra("audioNoteHeight", audioNoteListHeight);
            startActivity(intent);

            // simple fade animation for showing the help screen
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Requests updates from the cloud and schedules the next request
     * while the sync handler is active.
     */
    synchronized void doPeriodicSyncRequest() {
        // Requests a sync first, then posts the next call SYNC_REQUEST_PERIOD (30000 ms) later.
        // The chain ends once onPause sets the handler to null, because the check then fails. Each
        // onCogiServiceConnected starts a new chain.
        requestUpdatesFromCloud();
        if(syncRequestHandler != null) {
            syncRequestHandler.postDelayed(new Runnable() { @Override public void run() {
                doPeriodicSyncRequest();
            }}, SYNC_REQUEST_PERIOD);
        }
    }

    void requestUpdatesFromCloud() {
        // Does nothing if the proxy is not connected, or if there is no user or no account; a
        // RemoteException while reading the user is logged and dropped.
        if (cogiService.isConnected()) {
            try {
                User user = cogiService.getCurrentUser();
                if (user != null) {
                    // Current account.
                    Account account = user.getAccount();
                    if (account != null) {
                        // Prepare to contact cloud to download updates.
                        Bundle extras = new Bundle();
                        extras.putBoolean(
                                "com.cogi.mobile.sync.extra.sessions",
                                true);

                        // Now, request the sync. The sync engine will perform
                        // the download.
                        CogiSyncService.requestSync(account, extras);
                    }
                }
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "failed to check current user", e);
            }
        }
    }

    /* START CogiServiceProxy.Listener */

    @Override
    public void onCogiServiceConnected() {

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onCogiServiceConnected()");
        }

        try {
            // The session check runs before the first sync request; if it fails, the failure is
            // logged and the sync chain still starts.
            cogiService.checkSession();
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to check the current session", e);
        }

        doPeriodicSyncRequest();
    }

    /**
     * Nothing is done on disconnect; onPause both unbinds the proxy and stops the sync chain.
     */
    @Override
    public void onCogiServiceDisconnected() {
    }

    @Override
    public void onUserChange(Context context) {
        // Leaves for the parent screen when the session belongs to someone else. For a user with
        // an account, the account name must equal session.getCreator(). With no user or no
        // account, only a session with an empty creator may stay. For example, a signed-out user
        // viewing a session whose creator is set is sent up, and a null session always leaves.
        if (cogiService.isConnected()) {
            try {
                User user = cogiService.getCurrentUser();
                //go up to catalog if session is not for current user.
                if (null == session ||
                        ((user != null && user.hasAccount()) ? (!user.getAccount().name.equals(session.getCreator()))
                                : !TextUtils.isEmpty(session.getCreator()))
                   ) {
                      goToParentActivity();
                }
            } catch (RemoteException e) {
            }
        }
    }

    /* END CogiServiceProxy.Listener */
    @Override
    public void setAudioListHeight(int audioNoteItemHeight) {
        // The argument is a count of notes to show, not a pixel height; it is multiplied by the
        // list's item height. The method fits that many whole items above the tabs' minimum height
        // and then picks the larger of that and the height of all notes. When more notes remain,
        // it adds one item or part of one instead. The result is stored in audioNoteListHeight and
        // applied to the list fragment.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "setAudioListHeight(" + audioNoteItemHeight + ")");
        }

        int trueCountNotes;
        int tabsMinHeight;
        int totalWindowHeight;
        int allAudioNotesHeight;
        int height;

        // Used as a divisor when the window check below triggers, so it must be nonzero in that
        // case.
        int audioItemHeight = audioNoteListFragment.getItemHeight();

        SessionTabsFragment sessionTabsFragment = (SessionTabsFragment)getSupportFragmentManager().findFragmentById(R.id.sessionTabs);

        // With no tabs fragment yet, the tabs reserve no height.
        if ( sessionTabsFragment != null) {
            tabsMinHeight = sessionTabsFragment.getMinHeight();
        } else {
            tabsMinHeight = 0;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Full display height in pixels rather than the view's area, so the limits below are
        // measured against the whole screen.
        totalWindowHeight = displayMetrics.heightPixels;

        height = audioItemHeight * audioNoteItemHeight; //height of list if it's not limited by the upper constraint (tabs)
        allAudioNotesHeight = audioNoteListFragment.getAllItemHeights();
        // limit the list to whole items that still leave room for the tabs
        if (totalWindowHeight - height < tabsMinHeight) {
            // Integer division rounds down to whole items. For example, window 1000, tabs minimum
            // 300, item 120 and count 7 give 840; 1000 - 840 is below 300, so height becomes 700 /
            // 120 * 120 = 600.
            height = (totalWindowHeight - tabsMinHeight) / audioItemHeight * audioItemHeight;
        }

        if (totalWindowHeight - allAudioNotesHeight < tabsMinHeight) {
            // The same space limit applies here but without rounding to whole items; with the
            // numbers above, 900 becomes 700.
            allAudioNotesHeight = totalWindowHeight - tabsMinHeight;
        }
        // The actual number of notes, compared below with the requested count.
        trueCountNotes = audioNoteListFragment.getNumberAudioNotes();

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "  audioNoteItemHeight: " + audioItemHeight + ", tabsMinHeight: " + tabsMinHeight + ", totalWindowHeight: " + totalWindowHeight + ", allAudioNotesHeight: " + allAudioNotesHeight + ", height: " + height + ", trueCountNotes: " + trueCountNotes + ", countNotes: " + audioNoteItemHeight);
        }

        // Three cases, with n as the actual count and c as the requested count: if n <= c, the
        // larger of the two heights is used; if n == c + 1, one item is added before comparing;
        // otherwise 40% of one more item is shown.
        if (trueCountNotes <= audioNoteItemHeight) {
            if (height > allAudioNotesHeight) {
                audioNoteListHeight = height;
            } else {
                audioNoteListHeight = allAudioNotesHeight;
            }
            //match height to that of audio notes
            audioNoteListFragment.setHeight(audioNoteListHeight);
        } else if (trueCountNotes == audioNoteItemHeight + 1) {
            // exactly one note more than the count: make room for one extra item
            height += audioItemHeight;
            if (height > allAudioNotesHeight) {
                audioNoteListHeight = height;
            } else {
                audioNoteListHeight = allAudioNotesHeight;
            }
            //match height to that of audio notes
            audioNoteListFragment.setHeight(audioNoteListHeight);
        } else {
            // more notes than fit: show part of the next item as a scroll hint
            audioNoteListHeight = (int) (height + (.4 * audioItemHeight));
            // For example, height 600 with items of 120 gives 600 + 48 = 648 pixels.
            audioNoteListFragment.setHeight(audioNoteListHeight);
        }
    }

    /* START MainMenuActivity */

    @Override
    public void closeMainMenu() {
            // Closes any open sliding menu.
            slidingMenuManager.closeMenus();
    }

    public void showTags() {
        if (!isHelpClicked) {
            // Ignored while the help flag is set.
            slidingMenuManager.showTags();
        }
    }

    //helper method to getParentActivityIntent
    void goToParentActivity() {
        // The parent comes from the activity's declared parent. If the parent is not in this task,
        // a new back stack is built; otherwise navigateUpTo returns to it and finishes this
        // activity.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            //Navigation up is invoked (up button)
            TaskStackBuilder.create(this)
                    // Create the synthetic back stack of the targeted activity
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
        // The slide-down animation applies in both branches.
        overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
    }

    /* END MainMenuActivity */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home uses the same up navigation as goToParentActivity but without the slide animation;
        // any other item is logged and returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                //getParentActivityIntent
                Intent upIntent = NavUtils.getParentActivityIntent(SessionActivity.this);
                if (NavUtils.shouldUpRecreateTask(SessionActivity.this, upIntent)) {
                    //Navigation up is invoked (up button)
                    TaskStackBuilder.create(SessionActivity.this)
                            // Create the synthetic back stack of the targeted activity
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(SessionActivity.this, upIntent);
                }
                return true;
            default:
                Log.w(LOG_TAG, "option selected, " + item.getItemId() + ":" + item.getTitle()
                        + ", not supported.");
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The sliding menu gets the back press first; only when it does not consume it does the
        // activity go back, with the slide-down animation.
        if (!slidingMenuManager.onBackPressed()) {

            super.onBackPressed();
            overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
        }
        // Playback is stopped on every back press, even one the sliding menu consumed.
        Intent playbackService = new Intent(SessionActivity.this, PlaybackService.class);
        stopService(playbackService);//stop episode playback

    }

    @Override
    public void resumePlayAll() {
        // StateMachineOutput callback, passed on to the audio list.
        audioNoteListFragment.resumePlayAll();
    }

    @Override
    public SessionTabsFragmentListener getSessionTabsFragmentListener() {
        // The same state machine that listens to the audio list also listens to the tabs.
        return stateMachine;
    }

    @Override
    public TranscriptScrollingController getTranscriptScrollingController() {
        // Requires the tabs fragment under sessionTabs, which onCreate adds on first creation.
        SessionTabsFragment sessionTabsFragment = (SessionTabsFragment)getSupportFragmentManager().findFragmentById(R.id.sessionTabs);
        TranscriptScrollingController transcriptScrollingController = sessionTabsFragment.getTranscriptScrollingController();
        return transcriptScrollingController;
    }


}
