/*
 * Runs the phone onboarding pager: a splash, three info pages and a registration page. The
 * registration page is dropped once the service reports that the current user has the PHONE
 * feature. The service proxy is bound while the activity is resumed, and each connection refreshes
 * the page count. When registration completes, the new user is kept in onboardUser until
 * attemptToOnboardUser finds a live connection; it then becomes the service's current user and the
 * activity finishes.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.phone;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.SlideUpActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.OnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.text.MessageFormat;

public class PhoneOnboardingActivity extends OnboardingActivity implements CogiServiceProxy.Listener {
	private final CogiServiceProxy cogiService = new CogiServiceProxy();

	private PhoneOnboardingViewAdapter pagerAdapter;
	private User onboardUser;
	/**
	 * False until a connection says otherwise, so five pages show at first.
	 */
	private boolean hasFeature = false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		cogiService.setListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		CogiPreferences.State.PhoneOnboarding.setHasSeen(this, true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Log.isLoggable("SlideUpActivity", android.util.Log.DEBUG)) {
			Log.d("SlideUpActivity", "onResume");
		}

		cogiService.bind(this);

		// An already connected proxy runs the connection path immediately.
		if (cogiService.isConnected()) {
			onCogiServiceConnected();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		cogiService.unbind(this);
		// A user still waiting for a connection does not survive a pause.
		onboardUser = null;
	}

	private void attemptToOnboardUser() {
		// Needs both a pending user and a connection. A RemoteException leaves the user pending
		// and the activity open, so the next connection can retry.
		if (onboardUser != null && cogiService.isConnected()) {
			try {
				cogiService.changeUser(onboardUser);
				Toast.makeText(this,
						MessageFormat.format(
								getString(R.string.toast_logged_in),
								onboardUser.getAccount().name),
						Toast.LENGTH_LONG).show();
				// Clearing the pending user before finishing stops a later connection from
				// switching to it again.
				onboardUser = null;
				finish();
			} catch (RemoteException e) {
				Log.w("SlideUpActivity", "Failed to set current user", e);
			}
		}
	}

	@Override
	protected SlideUpActivity.SlideUpFragmentPagerAdapter createAdapter(FragmentManager fm) {
		pagerAdapter = new PhoneOnboardingViewAdapter(fm);
		return pagerAdapter;
	}

	@Override
	protected int getFirstPageBackgroundResId() {
		return R.drawable.background_phone;
	}

	@Override
	protected int getSubsequentPageBackgroundResId() {
		return R.drawable.background_phone_blurred;
	}

	private class PhoneOnboardingViewAdapter extends SlideUpActivity.SlideUpFragmentPagerAdapter {
		public PhoneOnboardingViewAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;

			switch (i) {
				case 0:
					fragment = new SplashFragment();
					break;
				case 1:
					fragment = new InfoPage1Fragment();
					break;
				case 2:
					fragment = new InfoPage2Fragment();
					break;
				case 3:
					fragment = new InfoPage3Fragment();
					break;
				case 4:
					fragment = new RegistrationFragment();
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// With PHONE the count falls from 5 to 4, so index 4, the registration page, is never
			// requested; indexes outside 0 to 4 yield null.
			return hasFeature ? 4 : 5;
		}
	}

	@Override
	public boolean userNotAlreadyHasFeature(User userWithAccount) {
		// check if user already has Phone feature
		if (userWithAccount.hasFeature(this, "PHONE")) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean isBillingInfoRequired() {
		return true;
	}

	@Override
	public void onRegistrationComplete(User userWithAccount) {
		onboardUser = userWithAccount;
		attemptToOnboardUser();
	}

	@Override
	public String getOfferName() {
		return "App_Free";
	}

	@Override
	public void onCogiServiceConnected() {
		attemptToOnboardUser();

		if (cogiService.isConnected()) {
			try {
				User user = cogiService.getCurrentUser();
				// A null current user is treated as lacking PHONE.
				hasFeature = user != null ? user.hasFeature(this, "PHONE") : false;

				// The pager refresh is posted to the UI thread, and it is skipped while
				// createAdapter has not yet run.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pagerAdapter != null) {
							pagerAdapter.notifyDataSetChanged();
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
}
