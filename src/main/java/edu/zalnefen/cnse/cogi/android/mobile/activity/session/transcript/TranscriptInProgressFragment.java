/*
 * Shows the status of a transcript that has been ordered but not delivered; TranscriptFragment
 * chooses it for scribe users whose session is being transcribed. newInstance packs the user,
 * session, estimated hours remaining and media upload time into arguments, and onCreate reads them
 * back. onCreateView wires the two buttons, then updateView picks the message. A bad card takes
 * priority and offers the payment screen; otherwise disabled sync, then the hours estimate, decide
 * the text and whether the support-email button appears.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

import java.util.Date;

// Fragment to show a message to the user when their transcript is "in progress".
public class TranscriptInProgressFragment extends TranscriptNoContentFragment {

    /**
     * Argument keys written by newInstance and read by onCreate; each pair must match.
     */
    private static final String ARG_USER = "arg_user";
    private static final String ARG_SESSION = "arg_session";
    private static final String ARG_TRANSCRIPT_HOURS_REMAINING = "arg_transcript_hours_remaining";
    private static final String ARG_MEDIA_UPLOADED_TIME = "arg_media_uploaded_time";

    private User user;
    private Session session;
    private TextView transcriptProgressView;
    private Button emailSupportButton;
    private Button updateCardButton;
    /**
     * Hours estimate: above 0 selects the plural expectation text, and -1 selects the late message
     * with the support button.
     */
    private int transcriptHoursRemaining;
    /**
     * Zero means no upload time is known, which selects the need-to-sync message when sync is off.
     */
    private long mediaUploadedTime;


    // Use this factory method to create a new instance of this fragment.
    public static TranscriptInProgressFragment newInstance(
            User user, Session session, int hoursRemaining, long uploadedTime) {
        TranscriptInProgressFragment fragment = new TranscriptInProgressFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        args.putParcelable(ARG_SESSION, session);
        args.putInt(ARG_TRANSCRIPT_HOURS_REMAINING, hoursRemaining);
        args.putLong(ARG_MEDIA_UPLOADED_TIME, uploadedTime);
        fragment.setArguments(args);
        return fragment;
    }

    public TranscriptInProgressFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Fields are read back from the Bundle, because the framework recreates the fragment
        // through the empty constructor.
        if (args != null) {
            user = args.getParcelable(ARG_USER);
            session = args.getParcelable(ARG_SESSION);
            transcriptHoursRemaining = args.getInt(ARG_TRANSCRIPT_HOURS_REMAINING);
            mediaUploadedTime = args.getLong(ARG_MEDIA_UPLOADED_TIME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_transcript_in_progress, container, false);
        transcriptProgressView =
                (TextView) root.findViewById(R.id.transcriptionInProgressTextView);

        emailSupportButton = (Button) root.findViewById(R.id.emailSupportButton);
        // Starts hidden; only the -1 hours case in updateView shows it.
        emailSupportButton.setVisibility(View.GONE);
        emailSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickEmailSupport();
            }
        });
        updateCardButton = (Button) root.findViewById(R.id.update_card_button);

        updateCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUpdateCard();
            }
        });

        // Runs after the text view and both buttons are found, since it sets their text and
        // visibility.
        updateView();
        return root;
    }

    /**
     * Card status is checked first. With a valid card, the update button is hidden and the sync
     * state is considered next.
     */
    private void updateView() {
        if (!(user.hasInvalidCreditCard(getActivity()))) {
            updateCardButton.setVisibility(View.GONE);

            boolean sync_disabled = false;
            // Sync counts as off when the device-wide automatic sync switch is off or the user has
            // sync disabled.
            if (!ContentResolver.getMasterSyncAutomatically() ||
                    user.hasSyncDisabled()) {
                sync_disabled = true;
            }

            if (sync_disabled) {
                // 0 means nothing has been uploaded yet, so the text asks for a sync before
                // ordering; otherwise the media is up and the text only reports that sync is off.
                if (mediaUploadedTime == 0) {
                    transcriptProgressView.setText(getResources().getString(
                            R.string.transcript_need_sync_to_order));
                } else {
                    transcriptProgressView.setText(getResources().getString(
                            R.string.transcript_sync_disabled));
                }
                emailSupportButton.setVisibility(View.GONE);
            } else {
                if (transcriptHoursRemaining > 0) {
                    // The count both selects the plural form and fills the format argument; for 3
                    // hours, both are 3.
                    transcriptProgressView.setText(getResources().getQuantityString(
                            R.plurals.transcript_expectation,
                            transcriptHoursRemaining, transcriptHoursRemaining));
                    emailSupportButton.setVisibility(View.GONE);
                } else if (transcriptHoursRemaining == -1) {
                    transcriptProgressView.setText(getResources().getString(
                            R.string.transcript_late_whoops));
                    emailSupportButton.setVisibility(View.VISIBLE);
                } else {
                    emailSupportButton.setVisibility(View.GONE);
                }
            }
        } else {
            transcriptProgressView.setText(getResources().getString(
                    R.string.unable_to_get_transcript_card_bad));
            transcriptProgressView.setVisibility(View.VISIBLE);
            emailSupportButton.setVisibility(View.GONE);
            updateCardButton.setVisibility(View.VISIBLE);
        }
        // The text view is made visible in every branch.
        transcriptProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a mailto URI with the recipient, subject and body each passed through Uri.encode, so
     * spaces and '&' in them do not break the query. The body names the user and the session start
     * time, which Date reads as milliseconds.
     */
    private void onClickEmailSupport() {
        Resources r = getResources();
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String body = r.getString(R.string.support_transcript_email_body,
                user.getName(), new Date(session.getStartTime()).toString());
        intent.setData(Uri.parse(
                "mailto: " + Uri.encode(r.getString(R.string.support_email_to)) +
                        "?subject=" + Uri.encode(r.getString(R.string.support_transcript_email_subject)) +
                        "&body=" + Uri.encode(body)));
        // A chooser lets the user pick which mail app handles the SENDTO intent.
        startActivity(Intent.createChooser(intent, r.getString(R.string.support_chooser_title)));
    }

    /**
     * Opens the payment screen so the card flagged by updateView can be replaced.
     */
    private void onClickUpdateCard() {
        Intent intent = new Intent(getActivity(), PaymentInfoActivity.class);
        startActivity(intent);
    }
}
