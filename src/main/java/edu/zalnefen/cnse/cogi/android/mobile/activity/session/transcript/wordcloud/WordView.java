/*
 * Wraps one word of a cloud in an inflated text view whose size and colour can be set before or
 * after the view exists. Values set before getView are stored and applied at inflation, and later
 * calls update the text view directly. highlight switches between white and the stored colour.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.wordcloud;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.wordcloud.WordCloud;

class WordView {

    private final WordCloud.Entry wordEntry;
    private final Context context;
    private FrameLayout view;
    private TextView textView;
    /**
     * Base colour, restored when a highlight ends.
     */
    private int textColor = Color.WHITE;
    private float textSize = 10f;

    WordView(Context context, WordCloud.Entry wordEntry) {
        this.context = context;
        this.wordEntry = wordEntry;
    }

    public View getView(ViewGroup rootView) {
        // Inflated once and cached, so repeated calls return the same view.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = (FrameLayout)inflater.inflate(
                    R.layout.word_view, rootView, false);

            textView = (TextView)view.findViewById(R.id.text_view);
            if (textView != null) {
                textView.setText(wordEntry.getWord());
                textView.setBackgroundResource(R.drawable.word_cloud_word_background);
            }
            // A random gravity per word varies where words sit inside their frames.
            double v = Math.random();
            if (v > .67) {
                textView.setGravity(Gravity.CENTER_VERTICAL);
            } else if (v > .33) {
                textView.setGravity(Gravity.BOTTOM);
            } else {
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            // Applies any size and colour set before inflation.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            textView.setTextColor(textColor);
        }

        return view;
    }

    void setTextColor(int textColor) {
        this.textColor = textColor;
        if (this.textView != null) {
            this.textView.setTextColor(textColor);
        }
    }

    void setTextSize(float textSize) {
        this.textSize = textSize;
        if (this.textView != null) {
            this.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    /**
     * Strict bounds in seconds: at 1500 ms a word spanning 1.2–1.8 s matches, but one ending
     * exactly at 1.5 s does not. A word without both times never matches.
     */
    boolean isForOffset(int timeOffset) {
        boolean ret = false;
        if (wordEntry.getStartTime() != null &&
            wordEntry.getEndTime() != null) {
            double seconds = (double)timeOffset / 1000.0;
            ret = seconds > wordEntry.getStartTime() &&
                    seconds < wordEntry.getEndTime();
        }
        return ret;
    }

    void highlight(boolean highlight) {
        if (this.textView != null) {
            if (highlight) {
                textView.setTextColor(Color.WHITE);
            } else {
                textView.setTextColor(textColor);
            }
        }
    }
}
