/*
 * Exercises the data layer around sessions under Robolectric. Each test starts AppHost, registers
 * an account with the platform AccountManager and resolves a User for it, then works through that
 * user's current notebook. Sessions are read back through getMostRecentSession, Session.get and
 * getSessions, so the checks go through stored rows rather than the objects newSession returned.
 * The tests cover titles, text tags and recent texts, cascade deletion through the note-in-session
 * link table, and how attachment sync states add up to a session's total sync state.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private Application app;
	private User user;

	@Before
	public void setUp() throws Exception {
		// Paired with AppHost.stop in tearDown, so every test runs between one start and one stop.
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		AccountManager.get(app).addAccountExplicitly(new Account("ann@example.com", User.ACCOUNT_TYPE), "pw", null);
		// The name differs from the registered account only in letter case. The creator check in
		// newSessionInCurrentNotebook expects the account's lowercase spelling back.
		user = User.get(app, "Ann@example.com");
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** A new session lands in the user's current notebook with its default title, then takes a user title. */
	@Test
	public void newSessionInCurrentNotebook() {
		Notebook notebook = user.getCurrentNotebook(app);
		Session session = notebook.newSession(app);
		// Reading the session back from storage makes the id, creator and title checks test what
		// was saved.
		Session stored = notebook.getMostRecentSession(app);
		assertEquals(session.getId(), stored.getId());
		assertEquals("ann@example.com", stored.getCreator());
		// Until a title is set, a fresh session's stored title is its default title.
		assertEquals(session.getDefaultTitle(), stored.getTitle(app));
		assertTrue(stored.setAndSaveTitle("Budget", app));
		assertEquals("Budget", Session.get(app, session.getId()).getTitle(app));
		// Creating a session leaves the same notebook current.
		assertEquals(notebook.getId(), user.getCurrentNotebook(app).getId());
	}

	/** Text tags are added and removed; the tagged text leads the user's recent texts. */
	@Test
	public void tagsAddAndRemove() {
		Session session = user.getCurrentNotebook(app).newSession(app);
		TextTag tag = new TextTag(session.getId(), new Text("budget"));
		tag.setTime(5000L);
		tag.insert(app);
		assertEquals("budget", session.getTextTags(app).get(0).getText().getText());
		assertEquals("budget", user.getRecentTexts(app).get(0).getText());
		// deleteTags returns how many tags it removed, which is one here for the single tag
		// inserted.
		assertEquals(1, session.deleteTags(app, session.getTextTags(app)));
		assertTrue(session.getTextTags(app).isEmpty());
	}

	/** Deleting a session removes its own notes and its notebook link; a note shared with another session stays. */
	@Test
	public void deleteCascades() {
		Notebook notebook = user.getCurrentNotebook(app);
		Session session = notebook.newSession(app);
		Session other = notebook.newSession(app);
		Note own = session.newNote(app, Note.Type.TEXT, 1000L);
		Note shared = session.newNote(app, Note.Type.TEXT, 2000L);
		// Links the shared note to the other session directly through the NOTE_IN_SESSION table.
		// The note therefore belongs to both sessions before the delete.
		ContentValues link = new ContentValues();
		link.put("noteId", shared.getId());
		link.put("sessionId", other.getId());
		app.getContentResolver().insert(CogiContract.NOTE_IN_SESSION.uri, link);
		// The removal must delete own, which only session holds, and keep shared, which other
		// still links to. Afterwards the notebook lists only other.
		notebook.removeSession(app, session);
		assertNull(Note.get(app, own.getId()));
		assertEquals(shared.getId(), other.getNotes(app).get(0).getId());
		assertEquals(1, notebook.getSessions(app).size());
		assertNotEquals(session.getId(), notebook.getSessions(app).get(0).getId());
	}

	/** A pushed session is synced only once each audio note's audio and waveform are; a sync reset starts them over. */
	@Test
	public void audioNoteSyncStateAndReset() throws Exception {
		Session session = user.getCurrentNotebook(app).newSession(app);
		// The cast holds because an AUDIO note comes back as an AudioNote.
		AudioNote note = (AudioNote) session.newNote(app, Note.Type.AUDIO, 1000L);
		Attachment audio = note.createCompressedAudioAttachmentFromCloud(app, "a.mp3");
		note.saveWaveformVector(app, new File(app.getFilesDir(), "a.wfv"), false);
		Attachment waveform = note.getWaveformVectorAttachment(app);
		// Re-reads the session after the attachments exist, so getTotalSyncState works from stored
		// rows.
		session = Session.get(app, session.getId());
		// Start followed by success marks the session itself as pushed. DONE also needs both
		// attachments to be SYNCHRONIZED.
		session.markSyncTransitionStarted(app);
		session.markSyncTransitionSucceeded(app);
		audio.changeState(app, Attachment.SyncState.SYNCHRONIZED);
		waveform.changeState(app, Attachment.SyncState.SYNCHRONIZED);
		assertEquals(Session.TotalSyncState.DONE, session.getTotalSyncState(app));
		// Moving a single attachment back to PUSHING is enough to turn the total to IN_PROGRESS.
		waveform.changeState(app, Attachment.SyncState.PUSHING);
		assertEquals(Session.TotalSyncState.IN_PROGRESS, session.getTotalSyncState(app));
		// After the reset the waveform is UNSYNCHRONIZED, while the audio, created from the cloud,
		// becomes HAS_CHANGES_ON_BACKEND.
		session.resetSync(app);
		assertEquals(Attachment.SyncState.UNSYNCHRONIZED, note.getWaveformVectorAttachment(app).getSyncState());
		assertEquals(Attachment.SyncState.HAS_CHANGES_ON_BACKEND, note.getCompressedAudioAttachment(app).getSyncState());
	}
}
