/*
 * Exercises PlanSelectionActivity opened with ACTION_CHANGE_PLAN for a user that AppHost signed up
 * on the free offer. open waits until the Pay-As-You-Go button no longer reads create_account, the
 * sign that the screen has loaded the user's plan; label reads a button's text. A paid choice
 * either starts PaymentInfoActivity for a result, or, when a card is already on file, goes
 * straight to the cloud's billing. In the first case the test completes the card screen with
 * PaymentInfoActivityTest.enterCard and hands its result back through the shadow.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivityTest.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivityTest;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.status.AccountStatusActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

@RunWith(RobolectricTestRunner.class)
public class PlanSelectionActivityTest {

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

	private PlanSelectionActivity open() throws InterruptedException {
		Intent intent = new Intent(app, PlanSelectionActivity.class).setAction(PlanSelectionActivity.ACTION_CHANGE_PLAN);
		PlanSelectionActivity activity = Robolectric.buildActivity(PlanSelectionActivity.class, intent).setup().get();
		// Without this wait the labels could still show their first text, and the assertions on
		// them would read it.
		waitFor(() -> !label(activity, R.id.sign_up_pay_as_you_go).equals(app.getString(R.string.create_account)));
		return activity;
	}

	private static String label(Activity activity, int button) {
		return ((TextView) activity.findViewById(button)).getText().toString();
	}

	/** A free user picks Pay-As-You-Go, gives a card first, and is moved to it. */
	@Test
	public void paidPlanAsksForACardThenSubscribes() throws Exception {
		PlanSelectionActivity activity = open();
		// A user on the free offer sees "upgrade" on both paid plans.
		assertEquals(app.getString(R.string.upgrade), label(activity, R.id.sign_up_pay_as_you_go));
		assertEquals(app.getString(R.string.upgrade), label(activity, R.id.sign_up_pro));

		activity.findViewById(R.id.sign_up_pay_as_you_go).performClick();
		Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PaymentInfoActivity.class.getName(), payment.getComponent().getClassName());

		// Billing must answer paid before the card is entered, or the card screen would not
		// finish.
		AppHost.cloud.setBillingPaid("ann@example.com", true);
		PaymentInfoActivity card = PaymentInfoActivityTest.enterCard(payment);
		// The card screen's result code and intent are handed back to the plan screen by hand; the
		// plan screen then subscribes and finishes.
		shadowOf(activity).receiveResult(payment, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		waitFor(activity::isFinishing);
		assertEquals(AccountStatusActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Offer.KnownOffer.PAYG, user.getPrimarySubscription(app).getOffer());
		// A freshly opened screen now labels Pay-As-You-Go as the current plan.
		assertEquals(app.getString(R.string.current), label(open(), R.id.sign_up_pay_as_you_go));
	}

	/** A card on file that the cloud's billing declines leaves the plan as it was and says so. */
	@Test
	public void declinedBillingKeepsThePlan() throws Exception {
		// Because a card is on file, choosing a plan skips the card screen. Billing is never set
		// to paid in this test.
		user.setPaymentDetails(app, new PaymentDetails("1111", "Visa", "Ann Example", "1299", "12345"));
		PlanSelectionActivity activity = open();
		activity.findViewById(R.id.sign_up_pro).performClick();
		// The refusal appears asynchronously as a dialog fragment tagged "regerr".
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("regerr") != null);
		DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("regerr");
		assertEquals(app.getString(R.string.update_payment_info),
				((TextView) error.getDialog().findViewById(R.id.message)).getText().toString());
		// After the refusal, the subscription is still on the free offer.
		assertEquals(Offer.KnownOffer.APP_FREE_NO_BILLING, user.getPrimarySubscription(app).getOffer());
	}
}
