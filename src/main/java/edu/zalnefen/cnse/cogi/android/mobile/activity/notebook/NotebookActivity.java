package edu.zalnefen.cnse.cogi.android.mobile.activity.notebook;

import android.accounts.Account;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.cogi.mobile.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.HelpActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.status.AccountStatusActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionTabsFragment;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.NotebookObserver;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.mainmenu.MainMenuFragment;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.SocialMediaNotification;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;
import edu.zalnefen.cnse.cogi.android.mobile.toolbar.ToolbarManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the main activity, where the user's notebook is rendered.  This includes a list of the
 * sessions that are in the user's notebook, as well as controls for syncing the notebook to
 * and from the CogiCloud, searching the notebook, and viewing details/creating a new session.
 */
public class NotebookActivity
        extends CogiFragmentActivity
        implements SessionListFragment.OnSessionSelectedListener,
                   CogiServiceProxy.Listener,
                   CogiServiceProxy.OnUserChangeListener,
                   NotebookObserver.Listener,
                   MainMenuFragment.MainMenuActivity
{
    public static final String LOG_TAG = "NotebookActivity";
    /** Amount of time between sync requests to the CogiCloud */
    public static final int SYNC_REQUEST_PERIOD = 60 * 1000;

    /** Is the current list showing search results? */
    private boolean isShowingSearchResults = false;
    /**
     * Set when a session is opened. The next onPause clears it along with the list selection.
     */
    private boolean shouldClearSelection = false;
    /** Flag to indicate the help button has been pressed and to take action on it **/
    private boolean isHelpClicked = false;
    /** The current notebook */
    private Notebook notebook;
    /** The observer for notebook change events */
    private NotebookObserver observer;
    /** Handler for periodic sync requests */
    private Handler syncRequestHandler;
    /** Reference to the sliding menu manager */
    private final SlidingMenuManager slidingMenuManager;
    /** Reference to the toolbar manager */
    private ToolbarManager toolbarManager;

    /** The object that loads the session list for either list requests or search requests */
    private SessionLoader sessionLoader = null;
    /** Reference to the session list fragment */
    private SessionListFragment sessionListFragment;
    /** The SearchView widget in the header row */
    private SearchView searchView;
    private final CogiServiceProxy cogiService;
    
    public
    NotebookActivity()
    {
        this.cogiService = new CogiServiceProxy();
        this.slidingMenuManager = new SlidingMenuManager();
    }

    /**
     * Takes the service proxy and menu manager from the caller instead of creating them. The
     * platform uses the public no-argument constructor.
     */
    NotebookActivity( CogiServiceProxy cogiService, SlidingMenuManager slidingMenuManager )
    {
        this.cogiService = cogiService;
        this.slidingMenuManager = slidingMenuManager;
    }

    /** {@inheritDoc} */
    @Override
    protected void
    onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Listeners are registered before onResume binds the service, so the first connection
        // callback reaches this activity.
        this.cogiService.setListener( this );
        this.cogiService.setOnUserChangeListener( this );

        setContentView( R.layout.activity_notebook );

        this.slidingMenuManager.onCreate();

        // Set focus to a background area of this activity, so we don't auto-enter the search mode
        findViewById( R.id.content ).requestFocus();

        this.toolbarManager = new ToolbarManager( this );
        this.toolbarManager.init( false );
        this.toolbarManager.setRightActionOnClickListener( new View.OnClickListener() {
            @Override
            public void
            onClick(View v) {
                showHelp();
            }
        } );
        this.toolbarManager.setCaptureOnClickListener( new View.OnClickListener() {
            @Override
            public void
            onClick( View v ) {
                NotebookActivity that = NotebookActivity.this;
                // Ignored while help is being opened, so two activities are not pushed on top of
                // each other.
                if ( ! that.isHelpClicked ) {
                    Intent intent = new Intent( that, SnapshotActivity.class );
                    if ( NavUtils.shouldUpRecreateTask( that, intent ) ) {
                        TaskStackBuilder.create( that )
                                .addNextIntentWithParentStack( intent )
                                .startActivities();
                    }
                    else {
                        NavUtils.navigateUpTo( that, intent );
                    }
                }
            }
        } );
        this.toolbarManager.setHomeOnClickListener( new View.OnClickListener() {
            @Override
            public void
            onClick( View v ) {
                NotebookActivity that = NotebookActivity.this;
                if ( ! that.isHelpClicked ) {
                    that.slidingMenuManager.showMainMenu();
                }
            }
        } );

        // Configure the search widget.
        this.searchView = (SearchView)findViewById( R.id.search );

        // Hook the search widget up to the searchable configuration of this activity
        SearchManager searchManager = (SearchManager)getSystemService( Context.SEARCH_SERVICE );
        this.searchView.setSearchableInfo( searchManager.getSearchableInfo(
                getComponentName() ) );
        this.searchView.setQueryRefinementEnabled( true );
        // Expanding can give the widget focus, so focus is cleared at once to keep the notebook
        // out of search mode.
        this.searchView.setIconified( false ); // expand view always
        this.searchView.clearFocus();
        this.searchView.setOnCloseListener( new SearchView.OnCloseListener() {
            @Override
            public boolean
            onClose() {
                // Returning true consumes the close event, so the widget stays expanded and only
                // the query or search results are reset.
                if ( NotebookActivity.this.isShowingSearchResults ) {
                    /*
                     * In case we're showing search results, clean up search state and update
                     * list.
                     */
                    listAllSessions();
                }
                else {
                    /*
                     * We already have the unfiltered
                     * session list.
                     * Just clear Query.
                     */
                    NotebookActivity.this.searchView.setQuery( "",  false );
                }
                // drop focus from the search widget
                NotebookActivity.this.searchView.clearFocus();

                return true;
            }
        } );

        // The list fragment exists only after setContentView has inflated the layout.
        this.sessionListFragment = (SessionListFragment)getSupportFragmentManager().findFragmentById( R.id.listFragment );

        // Runs last because a search intent calls listSearchResultSessions, which writes into
        // searchView.
        handleIntent( getIntent() );
    }

    @Override
    public void
    onNewIntent( Intent intent )
    {
        if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
            Log.d( LOG_TAG, "onNewIntent" );
        }
        handleIntent( intent );

        // Be sure we have focus in a background area.
        findViewById( R.id.content ).requestFocus();
    }

    /** {@inheritDoc} */
    @Override
    protected void
    onResume()
    {
        super.onResume();

        FirebaseAnalyticsWrapper.sendTrackerWithScreen( this, "Session List" );

        // reset the help flag
        this.isHelpClicked = false;

        // Stops any earlier observer before creating a new one, so only one observer delivers
        // change events.
        if (this.observer != null) {
            this.observer.stop( this );
        }

        // Starts at the cached notebook, if any; otherwise setNotebook points the observer at the
        // notebook once it is known.
        this.observer = new NotebookObserver( null, this );
        this.observer.start( this );
        if ( this.notebook != null ) {
            this.observer.setNotebookId( this.notebook.getId(), this );
        }

        if (this.syncRequestHandler == null) {
            this.syncRequestHandler = new Handler();
        }

        // Binding can call back into onCogiServiceConnected, which starts the periodic sync, so
        // the handler and observer above must already exist before this call.
        this.cogiService.bind( this );
        this.toolbarManager.onResume();
    }

    @Override
    protected synchronized void
    onPause()
    {
        if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
            Log.d( LOG_TAG, "onPause" );
        }

        this.toolbarManager.onPause();

        if ( this.observer != null ) {
            this.observer.stop( this );
            this.observer = null;
        }

        if ( this.syncRequestHandler != null ) {
            // Drops the pending periodic sync runnable so no sync request fires while the activity
            // is paused.
            this.syncRequestHandler.removeCallbacksAndMessages( null );
        }
        // A null handler is what stops doPeriodicSyncRequest from rescheduling itself, so a
        // runnable already running after this point will not post another one.
        this.syncRequestHandler = null;

        if ( this.sessionLoader != null ) {
            // Cancelling makes onPostExecute skip updateSessions, so a load that finishes after
            // pausing never touches the list.
            this.sessionLoader.cancel( true );
            this.sessionLoader = null;
        }

        this.cogiService.unbind( this );

        if ( this.shouldClearSelection ) {
            this.shouldClearSelection = false;
            if ( this.sessionListFragment != null ) {
                this.sessionListFragment.clearSelection();
            }
        }

        // super.onPause runs last, after the observer, sync, loader and service binding have been
        // released.
        super.onPause();
    }

    private void showHelp() {
        // check if help display button is clicked.
        if (!this.isHelpClicked) {
            // Set before starting HelpActivity and reset only in onResume, so capture, home and
            // session taps are ignored while help is being opened.
            this.isHelpClicked = true;
            Intent intent = new Intent(this, HelpActivity.class);
            intent.setAction("actionShowhelpNotebookActivity");
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private void showCloudDetails() {
        boolean cloudIsActive = false;

        if ( this.cogiService.isConnected() ) {
            try {
                User currentUser = this.cogiService.getCurrentUser();
                // Cloud counts as active only when there is a current user with the "CLOUD"
                // feature. No connection or a RemoteException leads to onboarding.
                cloudIsActive = ! ( currentUser == null ||
                                    ! currentUser.hasFeature( this, "CLOUD" ) );
            }
            catch ( RemoteException ex ) {
                // Doesn't matter what's been thrown, assume Cloud is disabled.
            }
        }

        if ( ! cloudIsActive ) {
            Intent intent = new Intent( this, CloudFeatureOnboardingActivity.class );
            intent.setAction( "com.cogi.android.activity.onboarding.action.createaccount" );
            startActivity( intent );
        }
        else {
            Intent intent = new Intent( this, AccountStatusActivity.class );
            startActivity( intent );
        }
    }

    @Override
    public boolean
    onOptionsItemSelected( MenuItem item )
    {
        boolean isHandled = false;

        // Only the home item is handled here. Every other item returns false and is left to
        // default handling.
        switch ( item.getItemId() ) {
        case android.R.id.home:
        {
            // Home mirrors the first back press: while search results are shown it returns to the
            // full list instead of navigating.
            if ( this.isShowingSearchResults ) {
                /*
                 * In case we're showing search results,
                 * Back button clears the search state and updates back to unfiltered
                 * session list.
                 */
                if ( this.notebook != null ) {
                    listAllSessions();
                }
                else {
                    Log.w( LOG_TAG,  "back pressed, isShowingSearchResults is true, but " +
                                     "there is no notebook - this shouldn't ever happen." );
                    super.onBackPressed();
                }
            }
            else {
                /*
                 * Navigate up to this activity, recreating the task stack when needed.
                 */
                Intent upIntent = new Intent( this, NotebookActivity.class );
                boolean needsToRecreate = NavUtils.shouldUpRecreateTask( this, upIntent );

                if ( needsToRecreate ) {
                    Intent intent = new Intent( this, NotebookActivity.class );
                    // Only this activity is placed on the new task, and the current instance is
                    // finished after it starts.
                    TaskStackBuilder.create( this )
                        .addNextIntent( intent )
                        .startActivities();
                    finish();
                }
                else {
                    NavUtils.navigateUpTo( this, upIntent );
                }
            }
            isHandled = true;
            break;
        }
        }

        return isHandled;
    }

    /**
     * Since the search widget is open by default, and history suggestions are accessible, we
     * should support '''two''' layers of back action.  The first time back is pressed, it should
     * do the same thing as pressing the 'X' button in the search widget.  Only after the widget
     * is reset should the back press leave the NotebookActivity.
     * An open sliding menu is closed first.
     */
    @Override
    public void
    onBackPressed()
    {
        if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
            Log.d( LOG_TAG, "onBackPressed" );
        }

        // Is our sliding menu showing?
        if ( ! this.slidingMenuManager.onBackPressed() ) {
            if ( this.isShowingSearchResults ) {
                /*
                 * In case we're showing search results,
                 * Back button clears the search state and updates back to unfiltered
                 * session list.
                 */
                if ( this.notebook != null ) {
                    listAllSessions();
                }
                else {
                    Log.w( LOG_TAG,  "back pressed, isShowingSearchResults is true, but " +
                            "there is no notebook - this shouldn't ever happen." );
                    super.onBackPressed();
                }
            }
            else {
                // no search results are visible.  This is the "normal" case, where
                // back should still do what it normally does.
                super.onBackPressed();
            }
        }
    }

    /**
     * Handler for when session is selected from the SessionListFragment.
     * @param session the session to show.
     * @param showMovieFirst whether the session should be opened in play-all mode.
     * @param sessionIndex index of session in sessionList.
     * @param isPlayAll together with a first-position index, opens the scribe tab.
     */
    @Override
    public void
    onSelectSession(Session session, boolean showMovieFirst, int sessionIndex, boolean isPlayAll)
    {
        // check if help display button is clicked, so we don't inadvertently push the same
        // activity onto the task stack multiple times
        if ( ! this.isHelpClicked ) {
            Intent intent = new Intent( this,  SessionActivity.class );
            intent.putExtra( "com.cogi.activity.session.extra.session", session );
            if ( showMovieFirst )
                intent.setAction( "com.cogi.activity.session.action.playall" );
            // The scribe tab is requested only for the first position in play-all mode: index 0
            // with isPlayAll set opens SCRIBE, while index 1 or a plain selection adds no tab
            // extra.
            if ( sessionIndex < 1 && isPlayAll )
                intent.putExtra( "com.cogi.activity.session.extra.tab", SessionTabsFragment.Tab.SCRIBE.ordinal() );

            // Selecting a session also clears the cached notebook, so updateContents fetches it
            // again on return, and the highlighted row is cleared in the next onPause.
            this.shouldClearSelection = true;
            startActivity( intent );
            overridePendingTransition( R.anim.slide_up_in, R.anim.slide_up_out );

            // force notebook to be reloaded on return to this Activity
            this.notebook = null;
        }
    }

    /**
     * Handler for when play-all is called on a session
     * @param session the session to play
     * @param sessionIndex index of the session in sessionList
     */
        @Override
        public void onPlayAll(Session session, int sessionIndex, boolean isPlayAll) {
            // Play-all always opens the movie first. The index and isPlayAll are passed through
            // and decide the tab.
            onSelectSession(session, true, sessionIndex, isPlayAll);
        }

    public void
    setNotebook( Notebook notebook )
    {
        this.notebook = notebook;

        if ( this.observer != null ) {
            // Keeps the running observer watching the notebook that is now shown. notebook.getId()
            // is called here whenever an observer exists.
            this.observer.setNotebookId( notebook.getId(), this );
        }
    }

    @Override
    public void
    closeMainMenu()
    {
        this.slidingMenuManager.closeMenus();
    }

    /**
     * Update the view to show the unfiltered session list
     */
    private synchronized void
    listAllSessions()
    {
        if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
            Log.d( LOG_TAG, "listAllSessions()" );
        }

        // The flag flips at once, while the list only changes when the loader finishes. Cancelling
        // the previous loader ensures only the latest request updates the list.
        this.isShowingSearchResults = false;
        if ( this.sessionLoader != null ) {
            this.sessionLoader.cancel( true );
        }
        this.sessionLoader = new SessionLoader();
        this.sessionLoader.execute();
    }

    /**
     * Update the view to show search results (filtered session list)
     * @param query The search terms to search for.
     */
    private synchronized void
    listSearchResultSessions( String query )
    {
        if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
            Log.d( LOG_TAG, "listSearchResultSessions(" + query + ")" );
        }

        // Insert the search query terms into the search widget for visual verification.
        this.searchView.setQuery( query, false );
        // Set before the loader runs, so updateContents does not replace the filtered list with
        // the full one while the search is loading.
        this.isShowingSearchResults = true;
        if ( this.sessionLoader != null ) {
            this.sessionLoader.cancel( true );
        }
        this.sessionLoader = new SessionLoader();
        this.sessionLoader.execute( query );
    }

    void
    updateSessions( List<SessionListItem> sessions, boolean withSearchResults )
    {
        // Null means nothing was loaded, so the current list and the notification check are left
        // as they are.
        if ( sessions != null ) {

            if ( this.sessionListFragment != null ) {
                SessionArrayAdapter adapter = this.sessionListFragment.getSessionArrayAdapter();
                if ( adapter != null ) {
                    // The adapter mode is set before the sessions are handed over, so the new rows
                    // render in the matching mode.
                    adapter.setSearchResultsMode( withSearchResults );
                }

                this.sessionListFragment.setSessions( sessions );
            }

            // The count is the size of the list just shown, which is the number of search hits
            // when a search is active.
            if ( SocialMediaNotification.shouldPostNotification( this, sessions.size() ) ) {
                SocialMediaNotification.postNotification( this );
            }
        }
    }

    private void
    handleIntent(Intent intent)
    {
        if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
            Log.d( LOG_TAG, "handleIntent :" + intent.getAction() );
        }

        if ( Intent.ACTION_SEARCH.equals( intent.getAction() ) ) {
            // The trimmed query is saved as a recent suggestion and shown in the widget, so the
            // history and the visible query match the search.
            String query = intent.getStringExtra( SearchManager.QUERY ).trim();
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions( this,
                    "com.cogi.mobile.search.suggestions", 1 );
            suggestions.saveRecentQuery( query, null );
            listSearchResultSessions( query );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void
    onCogiServiceConnected()
    {
        if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
            Log.d( LOG_TAG, "onCogiServiceConnected" );
        }
        // Each connection, including the one after every onResume bind, loads the contents and
        // starts a new sync chain; onPause removes the pending runnable of the previous chain.
        updateContents();
        doPeriodicSyncRequest();
    }

    /** {@inheritDoc} */
    @Override
    public void
    onUserChange(Context context)
    {
        if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
            Log.d( LOG_TAG, "onUserChange" );
        }
        // Dropping the cached notebook makes updateContents load the new user's current notebook.
        this.notebook = null;
        updateContents();
        requestUpdatesFromCloud();
    }

    /** {@inheritDoc} */
    @Override
    public void
    onCogiServiceDisconnected()
    {
    }

    /** {@inheritDoc} */
    @Override
    public boolean
    onCreateOptionsMenu( Menu menu )
    {
        // Returns true without adding items, so the options menu has no entries.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void
    onNotebookChange( int notebookId )
    {
        if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
            Log.d( LOG_TAG, "onNotebookChange" );
        }
        updateContents();
    }

    /**
     * Does a sync request then sets up a handler to request periodic updates from the cloud.
     */
    synchronized void
    doPeriodicSyncRequest()
    {
        // Runs one sync now and then re-posts itself every SYNC_REQUEST_PERIOD (60 * 1000 = 60000
        // ms, one minute) for as long as the handler is non-null.
        requestUpdatesFromCloud();
        if ( this.syncRequestHandler != null ) {
            this.syncRequestHandler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    NotebookActivity.this.doPeriodicSyncRequest();
                }
            }, SYNC_REQUEST_PERIOD );
        }
    }

    /**
     * If the current user has an account, request a sync.
     */
    void
    requestUpdatesFromCloud()
    {
        if ( this.cogiService.isConnected() ) {
            try {
                User currentUser = this.cogiService.getCurrentUser();
                if ( currentUser != null ) {
                    Account account = currentUser.getAccount();
                    if ( account != null ) {
                        Bundle extras = new Bundle();
                        // Asks the sync service to include sessions in this sync.
                        extras.putBoolean( "com.cogi.mobile.sync.extra.sessions", true );
                        CogiSyncService.requestSync( account, extras );
                    }
                }
            }
            catch ( RemoteException ex ) {
                Log.w( LOG_TAG, "failed to check current user", ex );
            }
        }
    }

    void
    updateContents()
    {
        if ( this.cogiService.isConnected() ) {
        	if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
        		Log.d( LOG_TAG, "updateContents" );
        	}
            // The notebook is fetched only when none is cached. Selecting a session and changing
            // user both clear it to force this fetch.
            boolean isNotebookFetched = this.notebook == null;
            if ( this.notebook == null) {
                try {
                    setNotebook( this.cogiService.getCurrentNotebook() );
                }
                catch ( RemoteException ex ) {
                    Log.w( LOG_TAG, "Couldn't get current notebook", ex );
                }
            }
            // While search results are shown, a notebook change does not replace the filtered
            // list; a freshly fetched notebook reruns the shown search.
            if ( ! this.isShowingSearchResults ) {
                listAllSessions();
            }
            else if ( isNotebookFetched ) {
                listSearchResultSessions( this.searchView.getQuery().toString() );
            }
            try {
                this.cogiService.checkSession();
            }
            catch ( RemoteException ex ) {
                Log.w( LOG_TAG, "faild to check current session", ex );
            }
        }
    }

    /**
     * Inner class that needs the enclosing activity. onCreate must run before showMainMenu or
     * closeMenus can do anything; onBackPressed has no null check.
     */
    class SlidingMenuManager {
        /** The sliding menu widget */
        private SlidingMenu slidingMenu;

        public void
        onCreate()
        {
            this.slidingMenu = new SlidingMenu( NotebookActivity.this );
            this.slidingMenu.setMode( 0 );
            this.slidingMenu.setTouchModeAbove( 1 );
            this.slidingMenu.setBehindOffsetRes( R.dimen.snapshot_tag_menu_behind_offset );
            this.slidingMenu.setShadowWidth( 100 );
            this.slidingMenu.setFadeEnabled( true );
            this.slidingMenu.setFadeDegree( 0.0f );
            this.slidingMenu.attachToActivity( NotebookActivity.this, 0, true );
            this.slidingMenu.setMenu( R.layout.frame_main_menu );
        }

        public boolean
        onBackPressed()
        {
            boolean handled = false;

            // Reports the back press as handled only when a menu was open and has just been
            // closed.
            if ( this.slidingMenu.isMenuShowing() || this.slidingMenu.isSecondaryMenuShowing() ) {
                this.slidingMenu.showContent();
                handled = true;
            }

            return handled;
        }

        void
        showMainMenu()
        {
            // Null until onCreate has run, in which case only a warning is logged.
            if ( this.slidingMenu != null ) {
                this.slidingMenu.showMenu( true );
            }
            else {
                Log.w( LOG_TAG, "SlidingMenu menu is null.  Cannot show main menu." );
            }
        }

        void
        closeMenus()
        {
            if ( this.slidingMenu != null ) {
                if ( this.slidingMenu.isMenuShowing() || this.slidingMenu.isSecondaryMenuShowing() ) {
                    this.slidingMenu.showContent();
                }
            }
        }
    }

    //-- inner classes

    /** Task for loading or searching for sessions */
    private class SessionLoader
            extends AsyncTask<String,Void,List<SessionListItem>>
    {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes fields set in the
         * background step visible to onPostExecute.
         */
        private boolean isForSearch = false;

        /**
         * Loads or searches for sessions.  If query params are supplied, this is treated as
         * a search task, otherwise, the sessions are loaded (not searched for).
         * @param queryArgs a list of query terms.
         *        Only the first term will be used, all others are ignored.
         * @return the session list, or null if cancelled or there is no notebook.
         */
        @Override
        protected List<SessionListItem>
        doInBackground( String... queryArgs )
        {
            if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
                Log.d( LOG_TAG, "SessionLoader.doInBackground: " + queryArgs.length + " params" );
            }

            List<SessionListItem> modelItems = null;
            if ( ! isCancelled() ) {
                if ( NotebookActivity.this.notebook != null ) {
                    List<Session> sessions;
                    // Any query argument makes this a search. Only the first term is used and the
                    // rest are ignored.
                    if ( queryArgs.length > 0 ) {
                        this.isForSearch = true;
                        sessions = NotebookActivity.this.notebook.searchSessions( NotebookActivity.this, queryArgs[0] );
                    }
                    else {
                        this.isForSearch = false;
                        sessions = NotebookActivity.this.notebook.getSessions( NotebookActivity.this );
                    }
                    modelItems = new ArrayList<SessionListItem>( sessions.size() );
                    for ( Session session : sessions ) {
                        modelItems.add( new SessionListItem( session ) );
                    }
                }
                else {
                    Log.w( LOG_TAG, "SessionLoader called, but there is no notebook." );
                }
            }
            // Null when the task was cancelled before starting or when there is no notebook.
            // updateSessions ignores null and leaves the list unchanged.
            return modelItems;
        }

        /**
         * Update the Notebook view with the retrieved session list.
         * @param sessions the retrieved session list.
         */
        @Override
        protected void
        onPostExecute( List<SessionListItem> sessions )
        {
            if ( Log.isLoggable( LOG_TAG, Log.DEBUG ) ) {
                Log.d( LOG_TAG, "SessionLoader.onPostExecute, " + ( sessions != null ? sessions.size() : "null" ) + " sessions" );
            }

            // A cancelled task was replaced by a newer request or stopped in onPause, so its
            // results are dropped.
            if ( ! isCancelled() ) {
                NotebookActivity.this.updateSessions( sessions, this.isForSearch );
            }
        }
    }
}
