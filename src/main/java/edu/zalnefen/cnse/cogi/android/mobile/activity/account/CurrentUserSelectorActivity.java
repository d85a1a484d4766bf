/*
 * Lets the user sign in or register, or sends an already signed-in user on to the user details
 * screen. When the starting intent carries the register or login action, onStart opens the
 * matching screen for a result once; otherwise the screen waits for the bound service.
 * onActivityResult keeps the returned account, and setCurrentUserFromResult hands it to the
 * service once the service is connected. onCogiServiceConnected first retries that hand-off; if no
 * account is pending, it asks the service for the current user and either opens the details screen
 * or shows the membership layout with its register and login buttons. finish and onDestroy both
 * release the service binding and listener.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.appcompat.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.text.MessageFormat;

/**
 * This activity is used to setup and manage the current user (of the application). Simply,
 * either allows the user to be authenticated by logging into their account, if not currently
 * signed in, or allows the user to change accounts, if they are currently signed in.
 *
 */
public class CurrentUserSelectorActivity extends CogiActivity implements CogiServiceProxy.Listener {

    public static final String LOG_TAG = "CurrentUsrSlctrAct";

	/**
	 * Intent actions read in onStart: register opens RegisterUserActivity and login opens
	 * CogiAuthenticatorActivity, while any other action or none opens neither and leaves the
	 * choice to onCogiServiceConnected.
	 */
	public static final String ACTION_REGISTER_USER = "com.cogi.curusrslctr.register";
	public static final String ACTION_LOGIN_USER = "com.cogi.curusrslctr.login";

	private User currentUser;
	/**
	 * Account returned by the register or login screen, kept here so that a result arriving before
	 * the service connects can still be applied later from onCogiServiceConnected.
	 */
	private Account currentUserAccountFromResult;
	private final CogiServiceProxy service = new CogiServiceProxy();
	private boolean isActivityStartedForResult = false;
	/**
	 * When true, a successful user change also opens PaymentInfoActivity; finish resets it to
	 * false.
	 */
	private boolean shouldGetPaymentInfo = false;

	/**
	 * Request codes that onActivityResult uses to tell the two result sources apart; the onStart
	 * launch and the button handlers reuse the same codes, so every path ends in the same result
	 * handling.
	 */
	private static final int REQUEST_CODE_AUTHENTICATOR = 3904;
	private static final int REQUEST_CODE_REGISTER = 3905;

	private static final String KEY_STATE_STARTED_FOR_RESULT = "currentuserselectoractivity.startedforresult";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated screen has already launched its register or login screen.
		if (savedInstanceState != null) {
			isActivityStartedForResult = savedInstanceState.getBoolean(KEY_STATE_STARTED_FOR_RESULT);
		}

