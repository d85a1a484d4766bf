/*
 * Runs the scribe onboarding flow on top of OnboardingActivity: it supplies the pages, backgrounds
 * and offer settings, and finishes by making the newly registered user the Cogi service's current
 * user. onRegistrationComplete stores the user and attemptToOnboardUser applies it only while the
 * service is connected, so registration and connection may happen in either order. Each connection
 * also checks whether the current user already has the SCRIBE feature. If so, the adapter shows
 * three pages and drops the registration page. The service is bound from onResume to onPause.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.scribe;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.SlideUpActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.OnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.text.MessageFormat;

public class ScribeOnboardingActivity extends OnboardingActivity
		implements CogiServiceProxy.Listener {
	private final CogiServiceProxy cogiService = new CogiServiceProxy();
	private ScribeOnboardingViewAdapter pagerAdapter;
	private User onboardUser;
	/**
	 * Read by the adapter's getCount and set on each service connection.
	 */
	private boolean hasFeature = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cogiService.setListener(this);
	}

	@Override
	protected SlideUpActivity.SlideUpFragmentPagerAdapter createAdapter(FragmentManager fragmentManager) {
		pagerAdapter = new ScribeOnboardingViewAdapter(fragmentManager);
		return pagerAdapter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		cogiService.bind(this);
		// When the proxy is already connected, calling the callback directly reruns the pending
		// onboarding and the feature check.
		if (cogiService.isConnected()) {
			onCogiServiceConnected();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		cogiService.unbind(this);
		// A registered user not yet applied is discarded when the activity pauses.
		onboardUser = null;
	}

	@Override
	protected int getFirstPageBackgroundResId() {
		return R.drawable.background_scribe;
	}

	@Override
	protected int getSubsequentPageBackgroundResId() {
		return R.drawable.background_scribe_blurred;
	}

	@Override
	public boolean userNotAlreadyHasFeature(User user) {
		return !user.hasFeature(this, "SCRIBE");
	}

	@Override
	public boolean isBillingInfoRequired() {
		return true;
	}

	@Override
	public String getOfferName() {
		return "App_Free";
	}

	@Override
	public void onRegistrationComplete(User user) {
		onboardUser = user;
		attemptToOnboardUser();
	}

	@Override
	public void onCogiServiceConnected() {
		// Runs first, and if it succeeds the activity finishes, but the feature check below still
		// runs.
		attemptToOnboardUser();

		if (cogiService.isConnected()) {
			try {
				final User user = cogiService.getCurrentUser();
				if ((user != null) && user.hasFeature(this, "SCRIBE")) {
					hasFeature = true;
				} else {
					hasFeature = false;
				}
				// The adapter change is posted to the UI thread. pagerAdapter stays null until
				// createAdapter has been called.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pagerAdapter != null) {
							pagerAdapter.notifyDataSetChanged();
							// Page indicators are reloaded because the page count may have changed
							// between 3 and 4.
							loadPageIndicators();
						}
					}
				});
			} catch (RemoteException e) {
				if (Log.isLoggable("SlideUpActivity", android.util.Log.WARN)) {
					Log.w("SlideUpActivity", "RemoteException getting current user features", e);
				}
			}
		}
	}

	@Override
	public void onCogiServiceDisconnected() {

	}

	private class ScribeOnboardingViewAdapter extends SlideUpActivity.SlideUpFragmentPagerAdapter {
		public ScribeOnboardingViewAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Order of pages: splash, two info pages, then registration.
			switch (position) {
				case 0:
					return new SplashFragment();
				case 1:
					return new InfoPage1Fragment();
				case 2:
					return new InfoPage2Fragment();
				case 3:
					return new RegistrationFragment();
			}
			// Any position outside 0 to 3 yields null.
			return null;
		}

		@Override
		public int getCount() {
			// With the feature, the count is 3, so positions 0 to 2 are used and
			// RegistrationFragment is never requested; without it, the count is 4.
			return hasFeature ? 3 : 4;
		}
	}

	private void attemptToOnboardUser() {
		if ((onboardUser != null) && cogiService.isConnected()) {
			try {
				cogiService.changeUser(onboardUser);
				// The toast names the account of the user just applied, formatted into the
				// toast_logged_in string with MessageFormat.
				Toast.makeText(ScribeOnboardingActivity.this, MessageFormat.format(
						getString(R.string.toast_logged_in), onboardUser.getAccount().name), Toast.LENGTH_LONG)
						.show();
				// Cleared before finishing so that a later callback cannot apply the same user
				// again.
				onboardUser = null;
				finish();
			} catch (RemoteException e) {
				// On failure onboardUser stays set, so the next resume or connection tries again.
				Log.w("SlideUpActivity", "Failed to set current user", e);
			}
		}
	}
}
