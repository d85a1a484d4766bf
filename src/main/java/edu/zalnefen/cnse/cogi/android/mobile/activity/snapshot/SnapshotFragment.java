/*
 * Keeps the snapshot screen's action buttons and current-call strip in step with the state
 * reported by a bound service proxy and a phone-state monitor. Most service, session, call, user
 * and phone callbacks end in updateState. It reads the current session and call from the proxy,
 * slides the button bar in or out, passes the session to a child messages fragment, and shows or
 * hides the current call. The proxy is bound and the monitor started in onResume, and both are
 * released in onPause, so updates only arrive while the fragment is resumed. Tapping the
 * active-call button either opens the dialer or ends the call on the cloud server in a background
 * task, and a second task loads a contact thumbnail for the call's number.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot;

import android.Manifest;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.DialerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.DemoPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.FragmentPermissionRequester;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.PhoneMonitor;

import java.io.IOException;
import java.util.List;

/**
 * Registers itself for five callback interfaces. onClickTag casts the host to SnapshotActivity, so
 * the fragment must be hosted there.
 */
public class SnapshotFragment extends Fragment
		implements CogiServiceProxy.Listener, CogiServiceProxy.OnSessionChangeListener, CogiServiceProxy.OnCallChangeListener, PhoneMonitor.StateChangeListener, CogiServiceProxy.OnUserChangeListener {
	static final public String LOG_TAG = "SnapshotFragment";

	/**
	 * One proxy lives for the whole fragment, but it is only bound between onResume and onPause,
	 * so code that reads from it checks isConnected first.
	 */
	private final CogiServiceProxy cogiService = new CogiServiceProxy();
	/**
	 * The monitor is given this fragment as its listener, and both its hook callbacks simply
	 * re-run updateState.
	 */
	private final PhoneMonitor phoneMonitor = new PhoneMonitor(this);

	/**
	 * The visibility of this view also records whether the bar is showing: updateState reads it to
	 * choose between animating and forwarding the session directly.
	 */
	private View snapshotButtons;
	private View buttonWrapper;
	private View callButtonWrapper;
	private View currentCallWrapper;
	private View progressActiveCallButton;
	private ImageView activeCallButton;
	private ImageView currentCallImage;
	private SnapshotMessagesFragment messagesFragment;
	private Animation buttonSlideUpAnimation;
	private Animation buttonSlideDownAnimation;
	/**
	 * Last session read from the proxy; null means no session, which hides the button bar. The
	 * animation end listeners forward this value.
	 */
	private Session currentSession;
	/**
	 * Cleared on disconnect and handed to DialerActivity by onClickCall, so it is null if the call
	 * button is tapped before the proxy connects.
	 */
	private User currentUser = null;
	/**
	 * Set when camera permission is granted, then consumed and reset in onCogiServiceConnected.
	 */
	private boolean OpenCameraOnProxyConnection;

	/**
	 * The most recent thumbnail task. It is kept so showCurrentCall can skip a repeat lookup for
	 * the same call or cancel it for a different one.
	 */
	private CurrentCallImageUpdater currentCallUpdater = null;

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// The slide distance is the bar's own height in pixels, so slide-up runs from fully below
		// (y = height) to 0 and slide-down runs the reverse, each in 300 ms.
		float height = getActivity().getResources().getDimension(R.dimen.snapshot_button_height);
		buttonSlideUpAnimation = new TranslateAnimation(0, 0, height, 0);
		buttonSlideUpAnimation.setDuration(300L);
		buttonSlideDownAnimation = new TranslateAnimation(0, 0, 0, height);
		buttonSlideDownAnimation.setDuration(300L);
		buttonSlideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {}
			@Override
			public void onAnimationEnd(final Animation animation) {
				if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
					Log.v(LOG_TAG, "buttonSlideDownAnimation.onAnimationEnd");
				}
				// The bar is only set GONE once the slide finishes, so it stays visible while it
				// moves, and the messages fragment then receives the (null) session.
				if (animation == buttonSlideDownAnimation) {
					snapshotButtons.setVisibility(View.GONE);
					messagesFragment.onSessionChange(currentSession, getActivity());
				} else {
					Log.d(LOG_TAG, "buttonSlideDownAnimation.onAnimationEnd called, but on the wrong animation.");
				}
			}
			@Override
			public void onAnimationRepeat(final Animation animation) {}
		});
		buttonSlideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {}
			@Override
			public void onAnimationEnd(final Animation animation) {
				if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
					Log.v(LOG_TAG, "buttonSlideUpAnimation.onAnimationEnd");
				}
				// updateState has already made the bar VISIBLE before this animation starts, so at
				// the end only the session needs forwarding.
				if (animation == buttonSlideUpAnimation) {
					messagesFragment.onSessionChange(currentSession, getActivity());
				} else {
					Log.d(LOG_TAG, "buttonSlideUpAnimation.onAnimationEnd called, but on the wrong animation.");
				}
			}
			@Override
			public void onAnimationRepeat(final Animation animation) {}
		});
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Listeners are registered here, before the first bind in onResume, so the first
		// connection callback is not missed.
		cogiService.setListener(this);
		cogiService.setOnSessionChangeListener(this);
		cogiService.setOnCallChangeListener(this);
		cogiService.setOnUserChangeListener(this);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v =  inflater.inflate(R.layout.fragment_snapshot, container, false);
		snapshotButtons = v.findViewById(R.id.buttons);
		buttonWrapper = v.findViewById(R.id.button_wrapper);
		callButtonWrapper = v.findViewById(R.id.call_button_wrapper);
		currentCallWrapper = v.findViewById(R.id.current_call);
		currentCallImage = v.findViewById(R.id.current_call_img);

		ImageButton videoButton = v.findViewById(R.id.snapshot_video);
		ImageButton callButton = v.findViewById(R.id.snapshot_call);

		// The video button only appears in demo mode, and its click only shows a not-available
		// dialog.
		if( DemoPreferences.DemoMode.get(getActivity()) ) {
			videoButton.setVisibility(View.VISIBLE);
		} else {
			videoButton.setVisibility(View.GONE);
		}

		// Only the icon changes for a non-domestic local phone; the click still opens the dialer.
		if(!PhoneNumber.isLocalPhoneDomestic(getActivity(),"us")){
			callButton.setImageResource(R.drawable.icon_conference_room);
		}
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onClickCall();
			}
		});

		final ImageButton textButton = v.findViewById(R.id.snapshot_text);
		textButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onClickText();
			}
		});

		final ImageButton imageButton = v.findViewById(R.id.snapshot_image);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onClickImage();
			}
		});

		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onClickVideo();
			}
		});
		ImageButton tagButton = (ImageButton) v.findViewById(R.id.button_tag);
		tagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onClickTag();
			}
		});

		activeCallButton = v.findViewById(R.id.button_call_active);
		progressActiveCallButton = v.findViewById(R.id.button_call_active_progress);
		activeCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if( cogiService.isConnected() ) {
					try {
						final Call call = cogiService.getCurrentCall();
						// A null call means the UI is stale, so updateState is run to hide the
						// call strip.
						if( call == null ) {
							if( Log.isLoggable(LOG_TAG, android.util.Log.WARN) ) {
								Log.w(LOG_TAG, "Current call is null, but the activeCallButton got clicked.");
							}
							updateState();
						} else if( call.isOnLocalDevice(getActivity()) || TextUtils.isEmpty(call.getCallServerSessionId()) ) {
							if( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) ) {
								Log.d(LOG_TAG, "Current call involves the local device.  Will transition to dialer activity to allow the user to hang up.");
							}
							final Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
							startActivity(dialerIntent);
						} else {
							if( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) ) {
								Log.d(LOG_TAG, "Current call does not involve the local device.  Will make an endCall call to the server.");
							}
							// The user is read fresh from the proxy here; this local variable
							// hides the field of the same name.
							final User currentUser = cogiService.getCurrentUser();
							new EndCallTask(currentUser, call.getCallServerSessionId()).execute();
						}
					} catch( RemoteException e ) {
						Log.w(LOG_TAG, "Failed getting info from service", e);
					}
				} else {
					Log.w(LOG_TAG, "CogiService is not connected on activeCallButton Click");
				}
			}
		});

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		final FragmentManager fragmentManager = getChildFragmentManager();
		// Looked up in onStart, after the layout's child fragments exist. updateState and the
		// animation listeners use it without a null check, so they rely on onStart running before
		// onResume.
		messagesFragment = (SnapshotMessagesFragment)fragmentManager.findFragmentById(R.id.messages_fragment);
	}

	@Override
	public void onResume() {
		super.onResume();

		// If the proxy is not connected yet, updateState does nothing and onCogiServiceConnected
		// runs it again later.
		cogiService.bind(getActivity());
		phoneMonitor.start(getActivity());

		updateState();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Released in the reverse order of onResume.
		phoneMonitor.stop(getActivity());
		cogiService.unbind(getActivity());
	}

	@Override
	public void onCogiServiceConnected() {
		// The flag is cleared before the snapshot starts, so a RemoteException does not cause
		// another attempt on the next connection.
		if (OpenCameraOnProxyConnection){
			try {
				OpenCameraOnProxyConnection = false;
				cogiService.startImageSnapshot(-1, false);
			} catch (RemoteException e) {
				Log.w(LOG_TAG, "Problem occurred starting an image snapshot.", e);
			}
			FirebaseAnalyticsWrapper.sendTrackerWithLabel(getActivity(), FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
					FirebaseAnalyticsWrapper.AnalyticsAction.NEW_IMAGE_NOTE, "Capture");
		}

		// The view is refreshed before the user and session are cached; updateState reads the
		// session itself anyway.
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
		// Only the user is dropped; currentSession keeps its last value.
		currentUser = null;
	}

	@Override
	public void onUserChange(final Context context) {
		updateState();
		try {
			currentUser = cogiService.getCurrentUser();
			currentSession = cogiService.getCurrentSession();
		} catch (RemoteException e) {
			Log.w(LOG_TAG, "Failed accessing the cogi service", e);
		}
	}

	/**
	 * Not declared by the listener interfaces above. It only forwards to the messages fragment and
	 * logs if that fragment has not been looked up yet.
	 */
	public void onTagsChanged(final String[] oldTags, final String[] newTags) {
		if( messagesFragment != null ) {
			messagesFragment.onTagsChanged(oldTags, newTags);
		} else {
			Log.w(LOG_TAG, "messagesFragment is null in onTagsChanged.");
		}
	}

	/**
	 * Example: a session appears while the bar is GONE, so clearStatic runs, the bar is made
	 * VISIBLE and slides up, and the session is forwarded when the slide ends. When the bar is
	 * already visible, the session is forwarded at once.
	 */
	private void updateState() {
		if( cogiService.isConnected() ) {
			try {
				currentSession = cogiService.getCurrentSession();
				if( Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE) ) {
					Log.v(LOG_TAG, "updateState(), is connected, currentSession: " + currentSession);
				}
				// A null session with the bar showing slides it down, and the slide's end hides it
				// and forwards null. If the bar is already hidden, null is forwarded directly.
				if( currentSession == null ) {
					if( snapshotButtons.getVisibility() == View.VISIBLE ) {
						buttonWrapper.startAnimation(buttonSlideDownAnimation);
					} else {
						messagesFragment.onSessionChange(currentSession, getActivity());
					}
				} else {
					// The bar is set VISIBLE right after the slide-up starts, so the animation can
					// be seen.
					if( snapshotButtons.getVisibility() == View.GONE ) {
						messagesFragment.clearStatic();
						buttonWrapper.startAnimation(buttonSlideUpAnimation);
					} else {
						messagesFragment.onSessionChange(currentSession, getActivity());
					}
					snapshotButtons.setVisibility(View.VISIBLE);
				}

				final Call currentCall = cogiService.getCurrentCall();
				if( Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE) ) {
					Log.v(LOG_TAG, "  currentCall: " + currentCall);
				}
				if( Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE) ) {
					Log.v(LOG_TAG, "  isOffHook: " + phoneMonitor.isOffHook());
				}
				// With no call known to the proxy but the phone off hook, the call button
				// hideCurrentCall just made visible is hidden again.
				if( currentCall != null ) {
					showCurrentCall(currentCall);
				} else {
					hideCurrentCall();
					if( phoneMonitor.isOffHook() ) {
						callButtonWrapper.setVisibility(View.GONE);
					}
				}
			} catch( RemoteException e ) {
				Log.w(LOG_TAG, "Failed getting the current session", e);
			}
		} else {
			if( Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE) ) {
				Log.v(LOG_TAG, "updateState(), not connected");
			}
		}
	}

	/**
	 * The drawable is chosen only while an activity is attached, because it needs that activity's
	 * resources.
	 */
	private synchronized void showCurrentCall(final Call call) {
		callButtonWrapper.setVisibility(View.GONE);
		currentCallWrapper.setVisibility(View.VISIBLE);
		messagesFragment.inCall(call);
		if( getActivity() != null ) {
			if( call.isOnLocalDevice(getActivity()) ) {
				// Show as a local call.
				activeCallButton.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(),
						R.drawable.button_call_active, null));
			} else {
				// Show as a hangup call.
				activeCallButton.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(),
						R.drawable.button_call_hangup, null));
			}
		}

		// isForCall compares against the call stored in doInBackground. Before that runs it
		// returns false for any non-null call, so a repeat show in that window cancels and
		// restarts the lookup.
		if( currentCallUpdater == null ) {
			currentCallUpdater = new CurrentCallImageUpdater(getActivity(), currentCallImage);
			currentCallUpdater.execute(call);
		} else if( !currentCallUpdater.isForCall(call) ) {
			// Cancelling with interrupt also makes the old task skip onPostExecute, so its image
			// never overwrites the new one.
			currentCallUpdater.cancel(true);
			currentCallUpdater = new CurrentCallImageUpdater(getActivity(), currentCallImage);
			currentCallUpdater.execute(call);
		}
	}

	/**
	 * Undoes showCurrentCall: restores the call button and tells the messages fragment no call is
	 * active.
	 */
	private void hideCurrentCall() {
		callButtonWrapper.setVisibility(View.VISIBLE);
		currentCallWrapper.setVisibility(View.GONE);
		messagesFragment.notInCall();
	}

	private void onClickCall() {
		DialerActivity.startActivity(getActivity(), currentUser);
	}

	private void onClickImage() {
		// Runtime permission is requested only when the helper says asking applies and the camera
		// permission is missing. The answer arrives in onRequestPermissionsResult.
		if (PermissionsHelper.shouldAskForPermission() && !PermissionsHelper.hasPermission(Manifest.permission.CAMERA, getContext())) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, PermissionsHelper.CAMERA_PERMISSION_REQUEST_CODE);
		} else {
			// The visibility override is set before the snapshot is started.
			CogiApplication.setInCogiWorkflowVisibilityOverride(true);
			try {
				cogiService.startImageSnapshot(-1, false);
				FirebaseAnalyticsWrapper.sendTrackerWithLabel(getActivity(), FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
						FirebaseAnalyticsWrapper.AnalyticsAction.NEW_IMAGE_NOTE, "Capture");
			} catch (RemoteException e) {
				Log.w(LOG_TAG, "Failed to start image snapshot", e);
			}
		}
	}

	private void onClickText() {
		try {
			cogiService.startTextSnapshot();
		} catch( RemoteException e ) {
			Log.w(LOG_TAG, "Failed to start text snapshot", e);
		}
	}

	private void onClickVideo() {
		final AlertDialog.Builder videoAlertDialogBuilder = new AlertDialog.Builder(getActivity());
		final TextView text = new TextView(getActivity());
		// Padding is in raw pixels while the text size is in dip.
		text.setPadding(10, 40, 10, 40);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		text.setText(R.string.feature_not_available);

		videoAlertDialogBuilder.setView(text);
		videoAlertDialogBuilder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});

		final AlertDialog videoAlertDialog = videoAlertDialogBuilder.create();

		videoAlertDialog.show();
	}

	/**
	 * Throws ClassCastException under any host activity that is not a SnapshotActivity.
	 */
	private void onClickTag() {
		((SnapshotActivity)getActivity()).onClickTag();
	}

	@Override
	public void onSessionChange(final Session session, final Context context) {
		updateState();
	}

	@Override
	public void onCallStart(final Call call) {
		if( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) ) {
			Log.d(LOG_TAG, "onCallStart(" + call + ")");
		}
		updateState();
	}

	@Override
	public void onCallStop() {
		if( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) ) {
			Log.d(LOG_TAG, "onCallStop()");
		}
		updateState();
	}

	@Override
	public void onPhoneOnHook() {
		if( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) ) {
			Log.d(LOG_TAG, "onPhoneOnHook");
		}
		updateState();
	}

	@Override
	public void onPhoneOffHook(final String number) {
		if( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) ) {
			Log.d(LOG_TAG, "onPhoneOffHook");
		}
		updateState();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the camera request code with non-empty results is handled, and only the first entry
		// is checked because only one permission is requested.
		if (requestCode == PermissionsHelper.CAMERA_PERMISSION_REQUEST_CODE && grantResults.length > 0 && permissions.length > 0) {
			if (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				OpenCameraOnProxyConnection = true; // Delay opening camera until proxy reconnects.
			} else {
				// Chooses between the two denial dialogs by whether the system would still show a
				// rationale. Both are shown with state loss allowed under the same tag.
				if( !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA) ) {
					PermissionsHelper.createdDeniedPermissionNoAsking(getContext(), getActivity(), new String[]{Manifest.permission.CAMERA}, PermissionsHelper.CAMERA_PERMISSION_REQUEST_CODE, new FragmentPermissionRequester(this)).showAllowingStateLoss(getActivity().getSupportFragmentManager(), "permissionswarning");
				} else {
					PermissionsHelper.createDeniedPermissionRetry(getContext(), new String[]{Manifest.permission.CAMERA}, PermissionsHelper.CAMERA_PERMISSION_REQUEST_CODE, new FragmentPermissionRequester(this)).showAllowingStateLoss(getActivity().getSupportFragmentManager(), "permissionswarning");
				}
			}
		}
	}

	/**
	 * Non-static, so it can reach the fragment's views. It swaps the active-call button for a
	 * progress view while the server request runs.
	 */
	private class EndCallTask extends AsyncTask<Void, Void, Void> {
		private final User user;
		private final String callServerSessionId;

		EndCallTask(final User user, final String sessionId) {
			this.user = user;
			callServerSessionId = sessionId;
		}

		@Override
		protected void onPreExecute() {
			if( !isCancelled() ) {
				activeCallButton.setVisibility(View.GONE);
				progressActiveCallButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(final Void... params) {
			try {
				// The token and network request are fetched here on the background thread, since
				// both may block.
				final String authToken = user.getAuthToken(getActivity(), 10L);
				final CloudServiceProxyRetrofit cloudServiceProxy = CloudServiceProxyRetrofit.getInstance(getActivity());
				final Bundle data = cloudServiceProxy.endCall(callServerSessionId, authToken);
				if( Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE) ) {
					Log.v(LOG_TAG, "end callback bundle: " + data);
				}
				// Success is read from a flag in the returned bundle; a failure is only logged,
				// and the UI does not change.
				if( data.getBoolean("com.cogi.cloud.keySuccessFlag") ) {
					if( Log.isLoggable(LOG_TAG, android.util.Log.INFO) ) {
						Log.i(LOG_TAG, "Call ended.");
					}
				} else {
					Log.w(LOG_TAG, "Call to endCall failed.");
				}
			} catch( final OperationCanceledException | AuthenticatorException | IOException e ) {
				if( Log.isLoggable(LOG_TAG, android.util.Log.WARN) ) {
					Log.w(LOG_TAG, "Failed to end call", e);
				}
			} catch( final UserNotLoggedInException e ) {
				if( Log.isLoggable(LOG_TAG, android.util.Log.WARN) ) {
					Log.w(LOG_TAG, "Failed to end call - user must authenticate", e);
				}
				// Login is requested from the background thread with the fragment's current
				// activity.
				e.requestLogin(getActivity());
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void anObject) {
			// The button is restored whether the server call succeeded, failed or threw, unless
			// the task was cancelled.
			if( !isCancelled() ) {
				progressActiveCallButton.setVisibility(View.GONE);
				activeCallButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Static, so it holds no fragment reference, only the context and target view given at
	 * creation.
	 */
	private static class CurrentCallImageUpdater extends AsyncTask<Call, Void, Bitmap> {
		private final Context context;
		private final ImageView imageView;
		private Call call;

		CurrentCallImageUpdater(final Context context, final ImageView imageView) {
			this.context = context;
			this.imageView = imageView;
		}

		/**
		 * Null-safe equality using Call.equals. It matches a null argument only while no call has
		 * been stored.
		 */
		boolean isForCall(final Call call) {
			if( this.call != null ) {
				return this.call.equals(call);
			} else {
				return call == null;
			}
		}

		@Override
		protected void onPreExecute() {
			// A placeholder unknown-contact image is shown first, so the previous call's photo
			// does not linger during the lookup.
			if( !isCancelled() ) {
				if( imageView != null ) {
					imageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
							R.drawable.image_contact_unknown, null));
				}
			}
		}

		@Override
		protected Bitmap doInBackground(final Call... params) {
			Bitmap bitmap = null;

			if( !isCancelled() ) {
				call = params[0];
				final String number;
				// The destination number is preferred, then the origin number. With neither
				// present, no lookup happens and null is returned.
				if( !TextUtils.isEmpty(call.getToNumber()) ) {
					number = call.getToNumber();
				} else if( !TextUtils.isEmpty(call.getFromNumber()) ) {
					number = call.getFromNumber();
				} else {
					number = null;
				}

				if( !TextUtils.isEmpty(number) ) {
					final List<Contact> contacts = Contact.findFromPhoneNumber(context, number);

					// The first matching contact supplies the thumbnail, and cancellation is
					// checked again after the possibly slow lookup.
					if( contacts.size() > 0 && !isCancelled() ) {
						bitmap = contacts.get(0).getContactThumbnail(context);
					} else {
						if( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) ) {
							Log.d(LOG_TAG,
									"No contacts found matching " + number + ", or is cancelled (" + isCancelled() + ")");
						}
					}
				} else {
					if( Log.isLoggable(LOG_TAG, android.util.Log.DEBUG) ) {
						Log.d(LOG_TAG, "No phone number in current call: " + call);
					}
				}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			if( !isCancelled() ) {
				// A null bitmap leaves the placeholder in place.
				if( (imageView != null) && (bitmap != null) ) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}
}
