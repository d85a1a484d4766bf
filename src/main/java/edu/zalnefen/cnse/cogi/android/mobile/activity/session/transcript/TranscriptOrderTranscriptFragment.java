/*
 * Shown for scribe users whose session has neither a transcript nor ASR and is not being
 * transcribed; it offers a single button to order a transcript. The session travels from
 * newInstance through the arguments Bundle into onCreate, and the button handler forwards it to
 * the ordering activity.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.OrderTranscriptActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;

// Fragment prompting the user to order a transcript for the session.
public class TranscriptOrderTranscriptFragment extends TranscriptNoContentFragment {

    private static final String ARG_SESSION = "arg_session";

    /**
     * Null if the fragment had no arguments; it is passed to the ordering activity as is.
     */
    private Session session;

    // Use this factory method to create a new instance of this fragment.
    public static TranscriptOrderTranscriptFragment newInstance(Session session) {
        TranscriptOrderTranscriptFragment fragment = new TranscriptOrderTranscriptFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        fragment.setArguments(args);
        return fragment;
    }

    public TranscriptOrderTranscriptFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            session = getArguments().getParcelable(ARG_SESSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_transcript_order_transcript, container, false);
        // The button's only effect is onClickTranscribe.
        root.findViewById(R.id.transcribeSessionButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickTranscribe();
                    }
                });

        return root;
    }

    /**
     * Starts the ordering activity with the session as a parcelable extra under a fixed key
     * string; nothing is returned to this fragment.
     */
    private void onClickTranscribe() {
        Intent intent = new Intent(getActivity(), OrderTranscriptActivity.class);
        intent.putExtra("com.cogi.mobile.activity.ordertranscript.extra.session", session);
        startActivity(intent);
    }
}
