/*
 * Robolectric test for the cloud storage warning. It creates WarnCloudStorageService, sets its
 * static usage figures by reflection, and calls the private postWarningIfAppropriate to post the
 * notification. It then fires the notification's delete intent, runs the service it starts, and
 * checks that the dismissal is recorded in ApplicationState.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;

/** The cloud storage warning, and its dismissal when the user swipes it away. */
@RunWith(RobolectricTestRunner.class)
public class WarnCloudStorageServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Sets one of the usage figures the service last read from the cloud. */
	private static void setUsage(String name, double kilobytes) throws ReflectiveOperationException {
		// The fields are static, so set is given null for the instance; the name must match the
		// declared field exactly.
		Field field = WarnCloudStorageService.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, kilobytes);
	}

	/** A swiped-away warning starts this service, which records the dismissal. */
	@Test
	public void swipingTheWarningAwayIsRecorded() throws Exception {
		WarnCloudStorageService service = Robolectric.buildService(WarnCloudStorageService.class).create().get();
		// 95 of 100 MB used, in the kilobytes the cloud reports
		setUsage("used", 95000.0);
		setUsage("available", 100000.0);
		// The method is private, so it is found and opened by reflection.
		Method post = WarnCloudStorageService.class.getDeclaredMethod("postWarningIfAppropriate");
		post.setAccessible(true);
		post.invoke(service);
		// Looked up by the same integer resource the service posts under; if nothing was posted,
		// warning is null and deleteIntent.send fails.
		Notification warning = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(app.getResources().getInteger(R.integer.storage_warning_notification));
		// The flag must start false, or the final assertion would prove nothing.
		assertFalse(ApplicationState.StorageWarningNotification.isRecentlyDismissed(app));

		// The system sends this intent when the user swipes the notification away.
		warning.deleteIntent.send();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, WarnCloudStorageService.class), started.getComponent());
		// A second service instance is built with the started intent, so onStartCommand sees the
		// dismissal action.
		Robolectric.buildService(WarnCloudStorageService.class, started).create().startCommand(0, 1);
		assertTrue(ApplicationState.StorageWarningNotification.isRecentlyDismissed(app));
	}
}
