/*
 * Robolectric tests for the phone onboarding overview opened with the create-account action, whose
 * call-to-action button changes with the sign-in state. open builds the screen and idles the main
 * looper so the button text is settled. clicked taps a view and returns the next launch from the
 * application's queue. Signed out, the button leads to account creation and the phone feature link
 * keeps the create-account action; signed in, it leads to plan selection.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection.PlanSelectionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature.PhoneFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;

@RunWith(RobolectricTestRunner.class)
public class PhoneOnboardingActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private PhoneOnboardingActivity open() {
		Intent intent = new Intent(app, PhoneOnboardingActivity.class).setAction(OnboardingActivity.ACTION_CREATE_ACCOUNT);
		PhoneOnboardingActivity overview = Robolectric.buildActivity(PhoneOnboardingActivity.class, intent).setup().get();
		// Idling after setup lets pending work update the button before tests read it.
		shadowOf(Looper.getMainLooper()).idle();
		return overview;
	}

	private Intent clicked(PhoneOnboardingActivity overview, int id) {
		overview.findViewById(id).performClick();
		// Returns null if the click started nothing; tests dereference the result, so a missing
		// launch fails with an exception.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Signed out, "create account" makes an account and "learn about phone" keeps the create-account flow. */
	@Test
	public void signedOutCallToActionCreatesAnAccount() {
		// The service is created and bound by hand so the screen sees a service with nobody signed
		// in.
		IBinder binder = Robolectric.buildService(CogiService.class).create().get().onBind(new Intent(app, CogiService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CogiService.class), binder);
		PhoneOnboardingActivity overview = open();
		TextView cta = overview.findViewById(R.id.button_create_account);
		assertEquals(app.getString(R.string.create_account), cta.getText().toString());
		Intent next = clicked(overview, R.id.button_create_account);
		assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
		// The same overview is reused after the first click; the feature screen must receive the
		// create-account action passed on.
		next = clicked(overview, R.id.explore_phone);
		assertEquals(PhoneFeatureOnboardingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(OnboardingActivity.ACTION_CREATE_ACCOUNT, next.getAction());
	}

	/** A signed-in user is offered plans and pricing instead. */
	@Test
	public void signedInCallToActionShowsPlans() throws Exception {
		// Sign-up happens before the screen opens, so its first load already sees the signed-in
		// user.
		AppHost.signUp("ann@example.com", "secret1");
		PhoneOnboardingActivity overview = open();
		TextView cta = overview.findViewById(R.id.button_create_account);
		assertEquals(app.getString(R.string.see_plans_and_pricing), cta.getText().toString());
		Intent next = clicked(overview, R.id.button_create_account);
		assertEquals(PlanSelectionActivity.class.getName(), next.getComponent().getClassName());
		// The plans launch carries no action, unlike the create-account path.
		assertNull(next.getAction());
	}
}
