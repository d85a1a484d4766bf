/*
 * Finds the backend conversation for a call that has no conversation id, by asking the cloud
 * service for conversations near the call's device time once an auth token is available. call()
 * only starts the token request; GetConversationsHandler gets the token and calls
 * getConversationsByTime, whose reply reaches ResultHandler through a Messenger. ResultHandler
 * takes the conversation whose start time is closest to the call's device time and accepts it only
 * within three minutes, then stores its id, duration and sync time on the call and saves it. A
 * positive duration hands the call to a CallHighlightPusher on the shared executor unless
 * Wi-Fi-only sync holds it back; otherwise a delayed sync is requested. Calls with no accepted
 * match are retried after a minute until fifteen minutes past their end, then marked UNSYNCABLE.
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
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.Conversation;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A {@link java.util.concurrent.Callable} to assign a {@link edu.zalnefen.cnse.cogi.android.mobile.data.Call}
 * its conversation ID, which it needs if we are going to give the user any useful information about the call.
 * If it gets a conversation with a recorded duration, it submits a CallHighlightPusher. If it doesn't get
 * anything useful, it schedules another attempt with an appropriate delay.
 */
public class PlaceCallConversationlessCallSynchronizer implements Callable<Void> {

    /**
     * Largest allowed gap in ms between the call's device time and a conversation's start time, 3
     * * 60 * 1000 = 180000.
     */
    private static final long MAX_CONVERSATION_TIME_OFFSET = 3 * 60 * 1000; // 3 minutes

    // we should exponentially back off on the number of conversations requested
    public static final int DEFAULT_PAGE_SIZE = 3;

    /**
     * Measured from the call's device end time; a call still unmatched after 900000 ms is marked
     * UNSYNCABLE instead of being retried.
     */
    public static final long CONVERSATION_PERSIST_TIMEOUT = 1000 * 60 * 15; // 15 minutes

    /**
     * Retry delay when no suitable conversation was found; these retries use
     * DELAYED_SYNC_REQUEST_CODE.
     */
    public static final long DELAYED_REATTEMPT_SYNC_TIME = 1000 * 60; // 1 minute

    /**
     * Retry delay when the matched conversation has no recorded duration yet; that request uses
     * DurationlessCallSynchronizer.SYNC_REQUEST_CODE, not this class's code.
     */
    public static final long DELAYED_DURATION_SYNC_TIME = 1000 * 30; // 30 seconds

    public static final String LOG_TAG = "PlaceCallSynchr";
    public static final int DELAYED_SYNC_REQUEST_CODE = 493;

    private final Context context;
    /**
     * Changed in place by ResultHandler and saved with insertOrUpdate, so the same object later
     * goes to CallHighlightPusher.
     */
    private final Call call;
    private final Account account;
    /**
     * The same executor is handed to CallHighlightPusher, so follow-up work runs on the pool that
     * ran this Callable.
     */
    private final ScheduledExecutorService executor;

    public PlaceCallConversationlessCallSynchronizer(Context context, Account account, Call call, ScheduledExecutorService executor) {
        this.context = context;
        this.account = account;
        this.call = call;
        this.executor = executor;
    }

