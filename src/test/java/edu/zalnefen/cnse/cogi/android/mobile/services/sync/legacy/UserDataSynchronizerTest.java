/*
 * Runs UserDataSynchronizer passes by hand and checks how a conversation and a call move through
 * their sync stages against the cloud. pass() runs one call() on the test thread and then the
 * stage jobs it enqueued. callPass() runs the synchronizer on its own executor and waits on the
 * main looper until the call reaches a given state. runJobs() gives every pending job the one
 * intent built by its caller, then cancels all jobs, so each pass starts with none pending.
 * AppHost is started and a user signed up before each test, and AppHost is stopped after it.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncAdapter;

@RunWith(RobolectricTestRunner.class)
public class UserDataSynchronizerTest {

	private Application app;
	private User user;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		user = AppHost.signUp("bo@example.com", "secret1");
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Runs the work of every job enqueued since the last call, as JobIntentService hands it to onHandleWork. */
	private void runJobs(Intent work) throws Exception {
		// Every pending job gets the same caller-built intent, not the one it was enqueued with,
		// so the caller must supply all the extras any of those jobs reads.
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		for (JobInfo job : scheduler.getAllPendingJobs()) {
			Class<?> type = Class.forName(job.getService().getClassName());
			Object service = Robolectric.buildService(type.asSubclass(android.app.Service.class)).create().get();
			Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, work);
		}
		// Cancelling after the run keeps this pass's jobs from running again in the next call.
		scheduler.cancelAll();
	}

	/** One sync's pass of the synchronizer, with the stage jobs it enqueues for the conversation (the stage extras). */
	private AudioNoteConversation pass(AudioNoteConversation conversation) throws Exception {
		// call() runs here on the test thread, so the pass has ended before its jobs are run.
		new UserDataSynchronizer(app, user.getAccount(), app.getContentResolver(),
				Executors.newSingleThreadScheduledExecutor()).call();
		// The stage jobs read the conversation id and account from these two extras.
		runJobs(new Intent().putExtra("com.cogi.android.mobile.service.extras.conversation", conversation.getId())
				.putExtra("com.cogi.android.mobile.service.extras.account", user.getAccount()));
		// The conversation is read again, so the caller gets the stage this pass stored.
		return AudioNoteConversation.get(app, conversation.getId());
	}

	/** 200 silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz): 5.2 s. */
	private static byte[] silentMp3() {
		// 200 frames of 417 bytes each make 83,400 bytes, with only each frame's first three bytes
		// set.
		byte[] audio = new byte[417 * 200];
		for (int i = 0; i < audio.length; i += 417) {
			audio[i] = (byte) 0xff;
			audio[i + 1] = (byte) 0xfb;
			audio[i + 2] = (byte) 0x90;
		}
		return audio;
	}

	/**
	 * Writes the MP3 to the note's own new file before handing it to setCompressedAudio; unlike
	 * the sync adapter test, the note is not marked done recording.
	 */
	private AudioNote record() throws Exception {
		Session session = user.getCurrentNotebook(app).newSession(app);
		AudioNote note = (AudioNote) session.newNote(app, Note.Type.AUDIO, System.currentTimeMillis());
		File file = note.getNewAudioFile(app, AudioNote.FileType.MP3);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(silentMp3());
		}
		note.setCompressedAudio(app, file);
		return note;
	}

	@Test
	public void orderedTranscriptComesBackThroughTheConversationBackend() throws Exception {
		AppHost.cloud.setBillingPaid("bo@example.com", true);
		AudioNote note = record();
		note.orderTranscript(app);
		// orderTranscript makes the conversation for the note; getForNote's first entry is that
		// one.
		AudioNoteConversation conversation = AudioNoteConversation.getForNote(app, note.getId()).get(0);

		AudioNoteConversation.SyncStatus[] stages = {AudioNoteConversation.SyncStatus.HAS_CONVERSATION,
				AudioNoteConversation.SyncStatus.CHUNKED, AudioNoteConversation.SyncStatus.UPLOADED,
				AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT, AudioNoteConversation.SyncStatus.HAS_HIGHLIGHT_ID};
		// Each pass must move the conversation exactly one stage, in the listed order; a pass that
		// skips or stalls a stage fails at that stage.
		for (AudioNoteConversation.SyncStatus stage : stages) {
			conversation = pass(conversation);
			assertEquals(stage, conversation.getSyncStatus());
		}
		pass(conversation); // orders the transcript, then asks for a sync of the note
		Bundle extras = ShadowContentResolver.getStatus(user.getAccount(), "edu.zalnefen.cnse.android.cogi").syncExtras;
		assertEquals(note.getId(), extras.getInt(CogiSyncAdapter.EXTRA_AUDIO_NOTE_ID));

		// The conversation keeps the highlight id as a string, so it is parsed for the cloud's int
		// key.
		AppHost.cloud.putHighlightTranscript(Integer.parseInt(conversation.getHighlightId()),
				"Hello there.");
		// The adapter is built and onPerformSync is called directly with the extras the last pass
		// requested and no provider client. The transcription-puller jobs it enqueued are then run
		// with the note id and account.
		new CogiSyncAdapter(app, true).onPerformSync(user.getAccount(), extras, "edu.zalnefen.cnse.android.cogi", null, new SyncResult());
		runJobs(new Intent().putExtra("com.cogi.mobile.services.transcriptionpuller.extra.audionoteid", note.getId())
				.putExtra("com.cogi.mobile.service.transcriptionpuller.extra.account", user.getAccount()));
		// trim() drops the paragraph breaks around the speaker's text.
		assertEquals("Hello there.", ((AudioNote) Note.get(app, note.getId())).getTranscriptText(app).trim());
	}

	/** A made call that has ended: its conversation, duration and highlights sync, then its audio comes down. */
	@Test
	public void endedCallSyncsAndItsAudioIsPulled() throws Exception {
		AppHost.cloud.setBillingPaid("bo@example.com", true);
		String token = AccountManager.get(app).peekAuthToken(user.getAccount(), User.ACCOUNT_TYPE);
		// As CallStarterTask makes a call, and as the call's end leaves it to sync.
		String sessionId = CloudServiceProxyRetrofit.getInstance(app).makeCall("5555550100", "5555550199", token)
				.getString("com.cogi.cloud.keySessionId");
		Call call = new Call(user.getName(), sessionId, "5555550100", "5555550199", Call.SyncState.UNSYNCD);
		call.setDeviceTime(System.currentTimeMillis());
		call.insertOrUpdate(app);
		byte[] audio = silentMp3();
		// The audio is handed in before endCall, so the cloud takes the recorded length from these
		// bytes rather than from wall-clock time.
		AppHost.cloud.putCallAudio(sessionId, audio);
		CloudServiceProxyRetrofit.getInstance(app).endCall(sessionId, token);

		// The device has room for the call's audio.
		ShadowStatFs.registerStats(call.getAudioFile(app, true).getParentFile(), 100000, 50000, 50000);
		callPass(call, Call.SyncState.PUSHED);
		// 200 frames × 1152 samples × 1000 / 44100 Hz = 5224 ms; the 30 ms delta leaves room for
		// rounding elsewhere.
		assertEquals(5224, Call.get(app, call.getId()).getDuration(), 30);
		callPass(call, Call.SyncState.HAS_HIGHLIGHT_DATA); // pulled, then its highlights' data
		assertArrayEquals(audio, Files.readAllBytes(call.getAudioFile(app, true).toPath()));
	}

	/** One sync's pass over calls; the app's callbacks come on the main thread, its work on the executor. */
	private void callPass(Call call, Call.SyncState expected) throws Exception {
		// The synchronizer runs on the executor it is given, so work it schedules there follows
		// the pass on the same thread; get() waits only for call() itself.
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		executor.submit(new UserDataSynchronizer(app, user.getAccount(), app.getContentResolver(), executor)).get();
		// Polls up to 200 × 50 ms = 10 s and idles the main looper each time, so the app's
		// callbacks posted there run, until the call reaches the expected state.
		for (int i = 0; i < 200 && Call.get(app, call.getId()).getSyncState() != expected; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(expected, Call.get(app, call.getId()).getSyncState());
	}
}
