package edu.zalnefen.cnse.android.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The stream is left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric on Java 17. */
	private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
		InputStream in = resolver.openInputStream(uri);
		// Reads to end of stream, so the whole served file is returned, not one buffer's worth.
		return in.readAllBytes();
	}

	/** A shared audio note hands out its audio file and its transcript as text, both served by the provider. */
	@Test
	public void servesAudioAndTranscript() throws Exception {
		Session session = User.get(app, null).getCurrentNotebook(app).newSession(app);
		AudioNote note = (AudioNote) session.newNote(app, Note.Type.AUDIO, 1000L);
		File audio = note.getNewAudioFile(app, AudioNote.FileType.MP3);
		try (FileOutputStream out = new FileOutputStream(audio)) {
			out.write(new byte[] {1, 2, 3});
		}
		// The content URI is stored and saved with update before the transcript is set, so
		// getShareUris can find the audio file.
		note.setUri(AudioNote.getContentUriFromAudioFile(app, audio).toString());
		note.update(app);
		note.setTranscriptText(app, "hello world");

		List<Uri> uris = note.getShareUris(app);
		ContentResolver resolver = app.getContentResolver();
		// The test relies on the order of getShareUris: the audio file comes first and the
		// transcript comes last.
		assertArrayEquals(new byte[] {1, 2, 3}, read(resolver, uris.get(0)));
		Uri transcript = uris.get(uris.size() - 1);
		assertEquals("text/plain", resolver.getType(transcript));
		assertEquals("hello world", new String(read(resolver, transcript), StandardCharsets.UTF_8));
	}
}
