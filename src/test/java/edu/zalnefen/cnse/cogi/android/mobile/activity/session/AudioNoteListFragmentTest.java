/*
 * Robolectric tests for the long-press action mode on a session's audio notes. setUp starts the
 * app host, serves CogiService and PlaybackService, inserts demo sessions, opens SessionActivity
 * on the first session, waits for the list to fill, and holds down the second row's waveform until
 * the action mode appears. actionMode reads the fragment's private field by reflection, and share
 * clicks the share item and unwraps the chooser. Each test then shares, deletes or re-presses that
 * selected note.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;
import edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackService;
import edu.zalnefen.cnse.cogi.android.mobile.share.DemoSessionFactory;

import java.util.ArrayList;
import java.util.List;

/** Long-press on a highlight's waveform opens the action mode; its share and delete act on that highlight. */
@RunWith(RobolectricTestRunner.class)
public class AudioNoteListFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Session session;
	private SessionActivity activity;
	private AudioNoteListFragment fragment;
	private ListView list;
	private AudioNote note;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		CogiServiceProvider service = CogiServiceProvider.Stub.asInterface(
				AppHost.serve(CogiService.class).onBind(new Intent(app, CogiService.class)));
		AppHost.serve(PlaybackService.class);
		new DemoSessionFactory().insertDemoSessions(app, service);
		session = service.getCurrentNotebook().getSessions(app).get(0);
		activity = Robolectric.buildActivity(SessionActivity.class, new Intent(app, SessionActivity.class)
				.putExtra(SessionActivity.EXTRA_SESSION, session)).setup().get();
		fragment = (AudioNoteListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sessionAudioNoteList);
		list = fragment.getView().findViewById(android.R.id.list);
		SessionActivityTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// getItem(1) and getChildAt(1) need a second row; the await only proves there is at least
		// one.
		note = (AudioNote) list.getAdapter().getItem(1);
		// Holding the waveform past the long-click delay selects the note and starts the action mode.
		SeekBar bar = list.getChildAt(1).findViewById(R.id.seekBar);
		// Only ACTION_DOWN is sent, so the press stays held and the long-click timer can fire
		// while the await polls.
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		SessionActivityTest.await(() -> actionMode() != null);
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Null while no action mode is open; a renamed field turns into an AssertionError instead of a
	 * silent null.
	 */
	private ActionMode actionMode() {
		try {
			java.lang.reflect.Field f = AudioNoteListFragment.class.getDeclaredField("actionMode");
			f.setAccessible(true);
			return (ActionMode) f.get(fragment);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Intent share() {
		// Clicks the item's action view, not the menu item itself, then expects the started
		// activity to be a chooser.
		actionMode().getMenu().findItem(R.id.share).getActionView().performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** With its transcript the audio goes as a multipart share; alone, as one stream typed as its file. */
	@Test
	public void shareSendsTheAudio() {
		// The test relies on getShareUris listing the local audio first and the compressed MP3
		// second.
		Uri audio = note.getShareUris(activity).get(0);
		Intent send = share();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(audio, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

		// A highlight whose audio is only its compressed MP3 (as pulled from the cloud), without a transcript.
		Uri mp3 = note.getShareUris(activity).get(1);
		// The local audio is cleared and saved, and the transcript deleted, so only the compressed
		// file is left to share.
		note.setUri(null);
		note.update(app);
		note.getTranscriptAttachment(app).delete(app);
		send = share();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(mp3, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("audio/mpeg", send.getType());
	}

	/** A held waveform's long click reaches the screen on the UI thread, which owns the views it changes. */
	@Test
	public void longClickRunsOnTheUiThread() throws Exception {
		List<Thread> threads = new ArrayList<>();
		((AudioNoteArrayAdapter) list.getAdapter()).setOnSelectListener(new AudioNoteArrayAdapter.OnSelectListener() {
			@Override
			public void onAudioNoteLongClick(Note n) {
				threads.add(Thread.currentThread());
				fragment.onAudioNoteLongClick(n);
			}

			@Override
			public void onAudioNoteTextClick(Note n) {
				fragment.onAudioNoteTextClick(n);
			}
		});
		SeekBar bar = list.getChildAt(1).findViewById(R.id.seekBar);
		// UP ends the press held since setUp, so the following DOWN starts a fresh long press.
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		SessionActivityTest.await(() -> !threads.isEmpty());
		assertEquals(getMainLooper().getThread(), threads.get(0));
	}

	@Test
	public void deleteAfterConfirmRemovesTheNote() throws Exception {
		int count = list.getAdapter().getCount();
		assertNotNull(Note.get(app, note.getId()));
		actionMode().getMenu().findItem(R.id.delete).getActionView().performClick();
		// Idling the main looper shows the confirmation dialog; the second idle runs the delete
		// the positive button queues.
		shadowOf(getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// The row count drops only after the delete finishes, so the test polls for count - 1.
		SessionActivityTest.await(() -> list.getAdapter().getCount() == count - 1);
		assertNull(Note.get(app, note.getId()));
		assertNull(actionMode());
	}
}
