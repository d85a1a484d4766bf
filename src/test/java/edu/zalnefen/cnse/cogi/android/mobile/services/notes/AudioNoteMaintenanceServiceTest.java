/*
 * Drives the audio maintenance jobs end to end under Robolectric. recordedNote writes a WAV tone
 * through a note's SnapshotAudioWriter and closes it. runStarted waits until a start of
 * AudioNoteMaintenanceService with a given action is recorded, then runs that intent in a freshly
 * built service. Each stage a previous stage asked for is therefore run by hand, in order. Work
 * continues off the test thread, so results are polled with await. The tests cover waveforms then
 * compression, speech recognition, duration recovery through CogiService and AudioRecoveryService,
 * and slicing a call's MP3 into per-note files.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import com.cogi.audioprocessor.AudioProcessor;
import com.cogi.audioprocessor.Mp3PcmStream;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;

@RunWith(RobolectricTestRunner.class)
public class AudioNoteMaintenanceServiceTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		// FileProvider keeps the roots of the first test's data folder in a static cache; each test has its own folder.
		Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		// If the private field is renamed, getDeclaredField throws and setUp fails. The whole map
		// is cleared.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** A note whose writer was opened as a snapshot opens it, holding seconds of a 440 Hz tone as 44.1 kHz WAV. */
	private AudioNote recordedNote(double seconds) throws Exception {
		// A User with no account still yields a notebook and session to hold the note.
		Session session = new User(null).getCurrentNotebook(app).newSession(app);
		AudioNote note = (AudioNote) session.newNote(app, Note.Type.AUDIO, System.currentTimeMillis());
		SnapshotAudioWriter writer = note.getWriter(app);
		// n counts samples: for example, two seconds give 88200.
		int n = (int) (seconds * 44100);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(writer.getFile())))) {
			// Every header value is written little-endian through reverseBytes. Only the two size
			// entries depend on n, and the last equals the 2 * n bytes of samples that follow
			// (176400 for two seconds).
			int[] header = {0x46464952, 36 + 2 * n, 0x45564157, 0x20746d66, 16, 0x00010001, 44100, 88200, 0x00100002,
					0x61746164, 2 * n};
			for (int h : header) {
				out.writeInt(Integer.reverseBytes(h));
			}
			for (int i = 0; i < n; i++) {
				// Each 16-bit sample is byte-swapped too, so the data matches the header's
				// little-endian order.
				out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100))));
			}
		}
		// The file is complete before close, because after close the app asks for waveform work on
		// the note.
		writer.close(app);
		return note;
	}

	/** Waits for the app to start AudioNoteMaintenanceService with the given action, then runs that intent. */
	private void runStarted(String action) throws Exception {
		// A one-slot array lets the lambda keep the found intent, since captured locals must be
		// effectively final.
		Intent[] found = new Intent[1];
		await(() -> {
			// Drains started intents until one matches. Non-matching intents are discarded, and
			// setting found[0] back to null keeps the loop going.
			for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
				found[0] = action.equals(i.getAction()) ? i : null;
			}
			return found[0] != null;
		});
		// The service is built with the found intent, and create then startCommand run as a real
		// start would.
		Robolectric.buildService(AudioNoteMaintenanceService.class, found[0]).create().startCommand(0, 1);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Checks up to 400 times, 50 ms apart (about 20 s), then asserts one last check, so a
		// timeout fails the test.
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	/** A closed snapshot asks for waveforms; the worker draws them, then asks for and writes an MP3 that decodes. */
	@Test
	public void waveformsThenMp3AfterRecording() throws Exception {
		AudioNote note = recordedNote(2);
		File wav = note.getLocalAudioFile(app);
		runStarted(AudioNoteMaintenanceService.ACTION_GENERATE_WAVEFORMS);
		// The compression start exists only after the waveform run asked for it, so these two runs
		// must stay in this order.
		runStarted(AudioNoteMaintenanceService.ACTION_COMPRESS_AUDIO);
		assertNotNull(((AudioNote) Note.get(app, note.getId())).getWaveformAvailable(app));
		// Encoding continues after startCommand returns, so the test waits until the MP3 exists
		// and the WAV is gone.
		await(() -> ((AudioNote) Note.get(app, note.getId())).hasCompressedAudio(app) && !wav.exists());

		File mp3 = ((AudioNote) Note.get(app, note.getId())).getCompressedAudioFile(app);
		Bitstream bitstream = new Bitstream(new FileInputStream(mp3));
		Decoder decoder = new Decoder();
		long samples = 0;
		Header header;
		// Adds the number of shorts each decoded frame fills until readFrame returns null.
		while ((header = bitstream.readFrame()) != null) {
			samples += ((SampleBuffer) decoder.decodeFrame(header, bitstream)).getBufferLength();
			bitstream.closeFrame();
		}
		assertEquals(44100, decoder.getOutputFrequency());
		// Two seconds within 0.1 s, which is ±4410 samples, leaving room for encoder delay and
		// frame padding.
		assertEquals(2.0, samples / 44100.0, 0.1);
	}

	/** An ASR request sends the note's audio to the speech service and keeps the words it answers. */
	@Test
	public void asrStoresTheRecognizedWords() throws Exception {
		// The speech endpoint is told its answer before the request is made.
		AppHost.watson.setTranscript("hello from the meeting");
		AudioNote note = recordedNote(1);
		note.requestAsr(app);
		runStarted(AudioNoteMaintenanceService.ACTION_DO_ASR);
		await(() -> ((AudioNote) Note.get(app, note.getId())).hasAsr(app));
		// The raw answer is stored capitalized and with a full stop, and trim drops surrounding
		// spaces.
		assertEquals("Hello from the meeting.",
				((AudioNote) Note.get(app, note.getId())).getAsr(app).getBestTranscript().trim());
		// The whole WAV file, header included, is what was sent, so the byte lengths match.
		assertEquals(note.getLocalAudioFile(app).length(), AppHost.watson.lastAudio().length);
	}

	/** A note the list shows without a duration is handed by CogiService to AudioRecoveryService, which reads it from the WAV. */
	@Test
	public void recoveryReadsTheDurationFromTheWav() throws Exception {
		AudioNote note = recordedNote(1.5);
		// A freshly written note has duration 0, the state that recovery repairs.
		assertEquals(0, note.getDuration());
		Robolectric.buildService(CogiService.class).create();
		// The broadcast reaches the receiver the created service registered, which schedules an
		// AudioRecoveryService job under JOB_ID.
		app.sendBroadcast(new Intent(CogiService.ACTION_RECOVER_AUDIO).putExtra(CogiService.EXTRA_NOTE, note.getId()));
		shadowOf(Looper.getMainLooper()).idle();
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertEquals(AudioRecoveryService.class.getName(),
				jobs.getPendingJob(AudioRecoveryService.JOB_ID).getService().getClassName());

		// Robolectric's JobScheduler keeps no work items: the service gets the intent CogiService enqueued.
		Intent work = new Intent(app, AudioRecoveryService.class).putExtra(AudioRecoveryService.EXTRA_NOTE_ID, note.getId());
		// Calls onHandleWork directly with the same note-id extra that would be enqueued.
		Robolectric.buildService(AudioRecoveryService.class).create().get().onHandleWork(work);
		// 1.5 s at 44100 Hz is 66150 samples, read back as 1500 ms.
		assertEquals(1500, Note.get(app, note.getId()).getDuration());
	}

	/** The downloaded audio of a call is cut into one MP3 per note of the call, at the note's place in the call. */
	@Test
	public void sliceCallCutsOneFilePerNote() throws Exception {
		// Six seconds of tone serve as the whole call's audio.
		AudioNote whole = recordedNote(6);
		// The call is placed a minute in the past and lasts 6000 ms, matching the six seconds of
		// audio.
		long start = System.currentTimeMillis() - 60000;
		Call call = new Call(null, "sid", "5555550100", "5555550111", Call.SyncState.PULLED);
		call.setDeviceTime(start);
		call.setDeviceEndTime(start + 6000);
		call.setDuration(6000);
		call.insertOrUpdate(app);
		File callMp3 = call.getAudioFile(app, true);
		AudioProcessor.encodeFile(AudioProcessor.init(44100, 6), whole.getLocalAudioFile(app).getAbsolutePath(),
				callMp3.getAbsolutePath());
		Session session = new User(null).getCurrentNotebook(app).newSession(app);
		// The note starts 2000 ms into the call and, with a duration of 3000, covers seconds 2 to
		// 5 of the 6 s audio.
		CallAudioNote note = (CallAudioNote) session.newNote(app, Note.Type.CALL_AUDIO, start + 2000);
		note.setCall(call);
		note.setDuration(3000);
		note.update(app);

		// sliceAudio asks for the slicing work and runStarted runs it. The call's MP3 is deleted
		// when slicing ends, so its absence is awaited.
		call.sliceAudio(app);
		runStarted(AudioNoteMaintenanceService.ACTION_SLICE_CALL);
		await(() -> !callMp3.exists());
		File slice = ((CallAudioNote) Note.get(app, note.getId())).getCallAudio(app);
		Mp3PcmStream mp3 = new Mp3PcmStream(new FileInputStream(slice));
		mp3.init();
		long samples = 0;
		for (byte[] b = new byte[4096]; ; ) {
			int n = mp3.read(b, 0, b.length);
			if (n < 0) break;
			samples += n / 2;
		}
		mp3.close();
		// Three seconds within two MP3 frames (2304 samples, about 52 ms) for encoder delay and
		// padding.
		assertEquals(3.0, samples / 44100.0, 2 * 1152 / 44100.0);
		// The stored duration follows the slice, within one frame of 3 s (about 26 ms).
		assertEquals(3.0, Note.get(app, note.getId()).getDuration() / 1000.0, 1152 / 44100.0);
	}
}
