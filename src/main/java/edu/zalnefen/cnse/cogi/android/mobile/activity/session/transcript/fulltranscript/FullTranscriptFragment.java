/*
 * Shows the full transcript of a set of audio notes in a ListView and keeps it scrolled to
 * whatever playback is on. newInstance stores the notes and an optional scroll position as
 * arguments, and onCreate reads them back. onCreateView creates the playback proxy, fetches the
 * host activity's scrolling controller and forwards list scrolls to it, so it must run before
 * onResume, which binds the proxy and installs a fresh adapter. onPause unbinds and saves the
 * scroll position. Playback callbacks scroll so that the point in the current note matching
 * playback progress lands near the middle of the list.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.fulltranscript;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.AudioNoteTranscript;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.TranscriptContentFragment;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.TranscriptFragmentHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.TranscriptScrollPosition;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.TranscriptScrollingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackServiceProxy;

import java.util.ArrayList;
import java.util.List;

public class FullTranscriptFragment
    extends TranscriptContentFragment
    implements PlaybackServiceProxy.Listener
{
    public static final String LOG_TAG = "FullTranscriptFrag";

    /**
     * Argument keys; the scroll keys are written only together and read back only when both are
     * present.
     */
    private static final String ARG_NOTES = "arg_notes";
    private static final String ARG_SCROLL_NOTE_ID = "arg_scroll_note_id";
    private static final String ARG_SCROLL_OFFSET = "arg_scroll_note_offset";

    private ListView listView;
    private PlaybackServiceProxy playbackServiceProxy;
    private FullTranscriptArrayAdapter transcriptionTextArrayAdapter;
    private TranscriptScrollingController scrollingController;
    /**
     * Set only from the arguments; when it is null, onResume hides the list.
     */
    private List<AudioNoteTranscript> notes;
    /**
     * Where to scroll on the next resume; playback callbacks and onPause keep it current.
     */
    private TranscriptScrollPosition scrollPosition;

    public static FullTranscriptFragment newInstance(
            ArrayList<AudioNoteTranscript> notes, TranscriptScrollPosition scrollPosition)
    {
        FullTranscriptFragment fragment = new FullTranscriptFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_NOTES, notes);

        if (scrollPosition != null) {
            args.putInt(ARG_SCROLL_NOTE_ID, scrollPosition.audioNoteId);
            args.putInt(ARG_SCROLL_OFFSET, scrollPosition.timeOffset);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate");
        }

        Bundle args = getArguments();
        if (args != null) {
            notes = args.getParcelableArrayList(ARG_NOTES);
            boolean hasOffset = args.containsKey(ARG_SCROLL_OFFSET);
            boolean hasId = args.containsKey(ARG_SCROLL_NOTE_ID);
            if (hasOffset && hasId) {
                scrollPosition = new TranscriptScrollPosition(args.getInt(ARG_SCROLL_NOTE_ID),
                        args.getInt(ARG_SCROLL_OFFSET));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A new proxy per view; onResume binds it and onPause unbinds it.
        playbackServiceProxy = new PlaybackServiceProxy();
        playbackServiceProxy.setListener(this);

        View v = inflater.inflate(R.layout.fragment_full_transcript, container, false);

        // The host activity must implement TranscriptFragmentHost, or the cast failure is rethrown
        // with a message naming the activity class.
        try {
            scrollingController =
                    ((TranscriptFragmentHost)getActivity()).getTranscriptScrollingController();
        } catch (ClassCastException e) {
            Class<?> parent = getActivity().getClass();
            Class<?> interfce = TranscriptFragmentHost.class;
            throw new ClassCastException(parent.getName() + " must implement " + interfce.getName());
        }

        listView = (ListView)v.findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount)
            {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG,
                            "onScroll( , " + firstVisibleItem + ", " + visibleItemCount + ", " +
                                    totalItemCount + "), size: " + notes.size());
                }

                /* Check visibleItemCount to see if this was a real scroll event or was something
                 * that happened when the list was empty.  If it was an empty thing, ignore it. */
                if (visibleItemCount != 0) {
                    // The controller receives a raw row position, where each note takes two rows.
                    scrollingController.onScroll(firstVisibleItem);
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Dropped together with the view whose scroll listener uses it.
        scrollingController = null;
        super.onDestroyView();
    }

    @Override
    public synchronized void onResume()
    {
        super.onResume();

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onResume");
        }

        playbackServiceProxy.bind(getActivity());

        if (notes != null) {
            // A new adapter on every resume, so the height cache starts empty each time.
            transcriptionTextArrayAdapter =
                    new FullTranscriptArrayAdapter(getActivity(), notes, listView);
            /* Add a footer view below the last item, only once */
            if (listView.getFooterViewsCount() == 0) {
                View v = new View(getActivity());
                // At least 500 blank pixels after the last row leave space for rows near the end
                // to be scrolled up.
                v.setMinimumHeight(500);
                listView.addFooterView(v);
            }

            listView.setAdapter(transcriptionTextArrayAdapter);
            listView.setVisibility(View.VISIBLE);
            if (scrollPosition != null) {
                // On resume the list scrolls to the top of the saved note's text; the saved time
                // offset is not used here.
                scrollToAudioNote(scrollPosition.audioNoteId, 0f, true);
            }
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public synchronized void onPause()
    {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPause");
        }

        playbackServiceProxy.unbind(getActivity());

        // Saved before super.onPause, while the list and adapter still exist.
        scrollPosition = getScrollPosition();

        super.onPause();
    }

    @Override
    public void onPlaybackServiceConnected()
    {
    }

    @Override
    public void onPlaybackResume(int currentTrackId, boolean paused)
    {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onPlaybackResume: " + currentTrackId);
        }
        // The track id is used directly as the audio note id.
        scrollToAudioNote(currentTrackId, 0f, false);
        scrollPosition = new TranscriptScrollPosition(currentTrackId, 0);
    }

    @Override
    public void onPlaybackPause(int currentTrackId)
    {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onPlaybackPause");
        }
    }

    @Override
    public void onPlaybackProgress(int currentTrackId, int progress, int duration)
    {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onPlaybackProgress: " + progress + "/" + duration);
        }
        // The fraction of the note already played: progress 30000 of duration 120000 gives 0.25.
        scrollToAudioNote(currentTrackId, ((float)progress / duration), false);
        // Stores raw playback progress as the offset, whereas onPause and onResume store 0.
        scrollPosition = new TranscriptScrollPosition(currentTrackId, progress);

    }

    @Override
    public void onPlayAllFinished()
    {

    }

    @Override
    public TranscriptScrollPosition getScrollPosition()
    {
        /* Convert from position to element id to remember where the user scrolled to. */
        if (listView == null || transcriptionTextArrayAdapter == null) {
            return null;
        }

        // The first visible row may be a title or a text row; both map to the same note, and a
        // position past the last note gives null.
        int pos = listView.getFirstVisiblePosition();
        AudioNoteTranscript item = transcriptionTextArrayAdapter.getItem(pos);
        TranscriptScrollPosition ret;
        if (item != null) {
            int id = item.getNote().getId();
            ret = new TranscriptScrollPosition(id, 0);
        } else {
            ret = null;
        }
        return ret;
    }

    private void scrollToAudioNote(int audioNoteId, float percentParsed, boolean repositionIfNeed)
    {

        if (transcriptionTextArrayAdapter != null) {
            /* Center of the list to scroll to */
            int listHeight = listView.getHeight();
            int listCenter = listHeight / 2;
            int position = transcriptionTextArrayAdapter.getPositionById(audioNoteId);
            int height = transcriptionTextArrayAdapter.getViewHeightById(audioNoteId);
            int extra = 50;
            int offset = listCenter - (int)(height * percentParsed + extra);
            // A note id the adapter does not hold yields -1, and only a warning is logged.
            if (position != -1) {
                if (repositionIfNeed) {
                    // Jumps straight to the row first, and the smooth scroll over 10 ms then sets
                    // the offset.
                    listView.setSelection(position);
                }
                listView.smoothScrollToPositionFromTop(position, offset, 10);
            } else {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Item Position " + position +
                            ", check transcriptoinTextArrayAdapter.getPostiontionByID(int audioNoteId)");
                }
            }
        }
    }

}
