/*
 * Builds a single promo session in the current notebook. Using the PreloadedSessionFactory helpers
 * in order, it adds one audio clip with its three waveform images, one image, one text note and
 * one tag, then saves the session and the notebook.
 */
package edu.zalnefen.cnse.cogi.android.mobile.share;

import android.content.Context;
import android.content.res.Resources;
import android.os.RemoteException;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProvider;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class is used to create the Indiegogo promo session and its notes.
 */
public class IndiegogoSessionFactory extends PreloadedSessionFactory {
  /**
   * Creates a new session on each call, with no check for an existing one.
   */
  public void insertSession(Context context, CogiServiceProvider serviceProvider) {

    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
      Log.v(LOG_TAG, "insertSession");
    }

    Resources resources = context.getResources();
    
    // Unlike the demo clips, the transcript comes from a string resource; 26000 is passed
    // unchanged to setDuration.
    SessionAudioResource audioResource = new SessionAudioResource(R.raw.igg1,
        R.string.igg_session_audio_title,
        R.raw.igg1_pld, 
        R.raw.igg1_avl, 
        R.raw.igg1_ply, 
        26000,
        resources.getString(R.string.igg1_transcript), AudioNote.FileType.MP3);

    try {
      Notebook notebook = serviceProvider.getCurrentNotebook();
      Session session = notebook.newSession(context);
      // Marks the session as promo and attaches an external link before any note is added.
      session.setPromo(true);
      session.setTitle(resources.getString(R.string.igg_session_title));
      session.setLink("http://www.indiegogo.com/projects/655307/emal/6371554");
      
      addAudioResourceToSession(context, audioResource, session);
      addImageResourceToSession(context, R.raw.igg_img, session);

      Note textNote = session.newNote(context, Note.Type.TEXT, System.currentTimeMillis());
      textNote.setContent(resources.getString(R.string.igg_text_note_content));
      textNote.update(context);

      ArrayList<String> strings = new ArrayList<String>(1);
      strings.add(resources.getString(R.string.igg_tag));
      addTextTagsToSession(context, session, strings);

      session.update(context);
      notebook.update(context);
    }
    catch (RemoteException e) {
      Log.w(LOG_TAG, "Failed interacting with service provider when creating Indiegogo session.", e);
    }
    catch (IOException e) {
      Log.w(LOG_TAG, "Failed to add resource to Indiegogo session.", e);
    }
  }
}
