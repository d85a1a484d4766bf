/*
 * Fetches a call's recorded duration from its cloud conversation and decides what happens to the
 * call next. call() throttles itself: if the call's last sync time is within 20 seconds it only
 * schedules a delayed sync, otherwise it requests an auth token with GetConversationsHandler as
 * the callback. That handler asks the cloud proxy for the conversation and passes a Messenger
 * whose ResultHandler receives the reply. ResultHandler stores the duration, then either hands the
 * call to CallHighlightPusher on the same executor, schedules another attempt while the call ended
 * less than 24 hours ago, or marks it UNSYNCABLE. Failures schedule a retry and invalidate the
 * token on a 401.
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

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Meant to run on the executor; call() returns null as soon as the token request is issued, and
 * the rest of the work happens later in the callbacks.
 */
public class DurationlessCallSynchronizer implements Callable<Void> {
    public static final String LOG_TAG = "DurationCallSyncr";
    /**
     * One request code is shared by the 20-second throttle retry and the 15-minute duration retry
     * scheduled here.
     */
    public static final int SYNC_REQUEST_CODE = 3904;
    public static final int DEFAULT_PAGE_SIZE = 3;
    public static final int DEFAULT_NEXT_ATTEMPT_DELAY = 15 * 60 * 1000;  // 15 minutes
    /**
     * 1440 * 60 * 1000 = 86,400,000 is computed in int arithmetic, which fits below
     * Integer.MAX_VALUE (2,147,483,647) before widening to long.
     */
    public static final long CALL_DURATION_TIMEOUT = 1440 * 60 * 1000;  // 24 hours in ms

    private final Context context;
    private final Account account;
    private final Call call;
    /**
     * Handed on to CallHighlightPusher, so highlight pushing runs on the same executor as this
     * synchronizer.
     */
    private final ScheduledExecutorService executor;

    public DurationlessCallSynchronizer(
            final Context context,
            final Account account,
            final Call call,
            final ScheduledExecutorService executor) {

        this.context = context;
        this.account = account;
        this.call = call;
        this.executor = executor;
    }

