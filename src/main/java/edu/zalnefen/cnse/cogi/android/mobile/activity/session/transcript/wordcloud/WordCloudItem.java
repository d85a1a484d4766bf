/*
 * A row that lays out one word cloud as sized and coloured words in a flexbox, covering a
 * millisecond range of its note. getView creates a WordView for each word heavier than 0.1 and
 * keeps the views so that highlightWord can mark the spoken word. getScrollOffset turns a time
 * inside the range into a pixel depth, using the row height read after layout.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.wordcloud;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cogi.mobile.R;
import com.google.android.flexbox.FlexboxLayout;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.wordcloud.WordCloud;

import java.util.ArrayList;
import java.util.List;

class WordCloudItem extends WordCloudAdapterItem {

    static final int VIEW_TYPE = 1;

    private final WordCloud wordCloud;
    /**
     * Replaced on each getView, so highlights act on the words of the latest binding.
     */
    private List<WordView> wordViews;
    private final int startOffset;
    private final int endOffset;
    private final WordClickListener clickListener;

    /**
     * 0 before any view exists, -1 after getView to mark that the height must be re-read, and
     * otherwise the cached height in pixels.
     */
    private int height = 0;

    private FlexboxLayout view;

    WordCloudItem(WordCloud wordCloud, AudioNote audioNote, int startOffset,
                int endOffset, WordClickListener clickListener) {
        super(audioNote);
        this.wordCloud = wordCloud;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.clickListener = clickListener;
    }

    @Override
    int getViewType() {
        return VIEW_TYPE;
    }

    /**
     * Any word whose span contains the time turns white; every other word returns to its own
     * colour.
     */
    void highlightWord(int timeOffset) {
        if (this.wordViews != null) {
            for (WordView wordView: this.wordViews) {
                wordView.highlight(wordView.isForOffset(timeOffset));
            }
        }
    }

    int getStartOffset() {
        return startOffset;
    }

    int getEndOffset() {
        return endOffset;
    }

    @Override
    int getScrollOffset(int timeOffset) {
        // The height is read here rather than in getView, because the new view has not been
        // measured yet when getView returns.
        if (height == -1) {
            if (view == null) {
                return 0;
            }
            height = view.getHeight();
        }

        // Linear within the range: a height of 400, a range of 3000–6000 and a time of 4500 give
        // 400 × 1500 / 3000 = 200 px.
        return (int)((float)height * (float)(timeOffset - startOffset) /
                (float)(endOffset - startOffset));
    }

    @Override
    View getView(Context context, View oldView, ViewGroup parent) {
        view = (FlexboxLayout)oldView;
        // A recycled flexbox is emptied below, so the list starts fresh to match.
        wordViews = new ArrayList<>();
        if (view == null) {
            view = (FlexboxLayout)LayoutInflater.from(
                    context).inflate(R.layout.word_cloud,
                    parent, false);
        } else {
            view.removeAllViews();
        }

        // Calculate max and min weights in this word cloud
        float minWeight = Float.MAX_VALUE;
        float maxWeight = Float.MIN_VALUE;
        for (int j = 0; j < wordCloud.getWordCount(); j++) {
            float wordWeight = wordCloud.getWord(j).getWeight();
            // Zero weights are left out of the min and max.
            if (wordWeight != 0) {
                if (wordWeight > maxWeight) {
                    maxWeight = wordWeight;
                }
                if (wordWeight < minWeight) {
                    minWeight = wordWeight;
                }
            }
        }
        // With only one distinct weight, the difference falls back to 1 so the scaling below
        // avoids division by zero.
        float weightDiff = maxWeight > minWeight ? maxWeight - minWeight : 1;

        for (int j = 0; j < wordCloud.getWordCount(); j++) {
            final WordCloud.Entry wordEntry = wordCloud.getWord(j);
            if (wordEntry.getWeight() > .1f) {
                Log.w(WordCloudFragment.LOG_TAG, "Adding word: " + wordEntry.getWord() +
                            ": " + wordEntry.getWeight());
                // Maps weight linearly onto 12–38 sp: the lightest word is 12 sp, the heaviest 12
                // + 26 = 38 sp, and a word halfway between is 25 sp.
                float wordSize = (wordEntry.getWeight() - minWeight);
                wordSize /= weightDiff;
                wordSize *= 26;
                wordSize += 12;

                // Hue stays at 39 while saturation rises from 0 to 0.865 and value from 0.6 to
                // 0.984 as weight grows, so heavier words look stronger and brighter.
                float hsv[] = new float[3];
                hsv[0] = 39;
                hsv[1] = (wordEntry.getWeight() - minWeight);
                hsv[1] /= weightDiff;
                hsv[1] *= 86.5f;
                hsv[1] = hsv[1] / 100;

                hsv[2] = (wordEntry.getWeight() - minWeight);
                hsv[2] /= weightDiff;
                hsv[2] *= 38.4f;
                hsv[2] =  (hsv[2] + 60) / 100;
                int textColor = Color.HSVToColor(hsv);

                WordView wordView = new WordView(context, wordEntry);
                wordView.setTextSize(wordSize);
                wordView.setTextColor(textColor);
                // The listener captures this word's entry, so a tap reports the note and that
                // word's start time, which may be null.
                wordView.getView(view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onClickWord(note, wordEntry.getStartTime());
                        }
                    }
                });

                wordViews.add(wordView);
                view.addView(wordView.getView(view));
            }
        }


        // Marks the height stale so that the next getScrollOffset reads the new layout.
        height = -1;

        return view;
    }
}
