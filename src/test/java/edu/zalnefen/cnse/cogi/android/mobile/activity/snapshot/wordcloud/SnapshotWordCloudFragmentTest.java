package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.wordcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;

/** The live word cloud of the home screen shows the words the recognizer streams back while a snapshot records. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotWordCloudFragmentTest {

	private Application app;
	private ServiceController<CogiService> service;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / 44100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(CogiService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CogiService.class),
				service.get().onBind(new Intent(app, CogiService.class)));
	}

	@After
	public void tearDown() throws Exception {
		CogiServiceProvider running = CogiServiceProvider.Stub.asInterface(service.get().onBind(null));
		if (running.getCurrentSession() != null) {
			running.stopCurrentSession();
		}
		service.destroy();
		settle();
		AppHost.stop();
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void touch(View v, int action) {
		v.getViewTreeObserver().dispatchOnPreDraw();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	private static void words(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				words(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void streamedTranscriptShowsItsWords() throws Exception {
		AppHost.watson.setTranscript("budget forecast");
		HighlightPreferences.RealTimeASR.set(app, true);
		SnapshotActivity home = Robolectric.buildActivity(SnapshotActivity.class).setup().get();
		settle();
		// The first tap starts a session, the second an audio snapshot in it, whose audio the recognizer streams.
		View cogi = home.findViewById(R.id.cogi_button);
		for (int i = 0; i < 2; i++) {
			touch(cogi, MotionEvent.ACTION_DOWN);
			touch(cogi, MotionEvent.ACTION_UP);
			settle();
		}
		ListView cloud = (ListView) home.getSupportFragmentManager().findFragmentByTag("snapshot_word_cloud").getView();
		assertTrue(cloud.isShown());

		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 100 && !shown.contains("forecast"); i++) {
			settle();
			cloud.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			cloud.layout(0, 0, 1080, 1920);
			shown.clear();
			words(cloud, shown);
		}
		assertTrue(shown.toString(), shown.contains("budget") && shown.contains("forecast"));
		Session session = CogiServiceProvider.Stub.asInterface(service.get().onBind(null)).getCurrentSession();
		AudioNote note = (AudioNote) session.getNotes(app, new Note.Type[] {Note.Type.AUDIO}).get(0);
		assertEquals("Budget forecast.", note.getAsr(app).getBestTranscript().trim());
	}
}
