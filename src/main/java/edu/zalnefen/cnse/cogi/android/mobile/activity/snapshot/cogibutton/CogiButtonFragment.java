package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.cogibutton;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiRadarView;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.TimerFragment;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.FragmentPermissionRequester;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.ArrayList;

/**
 * Hosts the cogi button. Binds the cogi service while resumed, and handles permission results both
 * for button touches (22525) and for a running session (REQUEST_CODE_PERM_REDETECT).
 */
public class CogiButtonFragment extends Fragment implements CogiServiceProxy.Listener {
    public static final String LOG_TAG = "CogiButtonFragment";
    ClickManager clickManager;

    /* The permission request code used when permissions are re-requested for a running session. */
    private static final int REQUEST_CODE_PERM_REDETECT = 22526;

    private final CogiServiceProxy cogiService = new CogiServiceProxy();
    private final CogiButtonStateMachine stateMachine = new CogiButtonStateMachine(cogiService);

    private boolean AudioPermissionOnProxyConnection = false;

    /*
        Set when the current session must be stopped once the service is connected, because the
        audio and storage permissions were denied.
     */
    private boolean stopCurrentSession = false;

    /*
        Intents to start, stop, etc. the snapshot.
     */
    public final static String ACTION_COGI_BUTTON_CAPTURING = "com.cogi.button.action.capturing";
    public final static String ACTION_COGI_BUTTON_REWINDING = "com.cogi.button.action.rewinding";
    public final static String ACTION_COGI_BUTTON_STOP_SNAPSHOT = "com.cogi.button.action.stopsnapshot";

    /*
        A flag to remember that permissions have been requested, so we don't do it again.
     */
    private boolean requestedPermissions = false;

    public static CogiButtonFragment newInstance() {
        return new CogiButtonFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // So we can receive session and snapshot state changes.
        cogiService.setOnSessionChangeListener(stateMachine);
        // Registered here, before the bind in onResume, so the first session and snapshot
        // callbacks after connecting reach the state machine.
        cogiService.setOnSnapshotChangeListener(stateMachine);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This runs again after a detach/attach, which builds a new ClickManager, so its queued
        // touches and request flag start over.
        View v = inflater.inflate(R.layout.fragment_cogi_button, container, false);

        // Find the button image views.
        View buttonNoSession = v.findViewById(R.id.button_no_session);
        View buttonNoSessionDown = v.findViewById(R.id.button_no_session_down);
        View buttonSessionInactive = v.findViewById(R.id.button_in_session_inactive);
        View buttonSessionInactiveDown = v.findViewById(R.id.button_in_session_inactive_down);
        View buttonActive = v.findViewById(R.id.button_active);
        View buttonActiveDown = v.findViewById(R.id.button_active_down);

        // Find the text elements.
        TextView primaryText = (TextView)v.findViewById(R.id.primary_text);
        TextView topInstructions = (TextView)v.findViewById(R.id.top_instructions);
        TextView bottomInstructions = (TextView)v.findViewById(R.id.bottom_instructions);

        // Find the background view.
        View buttonBg = v.findViewById(R.id.button_bg);

        // Find the central primary text view used in the active states.
        TextView primaryTextCenter = (TextView)v.findViewById(R.id.primary_text_center);

        // Find the radar view.
        CogiRadarView radar = (CogiRadarView)v.findViewById(R.id.radar);

        // Give our views to the state machine.
        stateMachine.init(buttonNoSession, buttonNoSessionDown,
                buttonSessionInactive, buttonSessionInactiveDown,
                buttonActive, buttonActiveDown,
                primaryText, topInstructions, bottomInstructions,
                radar, buttonBg, primaryTextCenter);

        // Find the actual button on-screen view for to assign click listeners.
        View cogiButton = v.findViewById(R.id.cogi_button);

        // Create our click listener for pass-through to the state machine.
        this.clickManager = new ClickManager(stateMachine, cogiButton, this);

        // Set up click/touch listeners.
        cogiButton.getViewTreeObserver().addOnPreDrawListener(clickManager);
        cogiButton.setOnLongClickListener(clickManager);
        // The touch listener returns false, so the view still sees every event and the long-click
        // listener keeps firing.
        cogiButton.setOnTouchListener(clickManager);
        
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The layout must hold a TimerFragment at R.id.snapshot_timer; the result is used without
        // a null check.
        TimerFragment timerFragment = (TimerFragment) getChildFragmentManager()
                .findFragmentById(R.id.snapshot_timer);
        // Set the timer's initial state.
        timerFragment.setNegativeText(getString(R.string.connecting));
        // Give the timer fragment to the state machine.
        stateMachine.setTimerFragment(timerFragment);
        // Set the timer fragment style.
        Resources r = getActivity().getResources();
        timerFragment.setTextStyle(R.style.TextAppearance_Cogi_BigButtonPrimary,
                (int) r.getDimension(R.dimen.cogi_button_snapshot_timer_char_width));
        timerFragment.setShadowLayer(
                r.getInteger(R.integer.cogi_button_shadow_rad),
                r.getInteger(R.integer.cogi_button_shadow_dx),
                r.getInteger(R.integer.cogi_button_shadow_dy),
                ContextCompat.getColor(getActivity(), R.color.cogi_button_text_shadow));
    }