    /**
     * Returns as soon as the token request is started; matching, saving and rescheduling all
     * happen later in the callbacks, so completion of this Callable does not mean the call was
     * synced.
     */
    @Override
    public Void call() throws Exception {
        // get conversation from backend
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, this.getClass().getSimpleName() + ".call() for call: " + call.toString());
        }

        CogiAuthenticatorService.getAuthToken(context, account, new GetConversationsHandler());

        return null;
    }

    /**
     * Inner class, so its callbacks read the enclosing context, account, call and executor.
     */
    private class GetConversationsHandler implements AccountManagerCallback<Bundle> {

        public GetConversationsHandler() {
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // If getResult throws, this empty Bundle stays in place: it has no token and no
            // intent, so the method ends without querying or scheduling anything.
            Bundle bundle = new Bundle();
            try {
                bundle = future.getResult();
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed in " + PlaceCallConversationlessCallSynchronizer.this.getClass().getSimpleName(), e);
                }
            }

            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                // call the cloud service with the auth token
                CloudServiceProxyRetrofit.getInstance(context)
                        .getConversationsByTime(call.getDeviceTime(),
                                authToken, new Messenger(new Handler(new ResultHandler())));

            } else {
                // TODO: replace this with a notification - or figure out if there is a NotificationManager
                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                // AccountManager returns an intent instead of a token when the user must act;
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity
                // context.
                if (intent != null) {
                    // just need to start the activity
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // don't bother doing anything until we have a credential
                }
            }
        }

        /**
         * Reads the Messenger reply; the data Bundle carries a success flag and, on success, a
         * list of conversations under the cloud service keys.
         */
        private class ResultHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message msg) {
                // Set true only when a conversation within MAX_CONVERSATION_TIME_OFFSET is
                // accepted; while false, the age check below decides between retrying and giving
                // up.
                boolean callConsistent = false;

                Bundle bundle = msg.getData();
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "getConversationByTime callback bundle: " + bundle);
                }
                if (bundle.getBoolean("com.cogi.cloud.keySuccessFlag")) {
                    ArrayList<Conversation> returnedConversations = bundle.getParcelableArrayList("com.cogi.cloud.conversationList");
                    int size = returnedConversations.size();
                    if (size > 0) {
                        // pick the one closest to the device time
                        Conversation conversation = returnedConversations.get(0);
                        // Starting at Long.MAX_VALUE makes the first conversation always win its
                        // comparison; with the strict test below, a tie keeps the earlier
                        // conversation in the list.
                        long leastTimeDifference = Long.MAX_VALUE;
                        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                            Log.v(LOG_TAG, "************ Got these conversations ******************");
                            for (Conversation returnedConversation : returnedConversations) {
                                Log.v(LOG_TAG, "  " + returnedConversation.toString());
                            }
                            Log.v(LOG_TAG, "*******************************************************");
                        }

                        long callTime = call.getDeviceTime();
                        for (Conversation returnedConversation : returnedConversations) {
                            // Example: with a call at 10:00:00, conversations starting at 09:58:00
                            // and 10:01:00 give 120000 and 60000 ms, so the second is chosen. A
                            // closest difference above MAX_CONVERSATION_TIME_OFFSET is rejected below.
                            long timeDiff = Math.abs(callTime - returnedConversation.getStartTime());
                            if (timeDiff < leastTimeDifference) {
                                conversation = returnedConversation;
                                leastTimeDifference = timeDiff;
                            }
                        }

                        // Example: a best difference of 150000 ms is accepted, while 200000 ms
                        // leaves callConsistent false and goes to the age check.
                        if (leastTimeDifference <= MAX_CONVERSATION_TIME_OFFSET) {
                        call.setConversationId(conversation.getId());
                        call.setDuration(conversation.getRecordedDuration());
                        call.setLastSyncTime(System.currentTimeMillis());
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Updated conversation ID to " + call.getConversationId() + " for call " + call.getId() + " at device time " + new Date(call.getDeviceTime()));
                        }
                        // Saved before the duration check, so the conversation id is kept even
                        // when the duration is still zero.
                        call.insertOrUpdate(context);
                        // A positive duration means the conversation was recorded and highlights
                        // can be pushed now.
                        if (call.getDuration() > 0) {
                            // submit the runnable to synchronize the new duration
                            if (!SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context)) {
                                // connectivity is good, let's get to syncing!
                                CallHighlightPusher runnable = new CallHighlightPusher(context, account, call, executor);
                                // Runs right away on the shared executor instead of waiting for a
                                // scheduled sync.
                                executor.submit(runnable);
                            } else {
                                // hold off for now...
                                CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
                            }
                        } else {
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Call with conversation ID: " + call.getConversationId() + " does not yet have a recorded duration.");
                            }
                            // The conversation id is already stored, so the next attempt only has
                            // to fetch the duration, 30 seconds later.
                            CogiSyncService.requestDelayedSync(context, account, null, DELAYED_DURATION_SYNC_TIME, DurationlessCallSynchronizer.SYNC_REQUEST_CODE, false);
                        }
                        // A match counts as consistent even with zero duration, so the age check
                        // below is skipped and the call is not marked UNSYNCABLE here.
                        callConsistent = true;
                        }
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Call to getConversationByTime failed for call, " + call.getId() + ", returned no conversations.");
                        }
                        // reattempt in 60 seconds
                        CogiSyncService.requestDelayedSync(context, account, null, DELAYED_REATTEMPT_SYNC_TIME, DELAYED_SYNC_REQUEST_CODE, false);
                    }

                    if (!callConsistent) {
                        // check to see if it's too old
                        long timeSinceEndOfCall = System.currentTimeMillis() - call.getDeviceEndTime();

                        // Example: a call that ended 20 minutes ago gives 1200000 > 900000 and is
                        // given up; one that ended 5 minutes ago gives 300000 and is retried in 60
                        // seconds.
                        if (timeSinceEndOfCall > CONVERSATION_PERSIST_TIMEOUT) {
                            // give up on this call
                            Log.w(LOG_TAG, "Could not find a conversation appropriate for call, " + call.getId() + ", which has deviceTime, " + new Date(call.getDeviceTime()) + ". Call will be marked " + Call.SyncState.UNSYNCABLE);

                            call.setSyncState(Call.SyncState.UNSYNCABLE);
                            // The sync time is updated on give-up as well, so the saved row
                            // records when the final attempt happened.
                            call.setLastSyncTime(System.currentTimeMillis());
                            call.insertOrUpdate(context);
                        } else {
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Could not find a conversation appropriate for call, " + call.getId() + ", which has deviceTime, " + new Date(call.getDeviceTime()) + ", but it's only been " + (System.currentTimeMillis() - call.getDeviceEndTime()) + " ms since the end of the call, so it might not have been persisted in the backend yet.");
                            }
                            // try again in 60 seconds
                            CogiSyncService.requestDelayedSync(context, account, null, DELAYED_REATTEMPT_SYNC_TIME, DELAYED_SYNC_REQUEST_CODE, false);
                        }

                    }
                } else {
                    // Every unsuccessful reply is retried after CogiSyncService's failure delay,
                    // whatever its response code, and skips the age check, so a call is never
                    // marked UNSYNCABLE from this branch.
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Call to getConversationByTime failed for call, " + call.getId() + ".");
                    }
                    // reattempt
                    CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);

                }

                // Returning true tells the Handler the message was handled.
                return true;
            }
        }

    }


}
