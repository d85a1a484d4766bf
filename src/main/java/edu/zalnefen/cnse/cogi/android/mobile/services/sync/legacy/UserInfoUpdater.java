package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UnauthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.PaymentDetailsTranslator;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * This class manages updating the User information like the features associated with the user. It is
 * also a JobIntentService to facilitate updating asynchronously.
 */
public class UserInfoUpdater extends JobIntentService {
  private static final String LOG_TAG = "UserInfoUpdater";
  public static final String ACTION_USER_FEATURES_UPDATED = "com.cogi.mobile.services.sync.action.userfeaturesupdated";
  public static final String EXTRA_USER = "com.cogi.mobile.services.sync.user";

  /**
   * Unique job ID for this service.
   */
  public static final int JOB_ID = 1005;

  private static final String THREAD_NAME = "UserInfoUpdater";

  /**
   * Update user information on a background thread for this user and account.
   * 
   * @param context
   * @param user
   */
  public static void startService(Context context, User user) {
    // Users without an account are dropped here, so no job is enqueued and no update broadcast is
    // sent.
    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
      Log.v(LOG_TAG, "startService");
    }

    if (user.hasAccount()) {
      Intent intent = new Intent(context, UserInfoUpdater.class);
      intent.putExtra(EXTRA_USER, user);
      // JobIntentService expects every enqueue for this service class to use the same job ID, so
      // JOB_ID must stay fixed.
      UserInfoUpdater.enqueueWork(context, UserInfoUpdater.class, JOB_ID, intent);
    }
  }

  @Override
  protected void onHandleWork(Intent intent) {
    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
      Log.v(LOG_TAG, "onHandleIntent");
    }

    // A null intent or one without the user extra does nothing and sends no broadcast.
    if (intent != null && intent.hasExtra(EXTRA_USER)) {
      User user = (User) intent.getParcelableExtra(EXTRA_USER);
      updateUserInfo(this, user, true);
    }
  }

  /**
   * Convenience method to update user information directly on the calling thread.
   * @param context
   * @param user
   */
  public static void updateUserInfo(Context context, User user) {
    // This blocks on the account manager and the network, so it must not run on the main thread.
    // It allows one retry after an unauthorized response.
    updateUserInfo(context, user, true);
  }

  /**
   * Actual implementation for getting user information from the cogi service based on the particular
   * user's auth token. We want to make sure we go through the standard auth from the auth system.
   * Optionally retry once with a fresh auth token if the request is rejected as unauthorized.
   * 
   * @param context
   * @param user
   * @param retryForInvalidBillingInfo
   */
  static void updateUserInfo(Context context, User user, boolean retryForInvalidBillingInfo) {
    // An account is required, because the auth token comes from it. Without one, only a warning is
    // logged and nothing is broadcast.
    if (user.hasAccount()) {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "UserInfoUpdater for " + user.getName());
      }

      AccountManagerFuture<Bundle> accountManagerFuture = CogiAuthenticatorService.getAuthToken(context,
          user.getAccount(), null);
      try {
        try {
          // This blocks for up to 10 seconds. A timeout surfaces as OperationCanceledException and
          // is handled by that catch below.
          Bundle bundle = accountManagerFuture.getResult(10, TimeUnit.SECONDS);
          // Without a token, the returned bundle is handed on so the user can be asked to sign in.
          // No cloud call is made.
          if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
            // Get the user features from the Cogi service
            CloudProxy proxy = new CloudProxy(context);
            String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

            try {
              // Subscription info is saved, and the last-updated time is recorded, before billing
              // is fetched. A billing failure after this point does not undo either.
              user.setUserSubscriptionInfo(context, proxy.getUserInfo(authToken));

              SyncPreferences.UsersInfoLastUpdated.updatedNow(context);

              try {
                // Only the first card is kept. An empty array leaves any stored payment details
                // unchanged.
                PaymentDetailsTranslator[] cards = proxy.getBillingInfo(authToken);
                if (cards.length > 0) {
                  if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, " billing info for " + user.getName() + ": "
                        + cards[0].getBillingInfo());
                  }
                  user.setPaymentDetails(context, cards[0].getBillingInfo());
                }
                else {
                  if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "no billing infos found for " + user.getName());
                  }
                }
              }
              catch (JSONException e) {
                Log.w(LOG_TAG, "User's, " + user.getName() + ", billing info could not be parsed", e);
              }
            }
            catch (NoNetworkException e1) {
              Log.w(LOG_TAG,
                  "Could not update info for user, " + user.getName() + ", no network.", e1);
            }
            catch (NetworkSignOnException e2) {
              Log.w(LOG_TAG, "Could not update info for user, " + user.getName()
                  + ", network sign-on detected.", e2);
            }
            catch (ConnectionException e3) {
              Log.w(LOG_TAG,
                  "Could not update info for user, " + user.getName()
                      + ", unknown connection exception, " + e3.getMessage(), e3);
            }
            catch (UnauthorizedException e) {
              Log.w(LOG_TAG, "User not authorized to get billing info.", e);
              // Invalidate the current auth token
              CogiAuthenticatorService.invalidateAuthToken(context, authToken);
              // Try one more time with a new auth token
              if (retryForInvalidBillingInfo) {
                updateUserInfo(context, user, false);
              }
            }
          }
          else {
            CogiAuthenticatorService.notifyToAuthenticate(context, bundle);
          }
        }
        catch (OperationCanceledException e) {
          Log.w(LOG_TAG, "User, " + user.getName() + ", canceled getting auth token in UserFeatureUpdater.", e);
        }
        catch (AuthenticatorException e) {
          Log.w(LOG_TAG, "Authenticator exception for user, " + user.getName() + ", getting auth token.", e);
        }
        catch (IOException e) {
          Log.w(LOG_TAG, "IOException for user, " + user.getName() + ", getting auth token.", e);
        }
      }
      finally {
        // This runs on success and on every handled failure, so listeners always hear back.
        // Restricting it to this package keeps the user extra inside the app.
        Intent intent = new Intent(ACTION_USER_FEATURES_UPDATED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(UserInfoUpdater.EXTRA_USER, user);
        context.sendBroadcast(intent);
      }
    }
    else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
      Log.w(LOG_TAG, "UserInfoUpdater for user with no account.");
    }
  }
}
