/*
 * Robolectric tests for the standard settings screen, whose rows are reached by position among the
 * children of its content view. setUp stores a buffer length of 30 and Wi-Fi-only off before
 * building the screen, so the dialog's checked item and the toggle's first flip have known
 * starting points. One test picks a length in the dialog opened from row 1 and checks the stored
 * value. The other toggles the last row, the Wi-Fi-only checkbox row, through both the row and its
 * box.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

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

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;

@RunWith(RobolectricTestRunner.class)
public class StandardPreferencesActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ViewGroup rows;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		HighlightPreferences.BufferLength.set(app, 30);
		SyncPreferences.WifiOnly.set(app, false);
		StandardPreferencesActivity settings = Robolectric.buildActivity(StandardPreferencesActivity.class).setup().get();
		rows = settings.findViewById(R.id.content);
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The buffer length dialog marks the stored length and stores the one picked. */
	@Test
	public void bufferLengthDialogStoresThePickedLength() {
		rows.getChildAt(1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		// Item 1 is checked for the stored 30, and picking item 3 stores 120000. The dialog maps
		// list positions to stored lengths rather than storing the position itself.
		assertEquals(1, choices.getCheckedItemPosition());
		shadowOf(choices).performItemClick(3);
		assertEquals(120000, HighlightPreferences.BufferLength.get(app));
		// A single pick both stores the length and dismisses the dialog.
		assertFalse(dialog.isShowing());
	}

	/** A checkbox row toggles its setting whether the row or its box is tapped. */
	@Test
	public void wifiOnlyRowAndBoxToggleTheSetting() {
		ViewGroup wifiRow = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
		CheckBox box = wifiRow.findViewById(R.id.checkbox);
		wifiRow.performClick();
		assertTrue(SyncPreferences.WifiOnly.get(app));
		assertTrue(box.isChecked());
		// Clicking the box directly must flip the setting back, so row clicks and box clicks
		// change the same setting and keep the box in step.
		box.performClick();
		assertFalse(SyncPreferences.WifiOnly.get(app));
		assertFalse(box.isChecked());
	}
}
