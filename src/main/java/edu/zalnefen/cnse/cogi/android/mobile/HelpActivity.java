package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

/*----------------------------------------------------------------------------
This activity contains Help contents related to each one of the Snapshot,
Notebook, Session and Dialer screens.
The activity detects which one of these four sections should show contents
from the action of the starting intent, and changes its look accordingly.
This activity never ends with a result intent.
Note: the EXTRA_SHOW_HELP_DEMO intent extra chooses whether the demo notice or
the production notice is shown in the in-session snapshot help.
----------------------------------------------------------------------------*/
public class HelpActivity extends CogiFragmentActivity implements CogiServiceProxy.Listener {
    public static final String LOG_TAG = "HelpActivity";

    public static final String ACTION_SHOWHELP_SNAPSHOT_ACTIVITY =
            "actionShowhelpSnapshotActivity";
    public static final String ACTION_SHOWHELP_NOTEBOOK_ACTIVITY =
            "actionShowhelpNotebookActivity";
    public static final String ACTION_SHOWHELP_SESSION_ACTIVITY =
            "actionShowhelpSessionActivity";
    public static final String ACTION_SHOWHELP_DIALER =
            "actionShowhelpDialerActivity";

    public static final String EXTRA_SHOW_CALL_HELP = "showCallHelp";
    public static final String EXTRA_AUDIO_NOTE_HEIGHT = "audioNoteHeight";
    public static final String EXTRA_SHOW_HELP_DEMO = "showHelpDemo";
    public static final String EXTRA_IN_SESSION = "inSession";

    private View callHelp;
    private boolean shouldShowCall;

    public CogiServiceProxy cogiServiceProxy;

    /**
     * The proxy is created in the constructor so onPause can call unbind whether or not a bind
     * ever happened.
     */
    public HelpActivity() {
        super();

        cogiServiceProxy = new CogiServiceProxy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate()");
        }
        super.onCreate(savedInstanceState);

        setTitle("");

        // The listener is set before any configure method runs, so the connection callback has a
        // target once bind is called.
        cogiServiceProxy.setListener(this);

        // Get what intent action has started this activity.
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SHOWHELP_SNAPSHOT_ACTIVITY.equals(action)) {
                configureSnapshotHelp(intent);
            } else if (ACTION_SHOWHELP_NOTEBOOK_ACTIVITY.equals(action)) {
                configureNotebookHelp(intent);
            } else if (ACTION_SHOWHELP_SESSION_ACTIVITY.equals(action)) {
                configureSessionHelp(intent);
            } else if (ACTION_SHOWHELP_DIALER.equals(action)) {
                configureDialerHelp(intent);
            } else {
                Log.w(LOG_TAG, "Unsupported action in intent used to start " +
                        this.getClass().getName() + ": " + action);
                // An unknown action finishes without setting any content.
                this.finish();
            }
        } else {
            Log.w(LOG_TAG, "No intent used to start " + this.getClass().getName());
            this.finish();
        }
    }

    /**
     * Any click routed here closes the help screen.
     */
    public void onClick(View view) {
        // end activity on click
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinding happens on every pause. The connection callback also unbinds after a single
        // check.
        cogiServiceProxy.unbind(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Turn off the action bar.
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            supportBar.hide();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The fade applies to every finish, including those from onCreate for a bad or missing
        // intent.
        this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    // Configure the help tutorial for Snapshot area
    private void configureSnapshotHelp(Intent intent) {
        setContentView(R.layout.help_snapshot_inactive);

        boolean isInSession = intent.getBooleanExtra(EXTRA_IN_SESSION, false);
        if (isInSession) {
            // In session, the service is never bound and callHelp stays null, so the connection
            // callback changes nothing.
            setContentView(R.layout.help_snapshot_active);

            View demoNotice = findViewById(R.id.session_notes_demo);
            View prodNotice = findViewById(R.id.session_notes_prod);
            boolean showHelpDemo = intent.getBooleanExtra(EXTRA_SHOW_HELP_DEMO, false);
            if (showHelpDemo) {
                demoNotice.setVisibility(View.VISIBLE);
                prodNotice.setVisibility(View.GONE);
            } else {
                demoNotice.setVisibility(View.GONE);
                prodNotice.setVisibility(View.VISIBLE);
            }
        } else {
            setContentView(R.layout.help_snapshot_inactive);

            callHelp = findViewById(R.id.call_help);

            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "congigureSnapshotHelp before service.bind");
            }
            // Binding happens only for the inactive snapshot help. The result arrives in
            // onCogiServiceConnected, which may change callHelp's visibility.
            cogiServiceProxy.bind(this);

            // This sets the initial visibility from the extra. shouldShowCall is kept so the
            // service callback re-shows the row only if the extra asked for it.
            boolean showCallHelp = intent.getBooleanExtra(EXTRA_SHOW_CALL_HELP, false);
            if (showCallHelp) {
                callHelp.setVisibility(View.VISIBLE);
                shouldShowCall = true;
            } else {
                callHelp.setVisibility(View.GONE);
                shouldShowCall = false;
            }
        }
    }

    // Configure the help tutorial for Notebook area
    private void configureNotebookHelp(Intent intent) {
        setContentView(R.layout.help_notebook);
    }

    // Configure the help tutorial for Session area
    private void configureSessionHelp(Intent intent) {
        setContentView(R.layout.help_session);

        // Get the audio notes view's height passed in the intent
        int audioNotePadHeight = intent.getIntExtra(EXTRA_AUDIO_NOTE_HEIGHT, 0);
        // Set the top spacer's height to the audio notes height
        findViewById(R.id.audio_notes_top).getLayoutParams().height = audioNotePadHeight;
    }

    // Configure the help tutorial for dialer
    private void configureDialerHelp(Intent intent) {
        setContentView(R.layout.help_dialer);
    }

    @Override
    public void onCogiServiceConnected() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onCogiServiceConnected()");
        }

        // callHelp is null for every layout except the inactive snapshot help.
        if (callHelp != null) {
            try {
                // A current call hides the call help regardless of the extra. With no call it is
                // shown only if shouldShowCall is true.
                if (cogiServiceProxy.getCurrentCall() != null) {
                    callHelp.setVisibility(View.GONE);
                } else {
                    if (shouldShowCall) {
                        callHelp.setVisibility(View.VISIBLE);
                    }
                }
            } catch (RemoteException e) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                    Log.w(LOG_TAG, "Remote Exception in onCogiServiceConnected", e);
                }
            }
        }
        // The service is queried once per bind and released immediately.
        cogiServiceProxy.unbind(this);
    }

    @Override
    public void onCogiServiceDisconnected() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
            Log.i(LOG_TAG, "CogiServiceDisconnected");
        }
    }
}
