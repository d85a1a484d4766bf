package edu.zalnefen.cnse.cogi.android.mobile;

import android.Manifest;
import android.app.Application;

import com.cogi.stub.cloud.CloudServer;
import com.cogi.stub.watson.WatsonServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;
import edu.zalnefen.cnse.cogi.android.mobile.asr.SpeechRecognizer;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;

/**
 * The host's part of a start, for tests and the start command: the stand-ins in stubs/ are started
 * and the app's settings pointed at them, and the permissions a user grants are granted.
 */
public final class AppHost {

	public static CloudServer cloud;
	public static WatsonServer watson;

	private AppHost() {
	}

	public static void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		cloud = CloudServer.start();
		watson = WatsonServer.start();
		SyncPreferences.CloudServer.set(app, cloud.baseUrl());
		Preferences.Editor editor = CogiPreferences.getPreferences(app).edit();
		editor.putString(SpeechRecognizer.ENDPOINT_KEY, watson.endpoint());
		editor.apply();
	}

	public static void stop() {
		if (cloud != null) {
			cloud.stop();
			cloud = null;
		}
		if (watson != null) {
			watson.stop();
			watson = null;
		}
	}
}
