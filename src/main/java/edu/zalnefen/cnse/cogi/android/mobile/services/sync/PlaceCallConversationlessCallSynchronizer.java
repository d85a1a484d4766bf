/*
 * Finds the cloud conversation for a stored call and links the call to it, all through
 * asynchronous callbacks. call() only asks for an auth token. GetConversationsHandler receives the
 * token and starts a time-based conversation lookup. ResultHandler receives the reply, updates and
 * persists the shared Call object, and either hands it to CallHighlightPusher on the shared
 * executor or schedules a delayed sync. Because each step waits on the previous callback, the
 * executor task returned by call() finishes long before the call is actually linked.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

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
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiSyncAdapter;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.Conversation;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Looks up the cloud conversation for a call that has no conversation id yet, using the call's device time.
 * The conversation whose start time is closest to the call is taken; its id and recorded duration are stored
 * on the call. If the call has a recorded duration its highlights are pushed, otherwise a delayed sync is
 * scheduled. When no conversation is found long after the call ended, the call is marked
 * {@link Call.SyncState#UNSYNCABLE}.
 */
public class PlaceCallConversationlessCallSynchronizer implements Callable<Void> {
    public static final String LOG_TAG = "PlaceCallSynchr";

    /**
     * Request code sent with both 60-second lookup retries: the one for an empty conversation list
     * and the one for a conversation that may not be persisted yet.
     */
    public static final int DELAYED_SYNC_REQUEST_CODE = 0x1ed;
    /**
     * Delay before retrying a lookup that found no matching conversation.
     */
    public static final long DELAYED_REATTEMPT_SYNC_TIME = 60000;
    /**
     * Delay before retrying when the matched conversation has no recorded duration yet.
     */
    public static final long DELAYED_DURATION_SYNC_TIME = 30000;

    public static final int DEFAULT_PAGE_SIZE = 3;

    /**
     * Window after the call's device end time during which a missing conversation is retried; once
     * it has passed, the call is marked unsyncable instead.
     */
    public static final long CONVERSATION_PERSIST_TIMEOUT = 15 * 60 * 1000l; //15 min.


    /**
     * Largest gap allowed between the call's device time and a conversation's start time. For
     * example, a call at 10:00:00 and a conversation at 10:02:30 differ by 150000 ms, which is at
     * most 180000, so they match.
     */
    private final static long MAX_CONVERSATION_TIME_OFFSET = 3 * 60 * 1000; //3 min.


    /**
     * Shared executor, reused to run CallHighlightPusher once a match with a duration is found.
     */
    private final ScheduledExecutorService executor;
    private final Context context;
    private final Account account;
    private final Call call;

    public PlaceCallConversationlessCallSynchronizer(Context context, Account account,
            Call call, ScheduledExecutorService executor) {
        this.context = context;
        this.account = account;
        this.call = call;
        this.executor = executor;
    }


