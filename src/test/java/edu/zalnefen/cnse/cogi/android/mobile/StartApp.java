/*
 * Launches the app inside Robolectric from a plain main method and prints each screen it reaches
 * as an indented view tree. main hands the single launch test to JUnit, and launch starts AppHost
 * first and stops it in a finally block. launch builds SplashActivity, lets the splash's timer
 * run, then builds whichever activity the splash started and prints that one too. print walks the
 * views depth first.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: launches the app under Robolectric (its host here) the way a device
 * would — CogiApplication, then the launcher SplashActivity — with the cloud stand-in started first,
 * and prints what the screen shows. Run with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		// Running launch through JUnitCore, rather than calling it directly, is what sets up the
		// Robolectric environment for it; the exit code is 0 only when the test passed.
		Result result = new JUnitCore().run(Request.method(StartApp.class, "launch"));
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		AppHost.start();
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			System.out.println("== " + splash.getClass().getSimpleName());
			print(splash.getWindow().getDecorView(), "");
			// Advances the main looper by the splash's minimum visible time, so work the splash
			// posted with that delay runs and can start the next activity.
			ShadowLooper.idleMainLooper(SplashActivity.MIN_TIME_VISIBLE, java.util.concurrent.TimeUnit.MILLISECONDS);
			Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
			// Nothing more is printed when the splash started no activity, or started an intent
			// that names no component.
			if (next != null && next.getComponent() != null) {
				Activity activity = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				System.out.println("== " + activity.getClass().getSimpleName());
				print(activity.getWindow().getDecorView(), "");
			}
		} finally {
			AppHost.stop();
		}
	}

	/** Prints a view tree: class, id name, text and visibility. */
	static void print(View view, String indent) {
		// A gone view is skipped together with its whole subtree; invisible views are still
		// printed and marked as invisible.
		if (view.getVisibility() == View.GONE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Only positive ids are looked up. If the lookup throws, as it does for an id with no
		// resource entry, the line is printed without a name.
		if (view.getId() != View.NO_ID && view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException ignored) {
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view.getVisibility() == View.INVISIBLE) {
			line.append(" (invisible)");
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
