/*
 * Shows details for one session passed in the intent: its title, id and creator, a list of its
 * calls and a list of its audio notes. onCreate reads the session and finds the views, and it
 * closes the screen when no session came. onResume rebuilds both list adapters from the session's
 * current data on every resume. Each row adapter reuses recycled views through a small holder
 * stored as the view's tag. Call rows query a content provider for the notes linked to the call
 * and show them in a nested list with its own adapter, while audio note rows look up the note's
 * first conversation record.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;

import java.util.Date;
import java.util.List;

public class SessionDetailsActivity extends CogiActivity {
	public static final String LOG_TAG = "SessionDetailsActivity";
	/**
	 * Null when the intent lacks the session extra; onResume then skips all work, so callList and
	 * audioNoteList are only touched once they have been found.
	 */
	private Session session;

	private ListView callList;
	private ListView audioNoteList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_details);
		Intent intent = getIntent();
		// The session travels as a Parcelable under this key, so callers must store it under the
		// same string.
		if (intent != null
				&& intent.hasExtra("com.cogi.activity.session.extra.session")) {
			session = intent.getParcelableExtra("com.cogi.activity.session.extra.session");
		}

		if (session != null) {
			TextView titleView = (TextView)findViewById(R.id.title);
			titleView.setText(session.getTitle(this));
			
			TextView idView = (TextView)findViewById(R.id.session_id);
			idView.setText(Integer.toString(session.getId()));
			
			TextView creatorView = (TextView)findViewById(R.id.creator);
			creatorView.setText(session.getCreator());

			callList = (ListView)findViewById(R.id.call_list);
			audioNoteList = (ListView)findViewById(R.id.audio_note_conversation_list);
		} else {
			Log.w(LOG_TAG, "No session provided.");
			// Without a session there is nothing to show, so the screen closes itself.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (session != null) {
			// New adapters are built on each resume, so calls or notes added while the screen was
			// away appear when it returns.
			List<Call> calls = session.getCalls(this);
			CallAdapter adapter = new CallAdapter(this);
			for (Call call : calls) {
				adapter.add(call);
			}
			callList.setAdapter(adapter);

			// Only audio notes are requested, which is what the cast to AudioNote below relies on.
			List<Note> notes = session.getNotes(this, new Note.Type[] { Note.Type.AUDIO });
			AudioNoteAdapter noteAdapter = new AudioNoteAdapter(this);
			for (Note note : notes) {
				noteAdapter.add((AudioNote) note);
			}
			audioNoteList.setAdapter(noteAdapter);
		}
	}

	public static class AudioNoteAdapter extends ArrayAdapter<AudioNote> {
		/**
		 * getView inflates its own row layout, so the layout passed here is not what the list rows
		 * show.
		 */
		public AudioNoteAdapter(Context context) {
			super(context, R.layout.text_view);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewInfo info;
			// A null convertView means there is no recycled row, so one is inflated and its child
			// views are cached in a ViewInfo tag; otherwise the cached holder is reused, saving
			// findViewById calls while scrolling.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.adapter_audio_note_details, parent, false);

				info = new ViewInfo();
				info.id = (TextView)v.findViewById(R.id.note_id);
				info.title = (TextView)v.findViewById(R.id.note_title);
				info.time = (TextView)v.findViewById(R.id.note_time);
				info.transcriptionStats = v.findViewById(R.id.transcription_stats);
				info.convId = (TextView)v.findViewById(R.id.audio_note_conversation_id);
				info.convStatus = (TextView)v.findViewById(R.id.conv_status);
				info.convConversationId = (TextView)v.findViewById(R.id.conv_conversation_id);
				info.convHighlightId = (TextView)v.findViewById(R.id.conv_highlight_id);
				info.convChunks = (TextView)v.findViewById(R.id.conv_chunks);
				info.syncTime = (TextView)v.findViewById(R.id.sync_time);
				info.transcriptRequestTime = (TextView)v.findViewById(R.id.transcript_request_time);
				info.transcriptUploadedTime = (TextView)v.findViewById(R.id.transcript_uploaded_time);
				
				v.setTag(info);
			} else {
				info = (ViewInfo)v.getTag();
			}

			Note note = (Note)getItem(position);
			if (note != null) {
				info.id.setText(Integer.toString(note.getId()));
				info.title.setText(note.getTitle());
				// Times are epoch milliseconds printed with Date.toString, so a time of 0 prints
				// as the epoch in the device's time zone.
				info.time.setText(new Date(note.getStartTime()).toString());
				info.transcriptUploadedTime.setText(
						new Date(note.getTranscriptUploadedTime()).toString());
				info.transcriptRequestTime.setText(
						new Date(note.getTranscriptRequestTime()).toString());

				// This lookup runs each time getView binds a row, including when a recycled row is
				// rebound during scrolling.
				List<AudioNoteConversation> convs =
						AudioNoteConversation.getForNote(getContext(), note.getId());
				// Only the first conversation is shown; with none, the whole stats block is hidden
				// so a recycled row does not keep the previous note's values.
				if (convs.size() > 0) {
					info.transcriptionStats.setVisibility(View.VISIBLE);
					AudioNoteConversation conv = convs.get(0);
					info.convId.setText(Long.toString(conv.getId()));
					info.convStatus.setText(conv.getSyncStatus().toString());
					info.syncTime.setText(new Date(conv.getLastSyncTime()).toString());
					info.convConversationId.setText(conv.getConversationId());
					info.convHighlightId.setText(conv.getHighlightId());
					// Chunks are loaded here only to count them.
					List<AudioNoteConversation.Chunk> chunks = conv.getChunks(getContext());
					info.convChunks.setText(Integer.toString(chunks.size()));
				} else {
					info.transcriptionStats.setVisibility(View.GONE);
				}
			}
			return v;
		}

		/**
		 * Holds the child views of one row so they are found once per inflated view.
		 */
		public static class ViewInfo {
			public TextView id;
			public TextView title;
			public TextView time;
			public View transcriptionStats;
			public TextView convId;
			public TextView convStatus;
			public TextView syncTime;
			public TextView convConversationId;
			public TextView convHighlightId;
			public TextView convChunks;
			public TextView transcriptRequestTime;
			public TextView transcriptUploadedTime;
		}
	}

	/**
	 * Adapter for displaying the calls of a session.
	 */
	public static class CallAdapter extends ArrayAdapter<Call> {
		public CallAdapter(Context context) {
			super(context, R.layout.text_view);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewInfo info;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.adapter_call_details, parent, false);

				info = new ViewInfo();
				info.fromNumber = (TextView)v.findViewById(R.id.from_number);
				info.toNumber = (TextView)v.findViewById(R.id.to_number);
				info.startTime = (TextView)v.findViewById(R.id.start_time);
				info.endTime = (TextView)v.findViewById(R.id.end_time);
				info.conversationId = (TextView)v.findViewById(R.id.conversation_id);
				info.callSessionId = (TextView)v.findViewById(R.id.call_session_id);
				info.syncState = (TextView)v.findViewById(R.id.sync_state);
				info.noteList = (ListView) v.findViewById(R.id.note_list);
				v.setTag(info);
			} else {
				info = (ViewInfo)v.getTag();
			}

			Call call = getItem(position);
			// Null fields become empty strings, so a recycled row never keeps the text of the call
			// it showed before.
			info.fromNumber.setText(call.getFromNumber() != null ? call.getFromNumber() : "");
			info.toNumber.setText(call.getToNumber() != null ? call.getToNumber() : "");
			info.startTime.setText(new Date(call.getDeviceTime()).toString());
			info.endTime.setText(new Date(call.getDeviceEndTime()).toString());
			info.conversationId.setText(call.getConversationId() != null ?
					call.getConversationId() : "");
			info.callSessionId.setText(call.getCallServerSessionId() != null ?
					call.getCallServerSessionId() : "");
			info.syncState.setText(call.getSyncState().toString());

			ContentResolver resolver = getContext().getContentResolver();
			// Asks the provider for the notes under the call URI's notes path, filtered to this
			// call's id; the four columns come back in projection order, which the index-based
			// reads below follow.
			Cursor c = resolver.query(CogiContract.Call.URI.buildUpon().appendPath("notes").build(),
					new String[] { "noteId",
							"highlightId",
							"transcriptState",
							"shouldOrder" },
					"callId=?",
					new String[] { Integer.toString(call.getId()) },
					null);
			// The cursor is closed in finally, even if filling the adapter throws.
			try {
				// A fresh nested adapter is built each time the row is bound, so the inner list
				// always matches the call now shown.
				NoteInCallAdapter adapter = new NoteInCallAdapter(getContext());
				while (c.moveToNext()) {
					NoteInCall nic = new NoteInCall();
					nic.noteId = c.getString(0);
					nic.highlighId = c.getString(1);
					nic.transcriptionState = c.getString(2);
					nic.shouldOrder = c.getString(3);
					adapter.add(nic);
				}
				info.noteList.setAdapter(adapter);
			} finally {
				if (c != null) {
					c.close();
				}
			}

			return v;
		}
		
		public static class ViewInfo {
			public TextView fromNumber;
			public TextView toNumber;
			public TextView startTime;
			public TextView endTime;
			public TextView conversationId;
			public TextView callSessionId;
			public TextView syncState;
			public ListView noteList;
		}

		/**
		 * One row of the note query, kept as the strings the cursor returned.
		 */
		public static class NoteInCall {
			public String noteId;
			public String highlighId;
			public String transcriptionState;
			public String shouldOrder;
		}

		/**
		 * Adapter for the nested list inside each call row, also reusing rows through its own
		 * holder.
		 */
		public static class NoteInCallAdapter extends ArrayAdapter<NoteInCall> {
			public NoteInCallAdapter(Context context) {
				super(context, R.layout.text_view);
			}
			
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				ViewInfo info;

				if (v == null) {
					LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.adapter_note_in_call, parent, false);

					info = new ViewInfo();
					info.noteId = (TextView)v.findViewById(R.id.note_id);
					info.highlightId = (TextView)v.findViewById(R.id.highlight_id);
					info.transcriptionState = (TextView)v.findViewById(R.id.transcription_state);
					info.shouldOrder  = (TextView)v.findViewById(R.id.should_order);
					v.setTag(info);
				} else {
					info = (ViewInfo)v.getTag();
				}

				// Fields are set straight from the query strings; setText treats a null column as
				// empty text.
				NoteInCall nic = getItem(position);
				info.noteId.setText(nic.noteId);
				info.highlightId.setText(nic.highlighId);
				info.transcriptionState.setText(nic.transcriptionState);
				info.shouldOrder.setText(nic.shouldOrder);
				return v;
			}

			public static class ViewInfo {
				public TextView noteId;
				public TextView highlightId;
				public TextView transcriptionState;
				public TextView shouldOrder;
			}
		}
	}
}
