package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notebook;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingController;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager;

import java.io.FileNotFoundException;

/*
 * In-call audio snapshot state that resets the note duration and starts
 * recording a snapshot as soon as it is created.
 */
public class CoalesceSnapshotInCallState extends AudioSnapshotInCallInAppState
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
	 * @param call
	 *            The call associated with this state
	 * @param audioNote
	 *            The audio note of this snapshot
	 * @param writer
	 *            The snapshot audio writer
	 */
	protected CoalesceSnapshotInCallState(Context context,
			RecordingController controller, User user, Notebook notebook,
			Session session, RecordingManager manager, Call call,
			CallAudioNote audioNote, SnapshotAudioWriter writer)
			throws FileNotFoundException
	{
		// The constructor declares FileNotFoundException. If it is thrown after the update below,
		// the zeroed duration is already saved even though no state is returned to the caller.
		super(context, controller, user, notebook, session, manager, call,
				audioNote, writer);

		// The duration is zeroed and saved with update before startRecordingSnapshot runs. The
		// stored note therefore starts from zero and not from any earlier length.
		audioNote.setDuration(0);

		// Update the record
		audioNote.update(context);

		// Start the initial snapshot recording
		startRecordingSnapshot(-1, context);
	}

} // end CoalesceSnapshotInCallState class
