/*
 * Base for the adapter's rows: each belongs to one audio note, reports its view type, builds its
 * view, and converts a time offset into a pixel depth within itself.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.wordcloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;

abstract class WordCloudAdapterItem {

    protected final AudioNote note;

    WordCloudAdapterItem(AudioNote note) {
        this.note = note;
    }

    int getNoteId() {
        return note.getId();
    }
    
    abstract int getViewType();

    abstract View getView(Context context, View oldView, ViewGroup parent);

    abstract int getScrollOffset(int timeOffset);

}
