/*
 * A list row that shows one audio note's formatted title above that note's word clouds. It reuses
 * a recycled view when it is given one, and inflates the title layout otherwise.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.wordcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;

class TitleItem extends WordCloudAdapterItem {

    static final int VIEW_TYPE = 0;

    private final String title;

    TitleItem(AudioNote audioNote, String title) {
        super(audioNote);
        this.title = title;
    }

    @Override
    int getViewType() {
        return VIEW_TYPE;
    }

    @Override
    View getView(Context context, View oldView, ViewGroup parent) {
        TextView textView = null;
        if (oldView == null) {
            LayoutInflater inflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot false, the ListView adds the inflated row itself.
            oldView = inflater.inflate(R.layout.adapter_transcription_title, parent, false);
        }

        textView = (TextView)oldView.findViewById(R.id.textView);
        textView.setText(title);

        return oldView;
    }

    @Override
    int getScrollOffset(int timeOffset) {
        // A title covers no time span, so scrolling to it always lands at its top.
        return 0;
    }
}
