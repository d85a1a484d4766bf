/*
 * Hosts the main capture screen. It holds back setup behind a one-time permissions screen, then
 * binds to a background service proxy and keeps the UI in step with that service's current user,
 * session and call. finishOnCreate does the real setup once, and onResume refreshes only after
 * that has happened. onPause reverses what onResume started: the service binding, call monitoring,
 * wake lock and pending UI callbacks. Session changes drive the sliding tag panel and a screen-dim
 * wake lock. Telephony events from the call monitor drive three overlays: one offers to join an
 * ongoing call, one starts phone onboarding and one shows that a join is connecting.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.cogi.mobile.R;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.CogiCrashManagerListener;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.HelpActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection.PlanSelectionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.status.AccountStatusActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.DialerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.notebook.NotebookActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudFirstUseActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature.PhoneFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.tutorial.TutorialActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CallPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.DemoPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.mainmenu.MainMenuFragment;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.ActivityPermissionRequester;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsActivity;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.WarnCloudStorageService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.toolbar.ToolbarManager;

import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;

/**
 * Receives callbacks from three sources: the service proxy (connection, user and session changes),
 * the main menu fragment (closeMainMenu) and the call monitor (in or out of a call, hook state).
 * All of them end up refreshing the same shared fields and overlays.
 */
