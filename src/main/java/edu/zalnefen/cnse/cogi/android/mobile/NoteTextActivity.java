/*
 * Edits the text of a note and saves it on pause. The note is either an existing one loaded by id
 * or a new TextNote. When a new note gets text, onPause creates a real text note in a session and
 * copies the scratch note's title and content onto it. The session comes from the intent's id,
 * else the service's current session, else a newly started one. The proxy is bound between onStart
 * and onStop, which covers the onPause session calls.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextNote;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

public class NoteTextActivity extends CogiActivity {

	public static final String LOG_TAG = "NoteTextActivity";
	public static final String EXTRA_NOTE_ID = "com.cogi.extra.noteId";
	public static final String EXTRA_SESSION_ID = "com.cogi.extra.sessionId";

	private Note note;
	private int sessionId;
	private TextView contentView;
	private final CogiServiceProxy cogiService = new CogiServiceProxy();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_text_note);

		contentView = (TextView) findViewById(R.id.content);

		if(getIntent() != null) {
			// With no extra the default -1 fails the check, so note stays null and a new TextNote
			// is used.
			if (getIntent().getIntExtra(EXTRA_NOTE_ID, -1) >= 0) {
				note = Note.get(this, getIntent().getIntExtra(EXTRA_NOTE_ID, -1));
			}
			// A missing extra leaves -1, which makes onPause ask the service for a session.
			sessionId = getIntent().getIntExtra(EXTRA_SESSION_ID, -1);
		}

		if(note == null) {
			note = new TextNote();
		}

		final ActionBar actionBar = getSupportActionBar();
		final String title;

		// Only AUDIO and CALL_AUDIO notes are cast to AudioNote for a formatted title; all other
		// types get the fixed text-note title.
		switch(note.getType()) {
			case AUDIO :
			case CALL_AUDIO : {
				title = ((AudioNote)note).getFormattedTitle(this);
				break;
			}
			default: {
				title = getString(R.string.title_activity_text_note);
				break;
			}
		}

		actionBar.setTitle(title);
		actionBar.setIcon(R.drawable.ic_action_accept);
		actionBar.setHomeButtonEnabled(true);

		contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(note != null) {
					note.setContent(contentView.getText().toString());
					if(hasFocus) {
						// Once the field takes focus, the soft keyboard is requested to stay
						// visible.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		cogiService.bind(this);

		if(note == null) {
			note = new TextNote(System.currentTimeMillis());
		}

		// The view is refilled from the note on every start; onPause has copied the typed text
		// into the note first, so edits survive a stop and restart.
		contentView.setText(note.getContent());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onConfigurationChanged(" + newConfig + ")");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onPause.  note: " + note);
		}

		// update the note with latest values
		note.setContent(contentView.getText().toString());

		try {
			// Only an unsaved note (id 0) with some text takes this branch; an empty new note
			// creates no session note.
			if (note.getContent().length() > 0 && note.getId() == 0) {
				if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG, "note content length > 0 : " + note.getContent().length());
				}
				// we need to add the note to the session for the activity
				Session session = null;
				// An id from the intent takes priority; otherwise the current session is used, and
				// a new one is started only if none exists.
				if(sessionId >= 0) {
					session = Session.get(this, sessionId);
				} else {
					session = cogiService.getCurrentSession();
					if(session == null) {
						session = cogiService.startNewSession();
					}
				}
				if(session != null) {
					final TextNote newNote = (TextNote) session.newNote(this, Note.Type.TEXT, System.currentTimeMillis());
					newNote.setTitleToDefault(this, session);
					newNote.setTitle(note.getTitle());
					newNote.setContent(note.getContent());
					// Replacing the field means later pauses update this session note rather than
					// the scratch one.
					note = newNote;
				} else {
					Log.w(LOG_TAG, "New TextNote does not have a session to which to belong.");
				}
			}
			note.update(this);
		} catch (RemoteException e) {
			Log.w(LOG_TAG, "Failed to create TextNote in NoteTextActivity", e);
		}
	}

	@Override
	protected void onStop() {
		cogiService.unbind(this);
		super.onStop();
	}

	@Override
	protected boolean isPortraitOnly() {
		// Returning false lets this screen rotate, which onConfigurationChanged logs.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// With no break, finish() falls through to default and the method returns false.
				finish();
			default:
				return false;
		}
	}
}
