/*
 * Drives the snapshot screen from a bound service proxy and a phone monitor: each service,
 * session, call, user and phone-state callback leads into updateState, which reads the current
 * session and call and then shows or hides the snapshot buttons, the call button and the
 * current-call panel. Showing or hiding the buttons is animated, and the child messages fragment
 * is told of the session only when the slide ends, or at once when nothing moves. The messages
 * fragment is looked up in onStart, before the first updateState in onResume, and the proxy is
 * bound in onResume and unbound in onPause. Ending a remote call goes through an auth-token
 * callback that sends the request with a Messenger, while a background task loads a contact
 * thumbnail for the call in progress.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.DialerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.phone.PhoneOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.PhoneMonitor;

import java.util.List;

/**
 * Handles the state of snapshot buttons and the call button.  Contains the messages fragment.
 * 
 * @see SnapshotMessagesFragment
 * 
 */
public class SnapshotFragment extends Fragment implements CogiServiceProxy.Listener, CogiServiceProxy.OnSessionChangeListener, CogiServiceProxy.OnCallChangeListener, PhoneMonitor.StateChangeListener, CogiServiceProxy.OnUserChangeListener  {

    /**
     * Tag used by every log call in this fragment and its nested classes; most calls are wrapped
     * in Log.isLoggable so their message strings are built only when that level is enabled.
     */
    public static final String LOG_TAG = "SnapshotFragment";
    
    /**
     * Its listener setters are called in onCreate, it is bound in onResume and unbound in onPause;
     * updateState and the active-call click check isConnected before querying it, and its calls
     * can throw RemoteException, which is logged and not rethrown.
     */
    private final CogiServiceProxy cogiService = new CogiServiceProxy();
    /**
     * Reports hook changes back to this fragment through onPhoneOnHook and onPhoneOffHook; it runs
     * between onResume and onPause, and updateState reads isOffHook to hide the call button when
     * no service call is known.
     */
    private final PhoneMonitor phoneMonitor = new PhoneMonitor(this);
    /**
     * Its visibility, VISIBLE or GONE, is the flag updateState uses to decide whether a session
     * change needs a slide animation.
     */
    private View snapshotButtons;
    /**
     * The slide animations run on this view, while visibility is toggled on snapshotButtons.
     */
    private View buttonWrapper;
    private View callButtonWrapper;
    private View currentCallWrapper;
    private ImageView currentCallImage;
    /**
     * Child fragment found in onStart; updateState, showCurrentCall, hideCurrentCall and both
     * animation listeners use it without a null check, so they depend on onStart having run.
     */
    private SnapshotMessagesFragment messagesFragment;
    private ImageView activeCallButton;
    private Animation buttonSlideUpAnimation;
    private Animation buttonSlideDownAnimation;
    /**
     * Last session read from the service; the animation listeners pass it to the messages fragment
     * when they finish, and updateState stores it before starting either animation.
     */
    private Session currentSession;
    /**
     * Cached in the connect and user-change callbacks and cleared on disconnect; onClickCall hands
     * it to the dialer, so it can be null there.
     */
    private User currentUser = null;
    /**
     * Kept so that a repeated showCurrentCall for the same call does not start a second thumbnail
     * load.
     */
    private CurrentCallImageUpdater currentCallUpdater = null;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Starts one button height below its resting place and moves to zero offset in 300 ms;
        // getActivity is usable here because super.onAttach has already run.
        buttonSlideUpAnimation = new TranslateAnimation(0, 0, getActivity().getResources().getDimension(R.dimen.snapshot_button_height), 0);
        buttonSlideUpAnimation.setDuration(300);
        
