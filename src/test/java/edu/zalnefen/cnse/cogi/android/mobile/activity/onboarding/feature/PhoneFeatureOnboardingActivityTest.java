/*
 * Robolectric test for the phone feature pitch screen. It taps watch-video and builds the player
 * from the intent that tap started, then reads the text shown by the player's content fragment. It
 * then checks that plans-and-pricing starts plan selection with the change-plan action, and that
 * close finishes the screen.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection.PlanSelectionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.video.YouTubeApiActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneFeatureOnboardingActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The phone pitch plays its video full screen and leads to plans and pricing. */
	@Test
	public void watchVideoPlaysThePhoneVideoAndPlansOpenPlanSelection() {
		PhoneFeatureOnboardingActivity pitch = Robolectric.buildActivity(PhoneFeatureOnboardingActivity.class).setup().get();
		pitch.findViewById(R.id.watch_video).performClick();
		Intent video = shadowOf(pitch).getNextStartedActivity();
		YouTubeApiActivity player = Robolectric.buildActivity(YouTubeApiActivity.class, video).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Here the player's content fragment view is a TextView naming the requested video, so the
		// assertion checks which video was asked for, not playback itself.
		TextView shown = (TextView) player.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		assertEquals("YouTube video 1Ng5neLUqJg", shown.getText().toString());

		pitch.findViewById(R.id.plans_and_pricing).performClick();
		// getNextStartedActivity removes what it returns, so the video intent taken earlier cannot
		// come back here.
		Intent plans = shadowOf(pitch).getNextStartedActivity();
		assertEquals(PlanSelectionActivity.class.getName(), plans.getComponent().getClassName());
		assertEquals("com.cogi.mobile.planselection.action.changeplan", plans.getAction());
		pitch.findViewById(R.id.close_button).performClick();
		assertTrue(pitch.isFinishing());
	}
}
