/*
 * Requests a cloud transcription for one highlight in two asynchronous steps: an AccountManager
 * token callback, then a Messenger-backed result handler. The handler object stores the token it
 * used, so the result step can invalidate exactly that token when the server answers 401. On
 * success the highlight's Notes rows are updated, one callId is read back from them, and a sync is
 * requested with that callId as an extra. A payment-failure response code posts a notification
 * that opens PaymentInfoActivity; any other failure only logs, and no retry is scheduled here.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudConstant;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudServiceProxyRetrofit;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Asks the cloud to transcribe a highlight. On success the highlight's notes are updated and a sync
 * is requested for its call; on a payment failure the user is notified.
 */
public class TranscriptionRequester implements Callable<Void> {
    public static final String LOG_TAG = "TranscriptionRequester";

    private final Context context;
    private final Account account;

    /**
     * Serves both as the request argument and as the selection argument for the Notes rows updated
     * and queried afterwards.
     */
    private final String highlightId;

    public TranscriptionRequester(Context context, Account account, String highlightId) {
        this.context = context;
        this.account = account;
        this.highlightId = highlightId;
    }


    @Override
    public Void call() throws Exception {

        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, getClass().getSimpleName() + ".call() for highlightId: " + highlightId);
        }

        CogiAuthenticatorService.getAuthToken(context, account, new TranscriptionRequester.RequestTranscriptionHandler());

        return null;
    }

    /**
     * The notification id comes from an integer resource, so repeated payment failures replace one
     * notification instead of stacking.
     */
    private void showPaymentFailedNotification() {

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);

        Resources res = context.getResources();

        notification.setSmallIcon(R.drawable.ic_small_notification);
        notification.setContentTitle(res.getString(R.string.payment_unsuccessful));
        notification.setContentText(res.getString(R.string.unable_to_get_transcript_card_bad));

        notification.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(res.getString(R.string.unable_to_get_transcript_card_bad)));

        notification.setTicker(res.getString(R.string.unable_to_get_transcript_card_bad));

        notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);


        Intent intent = new Intent(context, PaymentInfoActivity.class);
        // Request code 0 and flags 0: an existing matching PendingIntent for this same activity
        // intent is returned rather than a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        notification.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(res.getInteger(R.integer.bad_card_no_transcript), notification.build());

    }

    private class RequestTranscriptionHandler implements AccountManagerCallback<Bundle> {

        /**
         * Set when the token arrives and read by ResultHandler, so the token sent with the request
         * is the one invalidated on a 401.
         */
        private String authToken;

        public void run(AccountManagerFuture<Bundle> future) {

            Bundle authBundle = new Bundle();

            try {

                //Get the result of the operation from the AccountManagerFuture.
                authBundle = future
                        .getResult();

            } catch (Exception e) {
                // Allows acquiring auth token attempt to fail gracefully

                if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed.", e);
                }
            }

            if (authBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {

                authToken = authBundle.getString(AccountManager.KEY_AUTHTOKEN);
                // The Handler binds to the Looper of the thread running this callback, so the
                // transcription result is handled on that thread.
                CloudServiceProxyRetrofit.getInstance().transcribeHighlight(highlightId, authToken, new Messenger(new Handler(new ResultHandler())));

            } else {

                // No token: the bundle may carry a sign-in intent, which needs NEW_TASK when
                // started from a non-Activity context.
                Intent authI = (Intent) authBundle.getParcelable(AccountManager.KEY_INTENT);
                if (authI != null) {
                    authI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(authI);
                }


            }

        }


        private class ResultHandler implements Handler.Callback {


            @Override
            public boolean handleMessage(Message msg) {
                Bundle bundle = msg.getData();

                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "transcribeHighlight callback bundle: " + bundle);
                }

                // A missing flag reads as false and is handled as a failure.
                boolean success = bundle.getBoolean("com.cogi.cloud.keySuccessFlag");

                if (success) {

                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "transcribeHighlight, " + highlightId + ", succeeded.");
                    }
                    ContentResolver resolver = context.getContentResolver();

                    // Update the highlight's notes
                    ContentValues callCheckValues = new ContentValues();
                    callCheckValues.put("shouldOrder", Integer.valueOf(2));

                    // Updates every Notes row with this highlightId; if no row matches, the update
                    // changes nothing and the query below finds nothing.
                    resolver.update(CogiContract.Call.Notes.URI_RAW, callCheckValues, "highlightId=?", new String[]{highlightId});

                    // now request Sync to pick up the now updated Notes

                    Cursor callCursor = resolver.query(CogiContract.Call.Notes.URI_RAW, new String[]{"callId"}, "highlightId=?",
                            new String[]{highlightId}, "callId LIMIT 1");

                    // The sort clause carries "LIMIT 1", so the cursor holds at most one row. A
                    // null or empty cursor means no sync is requested.
                    try{
                        if (callCursor != null && callCursor.moveToFirst()) {

                            int callId = callCursor.getInt(0); // First column of projection.

                            Bundle extras = new Bundle();

                            extras.putInt("com.cogi.mobile.sync.extra.call", callId);
                            // The extras key tells the sync which call to refresh, so the updated
                            // notes are picked up for that call only.
                            CogiSyncService.requestSync(account, extras);


                        }
                    }finally {
                        // Closed in finally, so the cursor is released even if reading it or
                        // requesting the sync throws.
                        if (callCursor != null) {
                            callCursor.close();
                        }
                    }


                } else {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Call to transcribeHighlight failed for highlightID " + highlightId + ".");
                    }

                    // The response code is compared as a string, so a missing code (null) matches
                    // neither branch below.
                    String responseCode = bundle.getString("com.cogi.cloud.keyResponseCode");

                    if ("401".equals(responseCode)) {
                        // The auth token was rejected; invalidate it so a new one is requested next time.

                        AccountManager accountManager = AccountManager.get(context);

                        // Invalidated under the literal account type, using the token stored by
                        // this handler.
                        if (accountManager != null) {

                            accountManager.invalidateAuthToken("com.cogi", authToken);

                        }

                    } else if (Arrays.asList(CloudConstant.STATUS_PAYMENT_FAILED).contains(responseCode)) {
                        showPaymentFailedNotification();
                    }

                }
                // Returns true, so the Handler treats each reply as handled.
                return true;
            }
        }
    }
}
