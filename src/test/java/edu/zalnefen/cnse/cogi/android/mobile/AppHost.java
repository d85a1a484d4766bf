package edu.zalnefen.cnse.cogi.android.mobile;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.cogi.stub.cloud.CloudServer;
import com.cogi.stub.watson.WatsonServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;
import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.account.RegisterUserTask;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;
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
		// Runs before any setting is written, because it installs a fresh preferences database
		// helper; writes made earlier would go through the helper left over from the previous
		// test's app.
		newProcess();
		cloud = CloudServer.start();
		watson = WatsonServer.start();
		SyncPreferences.CloudServer.set(app, cloud.baseUrl());
		// The first start copies the older settings store over the new one: point both at the stand-in.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_sync_cloud_server", cloud.baseUrl()).commit();
		Preferences.Editor editor = CogiPreferences.getPreferences(app).edit();
		editor.putString(SpeechRecognizer.ENDPOINT_KEY, watson.endpoint());
		editor.apply();
	}

	/**
	 * Signs a user up through the app's RegisterUserTask, keeps the token CogiAuthenticator hands
	 * out as Android's account service does, and makes CogiService (bound by the app) current with it.
	 */
	public static User signUp(String email, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// create runs the service's onCreate before onBind, so the binder comes from a fully
		// created instance.
		IBinder binder = Robolectric.buildService(CogiService.class).create().get().onBind(new Intent(app, CogiService.class));
		// From here on, a bindService call for this component receives the same binder instead of
		// an unconnected binding.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CogiService.class), binder);
		// execute().get() blocks until the registration task finishes and yields the registered
		// user.
		User user = new RegisterUserTask(app, email, password) {
		}.execute().get();
		// Passes no response and no options, and takes the token from the returned Bundle under
		// KEY_AUTHTOKEN.
		String token = new CogiAuthenticator(app).getAuthToken(null, user.getAccount(), User.ACCOUNT_TYPE, null)
				.getString(AccountManager.KEY_AUTHTOKEN);
		// Caches the token in AccountManager, so later token lookups for this account find it
		// without calling the authenticator.
		AccountManager.get(app).setAuthToken(user.getAccount(), User.ACCOUNT_TYPE, token);
		// Works only if onBind returned a CogiServiceProvider.Stub; otherwise asInterface returns
		// null and this call throws a NullPointerException.
		CogiServiceProvider.Stub.asInterface(binder).changeUser(user);
		return user;
	}

	/** Lets the app's bindService reach a created instance of one of its own local services, as a device would. */
	public static <T extends android.app.Service> T serve(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		// Creates the service first, so that onBind below runs on a created instance.
		T service = Robolectric.buildService(type).create().get();
		// Unlike signUp, this registers the binder by Intent as well as by component, so a
		// bindService call with an equal Intent is matched.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
				new ComponentName(app, type), service.onBind(new Intent(app, type)));
		return service;
	}

	/**
	 * Forgets what the app keeps per process (databases, FileProvider roots, JobIntentService
	 * schedulers, legacy cloud proxy, sync adapter, pending cloud first-use launch): Robolectric gives each test a new app but
	 * keeps static fields. start() calls it.
	 */
	public static void newProcess() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The helper class is loaded by name and built with reflection; the new instance, made
		// with the current app as its Context, replaces PreferencesProvider's static dbHelper.
		Class<?> helper = Class.forName("edu.zalnefen.ssg.android.utils.prefs.PreferencesDbHelper");
		java.lang.reflect.Constructor<?> make = helper.getDeclaredConstructor(android.content.Context.class);
		make.setAccessible(true);
		setStatic(edu.zalnefen.ssg.android.utils.prefs.PreferencesProvider.class, "dbHelper", make.newInstance(app));
		// The old helper is cleared before a new CogiProvider is created, so no database handle
		// from an earlier app survives into this test.
		setStatic(edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiProvider.class, "dbHelper", null);
		Robolectric.buildContentProvider(edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiProvider.class).create();
		// FileProvider keeps its path strategies in this static cache; an empty map forces them to
		// be rebuilt from the current app's directories.
		setStatic(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
		// JobIntentService keeps one work enqueuer per component in this static map, and clearing
		// it lets the enqueuers be made again for the new app.
		java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		enqueuers.setAccessible(true);
		((java.util.Map<?, ?>) enqueuers.get(null)).clear();
		setStatic(edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit.class, "instance", null);
		setStatic(edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService.class, "syncAdapter", null);
		// Reset to false so that the first-use screen is not treated as already showing when the
		// next test starts.
		setStatic(edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudFirstUseActivity.class, "isShowing", false);
	}

	/**
	 * getDeclaredField finds only fields declared on type itself, and set with a null target works
	 * only for static fields; a renamed field throws NoSuchFieldException.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static void stop() {
		// The null checks let stop run after a start that failed before the servers were up, and
		// nulling the field means a second stop does nothing.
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
