/*
 * Shows a placeholder transcript view whose only action is a button that navigates up to the
 * snapshot screen. The navigation follows the standard up pattern. If the snapshot activity would
 * not be in the current task, a new task is started with its declared parent stack. Otherwise the
 * current stack is unwound to it.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;

// Shown to scribe users while the session is still being recorded and has no ASR: the transcript
// can be ordered once the session is stopped on the snapshot screen.
public class TranscriptActiveSessionFragment extends TranscriptNoContentFragment {

    public static TranscriptActiveSessionFragment newInstance() {
        TranscriptActiveSessionFragment fragment = new TranscriptActiveSessionFragment();
        // An empty Bundle, so getArguments() is never null for an instance made here.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public TranscriptActiveSessionFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_transcript_active_session, container, false);

        // Navigates up to the snapshot screen, where the session is stopped.
        root.findViewById(R.id.stopSessionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent upIntent = new Intent(getActivity(), SnapshotActivity.class);
                // True when the snapshot screen would not be reached by unwinding this task. A
                // fresh task with its parent stack is then built instead of navigating in place.
                if (NavUtils.shouldUpRecreateTask(getActivity(), upIntent)) {
                    TaskStackBuilder.create(getActivity())
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(getActivity(), upIntent);
                }
            }
        });

        return root;
    }
}
