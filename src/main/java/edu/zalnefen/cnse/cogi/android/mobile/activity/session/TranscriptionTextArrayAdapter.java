/*
 * Feeds a ListView with two rows per audio note, a title row followed by a transcript row, from
 * its own audioNotes list instead of ArrayAdapter's storage. Row p belongs to note p/2; even rows
 * are titles and odd rows are text. Binding a text row registers one observer per note id, which
 * posts notifyDataSetChanged to the list when the note changes. It also measures the text and
 * caches its height per note id, which getViewHeightById returns, measuring on demand when needed.
 * onStop unregisters the observers.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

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

	/**
	 * Ordinals serve as view type ids: TITLE is 0 and TEXT is 1.
	 */
	private static enum ViewType {
		TITLE, TEXT
	}

	private final List<AudioNote> audioNotes = new ArrayList<AudioNote>();
	/**
	 * Keyed by note id, so each note gets at most one observer.
	 */
	private final SparseArray<Observer> observers = new SparseArray<Observer>();
	/**
	 * Measured transcript height per note id; a missing entry reads as 0.
	 */
	private final SparseIntArray idToHeightMap = new SparseIntArray();
	/**
	 * Used to post refreshes and as the parent when measuring a row on demand.
	 */
	private final ListView listView;

	/**
	 * Holder stored as the tag of text rows so reused views skip findViewById.
	 */
	private class ViewInfo {
		public TextView textView;
		public TextView cannotTranscribe;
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
		public synchronized void onChange(boolean selfChange, Note note) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onChange, " + note);
			}
			if (listView != null) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}
	}

	public TranscriptionTextArrayAdapter(Context context, List<AudioNote> audioNotes, ListView listView) {
		// All the add methods are overridden, so the superclass list stays empty and every lookup
		// goes through audioNotes.
		super(context, R.layout.adapter_transcription_title);
		// Runs before listView is set, which is fine because addAll does not touch it.
		addAll(audioNotes);
		this.listView = listView;
	}

	/**
	 * The owner calls this to stop change notifications; every observer stored in the map is
	 * unregistered.
	 */
	public void onStop() {
		for (int i = 0; i < observers.size(); i++) {
			Observer observer = observers.valueAt(i);
			observer.unregister(getContext());
		}
	}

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
	public void addAll(AudioNote... notes) {
		for (AudioNote audioNote : notes) {
			audioNotes.add(audioNote);
		}
	}

	@Override
	public void insert(AudioNote audioNote, int i) {
		// Insert, remove and sort throw, so the list only supports appending and clearing.
		throw new RuntimeException("not supported");
	}

	@Override
	public void remove(AudioNote audioNote) {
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
	public AudioNote getItem(int i) {
		// each note occupies two rows: a title and its text
		int desiredPosition = (i / 2);

		// Integer division maps rows 2k and 2k+1 to note k. For example, with 3 notes (6 rows)
		// rows 4 and 5 give note 2, while row 7 logs a warning with a stack trace and returns
		// null.
		if ((desiredPosition < audioNotes.size()) && (desiredPosition >= 0)) {
			return audioNotes.get(desiredPosition);
		}

		Log.w(LOG_TAG, "getItem(" + i + ") called, but there are only " + audioNotes.size() + " elements.", new
				IndexOutOfBoundsException());
		return null;
	}

	@Override
	public long getItemId(int i) {
		// ArrayAdapter's implementation returns the position, so the id is the row number.
		return super.getItemId(i);
	}

	@Override
	public int getCount() {
		// Two rows per note, so 3 notes give 6 rows.
		return audioNotes.size() * 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Even rows are titles and odd rows are text, e.g. row 5 is text.
		ViewType viewType = (position % 2 == 0) ? ViewType.TITLE : ViewType.TEXT;
		return viewType.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return ViewType.values().length;
	}

	@Override
	public int getPosition(AudioNote audioNote) {
		// Returns the index in the note list, not a row number; the note's title row is twice this
		// index.
		return audioNotes.indexOf(audioNote);
	}

	public int getPositionById(int audioNoteId) {
		for (int index = 0; index < audioNotes.size(); index++) {
			if (audioNotes.get(index).getId() == audioNoteId) {
				// Returns the text row, e.g. the note at index 2 gives row 5; an unknown id gives
				// -1.
				return (index * 2) + 1;
			}
		}

		return -1;
	}

	public int getViewHeightById(int audioNoteId) {
		// SparseIntArray returns 0 for a missing key, so 0 means not measured yet. Binding a new
		// text view through getView runs updateView, which stores the height; as a side effect
		// this also registers the note's observer.
		int height = idToHeightMap.get(audioNoteId);
		if (height == 0) {
			getView(getPositionById(audioNoteId), null, listView);
			height = idToHeightMap.get(audioNoteId);
		}
		return height;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Title rows have no holder. The list hands back a convertView of the same type, because
		// getViewTypeCount reports 2.
		if (getItemViewType(position) == ViewType.TITLE.ordinal()) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.adapter_transcription_title, parent, false);
			}
			TextView title = (TextView) view.findViewById(R.id.textView);
			title.setText(getItem(position).getFormattedTitle(getContext()));
		} else {
			ViewInfo viewInfo;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE
				);
				view = inflater.inflate(R.layout.adapter_transcription_text, parent, false);
				viewInfo = new ViewInfo();
				viewInfo.textView = (TextView) view.findViewById(R.id.textView);
				viewInfo.cannotTranscribe = (TextView) view.findViewById(R.id.cannot_transcribe);
				view.setTag(viewInfo);
			} else {
				viewInfo = (ViewInfo) view.getTag();
			}

			AudioNote audioNote = getItem(position);
			if (audioNote != null) {
				Observer observer = observers.get(audioNote.getId());
				// The observer is created and registered only the first time a note's text row is
				// bound.
				if (observer == null) {
					observer = new Observer(audioNote);
					observer.register(getContext());
					observers.put(audioNote.getId(), observer);
				}

				updateView(viewInfo, audioNote);
			}
		}

		return view;
	}

	private void updateView(ViewInfo viewInfo, AudioNote audioNote) {
		// Without a transcript, the text is hidden and the cannot-transcribe label is shown
		// instead.
		if (audioNote.hasTranscript(getContext())) {
			viewInfo.textView.setVisibility(View.VISIBLE);
			viewInfo.cannotTranscribe.setVisibility(View.GONE);
			String transcript = audioNote.getTranscriptText(getContext());
			if (transcript != null) {
				viewInfo.textView.setText(transcript);
			} else {
				viewInfo.textView.setText("");
			}
		} else {
			viewInfo.textView.setVisibility(View.GONE);
			viewInfo.cannotTranscribe.setVisibility(View.VISIBLE);
			viewInfo.textView.setText("");
		}

		// The available width is the screen width minus 50 pixels, e.g. 1080 gives 1030. AT_MOST
		// lets the text wrap within that width, and the UNSPECIFIED height lets it report its full
		// wrapped height.
		final int textLayoutWidthPixels = getContext().getResources().getDisplayMetrics().widthPixels - 50;

		// measure the text to remember its height for this note
		viewInfo.textView.measure(View.MeasureSpec.makeMeasureSpec(textLayoutWidthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int measuredHeight = viewInfo.textView.getMeasuredHeight();

		// Overwritten on every bind, so the cache follows the latest transcript text.
		idToHeightMap.put(audioNote.getId(), measuredHeight);
	}
}
