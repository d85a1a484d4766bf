/*
 * Robolectric tests for the session screen, run on the first demo session with CogiService and
 * PlaybackService served in-process and every clip reported as one minute long. open() builds the
 * screen for that session from a given intent and waits until the highlight list fills. await,
 * which the other session tests also use, steps the main looper until a condition holds or about
 * ten seconds of looper time have passed. Whether anything plays is asked of PlaybackService
 * through its binder; which row plays is read from the visibility of that row's pause button.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;
import edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackService;
import edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackServiceProvider;
import edu.zalnefen.cnse.cogi.android.mobile.share.DemoSessionFactory;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private CogiServiceProvider service;
	private PlaybackServiceProvider playback;
	private Session session;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		service = CogiServiceProvider.Stub.asInterface(
				AppHost.serve(CogiService.class).onBind(new Intent(app, CogiService.class)));
		// Keeping the playback binder lets the tests ask the service directly whether it plays and
		// what duration it reports.
		playback = PlaybackServiceProvider.Stub.asInterface(
				AppHost.serve(PlaybackService.class).onBind(new Intent(app, PlaybackService.class)));
		// Every bundled clip plays for a minute under the shadowed MediaPlayer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		new DemoSessionFactory().insertDemoSessions(app, service);
		session = service.getCurrentNotebook().getSessions(app).get(0);
	}

	@After
	public void tearDown() throws Exception {
		// Pausing first stops any clip a test left playing before the host is stopped.
		playback.pause();
		AppHost.stop();
	}

	/**
	 * Checks the condition and polls up to 100 times. Each round advances the main looper 100 ms
	 * and sleeps 20 ms of real time so work on other threads can post back. That allows 10 s of
	 * looper time and about 2 s of wall time before the final assertion fails with "condition not
	 * reached".
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	private SessionActivity open(Intent intent) throws Exception {
		SessionActivity activity = Robolectric.buildActivity(SessionActivity.class,
				intent.setClass(app, SessionActivity.class).putExtra(SessionActivity.EXTRA_SESSION, session)).setup().get();
		ListView list = audioList(activity);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return activity;
	}

	private static ListView audioList(SessionActivity activity) {
		return activity.findViewById(R.id.sessionAudioNoteList).findViewById(android.R.id.list);
	}

	/** The session screen shows the session and switches its tabs. */
	@Test
	public void showsHighlightsAndSwitchesTabs() throws Exception {
		SessionActivity activity = open(new Intent());
		assertEquals(7, audioList(activity).getAdapter().getCount());
		assertEquals(app.getString(R.string.demo_session_title),
				((android.widget.TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sessionTabPicsAndVideo).getVisibility());

		activity.findViewById(R.id.notesButton).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sessionTabNotes).getVisibility());
		// The hidden tab becomes INVISIBLE, not GONE, so a switch keeps the layout space of both
		// tabs.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.sessionTabPicsAndVideo).getVisibility());
	}

	/** Turning the device keeps one set of tabs: the restored tabs and their pages are not added again. */
	@Test
	public void rotationKeepsOneSetOfTabs() throws Exception {
		ActivityController<SessionActivity> controller = Robolectric.buildActivity(SessionActivity.class,
				new Intent(app, SessionActivity.class).putExtra(SessionActivity.EXTRA_SESSION, session)).setup();
		// recreate saves and restores the activity as a rotation does; the child counts below
		// catch tabs or pages added again on restore.
		controller.recreate();
		shadowOf(getMainLooper()).idle();
		SessionActivity activity = controller.get();
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.sessionTabs)).getChildCount());
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.sessionTabPicsAndVideo)).getChildCount());
		controller.pause().stop().destroy();
	}

	/** Play on a highlight plays it through PlaybackService; pause stops it. */
	@Test
	public void playAndPauseAHighlight() throws Exception {
		ListView list = audioList(open(new Intent()));
		list.getChildAt(1).findViewById(R.id.play).performClick();
		// Play goes through PlaybackService and may show as playing only after looper work, so the
		// check polls.
		await(() -> isPlaying());
		// 60000 is the duration that setUp's media info provider gives every clip.
		assertEquals(60000, playback.getDuration());

		list.getChildAt(1).findViewById(R.id.pause).performClick();
		await(() -> !isPlaying());
	}

	/** Pictures tab: the three pictures and the take/add photo page (the camera itself is out of reach here). */
	@Test
	public void picturesTabShowsTheImages() throws Exception {
		SessionActivity activity = open(new Intent());
		androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.picAndVideoPager);
		await(() -> pager.getAdapter() != null && ((PicsAndVideoPagerAdapter) pager.getAdapter()).getRealCount() > 0);
		// The four real items are the three demo pictures plus the take/add photo page.
		assertEquals(4, ((PicsAndVideoPagerAdapter) pager.getAdapter()).getRealCount());
		assertNotNull(activity.findViewById(R.id.takePhoto));
	}

	/** Transcript tab: the demo highlights carry transcripts, so the full transcript shows. */
	@Test
	public void transcriptTabShowsTheTranscript() throws Exception {
		// EXTRA_TAB carries the tab's ordinal, so the screen opens straight on the transcript tab.
		SessionActivity activity = open(new Intent().putExtra(SessionActivity.EXTRA_TAB, SessionTabsFragment.Tab.SCRIBE.ordinal()));
		ViewGroup contents = activity.findViewById(R.id.transcript_contents);
		await(() -> contents.getChildCount() > 0);
		assertTrue(shows(contents, "Imagine what it would be like to have a perfect memory."));
	}

	/**
	 * Searches the view tree depth-first for a visible text view whose text starts with the
	 * prefix. Only each text view's own visibility is checked, not its parents', and a hidden text
	 * view counts as no match.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof android.widget.TextView && view.getVisibility() == View.VISIBLE) {
			return ((android.widget.TextView) view).getText().toString().startsWith(text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Wraps the binder call so it fits a BooleanSupplier; a RemoteException fails the test.
	 */
	private boolean isPlaying() {
		try {
			return playback.isPlaying();
		} catch (android.os.RemoteException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Play all (from the notebook's play button) starts with the first highlight and moves on to the next when it ends;
	 * after the last one it is finished and a turn of the device does not start it again. Play all started while a
	 * highlight plays also goes on past the first clip.
	 */
	@Test
	public void playAllMovesFromClipToClip() throws Exception {
		ActivityController<SessionActivity> controller = Robolectric.buildActivity(SessionActivity.class,
				new Intent(SessionActivity.ACTION_PLAY_ALL, null, app, SessionActivity.class)
						.putExtra(SessionActivity.EXTRA_SESSION, session)).setup();
		ListView list = audioList(controller.get());
		// Row 0 must show as playing first, which shows that play all starts from the top.
		await(() -> isPlaying() && playing(list, 0));
		// Advancing the looper by the 60 s clip length runs the first clip to its end, so play all
		// should move to row 1.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60)); // the first clip ends
		await(() -> isPlaying() && playing(list, 1) && !playing(list, 0));

		// The loop stops as soon as playback stops. If 200 steps of 5 s, 1000 s of looper time,
		// are not enough, the assertion after it fails.
		for (int i = 0; i < 200 && isPlaying(); i++) { // the other clips play to their end
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
			Thread.sleep(20);
		}
		assertFalse(isPlaying());
		controller.recreate(); // the device turns
		ListView restored = audioList(controller.get());
		await(() -> restored.getAdapter() != null && restored.getAdapter().getCount() > 0);
		// Five more seconds of looper time give a wrongly restarted play all time to begin before
		// the assertion rules it out.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(isPlaying());

		restored.getChildAt(1).findViewById(R.id.play).performClick();
		await(() -> isPlaying() && playing(restored, 1));
		// A second screen opened with ACTION_PLAY_ALL while row 1 plays must start over at row 0
		// and still advance past the first clip.
		ListView again = audioList(open(new Intent(SessionActivity.ACTION_PLAY_ALL))); // play all while a highlight plays
		await(() -> playing(again, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60)); // the first clip ends
		await(() -> isPlaying() && playing(again, 1));
		controller.pause().stop().destroy();
	}

	private static boolean playing(ListView list, int row) {
		// A row counts as playing when its pause button is visible; a row not yet laid out counts
		// as not playing.
		return list.getChildCount() > row && list.getChildAt(row).findViewById(R.id.pause).getVisibility() == View.VISIBLE;
	}

	/** Notes tab: shows the text note; a tap opens it in the note editor. */
	@Test
	public void notesTabOpensTheTextNote() throws Exception {
		SessionActivity activity = open(new Intent());
		activity.findViewById(R.id.notesButton).performClick();
		android.widget.TextView notes = activity.findViewById(R.id.textViewNotes);
		// The notes text fills asynchronously, so the test waits for the demo note's content to
		// appear.
		await(() -> notes.getText().toString().equals(app.getString(R.string.demo_session_text_note_content)));
		notes.performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals("edu.zalnefen.cnse.cogi.android.mobile.NoteTextActivity", edit.getComponent().getClassName());
		// Any positive note id passes; the default -1 stands for a missing extra.
		assertTrue(edit.getIntExtra("com.cogi.extra.noteId", -1) > 0);
	}

}
