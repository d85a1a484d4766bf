/*
 * Hosts the registration form on the last cloud onboarding page and pre-fills it from the
 * service's current user when that user already has an account. The form is added as a child
 * fragment on each resume and removed on each pause, and the proxy is bound over the same span.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

public class RegistrationFragment extends Fragment implements CogiServiceProxy.Listener {
	private final CogiServiceProxy cogiService = new CogiServiceProxy();

	private RegistrationForm registrationForm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_onboarding_cloud_registration, container, false);

		cogiService.setListener(this);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The form is created before binding, so updateUser has a form to fill when the proxy is
		// already connected.
		if (registrationForm == null) {
			registrationForm = new RegistrationForm();
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.registration_form, registrationForm).commitAllowingStateLoss();
		}

		cogiService.bind(getActivity());
		if (cogiService.isConnected()) {
			updateUser();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		cogiService.unbind(getActivity());

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Removing and nulling the form here makes the next onResume add a fresh one.
		ft.remove(registrationForm).commitAllowingStateLoss();
		registrationForm = null;
	}

	private void updateUser() {
		if (cogiService.isConnected()) {
			try {
				User user = cogiService.getCurrentUser();
				// A user without an account leaves the form as it is.
				if (user != null && user.hasAccount()) {
					registrationForm.setUser(user);
				}
			} catch (RemoteException e) {
				Log.w("SlideUpActivity", "Couldn't get current user.", e);
			}
		}
	}

	@Override
	public void onCogiServiceConnected() {
		updateUser();
	}

	@Override
	public void onCogiServiceDisconnected() {

	}
}
