/*
 * Tests SplashActivity started under the hosted CogiApplication. The first test checks the loading
 * text shown during first-use work. The second test serves a real CogiService, then pauses and
 * resumes the splash while loading runs. It drives the main looper until LastAppVersion is
 * recorded, which marks loading as done. Finally it counts how many times SnapshotActivity was
 * started.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** A first start runs under CogiApplication and shows the loading screen while first-use work runs. */
	@Test
	public void firstStartShowsTheLoadingScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CogiApplication);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TextView progress = splash.findViewById(R.id.progress_text);
		assertEquals(splash.getString(R.string.splash_loading_session), progress.getText().toString());
	}

	/** Leaving and coming back while loading still goes on to the home screen only once. */
	@Test
	public void pauseAndResumeWhileLoadingStartsTheHomeScreenOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.serve(CogiService.class);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		splash.pause().resume();
		// Up to 400 passes of 50 ms, about 20 s of real time; each pass runs the main-looper work
		// that background loading has posted.
		for (int i = 0; i < 400 && !ApplicationState.LastAppVersion.isCurrentVersion(app); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Once the version is recorded, 30 passes advance the looper clock by 100 ms each, 3 s in
		// all, so that delayed posts moving on to the home screen also run.
		Thread.sleep(200);
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(splash.get().isFinishing());
		int starts = 0;
		// getNextStartedActivity removes and returns started intents in order, and returns null
		// once none are left, so the loop sees every start.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (SnapshotActivity.class.getName().equals(next.getComponent().getClassName())) {
				starts++;
			}
		}
		// A count of 2 would mean that resume started loading or navigation again.
		assertEquals(1, starts);
	}
}
