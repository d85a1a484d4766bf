package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cogi.mobile.R;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.CloudSettingsActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.notebook.NotebookActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudFirstUseActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.tutorial.TutorialActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.KochavaAnalytics;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.Text;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.MainMenuFragment;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.SnapshotFragment;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.SnapshotSessionDetailsFragment;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagsFragment;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.WarnCloudStorageService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import net.hockeyapp.android.CrashManager;

/**
 * Implements the proxy's listener interfaces so the service can report connection, user and
 * session changes here, and the main menu fragment's interface so that fragment can ask this
 * activity to close its menus.
 */
public class SnapshotActivity extends CogiFragmentActivity implements 
CogiServiceProxy.Listener, 
CogiServiceProxy.OnUserChangeListener, 
CogiServiceProxy.OnSessionChangeListener,
MainMenuFragment.MainMenuActivity{

    // Static Data Members
    public static final String LOG_TAG = "SnapshotActivity";
    public static final String TUTORIAL_DIALOG_FRAGMENT_TAG = "tutorialDialogFragmentTag";

    // Data Members
    private final SlidingMenuManager slidingMenuManager = new SlidingMenuManager();
    /**
     * A single proxy for the activity's lifetime, bound in onStart and unbound in onStop; calls
     * that need the remote service either check isConnected first or handle RemoteException.
     */
    private final CogiServiceProxy cogiService = new CogiServiceProxy();
    /**
     * The last session seen from the service; onSessionChange compares against it to decide
     * whether to reload tags, and onTagsChanged uses it to drop results for a session that is no
     * longer current.
     */
    private Session currentSession;
    /**
     * Created in onCreate but acquired only by wakeLockControl while a session exists, and
     * released in onPause so it is not held while the screen is hidden.
     */
    private PowerManager.WakeLock wakeLock;
    private SnapshotSessionDetailsFragment sessionDetailsFragment;
    private SnapshotFragment snapshotFragment;

    /**
     * Cached when the service connects; a RemoteException there leaves the previous value in
     * place.
     */
    private User currentUser;
    /**
     * Set only when debug logging is on, because only the debug timing log at the end of onResume
     * reads it.
     */
    private long onCreateTime;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start the clock before any setup work so the onResume log covers the whole startup.
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)){
            onCreateTime = SystemClock.uptimeMillis();
        }

        // The capture tab is shown bold and selected because this activity is the capture side of
        // the two-tab action bar, while the review control opens the notebook.
        ActionBar ab = this.getSupportActionBar();
        ab.setCustomView(R.layout.ab_binary);
        ab.setDisplayShowTitleEnabled(false);
        View binaryViews = ab.getCustomView();
        TextView captureTabText = (TextView)binaryViews.findViewById(R.id.capture_text);
        captureTabText.setTypeface(captureTabText.getTypeface(), Typeface.BOLD);
        captureTabText.setSelected(true);
        binaryViews.findViewById(R.id.capture_pointer).setSelected(true);
        // The cloud button goes through showCloudDetails, which picks onboarding or settings
        // depending on the user's cloud feature.
        binaryViews.findViewById(R.id.menu_cloud).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showCloudDetails();
            }

        });
        View reviewView = binaryViews.findViewById(R.id.review);
        reviewView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // While help is being opened the review, main-menu and tag actions are ignored;
                // onResume clears the flag when this screen returns.
                if(isHelpClicked == false) {
                    final Intent intent = new Intent(SnapshotActivity.this, NotebookActivity.class);
                    startActivity(intent);
                }}
        });
        binaryViews.findViewById(R.id.main_menu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            	if(isHelpClicked == false) {
            		slidingMenuManager.showMainMenu();
            	}
            }

        });
        // Listeners are registered before the first bind in onStart so no callback is missed.
        cogiService.setListener(this);
        cogiService.setOnUserChangeListener(this);
        cogiService.setOnSessionChangeListener(this);
        // With readAgain set to false, defaults from each preference XML are written only on the
        // first run and do not overwrite values the user has changed.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.preferences1337, false);
        setContentView(R.layout.activity_snapshot);
        // Must follow setContentView, because the manager looks up the tags fragment from the
        // layout and attaches the sliding menu to this window.
        slidingMenuManager.onCreate();

        final PowerManager manager = (PowerManager)getSystemService(POWER_SERVICE);
        // A SCREEN_DIM lock keeps the screen on at low brightness; it is not acquired here.
        wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SnapshotActivityWakelockTag");
       KochavaAnalytics.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onStart");
        }
        // Fragments are looked up again on each start, so the references match the fragments
        // currently attached after any recreation.
        slidingMenuManager.onStart();
        // Binding is asynchronous; until onCogiServiceConnected fires, isConnected is false and
        // the session and wake-lock checks do nothing.
        cogiService.bind(this);
        FragmentManager fm = getSupportFragmentManager();
        sessionDetailsFragment = (SnapshotSessionDetailsFragment)fm.findFragmentById(R.id.sessionDetails);
        snapshotFragment = (SnapshotFragment)fm.findFragmentById(R.id.snapshots);
    }

    @Override
    protected void onResume() {
    	// Cleared before anything else so that coming back from HelpActivity re-enables the
    	// navigation controls.
    	isHelpClicked = false;
        super.onResume();
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onResume");
        }
        // Both calls do nothing until the service is connected; on the first resume
        // onCogiServiceConnected repeats them once binding completes.
        updateCurrentSession();
        wakeLockControl();


        // markShown in showTutorial records the display so the tutorial does not keep reopening on
        // each resume.
        if(CogiPreferences.State.TutorialVersionShown.shouldShow(this)) {
        	final int lastVersionShown = CogiPreferences.State.TutorialVersionShown.lastVersionShown(this);
        	showTutorial(lastVersionShown);
        }
        
        checkForCrashes();
        
        // Sends a screen-view hit on every resume, so each return to this screen counts as a view.
        Tracker t = ((CogiApplication)getApplication()).getTracker();
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Enable the Remarketing Usage Reporting
        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID");
        
        // onCreateTime is set only once, so on later resumes the logged time also includes how
        // long the activity stayed in the background.
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)){
            Log.d(LOG_TAG, "At end of onResume(), took, " + (SystemClock.uptimeMillis() - onCreateTime)+ " ms.");
        }
    }
    
    /**
     * Reads the crash-report app identifier from this package's manifest meta-data;
     * NameNotFoundException is rethrown unchecked, since looking up the app's own package is not
     * expected to fail.
     */
    private void checkForCrashes() {
        try {
            final ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            final String appId = ai.metaData.getString("net.hockeyapp.android.appIdentifier");
            CrashManager.register(this, appId, new CogiCrashManagerListener());
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    

    @Override
    protected void onPause() {
        super.onPause();
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPause");
        }
        // The isHeld guard matters because releasing a wake lock that is not held throws.
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }
        
       
        
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with bind in onStart, so the service connection lasts only while the activity is
        // visible.
        cogiService.unbind(this);

        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onStop");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onDestroy");
        }
    }

    /**
     * Hook from the base activity, answered with the application-wide workflow visibility flag.
     */
    @Override
    protected boolean bufferingRequiredOnPause() {
        return CogiApplication.inCogiWorkflowVisibilityOverride();
    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    /**
     * Returns false for every item, leaving selections unhandled here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        item.getItemId();
        return false;
    }
    
    /**
     * Set by showHelp and cleared only in onResume; while true, the review, main-menu and tag
     * actions are blocked.
     */
    private boolean isHelpClicked = false;

	/**
	 * Opens help at most once until the next resume, and disables sliding so no panel opens over
	 * it. The extras tell HelpActivity whether a session is active, whether to offer call help
	 * (only when the local phone is domestic to "us"), and whether demo mode is on. If the service
	 * call throws, the extras after it are left unset, but help still starts.
	 */
	private void showHelp() {
		if(isHelpClicked == false) {
			isHelpClicked = true;
			this.slidingMenuManager.setSlidingEnabled(false);
			
			Intent intent = new Intent(this, HelpActivity.class);
	        intent.setAction("actionShowhelpSnapshotActivity");
	        if(cogiService != null) {
	            try {
	                intent.putExtra("inSession", cogiService.getCurrentSession() == null ? false : true);
	                boolean showHelp = PhoneNumber.isLocalPhoneDomestic(this, "us");
	                intent.putExtra("showCallHelp", showHelp);
	                intent.putExtra("showHelpDemo", CogiPreferences.Demo.DemoMode.get(this));
	            } catch (RemoteException e) {
	                Log.w(LOG_TAG, "showHelp called and there was a problem with cogiService - probably not yet connected.", e);
	            }
	        }
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			
		}
	}
	
	
    
    /**
     * Marks the tutorial as shown right after starting it, so a later resume does not launch it
     * again.
     */
    private void showTutorial(final int lastVersionShown) {
        final Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
        CogiPreferences.State.TutorialVersionShown.markShown(this);
        overridePendingTransition(R.anim.slide_up_in, 0);
    }

    /**
     * Shows cloud onboarding by default. It switches to cloud settings only when the service is
     * connected, a current user exists, and that user has the CLOUD feature. A RemoteException is
     * treated the same as not having the feature.
     */
    private void showCloudDetails() {
        boolean shouldShowOnboarding = true;
        if(cogiService.isConnected()) {
            try {
                final User currentUser = cogiService.getCurrentUser();
                if(currentUser != null) {
                    if(currentUser.hasFeature(this, "CLOUD")) {
                        shouldShowOnboarding=false;
                    }
                }
            }catch (final RemoteException e) {
                //will simply treat like they don't have this feature.
            }
        }
        if(shouldShowOnboarding) {
            final Intent intent = new Intent(this, CloudOnboardingActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_up_in, 0);
        }else {
            final Intent intent = new Intent(this, CloudSettingsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Repeats the session and wake-lock checks, because onResume may have run before the bind
     * finished. It then caches the user, lets CloudFirstUseActivity decide whether to appear, and
     * starts the storage warning service only for a user with an account. A RemoteException skips
     * those steps silently.
     */
    @Override
    public void onCogiServiceConnected() {
        updateCurrentSession();
        
        wakeLockControl();
        
        try {
            currentUser = cogiService.getCurrentUser();
            CloudFirstUseActivity.showIfAppropriate(this, currentUser);
            if(currentUser != null && currentUser.getAccount() != null) {
                WarnCloudStorageService.startService(this, currentUser.getAccount());
            }
        }catch (final RemoteException e) {
        }
    }

    /**
     * checkSession runs before the session is read back from the service. Sliding is enabled only
     * when a session exists, because tags belong to a session, and the tags panel is reloaded,
     * which clears it when there is none. This does nothing while disconnected.
     */
    private void updateCurrentSession() {
        if(cogiService.isConnected()) {
            try {
                cogiService.checkSession();
                
                this.currentSession = cogiService.getCurrentSession();
                slidingMenuManager.setSlidingEnabled(currentSession != null);
        	    slidingMenuManager.updateTags(currentSession);
        	    
        	   
                
            }catch (final RemoteException e) {
                Log.w(LOG_TAG, "Failed to check the current session", e);
            }


        }
       
    }

    @Override
    public void onCogiServiceDisconnected() {
    }

    @Override
    public void onUserChange(final Context context) {
        checkCurrrentUser();
        
    }

    /**
     * The sliding state follows the service's own current session, while the tag list follows the
     * session argument.
     */
    @Override
    public void onSessionChange(final Session session, final Context context) {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onSessionChange");
        }
        try {
           final Session current = cogiService.getCurrentSession();
           slidingMenuManager.setSlidingEnabled(current != null);
            
        }catch (final RemoteException e )
        {
            Log.w(LOG_TAG, "Failed to get session on session change" , e);
            
        }

        // Reloads tags only on a real change. For example, current A and new A gives no reload,
        // null to null gives no reload, A to null reloads (clearing the panel), and null to B or A
        // to B reloads.
        if((session == null && currentSession != null) ||
                (session != null && !session.equals(currentSession)))
        {
            slidingMenuManager.updateTags(session);
        }
        this.currentSession = session;
        
        // Re-evaluated on every session change, so the wake lock is acquired when a session starts
        // and released when it ends.
        wakeLockControl();

    }

		@Override
		public void onBackPressed() {
			// Back first closes any open side panel; the default back behavior runs only when no
			// panel was open.
			if(!this.slidingMenuManager.onBackPressed()) {
				super.onBackPressed();
			}
		}

		/**
		 * Ignored while help is pending, like the other navigation actions.
		 */
		public void onClickTag() {
			if(isHelpClicked == false) {
				this.slidingMenuManager.showTags();
			}
		}

    @Override
    public void closeMainMenu() {
    	// Shows the content only if a panel is open, so it is harmless when none is.
    	this.slidingMenuManager.closeMenus();
    }
    
    /**
     * Owns the SlidingMenu and tracks which panel is open in state (content, tags or main).
     * Closing the tags panel uses that state to commit tag edits, and slidingEnabled chooses
     * between both panels and only the left main menu.
     */
    private class SlidingMenuManager {
        private SlidingMenu slidingMenu;
        private TagsFragment tagsFragment;
        /**
         * May be changed before slidingMenu exists; setMode applies it once the menu is built in
         * onCreate.
         */
        private boolean slidingEnabled = true;
        private int state = STATE_CONTENT;

        private static final int STATE_CONTENT = 0;
        private static final int STATE_TAGS = 1;
        private static final int STATE_MAIN = 2;

        /**
         * Builds and attaches the menu to the activity window with tags on the secondary (right)
         * side and the main menu on the primary (left) side. setMode then applies any
         * slidingEnabled value set earlier.
         */
        public void onCreate(){
            // retrieve the fragments
            tagsFragment = (TagsFragment)getSupportFragmentManager().findFragmentById(R.id.tagsFragment);
            // configure the SlidingMenu
            slidingMenu = new SlidingMenu(SnapshotActivity.this);
            slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            slidingMenu.setBehindOffsetRes(R.dimen.snapshot_tag_menu_behind_offset);
            slidingMenu.setShadowWidth(100);
            slidingMenu.setFadeEnabled(true);
            // A fade degree of zero means the behind view is not dimmed even though fading is on.
            slidingMenu.setFadeDegree(0f);
            slidingMenu.attachToActivity(SnapshotActivity.this, SlidingMenu.SLIDING_WINDOW, true);
            slidingMenu.setSecondaryMenu(R.layout.frame_tags);
            slidingMenu.setMenu(R.layout.frame_main_menu);
            setMode();
            slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

                @Override
                public void onOpened() {
                    // Works out which panel opened from the menu itself; opening tags also reloads
                    // the tag list with the current user.
                    slidingMenu.setSlidingEnabled(true);
                    if(slidingMenu.isSecondaryMenuShowing()) {
                        state = STATE_TAGS;
                        onOpenTags();
                    }else if(slidingMenu.isMenuShowing()) {
                        state = STATE_MAIN;
                    }else{
                        state = STATE_CONTENT;
                    }
                }
            });
            slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

                @Override
                public void onClose() {
                    // Runs as a panel starts closing. Only leaving the tags panel needs work,
                    // because that is when selections are saved to the session.
                    switch(state)
                    {
                    case STATE_CONTENT:
                        Log.w(LOG_TAG, "onClose called, but in STATE_CONTENT");
                        break;
                        
                    case STATE_TAGS:
                        onCloseTags();
                        break;
                        
                    case STATE_MAIN:
                        break;
                    }

                }
            });

            slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                @Override
                public void onClosed() {
                    // After any close the state returns to content and the mode is applied again
                    // from slidingEnabled.
                    state = STATE_CONTENT;
                    setMode();
                }

            });
        }
        
        public void onStart(){
         // retrieve the fragments
            tagsFragment = (TagsFragment)getSupportFragmentManager().findFragmentById(R.id.tagsFragment);
        }
        
        /**
         * Returns true only when a panel was open and has been closed, telling the activity not to
         * run its own back handling.
         */
        public boolean onBackPressed() {
            boolean handled = false;
            if(slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
                slidingMenu.showContent();
                handled = true;
            }
            
            return handled;
        }
        
        
        public void showTags() {
            if (slidingMenu != null) {
                slidingMenu.showSecondaryMenu(true);
            } else {
                Log.w(LOG_TAG, "SlidingMenu menu is null.  Cannot showTags.");
            }
        }
        
        public void showMainMenu() {
            if (slidingMenu != null) {
                slidingMenu.showMenu(true);
            } else {
                Log.w(LOG_TAG, "SlidingMenu menu is null.  Cannot show main menu.");
            }
        }
        
        public void closeMenus() {
            if(slidingMenu != null) {
                if(slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
                    slidingMenu.showContent();
                }
            }
        }
        
        /**
         * Each call resets the fragment with the current user and clears it. Contact and text tags
         * are loaded only for a non-null session, so a null session leaves the panel empty. A
         * RemoteException from the user lookup skips the clear and reload.
         */
        public void updateTags(final Session session) {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "updateTags(" + session + ")");
            }
            if (tagsFragment != null) {
                
                try {
                    tagsFragment.setUser(cogiService.getCurrentUser());   
                    tagsFragment.clear();
                    if(session != null) {
                        final List<ContactTag> contactTags = session.getContactTags(SnapshotActivity.this);
                        tagsFragment.setContacts(contactTags);
                        final List<TextTag> textTags = session.getTextTags(SnapshotActivity.this);
                        tagsFragment.setTexts(textTags);
                    }
                }catch (final RemoteException re) {
                    Log.w(LOG_TAG, "Failed to get the current user", re);
                }
            }else {
                Log.w(LOG_TAG, "SlidingMenuManager.clearTags called, bu there is no tagsFragment");
            }
        }

        /**
         * Any open panel is closed before the mode changes, so a panel is not left showing when
         * its side is switched off. If the menu is not built yet, the flag is only stored.
         */
        public void setSlidingEnabled(final boolean enabled) {
            this.slidingEnabled = enabled;
            if(slidingMenu != null) {
                if(slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
                    slidingMenu.showContent();
                }
                setMode();
            } else {
                Log.d(LOG_TAG, "SlidingMenu is null.  Cannot set sliding is enabled, but will be set later.");
            }
        }

        /**
         * Requires slidingMenu to be non-null; every caller here either runs after it is built or
         * checks it first.
         */
        private void setMode() {
            if(slidingEnabled) {
                slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
            }else {
                slidingMenu.setMode(SlidingMenu.LEFT);
            }
        }

        /**
         * Passes the fragment the current user before refreshing its contents each time the tags
         * panel opens.
         */
        private void onOpenTags() {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onOpenTags");
            }
            if (tagsFragment != null) {

            try {
                    tagsFragment.setUser(cogiService.getCurrentUser());
                    tagsFragment.refresh();
             }catch (final RemoteException re) {
                 Log.w(LOG_TAG, "Failed to get the current user", re);
             }
            }else {
                Log.w(LOG_TAG, "SlidingMenuManager.onOpenTags called, bu there is no tagsFragment");
            }
        }

        /**
         * Hides the keyboard, then collects the fragment's selected texts and contacts into sets,
         * which removes duplicates. The sets and a session are handed to TagUpdaterTask. If there
         * is no session but something is selected, a new session is started first; if that fails
         * or returns null, the edits are dropped with a warning.
         */
        private void onCloseTags() {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onCloseTags");
            }
            if (tagsFragment != null) {

                tagsFragment.hideKeyboard();

                final List<Text> texts = tagsFragment.getTexts();
                final List<Contact> contacts = tagsFragment.getContacts();
                
                Session session = currentSession;
                final HashSet<Text> selectedTexts = new HashSet<Text>();
                final HashSet<Contact> selectedContacts = new HashSet<Contact>();
                
                
                // The counts only decide whether a session must be started to hold the selections;
                // null lists count as zero.
                int textTagsCount = 0;
                int contactTagsCount = 0;
                if(texts != null) {
                    textTagsCount += texts.size();
                    selectedTexts.addAll(texts);
                }
                
                if(contacts != null) {
                    contactTagsCount += contacts.size();
                    selectedContacts.addAll(contacts);
                }
                
                if(session == null) {
                    if((textTagsCount + contactTagsCount) > 0) {
                        Log.w(LOG_TAG, "Starting a new session since there are tags to be added/removed.  This probably shouldn't ever be called as tags shouldn't be editable outside a session");
                        try {
                            // A non-null result from startNewSession is taken to mean the service
                            // now reports that session as current, so it is read back from the
                            // service.
                            session = cogiService.startNewSession() == null ? null : cogiService.getCurrentSession();
                        }catch (final RemoteException re) {
                            Log.w(LOG_TAG, "failed to start new session", re);
                            session = null;
                        }
                    }
                }
                if(session != null) {
                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Starting task to update tags.");
                    }
                    new TagUpdaterTask().execute(selectedTexts, selectedContacts, session);
                }else {
                    Log.w(LOG_TAG, "Null session onCloseTags even after trying to start a new session");
                }
            }else {
                Log.w(LOG_TAG, "tagsFragment is null onCloseTags");
            }

        }


        /**
         * Takes its parameters in a fixed order: selected-text set, selected-contact set, then
         * session. It returns a two-element array: added tag labels at index 0 and removed tag
         * labels at index 1. The session field, set in the background, is read on the UI thread in
         * onPostExecute.
         */
        private class TagUpdaterTask extends AsyncTask<Object, Void, List<String>[]>{

            private Session session;


            @Override
            protected List<String>[] doInBackground(final Object... params) {
                final LinkedList<String> addedTagText = new LinkedList<String>();
                final LinkedList<String> removedTagText = new LinkedList<String>();
                // Generic arrays cannot be created directly, so a raw List array is filled with
                // the two lists.
                final List<String>[] result = new List[2];
                result[0] = addedTagText;
                result[1] = removedTagText;
                
                
                @SuppressWarnings("unchecked")
                final HashSet<Text> selectedTexts = (HashSet<Text>)params[0];
                @SuppressWarnings("unchecked")
                final HashSet<Contact> selectedContacts = (HashSet<Contact>)params[1];
                session = (Session)params[2];

                
                if(session != null) {
                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Checking whether to add or remove any tags");
                    }


                    // Previous texts and contacts become sets for membership tests. Contact tags
                    // whose contact is gone are queued for deletion without adding a label to the
                    // removed list.
                    final List<TextTag> previousTextTags = session.getTextTags(SnapshotActivity.this);
                    final List<ContactTag> previousContactTags = session.getContactTags(SnapshotActivity.this);

                    final List<ContactTag> contactTagsToDelete = new LinkedList<ContactTag>();
                    final HashSet<Text> previousTexts = new HashSet<Text>();
                    for(final TextTag tag : previousTextTags) {
                        previousTexts.add(tag.getText());
                    }
                    final HashSet<Contact> previousContacts = new HashSet<Contact>();
                    for(final ContactTag tag : previousContactTags) {
                        if(tag.getContact() != null) {
                            previousContacts.add(tag.getContact());
                        } else {
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Tag for contact no longer has associated contact, it will be deleted.");
                            }
                            contactTagsToDelete.add(tag);
                        }
                    }

                    // Every tag added in one pass shares the same session id and timestamp.
                    final int sessionId = session.getId();
                    final long tagTime = System.currentTimeMillis();
                    final List<TextTag> newTextTags = new LinkedList<TextTag>();
                    // The added tags are the selected items not yet tagged. For example, previous
                    // {a, b} and selected {b, c} adds c and keeps b untouched.
                    for(final Text selectedText : selectedTexts) {
                        if(!previousTexts.contains(selectedText)) {
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Will add tag for " + selectedText.getText());
                            }
                            final TextTag newTag = new TextTag(sessionId, selectedText);
                            newTag.setTime(tagTime);
                            newTextTags.add(newTag);
                            addedTagText.add(newTag.getDisplayText());
                        }
                    }
                    TextTag.insertBatch(SnapshotActivity.this, newTextTags);

                    final List<ContactTag> newContactTags = new LinkedList<ContactTag>();
                    for(final Contact selectedContact : selectedContacts) {
                        if(!previousContacts.contains(selectedContact)) {
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Will add tag for " + selectedContact.getFullDisplayName(SnapshotActivity.this));
                            }
                            final ContactTag newTag = new ContactTag(sessionId, selectedContact);
                            newTag.setTime(tagTime);
                            newContactTags.add(newTag);
                            addedTagText.add(newTag.getDisplayText());
                        }
                    }
                    ContactTag.insertBatch(SnapshotActivity.this, newContactTags);

                    // Each previous text that is no longer selected loses every tag referencing
                    // it, and each of those tags adds a label, so with previous {a, b} and
                    // selected {b, c}, three tags on a give three removed labels.
                    final List<TextTag> textTagsToDelete = new LinkedList<TextTag>();
                    for(final Text previousText : previousTexts) {
                        if(! selectedTexts.contains(previousText)) {
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Will remove all tags for Text, " + previousText.getText());
                            }
                            for(final TextTag previousTag : previousTextTags) {
                                if(previousText.equals(previousTag.getText())) {
                                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "  will remove Text Tag, " + previousTag.getDisplayText() + " at " + new Date(previousTag.getTime()));
                                    }
                                    textTagsToDelete.add(previousTag);
                                    removedTagText.add(previousTag.getDisplayText());
                                }
                            }
                        }
                    }
                    session.deleteTags(SnapshotActivity.this, textTagsToDelete);

                    for(final Contact previousContact : previousContacts) {
                        if(! selectedContacts.contains(previousContact)) {
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Will remove all tags for Contact, " + previousContact.getFullDisplayName(SnapshotActivity.this));
                            }
                            for(final ContactTag previousTag : previousContactTags) {
                                if(previousContact.equals(previousTag.getContact())) {
                                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "  will remove Contact Tag, " + previousTag.getDisplayText() + ", at " + new Date(previousTag.getTime()));
                                    }
                                    contactTagsToDelete.add(previousTag);
                                    removedTagText.add(previousTag.getDisplayText());
                                }
                            }
                        }
                    }
                    // This list also holds the orphaned contact tags queued earlier, so those are
                    // deleted in the same call.
                    session.deleteTags(SnapshotActivity.this, contactTagsToDelete);

                    // Reloads the session from storage after the inserts and deletes so later
                    // reads see the new tags.
                    session.refresh(SnapshotActivity.this);
                } else {
                    Log.w(LOG_TAG, "Null current session when updating tags - tags will not be updated");
                }

                return result;
            }


            @Override
            protected void onPostExecute(final List<String>[] result) {
                // Results are dropped when the task was cancelled or ran without a session.
                if(! isCancelled()) {
                    if(session != null) {
                        onTagsChanged(result[0], result[1], session);
                    }
                }

            }

        }

    }

    /**
     * Acts only if at least one tag was added or removed and the session is still the current one.
     * It then passes the labels to the snapshot fragment and updates the session name in the
     * details fragment. Results for an older session are dropped.
     */
    private void onTagsChanged(final List<String> tagsAdded,
            final List<String> tagsRemoved,
            final Session session) {
        if( tagsAdded.size() + tagsRemoved.size() > 0) {
            if(session.equals(currentSession)){
                if(snapshotFragment != null) {
                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "onTagsChanged, tagsAdded: " + tagsAdded.size() + ", tagsRemoved: " + tagsRemoved.size());
                    }
                    snapshotFragment.onTagsChanged(tagsAdded.toArray(new String[tagsAdded.size()]),
                            tagsRemoved.toArray(new String[tagsRemoved.size()]));
                    sessionDetailsFragment.updateSessionName(session);
                    
                }else{
                    Log.w(LOG_TAG, "onTagsChanged, no snapshotFragment");
                }
            } else if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onTagsChanged, but we're on a different session now.");
            }
        }else {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onTagsChanged, no tags added or removed.");
            }
        }
    }

    /**
     * Returns false only when the service is connected, the user is missing or has no account, and
     * the RequireCogiUser preference is set; in that case it opens SplashActivity. It returns true
     * when disconnected or when the lookup throws, because the user cannot be checked then.
     */
    private boolean checkCurrrentUser() {
        boolean couldProceed = true;
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
            Log.d(LOG_TAG, "checkCurrentUser()");
        }
        if(cogiService.isConnected()) {
            try {
                final User currentUser = cogiService.getCurrentUser();
                if(currentUser == null || (!currentUser.hasAccount())) {
                    if(CogiPreferences.Features.RequireCogiUser.get(this))
                    {
                        couldProceed = false;
                     if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Current user doesn't have a registered account - will go to splash screen.");
                        }
                        final Intent intent = new Intent(this, SplashActivity.class);
                        startActivity(intent);
                        

                    }else{
                        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Current user doesn't have a registered account, but according to the preferences, that's not yet required.");
                        }
                    }
                }
            }catch(final RemoteException e) {
                Log.w(LOG_TAG, "Failed to get the current user, so we won't know to start the CurrentUserSelectorActivity if that user doesn't have an account.", e);
            }
        }else {
            Log.w(LOG_TAG, "checkCurrentUser() called, but cogiService is not yet connected, so we can't get the current user.");
        }

        return couldProceed;


    }

    /**
     * Holds the lock exactly while the connected service reports a session and releases it when
     * disconnected. The isHeld checks matter because wake locks are reference-counted by default,
     * so repeated acquires would need matching releases. A RemoteException leaves the lock as it
     * was.
     */
    private synchronized void wakeLockControl() {
        if(cogiService.isConnected())
        {
            try {
                final Session current = cogiService.getCurrentSession();
                if(current != null)
                {

                    if(!wakeLock.isHeld()) {
                        wakeLock.acquire();

                    }


                }else if(wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }catch (final RemoteException e) {
                if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.w(LOG_TAG, "Failed to check the current session. WAKE_LOCK not acquired", e);
                }
            }
        }else if(wakeLock.isHeld()){
            wakeLock.release();
        }
    }

}
