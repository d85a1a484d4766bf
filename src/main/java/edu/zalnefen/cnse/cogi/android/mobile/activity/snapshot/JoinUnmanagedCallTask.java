/*
 * Asks a cloud backend, off the UI thread, to place a join call, then on the UI thread either
 * starts the phone dialer or shows an error dialog. doInBackground binds the service proxy, runs
 * joinCall and unbinds again. joinCall places the call, stores a Call record, notifies the bound
 * service and picks the number to dial. The background step passes its outcome to onPostExecute
 * only through the fields outCallNumber, isFailurePayment, failTitle and failMessage. Once the
 * service has been notified, isJoining stops any later cancellation.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserPaymentFailedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.io.IOException;

public class JoinUnmanagedCallTask extends AsyncTask<Void, Void, Call> {
	
	private static final String LOG_TAG = "JoinCallTask";
	/**
	 * Set to true by notifyServiceOnCallStart and never cleared, so after that point
	 * cancelOnOutOfManagedCall refuses to cancel.
	 */
	private boolean isJoining;

	private final SnapshotActivity activity;
	private final User user;
	private final CogiServiceProxy cogiServiceProxy;
	private final String phoneNumber;

	/**
	 * Number the dialer calls; it stays null unless joinCall reaches its last step.
	 */
	private String outCallNumber;
	/**
	 * Starts as an empty string so the generic error dialog never gets a null message.
	 */
	private String failMessage = "";
	private String failTitle;
	private boolean isFailurePayment;

	public JoinUnmanagedCallTask(SnapshotActivity activity, User user, String phoneNumber) {
		this.activity = activity;
		this.user = user;
		cogiServiceProxy = new CogiServiceProxy();
		this.phoneNumber = phoneNumber;
	}

	public boolean cancelOnOutOfManagedCall() {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "cancelOnOutOfManagedCall");
		}
		// Short-circuits, so cancel(true) is never attempted once joining has begun; the method
		// returns true only when the task was actually cancelled.
		return (!isJoining && cancel(true));
	}

	@Override
	protected Call doInBackground(Void... params) {
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "Attempting to join call with " + phoneNumber + " for " + user.getName());
		}

		if (isCancelled()) {
			return null;
		}

		// The proxy is bound before joinCall so that notifyServiceOnCallStart can reach the
		// service, and the finally block unbinds it on every exit from joinCall.
		cogiServiceProxy.bind(activity);
		try {
			return joinCall(true);
		} finally {
			cogiServiceProxy.unbind(activity);
		}
	}
	
	@Override
	protected void onPostExecute(Call result) {
		// A cancelled task shows nothing and does not call onJoinUnmanagedCallTaskComplete.
		if (!isCancelled()) {
			if (result != null) {
				if (outCallNumber != null) {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + outCallNumber));
					intent.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
					activity.startActivity(intent);
				}
			} else if (isFailurePayment) {
				CogiAlertDialog dialog = new CogiAlertDialog();
				dialog.setTitle(activity.getString(R.string.payment_unsuccessful));
				dialog.setMessage(activity.getString(R.string.unable_to_make_call_card_bad));
				dialog.setPositiveButton(activity.getString(R.string.update_card), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, PaymentInfoActivity.class);
						activity.startActivity(intent);
						activity.finish();
					}
				});
				dialog.show(activity.getSupportFragmentManager(), "paymentFailed");
			} else {
				CogiAlertDialog dialog = new CogiAlertDialog();
				// failTitle is set only by setFailMessageFromResultBundle. Other null results,
				// such as a missing local phone number, get the generic title and whatever
				// failMessage holds, which may be an empty string.
				if (failTitle != null) {
					dialog.setTitle(failTitle);
					dialog.setMessage(failMessage);
				} else {
					dialog.setTitle(activity.getString(R.string.cogiCallError));
					dialog.setMessage(failMessage);
				}
				dialog.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show(activity.getSupportFragmentManager(), "error_message");
			}
			activity.onJoinUnmanagedCallTaskComplete();
		}
	}

	/**
	 * allowRetry permits one retry after a 401 response, so at most two placeCall requests are
	 * sent. For example, 401 then 401 ends in the failure path with the message "401-…".
	 */
	Call joinCall(boolean allowRetry) {
		
		if (isCancelled()) {
			return null;
		}
		
		Call call = null;

		try {
			// Without a local number no request is sent, and no failure flag or message is set.
			String localNumber = PhoneNumber.getLocalPhoneNumber(activity);
			if (localNumber == null) {
				if (Log.isLoggable(LOG_TAG, Log.WARN)) {
					Log.w(LOG_TAG, "Couldn't get local phone number.");
				}
				return null;
			}

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Will attempt to join call with " + localNumber);
			}

			String authToken = user.getAuthToken(activity, 10L);

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Got auth token");
			}

			// Checked again after the token fetch, which may block.
			if (isCancelled()) {
				return null;
			}

			CloudServiceProxyRetrofit cloudServiceProxy = CloudServiceProxyRetrofit.getInstance(activity);
			Bundle resultsBundle = cloudServiceProxy.placeCall(localNumber, null, authToken);
			
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Sent placeCall to backend");
			}

			// Bundle.getBoolean returns false for missing keys, so a response without the success
			// flag counts as a failure. The payment flag is tested first and wins even when
			// success is true.
			boolean success = resultsBundle.getBoolean("com.cogi.cloud.keySuccessFlag");
			boolean paymentFail = resultsBundle.getBoolean("com.cogi.cloud.keyPaymentFailureFlag");
			if (paymentFail) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Server responded that PlaceCall could not be made because of payment issues.");
				}
				isFailurePayment = true;
				return null;
			}else if (!success) {
				if (allowRetry) {
					String responseCode = resultsBundle.getString("com.cogi.cloud.keyResponseCode");
					// On 401 the cached token is invalidated so that the retry's getAuthToken
					// fetches a fresh one.
					if ("401".equals(responseCode)) {
						AccountManager accountManager = AccountManager.get(activity);
						if (accountManager != null) {
							Log.d(LOG_TAG, "Authentication failed for user joining call, invalidating authToken.");
							accountManager.invalidateAuthToken("com.cogi", authToken);
						}
						// Try again with a new authToken.
						return joinCall(false);
					} else {
						Log.w(LOG_TAG, "Call to join call failed, response code: " + responseCode);
						setFailMessageFromResultBundle(resultsBundle);
						return null;
					}
				} else {
					Log.w(LOG_TAG, "Call to join call failed.");
					setFailMessageFromResultBundle(resultsBundle);
					return null;
				}
			}
			
			// The backend may omit a session id, in which case the Call is built without one.
			if (resultsBundle.containsKey("com.cogi.cloud.keySessionId")) {
				String sessionId = resultsBundle.getString("com.cogi.cloud.keySessionId");
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "PlaceCall made on the backend with session, " + sessionId);
				}
				call = new Call(user.getAccount().name, sessionId, phoneNumber, localNumber, Call.SyncState.CAPTURING);
			} else {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "PlaceCall made on the backend with no call session id.");
				}
				call = new Call(user.getAccount().name, phoneNumber, localNumber, Call.SyncState.CAPTURING);
			}

			call.setDeviceTime(System.currentTimeMillis());

			// The returned id is used only for logging.
			int id = call.insertOrUpdate(activity);
			FirebaseAnalyticsWrapper.sendTrackerWithLabel(activity, FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.START_CALL, "JOIN");
			FirebaseAnalyticsWrapper.sendTracker(activity, FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.JOIN_CALL);

			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "Created PlaceCall " + id);
			}
			
			String serverNumber = null;
			if(resultsBundle.containsKey("com.cogi.cloud.keyServerNumber")){
				serverNumber = resultsBundle.getString("com.cogi.cloud.keyServerNumber");
			}
			
			// Runs before outCallNumber is set. Its boolean result is ignored, so dialing proceeds
			// even if the service could not be notified.
			notifyServiceOnCallStart(call);
			if (serverNumber != null && !serverNumber.isEmpty()) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Join call with server number, " + serverNumber);
				}
				outCallNumber = serverNumber;
			} else {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Join call with default number.");
				}
				// Fixed fallback used when the backend returns no server number or an empty one.
				outCallNumber = "5555550100";
			}
		} catch (OperationCanceledException | IOException | AuthenticatorException e) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) {
				Log.w(LOG_TAG, "Could not get authToken to log join a call.", e);
			}
		} catch (UserNotLoggedInException e) {
			// No failure flag or message is set here, so onPostExecute shows the generic error
			// dialog.
			e.requestLogin(activity);
		} catch (UserPaymentFailedException e) {
			isFailurePayment = true;
		}

		return call;
	}

	/**
	 * Returns false when the proxy is not connected after waiting or when the remote call throws.
	 * Either way isJoining is already true.
	 */
	boolean notifyServiceOnCallStart(Call call) {
		isJoining = true;
		// Wait for proxy to be connected if it isn't.
		if (!cogiServiceProxy.isConnected()) {
			synchronized (this) {
				try {
					// Waits on this task's monitor for up to 3000 ms and then rechecks the
					// connection. An interrupt simply ends the wait early.
					this.wait(3000);
				} catch (InterruptedException e) {
					// NOP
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
			cogiServiceProxy.onStartCall(call);
		} catch (RemoteException e) {
			Log.w(LOG_TAG, "Failed to notify service of call start.", e);
			return false;
		}

		return true;
	}

	/**
	 * Builds failMessage as "code-message". For example, code "500" with message "Busy" gives
	 * "500-Busy". Only a message gives "Busy", only a code gives "500", and neither gives "".
	 */
	void setFailMessageFromResultBundle(Bundle bundle) {
		failTitle = activity.getString(R.string.failed_to_place_call);

		if(bundle.containsKey("com.cogi.cloud.keyResponseCode")){
			failMessage = bundle.getString("com.cogi.cloud.keyResponseCode");
		}else{
			failMessage = null;	
		}
		
		if(bundle.containsKey("com.cogi.cloud.keyResponseMessage")){
			if(failMessage != null){
				failMessage = failMessage +"-";
			}else{
				failMessage = "";
			}
			failMessage = failMessage + bundle.getString("com.cogi.cloud.keyResponseMessage");
		}
		// Covers a bundle with neither key, so the dialog never receives null.
		if(failMessage == null){
			failMessage="";
		}
	}

}
