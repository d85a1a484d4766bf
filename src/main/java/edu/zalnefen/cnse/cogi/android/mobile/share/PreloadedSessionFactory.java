package edu.zalnefen.cnse.cogi.android.mobile.share;

import android.content.Context;
import android.net.Uri;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.Text;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides methods for helping create preloaded sessions, like a demo session,
 * a promo session or other session types.
 */
public class PreloadedSessionFactory {
  protected static final String LOG_TAG = "SessionPreloader";

  public PreloadedSessionFactory() {
  }

  /**
   * Copies until read reports end of stream, then closes both streams even if the copy fails.
   * Callers must not reuse either stream afterwards.
   */
  public static void copyStream(InputStream is, OutputStream os) throws IOException {
    byte[] buffer = new byte[1024];
    try {
      int bytesRead = 0;
      while ((bytesRead = is.read(buffer)) > 0) {
        os.write(buffer, 0, bytesRead);
      }
    }
    finally {
      is.close();
      os.close();
    }
  }

  /**
   * Add an audio recording to the session object.
   * @param context
   * @param audioResource
   * @param session
   * @throws IOException
   */
  protected static void addAudioResourceToSession(Context context,
      SessionAudioResource audioResource,
      Session session) throws IOException {
    // Builds a complete audio note from the resource: its content, transcript, audio file, three
    // waveform images and duration. The note is saved only at the end, so a failed copy leaves it
    // created but not updated.
    AudioNote audioNote = (AudioNote) session.newNote(context, Note.Type.AUDIO, System.currentTimeMillis());
    audioNote.setContent(context.getString(audioResource.getContentResourceId()));
    audioNote.setTranscriptText(context, audioResource.getTranscriptText());

    // Store the audio data in the proper location
    InputStream audioStream = context.getResources().openRawResource(audioResource.getAudioResourceId());
    File audioFile = audioNote.getNewAudioFile(context, audioResource.getFileType());
    PreloadedSessionFactory.copyStream(audioStream, new FileOutputStream(audioFile));

    // Point the audio note at the copied audio file
    Uri uri = AudioNote.getContentUriFromAudioFile(context, audioFile);
    audioNote.setUri(uri.toString());

    // Grab the played waveform image
    InputStream waveformPlayedStream = context.getResources().openRawResource(audioResource.waveformPlayedResourceId);
    // The name given to getNewWaveformFile must match the one passed to saveWaveform. Each of the
    // three waveform states uses its own name.
    File waveformPlayedFile = audioNote.getNewWaveformFile(context, "waveform_played_2.1");
    PreloadedSessionFactory.copyStream(waveformPlayedStream, new FileOutputStream(waveformPlayedFile));
    audioNote.saveWaveform(context, waveformPlayedFile, "waveform_played_2.1");

    // Grab the available waveform image
    InputStream waveformAvailStream = context.getResources().openRawResource(audioResource.waveformAvailResourceId);
    File waveformAvailFile = audioNote.getNewWaveformFile(context, "waveform_available_2.1");
    PreloadedSessionFactory.copyStream(waveformAvailStream, new FileOutputStream(waveformAvailFile));
    audioNote.saveWaveform(context, waveformAvailFile, "waveform_available_2.1");

    // Grab the playing waveform image
    InputStream waveformPlayingStream = context.getResources().openRawResource(audioResource.waveformPlayingResourceId);
    File waveformPlayingFile = audioNote.getNewWaveformFile(context, "waveform_playing_2.1");
    PreloadedSessionFactory.copyStream(waveformPlayingStream, new FileOutputStream(waveformPlayingFile));
    audioNote.saveWaveform(context, waveformPlayingFile, "waveform_playing_2.1");

    audioNote.setDuration(audioResource.getDuration());

    audioNote.update(context);
  }

  protected static void addImageResourceToSession(Context context, int imageResourceId, Session session) throws IOException {
    // Add an image capture to the session
    ImageNote imageNote = (ImageNote) session.newNote(context, Note.Type.IMAGE, System.currentTimeMillis());
    // The image is written to the path of the URI created for the note, so that URI must be
    // file-backed.
    Uri imageNoteUri = imageNote.createUri(context);

    InputStream inputStream = context.getResources().openRawResource(imageResourceId);
    File imageFile = new File(imageNoteUri.getPath());
    PreloadedSessionFactory.copyStream(inputStream, new FileOutputStream(imageFile));

    imageNote.update(context);
  }

  /**
   * Adds the preset tags to the session.
   * @param context
   * @param session
   * @param strings
   */
  protected static void addTextTagsToSession(Context context, Session session, List<String> strings) {
    // All tags share the session's ID and are inserted in one batch. An empty list inserts nothing
    // new.
    List<TextTag> tags = new ArrayList<TextTag>(strings.size());
    for (String sTag : strings) {
      Text text = new Text(sTag);
      TextTag tag = new TextTag(session.getId(), text);
      tag.setTime(System.currentTimeMillis());
      tags.add(tag);
    }
    TextTag.insertBatch(context, tags);
  }
}
