/*
 * Asks the server to transcribe one highlight for an account, and runs as a Callable on an
 * executor. call() only starts an auth-token request; the real work happens later in
 * RequestTranscriptionHandler.run, once the token arrives. There the cloud proxy is called, and on
 * success the highlight's note rows get shouldOrder set to 2 and a sync is requested for the call
 * that owns them. A rejected token is invalidated, a failed payment posts a notification that
 * opens the payment screen, and a missing token with an account-supplied intent launches that
 * intent.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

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

import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.NotificationHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserNotAuthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.UserPaymentFailedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.concurrent.Callable;

class TranscriptionRequester implements Callable<Void> {
    public static final String LOG_TAG = "TranscriptionRequester";

    private final Context context;
    private final Account account;
    private final String highlightId;

    TranscriptionRequester(final Context context, final Account account,
                           final String highlightId) {
        this.context = context;
        this.account = account;
        this.highlightId = highlightId;
    }

    @Override
    public Void call() throws Exception {
        if(Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, getClass().getSimpleName() + ".call() for highlightId: " + highlightId);
        }

        // Returns right after handing off the callback, so this task ends before the transcription
        // request runs; how that request turns out is seen only in the handler, not in this call's
        // return.
        CogiAuthenticatorService.getAuthToken(context, account, new RequestTranscriptionHandler());

        return null;
    }

    private void showPaymentFailedNotification() {
        NotificationCompat.Builder notificationBuilder = NotificationHelper.createBuilder(context);

        final Resources resources = context.getResources();

        notificationBuilder.setSmallIcon(R.drawable.ic_notification_warn);
        notificationBuilder.setContentTitle(resources.getString(
                R.string.payment_unsuccessful));
        notificationBuilder.setContentText(resources.getString(
                R.string.unable_to_get_transcript_card_bad));
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                resources.getString(R.string.unable_to_get_transcript_card_bad)));
        notificationBuilder.setTicker(resources.getString(R.string.unable_to_get_transcript_card_bad));
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        final Intent paymentInfoIntent = new Intent(context, PaymentInfoActivity.class);
        // Request code 0 is used for every such intent, and the PendingIntent is immutable, so the
        // activity opens with exactly the plain intent built above.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, paymentInfoIntent, PendingIntent.FLAG_IMMUTABLE));

        final NotificationManager manager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification ID comes from a resource integer, so a later payment failure replaces
        // the same notification instead of adding one per highlight.
        manager.notify(resources.getInteger(R.integer.bad_card_no_transcript),
                notificationBuilder.build());
    }

    private class RequestTranscriptionHandler implements AccountManagerCallback<Bundle> {
        /**
         * Kept in a field so the UserNotAuthorizedException handler can invalidate exactly the
         * token the server rejected.
         */
        private String authToken;

        @Override
        public void run(final AccountManagerFuture<Bundle> future) {
            // Starts as an empty Bundle, so if getResult throws there is no token and no intent;
            // run then takes the else branch, finds no intent and does nothing further.
            Bundle result = new Bundle();
            try {
                result = future.getResult();
            } catch(final Exception e) {
                if(Log.isLoggable(LOG_TAG, Log.ERROR)) {
                    Log.e(LOG_TAG, "acquiring auth token did not succeed.", e);
                }
            }

            if(result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                authToken = result.getString(AccountManager.KEY_AUTHTOKEN);

                try {
                    // Only UserNotAuthorizedException and UserPaymentFailedException are caught
                    // below; any other exception from this call leaves run uncaught. A false
                    // return skips both the database update and the sync.
                    final boolean success = CloudServiceProxyRetrofit.getInstance(context)
                            .transcribeHighlight(highlightId, authToken);
                    if(success) {
                        final ContentResolver resolver = context.getContentResolver();
                        final ContentValues notesValues = new ContentValues();
                        notesValues.put("shouldOrder", Integer.valueOf(2));
                        // Updates every note row carrying this highlightId, not just one.
                        resolver.update(CogiContract.Call.Notes.URI_RAW, notesValues,
                                "highlightId=?",
                                new String[] {highlightId});

                        // sync the call whose highlight we just
                        // ordered so the transcript id's get
                        // populated.
                        final Cursor callIdCursor = resolver.query(CogiContract.Call.Notes.URI_RAW,
                                new String[] { "callId" },
                                "highlightId=?",
                                new String[] { highlightId },
                                "callId LIMIT 1");

                        try {
                            // The sort argument ends in "LIMIT 1", so at most one row is asked
                            // for, the lowest callId among this highlight's rows; a null or empty
                            // cursor means no sync is requested.
                            if(callIdCursor != null && callIdCursor.moveToFirst()) {
                                final int callId = callIdCursor.getInt(0);
                                final Bundle syncExtras = new Bundle();
                                syncExtras.putInt("com.cogi.mobile.sync.extra.call", callId);
                                CogiSyncService.requestSync(account, syncExtras);
                            }
                        } finally {
                            if(callIdCursor != null) {
                                callIdCursor.close();
                            }
                        }
                    }
                } catch(final UserNotAuthorizedException e) {
                    final AccountManager manger = AccountManager.get(context);
                    if(manger != null) {
                        // Invalidating the token under the "com.cogi" account type makes the next
                        // getAuthToken fetch a fresh one instead of returning the rejected token;
                        // nothing is retried in this run.
                        manger.invalidateAuthToken("com.cogi", authToken);
                    }
                } catch(final UserPaymentFailedException e) {
                    if(Log.isLoggable(LOG_TAG, Log.INFO)) {
                        Log.i(LOG_TAG, "Payment failed for highlight " + highlightId);
                    }

                    showPaymentFailedNotification();
                }
            } else {
                final Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                if(intent != null) {
                    // NEW_TASK is needed because this context is not necessarily an Activity, and
                    // starting an activity from a non-Activity context without it throws.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }
}