		// Binding starts the connection whose callback, onCogiServiceConnected, decides what this
		// screen shows.
		service.bind(this);
		service.setListener(this);

		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true); // show up indicator (app icon)
		ab.setTitle(getResources().getString(R.string.cogi_membership));
	}

	@Override
	protected void onStart() {

		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "onStart()");
		}

		super.onStart();
		// onStart runs again when a launched register or login screen returns. This flag makes the
		// screen launch only once, also across a recreation, and finish() clears it.
		if (!isActivityStartedForResult) {
			isActivityStartedForResult = true;
			final Intent startingIntent = getIntent();
			if (startingIntent != null) {
				if (ACTION_REGISTER_USER.equals(startingIntent.getAction())) {
					final Intent intent = new Intent(this, RegisterUserActivity.class);
					startActivityForResult(intent, REQUEST_CODE_REGISTER);
				} else if (ACTION_LOGIN_USER.equals(startingIntent.getAction())) {
					final Intent intent = new Intent(this, CogiAuthenticatorActivity.class);
					startActivityForResult(intent, REQUEST_CODE_AUTHENTICATOR);
				}
			}
		}
	}

	/**
	 * Finishing after the details screen starts keeps this selector out of the back stack.
	 */
	private void showLoggedInPreferences() {
		final Intent intent = new Intent(this, UserDetailsActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Used only when the service reports a user without an account; each button opens its screen
	 * for a result, so its outcome goes through onActivityResult like the onStart launch.
	 */
	private void showNotLoggedInPreferences() {
		setContentView(R.layout.activity_member_benefits);
		findViewById(R.id.subscribe_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(CurrentUserSelectorActivity.this,
						RegisterUserActivity.class);
				startActivityForResult(intent, REQUEST_CODE_REGISTER);
			}
		});

		findViewById(R.id.already_registered_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(CurrentUserSelectorActivity.this,
						CogiAuthenticatorActivity.class);
				startActivityForResult(intent, REQUEST_CODE_AUTHENTICATOR);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the launch flag so that a recreated screen does not open the register or login
		// screen a second time.
		outState.putBoolean(KEY_STATE_STARTED_FOR_RESULT, isActivityStartedForResult);
	}

	@Override
	protected void onStop() {

		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "onStop()");
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "onDestroy()");
		}

		// A screen destroyed without finish(), as by a rotation, releases the service here.
		service.unbind(this);
		service.setListener(null);
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		
		// Stays false for any item other than home, so the menu call is reported as not handled.
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home: {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                handled = true;
				break;
			}
			default: {
				Log.w(LOG_TAG, "option selected, " + item.getItemId() + ":" + item.getTitle()
						+ ", not supported.");
			}
		}

		return handled;
	}

	@Override
	public void finish() {

		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "finish()");
		}

		// reset state
		isActivityStartedForResult = false;
		shouldGetPaymentInfo = false;
		super.finish();

		// release service resources
		service.unbind(this);
		service.setListener(null);
	}

	/**
	 * Returns true only when an account is pending, the service is connected and changeUser
	 * succeeds; in every other case it returns false and leaves the account pending. It is
	 * synchronized on the same monitor as onActivityResult, so storing an account and applying it
	 * cannot interleave.
	 */
	private synchronized boolean setCurrentUserFromResult() {

		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "setCurrentUserFromResult(), currentUserAccountFromResult: "
					+ currentUserAccountFromResult + ", isConnected: " + service.isConnected());
		}

		boolean executed = false;
		if (currentUserAccountFromResult != null && service.isConnected()) {
			try {

				if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
					Log.i(LOG_TAG, "Changing user to " + currentUserAccountFromResult.name);
				}

				// Wraps the returned Account in a new User before passing it to the service.
				service.changeUser(new User(currentUserAccountFromResult));

				if (shouldGetPaymentInfo) {
					final Intent intent = new Intent(this, PaymentInfoActivity.class);
					startActivity(intent);
				}

				// Formats the toast_logged_in pattern with the account name as its first argument.
				Toast.makeText(
						this,
						MessageFormat.format(getString(R.string.toast_logged_in),
								currentUserAccountFromResult.name), Toast.LENGTH_LONG).show();
				// Runs after the payment screen has been started, so this selector closes while
				// that screen stays open.
				finish();
				executed = true;
			} catch (final RemoteException e) {
				// After a failed change, executed stays false and the activity stays open with the
				// account still pending.
				Log.e(LOG_TAG,
						"Failed to change user to account: " + currentUserAccountFromResult, e);
			}
		}
		return executed;
	}

	@Override
	protected synchronized void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data
					+ ")");
		}

		switch (requestCode) {
			case REQUEST_CODE_AUTHENTICATOR: {
				switch (resultCode) {
					case Activity.RESULT_OK: {
						// The extra key must match the key the login screen sets on its result; if
						// it is missing, no user change happens.
						if (data.hasExtra("com.cogi.authact.account")) {
							currentUserAccountFromResult = data
									.getParcelableExtra("com.cogi.authact.account");
							// The return value is ignored: if the service is not yet connected,
							// onCogiServiceConnected applies the pending account later.
							setCurrentUserFromResult();
						} else {
							Log.w(LOG_TAG,
									"No account returned in result from "
											+ CogiAuthenticatorActivity.class.getSimpleName());
							finish();
						}
						break;
					}
					case Activity.RESULT_CANCELED: {
						finish();
						break;
					}
					// Any other result code is only logged, and this screen stays open without
					// content.
					default: {
						Log.w(LOG_TAG, "Result code returned from "
								+ CogiAuthenticatorActivity.class.getSimpleName()
								+ " is not RESULT_OK or RESULT_CANCELED, but is " + resultCode);
						break;
					}
				}
				break;
			}
			case REQUEST_CODE_REGISTER: {
				switch (resultCode) {
					case Activity.RESULT_OK: {
						// The register screen returns its account under its own key, which differs
						// from the login key.
						if (data.hasExtra("com.cogi.regact.account")) {
							currentUserAccountFromResult = data
									.getParcelableExtra("com.cogi.regact.account");
							setCurrentUserFromResult();
						} else {
							Log.w(LOG_TAG,
									"No account returned from "
											+ RegisterUserActivity.class.getSimpleName());
							finish();
						}
						break;
					}
					case Activity.RESULT_CANCELED: {
						finish();
						break;
					}
					default: {
						Log.w(LOG_TAG, "Result code returned from "
								+ RegisterUserActivity.class.getSimpleName()
								+ " is not RESULT_OK or RESULT_CANCELED, but is " + resultCode);
						break;
					}
				}
				break;
			}
			// Unknown request codes are logged and otherwise ignored.
			default: {
				Log.w(LOG_TAG, "Unsupported requestCode, " + requestCode + ", in activity result.");
				break;
			}
		}
	}

	/**
	 * Takes the View parameter that an android:onClick attribute requires, and opens the login
	 * screen just as the already-registered button does.
	 */
	public void alreadyRegistered(final View v) {
		final Intent intent = new Intent(this, CogiAuthenticatorActivity.class);
		startActivityForResult(intent, REQUEST_CODE_AUTHENTICATOR);
	}

	@Override
	public void onCogiServiceConnected() {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "onConnected()");
		}
		// A pending account from a result takes priority; the current user is looked up only when
		// nothing was applied.
		if (!setCurrentUserFromResult()) {
			try {
				currentUser = service.getCurrentUser();
				// Whether the service's user has an account decides between the details screen and
				// the membership choices.
				if (currentUser.hasAccount()) {
					showLoggedInPreferences();
				} else {
					showNotLoggedInPreferences();
				}
			} catch (final RemoteException e) {
				// If the lookup fails, no layout is set and the screen stays empty.
				Log.w(LOG_TAG, "Couldn't get current user.", e);
			}
		}
	}

	@Override
	public void onCogiServiceDisconnected() {
	}
}
