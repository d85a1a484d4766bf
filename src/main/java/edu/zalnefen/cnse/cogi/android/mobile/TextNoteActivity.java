/*
 * Shows one text note in an editable view and saves it when the screen pauses. onCreate loads the
 * note named by the intent's id extra or starts a blank one, onStart binds to the background
 * service and fills the view, and onPause copies the text back. On pause, a note with text but no
 * id is first created in storage through the service; the note is then updated, or deleted when
 * empty, and the service is unbound. The inner connection object holds the bound flag and the
 * service proxy, which onServiceConnected sets and onPause reads.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import android.view.MenuItem;
import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextNote;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;

public class TextNoteActivity extends CogiActivity {
    /**
     * Intent extra holding the id of an existing note; a missing or negative value opens a new
     * note instead.
     */
    public static final String EXTRA_NOTE_ID = "com.cogi.extra.noteId";
    public static final String LOG_TAG = "TextNoteActivity";
    private TextView contentView;
	/**
	 * Created once per activity, so the bind in onStart and the unbind in onPause pair up through
	 * its isBound flag.
	 */
	private final CogiServiceConnection serviceConnection = new CogiServiceConnection();
    private TextNote note;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_note);
        contentView = (TextView)findViewById(R.id.content);
        
        // getIntExtra returns -1 when the extra is missing, so an intent without an id fails the
        // >= 0 test and falls through to a new note below.
        if (getIntent() != null && getIntent().getIntExtra(EXTRA_NOTE_ID, -1) >= 0) {
            note = (TextNote) Note.get(this, getIntent().getIntExtra(EXTRA_NOTE_ID, -1));
        }
        
        // Covers both the no-id case and a lookup that returned null, so later lifecycle steps can
        // use note without checking.
        if (note == null) {
	        note = new TextNote();
        }

		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.title_activity_text_note);
		ab.setIcon(R.drawable.ic_action_accept);
		ab.setHomeButtonEnabled(true);

		/**
		 * Set up the onFocusChange to make sure that the content is always saved.
		 */
		contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Copies the typed text into the in-memory note whenever focus is gained or lost,
				// so the note follows the view even before onPause; gaining focus also asks for
				// the soft keyboard to stay shown.
				if (note != null) {
					note.setContent(contentView.getText().toString());
					if (hasFocus) {
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			}
		});

    }

	
	@Override
    protected void onStart() {
        super.onStart();
        // The connection callback arrives asynchronously, so the service proxy may still be null
        // if onPause runs soon after this.
        this.serviceConnection.bind();
        if(this.note == null) {
        	note = new TextNote(System.currentTimeMillis());
        }

		// Fills the view from the note on each start, replacing whatever the view held.
		contentView.setText(this.note.getContent());
    }

	@Override
	protected void onResume() {
		super.onResume();
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, LOG_TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onPause.  note: " + note);
		}
		if(note == null) {
			// In my thinking, the note should never be null in this situation,
			// it should have at least been created in onStart if nothing else.
			throw new RuntimeException("Text Note must not be null");
		}
		// The view's text replaces whatever the note held, so edits made without a focus change
		// are still captured.
		note.setContent(this.contentView.getText().toString());
		// An id of 0 marks a note not yet stored: a fresh note with text "abc" takes this branch,
		// while an empty fresh note skips it and reaches delete below.
		if(note.getContent().length() > 0 && note.getId() == 0) {
			// Need to create a persistent version of the note first.
			if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG,"note content length > 0 : " + note.getContent().length());
			}
			TextNote persistentTextNote = serviceConnection.getPersistentTextNote();
			if (persistentTextNote == null) {
				// Keep the local note so its text is still there on the next pause.
				serviceConnection.unbind();
				return;
			}

			// Only title and content carry over; the stored note keeps its own id and the start
			// time given when the service created it.
			persistentTextNote.setTitle(note.getTitle());
			persistentTextNote.setContent(note.getContent());
			
			note = persistentTextNote;
		}
		
		// Empty text removes the note instead of saving a blank one.
		if(note.getContent().length() > 0) {
			note.update(this);
		} else {
			note.delete(this);
		}
		// Matches the bind in onStart, so each start and pause pair binds and unbinds once.
		serviceConnection.unbind();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's home button closes the screen; every case still returns false.
            case android.R.id.home:
                finish();
                break;
            default:
        }
        return false;
    }

	private class CogiServiceConnection implements ServiceConnection {
		private CogiServiceProvider service;
		/**
		 * Makes repeated bind or unbind calls do nothing; synchronized keeps each check and flag
		 * change together.
		 */
		private boolean isBound = false;
		
		public synchronized void bind() {
			if(!isBound) {
				if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG,"starting and binding to CogiService");
				}
				bindService(new Intent(TextNoteActivity.this, CogiService.class), this,
						Context.BIND_AUTO_CREATE);
				isBound = true;
			}
		}
		

		public synchronized void unbind() {
			if(isBound) {
				unbindService(this);
				isBound = false;
			}
		}
		

		/**
		 * Returns null if the service is not connected yet or the remote call fails.
		 */
		public TextNote getPersistentTextNote() {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "getPersistentTextNote");
			}
			TextNote note = null;
			if (service == null) {
				// Not connected yet, so no stored note can be made.
				return null;
			}
			try {
				// A new text note in the current session, or in a new one when there is none.
				Session session = service.getCurrentSession();
				if (session == null) {
					session = service.startNewSession();
				}
				// The cast expects newNote to return a TextNote for Note.Type.TEXT; the note is
				// stamped with the current time.
				note = (TextNote) session.newNote(TextNoteActivity.this, Note.Type.TEXT, System.currentTimeMillis());
			} catch (RemoteException e) {
				Log.e(LOG_TAG,"Could not create an TextNote in " +
						"the persistent store",e);
			}
			if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "note: " + note);
			}
			return note;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the remote interface; from here on getPersistentTextNote can
			// reach the service.
			this.service = CogiServiceProvider.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) {
			// Clearing the proxy makes getPersistentTextNote return null until the service
			// connects again.
			this.service = null;
		}		
	}

}
