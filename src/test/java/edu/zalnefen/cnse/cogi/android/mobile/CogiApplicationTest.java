/*
 * Checks that rescueSyncFromTransientStates puts a session stuck in SYNCING back into
 * UNSYNCHRONIZED, after the rescue the app starts at launch has finished.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

@RunWith(RobolectricTestRunner.class)
public class CogiApplicationTest {

	/** A start after the process died mid-sync puts the session back into the state that sync retries. */
	@Test
	public void startRescuesSessionsLeftMidSync() throws Exception {
		AppHost.newProcess();
		CogiApplication app = (CogiApplication) RuntimeEnvironment.getApplication();
		// Joins every thread that is running code of one of CogiApplication's nested classes, so
		// the launch rescue cannot run while the test's own session is being set up.
		for (Thread thread : Thread.getAllStackTraces().keySet()) { // the start's own rescue ends first
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().startsWith(CogiApplication.class.getName() + "$")) {
					thread.join();
					break;
				}
			}
		}
		int id = User.get(app, null).getCurrentNotebook(app).newSession(app).getId();
		// getToSynchronize leaves the session in SYNCING, which is the state a process death
		// mid-sync would leave behind.
		assertEquals(Session.SyncState.SYNCING, Session.getToSynchronize(app, id).getSyncState());
		app.rescueSyncFromTransientStates();
		// Polls for up to 100 × 20 ms, about 2 s, because the rescue finishes on another thread.
		for (int i = 0; i < 100 && Session.get(app, id).getSyncState() != Session.SyncState.UNSYNCHRONIZED; i++) {
			Thread.sleep(20);
		}
		assertEquals(Session.SyncState.UNSYNCHRONIZED, Session.get(app, id).getSyncState());
	}
}
