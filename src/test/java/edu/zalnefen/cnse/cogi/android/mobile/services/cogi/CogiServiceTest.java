package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.cogi.audioprocessor.Mp3PcmStream;
import com.cogi.audioprocessor.WavPcmStream;
import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.notes.AudioNoteMaintenanceService;

@RunWith(RobolectricTestRunner.class)
public class CogiServiceTest {

	private Application app;
	private final List<CogiServiceProxy> proxies = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// As Android 14 does for an app targeting it: a receiver registered without an export flag is refused.
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		// FileProvider keeps the roots of the first test's data folder in a static cache; each test has its own folder.
		Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// The microphone hears a 440 Hz tone.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long t;

			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				// reads come back three quarters full
				int n = size * 3 / 4;
				try {
					Thread.sleep(size * 1000L / 44100);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < n; i++, t++) {
					audio[offset + i] = (short) (8000 * Math.sin(t * 2 * Math.PI * 440 / 44100));
				}
				return n;
			}
		});
	}

	@After
	public void tearDown() {
		for (CogiServiceProxy proxy : proxies) {
			try {
				proxy.stopCurrentSession(); // which stops the microphone
			} catch (Exception e) {
				// no session
			}
		}
		ShadowAudioRecord.clearSource();
		System.clearProperty("robolectric.validateReceiverExportFlags");
		AppHost.stop();
	}

	/** Creates CogiService as the app's startService does and binds a proxy to it, as the screens do. */
	private CogiServiceProxy startAndBind() {
		CogiService service = Robolectric.buildService(CogiService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CogiService.class),
				service.onBind(new Intent(app, CogiService.class)));
		CogiServiceProxy proxy = new CogiServiceProxy();
		proxy.bind(app);
		proxies.add(proxy);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(proxy.isConnected());
		return proxy;
	}

	/** What CogiApplication broadcasts when one of the app's screens resumes. */
	private void screenResumed() {
		Intent visible = new Intent(CogiService.ACTION_AUDIO_BUFFERING_REQUEST);
		visible.putExtra(CogiService.EXTRA_AUDIO_BUFFERING_ENABLED, true);
		visible.putExtra(CogiService.EXTRA_ACTIVITY_VISIBLE, true);
		app.sendBroadcast(visible);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app to start AudioNoteMaintenanceService with the action; returns that intent's note. */
	private AudioNote awaitStarted(String action) throws Exception {
		for (int i = 0; i < 400; i++) {
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				if (action.equals(next.getAction())) {
					return next.getParcelableExtra(AudioNoteMaintenanceService.EXTRA_NOTE);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not started: " + action);
	}

	/** A session started through the proxy is a Session row, survives a restart of the service, and stops. */
	@Test
	public void sessionStartsIsRestoredAndStops() throws Exception {
		CogiServiceProxy proxy = startAndBind();
		proxy.changeUser(new User(null));
		Session started = proxy.startNewSession();
		assertNotNull(Session.get(app, started.getId()));

		CogiServiceProxy again = startAndBind();
		assertEquals(started.getId(), again.getCurrentSession().getId());
		assertEquals(started.getId(), again.stopCurrentSession().getId());
		assertNull(again.getCurrentSession());
		assertNull(startAndBind().getCurrentSession());
	}

	/** The Cogi button records the buffered microphone into a WAV note, then asks for its waveforms. */
	@Test
	public void audioSnapshotRecordsAWavNote() throws Exception {
		CogiServiceProxy proxy = startAndBind();
		List<String> events = new ArrayList<>();
		proxy.setOnSnapshotChangeListener(new CogiServiceProxy.OnSnapshotChangeListener() {
			@Override
			public void onAudioSnapshotStart(Context context) {
				events.add("start");
			}

			@Override
			public void onAudioSnapshotStop(Context context) {
				events.add("stop");
			}
		});
		proxy.changeUser(new User(null));
		screenResumed();
		proxy.startAudioSnapshot();
		assertTrue(proxy.isAudioSnapshotActive());
		Thread.sleep(1000);
		proxy.stopAudioSnapshot();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(proxy.isAudioSnapshotActive());
		assertEquals(List.of("start", "stop"), events);

		AudioNote note = awaitStarted(AudioNoteMaintenanceService.ACTION_GENERATE_WAVEFORMS);
		assertEquals(List.of(proxy.getCurrentSession().getId()), note.getSessionIds(app));
		File wav = note.getLocalAudioFile(app);
		WavPcmStream stream = new WavPcmStream(new FileInputStream(wav));
		stream.init();
		stream.close();
		assertEquals(44100, stream.getSampleRate());
		assertEquals(1, stream.getChannels());
		assertEquals(wav.length() - 44, stream.getNumSamples() * 2L);
		try (RandomAccessFile raf = new RandomAccessFile(wav, "r")) {
			raf.seek(4);
			assertEquals(wav.length() - 8, Integer.reverseBytes(raf.readInt()));
		}
		assertTrue(stream.getNumSamples() > 0.3 * 44100 && stream.getNumSamples() < 1.2 * 44100);
		assertTrue(Note.get(app, note.getId()).getDuration() > 0);
	}

	/** With live encoding on, the snapshot writes an MP3 beside the WAV, holding the same audio. */
	@Test
	public void liveEncodingWritesAnMp3OfTheSameLength() throws Exception {
		HighlightPreferences.EncodeAudioLive.setShouldEncodeLive(app, true);
		CogiServiceProxy proxy = startAndBind();
		proxy.changeUser(new User(null));
		screenResumed();
		proxy.startAudioSnapshot();
		Thread.sleep(1000);
		proxy.stopAudioSnapshot();
		AudioNote note = awaitStarted(AudioNoteMaintenanceService.ACTION_GENERATE_WAVEFORMS);
		long wavSamples = (note.getLocalAudioFile(app).length() - 44) / 2;
		Mp3PcmStream mp3 = new Mp3PcmStream(new FileInputStream(note.getCompressedAudioFile(app)));
		mp3.init();
		long mp3Samples = 0;
		for (byte[] b = new byte[4096]; ; ) {
			int n = mp3.read(b, 0, b.length);
			if (n < 0) break;
			mp3Samples += n / 2;
		}
		mp3.close();
		// LAME adds its encoder delay and pads the last frame (1152 samples a frame)
		assertEquals(wavSamples, mp3Samples, 3 * 1152);
	}

	/** Starts an audio snapshot with a screen shown, then a call to a number in no contact. */
	private CogiServiceProxy callDuringSnapshot() throws Exception {
		CogiServiceProxy proxy = startAndBind();
		proxy.changeUser(new User(null));
		screenResumed();
		proxy.startAudioSnapshot();
		// the device's contacts provider, which Robolectric lacks, knows no one with the called number
		RoboCursor noContact = new RoboCursor();
		noContact.setColumnNames(List.of(ContactsContract.Contacts._ID));
		shadowOf(app.getContentResolver()).setCursor(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "5551234"), noContact);
		proxy.onStartCall(new Call(null, "5550100", "5551234", Call.SyncState.CAPTURING));
		return proxy;
	}

	/** A call that starts during an audio snapshot goes on recording it with the microphone buffering. */
	@Test
	public void callStartDuringSnapshotKeepsBuffering() throws Exception {
		CogiServiceProxy proxy = callDuringSnapshot();
		assertNotNull(proxy.getCurrentCall());
		assertTrue(proxy.isAudioSnapshotActive());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(proxy.getAudioBufferTime() > 0);
	}

	/** Stopping the session after a coalescing snapshot in a call, once no screen is shown, keeps the call and no session. */
	@Test
	public void sessionStopAfterSnapshotInCallEndsTheSession() throws Exception {
		HighlightPreferences.ShouldCoalesce.set(app, true);
		CogiServiceProxy proxy = callDuringSnapshot();
		proxy.stopAudioSnapshot();
		app.sendBroadcast(new Intent(CogiService.ACTION_AUDIO_BUFFERING_REQUEST)
				.putExtra(CogiService.EXTRA_AUDIO_BUFFERING_ENABLED, false).putExtra(CogiService.EXTRA_ACTIVITY_VISIBLE, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(proxy.getCurrentSession());
		proxy.stopCurrentSession();
		assertNull(proxy.getCurrentSession());
		assertNotNull(proxy.getCurrentCall());
	}

	/** A service that died during a snapshot ends that note on its next start, keeps the session and tells the user. */
	@Test
	public void restartAfterDeathDuringSnapshotEndsTheNote() throws Exception {
		CogiServiceProxy proxy = startAndBind();
		proxy.changeUser(new User(null));
		screenResumed();
		proxy.startAudioSnapshot();
		Thread.sleep(300);
		Session session = proxy.getCurrentSession();

		CogiServiceProxy restarted = startAndBind();
		assertFalse(restarted.isAudioSnapshotActive());
		assertEquals(session.getId(), restarted.getCurrentSession().getId());
		List<? extends Note> notes = session.getNotes(app);
		assertEquals(1, notes.size());
		assertTrue(notes.get(0).getDuration() > 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(app.getResources().getInteger(R.integer.service_killed_notification)));
	}

	/** Signing in after working without an account gives that user the earlier sessions and starts the user's syncs. */
	@Test
	public void firstSignInAdoptsSessionsAndSchedulesSync() throws Exception {
		CogiServiceProxy proxy = startAndBind();
		proxy.changeUser(new User(null));
		Session session = proxy.startNewSession();
		Account account = new Account("ann@example.com", User.ACCOUNT_TYPE);
		shadowOf(AccountManager.get(app)).addAccount(account);
		// the device's contacts provider, which Robolectric lacks, holds no Cogi contact yet
		shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return false;
			}

			@Override
			public void close() {
			}
		});
		proxy.changeUser(new User(account));
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 200 && Session.get(app, session.getId()).getCreator() == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("ann@example.com", Session.get(app, session.getId()).getCreator());
		assertEquals("ann@example.com", proxy.getCurrentUser().getName());
		Bundle extras = ShadowContentResolver.getStatus(account, "edu.zalnefen.cnse.android.cogi").syncExtras;
		assertTrue(extras.getBoolean("com.cogi.mobile.sync.extra.user"));
		assertEquals(2, ContentResolver.getPeriodicSyncs(account, "edu.zalnefen.cnse.android.cogi").size());
		assertFalse(shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
	}

	/** Removing the Cogi account in the system's settings signs the running service out. */
	@Test
	public void removedAccountSignsOut() throws Exception {
		CogiService service = Robolectric.buildService(CogiService.class).create().get();
		CogiServiceProvider provider = CogiServiceProvider.Stub.asInterface(service.onBind(new Intent(app, CogiService.class)));
		Account account = new Account("ann@example.com", User.ACCOUNT_TYPE);
		shadowOf(AccountManager.get(app)).addAccount(account);
		provider.changeUser(new User(account));
		assertTrue(provider.getCurrentUser().hasAccount());
		AccountManager.get(app).removeAccountExplicitly(account);
		app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			if (next.getComponent().getClassName().equals(CogiService.class.getName())) {
				service.onStartCommand(next, 0, 1);
			}
		}
		assertFalse(provider.getCurrentUser().hasAccount());
	}

	/** Wifi connecting while the service runs asks for a sync; no manifest receiver waits for it (Android 8+ would not call one). */
	@Test
	public void wifiConnectingRequestsASync() {
		Robolectric.buildService(CogiService.class).create();
		Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		assertTrue(app.getPackageManager().queryBroadcastReceivers(wifi, 0).isEmpty());
		app.sendBroadcast(wifi.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(sent -> CogiService.ACTION_REQUEST_SYNC_CURRENT_USER.equals(sent.getAction())));
	}
}
