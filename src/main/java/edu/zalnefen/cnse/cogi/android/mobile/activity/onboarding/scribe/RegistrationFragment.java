/*
 * Hosts a RegistrationForm child fragment and fills it in with the Cogi service's current user
 * when that user has an account. The form is added in onResume and removed in onPause, so each
 * resumed period gets a fresh form. The service is bound over the same span. updateUser runs right
 * away when the proxy is already connected, and otherwise from onCogiServiceConnected.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.scribe;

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

public class RegistrationFragment extends Fragment implements
		CogiServiceProxy.Listener {
	private final CogiServiceProxy cogiService = new CogiServiceProxy();
	private RegistrationForm registrationForm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_onboarding_scribe_registration,
				container, false);
		// The listener is registered here, before the first bind in onResume.
		cogiService.setListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The field is null on first resume and after every onPause, so a new form is added each
		// time. commitAllowingStateLoss lets the transaction go through even if state was already
		// saved.
		if (registrationForm == null) {
			registrationForm = new RegistrationForm();
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.registration_form, registrationForm).commitAllowingStateLoss();
		}

		cogiService.bind(getActivity());
		// Handles a proxy that is already connected; otherwise the connection callback calls
		// updateUser.
		if (cogiService.isConnected()) {
			updateUser();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		cogiService.unbind(getActivity());

		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.remove(registrationForm).commitAllowingStateLoss();
		// Clearing the field makes the next onResume add a new form instead of reusing the removed
		// one.
		registrationForm = null;
	}

	private void updateUser() {
		if (cogiService.isConnected()) {
			try {
				final User currentUser = cogiService.getCurrentUser();
				// Users without an account leave the form untouched.
				if ((currentUser != null) && currentUser.hasAccount()) {
					registrationForm.setUser(currentUser);
				}
			} catch (RemoteException e) {
				// Failure is only logged, and the form stays as it was.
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
