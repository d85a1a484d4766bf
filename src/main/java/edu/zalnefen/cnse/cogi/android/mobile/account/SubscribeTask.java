/*
 * Subscribes a user to an offer off the UI thread. It gets the user's auth token, asks CloudProxy
 * to subscribe, refreshes the stored user info and records analytics, in that order, so a failure
 * at any step skips the rest. Caught failures are not thrown out of the background work; each is
 * wrapped in an Exception with a localized message and kept in a field. Subclasses implement the
 * no-argument onPostExecute and call isSuccess there to get either true or the stored exception.
 */
package edu.zalnefen.cnse.cogi.android.mobile.account;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.AsyncTask;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.Analytics;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ForbiddenException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NotFoundException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.PaymentRequiredException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UnauthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.UserInfoUpdater;

import java.io.IOException;

public abstract class SubscribeTask extends AsyncTask<Void, Void, Void> {

	protected final User user;
	private final Context context;

	private final Offer offer;
	protected String authToken;

	/**
	 * Null means the background work finished without a caught exception; it is written in
	 * doInBackground and read by isSuccess.
	 */
	private Exception failure;

	public SubscribeTask(final Context context, final User user, final Offer offer) {
		this.context = context;
		this.user = user;
		this.offer = offer;
	}

	@Override
	protected final Void doInBackground(final Void... params) {
		try {
			authToken = user.getAuthToken(context, 15L);

			final CloudProxy proxy = new CloudProxy(context);
			proxy.subscribe(authToken, offer.getUuid());
			
			UserInfoUpdater.updateUserInfo(context, user);

			// Free offers send no payment event. The amount is scaled by 100, so a cost of 3 is
			// sent as 300, and the cast drops any fraction left after scaling.
			if (offer.getCost() > 0) {
				FirebaseAnalyticsWrapper.sendTrackerWithAmountAndLabel(context, FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.SUBSCRIBE_PAYMENT, (long)(offer.getCost() * 100), offer.getUuid());
			}

			//check to see if the user bought this subscription without a credit card
			if (user.getPaymentDetails(context) != null) {
				Analytics.onRegisterNewUserWithCreditCard(context);
			} else {
				Analytics.onRegisterNewUserWithoutCreditCard(context);
			}
		} catch (UserNotLoggedInException e) {
			// Besides recording the failure, this asks the user to log in again.
			e.requestLogin(context);
			this.failure = new Exception(context.getString(R.string.subscription_failed), e);
		} catch (NoNetworkException e) {
			this.failure = new Exception(context.getString(R.string.inaccessible_network), e);
		} catch (PaymentRequiredException e) {
			this.failure = new Exception(context.getString(R.string.update_payment_info), e);
		} catch (AuthenticatorException | ConnectionException | OperationCanceledException | NotFoundException
				| ForbiddenException | UnauthorizedException | IOException e) {
			this.failure = new Exception(context.getString(R.string.subscription_failed), e);
		} catch (NetworkSignOnException e) {
			this.failure = new Exception(context.getString(R.string.network_sign_on), e);
		}

		return null;
	}

	/**
	 * Rethrows the stored failure so a subclass can catch it and show its message; otherwise
	 * returns true, and never false.
	 */
	protected boolean isSuccess() throws Exception {
		if (this.failure != null) {
			throw this.failure;
		}
		return true;
	}

    protected Offer getOffer() {
        return offer;
    }

    @Override
	protected final void onPostExecute(final Void dummy) {
		onPostExecute();
	}

	protected abstract void onPostExecute();
}
