/*
 * Hosts the main Snapshot button and wires its parts to one state machine, which decides which
 * button images, texts, timer and radar animation are shown. The state machine hears session and
 * snapshot changes from the service proxy and call starts and ends from the call monitor. A
 * ClickManager feeds it touches. The lifecycle sets the order: the views go to the state machine
 * in onCreateView and the timer fragment in onStart. Service binding and the call monitor start in
 * onResume, and the state machine resumes only once the service reports a connection. onPause
 * undoes these steps.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.cogibutton;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.CogiRadarView;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.TimerFragment;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.UnmanagedCallMonitor;

/**
 * The CogiButtonFragment contains the main Snapshot button.
 * See the CogiButtonStateMachine, the ClickManager, and
 * the CogiRadarView for more information.
 */
public class CogiButtonFragment extends Fragment implements CogiServiceProxy.Listener {

    public static final String ACTION_COGI_BUTTON_CAPTURING =
            "com.cogi.button.action.capturing";

    public static final String ACTION_COGI_BUTTON_REWINDING =
            "com.cogi.button.action.rewinding";

    public static final String ACTION_COGI_BUTTON_STOP_SNAPSHOT =
            "com.cogi.button.action.stopsnapshot";

    /** The Cogi service. */
    private final CogiServiceProxy cogiService = new CogiServiceProxy();
    /** The state machine for transitioning between button states. */
    private final CogiButtonStateMachine stateMachine = new CogiButtonStateMachine(cogiService);
    /** The call monitor to de/activate the state machine as calls start and end. */
    private final UnmanagedCallMonitor callMonitor = new UnmanagedCallMonitor(stateMachine);
    /** The radar view that is animated on various button state transitions.
     * @see CogiRadarView for more details. */
    private CogiRadarView radarView;

    /**
     * Creates a new CogiButtonFragment.
     */
    public static CogiButtonFragment newInstance() {
        CogiButtonFragment fragment = new CogiButtonFragment();
        return fragment;
    }

    /**
     * Invoked when the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hook up the state machine to listen to session and snapshot changes on the Service.
        cogiService.setOnSessionChangeListener(stateMachine);
        // Registering here, once per fragment instance, puts both listeners in place before the
        // first bind in onResume.
        cogiService.setOnSnapshotChangeListener(stateMachine);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // With a null parent the layout is inflated on its own, so its root's layout parameters
        // are not resolved against the container.
        View view = inflater.inflate(R.layout.fragment_cogi_button, null);

        // find the views
        View buttonNoSession = view.findViewById(R.id.button_no_session);
        View buttonNoSessionDown = view.findViewById(R.id.button_no_session_down);
        View buttonInSessionInactive = view.findViewById(R.id.button_in_session_inactive);
        View buttonInSessionInactiveDown = view.findViewById(R.id.button_in_session_inactive_down);
        View buttonActive = view.findViewById(R.id.button_active);
        View buttonActiveDown = view.findViewById(R.id.button_active_down);
        TextView textPrimary = (TextView)view.findViewById(R.id.primary_text);
        TextView textTopInstructions = (TextView) view.findViewById(R.id.top_instructions);
        TextView textBottomInstructions = (TextView) view.findViewById(R.id.bottom_instructions);
        View timerView = view.findViewById(R.id.snapshot_timer);
        View buttonBgView = view.findViewById(R.id.button_bg);
        TextView textPrimaryCenter = (TextView)view.findViewById(R.id.primary_text_center);
        radarView = (CogiRadarView) view.findViewById(R.id.radar);

        // initialize the state machine
        stateMachine.init(buttonNoSession,
                buttonNoSessionDown,
                buttonInSessionInactive,
                buttonInSessionInactiveDown,
                buttonActive,
                buttonActiveDown,
                textPrimary,
                textTopInstructions,
                textBottomInstructions,
                timerView,
                radarView,
                buttonBgView,
                textPrimaryCenter);


        // Touches are taken from this one view, whose size the ClickManager reads on each pre-draw
        // to find the round hit area.
        View buttonView = view.findViewById(R.id.cogi_button);
        // Instantiate the click manager.
        ClickManager clickManager = new ClickManager(stateMachine, buttonView);
        // Register the click manager to get pre-draw events.
        ViewTreeObserver vto = buttonView.getViewTreeObserver();
        vto.addOnPreDrawListener(clickManager);
        // The ClickManager constructor already registers itself as this view's long-click
        // listener, so this call repeats that registration.
        buttonView.setOnLongClickListener(clickManager);
        // The touch listener returns false, so the view's own handling still runs and can detect
        // the long click.
        buttonView.setOnTouchListener(clickManager);
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Set up the snapshot timer view.
        TimerFragment timerFragment =
                (TimerFragment) getChildFragmentManager().findFragmentById(R.id.snapshot_timer);
        // The layout must contain a TimerFragment with id snapshot_timer, and this call assumes
        // the lookup found it.
        timerFragment.setNegativeText(getString(R.string.connecting));
        // The state machine gets the timer only here, after onCreateView has already handed it the
        // other views.
        stateMachine.setTimerFragment(timerFragment);

        Resources resources = getActivity().getResources();
        // The dimension is truncated to whole pixels before it is used as the character width.
        timerFragment.setTextStyle(R.style.TextAppearance_Cogi_BigButtonPrimary,
                (int)resources.getDimension(R.dimen.cogi_button_snapshot_timer_char_width));
        timerFragment.setShadowLayer(
                resources.getInteger(R.integer.cogi_button_shadow_rad),
                resources.getInteger(R.integer.cogi_button_shadow_dx),
                resources.getInteger(R.integer.cogi_button_shadow_dy),
                resources.getColor(R.color.cogi_button_text_shadow));
    }

    @Override
    public void onResume(){
        super.onResume();
        // The listener is set before binding so that the connection callback below can reach this
        // fragment.
        cogiService.setListener(this);
        cogiService.bind(getActivity());
        // The call monitor runs only while the fragment is resumed, alongside the service binding,
        // so the state machine hears of calls only in that span.
        callMonitor.start(getActivity());
    }

    @Override
    public void onPause(){
        super.onPause();
        callMonitor.stop();
        cogiService.unbind(getActivity());
        // The state machine is paused last, after call notifications and the service binding have
        // been removed.
        stateMachine.onPause();
    }

    @Override
    public void onCogiServiceConnected(){
        // The state machine resumes here, once the binding has completed, rather than directly in
        // onResume.
        stateMachine.onResume(getActivity());
    }

    @Override
    public void onCogiServiceDisconnected(){

    }

    /*
     * Show the low storage warning
     */
    public static void displayLowStorageDialog(Context ctx)
    {
        CogiAlertDialog stordialog = new CogiAlertDialog();
        stordialog.setTheme(R.style.Theme_Cogi_Dialog_Warning);
        stordialog.setTitle(ctx.getString(R.string.device_crit_low_storage_title));
        stordialog.setMessage(ctx.getString(R.string.device_low_storage_text));
        stordialog.setPositiveButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface stordialog, int which) {
                stordialog.dismiss();
            }
        });
        try
        {
            // The dialog needs a support fragment manager, so it is shown only when ctx is a
            // FragmentActivity. Any other context makes the cast fail, and the method returns
            // without showing anything or reporting an error.
            FragmentManager fragmentManager = ((FragmentActivity) ctx).getSupportFragmentManager();
            stordialog.show(fragmentManager, "lowstorage");
        }
        catch (ClassCastException cce)
        {
            return;
        }
        return;
    }

}
