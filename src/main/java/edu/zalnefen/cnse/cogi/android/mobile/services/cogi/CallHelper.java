/*
 * Starts an outgoing call through a cloud service. startCall checks the caller ID, the account and
 * the data connection, compares both numbers with the device's own number, and picks placeCall or
 * makeCall. Each path asks CogiAuthenticatorService for an auth token and passes a handler object
 * as the AccountManager callback. That handler sends the token, the two numbers and its own
 * Messenger to CloudServiceProxyRetrofit, and the server's reply comes back as a Message on the
 * handler's ResultHandler. On success the call is stored as a Call in CAPTURING state and reported
 * to the shared state machine; on a first 401 the token is invalidated and the same handler
 * retries once. Failures reach the UI only as broadcast intents.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.telephony.PhoneNumberUtils;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.TransitionException;

import java.text.MessageFormat;

public class CallHelper {
    public static final String LOG_TAG = "CallHelper";
    
    /**
     * State machine shared with the owning service; the result handlers of both call paths report
     * each accepted call to it through onCallStart.
     */
    private final CogiService.StateMachine stateMachine;
    
    public CallHelper(CogiService.StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }
    
    /**
     * @return true if call proceeds
     */
    public boolean startCall(Context context, String to, String callerId, User user) {
    	
        // Returns true only when a token request was issued; the call's real outcome arrives later
        // through broadcasts or the state machine. A null callerId or a user without an account
        // returns false with only a log line and no broadcast, while a lost data connection or a
        // null destination also broadcasts a failure.
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "startCall("+ to + ", " + callerId + ")"); }
        boolean result = false;
        
        if(callerId != null) {
	        if(user.hasAccount()) {
	            // A network that is still connecting counts as available; only a null or fully
	            // disconnected network takes the no-data failure branch.
	            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo info = cm.getActiveNetworkInfo();
	            
	            if(info != null && info.isConnectedOrConnecting()) {
	                if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) { Log.v(LOG_TAG, "startCall, network connected"); }
	                //normalize phone numbers
	                String local = PhoneNumber.getLocalPhoneNumber(context);
	                // The device number may be unknown (null). When present it is cut down to its
	                // network portion so the plain equals checks below can match it against
	                // callerId or to.
	                if(local != null) {
	                    local = PhoneNumberUtils.extractNetworkPortion(local);
	                }
	                // When caller ID and destination compare as the same number, the destination
	                // becomes an empty string, not null, so it still goes on to one of the three
	                // call paths below.
	                if(PhoneNumberUtils.compare(callerId, to)) {
	                    to = "";
	                }
	                // Only a null destination reaches the no-destination failure broadcast.
	                if(to != null) {
	                    // If the caller ID is the device's own number, placeCall gets the
	                    // arguments in order. If the destination is the device's number, they are
	                    // swapped so the device number becomes callerId. Example: local A,
	                    // callerId B, to A gives placeCall(context, B, A, account).
	                    if(local != null && local.equals(callerId)) {
	                        result = placeCall(context, to, callerId, user.getAccount());
	                    }
	                    else if(local != null && local.equals(to)) {
	                        result = placeCall(context, callerId, to, user.getAccount());
	                    }
	                    else {
	                        // Neither number belongs to this device, so the server-side makeCall
	                        // path is used, whose handler never dials from the phone.
	                        result = makeCall(context, to, callerId, user.getAccount());
	                    }
	                }
	                else {
	                    broadcastCallFail(context, context.getString(R.string.failed_to_call_no_to));
	                }
	            }
	            else {
	                Log.w(LOG_TAG, "No data connection.");
	                broadcastCallFail(context, context.getString(R.string.failed_to_call_no_data));
	            }
	        }
	        else {
	            Log.w(LOG_TAG, "User must have an account to start a call.");
	        }
        }
        else {
            Log.w(LOG_TAG, "fromNumber cannot be null in startCall");
        }
        return result;
    }
    
    /**
     * Always returns true once the token request is queued; the MakeCallHandler carries all call
     * data to the later callback.
     */
    private boolean makeCall(Context context, String toPhoneNumber, String callerId, Account account) {
    	
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "makeCall(" + toPhoneNumber + ", " + callerId + ", " + account.name + ")"); }

        //get authToken and make call.
        MakeCallHandler callHandler = new MakeCallHandler(context, toPhoneNumber, callerId, account);
        CogiAuthenticatorService.getAuthToken(context, account, callHandler);
        
        return true;
    }
    
    /**
     * Same token flow as makeCall, but the PlaceCallHandler also dials from the phone after the
     * server accepts the call.
     */
    private boolean placeCall(Context context, String toPhoneNumber, String callerId, Account account) {
    	
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "placeCall(" + toPhoneNumber + ", " + callerId + ", " + account.name + ")"); }
        
        //get authToken and make call.
        AccountManagerCallback<Bundle> callHandler = new PlaceCallHandler(context, toPhoneNumber, callerId, account);
        CogiAuthenticatorService.getAuthToken(context, account, callHandler);
        
        return true;
    }
    
    /**
     * Generic failure broadcast. A null message leaves out the reason extra, which both handlers
     * do when neither a token nor a sign-in intent came back.
     */
    private static final void broadcastCallFail(Context context, String message) {
        Intent broadcast = new Intent("com.cogi.service.broadcast.call.failed");
        if(message != null) {
            broadcast.putExtra("com.cogi.service.broadcast.call.failed.reason", message);
        }
        context.sendBroadcast(broadcast);
    }
    
    /**
     * Payment failure has its own action and no extras, so receivers can tell it apart by action
     * alone. Only PlaceCallHandler sends it.
     */
    private static final void broadcastCallPaymentFailed(Context context) {
        Intent broadcast = new Intent("com.cogi.service.broadcast.call.failedPayment");
        context.sendBroadcast(broadcast);
    }
    
    /**
     * Callback for one place-call request, kept as an inner class so its result handler can reach
     * the outer stateMachine. The same instance serves both the first token request and the single
     * retry.
     */
    public class PlaceCallHandler implements AccountManagerCallback<Bundle> {
        private final Context context;
        private final String toNumber;
        private final String fromNumber;
        private final Account account;
        /**
         * The Handler binds to the Looper of the thread that builds this object, so construction
         * needs a thread with a Looper, and server replies for both attempts are handled there.
         */
        private final Messenger messenger;
        /**
         * Set just before the retry token request. Once true, any further failure is broadcast
         * instead of retried, so a 401 causes at most one retry.
         */
        private boolean isSecondAttempt = false;

        /**
         * Token last sent to the server, kept so a 401 reply can invalidate exactly that token.
         */
        private String authToken;
        
        public PlaceCallHandler(Context context, String toNumber, String fromNumber, Account account) {
            //store off parameters.
            this.context = context;
            this.toNumber = toNumber;
            this.fromNumber = fromNumber;
            this.account = account;
            
            //create a messenger.
            this.messenger = new Messenger(new Handler(new ResultHandler()));
        }
        
        /**
         * Runs when a token request finishes, for the first request and for the retry alike.
         */
        public void run(AccountManagerFuture<Bundle> future) {
        	
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "PlaceCallHandler.run"); }
            
            // Starts as an empty Bundle so a failed getResult falls through to the no-token branch
            // without a null check.
            Bundle result = new Bundle();
            try {
                result = future.getResult();
            } catch (Exception e) {
                if(Log.isLoggable(LOG_TAG, Log.ERROR)) { Log.e(LOG_TAG, "acquiring auth token did not succeed in makeCall", e); }
            }

            if(result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                //call the service.
                authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                CloudServiceProxyRetrofit cloudService = CloudServiceProxyRetrofit.getInstance(this.context);
                cloudService.placeCall(fromNumber, toNumber, authToken, messenger);
            }
            else {
                //ask user to sign in again
                Intent intent = (Intent)result.getParcelable(AccountManager.KEY_INTENT);
                // With no token and no sign-in intent, a reasonless failure is broadcast and no
                // retry happens.
                if(intent == null) {
                    CallHelper.broadcastCallFail(context, null);
                    return;
                }
                // NEW_TASK lets the sign-in activity start from a context that may not be an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        
        /**
         * Reads the cloud service's reply bundle. Missing boolean flags read as false, so a bundle
         * with neither flag is treated as a failure.
         */
        public class ResultHandler implements Handler.Callback{

            public boolean handleMessage(Message message) {
                boolean handled = true;
                Bundle result = message.getData();
                if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) { Log.v(LOG_TAG, "placeCall callback bundle: " + result); };

                boolean success = result.getBoolean("com.cogi.cloud.keySuccessFlag");
                boolean failureDueToPayment = result.getBoolean("com.cogi.cloud.keyPaymentFailureFlag");
                
                // The payment flag is checked before success, so a reply that sets both is
                // reported as a payment failure.
                if(failureDueToPayment) {
                    //tell the UI the call failed because of a payment problem.
                    CallHelper.broadcastCallPaymentFailed(context);
                }
                else if(success) {
                    Call call;
                    // The server session ID is optional here; without it the Call is built by the
                    // constructor that takes no session ID.
                    if (result.containsKey("com.cogi.cloud.keySessionId")) {
						call = new Call(account.name,
                            result.getString("com.cogi.cloud.keySessionId"),
                            fromNumber,
                            toNumber,
                            Call.SyncState.CAPTURING);
                    } else {
                    	call = new Call(account.name,
                            fromNumber,
                            toNumber,
                            Call.SyncState.CAPTURING);
					}
                    // Device time comes from the phone's own clock at the moment the reply is
                    // handled.
                    call.setDeviceTime(System.currentTimeMillis());
                    int id = call.insertOrUpdate(context);
                    if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) { Log.v(LOG_TAG, "Persisted call " + id); }

                    // The state machine hears of the call before dialing. If onCallStart throws
                    // TransitionException, the dial below is skipped and only a warning is logged,
                    // while the stored call row remains.
                    try {
                        //send call started event to state machine.
                        stateMachine.onCallStart(call);
						//now fire the call off
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:5555550100"));
						// ACTION_CALL dials without asking the user and needs the CALL_PHONE
						// permission. NEW_TASK is needed because context may not be an Activity.
						callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(callIntent);
                    }catch(TransitionException exception) {
                        Log.w(LOG_TAG, "falled to onCallStart", exception);
                    }
                }
                else {
                    //if there is an error, send a failure message
                    if(isSecondAttempt) {
                        Log.w(LOG_TAG, "Call to placeCall failed.");
                        broadcastCallFail(result);
                    }
                    else {
                        // On the first failure only a 401 leads to a retry; any other code,
                        // including a missing one, is broadcast at once.
                        String responseCode = result.getString("com.cogi.cloud.keyResponseCode");
                        if("401".equals(responseCode)) {
                            //authentication failed.
                            AccountManager accountManager = AccountManager.get(context);
                            // If no AccountManager is obtained, nothing is broadcast and the
                            // attempt ends with no further message.
                            if(accountManager != null) {

                                Log.d(LOG_TAG, "Authentication failed for user during PlaceCall, invalidating authToken: " + authToken);
                                // Invalidating the rejected token makes the next getAuthToken
                                // fetch a fresh one. The flag is set before the request so the
                                // retry's reply is not retried again.
                                accountManager.invalidateAuthToken("com.cogi", authToken);
                                isSecondAttempt = true;
                                // Reuses this handler, so its Messenger, numbers and flag carry
                                // over to the second attempt.
                                CogiAuthenticatorService.getAuthToken(context, account, PlaceCallHandler.this);
                            }
                        }
                        else {
                            Log.w(LOG_TAG, "Call to placeCall failed, response code: " + responseCode);
                            broadcastCallFail(result);
                        }
                    }
                }
                return handled;
            }
            
            /**
             * Fills the localized template with the response code as argument 0 and the response
             * message as argument 1; a missing value is formatted as the text null.
             */
            private void broadcastCallFail(Bundle result) {
                
                final String reason = MessageFormat.format(context.getString(R.string.failed_to_place_call), 
                        result.getString("com.cogi.cloud.keyResponseCode"),
                        result.getString("com.cogi.cloud.keyResponseMessage"));
                
                CallHelper.broadcastCallFail(context, reason);
            }
            
        }
    }
    
    /**
     * Same token flow and single 401 retry as PlaceCallHandler, but it asks the server's makeCall
     * and never dials from the phone, and its reply has no payment-failure branch.
     */
    public class MakeCallHandler implements AccountManagerCallback<Bundle> {
        private final Context context;
        private final String toNumber;
        private final String fromNumber;
        private final Account account;
        private final Messenger messenger;
        private String authToken;
        private boolean isSecondAttempt = false;
        
        public MakeCallHandler(Context context, String toNumber, String fromNumber, Account account) {
            this.context = context;
            this.toNumber = toNumber;
            this.fromNumber = fromNumber;
            this.account = account;
            
            //create a messenger.
            this.messenger = new Messenger(new Handler(new ResultHandler()));
        }
        
        public void run(AccountManagerFuture<Bundle> future) {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "MakeCallHandler.run"); }
            
            Bundle result = new Bundle();
            try {
                result = future.getResult();
            } catch (Exception e) {
                if(Log.isLoggable(LOG_TAG, Log.ERROR)) { Log.e(LOG_TAG, "acquiring auth token did not succeed in makeCall", e); }
            }

            if(result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                //call the service.
                authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                CloudServiceProxyRetrofit cloudService = CloudServiceProxyRetrofit.getInstance(context);
                // The server call is asynchronous; its reply is delivered through messenger to
                // this handler's ResultHandler.
                cloudService.makeCall(fromNumber, toNumber, authToken, messenger);
            }
            else {
                //ask user to sign in again
                Intent intent = (Intent)result.getParcelable(AccountManager.KEY_INTENT);
                if(intent == null) {
                    CallHelper.broadcastCallFail(context, null);
                    return;
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        
        public class ResultHandler implements Handler.Callback {

            public boolean handleMessage(Message message) {
                boolean handled = true;
                Bundle result = message.getData();
                if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) { Log.v(LOG_TAG, "makeCall callback bundle: " + result); };

                boolean success = result.getBoolean("com.cogi.cloud.keySuccessFlag");
                if(success) {
                    // Read without a presence check, so a reply without a session ID stores a Call
                    // whose session ID is null.
                    String callServerSessionId = result.getString("com.cogi.cloud.keySessionId");

                    //persist the call.
                    Call call = new Call(account.name,
                            callServerSessionId,
                            fromNumber,
                            toNumber,
                            Call.SyncState.CAPTURING);
                    call.setDeviceTime(System.currentTimeMillis());
                    int id = call.insertOrUpdate(context);
                    if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) { Log.v(LOG_TAG, "Persisted call " + id); }

                    // Unlike the place path, nothing is dialed here; the state machine event is
                    // the only follow-up, and a TransitionException leaves just the stored call
                    // and a warning.
                    try {
                        //send call started event to state machine.
                        stateMachine.onCallStart(call);
                    }catch(TransitionException exception) {
                        Log.w(LOG_TAG, "falled to onCallStart", exception);
                    }
                }
                else {
                    //if there is an error, send a failure message
                    if(isSecondAttempt) {
                        Log.w(LOG_TAG, "Call to makeCall failed.");
                        broadcastCallFail(result);
                    }
                    else {
                        String responseCode = result.getString("com.cogi.cloud.keyResponseCode");
                        // As in the place path, only a first 401 triggers a token refresh and
                        // retry.
                        if("401".equals(responseCode)) {
                            //authentication failed.
                            AccountManager accountManager = AccountManager.get(context);
                            if(accountManager != null) {

                                Log.d(LOG_TAG, "Authentication failed for user during MakeCall, invalidating authToken: " + authToken);
                                accountManager.invalidateAuthToken("com.cogi", authToken);
                                isSecondAttempt = true;
                                CogiAuthenticatorService.getAuthToken(context, account, MakeCallHandler.this);
                            }
                        }
                        else {
                            Log.w(LOG_TAG, "Call to makeCall failed, response code: " + responseCode);
                            broadcastCallFail(result);
                        }
                    }
                }
                return handled;
            }
            
            /**
             * Uses the make-call template, so the two failure broadcasts differ only in wording,
             * not in action or extra.
             */
            private void broadcastCallFail(Bundle result) {
               
                final String reason = MessageFormat.format(context.getString(R.string.failed_to_make_call), 
                        result.getString("com.cogi.cloud.keyResponseCode"),
                        result.getString("com.cogi.cloud.keyResponseMessage"));
                
                CallHelper.broadcastCallFail(context, reason);
            }
        }
        
    }
}
