/*
 * Shown in place of the transcript when the user lacks the scribe feature and the session has
 * neither transcripts nor ASR. It takes no arguments and inherits the null scroll position of its
 * no-content parent. Its only action is a button that starts the scribe onboarding activity.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature.ScribeFeatureOnboardingActivity;

// Fragment to direct to the scribe features page.
public class TranscriptGetScribeFragment extends TranscriptNoContentFragment {

    /**
     * Sets an empty arguments Bundle, since there is no state to pass.
     */
    public static TranscriptGetScribeFragment newInstance() {
        TranscriptGetScribeFragment fragment = new TranscriptGetScribeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public TranscriptGetScribeFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_transcript_get_scribe, container, false);

        root.findViewById(R.id.learn_about_scribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickLearnAboutScribe();
            }
        });

        return root;
    }

    /**
     * Starts the onboarding screen as a new activity; nothing is returned to this fragment.
     */
    private void onClickLearnAboutScribe() {
        Intent intent = new Intent(getActivity(), ScribeFeatureOnboardingActivity.class);
        startActivity(intent);
    }
}
