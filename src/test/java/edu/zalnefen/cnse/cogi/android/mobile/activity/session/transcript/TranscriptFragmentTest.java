/*
 * Robolectric tests for how the session's transcript tab picks its pane, plus a round trip of a
 * transcript through a parcel. demoSession inserts the demo sessions through a CogiService binder
 * and blanks the first audio highlight's transcript. Without an account the binder comes from a
 * directly served service; after a sign-up it comes from bindService. assertShows opens the
 * session screen on the transcript tab and polls until the expected pane class is added somewhere
 * in the fragment tree. Each test changes one input (account, session being recorded, or an
 * ordered transcript) and names the pane it expects.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionTabsFragment;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;
import edu.zalnefen.cnse.cogi.android.mobile.share.DemoSessionFactory;

/** The transcript tab picks its pane from the user's SCRIBE feature and the session's state. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private CogiServiceProvider service;
	private Session session;
	private AudioNote note;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Demo session whose first highlight has no transcript yet. */
	private void demoSession(boolean signedUp) throws Exception {
		// A one-element array lets the anonymous connection callback hand the binder back to this
		// method.
		IBinder[] binder = {null};
		if (signedUp) {
			// The sign-up's own CogiService holds the user; the app's bindService reaches it.
			AppHost.signUp("ann@example.com", "secret1");
			app.bindService(new Intent(app, CogiService.class), new ServiceConnection() {
				public void onServiceConnected(ComponentName name, IBinder service) {
					binder[0] = service;
				}

				public void onServiceDisconnected(ComponentName name) {
				}
			}, Context.BIND_AUTO_CREATE);
			// The shadow application delivers onServiceConnected through the main looper, so
			// idling is needed before binder[0] is read; without it binder[0] stays null.
			shadowOf(getMainLooper()).idle();
		} else {
			binder[0] = AppHost.serve(CogiService.class).onBind(new Intent(app, CogiService.class));
		}
		service = CogiServiceProvider.Stub.asInterface(binder[0]);
		new DemoSessionFactory().insertDemoSessions(app, service);
		session = service.getCurrentNotebook().getSessions(app).get(0);
		note = (AudioNote) session.getNotes(app, new Note.Type[]{Note.Type.AUDIO}).get(0);
		// An empty transcript is the "no transcript yet" state every pane test starts from.
		note.setTranscriptText(app, "");
	}

	private void assertShows(Class<? extends Fragment> pane) throws Exception {
		SessionActivity activity = Robolectric.buildActivity(SessionActivity.class, new Intent(app, SessionActivity.class)
				.putExtra(SessionActivity.EXTRA_SESSION, session)
				.putExtra(SessionActivity.EXTRA_TAB, SessionTabsFragment.Tab.SCRIBE.ordinal())).setup().get();
		// Runs up to 100 rounds, each advancing the looper 100 ms, flushing background tasks and
		// sleeping 20 ms, because the pane appears only after that queued work has run.
		for (int i = 0; i < 100 && !has(activity.getSupportFragmentManager(), pane); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Robolectric.flushBackgroundThreadScheduler();
			Thread.sleep(20);
		}
		assertTrue(pane.getSimpleName() + " not shown", has(activity.getSupportFragmentManager(), pane));
	}

	private static boolean has(FragmentManager manager, Class<? extends Fragment> pane) {
		for (Fragment f : manager.getFragments()) {
			// && binds tighter than ||, so a fragment matches when it is itself an added instance
			// of the pane, or when any fragment under its child manager matches.
			if (pane.isInstance(f) && f.isAdded() || has(f.getChildFragmentManager(), pane)) {
				return true;
			}
		}
		return false;
	}

	/** A short transcript comes back from a parcel (as a saved screen does) and makes one word cloud. */
	@Test
	public void shortTranscriptSurvivesParcelWithOneWordCloud() throws Exception {
		demoSession(false);
		note.setTranscriptText(app, "Call Ann back about the budget on Monday.");
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new AudioNoteTranscript(note, app), 0);
		// Rewinding to position 0 makes the read start at the written object, as a restored
		// screen's read does.
		parcel.setDataPosition(0);
		AudioNoteTranscript restored = parcel.readParcelable(AudioNoteTranscript.class.getClassLoader());
		parcel.recycle();
		assertEquals("Call Ann back about the budget on Monday.", restored.getTranscriptText());
		// The scale is passed as 1f; at that scale this one-sentence transcript yields exactly one
		// word cloud.
		assertEquals(1, restored.getWordClouds(app, 1f).length);
	}

	@Test
	public void userWithoutScribeIsOfferedScribe() throws Exception {
		demoSession(false);
		// The directly served service has no signed-up user, so SCRIBE is missing and the
		// get-SCRIBE pane is expected.
		assertShows(TranscriptGetScribeFragment.class);
	}

	@Test
	public void sessionBeingRecordedShowsActivePane() throws Exception {
		demoSession(true);
		// changeSession makes this the service's current session, which the tab treats as a
		// session being recorded.
		service.changeSession(session);
		assertShows(TranscriptActiveSessionFragment.class);
	}

	@Test
	public void orderedTranscriptShowsInProgress() throws Exception {
		demoSession(true);
		// The order must succeed, otherwise the in-progress check below would not be testing an
		// ordered transcript.
		assertTrue(note.orderTranscript(app));
		assertShows(TranscriptInProgressFragment.class);
	}

	@Test
	public void unorderedTranscriptOffersOrder() throws Exception {
		demoSession(true);
		// Signed up but with nothing ordered, the blank transcript leads to the pane that offers
		// an order.
		assertShows(TranscriptOrderTranscriptFragment.class);
	}
}
