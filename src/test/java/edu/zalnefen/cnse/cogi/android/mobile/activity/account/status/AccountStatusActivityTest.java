/*
 * Walks AccountStatusActivity through storage use, a plan upgrade, removal of added storage and
 * account cancellation, against the cloud that AppHost runs. storeMedium posts one medium of a
 * chosen size straight to the cloud over HTTP with the account's token, so the screen has storage
 * use to show. at finds views by their position in the layout, and button finds them by their
 * visible text. After cancelling, the test checks through AuthenticatorActivity that the old
 * log-in is refused and that a new sign-up with the same email starts on the free offer.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivityTest.waitFor;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivityTest;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

@RunWith(RobolectricTestRunner.class)
public class AccountStatusActivityTest {

	private Application app;
	private User user;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		user = AppHost.signUp("ann@example.com", "secret1");
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The screen's views by place: 1 plan, 2.0 storage text, 2.3 remove storage. */
	private static View at(AccountStatusActivity activity, int... place) {
		// Starts from the first child of the content view's first child, and each index steps one
		// level deeper: at(activity, 2, 3) is the fourth child of the third child. A path that
		// does not match the layout fails with an exception.
		View view = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		for (int i : place) {
			view = ((ViewGroup) view).getChildAt(i);
		}
		return view;
	}

	private static View button(AccountStatusActivity activity, int text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view whose text equals the string resource; when nothing matches, this
		// throws IndexOutOfBoundsException.
		return found.get(0);
	}

	/** Sends the cloud one medium of the given size, as another device of the user's would. */
	private void storeMedium(int size) throws Exception {
		// The token stored on the account at sign-up authorises both requests.
		String token = AccountManager.get(app).peekAuthToken(user.getAccount(), User.ACCOUNT_TYPE);
		// The first request registers medium m1; the second uploads its content as chunk 0.
		send("/media", "application/json", "{\"medium\":{\"uuid\":\"m1\",\"mime_type\":\"audio/mpeg\"}}".getBytes(), token);
		String head = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a\"\r\n\r\n";
		// The body holds the part header, then size zero bytes of content, then the 9-byte closing
		// boundary. For size 300000, the content fills indexes head.length() up to head.length() +
		// 300000.
		byte[] body = new byte[head.length() + size + 9];
		// head.length() counts characters; it equals the byte count because the header is ASCII
		// only.
		System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, body, 0, head.length());
		System.arraycopy("\r\n--b--\r\n".getBytes(StandardCharsets.US_ASCII), 0, body, head.length() + size, 9);
		send("/media/m1/media_chunks?order=0", "multipart/form-data; boundary=b", body, token);
	}

	private static void send(String path, String type, byte[] body, String token) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(AppHost.cloud.baseUrl() + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", type);
		conn.setRequestProperty("auth-token", token);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body);
		}
		// Any status other than 200 fails the test. Reading the status is also what makes the
		// request complete.
		assertEquals(200, conn.getResponseCode());
	}

	/** Storage use from the cloud, more space (Pay-As-You-Go + storage), remove it, cancel the account,
	 * whose log-in is then refused and whose email can sign up again. */
	@Test
	public void storageAndCancel() throws Exception {
		// These 300000 bytes appear below as "0.3" megabytes in the storage text.
		storeMedium(300000);
		// With billing paid and a card on file, the upgrade goes through without the card screen.
		AppHost.cloud.setBillingPaid("ann@example.com", true);
		user.setPaymentDetails(app, new PaymentDetails("1111", "Visa", "Ann Example", "1299", "12345"));
		AccountStatusActivity activity = Robolectric.buildActivity(AccountStatusActivity.class,
				new Intent(app, AccountStatusActivity.class)).setup().get();
		TextView plan = (TextView) at(activity, 1), storage = (TextView) at(activity, 2, 0);
		View removeStorage = at(activity, 2, 3);
		// The plan and the storage figures both arrive asynchronously from the cloud, so the test
		// waits for both.
		waitFor(() -> storage.getVisibility() == View.VISIBLE && plan.length() > 0);
		assertEquals("Free", plan.getText().toString());
		String mb = app.getString(R.string.cogi_cloud_storage_unit_megabyte);
		assertEquals(java.text.MessageFormat.format(app.getString(R.string.cogi_cloud_storage_text), "0.3", "500.0", mb),
				storage.getText().toString());

		// The upgrade moves the plan to Pay-As-You-Go and makes the option to remove added storage
		// visible.
		button(activity, R.string.upgrade).performClick();
		waitFor(() -> removeStorage.getVisibility() == View.VISIBLE);
		assertEquals("Pay-As-You-Go", plan.getText().toString());
		// The storage text updates separately from the plan, so it gets its own wait.
		waitFor(() -> storage.getText().toString().contains("50.5"));
		assertTrue(storage.getText().toString().contains("50.5"));

		removeStorage.performClick();
		waitFor(() -> removeStorage.getVisibility() == View.GONE
				&& storage.getText().toString().contains("500.0"));
		assertEquals(View.GONE, removeStorage.getVisibility());
		assertTrue(storage.getText().toString().contains("500.0"));

		button(activity, R.string.cancel_account).performClick();
		// Running the looper lets the confirmation dialog fragment be added before it is looked up
		// by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cancelaccount");
		assertFalse(((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString().startsWith("Cancel account"));
		dialog.getDialog().findViewById(R.id.positive).performClick();
		waitFor(activity::isFinishing);
		assertTrue(activity.isFinishing());
		// Cancelling removes the account from Android's account manager.
		assertEquals(0, AccountManager.get(app).getAccountsByType(User.ACCOUNT_TYPE).length);

		// The closed account's log-in is refused as an unknown account's.
		AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
				new Intent(AuthenticatorActivity.ACTION_LOGIN).setClass(app, AuthenticatorActivity.class)).setup().get();
		((EditText) login.findViewById(R.id.email_address_login)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.password_login)).setText("secret1");
		login.findViewById(R.id.button_login).performClick();
		TextView error = login.findViewById(R.id.login_error);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		// The closed account's log-in gets the same invalid-credentials message as an unknown
		// account's.
		assertEquals(app.getString(R.string.registration_err_invalid_credentials), error.getText().toString());

		// Signing up again with that email makes a new account on the Free plan.
		AuthenticatorActivity again = Robolectric.buildActivity(AuthenticatorActivity.class,
				new Intent(app, AuthenticatorActivity.class)).setup().get();
		AuthenticatorActivityTest.signUp(again, "secret2");
		waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("welcome") != null);
		// The subscription is read afresh through User.get for the email, which shows that the new
		// account starts on the free offer.
		assertEquals(Offer.KnownOffer.APP_FREE_NO_BILLING, User.get(app, "ann@example.com").getPrimarySubscription(app).getOffer());
	}
}
