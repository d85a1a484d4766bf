/*
 * Fetches a call's audio from the cloud in asynchronous steps chained through callbacks. call()
 * checks that the call has a conversation ID; if not, it resets the call to UNSYNCD and stores it,
 * otherwise it requests an auth token with GetAudioUrlHandler as the callback. That callback asks
 * the cloud for the audio URL and hands the reply to ResultHandler through a Messenger. On success
 * ResultHandler submits an AudioDownloader to the same executor; on failure it schedules a delayed
 * sync. call() returns before any of this finishes, so its completed future says nothing about the
 * download.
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
 * Callable which implements logic for retrieving the audio for a Call from a Cogi data cloud server.
 *
 */
class CallAudioPuller implements Callable<Void> {

    public static final String LOG_TAG = "CallAudioPuller";
    private final Call call;
    private final Context context;
    private final Account account;
    /**
     * Passed on to AudioDownloader, so the download step runs on the same scheduled executor as
     * this task.
     */
    private final ScheduledExecutorService executor;


    /**
     * Creates a CallAudioPuller task for the given call
     */
    CallAudioPuller(Context context, Account account, Call call, ScheduledExecutorService executor) {
        this.context = context;
        this.account = account;
        this.call = call;
        this.executor = executor;
    }


    @Override
    public Void call() throws Exception {
        if(Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
            Log.i(LOG_TAG, getClass().getSimpleName() + ".call() for call: " + call);
        }

        // Null and empty IDs are both treated as missing; the ID is then set to null, so an empty
        // string is not stored back.
        if(call.getConversationId() == null || call.getConversationId().isEmpty()) {
            Log.w(LOG_TAG, "Call, " + call + " has no conversation ID.");
            call.setSyncState(Call.SyncState.UNSYNCD);
            call.setConversationId(null);
            call.insertOrUpdate(context);
        }
        else {
            // Non-blocking: the token arrives later in GetAudioUrlHandler.run, and call() returns
            // null straight after issuing the request.
            CogiAuthenticatorService.getAuthToken(context, account, new GetAudioUrlHandler());
        }
        return null;
    }

    /**
     * An AccountManagerCallback implementation which is notified when the outcome is available
     * of attempting to get a valid auth token.
     */
    private class GetAudioUrlHandler implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // Starts as an empty Bundle, so if getResult throws, the code falls through to the
            // else branch with no token and no intent, and nothing happens beyond the log.
            Bundle result = new Bundle();
            try {
                result = future.getResult();
            }catch(Exception e) {
                if(Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed.", e);
                }
            }

            if(result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                // The Handler is built with only a callback, so the reply is delivered on the
                // looper of the thread running this run() method.
                CloudServiceProxyRetrofit.getInstance(context).getAudioUrl(call.getConversationId(),
                        authToken, new Messenger(new Handler(new ResultHandler())));
            }
            else {
                // TODO figure out if this is really needed or not
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity;
                // setFlags replaces any flags the intent already had.
                if(intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }


        /**
         * A Handler.Callback implementation for Messages from getAudioUrl()
         */
        private class ResultHandler implements Handler.Callback {

            @Override
            public boolean handleMessage(Message msg) {
                Bundle response = msg.getData();
                if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "getAudioUrl callback bundle: " + response);
                }

                // Both conditions must hold: a missing flag reads as false, and a true flag
                // without a URL is handled the same as a failure.
                if(response.getBoolean("com.cogi.cloud.keySuccessFlag") && response.containsKey("com.cogi.cloud.audioUrl")) {
                    String audioUrlString = response.getString("com.cogi.cloud.audioUrl");
                    if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        Log.d(LOG_TAG, "Got audio URL, " + audioUrlString + ", for conversation ID, " + call.getConversationId());
                    }
                    executor.submit(new AudioDownloader(audioUrlString, call, context, account, executor));
                }else {
                    if(Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                        Log.w(LOG_TAG, "Call to getAudioUrl failed for call with conversation ID " + call.getConversationId() + ".");
                    }
                    CogiSyncService.requestDelayedSync(context, account, null, CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
                }
                // Returning true marks the message as handled.
                return true;
            }
        }
    }
}
