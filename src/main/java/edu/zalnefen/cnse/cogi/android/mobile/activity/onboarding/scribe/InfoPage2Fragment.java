/*
 * Shows an onboarding pager page whose OK button depends on whether the current user has the
 * "SCRIBE" feature. The fragment binds to the Cogi service from onStart to onStop and calls
 * updateBasedOnCurrentUser from onCreateView, from onResume and from the connection callback, so
 * the buttons are set up by whichever of view creation or service connection comes last. If the
 * user has the feature, OK opens the dialer, finishes the activity and hides the "no" button.
 * Otherwise OK hands the click to the pager activity and "no" stays visible.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.scribe;

import android.os.Bundle;
import android.os.RemoteException;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.DialerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PagerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

public class InfoPage2Fragment extends Fragment implements CogiServiceProxy.Listener {
	public static final String LOG_TAG = "InfoPage2Fragment";

	/**
	 * The listener is set in onCreate, so it is in place before bind in onStart can lead to
	 * onCogiServiceConnected.
	 */
	private final CogiServiceProxy cogiService = new CogiServiceProxy();
	private TextView okButton;
	private View noButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cogiService.setListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_onboarding_scribe_info_2,
				container, false);
		okButton = (TextView) v.findViewById(R.id.go);
		noButton = v.findViewById(R.id.no);

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Declining ends the hosting activity and leaves onboarding entirely.
				getActivity().finish();
			}
		});

		// This may do nothing if the service is not connected yet; onCogiServiceConnected repeats
		// it later.
		updateBasedOnCurrentUser();

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Bound only while the fragment is started; onStop unbinds it.
		cogiService.bind(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		updateBasedOnCurrentUser();
	}

	@Override
	public void onStop() {
		super.onStop();
		cogiService.unbind(getActivity());
	}

	@Override
	public void onCogiServiceConnected() {
		updateBasedOnCurrentUser();
	}

	@Override
	public void onCogiServiceDisconnected() {

	}

	private void updateBasedOnCurrentUser() {
		// The okButton check covers a connection callback that arrives before onCreateView has
		// found the views.
		if ((okButton != null) && cogiService.isConnected()) {
			try {
				final User currentUser = cogiService.getCurrentUser();
				// currentUser is final so the click listener below can capture it for the dialer.
				if ((currentUser != null)
						&& currentUser.hasFeature(getActivity(), "SCRIBE")) {
					okButton.setText(android.R.string.ok);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							DialerActivity.startActivity(getActivity(),
									currentUser);
							getActivity().finish();
						}
					});
					noButton.setVisibility(View.GONE);
				} else {
					okButton.setText(R.string.set_up_cogi_scribe);
					// The host is cast to PagerActivity, so this page works only inside one; the
					// clicked view is passed on to it.
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							((PagerActivity) getActivity())
									.onClickPage(view);
						}
					});
					noButton.setVisibility(View.VISIBLE);
				}
			} catch (RemoteException e) {
				// On failure the buttons keep whatever state they already had, which is the layout
				// text with no OK listener on the first attempt.
				if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
					Log.w(
							LOG_TAG,
							"Failed to updateBasedOnCurrentUser because of remoteException on cogiService.",
							e);
				}
			}
		}
	}
}
