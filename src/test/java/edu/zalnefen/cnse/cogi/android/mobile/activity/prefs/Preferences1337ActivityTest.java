/*
 * Robolectric tests for the hidden developer settings reached from the About screen, and for the
 * attributions page About links to. enterCode taps the first About row ten times, types a code
 * into the dialog that appears, confirms it and returns the next started intent, or null when
 * nothing started. The main test builds developer settings from that intent and changes a sync
 * setting through one of its rows. It then hands the OK result back to About, which must finish
 * with the close-all result code.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import edu.zalnefen.cnse.cogi.android.mobile.AboutCogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.AttributionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;

@RunWith(RobolectricTestRunner.class)
public class Preferences1337ActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AboutCogiActivity about;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		about = Robolectric.buildActivity(AboutCogiActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Ten taps on the version, then the code typed into the dialog that comes up. */
	private Intent enterCode(String code) {
		ListView list = about.findViewById(android.R.id.list);
		// Ten item clicks on row 0 bring up the code dialog, which is then fetched as the latest
		// dialog shown.
		for (int i = 0; i < 10; i++) shadowOf(list).performItemClick(0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the positive button posted before the started intent is read. For a
		// wrong code nothing is started, so null comes back.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(about).getNextStartedActivity();
	}

	/** "1337" opens developer settings; its rows change settings; leaving closes About too. */
	@Test
	public void code1337OpensDeveloperSettings() {
		// Starting from disallowed makes the row click's effect visible as a change to allowed.
		SyncPreferences.CloudSyncAllowed.setIsAllowed(app, false);
		Intent open = enterCode("1337");
		Preferences1337Activity dev = Robolectric.buildActivity(Preferences1337Activity.class, open).setup().get();
		ViewGroup rows = dev.findViewById(R.id.content);
		// Child 6 of the settings content is the row that turns cloud sync on. The index depends
		// on row order, so adding or reordering rows moves it.
		rows.getChildAt(6).performClick();
		assertTrue(SyncPreferences.CloudSyncAllowed.isAllowed(app));
		dev.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(dev).getResultCode());
		// Robolectric does not pass results between activities built separately, so About is given
		// the developer screen's OK result by hand through receiveResult.
		shadowOf(about).receiveResult(open, Activity.RESULT_OK, null);
		assertEquals(CogiApplication.RESULT_CLOSE_ALL, shadowOf(about).getResultCode());
		assertTrue(about.isFinishing());
	}

	/** Any other code opens nothing. */
	@Test
	public void wrongCodeOpensNothing() {
		assertNull(enterCode("1234"));
	}

	/** Attributions, from About, name the outside libraries the app ships. */
	@Test
	public void attributionNamesTheShippedLibraries() {
		shadowOf((ListView) about.findViewById(android.R.id.list)).performItemClick(1);
		AttributionActivity attribution = Robolectric.buildActivity(AttributionActivity.class,
				shadowOf(about).getNextStartedActivity()).setup().get();
		// The attribution text is the first child of the first child of the content view: one text
		// view inside a scroll container.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) attribution.findViewById(android.R.id.content)).getChildAt(0);
		String text = ((TextView) scroll.getChildAt(0)).getText().toString();
		// Each name doubles as the assertion message, so a failure reports which library is
		// missing from the text.
		for (String library : new String[] {"HockeySDK", "Retrofit", "Watson", "Flexbox", "Commons IO", "JLayer", "jump3r", "Firebase", "Facebook"}) {
			assertTrue(library, text.contains(library));
		}
	}
}