    @Override
    public Void call() throws Exception {
        if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
            Log.i(LOG_TAG, getClass().getSimpleName() + ".call() for call: " + call.toString());
        }
        // For example a last sync 5 seconds ago gives 5000, not above 20000, so only a delayed
        // sync is scheduled; a last sync time of 0 gives the current epoch time and always passes.
        final long timeSinceLast = System.currentTimeMillis() - call.getLastSyncTime();
        if (timeSinceLast > 20000L) {  // 20 seconds

            // Non-blocking: the token arrives later through GetConversationsHandler.run.
            CogiAuthenticatorService.getAuthToken(
                    context,
                    account,
                    new GetConversationsHandler());
        } else {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG,
                        "It's only been "
                                + timeSinceLast
                                + " ms since the last attempt to get a duration.");
            }

            // Retries after 20000 ms with no extras.
            CogiSyncService.requestDelayedSync(
                    context,
                    account,
                    null,
                    20000L,
                    SYNC_REQUEST_CODE,
                    false);
        }
        return null;
    }

    /**
     * Stores the token it used so ResultHandler can invalidate exactly that token on a 401.
     */
    private class GetConversationsHandler implements AccountManagerCallback<Bundle> {
        private String authToken;

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // The empty default means a failed getResult falls into the no-token branch, finds no
            // intent, and schedules nothing.
            Bundle bundle = new Bundle();
            try {
                bundle = future.getResult();
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                    Log.e(LOG_TAG,
                            "acquiring auth token did not succeed in "
                                    + DurationlessCallSynchronizer.this.getClass().getSimpleName(),
                            e);
                }
            }
            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                // new Handler(callback) binds to the Looper of the thread running this callback,
                // so the reply is handled on that thread.
                CloudServiceProxyRetrofit.getInstance().getConversation(
                        call.getConversationId(),
                        authToken,
                        new Messenger(new Handler(new ResultHandler())));
            } else {
                // The bundle may carry a login intent instead of a token.
                final Intent authenticateToCogiIntent = bundle.getParcelable(
                        AccountManager.KEY_INTENT);
                if (authenticateToCogiIntent != null) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context here need not be an
                    // Activity.
                    authenticateToCogiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(authenticateToCogiIntent);
                }
            }
        }

        private class ResultHandler implements Handler.Callback {
            @Override
            public boolean handleMessage(final Message message) {
                final Bundle result = message.getData();

                if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "getConversation callback bundle: " + result);
                }

                // A missing flag reads as false and takes the failure branch.
                boolean success = result.getBoolean(
                        "com.cogi.cloud.keySuccessFlag");
                if (success) {
                    final Conversation conversation = result.getParcelable(
                            "com.cogi.cloud.conversation");
                    if (conversation != null) {

                        int duration = conversation.getRecordedDuration();
                        // The duration and sync time are set before any branch, so every
                        // insertOrUpdate below saves them, including a duration of 0.
                        call.setDuration(duration);
                        call.setLastSyncTime(System.currentTimeMillis());

                        if (duration > 0) {
                            // Set lastSyncTime back 30 seconds.
                            call.setLastSyncTime(
                                    System.currentTimeMillis()
                                            - 30000L);

                            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                                Log.d(LOG_TAG, "Updated duration for call: " + call);
                            }
                            call.insertOrUpdate(context);

                            // kick off pushing of the highlightSet
                            if (CogiSyncAdapter.isOkToSync(context)) {
                                // Shares the executor so highlight pushing follows on the same
                                // pool once the duration is known.
                                CallHighlightPusher syncr =
                                        new CallHighlightPusher(context, account, call, executor);
                                executor.submit(syncr);
                            } else {
                                // if we're not ok to sync, schedule a sync
                                CogiSyncService.requestDelayedSync(
                                        context,
                                        account,
                                        null,
                                        CogiSyncService.DELAY_SYNC_AFTER_FAILURE,
                                        CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                                        false);
                            }
                        } else if (System.currentTimeMillis() - call.getDeviceEndTime()
                                < CALL_DURATION_TIMEOUT) {
                            // Still within the 24-hour window: for example a call that ended 3
                            // hours ago gives 10,800,000 ms, below 86,400,000, so the call is
                            // saved and retried.
                            call.insertOrUpdate(context);

                            // If a call doesn't yet have a duration assigned, schedule
                            // attempts to sync the duration, until it has a duration.
                            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                                Log.d(LOG_TAG,
                                        "Call, "
                                                + call.getId()
                                                + ", doesn't yet have a recordedDuration, but"
                                                + " it's only been "
                                                + (System.currentTimeMillis()
                                            - call.getDeviceEndTime())
                                                / 1000 / 60
                                                + " minutes.");
                            }

                            // The next attempt comes 15 minutes later, reusing SYNC_REQUEST_CODE.
                            CogiSyncService.requestDelayedSync(
                                    context,
                                    account,
                                    null,
                                    DEFAULT_NEXT_ATTEMPT_DELAY,
                                    SYNC_REQUEST_CODE,
                                    false);
                        } else {
                            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                                Log.d(LOG_TAG,
                                        "Call doesn't yet have a recordedDuration, and it's"
                                                + " had "
                                                + (System.currentTimeMillis()
                                            - call.getDeviceEndTime())
                                                / 1000
                                                + " seconds"
                                                + " to try, so we're going to give up on"
                                                + " call: "
                                                + call);
                            }
                            // Past 24 hours with no duration, the call is marked UNSYNCABLE and no
                            // further retry is scheduled here.
                            call.setSyncState(Call.SyncState.UNSYNCABLE);
                            call.insertOrUpdate(context);
                        }
                    } else {
                        if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                            Log.w(LOG_TAG,
                                    "Call to getConversation failed for call, "
                                            + call.getId()
                                            + ", returned no conversations.");
                        }

                        // A successful reply with no conversation marks the call UNSYNCABLE at
                        // once, without the 24-hour window given to a zero duration.
                        Log.w(LOG_TAG,
                                "Could not find a conversation with id matching call: "
                                        + call);
                        call.setSyncState(Call.SyncState.UNSYNCABLE);
                        call.insertOrUpdate(context);
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                        Log.w(LOG_TAG, "Call to getConversation failed for call, " + call.getId() + ".");
                    }

                    // Check to see if the auth token is invalid
                    final String responseCode = result.getString(
                            "com.cogi.cloud.keyResponseCode");
                    // "401".equals is false for a null response code, so a reply without one skips
                    // invalidation.
                    if ("401".equals(responseCode)) {
                        final AccountManager am = AccountManager.get(context);
                        if (am != null) {
                            am.invalidateAuthToken("com.cogi", authToken);
                        }
                    }
                    // Every failed reply schedules a retry, whether or not the token was
                    // invalidated.
                    CogiSyncService.requestDelayedSync(
                            context,
                            account,
                            null,
                            CogiSyncService.DELAY_SYNC_AFTER_FAILURE,
                            CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                            false);
                }
                // Returning true tells the Handler the message was consumed.
                return true;
            }
        }
    }
}
