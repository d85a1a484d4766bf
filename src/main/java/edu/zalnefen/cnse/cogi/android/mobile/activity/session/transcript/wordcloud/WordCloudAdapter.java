/*
 * Flattens transcripts into one ListView sequence: for each transcript, a title row followed by
 * one row per word cloud. Each cloud row gets a millisecond range inside the note's duration, and
 * the ranges chain so that each starts where the previous one ended. The fragment uses the two
 * lookup methods to map a note, or a note and time, back to a row position.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.wordcloud;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.AudioNoteTranscript;
import edu.zalnefen.cnse.cogi.android.mobile.wordcloud.WordCloud;

import java.util.LinkedList;
import java.util.List;

class WordCloudAdapter extends BaseAdapter {

    private static final String LOG_TAG = WordCloudFragment.LOG_TAG;

    private final Context context;
    /**
     * Rows in display order; they are filled only in the constructor, so positions stay fixed for
     * the adapter's life.
     */
    private final List<WordCloudAdapterItem> items;

    WordCloudAdapter(Context context, List<AudioNoteTranscript> transcripts, float scale,
            WordClickListener clickListner) {
        this.context = context;
        this.items = new LinkedList<>();

        for (AudioNoteTranscript transcript: transcripts) {
            this.items.add(new TitleItem(transcript.getNote(), transcript.getFormattedTitle()));

            WordCloud[] wordClouds = transcript.getWordClouds(context, scale);
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "Adding word clouds for " + transcript.getNote().getUuid() +
                            ", duration: " + transcript.getNote().getDuration());
            }
            // Offsets are milliseconds, the unit shared by the note duration and the word start
            // times multiplied by 1000.
            int startOffset = 0;
            int endOffset;
            for (int i = 0; i < wordClouds.length; i++) {
                // With a 9000 ms note, three clouds and no word times, the first cloud ends at 0 +
                // 9000/3 = 3000, the second at 3000 + 6000/2 = 6000, and the last takes the rest
                // up to 9000.
                if (i + 1 < wordClouds.length) {
                    // Simple linear estimate: split the remaining duration evenly
                    endOffset = (int)(startOffset +
                            (float)(transcript.getNote().getDuration() - startOffset) /
                            (wordClouds.length - i));
                    // If possible, set the endOffset to the start time of the first word
                    // of the following word cloud
                    WordCloud nextCloud = wordClouds[i + 1];
                    // If the next cloud is null or empty, or its first word has no start time, the
                    // even-split estimate stands.
                    if (nextCloud != null && nextCloud.getWordCount() > 0) {
                        WordCloud.Entry entry = nextCloud.getWord(0);
                        if (entry.getStartTime() != null) {
                            // A start time of 2.5 s becomes 2500 ms.
                            endOffset = (int)(entry.getStartTime() * 1000);
                        }
                    }
                } else {
                    // This is the last word cloud in the sequence, so it ends with the note
                    endOffset = transcript.getNote().getDuration();
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "    startOffset: " + startOffset +
                                ", endOffset: " + endOffset +
                                ", total dur: " + (endOffset - startOffset));
                }
                this.items.add(new WordCloudItem(wordClouds[i], transcript.getNote(), startOffset,
                            endOffset, clickListner));
                startOffset = endOffset;
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public WordCloudAdapterItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).hashCode();
    }

    @Override
    public int getViewTypeCount() {
        // There is one type per item kind (TitleItem 0, WordCloudItem 1), so ListView only hands a
        // recycled view to a row of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Linear scan; returns -1 when the note has no title row.
     */
    int getTitleItemPosition(int audioNoteId) {
        for (int i = 0; i < items.size(); i++) {
            WordCloudAdapterItem entry = items.get(i);
            if (entry.getViewType() == TitleItem.VIEW_TYPE &&
                    entry.getNoteId() == audioNoteId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first cloud row of the note whose range holds timeOffset with both ends
     * inclusive, so at a shared boundary such as 3000 the earlier cloud wins. Returns -1 for an
     * unknown note or a time outside every range.
     */
    int getWordCloudItemPosition(int audioNoteId, int timeOffset) {
        for (int i = 0; i < items.size(); i++) {
            WordCloudAdapterItem item = items.get(i);
            if (item.getViewType() == WordCloudItem.VIEW_TYPE &&
                    item.getNoteId() == audioNoteId) {
                WordCloudItem wcItem = (WordCloudItem)item;
                if (timeOffset >= wcItem.getStartOffset() &&
                        timeOffset <= wcItem.getEndOffset()) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent) {
        return items.get(position).getView(context, oldView, parent);
    }
}