        // Mirror of the slide-up: from zero offset down by one button height, also 300 ms.
        buttonSlideDownAnimation = new TranslateAnimation(0, 0, 0, getActivity().getResources().getDimension(R.dimen.snapshot_button_height));
        buttonSlideDownAnimation.setDuration(300);
        buttonSlideDownAnimation.setAnimationListener( new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "buttonSlideDownAnimation.onAnimationEnd");
                }
                // Hiding the buttons waits for the slide to finish so the movement is seen; only
                // then is the messages fragment given the session that updateState stored.
                if (animation == buttonSlideDownAnimation) {
                    snapshotButtons.setVisibility(View.GONE);
                    messagesFragment.onSessionChange(currentSession, getActivity());
                } else {
                    Log.d(LOG_TAG, "buttonSlideDownAnimation.onAnimationEnd called, but on the wrong animation.");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Not doing anything
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Not doing anything
            }
        });
        
        buttonSlideUpAnimation.setAnimationListener( new Animation.AnimationListener() {


            @Override
            public void onAnimationEnd(Animation animation) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "buttonSlideUpAnimation.onAnimationEnd");
                }
                // Unlike the slide-down, updateState already set the buttons VISIBLE when it
                // started this animation, so the end only forwards the stored session.
                if (animation == buttonSlideUpAnimation) {
                    messagesFragment.onSessionChange(currentSession, getActivity());
                } else {
                    Log.d(LOG_TAG, "buttonSlideUpAnimation.onAnimationEnd called, but on the wrong animation.");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Not doing anything
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Not doing anything
            }
        });
    }
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are set once, ahead of the first bind in onResume, and the same proxy instance
        // is rebound on every resume.
        cogiService.setListener(this);
        cogiService.setOnSessionChangeListener(this);
        cogiService.setOnCallChangeListener(this);
        cogiService.setOnUserChangeListener(this);
    }
    
    
    
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_snapshot, null);
        
        snapshotButtons = view.findViewById(R.id.buttons);
        buttonWrapper = view.findViewById(R.id.button_wrapper);
        callButtonWrapper = view.findViewById(R.id.call_button_wrapper);
        currentCallWrapper = view.findViewById(R.id.current_call);
        currentCallImage = (ImageView) view.findViewById(R.id.current_call_img);
        ImageButton videoButton = (ImageButton) view.findViewById(R.id.snapshot_video);
        ImageButton callButton = (ImageButton) view.findViewById(R.id.snapshot_call);

        // The video button appears only in demo mode; its click opens a feature-not-available
        // dialog.
        if(CogiPreferences.Demo.DemoMode.get(getActivity())) {
            videoButton.setVisibility(View.VISIBLE);
        } else {
            videoButton.setVisibility(View.GONE);
        }

        // When the local phone is not domestic for the "us" code, the call button gets the
        // conference-room icon; the click still goes to onClickCall.
        if (!PhoneNumber.isLocalPhoneDomestic(getActivity(), "us")) {
            callButton.setImageResource(R.drawable.icon_conference_room);
        }

        callButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickCall();
            }
        });

        ImageButton textButton = (ImageButton) view.findViewById(R.id.snapshot_text);
        textButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickText();
            }
        });

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.snapshot_image);
        imageButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickImage();
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickVideo();
            }
        });

        ImageButton tagButton = (ImageButton) view.findViewById(R.id.button_tag);
        tagButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickTag();
            }
        });
        
        // A call on this device, or one without a call-server session id, is sent to the system
        // dialer via ACTION_DIAL so the user can hang up there; any other call is ended through
        // the server, which first needs an auth token for the user's account.
        activeCallButton = (ImageView) view.findViewById(R.id.button_call_active);
        activeCallButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (cogiService.isConnected()) {
                    try {
                        Call currentCall = cogiService.getCurrentCall();
                        if (currentCall == null) {
                            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                Log.w(LOG_TAG, "Current call is null, but the activeCallButton got clicked.");
                            }
                            // With no call, updateState takes the hideCurrentCall branch and
                            // brings back the call button.
                            updateState();
                        } else {
                            if (currentCall.isOnLocalDevice(getActivity()) || TextUtils.isEmpty(currentCall.getCallServerSessionId())) {
                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG, "Current call involves the local device.  Will transition to dialer activity to allow the user to hang up.");
                                }
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                startActivity(callIntent);
                            } else {
                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG, "Current call does not involve the local device.  Will make an endCall call to the server.");
                                }
                                User currentUser = cogiService.getCurrentUser();
                                if (currentUser.hasAccount()) {
                                    // The token arrives later in EndCallHandler.run, which holds
                                    // the call captured at click time, so a later call change does
                                    // not alter which server session is ended.
                                    CogiAuthenticatorService.getAuthToken(getActivity(), currentUser.getAccount(), new EndCallHandler(currentCall));
                                } else {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "In a current call, activeCallButton got clicked, but the current user doesn't have an account.");
                                    }
                                }
                            }
                        }
    
                    } catch (RemoteException e) {
                        Log.w(LOG_TAG, "Failed getting info from service", e);
                    }
                } else {
                    Log.w(LOG_TAG, "CogiService is not connected on activeCallButton Click");
                }
            }
        });
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Resolved on each start, before onResume calls updateState.
        messagesFragment = (SnapshotMessagesFragment) getChildFragmentManager().findFragmentById(R.id.messages_fragment);

    }

    @Override
    public void onResume() {
        super.onResume();
        
        // If the proxy is not yet connected, the updateState below only logs, and
        // onCogiServiceConnected runs it again once the connection exists.
        cogiService.bind(getActivity());
        phoneMonitor.start(getActivity());

        updateState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume in reverse order, so each resume's start and bind is paired with one
        // stop and unbind.
        phoneMonitor.stop(getActivity());
        cogiService.unbind(getActivity());
    }

    @Override
    public void onCogiServiceConnected() {
        // The UI, and currentSession with it, is refreshed first; user and session are then cached
        // for onClickCall and the animation listeners, and a RemoteException keeps the previous
        // values.
        updateState();
        try {
            currentUser = cogiService.getCurrentUser();
            currentSession = cogiService.getCurrentSession();
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed accessing the cogi service", e);
        }
    }

    @Override
    public void onCogiServiceDisconnected() {
        // Only the user is cleared; currentSession keeps its last value, and updateState does
        // nothing while disconnected.
        currentUser = null;
    }

    @Override
    public void onUserChange(Context context) {
        // Same refresh as onCogiServiceConnected, so after a user switch the buttons, call panel
        // and cached session follow the new user.
        updateState();
        try {
            currentUser = cogiService.getCurrentUser();
            currentSession = cogiService.getCurrentSession();
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed accessing the cogi service", e);
        }

    }
    
    /**
     * Called by the activity when tags have been added or removed.  Passes the change on to the messages fragment.
     * 
     * @param tagsAdded the tags that were added
     * @param tagsRemoved the tags that were removed
     */
    public void onTagsChanged(String[] tagsAdded, String[] tagsRemoved) {
        // Before onStart has found the messages fragment, a tag change is logged and dropped.
        if (messagesFragment != null) {
            messagesFragment.onTagsChanged(tagsAdded, tagsRemoved);
        } else {
            Log.w(LOG_TAG, "messagesFragment is null in onTagsChanged.");
        }
    }

    /**
     * Four session cases: no session with buttons visible slides them down; no session with
     * buttons gone only informs the messages fragment; a session with buttons gone clears the
     * messages fragment's static content and slides them up; a session with buttons visible only
     * informs it. Then a known call shows the call panel, while no call hides the panel and brings
     * back the call button unless the phone is off hook.
     */
    private void updateState() {
        if (cogiService.isConnected()) {
            try {
                currentSession = cogiService.getCurrentSession();
                
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "updateState(), is connected, currentSession: " + currentSession);
                }
                
                if (currentSession == null) {
                    if (snapshotButtons.getVisibility() == View.VISIBLE) {
                        buttonWrapper.startAnimation(buttonSlideDownAnimation);
                    } else {
                        messagesFragment.onSessionChange(currentSession, getActivity());
                    }
                } else {
                    if (snapshotButtons.getVisibility() == View.GONE) {
                        messagesFragment.clearStatic();
                        buttonWrapper.startAnimation(buttonSlideUpAnimation);
                    } else {
                        messagesFragment.onSessionChange(currentSession, getActivity());
                    }
                    // For the slide-up, visibility changes at once, whereas the slide-down defers
                    // GONE to its end listener.
                    snapshotButtons.setVisibility(View.VISIBLE);
                }
                
                Call currentCall = cogiService.getCurrentCall();
                
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "  currentCall: " + currentCall);
                }
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "  isOffHook: " + phoneMonitor.isOffHook());
                }
                
                if (currentCall != null) {
                    showCurrentCall(currentCall);
                } else {
                    hideCurrentCall();
                    // This check must follow hideCurrentCall, which always makes the call button
                    // visible; in the reverse order the hiding would be undone.
                    if (phoneMonitor.isOffHook()) {
                        // Hide the call button while the phone is off hook without a known call.
                        callButtonWrapper.setVisibility(View.GONE);
                    }
                }
                
            } catch (RemoteException e) {
                // A failure partway through keeps whatever was already applied, for example new
                // button visibility with the call panel left as it was.
                Log.w(LOG_TAG, "Failed getting the current session", e);
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "updateState(), not connected");
            }
        }
    }
    
    /**
     * Updates the image and makes the current call visible.  
     * 
     * @param call the current call
     */
    private synchronized void showCurrentCall(Call call) {
        // The button icon matches the click branch: the active icon when the call is on this
        // device, which opens the dialer, and the hang-up icon otherwise, which ends the call
        // through the server.
        callButtonWrapper.setVisibility(View.GONE);
        currentCallWrapper.setVisibility(View.VISIBLE);
        messagesFragment.inCall(call);
        
        // The icon swap needs the activity's resources, so it is skipped while the fragment is
        // detached.
        if (getActivity() != null) {
            if (call.isOnLocalDevice(getActivity())) {
                activeCallButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.button_call_active));
            } else {
                activeCallButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.button_call_hangup));            
            }
        }
        
        // Will use the call information to try to show an image of the contact.
        if (currentCallUpdater == null) {
            // Nothing has started
            currentCallUpdater = new CurrentCallImageUpdater(getActivity(), currentCallImage);
            currentCallUpdater.execute(call);
        } else if (!currentCallUpdater.isForCall(call)) {
            // Not associated with this call.  Cancel and start a new one.
            currentCallUpdater.cancel(true);
            // The same call keeps its running task, so repeated updateState calls during one call
            // do not reload the image.
            currentCallUpdater = new CurrentCallImageUpdater(getActivity(), currentCallImage);
            currentCallUpdater.execute(call);        
        }
        
    }
    
    /**
     * Reverses showCurrentCall's visibility changes; the thumbnail task is left running, and the
     * next showCurrentCall for another call replaces it.
     */
    private void hideCurrentCall() {
        callButtonWrapper.setVisibility(View.VISIBLE);
        currentCallWrapper.setVisibility(View.GONE);
        messagesFragment.notInCall();
    }

    private void onClickCall() {
        // Until phone onboarding has been seen, the call button opens onboarding instead of the
        // dialer; overridePendingTransition must follow startActivity to apply the slide-up to
        // that launch.
        if(!CogiPreferences.State.PhoneOnboarding.hasSeen(getActivity())) {
            Intent intent = new Intent(getActivity(), PhoneOnboardingActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_up_in, 0);
        } else {
            // currentUser is the value cached from the service and can be null if the service has
            // not connected.
            DialerActivity.startActivity(getActivity(), currentUser);
        }
    }

    private void onClickImage() {
        // The override is set before the request goes out and stays set even when the request
        // throws.
        CogiApplication.setInCogiWorkflowVisibilityOverride(true);
        try {
            cogiService.startImageSnapshot(-1, false);
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to start image snapshot", e);
        }
    }

    private void onClickText() {
        try {
            cogiService.startTextSnapshot();
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to start text snapshot", e);
        }
    }

    /**
     * Video is not offered; the dialog shows a centered 18 dip message with 10 by 40 pixel padding
     * and one OK button that cancels it.
     */
    private void onClickVideo() {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        TextView centeredMessage = new TextView(getActivity());
        centeredMessage.setPadding(10, 40, 10, 40);
        centeredMessage.setGravity(Gravity.CENTER);
        centeredMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        centeredMessage.setText(R.string.feature_not_available);
        builder.setView(centeredMessage);
        
        builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialogInterface, int arg) {
                dialogInterface.cancel();
            }
        });
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        
    }

    private void onClickTag() {
       // The host must be a SnapshotActivity; under any other activity this cast throws
       // ClassCastException.
       SnapshotActivity activity = (SnapshotActivity) getActivity();
       activity.onClickTag();
    }

    @Override
    public void onSessionChange(Session session, Context context) {
        // The passed session and context are ignored; updateState reads the current state from the
        // service, as do the call start and stop callbacks below.
        updateState();
    }

    @Override
    public void onCallStart(Call call) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onCallStart(" + call + ")");
        }
        updateState();
    }

    @Override
    public void onCallStop() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onCallStop()");
        }
        updateState();
    }
    
    @Override
    public void onCallFail(String reason) {
        
        // Do some cleanup in case some messed up something.
        updateState();

        // A null reason falls back to the generic call-error string before the dialog is built.
        Context context = getActivity();
        if (reason == null) {
            reason = context.getString(R.string.cogiCallError);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        AlertDialog dialog = dialogBuilder.setMessage(reason).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialogInterface, int arg1) {
                dialogInterface.dismiss();
            }
        }).create();
        
        dialog.show();
    }

    @Override
    public void onCallFailPayment() {

        // Do some cleanup in case some messed up something.
        updateState();

        Context context = getActivity();
        // Shown as a dialog fragment tagged "paymentFailed"; its positive button opens the
        // payment-info screen so the card can be changed.
        CogiAlertDialog updateCardDialog = new CogiAlertDialog();
        updateCardDialog.setTitle(context.getString(R.string.payment_unsuccessful));
        updateCardDialog.setMessage(context.getString(R.string.unable_to_make_call_card_bad));
        updateCardDialog.setPositiveButton(context.getString(R.string.update_card), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface stordialog, int which) {
                Intent intent = new Intent(getActivity(), PaymentInfoActivity.class);
                startActivity(intent);
            }
        });

        updateCardDialog.show(getFragmentManager(), "paymentFailed");

    }

    @Override
    public void onPhoneOnHook() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPhoneOnHook");
        }
        // Both hook changes rerun updateState, which hides the call button while off hook and
        // brings it back on hook when no service call is known.
        updateState();
    }

    @Override
    public void onPhoneOffHook() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPhoneOnHook");
        }
        updateState();
    }

    
    /**
     * Callback for the auth-token request made when ending a remote call. With a token it asks the
     * cloud proxy to end the call's server session and passes a Messenger for the reply; without
     * one it launches the authentication intent from the result if there is one.
     */
    private class EndCallHandler implements AccountManagerCallback<Bundle> {

        private final Call currentCall;
        private final Messenger messenger;

        public EndCallHandler(Call currentCall) {
            this.currentCall = currentCall;
            
            // Handler(Callback) uses the Looper of the constructing thread; this object is built
            // in the click listener, so the reply is handled on the main thread.
            messenger = new Messenger(new Handler(new ResultHandler()));
        }
        
        /**
         * Reads the reply sent through the Messenger; a missing success key reads as false and is
         * logged as a failure, and returning true marks the message handled either way.
         */
        public class ResultHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message message) {
                boolean result = true;
                Bundle resultBundle = message.getData();
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "end callback bundle: " + resultBundle);
                }
                boolean successFlag = resultBundle.getBoolean("com.cogi.cloud.keySuccessFlag");
                if (successFlag) {
                    if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                        Log.i(LOG_TAG, "Call ended.");
                    }
                } else {
                    Log.w(LOG_TAG,  "Call to endCall failed.");
                }
                
                return result;
            }
        }
        

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // The empty default lets a failed getResult fall through: with neither a token nor an
            // intent key the method only logs a warning.
            Bundle bundle = new Bundle();
            try {
                bundle = future.getResult();
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed to endCall", e);
                }
            }

            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                // Authentication was accepted.  Now the call can be attempted.
                String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                // Since the current call involves a phone number, tell the service to end it and sort the rest out.
                CloudServiceProxyRetrofit.getInstance(getActivity()).endCall(currentCall.getCallServerSessionId(), authToken, messenger);
            } else {
                // Authentication not accepted, launch account manager to authenticate.
                Intent authenticateToCogiIntent = bundle.getParcelable(AccountManager.KEY_INTENT);
                // A null intent leaves no token and no way to ask for one, so the end request is
                // dropped with a warning; setFlags below replaces any flags already on the intent.
                if (authenticateToCogiIntent != null) {
                    // For some reason if this intent is not launched from an activity, we need to set a state flag.
                    authenticateToCogiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(authenticateToCogiIntent);
                } else {
                    Log.w(LOG_TAG, "No authentication intent available to endCall");
                }
            }
        }
        
    }
    
    /**
     * Loads a contact photo for a call off the main thread: onPreExecute shows the unknown-contact
     * placeholder, doInBackground turns a number into a contact thumbnail, and onPostExecute puts
     * it in place only if one was found and the task is not cancelled. Being static, it takes the
     * context and view as arguments and keeps no reference to the fragment.
     */
    private static class CurrentCallImageUpdater extends AsyncTask<Call, Void, Bitmap> {

        private final Context context;
        private final ImageView imageView;
        /**
         * Set in doInBackground, so it stays null until the task starts running; isForCall reads
         * it from the main thread.
         */
        private Call call;

        public CurrentCallImageUpdater(Context context, ImageView imageView) {
            this.context = context;
            this.imageView = imageView;
        }

        public boolean isForCall(Call call) {
            // Matching uses Call.equals; before doInBackground sets the field, this returns true
            // only for a null argument.
            return this.call != null ? this.call.equals(call) : call == null;
        }
        
        @Override
        protected void onPreExecute() {
            // A cancelled task skips the placeholder so it does not overwrite the view.
            if (!isCancelled()) {
                if (imageView != null) {
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.image_contact_unknown));
                }
            }
        }
        
        @Override
        protected Bitmap doInBackground(Call... params) {
            
            Bitmap result = null;

            if (!isCancelled()) {
                
                // Only the first argument is used; showCurrentCall passes exactly one call.
                call = params[0];
                
                // The to-number wins: a call with an empty to-number and a non-empty from-number
                // looks up the from-number, and a call with both empty skips the lookup and
                // returns null.
                String phoneNumber = null;
                if (!TextUtils.isEmpty(call.getToNumber())) {
                    phoneNumber = call.getToNumber();
                } else if (!TextUtils.isEmpty(call.getFromNumber())) {
                    phoneNumber = call.getFromNumber();
                }
                
                if (!TextUtils.isEmpty(phoneNumber)) {
                    List<Contact> contacts = Contact.findFromPhoneNumber(context, phoneNumber);
                    // Cancellation is checked again after the contact query so a replaced task
                    // skips loading the thumbnail; only the first matching contact is used.
                    if (contacts.size() > 0 && !isCancelled()) {
                        Contact currentContact = contacts.get(0);
                        result = currentContact.getContactThumbnail(context);
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "No contacts found matching " + phoneNumber + ", or is cancelled (" + isCancelled() + ")");
                        }
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "No phone number in current call: " + call);
                    }
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result keeps the placeholder set in onPreExecute.
            if (!isCancelled()) {
                if (imageView != null && result != null) {
                    imageView.setImageBitmap(result);
                }
            }
        }
    }
    
}
