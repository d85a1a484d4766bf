/*
 * call() asks for an auth token, GetConversationIdHandler then sends the call's server session ID
 * to getConversationId, and ResultHandler reacts to the reply. A returned ID is stored on the
 * call. Then either a DurationlessCallSynchronizer is submitted to the same executor or, when
 * Wi-Fi-only sync currently blocks it, a delayed sync is requested. A 404 reply marks the call
 * UNSYNCABLE with no retry, while other failures request a delayed sync. call() returns before any
 * of this work finishes.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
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
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.DurationlessCallSynchronizer;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Gets the Conversation ID for a call and update in the Call database once
 * a valid one has been acquired
 */
public class MakeCallConversationlessCallSynchronizer implements Callable<Void> {
    public static final String LOG_TAG = "MakeCallSynchr";

    private final Context context;
    private final Account account;
    private final Call call;
    /**
     * Created once in the constructor and reused by every call() on this instance.
     */
    private final GetConversationIdHandler getConversationIdHandler;
    /**
     * Passed to the follow-up DurationlessCallSynchronizer, so the next step runs on the same
     * executor.
     */
    private final ScheduledExecutorService executor;


    public MakeCallConversationlessCallSynchronizer(Context context, Account account, Call call,
                                                    ScheduledExecutorService executor) {
        this.context = context;
        this.account = account;
        this.call = call;
        this.executor = executor;

        getConversationIdHandler = new GetConversationIdHandler();
    }

    @Override
    public Void call() throws Exception {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, getClass().getSimpleName() + ".call() for call with call: " + call.toString());
        }

        CogiAuthenticatorService.getAuthToken(context, account, getConversationIdHandler);

        return null;
    }


    private class GetConversationIdHandler implements AccountManagerCallback<Bundle> {
        @Override
        public synchronized void run(AccountManagerFuture<Bundle> future) {
            // Starts empty, so if getResult throws, the bundle has neither key and nothing further
            // happens.
            Bundle bundle = new Bundle();

            try {
                bundle = future.getResult();
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed in "
                            + MakeCallConversationlessCallSynchronizer.this.getClass().getSimpleName(), e);
                }
            }

            if (bundle.containsKey("authtoken")) {
                String authToken = bundle.getString("authtoken");

                CloudServiceProxyRetrofit.getInstance(context).getConversationId(
                        call.getCallServerSessionId(),
                        authToken,
                        new Messenger(new Handler(new ResultHandler())));
            } else {
                // Without a token the result may carry an Intent that the user must act on;
                // starting it from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                Intent i = (Intent) bundle.getParcelable("intent");

                if (i != null) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(i);
                }
            }
        }

        private class ResultHandler implements Handler.Callback {
            @Override
            public boolean handleMessage(Message message) {
                final Bundle resultBundle = message.getData();

                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "getConversationId callback bundle: " + resultBundle);
                }

                boolean successFlag = resultBundle.getBoolean("com.cogi.cloud.keySuccessFlag");

                if (successFlag) {
                    // A true success flag with a null ID is only logged below; nothing is stored
                    // and no retry is requested.
                    String conversationId = resultBundle.getString("com.cogi.cloud.conversationId");

                    if (conversationId != null) {
                        call.setConversationId(conversationId);
                        // The conversation ID is persisted before any follow-up sync is submitted
                        // or scheduled.
                        call.insertOrUpdate(context);

                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Updated conversation ID to "
                                    + conversationId
                                    + " for call "
                                    + call.getCallServerSessionId());
                        }

                        // When wifiDisabledWifiSyncOnly returns true, the next step waits for a
                        // delayed sync; otherwise DurationlessCallSynchronizer continues at once
                        // on the executor.
                        if ( !SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context) ) {
                            DurationlessCallSynchronizer sync = new DurationlessCallSynchronizer(
                                    context, account, call, executor);

                            executor.submit(sync);
                        } else {
                            // Put off this transmission until later (30 minutes)
                            CogiSyncService.requestDelayedSync(context, account, null,
                                    CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                                    false);
                        }
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG,
                                    "Response from getConversationId did not have a conversation ID, but had a true successFlag for call, "
                                            + call.getCallServerSessionId());
                        }
                    }
                } else {
                    // The code is read with getInt here, so an absent key yields 0, which falls
                    // into the generic retry branch.
                    int responseCode = resultBundle.getInt("com.cogi.cloud.keyResponseCode");

                    // 404 is the only code treated as final. The call is marked UNSYNCABLE and
                    // persisted, and no delayed sync is requested.
                    if (responseCode == 404) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Response from getConversationId is 404 for call, "
                                    + call.getCallServerSessionId()
                                    + ".  The call will be marked unsyncable");
                        }

                        call.setSyncState(Call.SyncState.UNSYNCABLE);
                        call.insertOrUpdate(context);
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG,
                                    "Call to getConversationId failed for call, "
                                            + call.getCallServerSessionId()
                                            + ".  Response code: "
                                            + responseCode);
                        }

                        // Every other failure code, including 0 for a missing code, schedules a
                        // retry after the failure delay.
                        CogiSyncService.requestDelayedSync(context, account, null,
                                CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                                false);
                    }
                }

                return true; /* Handled */
            }
        }
    }
}
