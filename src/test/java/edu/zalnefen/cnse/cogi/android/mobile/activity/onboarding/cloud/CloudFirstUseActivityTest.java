/*
 * Robolectric tests for the cloud first-use screen, which the capture screen launches for a
 * signed-up user whose cloud sync is still off. setUp resets two sync preferences and signs up
 * before each test, so every test starts in the same opted-out state. open() drives the capture
 * screen, finds the first-use launch among the started intents and builds the screen from that
 * intent. The tests tap the Wi-Fi-only box and the start button, then check the stored
 * preferences, the sync broadcast, the warning dialog and whether the screen finishes.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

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
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;

@RunWith(RobolectricTestRunner.class)
public class CloudFirstUseActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		// Both preferences are reset before sign-up so each test starts opted out, which is the
		// state open() relies on to reach the first-use screen.
		SyncPreferences.CloudSyncAllowed.setIsAllowed(app, false);
		SyncPreferences.CloudSyncAllowedRequest.setTimeInAppRequest(app, 0);
		AppHost.signUp("ann@example.com", "secret1");
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The cloud first-use screen as the capture screen opens it for a CLOUD user who has not opted in. */
	private CloudFirstUseActivity open() {
		Robolectric.buildActivity(SnapshotActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open;
		// The capture screen can start other activities first, so started intents are drained
		// until the first-use one appears. If none matches, getNextStartedActivity returns null
		// once the queue is empty and the loop fails with a NullPointerException.
		do {
			open = shadowOf(app).getNextStartedActivity();
		} while (!open.getComponent().getClassName().equals(CloudFirstUseActivity.class.getName()));
		CloudFirstUseActivity activity = Robolectric.buildActivity(CloudFirstUseActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Off Wi-Fi-only, "start sync" allows cloud sync, asks the service to sync and closes. */
	@Test
	public void startSyncAllowsCloudSync() {
		CloudFirstUseActivity activity = open();
		// The box starts checked: the second test starts sync without touching it and takes the
		// Wi-Fi-only path. So this one click turns Wi-Fi-only off, as the assertion on WifiOnly
		// confirms.
		activity.findViewById(R.id.check_wifi_only).performClick();
		activity.findViewById(R.id.start_sync).performClick();
		assertTrue(SyncPreferences.CloudSyncAllowed.isAllowed(app));
		assertFalse(SyncPreferences.WifiOnly.get(app));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.cogi.service.action.requestsync".equals(i.getAction())));
		assertTrue(activity.isFinishing());
	}

	/** Wi-Fi only without Wi-Fi allows sync but warns that nothing syncs until Wi-Fi is back. */
	@Test
	public void startSyncOnWifiOnlyWithoutWifiWarns() {
		CloudFirstUseActivity activity = open();
		activity.findViewById(R.id.start_sync).performClick();
		// Idling lets the posted warning dialog commit before its fragment is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SyncPreferences.CloudSyncAllowed.isAllowed(app));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("no_wifi"));
		assertFalse(activity.isFinishing());
	}
}
