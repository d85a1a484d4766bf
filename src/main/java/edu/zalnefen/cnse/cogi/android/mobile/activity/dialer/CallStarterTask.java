/*
 * Starts a remote phone call on an AsyncTask background thread and reports the outcome to the
 * calling activity. onPreExecute shows an indeterminate progress dialog. doInBackground binds the
 * service proxy, checks the originator number, account and PHONE feature, then calls startCall,
 * which checks connectivity, gets an auth token and chooses between the place-call and make-call
 * cloud requests. The background work passes its result to onPostExecute through shared fields
 * (failTitle, failMessage, isFailurePayment, outCallNumber). onPostExecute then either dials out
 * and finishes the activity or shows a payment or error dialog. A 401 from the place-call request
 * invalidates the token and reruns startCall once with reauthentication turned off.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserPaymentFailedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Helper class to place remote phone calls on a background thread.
 */
class CallStarterTask extends AsyncTask<Void, Void, Call> {

    /** Class name logging tag. */
    public static final String LOG_TAG = "CallStarterTask";

    /** Activity to report results to. */
    private final AppCompatActivity activity;

    /** The user. */
    private final User user;

    /** Outward-facing phone number from which to call. */
    private String fromNumber;

    /** Inward-facing phone number to be called. */
    private String toNumber;

    /** Phone number to dial out of the phone app if necessary  **/
    private String outCallNumber;

    /** Message to display to the user if the call fails. */
    private String failMessage = "";

    /** Title of the failure dialog **/
    private String failTitle;

    /** Proxy to the Cogi service. */
    private final CogiServiceProxy cogiServiceProxy;

    /** Progress dialog to display during processing. */
    private CogiAlertDialog progressDialog;

    /** The reason for the failure was the user's credit card was bad **/
    private boolean isFailurePayment = false;

    /**
     * Constructor.
     *
     * @param activity Activity to report results to.
     * @param user User for which to make this call.
     * @param destination Destination phone number.
     * @param originator Originator phone number.
     */
    CallStarterTask(AppCompatActivity activity, User user, String destination, String originator) {
        // Only stores the arguments; the service proxy created here is bound later in
        // doInBackground and unbound there in a finally block.
        this.activity = activity;
        this.user = user;
        this.toNumber = destination;
        this.fromNumber = originator;
        this.cogiServiceProxy = new CogiServiceProxy();
    }

    @Override
    protected void onPreExecute() {
        // If the task was cancelled before it began, no dialog is built and progressDialog stays
        // null, which is why onPostExecute null-checks it.
        if (!isCancelled()) {
            progressDialog = new CogiAlertDialog();
            progressDialog.setTitle(activity.getString(R.string.starting_call));
            ProgressBar bar = new ProgressBar(activity);
            bar.setIndeterminate(true);
            progressDialog.setMessageView(bar);
            // The dialog is shown under the tag "sharing" through the activity's support fragment
            // manager and is dismissed first thing in onPostExecute.
            progressDialog.show(activity.getSupportFragmentManager(), "sharing");
        }
    }

    @Override
    protected Call doInBackground(Void... params) {
        // Every early return yields null, which onPostExecute treats as failure. A null fromNumber
        // or a missing account leaves failTitle null and failMessage as its initial empty string,
        // so the user gets the generic error dialog with an empty message.
        if (!isCancelled()) {
            // The proxy is bound before the checks so that it has time to connect before
            // notifyServiceOnCallStart needs it. The finally below unbinds it on every exit from
            // the try, including the early returns.
            cogiServiceProxy.bind(activity);
            try {
                if (fromNumber == null) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "fromNumber is null");
                    }
                    return null;
                }

