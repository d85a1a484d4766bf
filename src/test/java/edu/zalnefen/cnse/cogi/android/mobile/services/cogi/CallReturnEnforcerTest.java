/*
 * Drives CallReturnEnforcer directly for each value of the CogiManaged call preference and checks
 * which screen it launches. runWith saves the value, marks the app paused, runs the enforcer once
 * and pops the next started activity from Robolectric's shadow application. Each call consumes
 * what it launched, so the three cases in one test do not see each other's activities.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.zalnefen.cnse.cogi.android.mobile.CallActionDialog;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CallPreferences;

/** After a Cogi call starts with the app hidden, the "Cogi calls" setting decides whether to come back. */
@RunWith(RobolectricTestRunner.class)
public class CallReturnEnforcerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent runWith(CallPreferences.CogiManaged.Value value) {
		CallPreferences.CogiManaged.save(app, value);
		// Pausing comes before run, so the enforcer sees the app as off screen.
		CogiApplication.activityPaused();
		new CallReturnEnforcer(app).run();
		// Returns null when nothing was launched, which is what the PHONE case asserts.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void hiddenAppReturnsAsksOrStaysOnThePhone() {
		assertEquals(SnapshotActivity.class.getName(), runWith(CallPreferences.CogiManaged.Value.RETURN).getComponent().getClassName());
		Intent ask = runWith(CallPreferences.CogiManaged.Value.ASK);
		assertEquals(CallActionDialog.class.getName(), ask.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the check.
		assertEquals(2, ask.getIntExtra("com.cogi.CallActionDialog.type", 0));
		assertNull(runWith(CallPreferences.CogiManaged.Value.PHONE));
	}
}
