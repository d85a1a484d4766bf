package edu.zalnefen.cnse.cogi.android.mobile;

import android.accounts.Account;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.cogi.mobile.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.adapters.SessionArrayAdapter;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.MainMenuFragment;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.SessionListFragment;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.SocialMediaNotification;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.List;

/**
 * <code>NotebookActivity</code> class provides navigation and management for Notebook views.
 *
 */
public class NotebookActivity extends CogiFragmentActivity
    implements SessionListFragment.OnSessionSelectedListener, CogiServiceProxy.Listener,
    CogiServiceProxy.OnUserChangeListener, MainMenuFragment.MainMenuActivity {
	

	/** Log tag */
    public static final String LOG_TAG = "NotebookActivity";
	
    /** The service proxy for interacting with CogiService */
    private final CogiServiceProxy cogiService;
    /** The current notebook, used to load sessions */
    private Notebook notebook;
    
    /** Boolean to indicate whether we are showing searching results or not */
    private boolean isShowingSearchResults = false;
    /** Boolean to indicate whether the list selection should be cleared on pause */
    private boolean shouldClearSelection = false;
    /** Boolean to check if Help button is clicked or not */
    private boolean isHelpClicked = false;
    
    /** The Activity's search view */
    private SearchView searchView;
    /** Session list Fragment */
    private SessionListFragment sessionListFragment;
    /** Instance of SessionLoader class */
    private SessionLoader sessionLoader = null;
    /** Instance of SlidingMenuManager */
    private final SlidingMenuManager slidingMenuManager;

	/**
	 * Default constructor.
	 */
    public NotebookActivity() {
        // Production path: the activity builds its own service proxy and menu manager. The
        // package-private constructor below lets tests inject both.
        cogiService = new CogiServiceProxy();
        slidingMenuManager = new SlidingMenuManager();
    }

    /**
     * Constructor visible for testing.
     */
    NotebookActivity(CogiServiceProxy cogiService, SlidingMenuManager slidingMenuManager) {
        this.cogiService = cogiService;
        this.slidingMenuManager = slidingMenuManager;
    }

    /**
     * Called when the activity is first created. 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are registered here, before the first bind in onResume, so the connect
        // callback that loads the list always reaches this activity.
        cogiService.setListener(this);
        cogiService.setOnUserChangeListener(this);

        setContentView(R.layout.activity_notebook);

        // Runs after setContentView so the sliding menu attaches to a window that already holds
        // the notebook layout. SlidingMenuManager.onBackPressed does not null-check its menu, so
        // this call must happen before any back press.
        slidingMenuManager.onCreate();

        // Get the SearchView and set the searchable configuration
        searchView = (SearchView) findViewById(R.id.search);
        // Assumes current activity is the searchable activity
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Searches submitted from this view are delivered back to this activity as ACTION_SEARCH
        // and are handled by handleIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryRefinementEnabled(true);
        searchView.setIconified(false);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // In search mode, closing restores the full session list. Otherwise it only clears
                // the typed text. Returning true replaces SearchView's default close behaviour, so
                // the field stays expanded.
                if (isShowingSearchResults) {
                    listAllSessions();
                } else {
                    searchView.setQuery("", false);
                }
                searchView.clearFocus();
                return true;
            }
        });
        
        // Move the initial focus to the content view.
        findViewById(R.id.content).requestFocus();
        
        // Set up actionbar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setHomeButtonEnabled(true);
        ab.setCustomView(R.layout.ab_binary);
        ab.setDisplayShowTitleEnabled(false);

        // set up the tabs
        View binaryViews = ab.getCustomView();
        TextView reviewTabText = (TextView) binaryViews.findViewById(R.id.review_text);

        // Bold text and the selected state mark Review as the active tab in the custom action bar
        // view.
        reviewTabText.setTypeface(reviewTabText.getTypeface(), Typeface.BOLD);
        reviewTabText.setSelected(true);
        binaryViews.findViewById(R.id.review_pointer).setSelected(true);
        
        // Create Snapshot/Capture icon
        View captureView = binaryViews.findViewById(R.id.capture);
        captureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Capture button is disabled while help screens are shown.
                if (!isHelpClicked) {
                    Intent upIntent = new Intent(NotebookActivity.this, SnapshotActivity.class);
                    // If SnapshotActivity is not in this task, a new task is built with its parent
                    // stack. Otherwise the existing stack is unwound to it.
                    if (NavUtils.shouldUpRecreateTask(NotebookActivity.this, upIntent)) {
                        TaskStackBuilder.create(NotebookActivity.this)
                                .addNextIntentWithParentStack(upIntent)
                                .startActivities();
                    } else {
                        NavUtils.navigateUpTo(NotebookActivity.this, upIntent);
                    }
                }
            }
        });

        // Create main menu icon
        binaryViews.findViewById(R.id.main_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Main menu button is disabled while help screens are shown.
                if (!isHelpClicked) {
                    slidingMenuManager.showMainMenu();
                }
            }
        });

        // Both the fragment and searchView must be assigned before handleIntent. A launch intent
        // that is already a search calls searchView.setQuery and later fills this fragment.
        sessionListFragment =
                (SessionListFragment) getSupportFragmentManager().findFragmentById(R.id.listFragment);

        handleIntent(getIntent());
    }

    /**
     * Called when intent calls this activity
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onNewIntent");
        }
        // getIntent() still returns the launch intent afterwards, because setIntent is not called.
        handleIntent(intent);
        
        // Move the focus back to the content view.
        findViewById(R.id.content).requestFocus();        
    }

    /**
     * Called when the activity is resumed. This method registers to bind to Cogi service.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Help screen needs to be enabled in Notebook Activity whenever coming back to Notebook Activity 
        isHelpClicked = false;

        // Binding again on each resume leads to onCogiServiceConnected, which refreshes the
        // notebook contents.
        cogiService.bind(this);

        // Report the screen view to the analytics tracker.
        Tracker tracker = ((CogiApplication)getApplication()).getTracker();
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Called when activity is paused. This method needs to unbind to Cogi service.
     */
    @Override
    protected synchronized void onPause() {
        super.onPause();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPause");
        }
        // If there's an outstanding SessionLoader, kill it.
        if (sessionLoader != null) {
            // Cancelling prevents a late result from updating the list while the activity is
            // paused. Clearing the field lets the next load start a fresh loader.
            sessionLoader.cancel(true);
            sessionLoader = null;
        }
        cogiService.unbind(this);

        // Only set by onSelectSession, so the highlighted row is cleared only when pausing to open
        // a session.
        if (shouldClearSelection) {
            shouldClearSelection = false;
            if (sessionListFragment != null) {
                sessionListFragment.clearSelection();
            }
        }
    }
    
    /**
     * This method shows help screens to new users.
     */
    private void showHelp() {
    	// Help is disabled while help screens are shown.
    	if (!isHelpClicked) {
    		// Stays true until the next onResume, which blocks repeated help launches and the
    		// other help-gated actions in the meantime.
    		isHelpClicked = true;

        	Intent intent = new Intent(this, HelpActivity.class);
    		intent.setAction("actionShowhelpNotebookActivity");
    		startActivity(intent);
    		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.notebook, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that are not handled here return false, so the framework can process them.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                if (isShowingSearchResults) {
                    if (notebook != null) {
                        listAllSessions();
                    } else {
                        Log.w(LOG_TAG, "back pressed, isShowingSearchResults is true, "
                                + "but there is no notebook - this shouldn't ever happen.");
                        super.onBackPressed();
                    }
                } else {
                    // The up target is this same class. When the task has to be recreated, a fresh
                    // NotebookActivity is started and this instance is finished.
                    Intent upIntent = new Intent(this, NotebookActivity.class);
                    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        // This activity is NOT part of this app's task, so create a new task
                        // when navigating up, with a synthesized back stack.
                        TaskStackBuilder.create(this)
                                .addNextIntent(new Intent(this, NotebookActivity.class))
                                .startActivities();
                        // finish so that this is not on the stack
                        finish();
                    } else {
                        // This activity is part of this app's task, so simply
                        // navigate up to the logical parent activity.
                        NavUtils.navigateUpTo(this, upIntent);
                    }
                }
                break;
            case R.id.menu_tutorial:
                showHelp();

            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onBackPressed");
        }
        // Back first closes an open sliding menu, then leaves search mode, and only then falls
        // back to the default behaviour.
        if (!slidingMenuManager.onBackPressed()) {
            if (isShowingSearchResults) {
                if (notebook != null) {
                    listAllSessions();
                } else {
                    Log.w(LOG_TAG, "back pressed, isShowingSearchResults is true, "
                            + "but there is no notebook - this shouldn't ever happen.");
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * This method is a call back method, called from SessionListFragment's component SessionArrayAdapter.
     * @param session Session passed from SessionArrayAdapter
     */
    public void onSelectSession(Session session) {
    	// Session selection is disabled while help screens are shown.
	    if (!isHelpClicked) {
	        Intent intent = new Intent(this, SessionActivity.class);
	    	// The session travels as an intent extra. onPlayAll uses the same key.
	    	intent.putExtra("com.cogi.activity.session.extra.session", session);
	        // clear the highlighted row when this activity pauses
	        shouldClearSelection = true;
	        startActivity(intent);
	        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
	        // Dropping the notebook makes updateContents fetch it again when the service
	        // reconnects on return.
	        notebook = null;            // force the Notebook to reload
	    }
    }

    @Override
    public void onPlayAll(Session session) {
		Intent intent = new Intent(this, SessionActivity.class);
		intent.putExtra("com.cogi.activity.session.extra.session", session);     
		// Same extra as onSelectSession, plus the play-all action. Unlike selection, this path is
		// not blocked by help and leaves the notebook and list selection untouched.
		intent.setAction("com.cogi.activity.session.action.playall"); 
		startActivity(intent);
    }

    /**
     * Set the current notebook.
     *
     * @param notebook is the notebook whose sessions are listed.
     */
    public void setNotebook(Notebook notebook) {
        this.notebook = notebook;
    }


    @Override
    public void closeMainMenu() {
        slidingMenuManager.closeMenus();
    }

    /**
     * queries the notebook for the complete list of sessions and loads the list fragment with
     * them.
     */
    private synchronized void listAllSessions() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "listAllSessions()");
        }
        // The mode flag changes immediately, not when the load finishes, so Back, Home and close
        // decide from the newest request.
        isShowingSearchResults = false;
        // Only the most recent loader may deliver results. A cancelled one is dropped in
        // onPostExecute.
        if (sessionLoader != null) {
            sessionLoader.cancel(true);
        }
        sessionLoader = new SessionLoader();
        // With no argument the loader fetches all sessions. execute("x") would instead run
        // searchSessions with "x".
        sessionLoader.execute();
    }

    /**
     * queries the notebook for a subset of sessions that match the query.
     *
     * @param query is a string (may be the result of a search request)
     *
     * Note: this launches another thread, but only one (and only the most recent) should
     * ever be running. If one currently exists, it is canceled.
     *
     * This method also handles the calling of the list fragment with the list of results
     * when complete.
     */
    private synchronized void listSearchResultSessions(String query) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "listSearchResultSessions(" + query + ")");
        }
        // Passing false only shows the query in the field and does not submit it, so no new
        // ACTION_SEARCH is issued.
        searchView.setQuery(query, false);

        isShowingSearchResults = true;
        if (sessionLoader != null) {
            sessionLoader.cancel(true);
        }
        sessionLoader = new SessionLoader();
        sessionLoader.execute(query);
    }

    /**
     * This method takes a given array of sessions, and updates the contents of the list.
     *
     * @param sessions is the list of session objects to add
     * @param isSearchResult true if this is the result of a search, false otherwise. This is
     *                       used to update the SessionArrayAdapter.
     */
    void updateSessions(List<Session> sessions, boolean isSearchResult) {
        // A null list (no notebook, or a cancelled load) leaves the current rows in place and
        // posts no notification.
        if (sessions != null) {
            if (sessionListFragment != null) {
                SessionArrayAdapter sessionArrayAdapter =
                        sessionListFragment.getSessionArrayAdapter();
                if (sessionArrayAdapter != null) {
                    // The adapter mode is set before the rows are replaced, so the new rows render
                    // in the matching mode.
                    sessionArrayAdapter.setSearchResultsMode(isSearchResult);
                }
                sessionListFragment.setSessions(sessions);
                sessionListFragment.hideDescription();
            }
            // The notification check uses the size of whatever list was loaded, including search
            // results.
            if (SocialMediaNotification.shouldPostNotification(this, sessions.size())) {
                SocialMediaNotification.postNotification(this);
            }
        }
    }
    
   /**
    * This method handles the ACTION_SEARCH intent that is issued when a search is performed.
    * @param intent
    */
    private void handleIntent(Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "handleIntent :" + intent.getAction());
        }
        // Check whether this is a search intent.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // An ACTION_SEARCH intent must carry a QUERY extra. A missing one would make
            // getStringExtra return null and trim throw.
            String query = intent.getStringExtra(SearchManager.QUERY).trim();
            // Mode 1 equals SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES. The authority
            // and mode must match the app's suggestions provider.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.cogi.mobile.search.suggestions",
                    1);
            suggestions.saveRecentQuery(query, null);
            listSearchResultSessions(query);
        }
    }

    /**
     * Call back on CogiService when it is connected.
     */
    @Override
    public void onCogiServiceConnected() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCogiServiceConnected");
        }
        updateContents();
    }

    /**
     * Call back on CogiService when it is disconnected.
     */
    @Override
    public void onCogiServiceDisconnected() {        
    }

    /**
     * Call back on CogiService when user is changed.
     */
    @Override
    public void onUserChange(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onUserChange");
        }

        // A different user means a different notebook, so the cached one is dropped before
        // reloading.
        notebook = null;
        updateContents();
    }

    /**
     * This method updates the contents of the notebook.
     */
    void updateContents() {
        // Does nothing while the service is disconnected. onCogiServiceConnected calls this again
        // once binding completes.
        if (cogiService.isConnected()) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "updateContents");
            }
            // The notebook is fetched only when none is cached. If the remote call fails it stays
            // null, and the loader then returns null without touching the list.
            if (null == notebook) {
                try {
                    setNotebook(cogiService.getCurrentNotebook());
                } catch (RemoteException e) {
                    Log.w(LOG_TAG, "Couldn't get current notebook", e);
                }
            }

            // Search results are kept across reconnects. Only the full list is reloaded here.
            if (!isShowingSearchResults) {
                listAllSessions();
            }
            try {
                cogiService.checkSession();
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "faild to check current session", e);
            }

            // Request a sync for the current user's account.
            try {
                User cogiUser = cogiService.getCurrentUser();
                if (cogiUser != null) {
                    Account account = cogiUser.getAccount();
                    if (account != null) {
                        // An empty bundle requests a sync with no extra options.
                        CogiSyncService.requestSync(account, new Bundle());
                    }
                }
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "failed to check current user", e);
            }
        }
    }

    /**
     * Inner class to load sessions.
     */
    private class SessionLoader extends AsyncTask<String, Void, List<Session>> {
        /**
         * Set on the background thread and read in onPostExecute. AsyncTask makes the background
         * write visible on the UI thread.
         */
        private boolean isForSearch = false;

        @Override
        protected List<Session> doInBackground(String... params) {
            List<Session> sessions = null;
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "SessionLoader.doInBackground: " + params.length + " params");
            }
            // A loader cancelled before it starts skips the query entirely.
            if (!isCancelled()) {
                if (notebook != null) {
                    if (params.length > 0) {
                        isForSearch = true;
                        sessions = notebook.searchSessions(NotebookActivity.this, params[0]);
                    } else {
                        isForSearch = false;
                        sessions = notebook.getSessions(NotebookActivity.this);
                    }
                } else {
                    Log.w(LOG_TAG, "SessionLoader called, but there is no notebook.");
                }
            }
            return sessions;
        }

        @Override
        protected void onPostExecute(List<Session> sessions) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "SessionLoader.onPostExecute, "
                        + (sessions != null ? sessions.size() : "null") + " sessions");
            }
            // Keeps a superseded or paused loader from overwriting the list.
            if (!isCancelled()) {
                updateSessions(sessions, isForSearch);
            }
        }
    }

    /**
     * This class handles the Sliding Menu in the Notebook UI.
     */
    class SlidingMenuManager {
        private SlidingMenu slidingMenu;

        public void onCreate() {
            // configure the SlidingMenu
            slidingMenu = new SlidingMenu(NotebookActivity.this);
            slidingMenu.setMode(SlidingMenu.LEFT);
            // Full-screen touch mode lets a swipe anywhere on the content open the menu.
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            slidingMenu.setBehindOffsetRes(R.dimen.snapshot_tag_menu_behind_offset);
            slidingMenu.setShadowWidth(100);
            slidingMenu.setFadeEnabled(true);
            slidingMenu.setFadeDegree(0.0f);
            slidingMenu.attachToActivity(NotebookActivity.this, SlidingMenu.SLIDING_WINDOW, true);
            slidingMenu.setMenu(R.layout.frame_main_menu);
        }

        public boolean onBackPressed() {
            boolean handled = false;
            // Consumes Back only when a menu is open. Otherwise the caller continues with its own
            // handling.
            if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
                slidingMenu.showContent();
                handled = true;
            }
            return handled;
        }

        public void showMainMenu() {
            // The menu is null until onCreate has run.
            if (slidingMenu != null) {
                slidingMenu.showMenu(true);
            } else {
                Log.w(LOG_TAG, "SlidingMenu menu is null.  Cannot show main menu.");
            }
        }

        public void closeMenus() {
            if (slidingMenu != null && (slidingMenu.isMenuShowing()
                    || slidingMenu.isSecondaryMenuShowing())) {
                slidingMenu.showContent();
            }
        }
    }
}
