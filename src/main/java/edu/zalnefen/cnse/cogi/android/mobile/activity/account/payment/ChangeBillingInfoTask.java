/*
 * Sends new billing details to the cloud service off the UI thread and reports the outcome back to
 * the owning PaymentInfoActivity. onPreExecute shows a progress dialog. doInBackground then gets
 * an auth token, posts the billing info and, when the result is accepted, refreshes the stored
 * user and reads back its payment details. onPostExecute dismisses the dialog and calls either
 * onPaymentInfoUpdated or onPaymentInfoUpdateFailed. Failures are carried from the background step
 * to the UI step through the errResId field, and a cancelled task delivers no callback.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.UserInfoUpdater;

import java.io.IOException;

/**
 * An asynchronous task that changes the billing info with provided billing info that
 * needs to be passed to it.
 */
class ChangeBillingInfoTask extends AsyncTask<Void, Void, PaymentDetails> {

  private final PaymentInfoActivity activity;
  private final BillingInfo billingInfo;
  private final User user;
  /**
   * Kept as a field so onPostExecute can hand the token to the activity on success; it is written
   * on the background thread and read only after doInBackground returns.
   */
  private String authToken;
  /**
   * String resource id describing the failure, set on the failure branches of doInBackground and
   * read by onPostExecute only when the result is null.
   */
  private int errResId;
  /**
   * Stays null if the task was cancelled before onPreExecute ran, which is why both dismiss sites
   * check for null.
   */
  private ProgressDialog waitingDialog;

  ChangeBillingInfoTask(PaymentInfoActivity activity, User user, BillingInfo billingInfo) {
    this.activity = activity;
    this.user = user;
    this.billingInfo = billingInfo;
  }

  @Override
  protected void onPreExecute() {
    if (!isCancelled()) {

      // show a progress indicating dialog with a message
      waitingDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.updating_payment_info));
    }

  }

  @Override
  protected PaymentDetails doInBackground(Void... params) {
    // Remains null on every path except the accepted-update branch, and null is what onPostExecute
    // treats as failure.
    PaymentDetails paymentInfo = null;
    try {

      // we need an auth token to change the billing info
      authToken = user.getAuthToken(activity, 15L);

      // send the new billing info to the cloud service
      Bundle result = CloudServiceProxyRetrofit.getInstance(activity).changeBillingInfo(billingInfo, authToken);

      // A null bundle leaves paymentInfo null, so the activity receives the failure callback.
      if (result != null) {

        // A missing flag defaults to false and is treated as a failed update.
        boolean success = result.getBoolean("com.cogi.cloud.keySuccessFlag", false);

        if (success) {

          // getInt yields 0 when the key is absent, which lands in the default branch.
          int historyCode = result.getInt("com.cogi.cloud.historyCode");

          switch (historyCode) {
            // success
            case 8:
              // store updated user info into the account
              UserInfoUpdater.updateUserInfo(activity, user);

              // from the updated "local" account - get the stored payment details
              paymentInfo = user.getPaymentDetails(activity);
              break;

            // declined
            case 9:
              errResId = R.string.err_auth_decline;
              break;

            default:
              errResId = R.string.err_auth_server;
          }
        } else {
          errResId = R.string.problem_updating_payment;
        }
      }

    } catch (UserNotLoggedInException e) {
      // Prompts the user to log in, but this attempt is still reported as a failure.
      e.requestLogin(activity);
      errResId = R.string.problem_updating_payment;
    } catch (AuthenticatorException e) {
      errResId = R.string.problem_updating_payment;
    } catch (OperationCanceledException e) {
      errResId = R.string.problem_updating_payment;
    } catch (IOException e) {
      errResId = R.string.problem_updating_payment;
    }

    return paymentInfo;
  }

  @Override
  protected void onPostExecute(PaymentDetails result) {
    // A cancelled task reports nothing, because the activity may already be paused; onCancelled
    // takes care of the dialog instead.
    if (!isCancelled()) {
      if (null != waitingDialog) {
        waitingDialog.dismiss();
      }

      if (result != null) {
        activity.onPaymentInfoUpdated(result, authToken);
      } else {
        activity.onPaymentInfoUpdateFailed(activity.getString(errResId));
      }
    }
  }

  @Override
  protected void onCancelled() {
    if (null != waitingDialog) {
      waitingDialog.dismiss();
    }
  }
}
