/*
 * All the work happens in onCogiServiceConnected, reached either through the proxy listener or
 * directly from onResume when the proxy is already connected. It fetches the current user, gathers
 * the session's orderable audio notes and shows one confirmation dialog, and isAsking keeps
 * repeated connections from showing another. Every exit path, including any dismissal of the
 * dialog, finishes the activity, so the screen lasts only as long as the question.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders transcription of a session's audio notes. It asks the signed-in user to confirm the
 * length and, when the user's rate is known, the cost; a user with a bad card is sent to update
 * it instead. Ordering marks each note so the next sync requests its transcript from the cloud.
 */
public class OrderTranscriptActivity extends CogiFragmentActivity implements CogiServiceProxy.Listener {

    private static final String LOG_TAG = "OrderTranscript";

    /**
     * Key of the Parcelable Session extra; without it the activity finishes at once.
     */
    public static final String EXTRA_SESSION = "com.cogi.mobile.activity.ordertranscript.extra.session";

    /**
     * Bound in onResume and unbound in onPause, so the service is reachable only while the screen
     * is in front.
     */
    private final CogiServiceProxy cogiService = new CogiServiceProxy();

    private Session session;

    /** Set once the confirmation is up, so a reconnection does not show a second one. */
    private boolean isAsking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = getIntent().getParcelableExtra(EXTRA_SESSION);
        if (session == null) {
            finish();
            return;
        }
        // Set before the first bind in onResume so the connection callback reaches this activity.
        cogiService.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cogiService.bind(this);
        if (cogiService.isConnected()) {
            onCogiServiceConnected();
        }
    }

    @Override
    protected void onPause() {
        cogiService.unbind(this);
        super.onPause();
    }

    @Override
    public void onCogiServiceConnected() {
        // A connection that comes after the dialog is up, or while the activity is finishing, does
        // nothing.
        if (isAsking || isFinishing()) {
            return;
        }
        final User user;
        try {
            user = cogiService.getCurrentUser();
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to get current user", e);
            finish();
            return;
        }
        // A missing user, or one without an account, closes the screen with no message.
        if (user == null || !user.hasAccount()) {
            finish();
            return;
        }
        if (user.hasInvalidCreditCard(this)) {
            Toast.makeText(this, R.string.unable_to_get_transcript_card_bad, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, PaymentInfoActivity.class);
            intent.putExtra(PaymentInfoActivity.EXTRA_USER, user);
            startActivity(intent);
            finish();
            return;
        }

        final List<AudioNote> notes = new ArrayList<>();
        int durationMillis = 0;
        for (Note note : session.getNotes(this, new Note.Type[]{Note.Type.AUDIO, Note.Type.CALL_AUDIO})) {
            // Only AudioNote instances that allow ordering count, and their durations are summed
            // in milliseconds; for example, notes of 45000 ms and 16000 ms give 61000.
            if (note instanceof AudioNote && ((AudioNote) note).canOrderTranscription(this)) {
                notes.add((AudioNote) note);
                durationMillis += note.getDuration();
            }
        }
        // With no orderable note there is no dialog; the screen just closes.
        if (notes.isEmpty()) {
            finish();
            return;
        }

        // Whole minutes, rounded up: 61 s counts as 2 minutes.
        int minutes = (int) Math.ceil(durationMillis / 60000.0);
        String message = getResources().getQuantityString(R.plurals.order_transcript_minutes, minutes, minutes);
        // NaN marks an unknown rate, and then the cost line is left out; a rate of 1.5 over 2
        // minutes adds a cost of 3.0, formatted by the string resource.
        double rate = user.getTranscriptionRate(this);
        if (!Double.isNaN(rate)) {
            message += "\n" + getString(R.string.order_transcript_cost, rate * minutes);
        }

        // Set before the dialog is shown, so any later connection callback returns early.
        isAsking = true;
        CogiAlertDialog dialog = new CogiAlertDialog();
        dialog.setTitle(getString(R.string.order_transcript));
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.order_transcript), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                orderTranscripts(notes);
                // Dismissing fires the dismiss listener, which finishes the activity.
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // However the dialog goes away, this screen goes with it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "ordertranscript");
    }

    private void orderTranscripts(List<AudioNote> notes) {
        boolean ordered = false;
        for (AudioNote note : notes) {
            // The non-short-circuit |= tries every note even after one succeeds; ordered ends true
            // if at least one order took.
            ordered |= note.orderTranscript(this);
        }
        if (ordered) {
            // One sync covers all the notes and runs only when something was ordered, so the
            // marked notes get their transcripts requested.
            CogiSyncService.requestSyncCurrentUser(this);
        }
        // Success is reported if any note was ordered, even when others failed.
        Toast.makeText(this, ordered ? R.string.transcript_ordered : R.string.transcript_order_failed,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Losing the service changes nothing here; a dialog already shown stays until it is dismissed.
     */
    @Override
    public void onCogiServiceDisconnected() {
    }
}
