/*
 * Drives whole sync rounds against the app's cloud and checks what they leave behind. Each test
 * sets up data on the device or straight in the cloud, then calls sync(). sync() binds
 * CogiSyncService, starts its adapter the way the framework would, and retries while the adapter
 * answers that a sync is already in progress. It then waits out the adapter's static executor and
 * runs every job the round enqueued; WorkKeepingJobScheduler captures those jobs into a static
 * list that setUp empties. A round that asks for a follow-up sync is continued with
 * requestedSync(), which reads the extras of the app's latest request to ContentResolver.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import com.cogi.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;

/**
 * Registering WorkKeepingJobScheduler as a shadow is what fills the work list; without it, sync()
 * would find no jobs to run after the adapter finishes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CogiSyncAdapterTest.WorkKeepingJobScheduler.class)
public class CogiSyncAdapterTest {

	private Application app;
	private User user;
	/**
	 * The auth token the account manager holds for the signed-up user; the tests use it to act on
	 * the cloud directly, beside the app.
	 */
	private String token;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		user = AppHost.signUp("ann@example.com", "secret1");
		token = AccountManager.get(app).peekAuthToken(user.getAccount(), User.ACCOUNT_TYPE);
		SyncPreferences.CloudSyncAllowed.setIsAllowed(app, true);
		// work is static and outlives a test, so without this the jobs captured in one test would
		// run in the next test's sync().
		WorkKeepingJobScheduler.work.clear();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Runs one sync as the framework does: binds CogiSyncService and starts its adapter; then runs
	 * the jobs the sync enqueued, as the device's JobScheduler would.
	 */
	private void sync(Bundle extras) throws Exception {
		CogiSyncService service = Robolectric.buildService(CogiSyncService.class).create().get();
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
		// One-element arrays let the anonymous ISyncContext below write the result and thread back
		// to this method.
		SyncResult[] result = new SyncResult[1];
		Thread[] syncThread = new Thread[1];
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager is the caller
		// Starts the sync up to 50 times while no result has come back or the adapter answered
		// syncAlreadyInProgress; if all 50 are refused, the assertFalse after the loop fails.
		for (int tries = 0; tries < 50 && (result[0] == null || result[0].syncAlreadyInProgress); tries++) {
			CountDownLatch done = new CountDownLatch(1);
			// onFinished keeps the result and the thread it ran on; that thread decides below
			// whether there is a sync thread to join.
			adapter.startSync(new ISyncContext.Stub() {
				@Override
				public void sendHeartbeat() {
				}

				@Override
				public void onFinished(SyncResult syncResult) {
					result[0] = syncResult;
					syncThread[0] = Thread.currentThread();
					done.countDown();
				}
			}, "edu.zalnefen.cnse.android.cogi", user.getAccount(), extras);
			// Waits at most 600 × 100 ms = 60 s and idles the main looper between waits, so that
			// whatever the sync posts to the main thread is run meanwhile.
			for (int i = 0; i < 600 && !done.await(100, TimeUnit.MILLISECONDS); i++) {
				shadowOf(getMainLooper()).idle();
			}
			// Fails when onFinished never came within those 60 s.
			assertEquals(0, done.getCount());
			// The sync thread reports before it leaves the adapter's running syncs: wait for it to end,
			// so that the next sync is not refused as already in progress.
			if (syncThread[0] != Thread.currentThread()) {
				// The join is bounded at 60 s and is skipped when onFinished ran on this very
				// thread, which cannot join itself.
				syncThread[0].join(60000);
			}
		}
		assertFalse(result[0].syncAlreadyInProgress);
		// The sync's conversation pass runs on the adapter's executor; then the jobs it enqueued run.
		Field executor = CogiSyncAdapter.class.getDeclaredField("executor");
		// executor is a static field, so it is read with get(null); awaiting a no-op submitted now
		// covers the pass queued earlier only if the executor runs tasks in the order submitted.
		executor.setAccessible(true);
		((ExecutorService) executor.get(null)).submit(() -> null).get();
		// Drains the captured work front to back; a handler that enqueues more work appends to the
		// same list, so the loop ends only when no work is left.
		while (!WorkKeepingJobScheduler.work.isEmpty()) {
			Intent work = WorkKeepingJobScheduler.work.remove(0);
			// The component set in WorkKeepingJobScheduler.enqueue names the service class; each
			// item gets a freshly created instance, and onHandleWork is called directly on this
			// thread.
			Class<?> type = Class.forName(work.getComponent().getClassName());
			Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
			handle.setAccessible(true);
			handle.invoke(Robolectric.buildService(type.asSubclass(Service.class)).create().get(), work);
		}
	}

	/** The extras of the sync the app last asked the framework for. */
	private Bundle requestedSync() {
		// syncExtras holds the extras of the latest request for this account and authority, so the
		// returned Bundle is the app's most recent ask; the assertTrue fails when the app asked
		// for none.
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(user.getAccount(), "edu.zalnefen.cnse.android.cogi");
		assertTrue(status.syncRequests > 0);
		return status.syncExtras;
	}

	/** MPEG-1 layer III frames (128 kbit/s, 44.1 kHz), silent. */
	private static byte[] mp3(int frames) {
		// Each frame is 417 bytes, and only its first three bytes are set while the rest stay
		// zero; mp3(3000), for example, is 1,251,000 bytes.
		byte[] data = new byte[frames * 417];
		for (int i = 0; i < frames; i++) {
			data[i * 417] = (byte) 0xff;
			data[i * 417 + 1] = (byte) 0xfb;
			data[i * 417 + 2] = (byte) 0x90;
		}
		return data;
	}

	/** A recorded session with one audio note whose MP3 is ready. */
	private AudioNote record(byte[] audio) throws Exception {
		// Builds the note as a finished recording: a new session in the current notebook, an audio
		// note stamped now, and its MP3 written to the note's own new file before
		// setCompressedAudio is given that file, then marked done recording.
		Session session = user.getCurrentNotebook(app).newSession(app);
		AudioNote note = (AudioNote) session.newNote(app, Note.Type.AUDIO, System.currentTimeMillis());
		File file = note.getNewAudioFile(app, AudioNote.FileType.MP3);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(audio);
		}
		note.setCompressedAudio(app, file);
		note.setDoneRecording(app);
		return note;
	}

	@Test
	public void syncPushesSessionAndAudioInChunks() throws Exception {
		byte[] audio = mp3(3000); // 1.25 MB: two chunks
		AudioNote note = record(audio);
		Session session = Session.get(app, note.getSessionIds(app).get(0));
		String webSession = UUID.randomUUID().toString();
		// The session is put straight into the cloud before the first sync, so that sync meets a
		// session this device never made and pulls it.
		putSessionFromAnotherDevice(webSession, "From the web", "");

		sync(new Bundle());
		// The pass finds its own push in the cloud's update list and asks for another sync.
		sync(requestedSync());

		CloudProxy proxy = new CloudProxy(app);
		// Session.get reads the stored session again after both syncs, rather than relying on the
		// object taken before them.
		assertEquals(Session.SyncState.PUSHED, Session.get(app, session.getId()).getSyncState());
		assertEquals(session.getUuid(), proxy.getSession(token, session.getUuid()).getUuid());
		assertEquals(Attachment.SyncState.SYNCHRONIZED, note.getCompressedAudioAttachment(app).getSyncState());
		// The cloud reports usage in thousands of bytes: 1,251,000 bytes of audio give 1251.0
		// (within 0.001), which holds only if both chunks arrived and the file was stored once.
		assertEquals(audio.length / 1000.0, proxy.getMediaStorageUsage(token).get(0), 0.001);
		assertEquals("From the web", Session.get(app, webSession).getTitle(app));
		assertEquals(Session.SyncState.PUSHED, Session.get(app, webSession).getSyncState());
	}

	/** A session made on another device, put to the cloud in the JSON the app's client sends. */
	private void putSessionFromAnotherDevice(String uuid, String title, String notes) throws Exception {
		// Posts raw JSON under the test's token, bypassing the app's client, so the app meets this
		// session only through a sync.
		HttpURLConnection connection = (HttpURLConnection) new URL(AppHost.cloud.baseUrl() + "/sessions/").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("auth-token", token);
		connection.setRequestProperty("Content-Type", "application/json");
		long now = System.currentTimeMillis();
		// The JSON is built by concatenation with nothing escaped, so title must not hold quotes
		// or backslashes. notes is inserted after version_time inside the session object, so it
		// must be empty or start with a comma.
		connection.getOutputStream().write(("{\"session\":{\"uuid\":\"" + uuid + "\",\"title\":\"" + title
				+ "\",\"start_time\":" + now + ",\"last_activity_time\":" + now + ",\"session_type\":\"regular\","
				+ "\"is_deleted\":false,\"version_code\":\"w1\",\"version_time\":" + now + notes + "}}").getBytes("UTF-8"));
		// A refused post fails here, before any sync runs.
		assertEquals(200, connection.getResponseCode());
	}

	/** A transcript ordered on another device comes down once the note's transcript tab finds it in the cloud. */
	@Test
	public void cloudTranscriptIsPulledWhenTheTabAsks() throws Exception {
		String webSession = UUID.randomUUID().toString(), noteUuid = UUID.randomUUID().toString();
		long now = System.currentTimeMillis();
		// The note's transcript attributes carry request_time but no uuid, which the cloud keeps
		// as an order for a transcript. That order is what putTranscript finds, so it answers
		// true.
		putSessionFromAnotherDevice(webSession, "From the web", ",\"notes_attributes\":[{\"uuid\":\"" + noteUuid
				+ "\",\"note_type\":\"audio\",\"start_time\":" + now + ",\"duration\":5000,\"title\":\"Talk\","
				+ "\"note_transcript_attributes\":{\"request_time\":" + now + "}}]");
		assertTrue(AppHost.cloud.putTranscript(noteUuid, "Hello there."));
		// As in the push test, the first sync pulls and asks for another, which is run with the
		// extras it requested.
		sync(new Bundle());
		sync(requestedSync());

		AudioNote note = (AudioNote) Session.get(app, webSession).getNotes(app, new Note.Type[] {Note.Type.AUDIO}).get(0);
		assertTrue(note.isTranscribing(app)); // as the transcript tab's loader asks
		shadowOf(getMainLooper()).idle(); // CogiService turns the app's request into a sync request
		// Only this third sync, run from the request that the idle above produced, brings the
		// transcript text down.
		sync(requestedSync());
		assertEquals("Hello there.", note.getTranscriptText(app));
	}

	/** A full cloud (402 on a chunk) posts the out-of-storage notice, and media waits out the throttle. */
	@Test
	public void fullCloudNotifiesAndThrottlesMedia() throws Exception {
		CloudProxy proxy = new CloudProxy(app);
		String offer = user.getPrimarySubscription(app).getOffer().getUuid();
		// With no offer left, the user's quota is zero, so even the first chunk of the 41,700-byte
		// recording is refused with 402.
		proxy.unsubscribe(token, offer); // the cloud has no room left for this user
		AudioNote note = record(mp3(100));

		sync(new Bundle());
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// The notice is looked up by the id the app's resources give it; Robolectric returns null
		// when no notification was posted with that id, and the next line then fails.
		Notification notice = shadowOf(manager).getNotification(app.getResources().getInteger(R.integer.out_of_store_notification));
		assertEquals(app.getPackageName(), shadowOf(notice.deleteIntent).getSavedIntent().getPackage()); // reaches its receiver
		assertTrue(SyncPreferences.SyncThrottleState.isThrottled(app));

		proxy.subscribe(token, offer); // room again, but within the throttle no media is pushed
		Bundle explicit = new Bundle();
		// Even an explicit sync leaves the media as it was: the attachment stays CHUNKED and usage
		// stays 0 while the throttle set by the 402 holds.
		explicit.putBoolean(CogiSyncAdapter.EXTRA_SYNC_REQUEST_IS_EXPLICIT, true);
		sync(explicit);
		assertEquals(Attachment.SyncState.CHUNKED, note.getCompressedAudioAttachment(app).getSyncState());
		assertEquals(0.0, proxy.getMediaStorageUsage(token).get(0), 0.0);
	}

	/** A delayed sync is an alarm whose broadcast reaches CogiSyncBroadcastReceiver, which asks for an explicit sync. */
	@Test
	public void delayedSyncAlarmRequestsSync() throws Exception {
		Bundle extras = new Bundle();
		extras.putBoolean(CogiSyncAdapter.EXTRA_UPDATE_SESSIONS, true);
		// Asks for a sync 60 000 ms from now. The assertion expects the alarm at exactly
		// elapsedRealtime + 60000, which holds only because the clock does not move between the
		// two calls.
		CogiSyncService.requestDelayedSync(app, user.getAccount(), extras, 60000, CogiSyncService.REQUEST_CODE_PULL_SESSIONS, false);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);

		// The alarm's PendingIntent is fired by hand instead of advancing the clock; idling the
		// main looper then delivers the broadcast, and the resulting sync request is read back.
		alarm.operation.send();
		shadowOf(getMainLooper()).idle();
		Bundle requested = requestedSync();
		assertTrue(requested.getBoolean(CogiSyncAdapter.EXTRA_UPDATE_SESSIONS));
		// The request keeps the alarm's EXTRA_UPDATE_SESSIONS and also carries the explicit flag.
		assertTrue(requested.getBoolean(CogiSyncAdapter.EXTRA_SYNC_REQUEST_IS_EXPLICIT));
	}

	/**
	 * An order makes the note a conversation: its audio goes up, its highlight is ordered, and the
	 * sync the order asks for polls the transcript into the note.
	 */
	@Test
	public void orderedTranscriptIsPulled() throws Exception {
		AudioNote note = orderTranscript();
		Thread.sleep(30000); // a conversation's transcript is polled at most every 30 s
		sync(requestedSync());
		assertEquals("Hello there.\n\n", note.getTranscriptText(app)); // one paragraph a speaker span
	}

	/** Within 30 s of the last poll, the sync the order asks for polls nothing. */
	@Test
	public void unreadyTranscriptWaitsBeforeTheNextPull() throws Exception {
		AudioNote note = orderTranscript();
		// This sync runs at once after orderTranscript's syncs, so under the 30 s rule nothing is
		// polled and the text stays null.
		sync(requestedSync());
		assertNull(note.getTranscriptText(app));
	}

	/** Orders as OrderTranscriptActivity does and syncs as the app asks until the highlight is ordered; its text is handed in. */
	private AudioNote orderTranscript() throws Exception {
		// Billing is marked paid first, because the cloud refuses to take a highlight's
		// transcription order from a user whose payments fail.
		AppHost.cloud.setBillingPaid("ann@example.com", true);
		AudioNote note = record(mp3(100));
		note.orderTranscript(app);
		// requestSyncCurrentUser plus an idle main looper produce the request that requestedSync()
		// reads in the loop below.
		CogiSyncService.requestSyncCurrentUser(app);
		shadowOf(getMainLooper()).idle();
		// Runs up to ten follow-up syncs until the cloud lists a highlight order; exactly one
		// order must exist after that.
		for (int i = 0; i < 10 && AppHost.cloud.highlightOrders().isEmpty(); i++) {
			sync(requestedSync());
		}
		assertEquals(1, AppHost.cloud.highlightOrders().size());
		// The cloud wraps this text in a speaker span, which is why the transcript read later ends
		// in a paragraph break.
		assertTrue(AppHost.cloud.putHighlightTranscript(AppHost.cloud.highlightOrders().get(0), "Hello there."));
		return note;
	}

	/** Robolectric's JobScheduler, keeping the work it is handed (it drops it) for the jobs a device would run. */
	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
		/**
		 * Static, so the captured work is shared outside the shadow instance; synchronized,
		 * because enqueue can run on a sync thread while sync() drains the list on the test
		 * thread.
		 */
		static final List<Intent> work = Collections.synchronizedList(new ArrayList<>());

		@Implementation
		@Override
		public int enqueue(JobInfo job, JobWorkItem item) {
			// The item's intent is copied and given the job's service as its component, which is
			// how sync() learns which class to run; super.enqueue then does what the shadow did
			// before.
			work.add(new Intent(item.getIntent()).setComponent(job.getService()));
			return super.enqueue(job, item);
		}
	}
}
