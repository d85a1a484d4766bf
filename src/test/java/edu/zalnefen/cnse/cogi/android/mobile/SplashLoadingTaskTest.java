/*
 * Tests the migration and demo import that SplashActivity's loading work performs on a first start
 * or an update. setUp starts the host and serves a real CogiService, so the splash's binding
 * reaches it. Each test seeds state if needed, runs the splash until it finishes, and then reads
 * the results through the new preference classes.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PromotionsPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;

/** SplashActivity's LoadingTask: the preference migration and the demo import. */
@RunWith(RobolectricTestRunner.class)
public class SplashLoadingTaskTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		AppHost.serve(CogiService.class);
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Drives the splash until it finishes: up to 400 passes, each advancing the main looper by 100
	 * ms and sleeping 50 ms so that background threads can post results.
	 */
	private void startSplashAndWait() throws InterruptedException {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (int i = 0; i < 400 && !splash.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// Fails if the splash did not finish within the roughly 20 s of real time allowed.
		assertTrue(splash.isFinishing());
	}

	/** An update from 2.5.0 copies the old SharedPreferences into the new store once, then records the version. */
	@Test
	public void updateMigratesOldSettings() throws Exception {
		// commit writes synchronously, so the old keys are stored before the splash reads them; a
		// last version of 2.5.0 marks this start as an update that needs migration.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_state_last_version", "2.5.0")
				.putBoolean("pref_sync_wifi", true)
				.putInt("pref_snapshot_mp3_quality", 3)
				.putString("pref_sync_client_id", "client-7")
				.putBoolean("pref_import_explorecogi_promotional_session_2", false)
				.commit();
		startSplashAndWait();
		// Each old key maps to a new setting: pref_sync_wifi true becomes WifiOnly,
		// pref_snapshot_mp3_quality 3 becomes Mp3Quality 3, and pref_sync_client_id becomes
		// ClientId.
		assertTrue(SyncPreferences.WifiOnly.get(app));
		assertEquals(3, HighlightPreferences.Mp3Quality.get(app));
		assertEquals("client-7", SyncPreferences.ClientId.get(app));
		assertTrue(ApplicationState.LastAppVersion.isCurrentVersion(app));
		// The old promotional flag, set to false, is carried over, so an update does not import
		// the demo session.
		assertFalse(PromotionsPreferences.ImportExploreCogiPromotionalSession.get(app));
	}

	/** A first start imports the demo session into the current notebook, once. */
	@Test
	public void firstStartImportsTheDemoSession() throws Exception {
		startSplashAndWait();
		// No other session is created in this test, so the most recent session of the current
		// notebook is the imported demo.
		Session demo = User.get(app, null).getCurrentNotebook(app).getMostRecentSession(app);
		assertTrue(demo.isDemo());
		assertFalse(demo.getNotes(app).isEmpty());
		// The flag is false after the import, which keeps a later start from importing the demo
		// again.
		assertFalse(PromotionsPreferences.ImportExploreCogiPromotionalSession.get(app));
	}
}
