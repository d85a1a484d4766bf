package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import java.io.FileNotFoundException;

/*
 * Audio snapshot state that resets the note duration and starts recording a
 * snapshot as soon as it is created.
 */
public class CoalesceSnapshotState extends AudioSnapshotInAppState
{
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context to use to generate the initial snapshot record
	 * @param controller
	 *            The recording controller object for this state
	 * @param user
	 *            The user associated with this state
	 * @param notebook
	 *            The notebook associated with this state
	 * @param session
	 *            The session associated with this state
	 * @param manager
	 *            The recording manager
	 * @param audioNote
	 *            The audio note of this snapshot
	 * @param writer
	 *            The snapshot audio writer
	 * 
	 */
	public CoalesceSnapshotState(Context context,
			RecordingController controller, User user, Notebook notebook,
			Session session, RecordingManager manager, AudioNote audioNote,
			SnapshotAudioWriter writer) throws FileNotFoundException
	{
		// The constructor declares FileNotFoundException. If it is thrown after the update below,
		// the zeroed duration is already saved even though no state is returned.
		super(context, controller, user, notebook, session, manager, audioNote,
				writer);

		// Perform initial setup
		audioNote.setDuration(0);

		// Update the record
		audioNote.update(context);

		// Start the recording snapshot
		startRecordingSnapshot(-1, context);
	}

} // end CoalesceSnapshotState class
