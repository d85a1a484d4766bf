/*
 * Checks that UserInfoUpdater, given a user in its work intent, copies the plan and card from the
 * cloud into the stored user and broadcasts the change. The test changes billing and subscription
 * straight through the cloud clients and runs onHandleWork on a freshly created service. It then
 * idles the main looper, so work posted there is done before the assertions.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;

@RunWith(RobolectricTestRunner.class)
public class UserInfoUpdaterTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** A plan and card changed in the cloud reach the User's features, rate and card, and are broadcast. */
	@Test
	public void refreshTakesTheCloudsPlanAndCard() throws Exception {
		User user = AppHost.signUp("ann@example.com", "secret1");
		// A new sign-up holds only the free offer, so its phone feature starts out pending
		// billing.
		assertTrue(user.hasFeature(app, User.Feature.PHONE_PENDING_BILLING));
		String token = AccountManager.get(app).peekAuthToken(user.getAccount(), User.ACCOUNT_TYPE);
		// Payments must succeed before the card change and the subscription, or the cloud declines
		// both.
		AppHost.cloud.setBillingPaid("ann@example.com", true);
		CloudServiceProxyRetrofit.getInstance(app).changeBillingInfo(
				new BillingInfo("Visa", "4111111111111111", "Ann Example", "1299", "123", "12345"), token);
		// A primary offer replaces the free one in the cloud; this offer's per-second
		// transcription rate of 1/30 is what the assertion below expects.
		new CloudProxy(app).subscribe(token, "09e86b70-0edd-43ef-bdf7-76d48c696dbf");

		UserInfoUpdater service = Robolectric.buildService(UserInfoUpdater.class).create().get();
		service.onHandleWork(new Intent(app, UserInfoUpdater.class).putExtra(UserInfoUpdater.EXTRA_USER, user));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(user.hasFeature(app, User.Feature.PHONE));
		assertFalse(user.hasFeature(app, User.Feature.PHONE_PENDING_BILLING));
		assertEquals(1.0 / 30, user.getTranscriptionRate(app), 1e-9);
		assertEquals("1111", user.getPaymentDetails(app).getLastFourCardNumber());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The features-updated broadcast must be the last one sent, and it must carry the same
		// user.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(UserInfoUpdater.ACTION_USER_FEATURES_UPDATED, last.getAction());
		assertEquals(user, last.getParcelableExtra(UserInfoUpdater.EXTRA_USER));
	}
}
