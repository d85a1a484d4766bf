/*
 * Tests AuthenticatorActivity's sign-up and log-in forms together with CogiAuthenticator, the plan
 * and card screens, and CogiService. setUp starts AppHost, builds CogiService and registers its
 * binder with the shadow application, and keeps its own client to ask which user the service
 * holds. Helpers open the activity from an intent, type into fields, fill the sign-up form and
 * await the "welcome" dialog fragment. An intent without an action shows the sign-up form, and
 * ACTION_LOGIN shows the log-in form. Most outcomes arrive asynchronously and are awaited with
 * PaymentInfoActivityTest.waitFor.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivityTest.waitFor;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cogi.mobile.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.MessageFormat;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.ForgotPasswordActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivityTest;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection.PlanSelectionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

	private Application app;
	private CogiServiceProvider service;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.buildService(CogiService.class).create().get().onBind(new Intent(app, CogiService.class));
		// Registering the binder for this component makes every bindService to CogiService in the
		// test receive it, so the app and the test use the same service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CogiService.class), binder);
		service = CogiServiceProvider.Stub.asInterface(binder);
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private AuthenticatorActivity open(Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible, so its
		// views can be found and clicked.
		return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
	}

	private static void type(AuthenticatorActivity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Fills the sign-up form the way a user does and presses the button. */
	public static void signUp(AuthenticatorActivity activity, String password) {
		type(activity, R.id.email_address_register, "ann@example.com");
		type(activity, R.id.password_register, password);
		// The click toggles the terms box, so it ends up checked only when it started unchecked;
		// formRulesStopTheRequest relies on this.
		activity.findViewById(R.id.accept_tos).performClick();
		activity.findViewById(R.id.button_create_account).performClick();
	}

	private static DialogFragment welcome(AuthenticatorActivity activity) throws InterruptedException {
		// The welcome dialog appears only after the cloud has answered, so its fragment is awaited
		// by tag. If it never appears, this returns null.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("welcome") != null);
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("welcome");
	}

	/**
	 * Sign up, then log in again: a com.cogi account, the service's user, welcome ->
	 * SnapshotActivity. Each time the cloud has forgotten the app's client id, which is renewed.
	 */
	@Test
	public void signUpThenLogIn() throws Exception {
		// The cloud does not know this client id. The assertions show that sign-up still succeeds,
		// and the same id is stored again before logging in.
		SyncPreferences.ClientId.set(app, "forgotten");
		AuthenticatorActivity activity = open(new Intent(app, AuthenticatorActivity.class));
		signUp(activity, "secret1");
		// Everything asserted below is checked only after the welcome dialog has been confirmed.
		welcome(activity).getDialog().findViewById(R.id.positive).performClick();
		Account[] accounts = AccountManager.get(app).getAccountsByType(User.ACCOUNT_TYPE);
		assertEquals(1, accounts.length);
		assertEquals("ann@example.com", accounts[0].name);
		assertEquals("ann@example.com", service.getCurrentUser().getName());
		assertEquals(SnapshotActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		SyncPreferences.ClientId.set(app, "forgotten");
		// ACTION_LOGIN selects the log-in form; setClass targets the activity and keeps the
		// action.
		AuthenticatorActivity login = open(new Intent(AuthenticatorActivity.ACTION_LOGIN).setClass(app, AuthenticatorActivity.class));
		type(login, R.id.email_address_login, "ann@example.com");
		type(login, R.id.password_login, "secret1");
		login.findViewById(R.id.button_login).performClick();
		assertNotNull(welcome(login));
	}

	/** From Android's accounts: signing up a known email logs in and hands name, type and token back. */
	@Test
	public void addAccountAnswersTheAccountManager() throws Exception {
		// The email already exists, so the sign-up below logs in instead, and the welcome shows
		// the logged-in message for that email.
		AppHost.signUp("ann@example.com", "secret1");
		// A one-element array lets the anonymous callback hand its bundle out to the test.
		Bundle[] result = new Bundle[1];
		AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle value) {
				result[0] = value;
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
			}
		});
		// addAccount answers with an intent in KEY_INTENT, and opening it is what lets the
		// activity answer the response. result[0] is read only after the welcome has been
		// confirmed.
		AuthenticatorActivity activity = open(new CogiAuthenticator(app)
				.addAccount(response, User.ACCOUNT_TYPE, null, null, null).getParcelable(AccountManager.KEY_INTENT));
		signUp(activity, "secret1");
		DialogFragment welcome = welcome(activity);
		assertEquals(MessageFormat.format(app.getString(R.string.toast_logged_in), "ann@example.com"),
				((TextView) welcome.getDialog().findViewById(R.id.message)).getText().toString());
		welcome.getDialog().findViewById(R.id.positive).performClick();
		assertEquals("ann@example.com", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(User.ACCOUNT_TYPE, result[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
		assertNotNull(result[0].getString(AccountManager.KEY_AUTHTOKEN));
	}

	/** Without a user: a paid plan leads to sign-up, then the card, then the plan and a welcome. */
	@Test
	public void signUpForAPaidPlan() throws Exception {
		// Opened without an action or a user, the plan screen's Pay-As-You-Go button starts the
		// authenticator for a result.
		PlanSelectionActivity plans = Robolectric.buildActivity(PlanSelectionActivity.class).setup().get();
		plans.findViewById(R.id.sign_up_pay_as_you_go).performClick();
		AuthenticatorActivity activity = open(shadowOf(plans).getNextStartedActivityForResult().intent);
		signUp(activity, "secret1");
		// After sign-up, and once the cloud has answered, the activity starts the card screen for
		// a result.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PaymentInfoActivity.class.getName(), payment.getComponent().getClassName());

		// Android's account service keeps the token the authenticator hands out.
		Account account = new Account("ann@example.com", User.ACCOUNT_TYPE);
		AccountManager.get(app).setAuthToken(account, User.ACCOUNT_TYPE, new CogiAuthenticator(app)
				.getAuthToken(null, account, User.ACCOUNT_TYPE, null).getString(AccountManager.KEY_AUTHTOKEN));
		// Billing must answer paid before the card is entered, or the card screen does not finish.
		AppHost.cloud.setBillingPaid("ann@example.com", true);
		PaymentInfoActivity card = PaymentInfoActivityTest.enterCard(payment);
		// The card screen's result is handed back to the authenticator by hand. The authenticator
		// then shows the welcome, and the user ends up on Pay-As-You-Go.
		shadowOf(activity).receiveResult(payment, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		assertNotNull(welcome(activity));
		assertEquals(Offer.KnownOffer.PAYG, service.getCurrentUser().getPrimarySubscription(app).getOffer());
	}

	/** A wrong password is refused by the cloud and shown on the log-in form; "forgot password" opens the web app's page. */
	@Test
	public void wrongPasswordIsShown() throws Exception {
		AppHost.signUp("ann@example.com", "secret1");
		AuthenticatorActivity login = open(new Intent(AuthenticatorActivity.ACTION_LOGIN).setClass(app, AuthenticatorActivity.class));
		type(login, R.id.email_address_login, "ann@example.com");
		type(login, R.id.password_login, "wrong99");
		login.findViewById(R.id.button_login).performClick();
		// loginError is read straight from the activity's field. It becomes visible only once the
		// cloud's refusal has arrived.
		waitFor(() -> login.loginError.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.registration_err_invalid_credentials), login.loginError.getText().toString());

		login.findViewById(R.id.forgot_password).performClick();
		// The forgot-password click starts ForgotPasswordActivity, which is built from that very
		// intent to check what it loads.
		ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		// The page is the first child of the content view.
		WebView page = (WebView) ((ViewGroup) reset.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(SyncPreferences.CloudServer.getWebAppUrl(app), shadowOf(page).getLastLoadedUrl());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reset).getResultCode());
	}

	/** Leaving the screen while signing in and coming back leaves no waiting dialog in the way. */
	@Test
	public void pauseDuringLogInTakesTheWaitingDialogAway() throws Exception {
		AppHost.signUp("ann@example.com", "secret1");
		ActivityController<AuthenticatorActivity> controller = Robolectric.buildActivity(AuthenticatorActivity.class,
				new Intent(AuthenticatorActivity.ACTION_LOGIN).setClass(app, AuthenticatorActivity.class)).setup();
		type(controller.get(), R.id.email_address_login, "ann@example.com");
		type(controller.get(), R.id.password_login, "secret1");
		controller.get().findViewById(R.id.button_login).performClick();
		// The latest dialog right after the click is the waiting dialog, shown while the log-in is
		// in progress.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		// The request may still be running when the activity is paused and resumed; waitFor gives
		// the activity time to take the dialog away.
		controller.pause().resume();
		waitFor(() -> !waiting.isShowing());
		assertFalse(waiting.isShowing());
	}

	/** Passwords need 6..25 characters with a digit, and sign-up needs the terms accepted. */
	@Test
	public void formRulesStopTheRequest() {
		AuthenticatorActivity activity = open(new Intent(app, AuthenticatorActivity.class));
		TextInputLayout password = activity.findViewById(R.id.password_register_layout);
		// "abcdef" has six letters but no digit, "a1" has only two characters, and the last has
		// 26, one more than allowed.
		for (String bad : new String[] {"abcdef", "a1", "abcdefghij0123456789abcdef"}) {
			signUp(activity, bad);
			// signUp checked the terms box, and this click unchecks it again, so every round
			// starts with the box unchecked.
			activity.findViewById(R.id.accept_tos).performClick();
			// The failing password is the assertion's message, so a failure names the case that
			// broke.
			assertEquals(bad, app.getString(R.string.registration_err_password), String.valueOf(password.getError()));
		}
		// Checks the box so that the click inside signUp below unchecks it: the password now
		// passes, but the terms are not accepted.
		activity.findViewById(R.id.accept_tos).performClick();
		signUp(activity, "abc123");
		assertNull(password.getError());
		assertEquals(app.getString(R.string.err_tos_agree), String.valueOf(((CheckBox) activity.findViewById(R.id.accept_tos)).getError()));
		// Neither failure created an account.
		assertEquals(0, AccountManager.get(app).getAccountsByType(User.ACCOUNT_TYPE).length);
	}
}
