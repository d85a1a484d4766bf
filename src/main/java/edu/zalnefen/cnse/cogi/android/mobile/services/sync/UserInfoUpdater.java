/*
 * Refreshes a user's feature list and payment details from the cloud service on an IntentService
 * worker thread. startService packs the User into an Intent; onHandleIntent unpacks it and calls
 * updateUserInfo. That method obtains an auth token from CogiAuthenticatorService, fetches
 * subscriber info and billing info with it, and stores the results on the User. When the token is
 * rejected it invalidates the cached token and retries once. Every updateUserInfo call ends by
 * broadcasting ACTION_USER_FEATURES_UPDATED with the user, whether or not the update succeeded.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UserNotAuthorizedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class UserInfoUpdater extends IntentService {
    private static final String THREAD_NAME = "UserInfoUpdater";
    private static final String LOG_TAG = THREAD_NAME;

    /**
     * This same key carries the User both in the request Intent and in the
     * ACTION_USER_FEATURES_UPDATED broadcast.
     */
    public static final String EXTRA_USER = "com.cogi.mobile.services.sync.user";
    public static final String ACTION_USER_FEATURES_UPDATED = "com.cogi.mobile.services.sync.action.userfeaturesupdated";

    public static void startService(Context context, User user) {
        Intent msgIntent = new Intent(context, UserInfoUpdater.class);
        // The cast selects the Parcelable overload of putExtra, so User has to implement
        // Parcelable or this line throws ClassCastException.
        msgIntent.putExtra(EXTRA_USER, (Parcelable) user);
        context.startService(msgIntent);
    }


    /**
     * IntentService needs this no-argument constructor so the system can create it; the name
     * labels its worker thread.
     */
    public UserInfoUpdater() {
        super(THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without EXTRA_USER, is ignored, and no broadcast is sent in that
        // case.
        if( intent != null && intent.hasExtra(EXTRA_USER) ) {
            User user = intent.getParcelableExtra(EXTRA_USER);
            updateUserInfo(user, true);
        }
    }

    /**
     * The flag bounds recursion. onHandleIntent passes true and the retry passes false, so at most
     * two attempts run per intent.
     */
    void updateUserInfo(User user, boolean reattemptIfUnauthorized) {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "UserFeatureUpdater for " + user.getName((Context)this));

        AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken( this, user.getAccount(), null);

        try {
            // Blocks this worker thread for up to 10 seconds while waiting for the token bundle.
            Bundle b = future.getResult(10, TimeUnit.SECONDS);
            // Without KEY_AUTHTOKEN, the bundle is passed to notifyToAuthenticate and no cloud
            // request is made.
            if( b.containsKey(AccountManager.KEY_AUTHTOKEN) ) {
                String authToken = b.getString(AccountManager.KEY_AUTHTOKEN);
                Bundle result = CloudServiceProxyRetrofit.getInstance().getSubscriberInfo(authToken);
                // A null result and a missing flag both count as failure, because getBoolean falls
                // back to false.
                boolean success = (result != null && result.getBoolean("com.cogi.cloud.keySuccessFlag", false) );
                if( success ) {
                    ArrayList<String> features = result.getStringArrayList("com.cogi.cloud.keyFeatureList");
                    if( features != null ) {
                        user.setFeatures(this, features);
                    } else {
                        Log.w(LOG_TAG, "Null feature list in getSubscriberInfo for user, " + user.getName((Context)this));
                    }
                } else {
                    Log.w(LOG_TAG, "Failed to getSubscriberInfo for user, " + user.getName((Context)this));
                }

                // Billing info is fetched and stored even when the subscriber-info request failed.
                PaymentDetails paymentDetails = CloudServiceProxyRetrofit.getInstance().getBillingInfo(authToken);
                user.setPaymentDetails(this, paymentDetails);
            } else {
                CogiAuthenticatorService.notifyToAuthenticate(this, b);
            }
        } catch( OperationCanceledException oce ) {
            Log.w(LOG_TAG, "User, " + user.getName((Context)this) + ", canceled getting auth token in UserFeatureUpdater.",oce );
        } catch( AuthenticatorException ae ) {
            Log.w(LOG_TAG, "Authenticator exception for user, " + user.getName((Context)this) + ", getting auth token.", ae);
        } catch( IOException ioe ) {
            Log.w( LOG_TAG, "IOException for user, " + user.getName((Context)this) + ", getting auth token.", ioe );
        } catch( UserNotAuthorizedException e ) {
            if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "User not authorized to update info.");
            }

            AccountManager accountManager = AccountManager.get(this);
            if( accountManager != null ) {
                // Invalidating the token for account type com.cogi removes it from
                // AccountManager's cache, so the retry's getAuthToken does not get the same
                // rejected token back.
                accountManager.invalidateAuthToken( "com.cogi", e.getFailedUserSessionToken() );

                if( reattemptIfUnauthorized ) {
                    // try it one more time in case the token had expired.  This time
                    // we won't try again if it fails.
                    updateUserInfo(user, false);
                }
            }
        } finally {
            // send a broadcast to signal subscribers of the update
            Intent updateIntent = new Intent(ACTION_USER_FEATURES_UPDATED);
            // Because this runs in finally, a retry produces two broadcasts: one from the nested
            // call and one from this outer call.
            updateIntent.putExtra(EXTRA_USER, (Parcelable)user);
            sendBroadcast(updateIntent);
        }

    }
}