                if (!user.hasAccount()) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "User does not have an account.");
                    }
                    return null;
                }

                // Without the PHONE feature the call is refused. With PHONE_PENDING_BILLING the
                // payment dialog is requested instead, and if a primary subscription exists its
                // base call rate is substituted into the payment_required_phone pattern by
                // MessageFormat. Without a subscription, failTitle stays null, so onPostExecute
                // falls back to the payment_unsuccessful title.
                if (!user.hasFeature(activity, "PHONE")) {
                    if (user.hasFeature(activity, "PHONE_PENDING_BILLING")) {
                        isFailurePayment = true;
                        Subscription sub = user.getPrimarySubscription(activity);
                        if (sub != null) {
                            double callRate = sub.getOffer().getBaseCallRate();
                            failTitle = activity.getString(R.string.payment_info);
                            failMessage = MessageFormat.format(activity.getString(R.string.payment_required_phone), callRate);
                        }
                    }
                    return null;
                }

                // The first attempt allows one reauthentication retry, which startPlaceCall uses
                // on a 401 response.
                return startCall(true);

            } finally {
                cogiServiceProxy.unbind(activity);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Call call) {
        if (!isCancelled()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A non-null call means the cloud request succeeded. outCallNumber is assigned only in
            // startPlaceCall, so a successful make-call just finishes the activity without
            // dialling anything locally.
            if (call != null) {
                if (outCallNumber != null) {
                    // ACTION_CALL starts dialling immediately instead of opening the dialer, which
                    // on Android requires the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + outCallNumber));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
                activity.finish();
            } else {
                // A payment failure takes precedence over any title or message set by a result
                // bundle. The default title and message are used only when the matching field is
                // null.
                if (isFailurePayment) {
                    CogiAlertDialog paymentFailedDialog = new CogiAlertDialog();
                    if (failTitle != null) {
                        paymentFailedDialog.setTitle(failTitle);
                    } else {
                        paymentFailedDialog.setTitle(activity.getString(R.string.payment_unsuccessful));
                    }
                    if (failMessage != null) {
                        paymentFailedDialog.setMessage(failMessage);
                    } else {
                        paymentFailedDialog.setMessage(activity.getString(R.string.unable_to_make_call_card_bad));
                    }

                    // The button opens PaymentInfoActivity in a new task. The current activity is
                    // not finished on failure, so it stays underneath.
                    paymentFailedDialog.setPositiveButton(activity.getString(R.string.update_card), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent paymentIntent = new Intent(activity, PaymentInfoActivity.class);
                            paymentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            dialog.dismiss();
                            activity.startActivity(paymentIntent);
                        }
                    });
                    paymentFailedDialog.show(activity.getSupportFragmentManager(), "paymentFailed");
                } else {
                    // The title comes from failTitle when a result bundle set it, otherwise from
                    // cogiCallError; the message is failMessage in both cases, for example the
                    // no-data string set by startCall.
                    CogiAlertDialog errorDialog = new CogiAlertDialog();
                    if (failTitle != null) {
                        errorDialog.setTitle(failTitle);
                        errorDialog.setMessage(failMessage);
                    } else {
                        errorDialog.setTitle(activity.getString(R.string.cogiCallError));
                        errorDialog.setMessage(failMessage);
                    }
                    errorDialog.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    errorDialog.show(activity.getSupportFragmentManager(), "error_message");
                }

            }
        }

    }

    /**
     * Returns null on cancellation, no connectivity, a null token, a null destination or an
     * authentication exception. The first checks set failMessage; the exceptions only log, so
     * failMessage keeps its earlier value. Called again with false from startPlaceCall, the whole
     * sequence repeats, including the connectivity check and the routing choice.
     */
    private Call startCall(boolean enableReauthentication) {
        if (isCancelled()) {
            return null;
        }

        // Check data connectivity.
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active. A connection still being
        // set up counts as available.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            failMessage = activity.getString(R.string.failed_to_call_no_data);
            return null;
        }

        try {
            String authToken = user.getAuthToken(activity, 10L);
            if (authToken == null) {
                failMessage = activity.getString(R.string.authentication_failed);
                return null;
            }

            if (isCancelled()) {
                return null;
            }

            // The local number is reduced to its network portion (dialable characters) because the
            // routing below compares it to fromNumber and toNumber with exact string equality.
            String localPhoneNumber = PhoneNumber.getLocalPhoneNumber(activity);
            if (localPhoneNumber != null) {
                localPhoneNumber = PhoneNumberUtils.extractNetworkPortion(localPhoneNumber);
            }

            // PhoneNumberUtils.compare matches loosely across formatting, so the same number
            // written two ways still counts as equal and turns the call into a meeting call.
            if (PhoneNumberUtils.compare(fromNumber, toNumber)) {
                // An empty destination marks a meeting call.
                toNumber = "";
            }

            // If this device's own number is either endpoint, the call goes through placeCall,
            // which may make the phone dial a server number. Otherwise makeCall asks the server to
            // connect both parties. For example, a local number equal to fromNumber routes to
            // startPlaceCall.
            if (toNumber != null) {
                if (localPhoneNumber != null && localPhoneNumber.equals(fromNumber)) {
                    return startPlaceCall(authToken, enableReauthentication);
                } else if (localPhoneNumber != null && localPhoneNumber.equals(toNumber)) {
                    return startPlaceCall(authToken, enableReauthentication);
                } else {
                    return startMakeCall(authToken, enableReauthentication);
                }
            } else {
                failMessage = activity.getString(R.string.failed_to_call_no_to);
            }
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Couldn't authenticate");
            }
        } catch (UserNotLoggedInException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "User not logged in");
            }
            // A missing login is handed to the exception itself, which asks the activity to start
            // the login flow; the task still returns null.
            e.requestLogin(activity);
        }
        return null;
    }

    /**
     * Asks the cloud service to connect fromNumber to toNumber. On success, the session id from
     * the result bundle builds a Call in CAPTURING state that is saved locally, the service is
     * notified, and analytics records MEETING for an empty destination or REMOTE otherwise. Unlike
     * startPlaceCall, no retry happens here; a failed result only fills failTitle and failMessage
     * from the bundle.
     */
    private Call startMakeCall(String authToken, boolean enableReauthentication) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "startMakeCall(" + toNumber + ", " + fromNumber + ",...)");
        }
        Call call = null;
        try {
            Bundle resultBundle = CloudServiceProxyRetrofit.getInstance(activity).makeCall(fromNumber, toNumber, authToken);
            boolean success = resultBundle.getBoolean("com.cogi.cloud.keySuccessFlag");
            String sessionId = resultBundle.getString("com.cogi.cloud.keySessionId");
            if (success) {
                call = new Call(user.getAccount().name, sessionId, fromNumber, toNumber, Call.SyncState.CAPTURING);

                call.setDeviceTime(System.currentTimeMillis());
                // The id returned by insertOrUpdate is used only in the log line below.
                int callId = call.insertOrUpdate(activity);
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "Started call " + callId);
                }

                // Notify service of call start.
                notifyServiceOnCallStart(call);

                if ("".equals(toNumber)) {
                    FirebaseAnalyticsWrapper.sendTrackerWithLabel(activity, FirebaseAnalyticsWrapper.AnalyticsCategory.APP
                            , FirebaseAnalyticsWrapper.AnalyticsAction.START_CALL, "MEETING");
                } else {
                    FirebaseAnalyticsWrapper.sendTrackerWithLabel(activity, FirebaseAnalyticsWrapper.AnalyticsCategory.APP
                            , FirebaseAnalyticsWrapper.AnalyticsAction.START_CALL, "REMOTE");
                }

            } else {
                if (!enableReauthentication) {
                    Log.w(LOG_TAG, "Call to startMakeCall failed.");
                    setFailMessageFromResultBundle(resultBundle, false);
                } else {
                    String responseCode = resultBundle.getString("com.cogi.cloud.keyResponseCode");
                    Log.w(LOG_TAG, "Call to startMakeCall failed, response code: " + responseCode);
                    // Both branches set the make-call failure title; only this one also logs the
                    // response code.
                    setFailMessageFromResultBundle(resultBundle, false);

                }

            }
        } catch (UserPaymentFailedException e) {
            // The call stays null, so onPostExecute shows the payment dialog; failTitle and
            // failMessage keep their earlier values.
            isFailurePayment = true;
        }
        return call;
    }

    /**
     * Requests a place-call in which this phone takes part. A payment-failure flag in the bundle
     * is checked before the success flag and overrides it. On success a Call is saved in CAPTURING
     * state, the service is notified, and outCallNumber is set for onPostExecute to dial.
     */
    private Call startPlaceCall(String authToken, boolean enableReauthentication) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "startPlaceCall(" + toNumber + ", " + fromNumber + ",...)");
        }
        Call call = null;
        try {
            Bundle resultBundle = CloudServiceProxyRetrofit.getInstance(activity).placeCall(fromNumber, toNumber, authToken);
            boolean success = resultBundle.getBoolean("com.cogi.cloud.keySuccessFlag");
            boolean paymentFailure = resultBundle.getBoolean("com.cogi.cloud.keyPaymentFailureFlag");
            if (paymentFailure) {
                isFailurePayment = true;
            } else {
                if (success) {
                    // The session id is optional in this response; without it the Call is built
                    // with the constructor that takes no session id.
                    if (resultBundle.containsKey("com.cogi.cloud.keySessionId")) {
                        call = new Call(user.getAccount().name, resultBundle.getString("com.cogi.cloud.keySessionId"),
                                fromNumber, toNumber, Call.SyncState.CAPTURING);
                    } else {
                        call = new Call(user.getAccount().name, fromNumber, toNumber, Call.SyncState.CAPTURING);
                    }

                    call.setDeviceTime(System.currentTimeMillis());
                    int callId = call.insertOrUpdate(activity);

                    FirebaseAnalyticsWrapper.sendTrackerWithLabel(activity, FirebaseAnalyticsWrapper.AnalyticsCategory.APP
                            , FirebaseAnalyticsWrapper.AnalyticsAction.START_CALL, "PLACE_CALL");

                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "Placed call " + callId);
                    }

                    String toDial = null;
                    if (resultBundle.containsKey("com.cogi.cloud.keyServerNumber")) {
                        toDial = resultBundle.getString("com.cogi.cloud.keyServerNumber");
                    }

                    // Notify service of call start.
                    notifyServiceOnCallStart(call);
                    // A missing or empty server number falls back to the fixed default number
                    // below.
                    if (toDial != null && !toDial.isEmpty()) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Place call with server number, " + toDial);
                        }
                        outCallNumber = toDial;
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Place call with default number.");
                        }
                        outCallNumber = "5555550100";
                    }
                } else {
                    if (!enableReauthentication){
                        Log.w(LOG_TAG, "Call to startMakeCall failed.");
                        setFailMessageFromResultBundle(resultBundle, true);
                    } else {
                        String responseCode = resultBundle.getString("com.cogi.cloud.keyResponseCode");
                        // After the token is invalidated, the next getAuthToken call cannot return
                        // the rejected cached token. Because the retry passes false, a second
                        // failure is reported through setFailMessageFromResultBundle, which limits
                        // the recursion to one level. On a successful retry, the returned call and
                        // any outCallNumber come from that second attempt.
                        if ("401".equals(responseCode)) {
                            // Unauthorized: drop the cached token and retry once without reauthentication.
                            AccountManager am = AccountManager.get(activity);
                            if (am != null) {
                                Log.d(LOG_TAG, "Authentication failed for user during PlaceCall, invalidating authToken.");
                                am.invalidateAuthToken("com.cogi", authToken);
                            }
                            call = startCall(false);
                        } else {
                            // Just report error and finish.
                            Log.w(LOG_TAG, "Call to startPlaceCall failed, response code: " + responseCode);
                            setFailMessageFromResultBundle(resultBundle, true);
                        }
                    }
                }
            }
        } catch (UserPaymentFailedException e) {
            isFailurePayment = true;
        }
        return call;
    }

    /****
     * Notifies the call start to the cogi service.
     * @param call The new call to add.
     * @return True if the call was added to the service; false otherwise.
     */
    private boolean notifyServiceOnCallStart(Call call) {
        // If the proxy has not connected yet, the background thread waits on this object's monitor
        // for up to three seconds. An interrupt only ends the wait early; connectivity is then
        // checked again below.
        if (!cogiServiceProxy.isConnected()) {
            // Sleep to give service time to connect and start call.
            synchronized (this) {
                try {
                    this.wait(3000);
                } catch (InterruptedException ex) {
                    // Ignore.
                }
            }
        }
        if (!cogiServiceProxy.isConnected()) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "CogiServiceProxy still not bound to notify of call start.");
            }
            return false;
        }

        try {
            // onStartCall is a remote service call and may throw RemoteException, which is logged
            // and reported as false.
            cogiServiceProxy.onStartCall(call);
            return true;
        } catch (RemoteException ex) {
            Log.w(LOG_TAG, "Failed to notify service of call start.", ex);
        }
        return false;
    }


    /**
     * Load the fail message from the Bundle of data that was received from
     * the HTTP request
     *
     * @param resultBundle The bundle from the HTTP request
     * @param placeCall True if the failed request was a place call; false for a make call.
     */
    private void setFailMessageFromResultBundle(Bundle resultBundle, boolean placeCall) {
        // The title depends on the request type. The message joins the response code and response
        // message with a hyphen: code 500 with message "Server error" gives "500-Server error", a
        // message alone gives just the message, a code alone gives just the code, and neither
        // gives an empty string, so failMessage never ends up null here.
        if (placeCall) {
            failTitle = activity.getString(R.string.failed_to_place_call);
        } else {
            failTitle = activity.getString(R.string.failed_to_make_call);
        }
        if (resultBundle.containsKey("com.cogi.cloud.keyResponseCode")) {
            failMessage = resultBundle.getString("com.cogi.cloud.keyResponseCode");
        } else {
            failMessage = null;
        }
        if (resultBundle.containsKey("com.cogi.cloud.keyResponseMessage")) {
            if (failMessage != null) {
                failMessage += "-";
            } else {
                failMessage = "";
            }
            failMessage += resultBundle.getString("com.cogi.cloud.keyResponseMessage");
        }

        if (failMessage == null) {
            failMessage = "";
        }
    }
}
