/*
 * Turns each timed slice of a live transcript into one word-cloud row for a ListView. update
 * receives the slices and keeps a parallel list of the slices shown. Each index in that list
 * matches the adapter item built from it, and update appends only slices with unseen end times.
 * getView lays out a row's words in a FlexboxLayout, sized and tinted by weight, and fades the row
 * in when the slice it shows changes.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.wordcloud;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cogi.mobile.R;
import com.google.android.flexbox.FlexboxLayout;

import edu.zalnefen.cnse.cogi.android.mobile.asr.AsrResult;
import edu.zalnefen.cnse.cogi.android.mobile.asr.AsrWord;
import edu.zalnefen.cnse.cogi.android.mobile.wordcloud.WordCloud;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts between word cloud entries (WordCloud) and display (R.layout.word_cloud).
 */
class SnapshotWordCloudAdapter extends ArrayAdapter<WordCloud>
{
    private static final String LOG_TAG = SnapshotWordCloudFragment.LOG_TAG;

    /**
     * Transcript slices in the same order as the adapter's items, so index i is the slice that
     * word cloud i was built from. Both update and getView rely on this pairing. Null until the
     * first update.
     */
    private List<AsrResult.TimedTranscriptPart> currentShownResults;

    SnapshotWordCloudAdapter(Context context) {
        super(context, R.layout.text_view);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        WordCloud wc = getItem(position);
        // A recycled row is reused as a FlexboxLayout; when getItem gives null, the recycled view
        // (or null) is returned unchanged.
        FlexboxLayout layout = (FlexboxLayout)view;

        if(wc != null) {
            if(layout == null) {
                layout = (FlexboxLayout) LayoutInflater.from(getContext()).inflate(R.layout.word_cloud, parent, false);

                // Each new row is at least a third of the list's current height, so a 900 px list
                // gives rows of at least 300 px.
                layout.setMinimumHeight(
                        (int) Math.round(((double) parent.getHeight()) / 3.0)
                );
            }
            else {
                // A recycled row still holds the previous cloud's words, which must go before the
                // new ones are added.
                layout.removeAllViews();
            }

            int paddingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f,
                    getContext().getResources().getDisplayMetrics());
            int paddingVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f,
                    getContext().getResources().getDisplayMetrics());

            // Only nonzero weights set the range. When no word has a nonzero weight, or all share
            // one value, diff falls back to 1 so the scaling below never divides by zero.
            float minWeight = Float.MAX_VALUE, maxWeight = Float.MIN_VALUE;
            for(int i = 0; i < wc.getWordCount(); i++) {
                float weight = wc.getWord(i).getWeight();

                if(weight != 0f) {
                    if(weight > maxWeight) {
                        maxWeight = weight;
                    }
                    if(weight < minWeight) {
                        minWeight = weight;
                    }
                }
            }
            final float diff = maxWeight > minWeight ? maxWeight - minWeight : 1f;

            for (int i = 0; i < wc.getWordCount(); i++) {

                WordCloud.Entry word = wc.getWord(i);

                // Words at or below 0.1 are skipped. Each shown word is scaled by its weight's
                // place in the min..max range. For weights 0.2 to 1.0, diff is 0.8, so a 0.5 word
                // scores 0.375: text size 12 + 0.375 * 26 = 21.75 dp, saturation 0.4 + 0.375 *
                // 0.465 ≈ 0.574.
                if (word.getWeight() > 0.1f) {

                    float textSize = 12f + (((word.getWeight() - minWeight) / diff) * 26f);
                    int hue = Math.round(((word.getWeight() - minWeight) / diff) * 64f + 56f);
                    // Saturation range: 0.40 - 0.865
                    float saturation = 0.4f + (((word.getWeight() - minWeight) / diff) * 0.465f);
                    float value = 0.984f;
                    // The int named hue is passed as HSVToColor's alpha argument, so heavier words
                    // are more opaque, from 56 up to 120 of 255 (80 in the 0.375 example). The hue
                    // itself stays at 39 degrees and the value at 0.984.
                    int textColor = Color.HSVToColor(hue, new float[]{39, saturation, value});

                    TextView textView = new TextView(getContext());
                    textView.setText(word.getWord());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                    textView.setTextColor(textColor);

                    // Each word gets one of three gravities at random, about a third each, so a
                    // row looks different each time it is bound.
                    double gravityRand = Math.random();
                    if(gravityRand > 0.67) {
                        textView.setGravity(Gravity.CENTER_VERTICAL);
                    }
                    else if(gravityRand > 0.33) {
                        textView.setGravity(Gravity.BOTTOM);
                    }
                    else {
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    }

                    layout.addView(textView);
                }
            }

