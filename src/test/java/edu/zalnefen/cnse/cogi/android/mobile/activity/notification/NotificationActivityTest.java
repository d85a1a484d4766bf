/*
 * Robolectric test of the notification list reached from the Snapshot main menu. With nobody
 * signed in, CogiService posts a "sign in" notice; the test checks that the list shows it and that
 * tapping it opens the create-account path. The service is created and bound by hand, so the
 * activities get that instance. The test then steps through started activities until the
 * notification list appears.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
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

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.OnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PhoneOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** With nobody signed in the service posts "sign in"; the menu's list shows it and leads to the premium overview. */
	@Test
	public void notSignedInNotificationLeadsToCreateAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		IBinder binder = Robolectric.buildService(CogiService.class).create().get().onBind(new Intent(app, CogiService.class));
		// Registers the binder so that binding to CogiService from the activities yields this
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CogiService.class), binder);
		SnapshotActivity snapshot = Robolectric.buildActivity(SnapshotActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		snapshot.getSupportFragmentManager().findFragmentByTag("main_menu_fragment").requireView()
				.findViewById(R.id.notifications).performClick();
		Intent open;
		// Other launches may come first, so started activities are skipped until the notification
		// list is reached.
		do {
			open = shadowOf(app).getNextStartedActivity();
		} while (!open.getComponent().getClassName().equals(NotificationActivity.class.getName()));
		NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
		ListView view = list.findViewById(R.id.list);
		// Waits up to about 5 s for the list to fill, since the notice arrives from the service in
		// the background.
		for (int i = 0; i < 100 && view.getCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// populateItems creates the row views so child 0 can be read and clicked.
		shadowOf(view).populateItems();
		assertEquals(app.getString(R.string.sign_in_or_create_account),
				((TextView) view.getChildAt(0).findViewById(R.id.message)).getText().toString());
		shadowOf(view).performItemClick(0);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(PhoneOnboardingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(OnboardingActivity.ACTION_CREATE_ACCOUNT, next.getAction());
		// The list closes itself after opening the next screen.
		assertTrue(list.isFinishing());
	}
}
