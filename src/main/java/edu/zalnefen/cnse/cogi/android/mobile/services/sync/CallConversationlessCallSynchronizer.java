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

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Fetches the conversation ID for a call that has a server session ID but no conversation ID. On
 * success it stores the ID and hands the call to a DurationlessCallSynchronizer on the same
 * executor. The work finishes in callbacks, after call() has already returned.
 */
public class CallConversationlessCallSynchronizer implements
                                                 Callable<Void> {

        /** Tag used to identify debug messages in LogCat output. */
        public static final String LOG_TAG = "CallConvFetcher";




        /** The call whose conversation ID is fetched from the server.
         */
        private final Call call;



        /** Receives the auth token and then calls the server to get the
         * conversation ID for the call.
         */
        private final GetConversationIdHandler getConversationIdHandler;



        /** The system account for the requester, which is to say this account requested
         *  a sync.
         */
        private final Account account;



        /** The context within which to request a sync.
         */
        private final Context context;

        /**
         * The {@link ScheduledExecutorService} at whose instance this class was constructed.
         * This will be used to submit a new call synchronizer for this call, after
         * its conversation ID is parsed from the server response.
         */
        private final ScheduledExecutorService executor;



        /**
         * A single handler is created per instance, so every auth token callback for this instance
         * goes through the same synchronized run().
         */
        public CallConversationlessCallSynchronizer (Context aContext, Account anAccount, Call aCall,
                final ScheduledExecutorService anExecutor) {
                this.context = aContext;
                this.account = anAccount;
                this.call = aCall;
                this.executor = anExecutor;
                this.getConversationIdHandler = new GetConversationIdHandler ();
        }


        /**
         * Only requests an auth token and returns null right away. The future for this Callable
         * completes before the server is contacted, so its completion says nothing about whether
         * the conversation ID was fetched.
         */
        @Override
        public Void call (
	) throws
			 Exception {
                if (Log.isLoggable (LOG_TAG, Log.INFO)) {
                        Log.i (LOG_TAG,
                               this.getClass ().getSimpleName () + ".call() for call with call: " + this.call.toString ()
                              );
                }


                // This runs from the sync adapter, which is not a UI component,
                // so the auth token is requested without an activity.
                CogiAuthenticatorService.getAuthToken (
                        context,
                        account,
                        getConversationIdHandler
                );

                return null;
        }




        /** Handles the call sent to a server to acquire a conversation ID.
         */
        private class GetConversationIdHandler implements AccountManagerCallback<Bundle> {


                /** This method receives the callback for the AccountManagerFuture when it completes.
                 * It will call the server to fetch a conversation ID for the call passed to the
                 * enclosing class's instance.
                 *
                 * @param result from the attempt to acquire an authorization token.
                 */
                @Override
                public synchronized void run (final AccountManagerFuture<Bundle> result
                ) {
                        // Starts empty, so if getResult throws, the bundle has no auth token key
                        // and the server call is not made.
                        Bundle bundle = new Bundle ();  // The result of the call.


                        try {
                                bundle = result.getResult ();
                        } catch (
                                Exception e) {
                                // check errors when acquiring the auth token and log any error that prevents
                                // initiating the call
                                if (Log.isLoggable (LOG_TAG, Log.ERROR)) {
                                        Log.e (LOG_TAG, "acquiring auth token did not succeed in " + CallConversationlessCallSynchronizer.this.getClass ().getSimpleName (), e);
                                }
                        }


                        // AccountManager puts either KEY_AUTHTOKEN or KEY_INTENT in the result.
                        // Only the token branch reaches the server.
                        if (bundle.containsKey (AccountManager.KEY_AUTHTOKEN)) {
                                // Authorization previously granted.  Initiate the get conversation ID call.

                                String authToken = bundle.getString (AccountManager.KEY_AUTHTOKEN);


                                // Get an instance of the Cogi web services API and call
                                // its getConversationId method.  It is fire and forget here.  The result
                                // handler consumes the response.
                                CloudServiceProxyRetrofit.getInstance ().getConversationId (
                                        CallConversationlessCallSynchronizer.this.call.getCallServerSessionId (),
                                        authToken,
                                        new Messenger (new Handler (new GetConversationIdHandler.ResultHandler ()))
                                );

                        } else if (bundle.containsKey (AccountManager.KEY_INTENT)) {
                                // initiate an activity for result to the platform's authentication
                                // UI and allow the user to approve the grant.
                                Intent authenticateToCogiIntent = (Intent)bundle.getParcelable (AccountManager.KEY_INTENT);
                                // A non-activity context can only start an activity with
                                // FLAG_ACTIVITY_NEW_TASK.
                                authenticateToCogiIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                                CallConversationlessCallSynchronizer.this.context.startActivity (authenticateToCogiIntent);
                        }
                }


                /** Consumes the bundle returned from the getConversationId call.
                 */
                private class ResultHandler implements Handler.Callback {

                        @Override
                        public boolean handleMessage (
                                final Message message
                        ) {
                                // Every message is reported as handled, whatever its outcome.
                                boolean handled = true;

                                Bundle resultBundle = message.getData ();
                                if (Log.isLoggable (LOG_TAG, Log.VERBOSE)) {
                                        Log.v (LOG_TAG, "getConversationId callback bundle: " + resultBundle);
                                }



                                // getBoolean returns false when the key is absent, so a reply
                                // without the flag takes the failure branch.
                                boolean successFlag = resultBundle.getBoolean ("com.cogi.cloud.keySuccessFlag");
                                if (successFlag) {
                                        String conversationId = resultBundle.getString ("com.cogi.cloud.conversationId");
                                        // A success reply with a null ID leaves the call unchanged
                                        // and schedules no retry. Only a warning is logged.
                                        if (conversationId != null) {
                                                // The server returned a conversation ID for this call.
                                                CallConversationlessCallSynchronizer.this.call.setConversationId (conversationId);
                                                // Move the sync time back just past 20 seconds before now.
                                                call.setLastSyncTime (System.currentTimeMillis () - 20000L - 1L);
                                                // The new conversation ID and the back-dated sync
                                                // time are saved before the follow-up synchronizer
                                                // is created, so that synchronizer works on a call
                                                // that already has its conversation ID. For example,
                                                // if now is 1,000,000 ms, the stored sync time is
                                                // 979,999 ms.
                                                CallConversationlessCallSynchronizer.this.call.insertOrUpdate (CallConversationlessCallSynchronizer.this.context);

                                                if (Log.isLoggable (LOG_TAG, Log.DEBUG)) {
                                                        Log.d (LOG_TAG, "Updated conversation ID to " + conversationId + " for call " + CallConversationlessCallSynchronizer.this.call.getCallServerSessionId ());
                                                }

                                                // check if it is ok to sync before continuing the
                                                // synchronization of this call
                                                if (CogiSyncAdapter.isOkToSync (context)) {

                                                        // Create a synchronizer for this call, which
                                                        // now has a conversation ID.
                                                        final DurationlessCallSynchronizer syncr = new DurationlessCallSynchronizer (
                                                                CallConversationlessCallSynchronizer.this.context,
                                                                CallConversationlessCallSynchronizer.this.account,
                                                                CallConversationlessCallSynchronizer.this.call,
                                                                CallConversationlessCallSynchronizer.this.executor
                                                        );


                                                        // Submit the call synchronizer to the queue
                                                        CallConversationlessCallSynchronizer.this.executor.submit (syncr);
                                                } else {
                                                        // It isn't ok to sync right now, so
                                                        // schedule a sync request in the future.
                                                        CogiSyncService.requestDelayedSync (
                                                                CallConversationlessCallSynchronizer.this.context,
                                                                CallConversationlessCallSynchronizer.this.account,
                                                                null,
                                                                // sync in about half an hour
                                                                CogiSyncService.DELAY_SYNC_AFTER_FAILURE,
                                                                CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                                                                false
                                                        );
                                                }
                                        } else {
                                                if (Log.isLoggable (LOG_TAG, Log.WARN)) {
                                                        Log.w (LOG_TAG, "Response from getConversationId did not have a conversation ID, but had a true successFlag for call, " + CallConversationlessCallSynchronizer.this.call.getCallServerSessionId ());
                                                }
                                        }
                                } else {
                                        // Call to get conversation ID failed.

                                        if (404 == resultBundle.getInt ("com.cogi.cloud.keyResponseCode")) {
                                                // The server doesn't know about this call, so it is
                                                // marked unsyncable.
                                                if (Log.isLoggable (LOG_TAG, Log.DEBUG)) {
                                                        Log.d (LOG_TAG, "Response from getConversationId is 404 for call, " + CallConversationlessCallSynchronizer.this.call.getCallServerSessionId () + ".  The call will be marked unsyncable");
                                                }

                                                // A 404 ends syncing for this call. It is marked
                                                // UNSYNCABLE with the current time, and no retry is
                                                // requested.
                                                CallConversationlessCallSynchronizer.this.call.setSyncState (Call.SyncState.UNSYNCABLE);
                                                call.setLastSyncTime (System.currentTimeMillis ());
                                                CallConversationlessCallSynchronizer.this.call.insertOrUpdate (CallConversationlessCallSynchronizer.this.context);

                                        } else {
                                                if (Log.isLoggable (LOG_TAG, Log.WARN)) {
                                                        Log.w (LOG_TAG, "Call to getConversationId failed for call, " + CallConversationlessCallSynchronizer.this.call.getCallServerSessionId () + ".  Response code: " + resultBundle.getInt ("com.cogi.cloud.keyResponseCode"));
                                                }


                                                // Any other failure code retries the whole account
                                                // sync after 1,800,000 ms (30 minutes) and leaves
                                                // the call's state untouched. getInt returns 0 for a
                                                // missing code, so a reply without a code also ends
                                                // up here.
                                                CogiSyncService.requestDelayedSync (
                                                        CallConversationlessCallSynchronizer.this.context,
                                                        CallConversationlessCallSynchronizer.this.account,
                                                        null,
                                                        // sync in about half an hour
                                                        CogiSyncService.DELAY_SYNC_AFTER_FAILURE,
                                                        CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE,
                                                        false);
                                        }
                                }

                                return handled;
                        }
                }
        }
}
