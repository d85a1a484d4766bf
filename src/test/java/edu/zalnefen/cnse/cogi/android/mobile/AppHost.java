package edu.zalnefen.cnse.cogi.android.mobile;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;

/**
 * The host's part of a start, for tests and the start command: the stand-ins in stubs/ are started
 * and the app's settings pointed at them, and the permissions a user grants are granted.
 */
public final class AppHost {

	private AppHost() {
	}

	public static void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
	}

	public static void stop() {
	}
}
