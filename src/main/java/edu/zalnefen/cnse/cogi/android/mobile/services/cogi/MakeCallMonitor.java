/*
 * Polls the cloud for the state of one call on its own looper thread until the call ends or the
 * monitor is cancelled. run prepares a Looper, a Handler backed by ResponseCallbackHandler and a
 * Messenger over it, then requests an auth token with this object as the callback. The token
 * callback asks the cloud for the call state; the reply arrives as a Message and either ends
 * monitoring or, after UPDATE_PERIOD, starts another token request. A finished or failed call goes
 * through onCallStop, which tells the state machine and quits the looper; cancellation only quits
 * the looper at the next token callback or state request.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.TuiState;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state.TransitionException;

public class MakeCallMonitor extends Thread implements AccountManagerCallback<Bundle> {
    /**
     * Delay in milliseconds between one state reply and the next token request.
     */
    public static final long UPDATE_PERIOD = 2000L; // 2 seconds
    public static final String LOG_TAG = "MakeCallMonitor";

    private final ResponseCallbackHandler callbackHandler = new ResponseCallbackHandler();
    private final Context context;
    private final CogiService.StateMachine stateMachine;
    private final Call call;
    private final Account account;

    private Looper looper;
    private Handler handler;
    private Messenger messenger;
    /**
     * Checked at the start of run, in the token callback and in getState; setting it does not stop
     * a request already in flight.
     */
    private boolean isCanceled = false;

    public MakeCallMonitor(Context context, CogiService.StateMachine stateMachine, Call call, Account account) {
        this.context = context;
        this.stateMachine = stateMachine;
        this.call = call;
        this.account = account;
    }

    @Override
    public void run() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Starting MakeCallMonitor for call: " + call.toString());
        }

        if (!isCanceled) {
            // The looper, handler and messenger all belong to this thread, so cloud replies are
            // handled here rather than on the caller's thread.
            Looper.prepare();
            looper = Looper.myLooper();
            handler = new Handler(callbackHandler);
            messenger = new Messenger(handler);

            // The first request is sent before loop() starts, so its reply is queued until the
            // loop runs.
            getAuthCodeAndStatus();

            // Blocks until looper.quit() is called by onCallStop or by a cancelled callback; run
            // returns after that.
            Looper.loop();
        }
    }

    /**
     * Only sets the flag; the looper is quit when the next token callback or getState sees it.
     */
    public synchronized void cancel() {
        isCanceled = true;
        notifyAll();
    }

    @Override
    public void run(AccountManagerFuture<Bundle> result) {
        if (!isCanceled) {
            // If getResult throws, this empty bundle remains, so the branch below finds no token
            // and no intent and simply stops the call.
            Bundle bundle = new Bundle();
            try {
                bundle = result.getResult();
            } catch (Exception ex) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed in makeCall", ex);
                }
            }
            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                String authtoken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "Got auth token for " + account.name);
                }

                getState(authtoken);
            } else {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "Failed to get auth token for " + account.name);
                }
                // The account manager may return an intent that needs user action, such as signing
                // in again; it is launched in a new task because the context need not be an
                // activity.
                Intent errorIntent = bundle.getParcelable(AccountManager.KEY_INTENT);
                if (errorIntent != null) {
                    errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(errorIntent);
                }

                onCallStop();
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "shut down on run because is canceled");
            }
            looper.quit();
        }
    }

    public boolean isForCall(Call call) {
        // Compares calls with Call.equals, so the result depends on how Call defines equality.
        return this.call.equals(call);
    }

    public class ResponseCallbackHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            Bundle bundle = message.getData();
            if (bundle != null) {
                // All three conditions must hold: the success key is present, the flag is true and
                // a state string is present; otherwise the call is treated as stopped.
                if (bundle.containsKey("com.cogi.cloud.keySuccessFlag") &&
                        bundle.getBoolean("com.cogi.cloud.keySuccessFlag") &&
                        bundle.containsKey("com.cogi.cloud.callstate")) {
                    try {
                        TuiState state = TuiState.valueOf(bundle.getString("com.cogi.cloud.callstate"));
                        switch (state) {
                            // These two states end monitoring; every other state keeps polling.
                            case POST_PROCESSING:
                            case SYSTEM_ERROR:
                                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                    Log.i(LOG_TAG, "Current state: " + state + ", call stopped.");
                                }
                                onCallStop();
                                break;
                            default:
                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG, "Current state: " + state);
                                }
                                getAuthCodeAndStatusAfterDelay();
                                break;
                        }
                    } catch (IllegalArgumentException ex) {
                        Log.w(LOG_TAG, "Failed to convert state, " + bundle.getString("com.cogi.cloud.callstate"));
                        onCallStop();
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Failed to get call state for call: " + call);
                    }
                    onCallStop();
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "No response bundle.");
                }
                onCallStop();
            }
            return true;
        }
    }

    private void getAuthCodeAndStatusAfterDelay() {
        try {
            // handleMessage runs on this monitor's own thread, so this sleep blocks the looper and
            // no other message is handled during the wait. If the sleep is interrupted, no new
            // token request is made.
            sleep(UPDATE_PERIOD);
            getAuthCodeAndStatus();
        } catch (InterruptedException ex) {
            //Interrupted sleep - nothing to do
        }
    }

    private void getAuthCodeAndStatus() {
        // Passes this monitor as the callback together with the handler created in run; the token
        // result comes back through run(AccountManagerFuture).
        CogiAuthenticatorService.getAuthToken(context, account, this, handler);
    }

    private void getState(String authToken) {
        if (!isCanceled) {
            // Without a call server session id there is nothing to query, so monitoring ends right
            // away.
            if (!TextUtils.isEmpty(call.getCallServerSessionId())) {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "getState(), for " + account.name + ", for call: " + call.toString());
                }
                // Any reply sent back through messenger lands in ResponseCallbackHandler on this
                // thread's looper.
                CloudServiceProxyRetrofit
                        .getInstance(context)
                        .getCallState(call.getCallServerSessionId(), authToken, messenger);
            } else {
                Log.w(LOG_TAG,
                        "No call server session id, so can't get call status for call: " +
                                call.toString());
                onCallStop();
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "monitor stopped because isCanceled");
            }
            looper.quit();
        }
    }

    /**
     * The looper is quit even when the state machine rejects the transition, so the thread always
     * finishes.
     */
    private void onCallStop() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCallStop()");
        }
        try {
            stateMachine.onCallStop();
        } catch (TransitionException ex) {
            Log.w(LOG_TAG, "onCallStop called by " + getClass().getSimpleName() +
                    ", but the state transition on the state machine is not allowed.", ex);
        }
        looper.quit();
    }
}