            // The row's tag holds the end time of the slice it last showed. The one-second fade-in
            // runs for a new row, a changed slice or a position with no recorded slice, and is
            // skipped when the list rebinds the same slice.
            Double shownEndTime = (Double)layout.getTag();
            boolean animate = true;
            if(currentShownResults != null && currentShownResults.size() > position) {
                AsrResult.TimedTranscriptPart part = currentShownResults.get(position);
                if(part != null) {
                    animate = (shownEndTime == null || !shownEndTime.equals(part.getEndTime()));
                    layout.setTag(part.getEndTime());
                }
            }

            if(animate) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(layout, "alpha", 0f, 1f);
                animator.setDuration(1000);
                animator.start();
            }
        }

        return layout;
    }

    @Override
    public void clear() {
        super.clear();

        if(currentShownResults != null) {
            currentShownResults.clear();
        }
    }

    /**
     * Merges a fresh set of slices. If the slice list and the items are aligned, unfinished slices
     * are dropped and unseen ones appended; otherwise both are rebuilt. Observers are notified
     * only when something was added.
     */
    void update(List<AsrResult.TimedTranscriptPart> parts) {
        boolean updated = false;

        if(currentShownResults != null && currentShownResults.size() == getCount()) {
            // Remove any word clouds whose transcript part has no end time yet.
            for(int i = 0; i < getCount(); i++) {
                // A slice with no end time is still in progress, so its cloud is dropped and
                // rebuilt on each update. i steps back because removal shifts the next item into
                // index i.
                if(currentShownResults.get(i).getEndTime() == null) {
                    remove(getItem(i));
                    currentShownResults.remove(i);
                    i--;
                }
            }

            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(LOG_TAG, "update: ");
            }

            for (final AsrResult.TimedTranscriptPart part : parts) {

                boolean newPart = true;
                for(AsrResult.TimedTranscriptPart p : currentShownResults) {
                    // Matching is by end time only, so a finished slice already shown is never
                    // rebuilt. A slice with no end time never matches, so it is always appended.
                    if (p.getEndTime() != null && p.getEndTime().equals(part.getEndTime())) {
                        // Already displayed.
                        newPart = false;
                        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            android.util.Log.d(LOG_TAG, "    " + part.getEndTime() + " already added.");
                        }
                        break;
                    }
                }

                if (newPart) {
                    if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        android.util.Log.d(LOG_TAG, "    " + part.getEndTime() + ": '" + part.getTranscript()
                                + "'");
                    }

                    add(WordCloud.create(getContext(), AsrWord.fromText(part.getTranscript())));
                    currentShownResults.add(part);
                    updated = true;
                }
            }
        }
        else {
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(LOG_TAG, "update, all new results.");
            }

            // Reached on the first update or when the two lists are out of step; clear resets both
            // before they are rebuilt in the same order.
            clear();
            updated = true;

            currentShownResults = new ArrayList<>(parts.size());
            for (AsrResult.TimedTranscriptPart part : parts) {
                add(WordCloud.create(getContext(), AsrWord.fromText(part.getTranscript())));
                currentShownResults.add(part);
            }
        }

        if (updated) {
            notifyDataSetChanged();
        }
    }

}
