/*
 * Shows a session's text notes in a single TextView and opens them on tap. The session comes from
 * the fragment arguments. On each resume an AsyncTask loads the session's TEXT notes in the
 * background and a SessionObserver starts watching the session id; any data change restarts the
 * load, and onPause cancels the loader and stops the observer. When loading finishes, the notes
 * are joined into the view and a click handler is set. For promo sessions it opens the session's
 * link; otherwise it opens NoteTextActivity for the first note, or for the session when there are
 * no notes.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.NoteTextActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.SessionObserver;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextNote;

import java.util.List;

public class SessionNotesFragment extends Fragment implements SessionObserver.Listener {
    /**
     * Key under which newInstance stores the Parcelable session.
     */
    private static final String ARG_SESSION = "arg_session";
    private Session session;

    private TextView textViewNotes;

    /**
     * Only one loader is kept; each new load cancels the one before it.
     */
    private TextNoteLoader noteLoader = null;

    /**
     * Created in onResume; onPause stops it but does not clear the field.
     */
    private SessionObserver sessionObserver;

    public SessionNotesFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SessionNotesFragment.
     */
    public static SessionNotesFragment newInstance(Session session) {
        SessionNotesFragment fragment = new SessionNotesFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the session stays null, and loading, observing and the note screen
            // are then all skipped.
            session = getArguments().getParcelable(ARG_SESSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_session_tab_notes, container, false);
        textViewNotes = (TextView) rootView.findViewById(R.id.textViewNotes);
        // Starts empty until the loader's results arrive.
        textViewNotes.setText("");
        return rootView;
    }

    /*
    * This method runs whenever the user returns to the activity to insure that the contents listed
    * are from the most up-to-date version of the session
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        //cancel any loader that is still running
        if (noteLoader != null) {
            noteLoader.cancel(true);
            noteLoader = null;
        }

        if (session != null) {
            noteLoader = new TextNoteLoader();
            noteLoader.execute(session);
            // A new observer is created and started on every resume, keyed to the session id and
            // paired with the stop in onPause.
            sessionObserver = new SessionObserver(new Handler(), this);
            sessionObserver.setSessionId(session.getId(), getActivity());
            sessionObserver.start(getActivity());
        }
    }

    /*
    * Stops loading and observing the session while off screen.
    */
    @Override
    public synchronized void onPause() {
        //cancel noteLoader if interrupted by the fragment being paused
        if (noteLoader != null) {
            noteLoader.cancel(true);
            noteLoader = null;
        }

        if (sessionObserver != null) {
            // Stopped with the activity it was started on.
            sessionObserver.stop(getActivity());
        }
        super.onPause();
    }

    @Override
    public void onSessionDataChange(int internalReason) {
        // Called by the observer; the older loader is cancelled, so only the newest load updates
        // the view.
        if (noteLoader != null) {
            noteLoader.cancel(true);
        }
        if (session != null) {
            noteLoader = new TextNoteLoader();
            noteLoader.execute(session);
        }

    }

    /**
     * Loads TEXT notes off the main thread, and onPostExecute passes them to updateViews on the
     * main thread.
     */
    private class TextNoteLoader extends AsyncTask<Session, Void, List<? extends Note>> {
        @Override
        protected List<? extends Note> doInBackground(Session... sessions) {
            List<? extends Note> notes = null;

            Session session = sessions[0];

            // Returns null when the fragment is no longer attached to an activity; onPostExecute
            // then only logs.
            if (getActivity() != null) {
                notes = session.getNotes(getActivity(), new Note.Type[]{Note.Type.TEXT});
            }
            return notes;
        }

        @Override
        protected void onPostExecute(List<? extends Note> notes) {
            if (!isCancelled() && notes != null) {
                updateViews(notes);
            } else {
                if (Log.isLoggable(SessionActivity.LOG_TAG, Log.DEBUG)) {
                    Log.d(SessionActivity.LOG_TAG, "TextNoteLoader.isCancelled");
                }
            }
        }
    }

    /**
     * With several notes, each is followed by two newlines; a single note is shown without them.
     * For example, notes A and B give A, two newlines, B, two newlines.
     */
    void updateViews(List<? extends Note> notes) {
        textViewNotes.setText("");
        if (notes.size() > 1) {
            for (Note note : notes) {
                // The cast relies on the loader having asked only for Note.Type.TEXT.
                TextNote textNote = (TextNote) note;
                textViewNotes.append("" + textNote.getContent());
                textViewNotes.append("\n\n");
            }
        } else if (notes.size() == 1) {
            textViewNotes.append("" + notes.get(0).getContent());
        }
        if (notes.size() > 0) {
            // A tap opens only the first note, by its id, even when several are shown.
            final int textNoteId = notes.get(0).getId();
            textViewNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A promo session with a non-empty link opens that link in a browser instead
                    // of the note screen.
                    if  (session != null && session.isPromo() && !TextUtils.isEmpty(session.getLink())) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(session.getLink()));
                        getActivity().startActivity(browserIntent);
                    } else {
                        Intent intent = new Intent(getActivity(), NoteTextActivity.class);
                        intent.putExtra("com.cogi.extra.noteId", textNoteId);
                        getActivity().startActivity(intent);
                    }
                }
            });
        } else {
            // With no notes, NoteTextActivity gets the session id instead of a note id.
            textViewNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if  (session != null && session.isPromo() && !TextUtils.isEmpty(session.getLink())) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(session.getLink()));
                        getActivity().startActivity(browserIntent);
                    } else {
                        if (session != null) {
                            Intent intent = new Intent(getActivity(), NoteTextActivity.class);
                            intent.putExtra("com.cogi.extra.sessionId", session.getId());
                            getActivity().startActivity(intent);
                        } else {
                            Log.w(SessionActivity.LOG_TAG, "Couldn't open textnote view because there's no session.");
                        }

                    }
                }
            });
        }
    }

}
