/*
 * Robolectric tests that drive the phone-call flow against the fake cloud exposed as
 * AppHost.cloud: the Snapshot screen's call button, the call terms dialog, the dialer keypad and
 * the from-number picker. Each test starts from setUp's signed-up user, who has a known line-1
 * number. It may move that user onto a paid plan with subscribeToPhonePlan, then opens the dialer
 * through openDialer, which accepts the terms on the way. Background work is awaited by idling the
 * main looper between short sleeps. started() reads launches off the application's shared queue,
 * so every launch a test checks is consumed in order.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.from.FromNumberActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature.PhoneFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CallPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PrivacyPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {

	private static final String EMAIL = "ann@example.com";
	private Application app;
	private User user;

	@Before
	public void setUp() throws Exception {
		// Started before every test and stopped in tearDown, so each test begins with a fresh host
		// and a fresh sign-up.
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_PHONE_NUMBERS);
		// The tests later expect this line-1 number as the default from number and as the picker's
		// first entry; the phone-state permissions granted above let the app read it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("7015550100");
		// Set before sign-up, together with the telephony state, so both are in place when the
		// user is created.
		PrivacyPreferences.PhoneNumberDisclosure.set(app, true);
		user = AppHost.signUp(EMAIL, "secret1");
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Pumps the main looper up to 100 times with 50 ms sleeps, about 5 s in all, and stops as soon
	 * as done holds. It returns quietly on timeout, so the assertion after each call is what
	 * reports a condition that was never reached.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Lets the app's first-start work (service binding, background tasks) run. */
	private static void settle() throws InterruptedException {
		// Unlike waitFor this has no condition: ten rounds of idle plus a 50 ms sleep, about half
		// a second, always run in full.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The next started activity of the given class or action, skipping others (tutorial, cloud first use). */
	private Intent started(Object what) {
		// A Class is matched by name against the intent's component; any other argument must be a
		// String and is matched as an action, such as Intent.ACTION_CALL.
		String name = what instanceof Class ? ((Class<?>) what).getName() : (String) what;
		// Each getNextStartedActivity call removes the intent from the queue, so launches skipped
		// here are gone for later calls; when the queue runs dry the method throws instead of
		// returning null.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			// && binds tighter than ||, so the component is null-checked before its class name is
			// read; an intent carrying only an action can still match through the first test.
			if (name.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().equals(name)) return i;
		}
		throw new AssertionError("not started: " + name);
	}

	/** A user on a paid plan with PHONE, as the plan screen leaves them. */
	private void subscribeToPhonePlan() throws Exception {
		String token = AccountManager.get(app).peekAuthToken(user.getAccount(), User.ACCOUNT_TYPE);
		// Billing is marked paid before subscribing; the declined-card test turns it off only
		// after this whole helper has run, so the subscription itself exists.
		AppHost.cloud.setBillingPaid(EMAIL, true);
		new CloudProxy(app).subscribe(token, "09e86b70-0edd-43ef-bdf7-76d48c696dbf");
		// Copies the cloud's fresh user info onto the local user; without this step the local user
		// keeps the state it had at sign-up.
		user.setUserSubscriptionInfo(app, new CloudProxy(app).getUserInfo(token));
	}

	/** Snapshot's call button, the call terms accepted, then the dialer it opens. */
	private DialerActivity openDialer() throws Exception {
		SnapshotActivity snapshot = Robolectric.buildActivity(SnapshotActivity.class).setup().get();
		// The first-start launches land on the queue ahead of the dialer's, and started() skips
		// past them.
		settle();
		snapshot.findViewById(R.id.snapshot_call).performClick();
		// Idling lets the fragment manager commit the call terms dialog before it is looked up by
		// its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment tos = (DialogFragment) snapshot.getSupportFragmentManager().findFragmentByTag("callTos");
		// The checkbox is ticked before submit; the assertion below shows that agreeing is stored
		// on the user.
		tos.getDialog().findViewById(R.id.agree_checkbox).performClick();
		tos.getDialog().findViewById(R.id.submit).performClick();
		assertTrue(user.hasAcceptedCallToS(app));
		// The dialer is built from the very intent Snapshot started, so any extras it carries
		// reach the activity.
		return Robolectric.buildActivity(DialerActivity.class, started(DialerActivity.class)).setup().get();
	}

	private static void dial(DialerActivity dialer, String digits) {
		View keypad = dialer.findViewById(R.id.keypadFragment);
		int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
				R.id.button6, R.id.button7, R.id.button8, R.id.button9};
		// Each character indexes keys by its offset from '0': '7' - '0' = 7 selects button7, so
		// digits must hold only 0 to 9. The dial key is pressed after the last digit.
		for (char c : digits.toCharArray()) keypad.findViewById(keys[c - '0']).performClick();
		keypad.findViewById(R.id.button_dial).performClick();
	}

	/** A user without PHONE is shown the phone feature instead of the dialer. */
	@Test
	public void callButtonWithoutPhoneShowsPhoneFeature() throws Exception {
		SnapshotActivity snapshot = Robolectric.buildActivity(SnapshotActivity.class).setup().get();
		settle();
		snapshot.findViewById(R.id.snapshot_call).performClick();
		// Without subscribeToPhonePlan the user lacks PHONE, so the same click leads to the phone
		// feature screen.
		assertNotNull(started(PhoneFeatureOnboardingActivity.class));
	}

	/** A paid user dials from the keypad; the cloud places the call and the phone dials its number. */
	@Test
	public void paidCallFromKeypadDialsTheServerNumber() throws Exception {
		subscribeToPhonePlan();
		DialerActivity dialer = openDialer();
		dial(dialer, "2025550199");
		// The dialer finishing signals that the cloud accepted the call; the first session id on
		// the fake cloud is that call.
		waitFor(dialer::isFinishing);
		String id = AppHost.cloud.callSessionIds().get(0);
		Call call = Call.get(app, id);
		// The from number defaults to the line-1 number set in setUp.
		assertEquals("7015550100", call.getFromNumber());
		assertEquals("2025550199", call.getToNumber());
		// The phone dials a number other than the typed digits, the server number named in the
		// test; the test pins its exact tel: URI.
		Intent dialed = started(Intent.ACTION_CALL);
		assertEquals("tel:5555550123", dialed.getDataString());
	}

	/** When the card is declined the cloud refuses the call and the payment dialog leads to the card screen. */
	@Test
	public void declinedCardShowsPaymentDialog() throws Exception {
		subscribeToPhonePlan();
		// Billing is turned off after subscribing, so the user still has PHONE but the cloud
		// refuses the call.
		AppHost.cloud.setBillingPaid(EMAIL, false);
		DialerActivity dialer = openDialer();
		dial(dialer, "2025550199");
		waitFor(() -> dialer.getSupportFragmentManager().findFragmentByTag("paymentFailed") != null);
		DialogFragment payment = (DialogFragment) dialer.getSupportFragmentManager().findFragmentByTag("paymentFailed");
		// The refused call left no call session on the cloud.
		assertTrue(AppHost.cloud.callSessionIds().isEmpty());
		payment.getDialog().findViewById(R.id.positive).performClick();
		assertNotNull(started(PaymentInfoActivity.class));
	}

	/** "call from" -> help -> the picker lists this phone; picking it comes back to the dialer. */
	@Test
	public void callFromPickerReturnsTheChosenNumber() throws Exception {
		subscribeToPhonePlan();
		// With the help flag on, tapping call-from shows the help dialog first, and its positive
		// button opens the picker.
		CallPreferences.CallUsingHelp.setShouldShow(app, true);
		DialerActivity dialer = openDialer();
		dialer.findViewById(R.id.callfrom).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment help = (DialogFragment) dialer.getSupportFragmentManager().findFragmentByTag("callusingdialog");
		help.getDialog().findViewById(R.id.positive).performClick();
		Intent pick = started(FromNumberActivity.class);
		FromNumberActivity picker = Robolectric.buildActivity(FromNumberActivity.class, pick).setup().get();
		ListView list = picker.findViewById(R.id.call_from_list);
		// populateItems builds the rows so item 0, this phone's number, can be clicked.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Activities built separately do not exchange results, so the picker's result is handed to
		// the dialer here, paired with the same request intent.
		shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("7015550100", dialer.getFromNumber());
	}

	/**
	 * From another number the cloud bridges both ends (make call), the phone dials nothing,
	 * and the service's call monitor ends the call when the cloud reports it over.
	 */
	@Test
	public void callFromAnotherNumberIsBridgedAndEndsWithTheCloud() throws Exception {
		subscribeToPhonePlan();
		DialerActivity dialer = openDialer();
		// Turned off after the dialer is open but before the click, so call-from goes straight to
		// the picker; started() below fails if it does not.
		CallPreferences.CallUsingHelp.setShouldShow(app, false);
		dialer.findViewById(R.id.callfrom).performClick();
		// As the picker returns a number of the account's from-number group (kept in Contacts).
		Intent picked = new Intent().putExtra(FromNumberActivity.EXTRA_FROM_NUMBER, "3125550142");
		shadowOf(dialer).receiveResult(started(FromNumberActivity.class), Activity.RESULT_OK, picked);
		dial(dialer, "2025550199");
		waitFor(dialer::isFinishing);
		String id = AppHost.cloud.callSessionIds().get(0);
		assertEquals("3125550142", Call.get(app, id).getFromNumber());
		// A new proxy binds to the app's service and waits for the connection before asking for
		// the current call, which must be the bridged session.
		CogiServiceProxy service = new CogiServiceProxy();
		service.bind(app);
		waitFor(service::isConnected);
		assertEquals(id, service.getCurrentCall().getCallServerSessionId());
		// The fake cloud reports the call as POST_PROCESSING; the service's call monitor must then
		// clear its current call.
		AppHost.cloud.setCallState(id, "POST_PROCESSING");
		waitFor(() -> {
			// getCurrentCall can throw, and a BooleanSupplier cannot pass that on, so a failure
			// counts as not yet done and polling goes on.
			try {
				return service.getCurrentCall() == null;
			} catch (Exception e) {
				return false;
			}
		});
		// Asserted again because waitFor returns quietly on timeout.
		assertNull(service.getCurrentCall());
	}
}