    @Override
    public void onResume() {
        super.onResume();
        cogiService.setListener(this);
        // Bound only while resumed; onPause unbinds.
        cogiService.bind(getActivity());
	}

    @Override
    public void onPause() {
        super.onPause();

        cogiService.unbind(getActivity());
        stateMachine.onPause();
    }

    @Override
    public void onCogiServiceConnected() {
        /*
            Get the state machine up to speed quickly using the session data we already know.
         */
        stateMachine.onResume(getActivity());
        if (stopCurrentSession) {
            // Only stop once; re-attaching below reconnects the service.
            stopCurrentSession = false;
            try {
                // Stop the current session.
                cogiService.stopCurrentSession();
                // Re-attach to reset the button state.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .detach(this)
                        .attach(this)
                        .commit();
            } catch (RemoteException e) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, e.toString());
                }
            }
        }
        // requestedPermissions stops this from asking again on every reconnect. It is cleared when
        // a grant arrives, or after a final denial for this request code. Audio is asked for
        // whatever the button state, because a session is already running.
        try {
            /*
            Re-request permissions if a session is running but the permissions it needs are missing.
            */
            if (PermissionsHelper.shouldAskForPermission()
                    && !requestedPermissions && cogiService.getCurrentSession() != null) {
                ArrayList<String> permissions = new ArrayList<String>();
                if (HighlightPreferences.AudioStorage.useSdCard(getContext())
                        && !PermissionsHelper.hasPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE, getContext())) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (!PermissionsHelper.hasPermission(
                        Manifest.permission.RECORD_AUDIO, getContext())) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }
                if (!permissions.isEmpty()) {
                    String[] requested = permissions.toArray(new String[permissions.size()]);
                    requestedPermissions = true;
                    requestPermissions(requested, REQUEST_CODE_PERM_REDETECT);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCogiServiceDisconnected() {
    }

    /**
     * The context must be a FragmentActivity; any other context fails the cast and no dialog is
     * shown.
     */
    public static void displayLowStorageDialog(Context context) {
        CogiAlertDialog dialog = new CogiAlertDialog();
        dialog.setTheme(R.style.Theme_Cogi_Dialog_Warning);
        dialog.setTitle(context.getString(R.string.device_crit_low_storage_title));
        dialog.setMessage(context.getString(R.string.device_low_storage_text));
        dialog.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });

        try {
            dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "lowstorage");
        } catch (ClassCastException e) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Allow requesting permissions again.
        clickManager.setRequestedPermissions(false);

        // If the result arrays are empty, this list stays empty and the granted branch runs.
        ArrayList<String> finalDenials = new ArrayList<>();

        // Verify that permissions were actually granted by the system.
        for (int i = 0; i < permissions.length; i++) {
            // grantResults is read index for index with permissions.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Denials keep the request order, and only the first one decides below whether the
                // user chose not to be asked again.
                finalDenials.add(permissions[i]);
            }
        }
        // 22525 is the code ClickManager uses, and only that path replays queued touches. Any
        // other code just lets the redetect request run again on a later connection.
        if (finalDenials.isEmpty()) {
            // Permissions were granted!
            if (requestCode == PermissionsHelper.BUTTON_PERMISSION_REQUEST_CODE) {
                clickManager.postPermissionsSuccess();
            } else {
                requestedPermissions = false;
            }
        } else {
            // Permissions were not granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), finalDenials.get(0))) {
                // The user chose not to be asked again.
                if (requestCode == REQUEST_CODE_PERM_REDETECT) {
                    /*
                        We will only get here if permissions were not granted after the session
                        started. If the service is not connected, we store the stop session option
                        and use it in onCogiServiceConnected.
                     */

                    if (cogiService.isConnected()) {
                        // Reaching here means a running session has lost its permissions for good.
                        // The detach/attach rebuilds the view and, with it, a fresh ClickManager.
                        try {
                            // Stop the current session.
                            cogiService.stopCurrentSession();
                            // Re-attach to reset the button state.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .detach(this)
                                    .attach(this)
                                    .commit();
                        } catch (RemoteException e) {
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, e.toString());
                            }
                        }
                    } else {
                        /*
                            Indicate that in onCogiServiceConnected we should stop the session.
                         */
                        stopCurrentSession = true;
                    }

                    // Cleared so a later service connection may request again.
                    requestedPermissions = false;
                }
                // Both dialogs receive REQUEST_CODE_PERM_REDETECT for any request they make,
                // whatever code the denied request used.
                PermissionsHelper.createdDeniedPermissionNoAsking(
                        getContext(), getActivity(), finalDenials.toArray(new String[]{}), REQUEST_CODE_PERM_REDETECT, new FragmentPermissionRequester(this)
                ).showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                        "permissionswarning");
            } else {
                // Offer to ask again.
                PermissionsHelper.createDeniedPermissionRetry(
                        getContext(), finalDenials.toArray(new String[]{}), REQUEST_CODE_PERM_REDETECT, new FragmentPermissionRequester(this)
                ).showAllowingStateLoss(getActivity().getSupportFragmentManager(),
                        "permissionswarning");
            }
        }
    }
}
