/*
 * Shows a session's text notes as one block of text in a TextView and makes the whole block
 * tappable. The view and the session can arrive in either order. onCreateView fills the text if a
 * session is already set, and setSession fills it if the view already exists, so
 * initializeTextViewNotes runs as soon as both are present. A tap opens the session's link for
 * promo sessions that have one. Otherwise it opens TextNoteActivity on the first text note, or on
 * a newly created note when there are none.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.sessionTabs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.TextNoteActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note.Type;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextNote;

import java.util.List;

public class SessionTabFragmentNotes extends Fragment {
    /**
     * Null until onCreateView runs; setSession checks it to tell whether the view exists yet.
     */
    private TextView textViewNotes;

    private Session session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_tab_notes, 
                container, false);

        textViewNotes = (TextView) view.findViewById(R.id.textViewNotes);
        // Cleared first so the view shows nothing until a session is available.
        textViewNotes.setText("");
        if (session != null) {
            initializeTextViewNotes();
        }

        return view;
    }

    /**
     * Can be called before or after onCreateView; the text is filled only once the view exists.
     */
    public void setSession(Session session) {
        this.session = session;
        if (textViewNotes != null) {
            initializeTextViewNotes();
        }
    }

    /**
     * Rebuilds the text from scratch by clearing it and then appending each TEXT note's content
     * followed by a blank line, so notes "a" and "b" show as a, blank line, b, blank line. Both
     * callers check their half of its precondition, so session and textViewNotes are non-null
     * here.
     */
    private void initializeTextViewNotes() {
        Type audioNoteType[] = new Type[] { Type.TEXT };
        List<Note> textNotes = (List<Note>) session.getNotes(getActivity(),
                audioNoteType);
        textViewNotes.setText("");
        for (Note note : textNotes) {
            // The cast relies on getNotes returning TextNote objects when asked for Type.TEXT.
            TextNote textNote = (TextNote) note;
            // Concatenating with an empty string turns a null content into the text "null" instead
            // of throwing.
            textViewNotes.append("" + textNote.getContent());
            textViewNotes.append("\n\n");
        }
        if (textNotes.size() > 0) {
            // Only the first note's id is captured, so a tap anywhere in the block opens that
            // note.
            final int textNoteId = textNotes.get(0).getId();
            textViewNotes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Promo sessions with a non-empty link open the link through ACTION_VIEW
                    // instead of the note editor.
                    if (session != null
                            && session.isPromo()
                            && !TextUtils.isEmpty(session.getLink())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(session.getLink()));
                        getActivity().startActivity(intent);

                    } else {
                        Intent intent = new Intent(getActivity(),
                                TextNoteActivity.class);
                        intent.putExtra("com.cogi.extra.noteId",
                                textNoteId);
                        getActivity().startActivity(intent);
                    }
                }
            });
        } else {
            // With no text notes, each tap creates a new TEXT note stamped with the current time
            // and opens the editor on it.
            textViewNotes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (session != null
                            && session.isPromo()
                            && !TextUtils.isEmpty(session.getLink())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(session.getLink()));
                        getActivity().startActivity(intent);

                    } else {
                        Intent intent = new Intent(getActivity(),
                                TextNoteActivity.class);
                        intent.putExtra("com.cogi.extra.noteId",
                                session.newNote(getActivity(), Type.TEXT, System.currentTimeMillis()).getId());
                        getActivity().startActivity(intent);
                    }
                }
            });
        }
    }
}
