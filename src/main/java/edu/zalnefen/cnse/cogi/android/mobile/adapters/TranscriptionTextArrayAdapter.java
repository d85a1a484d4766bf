/*
 * Shows each audio note as two list rows, a title row at an even position and its transcript text
 * at the next odd position, and caches each transcript's measured height by note id. getView binds
 * rows and registers one change observer per note id; a change posts notifyDataSetChanged to the
 * ListView, and onStop unregisters all observers. getViewHeightById returns the cached height,
 * measuring offscreen through getView when none is cached. Notes are kept in this class's own
 * list, not in ArrayAdapter's storage, so adding notes does not notify the list.
 */
package edu.zalnefen.cnse.cogi.android.mobile.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class TranscriptionTextArrayAdapter extends ArrayAdapter<AudioNote> {
  public static final String LOG_TAG = "TranscripTxtArryAdptr";

  private enum ViewType {
    TITLE, TEXT
  }

  /**
   * Rows 2k and 2k + 1 both belong to the note at index k.
   */
  private final List<AudioNote> audioNotes = new ArrayList<AudioNote>();
  /**
   * Observers keyed by note id, at most one per id; onStop empties it.
   */
  private final SparseArray<Observer> observers = new SparseArray<Observer>();
  /**
   * Last measured transcript height per note id; a missing key reads as 0, which means not yet
   * measured.
   */
  private final SparseIntArray idToHeightMap = new SparseIntArray();
  private final ListView listView;

  public TranscriptionTextArrayAdapter(Context context, List<AudioNote> audioNotes, ListView listView) {
    super(context, R.layout.adapter_transcription_title);
    addAll(audioNotes);
    this.listView = listView;
  }

  /**
   * After this runs, rows bound later register fresh observers, because the map is empty.
   */
  public void onStop() {
    for (int i = 0; i < observers.size(); i++) {
      Observer observer = observers.valueAt(i);
      observer.unregister(getContext());
    }
    observers.clear();
  }

  @Override
  public int getCount() {
    // Two rows per note, e.g. 3 notes give 6 rows.
    return audioNotes.size() * 2;
  }

  @Override
  public AudioNote getItem(int position) {
    // Both rows of a note map to it: positions 4 and 5 return the note at index 2.
    return audioNotes.get(position / 2);
  }

  @Override
  public int getPosition(AudioNote item) {
    // Returns the note's index in the note list, not a row position; the note's title row is twice
    // this index.
    return audioNotes.indexOf(item);
  }

  /**
   * The add methods append to the own list and do not call notifyDataSetChanged, so the list is
   * not told of the change here.
   */
  @Override
  public void add(AudioNote audioNote) {
    audioNotes.add(audioNote);
  }

  @Override
  public void addAll(Collection<? extends AudioNote> collection) {
    for (AudioNote audioNote : collection) {
      audioNotes.add(audioNote);
    }
  }

  @Override
  public void addAll(AudioNote ... items) {
    for (AudioNote audioNote : items) {
      audioNotes.add(audioNote);
    }
  }

  /**
   * Insertion, removal and sorting are refused with a RuntimeException.
   */
  @Override
  public void insert(AudioNote audioNote, int index) {
    throw new RuntimeException("not supported");
  }

  @Override
  public void remove(AudioNote object) {
    throw new RuntimeException("not supported");
  }

  @Override
  public void clear() {
    audioNotes.clear();
  }

  @Override
  public void sort(Comparator<? super AudioNote> comparator) {
    throw new RuntimeException("not supported");
  }

  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public int getItemViewType(int position) {
    ViewType viewType = ViewType.TEXT;
    if (position % 2 == 0) {
      viewType = ViewType.TITLE;
    }
    return viewType.ordinal();
  }

  @Override
  public int getViewTypeCount() {
    return ViewType.values().length;
  }

  /**
   * Linear search that returns the text row of the note with that id, e.g. index 2 gives row 5, or
   * -1 when no note matches.
   */
  public int getPositionById(int audioNoteId) {
    int result = -1;
    for (int i = 0; i < audioNotes.size(); i++) {
      AudioNote item = audioNotes.get(i);
      if (item.getId() == audioNoteId) {
        result = i * 2 + 1;
        break;
      }
    }
    return result;
  }

  /**
   * A cached height of 0 reads as not cached, so a text that measures 0 is measured again on every
   * call. The measuring getView call inflates a new text row with listView as parent and also
   * registers the note's observer, so the id should belong to a note in this adapter.
   */
  public int getViewHeightById(int audioNoteId) {
    int result = idToHeightMap.get(audioNoteId);
    if (result == 0) {
      // calculate height
      getView(getPositionById(audioNoteId), null, listView);
      // get it from map
      result = idToHeightMap.get(audioNoteId);
    }
    return result;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // Even positions are titles; the two view types keep each convertView to its matching layout.
    if (getItemViewType(position) == ViewType.TITLE.ordinal()) {
      if (view == null) {
        LayoutInflater r_inflater =
          (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = r_inflater.inflate(R.layout.adapter_transcription_title, parent, false);
      }
      TextView textView = (TextView) view.findViewById(R.id.textView);
      textView.setText(getItem(position).getTitle());
    } else {
      ViewInfo viewInfo;
      if (view == null) {
        LayoutInflater r_inflater =
          (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = r_inflater.inflate(R.layout.adapter_transcription_text, parent, false);
        viewInfo = new ViewInfo();
        viewInfo.textView = (TextView) view.findViewById(R.id.textView);
        viewInfo.cannotTranscribe = (TextView) view.findViewById(R.id.cannot_transcribe);
        view.setTag(viewInfo);
      } else {
        viewInfo = (ViewInfo) view.getTag();
      }

      AudioNote audioNote = getItem(position);
      Observer observer = observers.get(audioNote.getId());
      // One observer per note id, reused across rebinds of the row until onStop.
      if (observer == null) {
        observer = new Observer(audioNote);
        observer.register(getContext());
        observers.put(audioNote.getId(), observer);
      }

      updateView(viewInfo, audioNote);
    }
    return view;
  }

  private void updateView(ViewInfo viewInfo, AudioNote audioNote) {
    if (audioNote.hasTranscript(getContext())) {
      viewInfo.textView.setVisibility(View.VISIBLE);
      viewInfo.cannotTranscribe.setVisibility(View.GONE);
      String text = audioNote.getTranscriptText(getContext());
      if (text != null) {
        viewInfo.textView.setText(text);
      } else {
        viewInfo.textView.setText("");
      }
    } else {
      viewInfo.textView.setVisibility(View.GONE);
      viewInfo.cannotTranscribe.setVisibility(View.VISIBLE);
      viewInfo.textView.setText("");
    }
    // Measures against the display width minus 50 pixels as an upper bound, with unlimited height,
    // so the cached height follows the wrapped text; measuring still runs when the text view is
    // GONE.
    int textLayoutWidthPixels =  getContext().getResources().getDisplayMetrics().widthPixels - 50;
    viewInfo.textView.measure(
      View.MeasureSpec.makeMeasureSpec(textLayoutWidthPixels, View.MeasureSpec.AT_MOST),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    );
    int height = viewInfo.textView.getMeasuredHeight();
    idToHeightMap.put(audioNote.getId(), height);
  }

  private class Observer extends Note.Observer {
    private final Note note;

    public Observer(Note note) {
      this.note = note;
    }

    public void register(Context context) {
      note.registerObserver(context, this);
    }

    public void unregister(Context context) {
      note.unregisterObserver(context, this);
    }

    @Override
    synchronized public void onChange(boolean selfChange, Note note) {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "onChange, " + note);
      }
      // Posting to the ListView runs notifyDataSetChanged on the thread that handles the
      // ListView's messages, whatever thread onChange is called on. With no ListView, changes are
      // ignored.
      if (listView != null) {
        listView.post(new Runnable() {
          @Override
          public void run() {
            TranscriptionTextArrayAdapter.this.notifyDataSetChanged();
          }
        });
      }
    }
  }

  private class ViewInfo {
    public TextView textView;
    public TextView cannotTranscribe;
  }
}
