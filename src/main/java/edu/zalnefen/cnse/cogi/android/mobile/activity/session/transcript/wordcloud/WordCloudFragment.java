/*
 * Shows the transcripts of several audio notes as a scrolling list of word clouds and keeps it in
 * step with playback. newInstance arguments supply the transcripts and an optional starting
 * position; onCreateView builds the list and calls updateView to create the adapter. While
 * resumed, the fragment hears playback events: progress scrolls to the cloud covering the current
 * time and highlights the spoken word, and a tapped word seeks playback there. Pinch zoom rebuilds
 * the adapter at a new scale, throttled by elapsed time and size of change, then restores the
 * scroll position.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.wordcloud;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.AudioNoteTranscript;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.TranscriptContentFragment;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.TranscriptScrollPosition;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackServiceProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the transcripts of audio notes as a list of word clouds.
 */
public class WordCloudFragment extends TranscriptContentFragment implements
        WordClickListener, PlaybackServiceProxy.Listener {

    /**
     * Package-visible so that the adapter and the items log under the same tag.
     */
    static final String LOG_TAG = "WordCloudFragment";

    private static final String ARG_NOTES = "arg_notes";

    private static final String ARG_SCROLL_NOTE_ID = "arg_scroll_note_id";
    private static final String ARG_SCROLL_OFFSET = "arg_scroll_note_offset";

    private ListView listView;
    private WordCloudAdapter adapter;

    private List<AudioNoteTranscript> notes;

    private float scale = 1.0f;
    /**
     * Starts at Float.MAX_VALUE so the first updateView sees a huge relative change and builds the
     * adapter.
     */
    private float shownScale = Float.MAX_VALUE;
    /**
     * A shown scale of 1.0 with a new scale of 2.1 gives 1.1/2.1 ≈ 0.52, which triggers a rebuild;
     * a new scale of 1.8 gives 0.44, which does not.
     */
    private static final float MIN_SCALE_CHANGE = 0.5f;
    private long lastTimeScaleUpdated = 0;
    /**
     * Past 3000 ms of uptime since the last rebuild, any scale change triggers a rebuild.
     */
    private static final long MAX_TIME_SCALE_CHANGE = 3000;

    /**
     * Target to restore after a rebuild; pinch zoom and playback events update it.
     */
    private TranscriptScrollPosition scrollPosition;

    private PlaybackServiceProxy playbackService =  new PlaybackServiceProxy();


    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public WordCloudFragment() {
    }

    public static WordCloudFragment newInstance(ArrayList<AudioNoteTranscript> data,
            TranscriptScrollPosition scrollPosition) {
        WordCloudFragment fragment = new WordCloudFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_NOTES, data);
        // Both scroll keys are written together, and onCreate restores a position only when both
        // are present.
        if (scrollPosition != null) {
            args.putInt(ARG_SCROLL_NOTE_ID,
                    scrollPosition.audioNoteId);
            args.putInt(ARG_SCROLL_OFFSET,
                    scrollPosition.timeOffset);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            notes = args.getParcelableArrayList(ARG_NOTES);
            if (args.containsKey(ARG_SCROLL_OFFSET) &&
                    args.containsKey(ARG_SCROLL_NOTE_ID)) {
                this.scrollPosition = new TranscriptScrollPosition(args.getInt(ARG_SCROLL_NOTE_ID),
                        args.getInt(ARG_SCROLL_OFFSET));
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_word_cloud, container, false);

        listView = (ListView) view.findViewById(R.id.list);

        // An empty footer the height of the session divider leaves space after the last cloud;
        // scrollToPosition subtracts the same height when centring.
        View footer = new View(getContext());
        footer.setMinimumHeight(getResources()
                .getDimensionPixelSize(R.dimen.fragment_session_divider_height));
        listView.addFooterView(footer);

        // listView must be assigned first, because updateView does nothing while it is null.
        updateView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached here and cleared in onPause, so playback events only reach the
        // fragment while it is resumed.
        playbackService.setListener(this);
        playbackService.bind(getContext());
    }

    @Override
    public void onPause() {
        playbackService.setListener(null);
        playbackService.unbind(getContext());

        super.onPause();
    }

    @Override
    public void onPlaybackServiceConnected() {}

    public void onPinchZoom(float scale) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onPinchZoom(" + scale + ")");
        }
        if (scale != this.scale) {
            this.scale = scale;
            // The position is captured before the rebuild so that updateView can return to the
            // same note and time. updateView may still skip the rebuild for a small, recent
            // change.
            scrollPosition = getScrollPosition();
            updateView();
        }
    }

    @Override
    public void onClickWord(AudioNote audioNote, Double startTime) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onClickWord(" + (audioNote != null ? audioNote.getUuid() : "null") +
                        ", " + startTime + ")");
        }
        if (audioNote != null && startTime != null) {
            // Jump playback to the clicked word
            if (playbackService.isConnected()) {
                try {
                    // The note is selected before the seek so that the seek applies to the tapped
                    // note, not to one already playing.
                    playbackService.pause();
                    playbackService.selectAudioNote(audioNote);
                    // Seconds to milliseconds: 1.25 seeks to 1250.
                    playbackService.seekTo((int)(startTime.doubleValue() * 1000));
                    playbackService.resume();
                } catch (RemoteException re) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Could not set playback onClickWord", re);
                    }
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "onClickWord, but playbackService not connected.");
                }
            }
        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.w(LOG_TAG, "onClickWord but note or time is null");
        }
    }

    @Override
    public void onPlayAllFinished() {
        // Do nothing
    }

    @Override
    public void onPlaybackResume(int audioNoteId, boolean allAudio) {
        // A resumed note becomes the scroll target at time 0, and its title is scrolled to the
        // top.
        this.scrollPosition = new TranscriptScrollPosition(audioNoteId, 0);
        if (adapter != null && listView != null) {
            int position = adapter.getTitleItemPosition(audioNoteId);
            if (position != -1) {
                listView.smoothScrollToPositionFromTop(position, 0, 10);
            }
        }
    }

    @Override
    public void onPlaybackPause(int audioNoteId) {
        // Do nothing
    }

    @Override
    public void onPlaybackProgress(int audioNoteId, int timeOffset, int duration) {
        // Records the live position so that a later rebuild returns here.
        this.scrollPosition = new TranscriptScrollPosition(audioNoteId,
                timeOffset);
        WordCloudAdapterItem item =
                scrollToPosition(audioNoteId, timeOffset, false);
        // Only a word cloud row has words to highlight.
        if (item != null && item.getViewType() == WordCloudItem.VIEW_TYPE) {
            ((WordCloudItem)item).highlightWord(timeOffset);
        }
    }

    @Override
    public TranscriptScrollPosition getScrollPosition() {
        // Reports the first visible row's note, with the cloud's start offset or 0 for a title.
        // Returns null without a list, or when that position is 0 or at or beyond the adapter
        // count, as the footer is.
        TranscriptScrollPosition ret = null;
        if (listView != null) {
            int position = listView.getFirstVisiblePosition();
            if (position > 0 && position < adapter.getCount()) {
                WordCloudAdapterItem item = adapter.getItem(position);
                int timeOffset = 0;
                if (item.getViewType() == WordCloudItem.VIEW_TYPE) {
                    timeOffset = ((WordCloudItem)item).getStartOffset();
                }
                ret = new TranscriptScrollPosition(item.getNoteId(), timeOffset);
            }
        }
        return ret;
    }


    /**
     * Scrolls so that the point for timeOffset sits mid-list, and returns the row reached. Returns
     * null when the adapter, the list or a matching row is missing.
     */
    private WordCloudAdapterItem scrollToPosition(int audioNoteId, int timeOffset,
                boolean updateSelection) {
        WordCloudAdapterItem ret = null;
        if (adapter != null && listView != null) {
            int wordCloudPosition = adapter.getWordCloudItemPosition(audioNoteId, timeOffset);
            if (wordCloudPosition > -1) {
               WordCloudAdapterItem item = adapter.getItem(wordCloudPosition);
                // A list height of 1000, a spacer of 100 and an in-row offset of 120 give 450 −
                // 120 = 330 px from the top.
                int viewOffset =
                        (listView.getHeight() -
                        getResources().getDimensionPixelSize(
                            R.dimen.fragment_session_divider_height)) / 2 -
                            item.getScrollOffset(timeOffset);
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "scrollToPosition(" + audioNoteId + ", " + timeOffset + "): " +
                            "position: " + wordCloudPosition + " viewOffset: " + viewOffset);
                }
                if (updateSelection) {
                    // After a rebuild the new list starts at the top, so selection jumps to the
                    // row before the smooth scroll adjusts the offset.
                    listView.setSelection(wordCloudPosition);
                }
                // The 10 ms duration makes the scroll nearly instant.
                listView.smoothScrollToPositionFromTop(wordCloudPosition, viewOffset, 10);
                ret = item;
            }
        }
        return ret;
    }

    private void updateView() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "updateView");
        }
        if (listView != null) {
            // Small pinch steps inside the 3000 ms window keep the current adapter, which avoids
            // rebuilding every cloud on each step.
            if (SystemClock.uptimeMillis() - lastTimeScaleUpdated > MAX_TIME_SCALE_CHANGE ||
                    Math.abs(scale - shownScale) / scale > MIN_SCALE_CHANGE) {
                lastTimeScaleUpdated = SystemClock.uptimeMillis();
                shownScale = scale;
                adapter = new WordCloudAdapter(getContext(), notes, scale, this);
                listView.setAdapter(adapter);
                if (this.scrollPosition != null) {
                    scrollToPosition(this.scrollPosition.audioNoteId,
                        this.scrollPosition.timeOffset, true);
                }
            }
        }
    }

}
