/*
 * Checks how the home screen reacts when the shadow telephony service reports that a call has gone
 * off hook. setUp binds a real CogiService instance in-process through the app's bindService. Each
 * test sets TelephonyManager's call state, then reads which overlay is shown and which activities
 * the home screen or the app start. Sign-in, subscription and preferences must be set before the
 * home screen is built, and the call state changes only after the screen is up.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature.PhoneFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CallPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PrivacyPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;

/** An ordinary phone call while the home screen is up: the user is offered to join Cogi to it. */
@RunWith(RobolectricTestRunner.class)
public class UnmanagedCallTest {

	private Application app;
	private ServiceController<CogiService> service;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(CogiService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CogiService.class),
				service.get().onBind(new Intent(app, CogiService.class)));
	}

	@After
	public void tearDown() throws Exception {
		service.destroy();
		settle();
		AppHost.stop();
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void setCallState(int state) throws InterruptedException {
		// Sets the shadow's state with a fixed number and settles, so call-state listeners have
		// seen the change before the asserts run.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, "5551234");
		settle();
	}

	/** A user without the phone feature gets the phone onboarding while off hook, and nothing once on hook. */
	@Test
	public void offHookWithoutPhoneFeatureOffersOnboarding() throws Exception {
		SnapshotActivity home = Robolectric.buildActivity(SnapshotActivity.class).setup().get();
		settle();
		assertFalse(home.findViewById(R.id.overlay_unmanaged_call_onboarding).isShown());

		setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(home.findViewById(R.id.overlay_unmanaged_call_onboarding).isShown());
		// Without the feature only the onboarding overlay shows, never the connect overlay.
		assertFalse(home.findViewById(R.id.overlay_unmanaged_call).isShown());
		// Drains earlier starts so the next read returns the screen that the onboarding tap opens.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		home.findViewById(R.id.unmanaged_call_onboarding).performClick();
		assertEquals(PhoneFeatureOnboardingActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(home.findViewById(R.id.overlay_unmanaged_call_onboarding).isShown());
	}

	/** A paid user with PHONE connects: the cloud places the call, and the phone dials the server's number. */
	@Test
	public void offHookWithPhoneFeatureJoinsTheCall() throws Exception {
		// Grants the phone permissions and sets the device's own number, which the recorded call
		// later carries as its to-number.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_PHONE_NUMBERS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("7015550100");
		PrivacyPreferences.PhoneNumberDisclosure.set(app, true);
		User user = AppHost.signUp("ann@example.com", "secret1");
		String token = AccountManager.get(app).peekAuthToken(user.getAccount(), User.ACCOUNT_TYPE);
		AppHost.cloud.setBillingPaid("ann@example.com", true);
		// Subscribes the paid account to a plan through the fake cloud, then stores the returned
		// subscription info on the user so the home screen finds the phone feature.
		new CloudProxy(app).subscribe(token, "09e86b70-0edd-43ef-bdf7-76d48c696dbf");
		user.setUserSubscriptionInfo(app, new CloudProxy(app).getUserInfo(token));
		// Turns off the help dialog so the connect tap goes straight to placing the call.
		CallPreferences.ShouldShowUnmanagedCallHelpDialog.set(app, false);

		SnapshotActivity home = Robolectric.buildActivity(SnapshotActivity.class).setup().get();
		settle();
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(home.findViewById(R.id.overlay_unmanaged_call).isShown());
		// Drains the app-wide queue so that only starts caused by the connect tap are examined.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		home.findViewById(R.id.connect_unmanaged_call).performClick();
		Intent dial = null;
		// Polls for up to 100 settles and skips every started intent that is not ACTION_CALL.
		for (int i = 0; i < 100 && dial == null; i++) {
			settle();
			for (Intent next; dial == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (Intent.ACTION_CALL.equals(next.getAction())) dial = next;
			}
		}
		assertEquals("tel:5555550123", dial.getDataString());
		// The cloud records the id of the call session it created, and the stored call under that
		// id holds the device's number.
		Call call = Call.get(app, AppHost.cloud.callSessionIds().get(0));
		assertEquals("7015550100", call.getToNumber());
	}
}
