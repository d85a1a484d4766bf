/*
 * Moves the user to a new primary offer and then, if the resulting primary offer has an
 * additional-storage offer, chains into an AddStorageTask for it. When the optional Boolean
 * argument is true, user info is refreshed first; if the primary subscription's offer already
 * carries the new uuid, the subscribe call is skipped. Otherwise upgradeSubscription subscribes
 * and records a message in errorMessage on failure; on success, user info is refreshed again.
 * onPostExecute either starts AddStorageTask through the activity's addStorageTask field or shows
 * the stored error.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.status;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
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

class UpgradeAndAddStorageTask extends AsyncTask<Boolean, Void, Offer> {

    private final User user;
    /**
     * Compared with the current primary offer's uuid and passed to subscribe. It must be non-null
     * when true is passed to execute, because equals is called on it.
     */
    private final String newPrimaryOfferUuid;
    /** Error, if any, to be displayed to the user */
    private String errorMessage;

    private final AccountStatusActivity accountStatusActivity;

    /**
     * Upgrades the subscription and adds more storage to the new offer.
     * @param user a user.
     * @param newPrimaryOfferUuid the uuid of the new primary offer.
     */
    UpgradeAndAddStorageTask(AccountStatusActivity accountStatusActivity, User user, String newPrimaryOfferUuid) {
        this.accountStatusActivity = accountStatusActivity;
        this.newPrimaryOfferUuid = newPrimaryOfferUuid;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {
        // Only the views are swapped here; the progress text is left as it was.
        if (!isCancelled()) {
            accountStatusActivity.storageDetailsView.setVisibility(View.GONE);
            accountStatusActivity.storageDetailsInProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Offer doInBackground(Boolean... primaryOffer) {
        // Returning early means the token request never runs once the task is cancelled.
        if (isCancelled()) {
            return null;
        }
        String authToken;
        Offer additionalStorageOffer = null;

        try {

            authToken = user.getAuthToken(accountStatusActivity, 15);

            if (!isCancelled()) {

                CloudProxy cloudProxy = new CloudProxy(accountStatusActivity);
                boolean subscriptionUpdated = false;
                Subscription primarySubscription = null;

                // Example: execute(true) checks the server-side state first, while execute() or
                // execute(false) goes straight to subscribe.
                if (primaryOffer.length > 0 && primaryOffer[0]) {
                    if (!isCancelled()) {
                        UserInfoUpdater.updateUserInfo(accountStatusActivity, user);

                        // Looked up after updateUserInfo, so the uuid comparison uses the
                        // refreshed user data.
                        primarySubscription = user.getPrimarySubscription(accountStatusActivity);
                        if (primarySubscription != null && primarySubscription.getOffer() != null
                                && newPrimaryOfferUuid.equals(
                                primarySubscription.getOffer().getUuid())) {
                            subscriptionUpdated = true;
                        }
                    }
                }

                if (!isCancelled()) {
                    boolean cancel = false;

                    if (!subscriptionUpdated) {
                        // upgradeSubscription returns true on success. cancel is therefore true
                        // only when subscribe threw a handled exception and errorMessage was set.
                        cancel = !upgradeSubscription(cloudProxy, authToken);

                        if (!cancel) {
                            // After a successful subscribe, the user is refreshed and the primary
                            // subscription reloaded, so the additional-storage offer is read from
                            // the new plan.
                            UserInfoUpdater.updateUserInfo(accountStatusActivity, user);
                            primarySubscription = user.getPrimarySubscription(accountStatusActivity);

                            // The refreshed user is also passed to FirebaseAnalyticsWrapper, but
                            // only on this subscribe path.
                            FirebaseAnalyticsWrapper.setUserTypeSubscriptionUUID(
                                    accountStatusActivity, user);
                        }
                    }

                    // Reached when no subscribe was needed or when it succeeded.
                    if (!cancel) {
                        // primarySubscription is the refreshed one after a subscribe, or the one
                        // loaded above when primaryOffer[0] was true; else it and the result are null.
                        additionalStorageOffer =
                                primarySubscription == null || primarySubscription.getOffer() == null
                                        ? null : primarySubscription.getOffer()
                                        .getAdditionalStorageOffer();
                    }
                }
            }
        } catch (OperationCanceledException e) {
            // Token failures are only logged and errorMessage stays null, so onPostExecute shows
            // nothing and starts no follow-up task.
            Log.w("AccountStatus", "Failed to get authToken for user", e);
        } catch (AuthenticatorException e) {
            Log.w("AccountStatus", "Failed to get authToken for user", e);
        } catch (IOException e) {
            Log.w("AccountStatus", "Failed to get authToken for user", e);
        } catch (UserNotLoggedInException e) {
            // A login is requested and the result stays null, so neither a toast nor an
            // AddStorageTask follows.
            e.requestLogin(accountStatusActivity);
        }

        // Null when the task was cancelled, a step failed, or the primary offer has no
        // additional-storage offer.
        return additionalStorageOffer;
    }

    /**
     * Converts each checked failure of subscribe into a message. Payment-required asks for updated
     * payment info, no network and network sign-on get their own text, and the rest share the
     * generic subscription-failed text. Returns true only if subscribe returned normally.
     */
    private boolean upgradeSubscription(CloudProxy proxy, String authToken) {
        boolean cancel = false;
        try {
            proxy.subscribe(authToken, newPrimaryOfferUuid);
        } catch (ConnectionException e) {
            errorMessage = accountStatusActivity.getString(R.string.subscription_failed);
            cancel = true;
        } catch (NotFoundException e) {
            errorMessage = accountStatusActivity.getString(R.string.subscription_failed);
            cancel = true;
        } catch (ForbiddenException e) {
            errorMessage = accountStatusActivity.getString(R.string.subscription_failed);
            cancel = true;
        } catch (NoNetworkException e) {
            errorMessage = accountStatusActivity.getString(R.string.no_network_connection);
            cancel = true;
        } catch (NetworkSignOnException e) {
            errorMessage = accountStatusActivity.getString(R.string.network_sign_on);
            cancel = true;
        } catch (PaymentRequiredException e) {
            errorMessage = accountStatusActivity.getString(R.string.update_payment_info);
            cancel = true;
        } catch (UnauthorizedException e) {
            errorMessage = accountStatusActivity.getString(R.string.subscription_failed);
            cancel = true;
        }
        return !cancel;
    }

    @Override
    protected void onPostExecute(Offer additionalStorageOffer) {
        if (isCancelled()) {
            return;
        }

        // The details view is restored before any chained task starts; AddStorageTask's
        // onPreExecute then hides it again straight away.
        accountStatusActivity.storageDetailsView.setVisibility(View.VISIBLE);
        accountStatusActivity.storageDetailsInProgressView.setVisibility(View.GONE);

        if (additionalStorageOffer != null) {
            // Any earlier add-storage task is cancelled before the new one replaces it in the
            // activity's field.
            if (accountStatusActivity.addStorageTask != null) {
                accountStatusActivity.addStorageTask.cancel(true);
            }
            accountStatusActivity.addStorageTask =
                    new AddStorageTask(accountStatusActivity, user, additionalStorageOffer);
            accountStatusActivity.addStorageTask.execute();
        } else if (errorMessage != null) {
            Toast.makeText(accountStatusActivity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