    /**
     * Only starts the token request and returns null at once; the real work happens later in the
     * callbacks.
     */
    @Override
    public Void call() throws Exception {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, getClass().getSimpleName() + ".call() for call: " + call.toString());
        }

        CogiAuthenticatorService.getAuthToken(context, account, new PlaceCallConversationlessCallSynchronizer.GetConversationsHandler());

        return null;
    }

    /**
     * Receives the AccountManager result, then either starts the conversation lookup or launches
     * the sign-in intent.
     */
    private class GetConversationsHandler implements AccountManagerCallback<Bundle> {

        public void run(AccountManagerFuture<Bundle> future) {

            // Starts as an empty bundle so that, if getResult throws, containsKey is false and
            // getParcelable returns null, so nothing further happens.
            Bundle authBundle = new Bundle();

            try {

                //Get the result of the operation from the AccountManagerFuture.
                authBundle = future
                        .getResult();

            } catch (Exception e) {
                // Allows acquiring auth token attempt to fail gracefully

                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed in " +
                            PlaceCallConversationlessCallSynchronizer.this.getClass().getSimpleName(), e);
                }
            }

            if (authBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {

                String authToken = authBundle.getString(AccountManager.KEY_AUTHTOKEN);

                // The Handler is created without a Looper, so it binds to the Looper of the thread
                // running this callback, and the lookup result is delivered on that thread.
                CloudServiceProxyRetrofit.getInstance().getConversationsByTime(call.getDeviceTime()/*startTime*/, authToken, new Messenger(new Handler(new ResultHandler())));

            } else {

                // Without a token the bundle may carry an intent for the account's sign-in screen.
                // NEW_TASK is required because the context may not be an Activity.
                Intent authI = (Intent) authBundle.getParcelable(AccountManager.KEY_INTENT);
                if (authI != null) {
                    authI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(authI);
                }


            }

        }


        /**
         * Reads the lookup reply bundle: it matches a conversation, then pushes highlights,
         * retries, or gives up.
         */
        private class ResultHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message msg) {

                Bundle bundle = msg.getData();

                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "getConversationByTime callback bundle: " + bundle);
                }

                // A missing flag reads as false, so an incomplete reply takes the failure branch
                // at the end.
                boolean success = bundle.getBoolean("com.cogi.cloud.keySuccessFlag");

                if(success){

                    boolean foundConversation = false;
                    ArrayList<Conversation> conversations = bundle.getParcelableArrayList("com.cogi.cloud.conversationList");
                    if(conversations.size() > 0){
                        // Guessing using first
                        Conversation conversation = conversations.get(0);

                        //Find conversation that has the lowest delta
                        long minDelta = Long.MAX_VALUE;
                        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                            Log.v(LOG_TAG, "************ Got these conversations ******************");
                            for (Conversation c : conversations) {
                                Log.v(LOG_TAG, "  " + c.toString());
                            }
                            Log.v(LOG_TAG, "*******************************************************");
                        }

                        // Linear search for the smallest absolute gap. For example, with device
                        // time 1000000 and conversations starting at 1100000 and 950000, the gaps
                        // are 100000 and 50000, so the second is chosen. The strict < means a tie
                        // keeps the earlier list entry.
                        long deviceTime = call.getDeviceTime();

                        for(Conversation tmpConv : conversations){
                            long conversationTime = tmpConv.getStartTime();

                            //Got difference in ms between call start and retrieved conversation start time
                            long difference = Math.abs(deviceTime-conversationTime);

                            if(difference < minDelta){
                                minDelta = difference;
                                conversation = tmpConv;
                            }

                        }

                        // A closest conversation more than MAX_CONVERSATION_TIME_OFFSET away is
                        // not this call's.
                        foundConversation = minDelta <= MAX_CONVERSATION_TIME_OFFSET;
                        // The call is persisted before any follow-up, so the pusher and later
                        // syncs see the conversation id and duration.
                        if (foundConversation) {
                        call.setConversationId(conversation.getId());
                        call.setDuration(conversation.getRecordedDuration());
                        call.setLastSyncTime(System.currentTimeMillis());

                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Updated conversation ID to " + call.getConversationId() + " for call " +
                                    call.getId() + " at device time " + new Date(call.getDeviceTime()));
                        }
                        call.insertOrUpdate(context);

                        // If sync is not allowed here, the call stays saved with its conversation
                        // id and nothing is scheduled by this handler.
                        if(CogiSyncAdapter.isOkToSync(context)){
                            if (call.getDuration() > 0) {

                                if (CogiSyncAdapter.isOkToSync(context)){

                                    //trigger the upload
                                    CallHighlightPusher syncr = new CallHighlightPusher(context, account, call, executor);

                                    // Pushing runs as a separate task on the same executor rather
                                    // than inside this callback.
                                    executor.submit(syncr);
                                }else{
                                    // Force retry in 30 min.
                                    CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
                                }


                            } else {

                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG, "Call with conversation ID: " + call.getConversationId() + " does not yet have a recorded duration.");
                                }

                                // Force retry in 30 sec.
                                CogiSyncService.requestDelayedSync(context, account, null, DELAYED_DURATION_SYNC_TIME, 3904, false);

                            }


                        }
                        }


                    }else{
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Call to getConversationByTime failed for call, " + call.getId() + ", returned no conversations.");
                        }

                        // Force retry in 60 sec.
                        CogiSyncService.requestDelayedSync(context, account, null, DELAYED_REATTEMPT_SYNC_TIME, DELAYED_SYNC_REQUEST_CODE, false);


                    }
                    // Reached when the list was empty or no conversation was close enough.
                    if(!foundConversation){
                        // Time since the call ended. If it ended 10 min ago, 600000 ≤ 900000 and a
                        // retry is scheduled. If it ended 20 min ago, 1200000 exceeds the timeout
                        // and the call is marked unsyncable.
                        long timeFromSearchEndTime = System.currentTimeMillis() - call.getDeviceEndTime();

                        if(CONVERSATION_PERSIST_TIMEOUT >= timeFromSearchEndTime){

                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Could not find a conversation appropriate for call, " + call.getId() + ", which has deviceTime, " + new Date(call.getDeviceTime()) + ", but it's only been "+ timeFromSearchEndTime +" ms since the end of the call, so it might not have been persisted in the backend yet.");
                            }

                            CogiSyncService.requestDelayedSync(context, account, null, DELAYED_REATTEMPT_SYNC_TIME, DELAYED_SYNC_REQUEST_CODE, false); // Schedule retry in 60 sec


                        }else{
                            Log.w(LOG_TAG, "Could not find a conversation appropriate for call, " + call.getId() + ", which has deviceTime, " + new Date(call.getDeviceTime()) + ". Call will be marked " + Call.SyncState.UNSYNCABLE);
                            // The state and sync time are written together and persisted, so later
                            // sync passes can see the call is unsyncable.
                            call.setSyncState(Call.SyncState.UNSYNCABLE);
                            call.setLastSyncTime(System.currentTimeMillis());
                            call.insertOrUpdate(context);

                        }

                    }

                }else{

                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Call to getConversationByTime failed for call, " + call.getId() + ".");
                    }

                    // Force retry in 30 min.
                    CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);

                }
                // Returns true in every branch, so the Handler treats each reply as fully handled.
                return true;
            }


        }
    }


}
