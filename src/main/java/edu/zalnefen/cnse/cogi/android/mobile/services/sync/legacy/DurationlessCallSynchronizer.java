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

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * <p/>
 * A {@link java.util.concurrent.Callable} to synchronize the duration of a particular
 * {@link edu.zalnefen.cnse.cogi.android.mobile.data.Call}. The basis assumption is that
 * the call has a valid conversation id, and that the
 * conversation is old enough to have had its {@link edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.Conversation#getRecordedDuration()}
 * set in the backend. The {@code DurationlessCallSynchronizer} will get the duration, store it in the {@code Call} object,
 * create a new {@code CallHighlightPusher} with the newly recorded {@code Call}, and submit the {@code CallHighlightPusher}
 * back to the {@link java.util.concurrent.ScheduledExecutorService} passed into the constructor.
 */
public class DurationlessCallSynchronizer implements Callable<Void> {

    public static final String LOG_TAG = "DurationCallSyncr";
    public static final int SYNC_REQUEST_CODE = 3904;
    /**
     * 1000*60*15 = 900000 ms between retries while the backend has not set a duration.
     */
    public static final int DEFAULT_NEXT_ATTEMPT_DELAY = 1000 * 60 * 15; // 15 minutes

    private final Context context;
    private final Call call;
    private final Account account;
    private final ScheduledExecutorService executor;

    /**
     * Computed in int arithmetic: 1000*60*60*24 = 86400000, which fits in an int before widening
     * to long.
     */
    public static final long CALL_DURATION_TIMEOUT = 1000 * 60 * 60 * 24; // 24 hours

    public DurationlessCallSynchronizer(Context context, Account account, Call call, ScheduledExecutorService executor) {
        this.context = context;
        this.account = account;
        this.call = call;
        this.executor = executor;
    }

    /**
     * Returns as soon as the token request is issued. The actual outcome is decided later in the
     * callbacks, and the result is always null.
     */
    @Override
    public Void call() throws Exception {
        // get conversation from backend
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, this.getClass().getSimpleName() + ".call() for call: " + call.toString());
        }

        // If the stored last sync time is far in the past (for example 0), the gap is huge and the
        // fetch starts at once. A gap of exactly 20000 ms still waits.
        long timeSinceLastSync = System.currentTimeMillis() - call.getLastSyncTime();
        // wait at least 20 seconds between attempts
        if (timeSinceLastSync > 20000L) {
            // get the authToken
            CogiAuthenticatorService.getAuthToken(context, account, new GetConversationsHandler());
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "It's only been " + timeSinceLastSync + " ms since the last attempt to get a duration.");
            }
            // The fetch is not retried here. A new sync is requested 20000 ms out, so the call
            // comes back through the sync service.
            CogiSyncService.requestDelayedSync(context, account, null, 20000L, SYNC_REQUEST_CODE, false);
        }
        return null;
    }

    // this can be immediately responsible to spawn a reattempt to get the duration at the next scheduled get,
    // unless the call is too old, in which case, it should just be dequeued.
    private class GetConversationsHandler implements AccountManagerCallback<Bundle> {

        /**
         * Kept in a field, not a local, because ResultHandler needs this exact token to invalidate
         * it after a 401.
         */
        private String authToken;

        public GetConversationsHandler() {
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // Starts as an empty Bundle so a failed getResult() leaves no token and no intent. In
            // that case neither branch acts and nothing further is scheduled from here.
            Bundle bundle = new Bundle();
            try {
                bundle = future.getResult();
            } catch (Exception e) {
                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed in " + DurationlessCallSynchronizer.this.getClass().getSimpleName(), e);
                }
            }

            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                // call the cloud service with the auth token
                CloudServiceProxyRetrofit.getInstance(context)
                        .getConversation(call.getConversationId(), authToken,
                                new Messenger(new Handler(new ResultHandler())));

            } else {
                // TODO: replace this with a notification - or figure out if there is a NotificationManager
                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null) {
                    // just need to start the activity
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // startActivity from a Context that may not be an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK. setFlags replaces any flags the intent already
                    // carried.
                    context.startActivity(intent);
                    // don't bother doing anything until we have a credential
                }
            }
        }

        private class ResultHandler implements Handler.Callback {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "getConversation callback bundle: " + bundle);
                }
                // getBoolean returns false when the key is absent, so a reply without the flag
                // counts as a failure.
                if (bundle.getBoolean("com.cogi.cloud.keySuccessFlag")) {
                    // set the duration of the call and the sync time
                    Conversation returnedConversation = bundle.getParcelable("com.cogi.cloud.conversation");
                    if (returnedConversation != null) {
                        // if the duration is > 0, then we should probably create and spawn a CallHighlightPusher
                        int duration = returnedConversation.getRecordedDuration();
                        // The duration is stored even when it is 0 or negative. Only a positive
                        // value is treated as recorded.
                        call.setDuration(duration);
                        call.setLastSyncTime(System.currentTimeMillis());
                        if (duration > 0) {
                            // update last sync time, so that the CallHighlightPusher can spawn right away
                            call.setLastSyncTime(System.currentTimeMillis() - 30000L);
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                Log.d(LOG_TAG, "Updated duration for call: " + call);
                            }
                            // Saved before the pusher is submitted, so the stored row already
                            // carries the new duration.
                            call.insertOrUpdate(context);

                            // submit the runnable to synchronize the new duration
                            if (!SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(context)) {
                                // connectivity is good, let's get to syncing!
                                CallHighlightPusher runnable = new CallHighlightPusher(context, account, call, executor);
                                executor.submit(runnable);
                            } else {
                                // hold off for now...
                                CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
                            }

                        } else {
                            // the duration might just not be set yet..
                            // if it has been under 24 hours since the call ended, we'll try again later

                            // if it's been longer than that, we give up on the call
                            long timeSinceEndOfCall = System.currentTimeMillis() - call.getDeviceEndTime();
                            // Strict comparison: a call that ended exactly 24 hours ago is given
                            // up on, not retried.
                            if (timeSinceEndOfCall < DurationlessCallSynchronizer.CALL_DURATION_TIMEOUT) {
                                // stay in get queue
                                call.insertOrUpdate(context);
                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    // The age is shown in whole minutes, e.g. 5400000 ms gives 90.
                                    Log.d(LOG_TAG, "Call, " + call.getId() + ", doesn't yet have a recordedDuration, but it's only been " + ((System.currentTimeMillis() - call.getDeviceEndTime()) / 1000 / 60) + " minutes.");
                                }
                                CogiSyncService.requestDelayedSync(context, account, null, DEFAULT_NEXT_ATTEMPT_DELAY, SYNC_REQUEST_CODE, false);
                            } else {
                                // it's been too long, stop trying to get this call's highlights
                                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.w(LOG_TAG, "Call doesn't yet have a recordedDuration, and it's had " + ((System.currentTimeMillis() - call.getDeviceEndTime()) / 1000) + " seconds to try, so we're going to give up on call: " + call);
                                }
                                // stay in calls database, but mark SyncState as UNSYNCABLE
                                call.setSyncState(Call.SyncState.UNSYNCABLE);
                                // The row is kept, only its sync state changes, so later passes
                                // can tell it apart from pending calls.
                                call.insertOrUpdate(context);
                            }
                        }
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "Call to getConversation failed for call, " + call.getId() + ", returned no conversations.");
                        }
                        Log.w(LOG_TAG, "Could not find a conversation with id matching call: " + call);
                        // there are no conversations that match this call's id, (or technically it can also be too recent to be persisted yet in the backend, but we'll assume here that that special case has already been dealt with)
                        // stay in calls database, but mark SyncState as UNSYNCABLE
                        call.setSyncState(Call.SyncState.UNSYNCABLE);
                        call.insertOrUpdate(context);
                    }


                } else {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Call to getConversation failed for call, " + call.getId() + ".");
                    }
                    String responseCode = bundle.getString("com.cogi.cloud.keyResponseCode");
                    // invalidate our auth token if necessary
                    if ("401".equals(responseCode)) {
                        AccountManager accountManager = AccountManager.get(context);
                        if (accountManager != null) {
                            accountManager.invalidateAuthToken("com.cogi", authToken);
                        }
                    }
                    // reattempt
                    CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);

                }

                return true;
            }
        }

    }
}
