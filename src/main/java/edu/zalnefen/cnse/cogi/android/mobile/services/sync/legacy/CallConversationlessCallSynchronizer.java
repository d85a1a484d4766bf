/*
 * Gets a conversation ID for a call that lacks one, then passes the call on to the next sync step.
 * call() requests an auth token, using the one GetConversationIdHandler created in the constructor
 * as the callback. That callback asks the cloud for the ID, keyed by the call's server session ID,
 * and the reply arrives at ResultHandler through a Messenger. On success the ID and a backdated
 * sync time are stored, and a DurationlessCallSynchronizer is submitted to the same executor. A
 * 404 marks the call UNSYNCABLE, and any other failure schedules a delayed sync. call() returns as
 * soon as the token request is issued.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Sync logic for when the Call has no conversationId.  The conversation ID is requested from the
 * cloud and, once known, the Call is handed on to a DurationlessCallSynchronizer.
 *
 */
public class CallConversationlessCallSynchronizer implements Callable<Void> {

    public static final String LOG_TAG = "CallConvFetcher";

    private final Context context;
    private final Account account;
    private final Call call;
    private final ScheduledExecutorService executor;
    /**
     * Created once per synchronizer, so every token callback for this call goes through the same
     * instance and its synchronized run().
     */
    private final GetConversationIdHandler getConversationIdHandler;

    public CallConversationlessCallSynchronizer(Context context, Account account, Call call,
                                                ScheduledExecutorService executor) {
        this.context = context;
        this.account = account;
        this.call = call;
        this.executor = executor;
        this.getConversationIdHandler = new GetConversationIdHandler();
    }

    @Override
    public Void call() throws Exception {
        if(Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
            Log.i(LOG_TAG, getClass().getSimpleName() + ".call() for call with call: " + call.toString());
        }

        // Non-blocking: the result is handled in GetConversationIdHandler.run, and this method
        // returns immediately.
        CogiAuthenticatorService.getAuthToken(context, account, getConversationIdHandler);
        return null;
    }

    /**
     * AccountManagerCallback for handling the result of an attempt to authenticate against Cloud
     * and get back a token.  This also requests the conversation ID associated with the Call.
     */
    private class GetConversationIdHandler implements AccountManagerCallback<Bundle> {


        /**
         * Synchronized on the shared handler instance, so overlapping token callbacks for this
         * synchronizer run one at a time. This covers only the request, not the later reply in
         * ResultHandler.
         */
        @Override
        public synchronized void run(AccountManagerFuture<Bundle> future) {
            // Starts empty, so a failed getResult leads to the else branch with no token and no
            // intent; the failure is then only logged.
            Bundle result = new Bundle();
            try {
                result = future.getResult();
            }catch(Exception e) {
                if(Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed in " + CallConversationlessCallSynchronizer.this.getClass().getSimpleName(), e);
                }
            }

            if(result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                CloudServiceProxyRetrofit.getInstance(context).getConversationId(call.getCallServerSessionId(),
                        authToken, new Messenger(new Handler(new ResultHandler())));
            }
            else {
                // The intent is launched with FLAG_ACTIVITY_NEW_TASK because the context may not
                // be an Activity.
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                if(intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }

        /**
         * Handler.Callback for receiving the result of an invocation of getConversationId.
         * This stores the received conversation ID in the Call and submits a
         * DurationlessCallSynchronizer to the ExecutorService.
         */
        private class ResultHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message msg) {
                Bundle response = msg.getData();
                if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "getConversationId callback bundle: " + response);
                }

                // A missing flag reads as false and takes the failure branch.
                boolean successFlag = response.getBoolean("com.cogi.cloud.keySuccessFlag");
                if(successFlag) {
                    // A true flag without an ID is only logged: the call is not changed and no
                    // retry is scheduled.
                    String convId = response.getString("com.cogi.cloud.conversationId");
                    if(convId != null) {
                        call.setConversationId(convId);
                        // Stores a time 20001 ms before now. For example, if currentTimeMillis
                        // returns 100000, 79999 is stored.
                        call.setLastSyncTime(System.currentTimeMillis() - 20000L - 1L);
                        // The call is saved before the next step is queued, so the new ID is
                        // stored even if that step fails. The synchronizer is handed this same
                        // Call object.
                        call.insertOrUpdate(context);
                        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            Log.d(LOG_TAG, "Updated conversation ID to " + convId + " for call " + call.getCallServerSessionId());
                        }
                        DurationlessCallSynchronizer synchronizer = new DurationlessCallSynchronizer(context, account, call, executor);
                        executor.submit(synchronizer);
                    }
                    else {
                        if(Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                            Log.w(LOG_TAG, "Response from getConversationId did not have a conversation ID, but had a true successFlag for call, " + call.getCallServerSessionId());
                        }
                    }
                }else{
                    // The code is compared as a string. An absent code is null, which fails the
                    // "404" test and goes to the generic-failure branch.
                    String responseCode = response.getString("com.cogi.cloud.keyResponseCode");
                    if("404".equals(responseCode)) {
                        if(Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                            Log.w(LOG_TAG, "Response from getConversationId is 404 for call, " + call.getCallServerSessionId() +
                                    ".  The call will be marked unsyncable");
                        }
                        // A 404 is treated as final: the call is stored as UNSYNCABLE with the
                        // current time, and no retry is scheduled.
                        call.setSyncState(Call.SyncState.UNSYNCABLE);
                        call.setLastSyncTime(System.currentTimeMillis());
                        call.insertOrUpdate(context);
                    }else {
                        if(Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                            Log.w(LOG_TAG, "Call to getConversationId failed for call, " + call.getCallServerSessionId() +
                                    ".  Response code: " + responseCode);
                        }
                        // Any other failure, including a missing response code, leaves the call
                        // unchanged and schedules a sync after the failure delay, using the
                        // failure request code.
                        CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
                    }
                }
                // Returning true marks the message as handled, whatever the outcome.
                return true;
            }
        }
    }


}
