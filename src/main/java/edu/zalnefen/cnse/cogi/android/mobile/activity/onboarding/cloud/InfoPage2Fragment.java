/*
 * Shows the second cloud info page and sets its buttons by whether the service's current user
 * already has the CLOUD feature. The proxy is bound from onStart to onStop.
 * updateBasedOnCurrentUser runs after the view is built, on every resume and on each connection,
 * and does nothing until both the buttons exist and the proxy is connected.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud;

import android.os.Bundle;
import android.os.RemoteException;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PagerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

public class InfoPage2Fragment extends Fragment implements CogiServiceProxy.Listener {
	public static final String LOG_TAG = "InfoPage2Fragment";

	private final CogiServiceProxy cogiService = new CogiServiceProxy();

	private TextView okButton;
	private View noButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener is set in onCreate, ahead of the bind in onStart, so the first connection
		// callback reaches this fragment.
		cogiService.setListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_onboarding_cloud_info_2, container, false);

		okButton = (TextView) rootView.findViewById(R.id.go);
		noButton = rootView.findViewById(R.id.no);
		// The decline button only finishes the hosting activity.
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});

		updateBasedOnCurrentUser();

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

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
		if (okButton != null) {
			if (cogiService.isConnected()) {
				try {
					User user = cogiService.getCurrentUser();
					// A user with CLOUD gets an OK button that closes onboarding and no decline
					// button. Anyone else, including a null user, gets the set-up label, with the
					// click forwarded to the pager and the decline button shown.
					if (user != null && user.hasFeature(getActivity(), "CLOUD")) {
						okButton.setText(android.R.string.ok);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								getActivity().finish();
							}
						});
						noButton.setVisibility(View.GONE);
					} else {
						// The activity must be a PagerActivity for this cast to hold.
						okButton.setText(R.string.set_up_cogi_cloud);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								((PagerActivity) getActivity()).onClickPage(view);
							}
						});
						noButton.setVisibility(View.VISIBLE);
					}
				} catch (RemoteException e) {
					// On RemoteException the buttons keep whatever text and listeners they last
					// had.
					if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
						Log.w(LOG_TAG, "Failed to updateBasedOnCurrentUser because of remoteException on cogiService.", e);
					}
				}
			}
		}
	}
}
