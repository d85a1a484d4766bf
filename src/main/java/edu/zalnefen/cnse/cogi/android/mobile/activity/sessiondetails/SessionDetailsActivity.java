/*
 * Shows a detail screen for one Session taken from the launching Intent. onCreate fills the
 * session's own fields once, and onResume rebuilds three lists of calls, audio notes and image
 * notes. Each list uses an ArrayAdapter subclass only as a row factory: items are added, getView
 * is called once per position with a null convertView, and each returned view is appended to a
 * plain LinearLayout. Each call row also queries the content provider for that call's notes and
 * nests a NoteInCallAdapter, which loads every AudioNote by id to show transcript and audio
 * attachment state. onResume relies on onCreate having set session and the three containers.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.sessiondetails;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;

import java.util.Date;
import java.util.List;

public class SessionDetailsActivity extends CogiActivity {
	public final static String LOG_TAG = "SessionDetailsActivity";
	
	/**
	 * Row containers filled in onResume; they are assigned only when a session was found, so
	 * onResume's session null check also keeps them from being used unset.
	 */
	private LinearLayout callList;
	private LinearLayout audioNoteList;
	private LinearLayout imageNoteList;
	
	/**
	 * Null when the Intent lacks the extra; that case finishes the activity and makes onResume
	 * skip all list building.
	 */
	private Session session;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_session_details);
		
		Intent intent = getIntent();
		// The null check on the Intent comes first; hasExtra then keeps session null unless the
		// key is present.
		if (intent != null && intent.hasExtra("com.cogi.activity.session.extra.session")) {
			session = intent.getParcelableExtra("com.cogi.activity.session.extra.session");
		}
		
		if (session != null) {
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(session.getTitle(this));
			
			TextView sessionId = (TextView)findViewById(R.id.session_id);
			sessionId.setText(Integer.toString(session.getId()));
			
			TextView creator = (TextView)findViewById(R.id.creator);
			creator.setText(session.getCreator());
			
			TextView uuid = (TextView)findViewById(R.id.uuid);
			uuid.setText(session.getUuid());
			
			TextView versionCode = (TextView)findViewById(R.id.version_code);
			versionCode.setText(session.getVersionCode());
			
			TextView lastVersionCode = (TextView)findViewById(R.id.last_version_code);
			lastVersionCode.setText(session.getLastVersionCode());
			
			TextView versionTime = (TextView)findViewById(R.id.version_time);
			// Session version time is treated as epoch milliseconds and printed with Date.toString
			// in the device's default time zone.
			versionTime.setText(new Date(session.getVersionTime()).toString());
			
			TextView syncState = (TextView)findViewById(R.id.sync_state);
			syncState.setText(session.getSyncState().toString());
			
			TextView deleted = (TextView)findViewById(R.id.is_deleted);
			deleted.setText(session.isDeleted() ? "yes" : "no");
			
			callList = (LinearLayout)findViewById(R.id.call_list);
			audioNoteList = (LinearLayout)findViewById(R.id.audio_note_conversation_list);
			imageNoteList = (LinearLayout)findViewById(R.id.image_note_list);
		} else {
			Log.w(LOG_TAG, "No session provided.");
			// session stays null here, which is what makes onResume skip its work while the
			// activity finishes.
			finish();
		}
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		
		if (session != null) {
			// onResume runs each time the screen returns to the foreground, so old rows are
			// removed first; without this every resume would append a second copy of each list.
			callList.removeAllViews();
			audioNoteList.removeAllViews();
			imageNoteList.removeAllViews();
			
			List<Call> calls = session.getCalls(this);
			// A new adapter per resume holds this pass's calls; it only produces views and is
			// never attached to a list widget.
			CallAdapter callAdapter = new CallAdapter(this);
			
			for (Call call : calls) {
				callAdapter.add(call);
			}
			
			for (int i = 0; i < callAdapter.getCount(); i++) {
				// A null convertView forces a fresh inflate for every row; passing callList as
				// parent supplies layout params while inflate does not attach, so addView does the
				// attaching.
				View v = callAdapter.getView(i, null, callList);
				callList.addView(v);
			}
			
			// Notes are filtered to AUDIO, and each element is then cast to AudioNote; a note of
			// any other class in this list would throw ClassCastException.
			List<Note> audioNotes = (List<Note>) session.getNotes(this, new Note.Type[] { Note.Type.AUDIO });
			AudioNoteAdapter audioNoteAdapter = new AudioNoteAdapter(this);
			
			for (Note note : audioNotes) {
				audioNoteAdapter.add((AudioNote)note);
			}
			
			for (int i = 0; i < audioNoteAdapter.getCount(); i++) {
				View v = audioNoteAdapter.getView(i, null, audioNoteList);
				audioNoteList.addView(v);
			}
			
			// Same pattern as the audio list, with each IMAGE note cast to ImageNote before it is
			// added.
			List<Note> imageNotes = (List<Note>) session.getNotes(this, new Note.Type[] { Note.Type.IMAGE });
			ImageNoteAdapter imageNoteAdapter = new ImageNoteAdapter(this);
			
			for (Note note : imageNotes) {
				imageNoteAdapter.add((ImageNote)note);
			}
			
			for (int i = 0; i < imageNoteAdapter.getCount(); i++) {
				View v = imageNoteAdapter.getView(i, null, imageNoteList);
				imageNoteList.addView(v);
			}
		}
	}
	
	/**
	 * Builds one detail row per Call, including a nested list of that call's notes. The layout
	 * passed to super is used only by ArrayAdapter's own view creation, which this getView
	 * replaces.
	 */
	public static class CallAdapter extends ArrayAdapter<Call> {
		
		public CallAdapter (Context context) {
			super(context, R.layout.text_view);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewInfo viewInfo;
			View v = convertView;
			
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				v = inflater.inflate(R.layout.adapter_call_details, parent, false);
				
				viewInfo = new ViewInfo();
				viewInfo.fromNumber = (TextView) v.findViewById(R.id.from_number);
				viewInfo.toNumber = (TextView) v.findViewById(R.id.to_number);
				viewInfo.startTime = (TextView) v.findViewById(R.id.start_time);
				viewInfo.endTime = (TextView) v.findViewById(R.id.end_time);
				viewInfo.conversationId = (TextView) v.findViewById(R.id.conversation_id);
				viewInfo.callSessionId = (TextView) v.findViewById(R.id.call_session_id);
				viewInfo.syncState = (TextView) v.findViewById(R.id.sync_state);
				viewInfo.noteList = (LinearLayout) v.findViewById(R.id.note_list);
				
				// The holder is stored in the tag so a reused convertView can skip the
				// findViewById lookups in the else branch.
				v.setTag(viewInfo);
			} else {
				viewInfo = (ViewInfo) v.getTag();
			}
			Call item = getItem(position);
			
			// Missing numbers and ids are shown as empty strings rather than passed through as
			// null.
			viewInfo.fromNumber.setText(item.getFromNumber() != null ? item.getFromNumber() : "");
			viewInfo.toNumber.setText(item.getToNumber() != null ? item.getToNumber() : "");
			viewInfo.startTime.setText(new Date(item.getDeviceTime()).toString());
			viewInfo.endTime.setText(new Date(item.getDeviceEndTime()).toString());
			viewInfo.conversationId.setText(item.getConversationId() != null ? item.getConversationId(): "");
			viewInfo.callSessionId.setText(item.getCallServerSessionId() != null ? item.getCallServerSessionId() : "");
			viewInfo.syncState.setText(item.getSyncState().toString());
			
			// Queries the Call URI with a "notes" path segment, selecting four columns for rows
			// whose callId matches this call; for a call with id 7 the selection argument is "7".
			Cursor noteCursor = getContext().getContentResolver().query(CogiContract.Call.URI.buildUpon().appendPath("notes").build(),
						new String[] {
							"noteId",
							"highlightId",
							"transcriptState",
							"shouldOrder"
						},
						"callId=?",
						new String[] { Integer.toString(item.getId()) },
						null);
			
			try {
				NoteInCallAdapter noteList = new NoteInCallAdapter(getContext());
				// Columns are read by index in projection order: 0 noteId, 1 highlightId, 2
				// transcriptState, 3 shouldOrder. Reordering the projection requires reordering
				// these reads.
				while (noteCursor.moveToNext()) {
					NoteInCall call = new NoteInCall();
					call.noteId = noteCursor.getString(0);
					call.highlighId = noteCursor.getString(1);
					call.transcriptionState = noteCursor.getString(2);
					call.shouldOrder = noteCursor.getString(3);
					noteList.add(call);
				}
				
				for (int i = 0; i < noteList.getCount(); i++) {
					// Note rows go into this call row's own note_list container, not into the
					// activity's lists.
					viewInfo.noteList.addView(noteList.getView(i, null, viewInfo.noteList));
				}
			} finally {
				// The finally block closes the cursor even if building the note rows throws.
				if (noteCursor != null) {
					noteCursor.close();
				}
			}
			
			return v;
		}
		
		/**
		 * Holder for a call row's views, kept in the row's tag.
		 */
		public static class ViewInfo {
			public TextView fromNumber;
			public TextView toNumber;
			public TextView startTime;
			public TextView endTime;
			public TextView conversationId;
			public TextView callSessionId;
			public TextView syncState;
			public LinearLayout noteList;
		}
		
		/**
		 * One row of the call-notes query, with every column kept as a raw string.
		 */
		public static class NoteInCall {
			public String noteId;
			public String highlighId;
			public String transcriptionState;
			public String shouldOrder;
		}
		
		/**
		 * Builds one row per NoteInCall, combining the query's columns with data loaded from the
		 * matching AudioNote.
		 */
		public static class NoteInCallAdapter extends ArrayAdapter<NoteInCall> {
			
			public NoteInCallAdapter (Context context) {
				super(context, R.layout.text_view);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				ViewInfo viewInfo;
				View v = convertView;
				
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					// Inflated into the call row's note_list container without attaching; the
					// caller adds it.
					v = inflater.inflate(R.layout.adapter_note_in_call, parent, false);
					
					viewInfo = new ViewInfo();
					viewInfo.noteId = (TextView) v.findViewById(R.id.note_id);
					viewInfo.highlightId = (TextView) v.findViewById(R.id.highlight_id);
					viewInfo.transcriptionState = (TextView) v.findViewById(R.id.transcription_state);
					viewInfo.shouldOrder = (TextView)v.findViewById(R.id.should_order);
					viewInfo.syncState = (TextView)v.findViewById(R.id.sync_state);
					viewInfo.transcriptRequestTime = (TextView) v.findViewById(R.id.transcript_request_time);
					viewInfo.transcriptUploadedTime = (TextView) v.findViewById(R.id.transcript_uploaded_time);
					viewInfo.mediaSyncState = (TextView) v.findViewById(R.id.media_sync_state);
					
					v.setTag(viewInfo);
				} else {
					viewInfo = (ViewInfo) v.getTag();
				}
				
				NoteInCall item = getItem(position);
				
				viewInfo.noteId.setText(item.noteId);
				viewInfo.highlightId.setText(item.highlighId);
				viewInfo.transcriptionState.setText(item.transcriptionState);
				viewInfo.shouldOrder.setText(item.shouldOrder);
				
				// noteId must parse as an int; a null or non-numeric value from the cursor throws
				// NumberFormatException here.
				AudioNote note = (AudioNote)AudioNote.get(getContext(), Integer.parseInt(item.noteId));
				if (note != null) {
					Attachment a = note.getTranscriptAttachment(getContext());
					// The transcript attachment's state is shown only when both the attachment and
					// its state exist; otherwise the row says "No attachment".
					if (a != null && a.getSyncState() != null) {
						viewInfo.syncState.setText(a.getSyncState().toString());
					} else {
						viewInfo.syncState.setText("No attachment");
					}
					
					// Both transcript times are treated as epoch milliseconds.
					viewInfo.transcriptUploadedTime.setText(new Date(note.getTranscriptUploadedTime()).toString());
					viewInfo.transcriptRequestTime.setText(new Date(note.getTranscriptRequestTime()).toString());
					
					a = note.getCompressedAudioAttachment(getContext());
					if (a != null) {
						// String concatenation prints "null" when the attachment exists but has no
						// sync state.
						viewInfo.mediaSyncState.setText("" + a.getSyncState());
					} else {
						viewInfo.mediaSyncState.setText("No attachment");
					}
				} else {
					// When the note cannot be loaded, only this field is set; the time and media
					// fields keep whatever text the freshly inflated layout holds.
					viewInfo.syncState.setText("No note");
				}
				
				return v;
			}
			
			/**
			 * Holder for a note-in-call row's views, kept in the row's tag.
			 */
			public static class ViewInfo {
				public TextView noteId;
				public TextView highlightId;
				public TextView transcriptionState;
				public TextView shouldOrder;
				public TextView syncState;
				public TextView transcriptUploadedTime;
				public TextView transcriptRequestTime;
				public TextView mediaSyncState;
			}
		}
	}
	
	/**
	 * Builds one row per AudioNote, showing the note's times, its first transcript conversation
	 * and its attachment states.
	 */
	public static class AudioNoteAdapter extends ArrayAdapter<AudioNote> {
		
		public AudioNoteAdapter (Context context) {
			super(context, R.layout.text_view);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewInfo viewInfo;
			View v = convertView;
			
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				v = inflater.inflate(R.layout.adapter_audio_note_details, parent, false);
				
				viewInfo = new ViewInfo();
				viewInfo.id = (TextView) v.findViewById(R.id.note_id);
				viewInfo.title = (TextView) v.findViewById(R.id.note_title);
				viewInfo.time = (TextView) v.findViewById(R.id.note_time);
				viewInfo.transcriptionStats = v.findViewById(R.id.transcription_stats);
				viewInfo.convId = (TextView) v.findViewById(R.id.audio_note_conversation_id);
				viewInfo.convStatus = (TextView) v.findViewById(R.id.conv_status);
				viewInfo.convConversationId = (TextView) v.findViewById(R.id.conv_conversation_id);
				viewInfo.convHighlightId = (TextView) v.findViewById(R.id.conv_highlight_id);
				viewInfo.convChunks = (TextView) v.findViewById(R.id.conv_chunks);
				viewInfo.syncTime = (TextView) v.findViewById(R.id.sync_time);
				viewInfo.transcriptRequestTime = (TextView) v.findViewById(R.id.transcript_request_time);
				viewInfo.transcriptUploadedTime = (TextView) v.findViewById(R.id.transcript_uploaded_time);
				viewInfo.transcriptUuid = (TextView) v.findViewById(R.id.transcript_uuid);
				viewInfo.uuid = (TextView) v.findViewById(R.id.uuid);
				viewInfo.mediaSyncStatus = (TextView) v.findViewById(R.id.media_sync_status);
				
				v.setTag(viewInfo);
			} else {
				viewInfo = (ViewInfo) v.getTag();
			}
			AudioNote item = getItem(position);
			
			// A null item leaves the row as inflated or as last bound, with nothing filled in.
			if (item != null) {
				viewInfo.id.setText(Integer.toString(item.getId()));
				viewInfo.title.setText(item.getTitle());
				viewInfo.time.setText(new Date(item.getStartTime()).toString());
				viewInfo.transcriptUploadedTime.setText(new Date(item.getTranscriptUploadedTime()).toString());
				viewInfo.transcriptRequestTime.setText(new Date(item.getTranscriptRequestTime()).toString());
				viewInfo.uuid.setText(item.getUuid());
				
				// Only the first conversation returned for the note is shown; any others are
				// ignored.
				List<AudioNoteConversation> transcripts = AudioNoteConversation.getForNote(getContext(), item.getId());
				
				// With no conversation the stats block is set to GONE, so it takes no space; a
				// reused row is made VISIBLE again when one exists.
				if (transcripts.size() > 0) {
					viewInfo.transcriptionStats.setVisibility(View.VISIBLE);
					AudioNoteConversation conversation = transcripts.get(0);
					
					viewInfo.convId.setText(Long.toString(conversation.getId()));
					viewInfo.convStatus.setText(conversation.getSyncStatus().toString());
					viewInfo.syncTime.setText(new Date(conversation.getLastSyncTime()).toString());
					viewInfo.convConversationId.setText(conversation.getConversationId());
					viewInfo.convHighlightId.setText(conversation.getHighlightId());
					
					// Only the chunk count is displayed, not the chunks themselves.
					List<AudioNoteConversation.Chunk> chunks = conversation.getChunks(getContext());
					viewInfo.convChunks.setText(Integer.toString(chunks.size()));
				} else {
					viewInfo.transcriptionStats.setVisibility(View.GONE);
				}
				
				// The attachments are looked up by the key "transcription"; the list size is used
				// below, so an empty list must be returned when none match.
				List<Attachment> transcripts2 = item.getAttachments(getContext(), "transcription"); 
				
				if (transcripts2.size() > 0) {
					// The attachment count is prefixed to the first uuid; for two attachments
					// whose first uuid is u1 the text is "(2)u1".
					viewInfo.transcriptUuid.setText("(" + transcripts2.size() + ")" + transcripts2.get(0).getUuid());
				} else {
					viewInfo.transcriptUuid.setText("No transcript attach");
				}
				
				Attachment a = item.getCompressedAudioAttachment(getContext());
				if (a != null) {
					// As in the note-in-call row, concatenation prints "null" for a missing state.
					viewInfo.mediaSyncStatus.setText(a.getSyncState() + "");
				} else {
					viewInfo.mediaSyncStatus.setText("No attachment");
				}
			}

			return v;
		}
		
		/**
		 * Holder for an audio note row; transcriptionStats is a plain View because it is only
		 * shown or hidden.
		 */
		public static class ViewInfo {
			public TextView id;
			public TextView title;
			public TextView time;
			public TextView uuid;
			public TextView transcriptUuid;
			public View transcriptionStats;
			public TextView convId;
			public TextView convStatus;
			public TextView syncTime;
			public TextView convConversationId;
			public TextView convHighlightId;
			public TextView convChunks;
			public TextView transcriptUploadedTime;
			public TextView transcriptRequestTime;
			public TextView mediaSyncStatus;
		}
	}
	
	/**
	 * Builds one row per ImageNote, showing its ids, time, uri and first image attachment state.
	 */
	public static class ImageNoteAdapter extends ArrayAdapter<ImageNote> {
		
		public ImageNoteAdapter (Context context) {
			super(context, R.layout.text_view);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewInfo viewInfo;
			View v = convertView;
			
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.adapter_image_note_details, parent, false);
				
				viewInfo = new ViewInfo();
				viewInfo.id = (TextView) v.findViewById(R.id.note_id);
				viewInfo.time = (TextView) v.findViewById(R.id.note_time);
				viewInfo.uuid = (TextView) v.findViewById(R.id.uuid);
				viewInfo.uri = (TextView) v.findViewById(R.id.uri);
				viewInfo.attachState = (TextView) v.findViewById(R.id.state);
				
				v.setTag(viewInfo);
			} else {
				viewInfo = (ViewInfo) v.getTag();
			}
			ImageNote item = getItem(position);
			
			if (item != null) {
				viewInfo.id.setText(Integer.toString(item.getId()));
				viewInfo.time.setText(new Date(item.getStartTime()).toString());
				viewInfo.uuid.setText(item.getUuid());
				viewInfo.uri.setText(item.getUri());
				
				// The attachments are looked up by the key "attachment_image"; only the first
				// one's state is shown.
				List<Attachment> attachments = item.getAttachments(getContext(), "attachment_image");
				if (attachments.size() <= 0) {
					viewInfo.attachState.setText("No attachment");
				} else {
					// The first attachment's state is shown quoted with its index and the total
					// count; for three attachments the suffix reads "(0 of 3)".
					viewInfo.attachState.setText("'" + attachments.get(0).getSyncState() + "' (0 of " + attachments.size() + ")");
				}
			}

			return v;
		}
		
		/**
		 * Holder for an image note row's views, kept in the row's tag.
		 */
		public static class ViewInfo {
			public TextView id;
			public TextView time;
			public TextView uri;
			public TextView uuid;
			public TextView attachState;
		}
	}
}