public class SnapshotActivity extends CogiFragmentActivity implements CogiServiceProxy.Listener,
    CogiServiceProxy.OnUserChangeListener, CogiServiceProxy.OnSessionChangeListener,
    MainMenuFragment.MainMenuActivity, UnmanagedCallMonitor.Receiver {

    /**
     * Intent action that onNewIntent turns into a plan-selection launch, at most once between
     * pauses.
     */
    public static final String ACTION_CHANGE_PLAN = "com.cogi.mobile.snapshotactivity.action.changeplan";

    public static final String LOG_TAG = "SnapshotActivity";

    /**
     * Created in onResume and nulled in onPause. Delayed overlay refreshes are posted here, so
     * removing its callbacks on pause drops any refresh still pending.
     */
    private Handler uiEventHandler;

    final CogiServiceProxy cogiService = new CogiServiceProxy();
    /**
     * Last session this screen has seen. onSessionChange compares against it to decide whether
     * tags need reloading, and onTagsChanged ignores events for any other session.
     */
    Session currentSession;

    private SnapshotFragment snapshotFragment;
    private SnapshotSessionDetailsFragment sessionDetailsFragment;
    /**
     * Created but not acquired in finishOnCreate. Only wakeLockControl acquires it, and onPause
     * releases it.
     */
    private PowerManager.WakeLock wakeLock;

    private ToolbarManager toolbarManager;

    private final SlidingMenuManager slidingMenuManager = new SlidingMenuManager(this);

    /**
     * Overlays shown by updateOverlayState. Each gets an empty click listener so taps on the
     * overlay are consumed instead of reaching the views underneath.
     */
    private View overlayUnmanagedCall, overlayUnmanagedCallOnboarding, overlayUnmanagedCallConnecting;
    private JoinUnmanagedCallTask joinUnmanagedCallTask;
    private CogiAlertDialog joinUnmanagedCallDialog;

    private User currentUser;
    /**
     * True when the current user has the PHONE feature. It chooses between the join overlay and
     * the onboarding overlay during a call.
     */
    private boolean currentUserHasPhone = false;
    /**
     * Set by showHelp and cleared in onResume. While set, the home, review and tag actions do
     * nothing, so only one help screen opens.
     */
    private boolean isHelpClicked = false;

    private boolean isInUnmanagedCall = false;
    /**
     * Number reported by the call monitor; JoinUnmanagedCallTask receives it when the user
     * confirms joining.
     */
    private String unmanagedCallNumber;
    private final UnmanagedCallMonitor unmanagedCallMonitor = new UnmanagedCallMonitor(this);
    /**
     * Wall-clock millis at which a joined call counts as connected, or -1 when there is none.
     * While the current time is before it and no call is active, the connecting overlay stays
     * visible.
     */
    private long callConnectedTime;
    /**
     * Cleared in onPause, so a change-plan intent is acted on only once per resumed period.
     */
    private boolean actionHandled = false;
    /**
     * Keeps onCreate and onResume from both opening the permissions screen before a result comes
     * back.
     */
    private boolean isPermissionsCalled = false;

    /**
     * Handles the result of the permissions screen.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the permissions screen are handled; anything else just reaches the
        // superclass.
        if (requestCode == PermissionsHelper.PERMISSIONS_ACTIVITY_REQUEST_CODE){
            if (PermissionsHelper.shouldAskForPermission()) {
                if (resultCode == RESULT_OK) {
                    // Accepted after the screen opened from onCreate: setup was deferred, so it
                    // runs now unless toolbarManager shows it already ran.
                    if (data.hasExtra("Calling_Method")) {
                        if (data.getExtras().getString("Calling_Method").equals("OnCreate")) {
                            isPermissionsCalled = false;
                            if (toolbarManager == null) finishOnCreate();
                        }
                    }
                } else {
                    // Declined. If the first check is already recorded, setup proceeds without the
                    // permissions. Otherwise the check is recorded and the screen opens once more,
                    // carrying the same calling method.
                    if (ApplicationState.PermissionsFirstCheck.wasChecked(this)) {
                        if (toolbarManager == null) finishOnCreate();
                    } else {
                        ApplicationState.PermissionsFirstCheck.set(this, true);
                        Intent intent = new Intent(this, PermissionsActivity.class);
                        intent.putExtra("Calling_Method", data.getStringExtra("Calling_Method"));
                        startActivityForResult(intent, PermissionsHelper.PERMISSIONS_ACTIVITY_REQUEST_CODE);
                    }
                }
            }
        }
    }


    //Permission check
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three conditions must hold to open the permissions screen, and setup then waits for
        // onActivityResult. The flag is stored before the screen opens, so on later launches
        // finishOnCreate runs straight away.
        if (PermissionsHelper.shouldAskForPermission() && !ApplicationState.PermissionsFirstCheck.wasChecked(this) && !PermissionsHelper.haveAllDefaultPermissions(this)) {
            if (!isPermissionsCalled) {
                isPermissionsCalled = true;
                ApplicationState.PermissionsFirstCheck.set(this, true);
                Intent intent = new Intent(this, PermissionsActivity.class);
                intent.putExtra("Calling_Method", "OnCreate");
                startActivityForResult(intent, PermissionsHelper.PERMISSIONS_ACTIVITY_REQUEST_CODE);
            }
        } else {
            finishOnCreate();
        }

    }
    /**
     * The actual creation work, run once either from onCreate or after the permissions result.
     * Creating toolbarManager marks it as done, which onResume, onPause and onActivityResult
     * check.
     */
    private void finishOnCreate() {


        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onCreate");
        // Listeners are set before onResume binds the service, so the first connection callback
        // already reaches this activity.
        cogiService.setListener(this);
        cogiService.setOnUserChangeListener(this);
        cogiService.setOnSessionChangeListener(this);

        setContentView(R.layout.activity_snapshot);

        toolbarManager = new ToolbarManager(this);
        toolbarManager.init(true);
        toolbarManager.setHomeOnClickListener(view -> {
            if (!isHelpClicked)
                slidingMenuManager.showMainMenu();
        });

        toolbarManager.setReviewOnClickListener(view -> {
            if (!isHelpClicked) {
                startActivity(new Intent(this, NotebookActivity.class));
            }
        });

        // The right toolbar action opens help, and showHelp applies its own single-open guard.
        toolbarManager.setRightActionOnClickListener(view -> showHelp());

        overlayUnmanagedCall = findViewById(R.id.overlay_unmanaged_call);
        overlayUnmanagedCall.setOnClickListener(view -> { });
        findViewById(R.id.connect_unmanaged_call).setOnClickListener(view -> onClickConnectUnmanagedCall());

        overlayUnmanagedCallOnboarding = findViewById(R.id.overlay_unmanaged_call_onboarding);
        overlayUnmanagedCallOnboarding.setOnClickListener(view -> { });
        findViewById(R.id.unmanaged_call_onboarding).setOnClickListener(view -> startPhoneOnboarding());

        overlayUnmanagedCallConnecting = findViewById(R.id.overlay_unmanaged_call_connecting);
        overlayUnmanagedCallConnecting.setOnClickListener(view -> { });

        slidingMenuManager.onCreate();

        // Routes the launching intent through the same change-plan handling as intents delivered
        // later.
        onNewIntent(getIntent());

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SnapshotActivityWakelockTag");

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onStart");

        // Fragments come from the layout set in finishOnCreate. If that has not run yet, no layout
        // is set and both lookups give null.
        slidingMenuManager.onStart();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        sessionDetailsFragment = (SnapshotSessionDetailsFragment) fragmentManager.findFragmentById(R.id.sessionDetails);
        snapshotFragment = (SnapshotFragment) fragmentManager.findFragmentById(R.id.snapshots);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (PermissionsHelper.shouldAskForPermission() && !ApplicationState.PermissionsFirstCheck.wasChecked(this) && !PermissionsHelper.haveAllDefaultPermissions(this)) {
            if (!isPermissionsCalled) {
                isPermissionsCalled = true;
                ApplicationState.PermissionsFirstCheck.set(this, true);
                Intent intent = new Intent(this, PermissionsActivity.class);
                intent.putExtra("Calling_Method", "OnResume");
                startActivityForResult(intent, PermissionsHelper.PERMISSIONS_ACTIVITY_REQUEST_CODE);
            }
        } else if (toolbarManager != null) {
            // Runs only once finishOnCreate has set up the views, which waits for the
            // permissions screen when onCreate opened it.
            // Re-enables toolbar and tag actions that showHelp blocked.
            isHelpClicked = false;
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onResume");
            // Created on the main thread, so delayed overlay refreshes posted to it run on the UI
            // thread.
            uiEventHandler = new Handler();

            // Binding completes asynchronously through onCogiServiceConnected. Until then, the
            // updates below find the service disconnected and do nothing.
            cogiService.bind(this);

            toolbarManager.onResume();

            updateForCurrentUser();
            updateCurrentSession();
            wakeLockControl();
            // wire this up for telephony in-call events for unmanaged calls
            unmanagedCallMonitor.start(this);

            // The tutorial opens only while its shown-version state says so;
            // showTutorialforFirstUseExperience marks it shown.
            if (ApplicationState.TutorialVersionShown.shouldShow(this)) {
                showTutorialforFirstUseExperience();
            }

            FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Capture");
            FirebaseAnalyticsWrapper.setBackupDuration(this, HighlightPreferences.BufferLength.get(this));
            checkForCrashes();
            //Adwords
            AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), "879511969");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent or any other action is ignored. CLEAR_TOP brings an existing
        // plan-selection screen to the front instead of stacking a second one.
        if (intent != null && ACTION_CHANGE_PLAN.equals(intent.getAction()) && !actionHandled) {
            //prevent this action from firing twice
            actionHandled = true;

            //show the possible plan selections
            final Intent planIntent = new Intent(this, PlanSelectionActivity.class);
            planIntent.setAction("com.cogi.mobile.planselection.action.changeplan");
            planIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(planIntent);
        }
    }

    /**
     * Reads the crash reporter's app identifier from this package's manifest meta-data and
     * registers with it. A name lookup failure for its own package is rethrown unchecked.
     */
    private void checkForCrashes() {
        try {
            CrashManager.register(this, getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("net.hockeyapp.android.appIdentifier"), new CogiCrashManagerListener());
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        actionHandled = false;
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onPause");
        // Pause can come before deferred setup has run, in which case toolbarManager and wakeLock
        // are still null.
        if(toolbarManager != null) toolbarManager.onPause();

        slidingMenuManager.onPause();
        unmanagedCallMonitor.stop();

        if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        cogiService.unbind(this);

        // Drops any delayed updateOverlayState still queued, and the reference is cleared so the
        // next onResume makes a fresh handler.
        if (uiEventHandler != null) {
            uiEventHandler.removeCallbacksAndMessages(null);
            uiEventHandler = null;
        }

        // Closes the join-call help dialog so it is not left attached across pauses.
        if (joinUnmanagedCallDialog != null) {
            joinUnmanagedCallDialog.dismiss();
            joinUnmanagedCallDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onDestroy");

    }

    @Override
    protected boolean bufferingRequiredOnPause() {
        return CogiApplication.inCogiWorkflowVisibilityOverride();
    }

    /**
     * Disables the sliding panel and blocks other toolbar actions until the next onResume. There,
     * isHelpClicked is cleared and updateCurrentSession re-enables sliding when a session exists.
     * If reading the session throws, the extras after it are skipped, but help still opens.
     */
    private void showHelp() {
        if (!isHelpClicked) {
            isHelpClicked = true;
            slidingMenuManager.setSlidingEnabled(false);
            Intent intent = new Intent(this, HelpActivity.class);
            intent.setAction("actionShowhelpSnapshotActivity");
            try {
                intent.putExtra("inSession", cogiService.getCurrentSession() != null);
                intent.putExtra("showCallHelp", PhoneNumber.isLocalPhoneDomestic(this, "us"));
                intent.putExtra("showHelpDemo", DemoPreferences.DemoMode.get(this));
            }
            catch (RemoteException ex) {
                Log.w(LOG_TAG, "showHelp called and there was a problem with cogiService - probably not yet connected.",ex);
            }
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Shows the first-use tutorial and marks it as shown.
     */
    private void showTutorialforFirstUseExperience() {
        final Intent tutIntent = new Intent(this, TutorialActivity.class);
        tutIntent.setAction("com.cogi.mobile.activity.tutorial.action.firsttime");
        startActivity(tutIntent);
        ApplicationState.TutorialVersionShown.markShown(this);
    }

    /**
     * Opens cloud onboarding unless a connected service returns a user with the CLOUD feature. A
     * disconnected service or a RemoteException also leads to onboarding.
     */
    private void showCloudDetails() {
        boolean needsOnboarding=true;
        if (cogiService.isConnected()) {
            try {
                User user = cogiService.getCurrentUser();
                if (user != null && user.hasFeature(this, "CLOUD"))  needsOnboarding=false;
            }
            catch (RemoteException ignored) {
            }
        }

        if (needsOnboarding){
            Intent cloudOnboardingIntent = new Intent(this, CloudFeatureOnboardingActivity.class);
            cloudOnboardingIntent.setAction("com.cogi.android.activity.onboarding.action.createaccount");
            startActivity(cloudOnboardingIntent);
        }
        else startActivity(new Intent(this, AccountStatusActivity.class));
    }

    @Override
    public void onCogiServiceConnected() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onCogiServiceConnected, "+cogiService.isConnected());

        updateCurrentSession();
        wakeLockControl();

        updateForCurrentUser();
        FirebaseAnalyticsWrapper.setUserTypeSubscriptionUUID(this, currentUser);

    }

    @Override
    public void onCogiServiceDisconnected() {
        // do nothing
    }

    /**
     * Returns true only when the service is connected and no RemoteException occurs. It reloads
     * the user, starts cloud-storage warnings for an account, sets currentUserHasPhone and
     * computes callConnectedTime. Example: device time 10,000 plus startup time 3,000 gives
     * 13,000. At a current time of 11,500, the refresh is posted 1,501 ms later, and the extra 1
     * ms makes sure the strict comparison in updateOverlayState has passed, so the connecting
     * overlay hides.
     */
    private boolean updateForCurrentUser() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "updateForCurrentUser, "+cogiService.isConnected());
        boolean success = false;
        if (cogiService.isConnected()) {
            try {
                currentUser = cogiService.getCurrentUser();

                CloudFirstUseActivity.showIfAppropriate(this, currentUser);

                if (currentUser != null && currentUser.getAccount() != null)
                    WarnCloudStorageService.startService(this, currentUser.getAccount());

                currentUserHasPhone = currentUser != null && currentUser.hasFeature(this, "PHONE");

                Call currentCall = cogiService.getCurrentCall();
                if (currentCall != null && currentCall.isJoinedUnmanagedCall(this)) {
                    callConnectedTime = currentCall.getDeviceTime() + currentCall.getStartupTime(this);
                } else {
                    callConnectedTime = -1;
                }

                if (System.currentTimeMillis() < callConnectedTime) {
                    uiEventHandler.postDelayed(this::updateOverlayState, callConnectedTime - System.currentTimeMillis() + 1);
                }

                // Refreshes the overlays right away, and runOnUiThread posts the refresh when the
                // caller is not on the UI thread.
                runOnUiThread(this::updateOverlayState);

                success = true;
            } catch (RemoteException e) {
                // ignore
            }
        }

        return success;
    }

    /**
     * Has the service re-check its session first, then stores it. Sliding and tags follow it, and
     * with no session the tag panel is disabled.
     */
    private void updateCurrentSession() {
        if (cogiService.isConnected()) {
            try {
                cogiService.checkSession();
                currentSession = cogiService.getCurrentSession();

                slidingMenuManager.setSlidingEnabled(currentSession != null);
                slidingMenuManager.updateTags(currentSession);
            } catch (RemoteException e) {
                Log.w("SnapshotActivity", "Failed to check the current session", e);
            }
        }
    }

    @Override
    public void onUserChange(Context context) {
        updateForCurrentUser();
    }

    @Override
    public void onSessionChange(final Session session, Context context) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onSessionChange");

        // enable sliding (ie. snapshots/tag panel) if there is a current session else disable sliding
        try {
            Session cogiSession = cogiService.getCurrentSession();
            slidingMenuManager.setSlidingEnabled(cogiSession != null);
        }catch (RemoteException ex) {
            Log.w("SnapshotActivity", "Failed to get session on session change", ex);
        }

        if ((session == null && currentSession != null) || (session != null && !session.equals(currentSession))) {
            // user has logged in/out or joined another session, so update the tags.
            slidingMenuManager.updateTags(session);
        }
        currentSession = session;
        wakeLockControl();
    }

    @Override
    public void onBackPressed() {
        // The sliding menu gets the back press first, and only an unconsumed press closes the
        // activity.
        if (!slidingMenuManager.onBackPressed()) super.onBackPressed();
    }

    /**
     * Opens the tag panel unless the help screen is being opened.
     */
    public void onClickTag() {
        if (!isHelpClicked)
            slidingMenuManager.showTags();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Closes the sliding menu.
     */
    @Override
    public void closeMainMenu() {
        slidingMenuManager.closeMenus();
    }

    /**
     * Called with the tags added to and removed from eventSession. The lists are copied into
     * arrays for the snapshot fragment, and the session details view refreshes the session name.
     */
    void onTagsChanged(final List<String> tagsAdded, List<String> tagsRemoved, final Session eventSession) {
        // only forward the change if it belongs to the session currently shown
        if ((tagsAdded.size() + tagsRemoved.size()) > 0) {
            if (eventSession.equals(currentSession)) {
                if(snapshotFragment != null) {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onTagsChanged, tagsAdded: "+tagsAdded.size()+", tagsRemoved: "+tagsRemoved.size());
                    snapshotFragment.onTagsChanged(tagsAdded.toArray(new String[tagsAdded.size()]),
                            tagsRemoved.toArray(new String[tagsRemoved.size()]));
                    sessionDetailsFragment.updateSessionName(eventSession);
                }
                else Log.w("SnapshotActivity", "onTagsChanged, no snapshotFragment");
            }
            else if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
                Log.d("SnapshotActivity", "onTagsChanged, but we're on a different session now.");
        }
        else if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            Log.d("SnapshotActivity", "onTagsChanged, no tags added or removed.");
    }

    @Override
    public void onInUnmanagedCall(Context context, String number) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onInUnmanagedCall");
        isInUnmanagedCall = true;
        unmanagedCallNumber = number;
        updateOverlayState();
    }

    @Override
    public void onOutOfUnmanagedCall(Context context) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onOutOfUnmanagedCall");
        isInUnmanagedCall = false;
        unmanagedCallNumber = null;

        // updateForCurrentUser refreshes the overlays itself when it succeeds. When it fails, for
        // example because the service is disconnected, the refresh is done here so the call
        // overlays still hide.
        if (!updateForCurrentUser()) updateOverlayState();

        // The join task is forgotten only if it reports that it was cancelled; otherwise its
        // completion callback clears it.
        if (joinUnmanagedCallTask != null && joinUnmanagedCallTask.cancelOnOutOfManagedCall()) joinUnmanagedCallTask = null;

        if (joinUnmanagedCallDialog != null) {
            joinUnmanagedCallDialog.dismiss();
            joinUnmanagedCallDialog = null;
        }
    }

    @Override
    public void onPhoneOnHook() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onPhoneOnHook");
        updateForCurrentUser();
    }

    @Override
    public void onPhoneOffHook() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "onPhoneOffHook");
        updateForCurrentUser();
    }

    /**
     * Needs a loaded user. The help dialog comes first unless the user opted out of it.
     */
    void onClickConnectUnmanagedCall() {
        if (currentUser == null) return;
        if (CallPreferences.ShouldShowUnmanagedCallHelpDialog.get(this))
            showUnmanagedCallHelpDialog();
        else
            onConfirmConnectUnmanagedCall();
    }

    /**
     * Only one dialog at a time. The dismiss listener clears the field, so a later click can show
     * it again.
     */
    void showUnmanagedCallHelpDialog() {
        if (joinUnmanagedCallDialog != null) return;

        joinUnmanagedCallDialog = new CogiAlertDialog();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View messageView = inflater.inflate(R.layout.dialog_unmanaged_call, null);
        final CheckBox neverShowCheckbox = (CheckBox) messageView.findViewById(R.id.check_do_not_ask_again);

        joinUnmanagedCallDialog.setMessageView(messageView);

        joinUnmanagedCallDialog.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
            // Ticking the box stores false, so later clicks skip this dialog and connect directly.
            CallPreferences.ShouldShowUnmanagedCallHelpDialog.set(this, !neverShowCheckbox.isChecked());
            onConfirmConnectUnmanagedCall();
            dialog.dismiss();
        });

        joinUnmanagedCallDialog.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
        joinUnmanagedCallDialog.setOnDismissListener(dialog -> joinUnmanagedCallDialog = null);
        joinUnmanagedCallDialog.show(getSupportFragmentManager(), "unmanagedcall");
    }

    void onConfirmConnectUnmanagedCall() {
        // One join task at a time. The connecting overlay stays up until updateOverlayState hides
        // it.
        if (joinUnmanagedCallTask != null || currentUser == null) return;
        overlayUnmanagedCallConnecting.setVisibility(View.VISIBLE);
        joinUnmanagedCallTask = new JoinUnmanagedCallTask(this, currentUser, unmanagedCallNumber);
        joinUnmanagedCallTask.execute();
    }

    /**
     * Called when the join task finishes, so another join can be started.
     */
    public void onJoinUnmanagedCallTaskComplete() {
        joinUnmanagedCallTask = null;
    }

    void startPhoneOnboarding() {
        startActivity(new Intent(this, PhoneFeatureOnboardingActivity.class));
    }

    /**
     * In a call, the join overlay shows if the user has the phone feature, and the onboarding
     * overlay shows otherwise. Out of a call, both hide, and the connecting overlay shows only
     * while the current time is before callConnectedTime. A value of -1 keeps it hidden.
     */
    void updateOverlayState() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d("SnapshotActivity", "updateOverlayState, isInUnmanagedCall="+isInUnmanagedCall+", callConnectedTime="+callConnectedTime+", now="+System.currentTimeMillis());
        if (isInUnmanagedCall) {
            if (currentUserHasPhone) {
                overlayUnmanagedCall.setVisibility(View.VISIBLE);
                overlayUnmanagedCallOnboarding.setVisibility(View.GONE);
                overlayUnmanagedCallConnecting.setVisibility(View.GONE);
            } else {
                overlayUnmanagedCall.setVisibility(View.GONE);
                overlayUnmanagedCallOnboarding.setVisibility(View.VISIBLE);
                overlayUnmanagedCallConnecting.setVisibility(View.GONE);
            }
        } else {
            overlayUnmanagedCall.setVisibility(View.GONE);
            overlayUnmanagedCallOnboarding.setVisibility(View.GONE);
            if (System.currentTimeMillis() < callConnectedTime) {
                overlayUnmanagedCallConnecting.setVisibility(View.VISIBLE);
            } else {
                overlayUnmanagedCallConnecting.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the lock exactly while the service is connected and reports a session. The isHeld
     * checks matter because wake locks are reference-counted by default, so a repeat acquire would
     * need a matching extra release. After a RemoteException the lock stays as it was.
     */
    private synchronized void wakeLockControl() {
        if (cogiService.isConnected()) {
            try {
                Session session = cogiService.getCurrentSession();
                if (session != null) {
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                } else if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (RemoteException ex) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.w(LOG_TAG, "Failed to check the current session. WAKE_LOCK not acquired", ex);
            }
        } else {
            if (wakeLock.isHeld()) wakeLock.release();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionsHelper.DIALER_PERMISSION_REQUEST_CODE){
            List<String> ungrantedPermission = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ungrantedPermission.add(permissions[i]);
                }
            }

            if (ungrantedPermission.isEmpty()) {
                DialerActivity.startActivity(this, currentUser);
            } else {
                boolean isPermissionAlerted = ActivityCompat.shouldShowRequestPermissionRationale(this, ungrantedPermission.get(0));

                if (!isPermissionAlerted) {
                    ActivityPermissionRequester permissionRequester = new ActivityPermissionRequester(this);
                    PermissionsHelper.createdDeniedPermissionNoAsking(this, this,
                            ungrantedPermission.toArray(new String[0]),
                            PermissionsHelper.DIALER_PERMISSION_REQUEST_CODE, permissionRequester)
                            .showAllowingStateLoss(getSupportFragmentManager(), "permissionswarning");
                } else {
                    PermissionsHelper.createDeniedPermissionRetry(this,
                            ungrantedPermission.toArray(new String[0]), PermissionsHelper.DIALER_PERMISSION_REQUEST_CODE, new ActivityPermissionRequester(this))
                            .showAllowingStateLoss(getSupportFragmentManager(), "permissionswarning");
                }
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
