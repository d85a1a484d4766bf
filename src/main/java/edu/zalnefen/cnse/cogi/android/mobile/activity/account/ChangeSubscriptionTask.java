package edu.zalnefen.cnse.cogi.android.mobile.activity.account;

import android.content.Context;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.SubscribeTask;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

/**
 * Moves the user to another offer and tells the owner how it went: onChangeSubscription with the
 * token used, or onChangeSubscriptionError with a message for the user. A cancelled task reports
 * nothing.
 */
public class ChangeSubscriptionTask extends SubscribeTask {

    private static final String LOG_TAG = "ChangeSubscriptionTask";

    /**
     * Receives the outcome of the change on the UI thread.
     */
    public interface Owner {
        Context getContext();

        void onChangeSubscriptionError(String errMsg);

        void onChangeSubscription(User user, String authToken, Offer offer);
    }

    private final Owner owner;

    public ChangeSubscriptionTask(Owner owner, User user, Offer offer) {
        super(owner.getContext(), user, offer);
        this.owner = owner;
    }

    @Override
    protected void onPostExecute() {
        if (isCancelled()) {
            return;
        }
        try {
            isSuccess();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to change subscription", e);
            owner.onChangeSubscriptionError(e.getMessage());
            return;
        }
        owner.onChangeSubscription(user, authToken, getOffer());
    }
}
