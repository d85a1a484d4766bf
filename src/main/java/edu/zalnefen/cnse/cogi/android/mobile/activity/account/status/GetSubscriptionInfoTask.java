/*
 * Loads the user's subscriptions and payment details off the main thread, then updates the account
 * screen from them. doInBackground hands the subscriptions to the activity through
 * setSubscriptions and writes paymentDetails directly on the activity, skipping each step once the
 * task is cancelled. onPostExecute reads that shared field back. The get-more-space button is
 * shown only when the primary subscription's offer can order more storage or offers an upgrade.
 * The payment row shows the card type and last four digits, or is hidden.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.status;

import android.os.AsyncTask;
import android.view.View;

import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

class GetSubscriptionInfoTask extends AsyncTask<Void, Void, Subscription[]> {

    private final User user;
    private final AccountStatusActivity accountStatusActivity;

    GetSubscriptionInfoTask(AccountStatusActivity accountStatusActivity, User user) {
        this.accountStatusActivity = accountStatusActivity;
        this.user = user;
    }

    @Override
    protected Subscription[] doInBackground(Void... params) {
        // Stays null if the task is cancelled before the first step, which leads onPostExecute to
        // hide the get-more-space button.
        Subscription[] subscriptions = null;
        if (!isCancelled()) {
            subscriptions = user.getSubscriptions(accountStatusActivity);
            // Called on the background thread, so the activity already holds the array before
            // onPostExecute runs.
            accountStatusActivity.setSubscriptions(subscriptions);
        }
        if (!isCancelled()) {
            // Fetched after the subscriptions; a cancellation between the two steps leaves the
            // previous paymentDetails on the activity.
            accountStatusActivity.paymentDetails = user.getPaymentDetails(accountStatusActivity);
        }
        return subscriptions;
    }

    @Override
    protected void onPostExecute(Subscription[] subscriptions) {
        if (!isCancelled()) {
            int getMoreSpaceButtonVisibility;

            if (subscriptions != null) {
                // Hide getMoreSpace button if no upgrades or additional storage is available
                Subscription primarySubscription = user.getPrimarySubscription(subscriptions);
                if (primarySubscription != null && primarySubscription.getOffer() != null) {
                    Offer offer = primarySubscription.getOffer();
                    // Example: an offer that cannot order extra storage but returns a non-null
                    // upgrade still shows the button; only false together with null hides it.
                    getMoreSpaceButtonVisibility = (offer.canOrderAdditionalStorage() ||
                            offer.canUpgradeForAdditionalStorage() != null) ? View.VISIBLE :
                            View.GONE;
                } else {
                    getMoreSpaceButtonVisibility = View.GONE;
                }
            } else {
                getMoreSpaceButtonVisibility = View.GONE;
            }

            accountStatusActivity.getMoreSpaceButton.setVisibility(getMoreSpaceButtonVisibility);

            // This is the field written in doInBackground, read back here on the main thread.
            if (accountStatusActivity.paymentDetails != null) {
                accountStatusActivity.paymentInfoWrapper.setVisibility(View.VISIBLE);
                accountStatusActivity.paymentInfoView
                        .setText(PaymentDetails.CardType.getCardTypeText(
                                accountStatusActivity.paymentDetails.cardType) +
                                ": " + accountStatusActivity.paymentDetails.lastFourCardNumber);
            } else {
                accountStatusActivity.paymentInfoWrapper.setVisibility(View.GONE);
                // The text is cleared as well as hidden, so earlier card digits do not stay in the
                // view.
                accountStatusActivity.paymentInfoView.setText("");
            }
        }
    }
}
