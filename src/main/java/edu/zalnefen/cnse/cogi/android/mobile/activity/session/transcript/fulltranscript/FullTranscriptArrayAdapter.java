/*
 * Backs a ListView with two rows per audio note: even positions show the note's formatted title,
 * and odd positions show its transcript text, or the ASR best transcript, or a "cannot transcribe"
 * label. Notes live in a private list, not ArrayAdapter's own storage, so count, lookup and the
 * add methods are overridden to use it, while insert and remove throw. Binding a text row measures
 * its text against the screen width and caches the height per note id. getViewHeightById reads
 * that cache and, on a miss, builds a detached text row to fill it, so callers can compute scroll
 * offsets for notes not yet on screen.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.fulltranscript;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.AudioNoteTranscript;
import edu.zalnefen.cnse.cogi.android.mobile.asr.AsrResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class FullTranscriptArrayAdapter
    extends ArrayAdapter<AudioNoteTranscript>
{
    public static final String LOG_TAG = "TranscripTxtArryAdptr";

    private enum ViewType
    {
        TITLE, TEXT
    }

    /**
     * Holder stored as the text row's tag, so a recycled row reuses its TextViews instead of
     * looking them up again.
     */
    private class ViewInfo
    {
        TextView textView;
        TextView cannotTranscribe;

        private void updateView(AudioNoteTranscript audioNote)
        {
            // With neither a transcript nor an ASR result, the text view is hidden and cleared and
            // the label is shown.
            if (!audioNote.hasTranscript() && !audioNote.hasAsr()) {
                textView.setVisibility(View.GONE);
                cannotTranscribe.setVisibility(View.VISIBLE);
                textView.setText("");
            } else {
                textView.setVisibility(View.VISIBLE);
                cannotTranscribe.setVisibility(View.GONE);

                // When both exist, the transcript wins over the ASR result.
                if (audioNote.hasTranscript()) {
                    String text = audioNote.getTranscriptText();
                    if (text != null) {
                        textView.setText(text);
                    } else {
                        textView.setText("");
                    }
                } else {
                    AsrResult asr = audioNote.getAsr();
                    if (asr != null) {
                        textView.setText(asr.getBestTranscript());
                    } else {
                        textView.setText("");
                    }
                }
            }

            Context c = getContext();
            DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
            // Width may be at most the screen width less 50 pixels, and height is unbounded, so
            // the measured height is that of the wrapped text; a 1080-pixel screen gives a
            // 1030-pixel limit.
            int maxWidth = displayMetrics.widthPixels - 50;
            textView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = textView.getMeasuredHeight();

            // Every bind overwrites the cached height for this note id.
            idToHeightMap.put(audioNote.getId(), height);

        }

    }

    /**
     * The real backing store; ArrayAdapter's internal list stays empty because every add path is
     * overridden to write here.
     */
    private final List<AudioNoteTranscript> audioNotes = new ArrayList<>();
    /**
     * Note id to measured text-row height in pixels; 0 means not yet measured.
     */
    private final SparseIntArray idToHeightMap = new SparseIntArray();
    private final ListView listView;

    FullTranscriptArrayAdapter(Context context, List<AudioNoteTranscript> audioNotes,
            ListView listView)
    {
        // No list is handed to the superclass; the addAll call below goes to the override and
        // fills audioNotes.
        super(context, R.layout.adapter_transcription_title);
        addAll(audioNotes);
        this.listView = listView;
    }

    @Override
    public int getCount()
    {
        /* Each note has a title row followed by a text row */
        int sz = audioNotes.size();
        // Three notes give six rows: title, text, title, text, title, text.
        return sz * 2;
    }

    @Override
    public AudioNoteTranscript getItem(int pos)
    {
        // Both rows of a note map to the same note, so positions 4 and 5 both give index 2.
        int index = pos / 2;
        if (index >= audioNotes.size() || index < 0) {
            Log.w(LOG_TAG, "getItem(" + pos + ") called, but there are only " + audioNotes.size()
                    + " elements.", new IndexOutOfBoundsException());
            return null;
        }

        return audioNotes.get(index);
    }

    @Override
    public int getPosition(AudioNoteTranscript audioNote)
    {
        // Returns the note's index in the list, which is half its title row's position, not a row
        // position.
        return audioNotes.indexOf(audioNote);
    }

    @Override
    public void add(AudioNoteTranscript audioNote)
    {
        audioNotes.add(audioNote);
    }

    @Override
    public void addAll(Collection<? extends AudioNoteTranscript> collection)
    {
        for (AudioNoteTranscript ab : collection) {
            audioNotes.add(ab);
        }
    }

    @Override
    public void addAll(AudioNoteTranscript... items)
    {
        Collections.addAll(audioNotes, items);
    }

    @Override
    public void insert(AudioNoteTranscript object, int index)
    {
        // Only appending and clearing are supported; insert and remove throw.
        throw new RuntimeException("not supported");
    }

    @Override
    public void remove(AudioNoteTranscript object)
    {
        throw new RuntimeException("not supported");
    }

    @Override
    public void clear()
    {
        audioNotes.clear();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Ordinals 0 and 1 stay within the two types reported by getViewTypeCount.
        return (position % 2 == 0 ? ViewType.TITLE : ViewType.TEXT).ordinal();
    }

    @Override
    public int getViewTypeCount()
    {
        return ViewType.values().length;
    }

    /**
     * Linear scan that returns the note's text row, i * 2 + 1, so the note at index 2 gives row 5;
     * it returns -1 when no note has the id.
     */
    int getPositionById(int id)
    {
        for (int i = 0; i < audioNotes.size(); i++) {
            AudioNoteTranscript a = audioNotes.get(i);

            if (a.getId() == id) {
                return i * 2 + 1;
            }
        }
        return -1;
    }

    int getViewHeightById(int id)
    {
        // A stored height of 0 counts as unmeasured, so it is measured again on every call.
        int i = idToHeightMap.get(id, 0);
        if (i == 0) {
            /* Building the text view measures it and records its height */
            int position = getPositionById(id);
            // The row built here is thrown away and only serves to make updateView record the
            // height.
            getView(position, null, listView);
            i = idToHeightMap.get(id, 0);
        }
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AudioNoteTranscript audioNote = getItem(position);

        if (getItemViewType(position) == ViewType.TITLE.ordinal()) {
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.adapter_transcription_title, parent, false);
            }

            TextView text = (TextView)convertView.findViewById(R.id.textView);
            // A missing item gets an empty title, not an exception.
            if (audioNote != null) {
                text.setText(audioNote.getFormattedTitle());
            } else {
                text.setText("");
            }
        } else {
            ViewInfo viewInfo;

            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.adapter_transcription_text, parent, false);
                viewInfo = new ViewInfo();
                viewInfo.textView = (TextView)convertView.findViewById(R.id.textView);
                viewInfo.cannotTranscribe =
                        (TextView)convertView.findViewById(R.id.cannot_transcribe);
                // The tag lets later calls with this convertView reuse the holder.
                convertView.setTag(viewInfo);
            } else {
                viewInfo = (ViewInfo)convertView.getTag();
            }
            if (audioNote != null) {
                viewInfo.updateView(audioNote);
            }

        }

        return convertView;
    }

}
