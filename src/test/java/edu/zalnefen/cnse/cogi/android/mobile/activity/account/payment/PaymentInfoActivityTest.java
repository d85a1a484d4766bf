/*
 * Drives PaymentInfoActivity for a user that AppHost signed up, filling its six card fields and
 * pressing submit. open passes the user as EXTRA_USER, fill writes the fields in a fixed order,
 * and waitFor pumps the main looper while background work and the cloud reply. Results are read
 * from the activity's shadow and from the user's stored payment details. enterCard and waitFor are
 * public static so that the authenticator, plan and account status tests can reuse them.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cogi.mobile.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

@RunWith(RobolectricTestRunner.class)
public class PaymentInfoActivityTest {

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

	private PaymentInfoActivity open() {
		Intent intent = new Intent(app, PaymentInfoActivity.class).putExtra(PaymentInfoActivity.EXTRA_USER, user);
		return Robolectric.buildActivity(PaymentInfoActivity.class, intent).setup().get();
	}

	private static String error(Activity activity, int layout) {
		CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
		// Returns null when the layout shows no error, so tests can assert that an error is
		// absent.
		return error == null ? null : error.toString();
	}

	/** Opens the card screen from its intent, enters a valid card, submits and waits for it to finish. */
	public static PaymentInfoActivity enterCard(Intent intent) throws InterruptedException {
		PaymentInfoActivity card = Robolectric.buildActivity(PaymentInfoActivity.class, intent).setup().get();
		fill(card, "4111111111111111", "12", "99", "123", "Ann Example", "12345");
		card.findViewById(R.id.button_submit).performClick();
		// The activity finishes only once the submission is accepted; callers then read its result
		// code and intent from the shadow.
		waitFor(card::isFinishing);
		return card;
	}

	private static void fill(Activity activity, String... values) {
		// The values must follow this order and number at least six, or the indexing below throws.
		int[] fields = {R.id.card_number, R.id.card_month, R.id.card_year, R.id.ccv, R.id.card_name, R.id.card_zip};
		for (int i = 0; i < fields.length; i++) {
			((EditText) activity.findViewById(fields[i])).setText(values[i]);
		}
	}

	/** A card is declined while billing fails, and taken once the cloud's billing answers paid. */
	@Test
	public void cardIsDeclinedThenTaken() throws Exception {
		PaymentInfoActivity activity = open();
		// The year is the current two-digit year plus two, so the card is not expired: for a year
		// ending in 30 the field gets "32".
		fill(activity, "4111111111111111", "12", Integer.toString(Calendar.getInstance().get(Calendar.YEAR) % 100 + 2),
				"123", "Ann Example", "12345");
		// The number field regroups the sixteen digits into blocks of four.
		assertEquals("4111 1111 1111 1111", ((TextView) activity.findViewById(R.id.card_number)).getText().toString());
		TextView billingError = activity.findViewById(R.id.billing_error);
		activity.findViewById(R.id.button_submit).performClick();
		waitFor(() -> billingError.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.err_auth_decline), billingError.getText().toString());
		// A declined card leaves no payment details stored for the user.
		assertNull(user.getPaymentDetails(app));

		// Once billing answers paid, the same unchanged form is submitted again.
		AppHost.cloud.setBillingPaid("ann@example.com", true);
		activity.findViewById(R.id.button_submit).performClick();
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(user, result.getParcelableExtra(PaymentInfoActivity.EXTRA_USER));
		assertTrue(result.getStringExtra(PaymentInfoActivity.EXTRA_AUTH_TOKEN).length() > 0);
		assertEquals("1111", user.getPaymentDetails(app).getLastFourCardNumber());
	}

	/** Every field is checked on submit, and nothing is sent while one fails. */
	@Test
	public void invalidFieldsAreFlagged() {
		PaymentInfoActivity activity = open();
		// Twelve digits, last year as a two-digit year, a two-digit code, an empty name and a
		// four-digit zip; each matches one of the errors asserted below.
		fill(activity, "4111 1111 1111", "1", Integer.toString(Calendar.getInstance().get(Calendar.YEAR) % 100 - 1),
				"12", "", "1234");
		activity.findViewById(R.id.button_submit).performClick();
		// The errors are checked right after the click, without waiting, so validation has already
		// run on the main thread.
		assertEquals(app.getString(R.string.err_card_number), error(activity, R.id.card_number_layout));
		assertEquals(app.getString(R.string.registration_err_expired),
				((TextView) activity.findViewById(R.id.expiration_error)).getText().toString());
		assertEquals(app.getString(R.string.registration_err_ccv), error(activity, R.id.ccv_layout));
		assertEquals(app.getString(R.string.registration_err_name), error(activity, R.id.card_name_layout));
		assertEquals(app.getString(R.string.registration_err_zip), error(activity, R.id.card_zip_layout));
		// Running the queued work shows that nothing was sent: the activity does not finish and
		// the billing error stays gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertEquals(View.GONE, activity.findViewById(R.id.billing_error).getVisibility());
	}

	/** Runs the main looper while background tasks and the cloud answer, until done (6 s at most). */
	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of idling the main looper and sleeping 20 ms, about 6 s of sleep in
		// all. It returns without failing when the condition never holds, so callers check the
		// outcome themselves.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
