/*
 * Robolectric test for the tutorial opened, while signed out, from the capture screen's main menu.
 * It creates a CogiService, registers its binder with the shadow application so the capture
 * screen's bind gets it, and taps the menu fragment's tutorial entry. It then builds
 * TutorialActivity from the matching started intent. The checks cover the signed-out close and
 * sign-in buttons, the four-page pager, and the inline video container, which opens on watch-video
 * and closes again on back.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.tutorial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The menu's tutorial pages through four pages (signed out) and its splash plays the tutorial video. */
	@Test
	public void menuTutorialPagesAndPlaysItsVideo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.buildService(CogiService.class).create().get().onBind(new Intent(app, CogiService.class));
		// Registering the binder makes the shadow application hand this service's binder to any
		// bindService call for CogiService, including the capture screen's.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CogiService.class), binder);
		SnapshotActivity snapshot = Robolectric.buildActivity(SnapshotActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		snapshot.getSupportFragmentManager().findFragmentByTag("main_menu_fragment").requireView()
				.findViewById(R.id.tutorial).performClick();
		Intent open;
		do {
			open = shadowOf(app).getNextStartedActivity();
		} while (open.getAction() != null || !open.getComponent().getClassName().equals(TutorialActivity.class.getName()));
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.close).getVisibility());
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.button_sign_in).getVisibility());
		ViewPager pager = tutorial.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());

		tutorial.findViewById(R.id.watch_video).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.video_container).getVisibility());
		TextView player = tutorial.findViewById(R.id.youtube_fragment);
		assertEquals("YouTube video lbXByTQ7uXI", player.getText().toString());
		// Back while the video shows only hides the video container; the activity stays on the
		// tutorial.
		tutorial.onBackPressed();
		assertEquals(View.GONE, tutorial.findViewById(R.id.video_container).getVisibility());
	}
}
