/*
 * Shows a session's audio and call-audio notes in a list and drives their playback through a bound
 * playback service. Long-pressing notes selects them in a contextual action mode, from which the
 * first selected note can be shared or deleted. An AsyncTask loads the notes off the main thread,
 * passes them to the playback service through setNotes, and then fills or rebuilds the list
 * adapter. The playback service reports resume, pause and progress back, and the fragment forwards
 * these to the adapter. Because neither service may be connected when it is needed, the flags
 * shouldSetAudioNotes and shouldResumePlayAll hold back work until onPlaybackServiceConnected.
 * Selection, action mode, scroll position and per-note state are saved in the instance state
 * bundle and restored in onCreate.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.NoteTextActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.ActionDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackServiceProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment displays the audio notes of a session in a list.
 */
public class AudioNoteListFragment extends ListFragment implements
        AudioNoteArrayAdapter.PlaybackController, AudioNoteArrayAdapter.OnSelectListener,
        PlaybackServiceProxy.Listener, CogiServiceProxy.Listener {

    private static final String LOG_TAG = "SessionAudioNoteListFra";

    /**
     * Keys for the saved-state bundle, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_STATE_ACTION_MODE = "sessionaudionotelistfragment.actionmode";
    private static final String KEY_STATE_SELECTED_NOTES = "sessionaudionotelistfragment.selectednotes";
    private static final String KEY_STATE_SINGLE_SELECT_MODE = "sessionaudionotelistfragment.singleselect";
    private static final String KEY_STATE_SCROLL_POSITION = "sessionaudionotelistfragment.scrollpos";
    private static final String KEY_STATE_NOTE_STATES = "sessionaudionotelistfragment.notestates";

    private static final String ACTION_DIALOG_TAG_DELETE = "sessionaudionotelistfragment.actiondelete";

    /**
     * The load that is in flight, if any; refresh cancels it before starting another, and onPause
     * cancels and clears it.
     */
    private AudioNoteLoader noteLoader;
    /**
     * Non-null only while the contextual action mode is showing; only its presence is saved, and
     * onCreate starts a new mode from it.
     */
    private ActionMode actionMode;

    private Session session;
    private List<AudioNote> notes;
    private User currentUser;

    /**
     * The note the fragment believes the playback service has selected. It is set by
     * resumeNotePlayback, or taken from the first progress callback while it is null, and onPause
     * clears it.
     */
    private AudioNote currentlyPlayingNote;

    /**
     * True when the notes could not yet be handed to the playback service;
     * onPlaybackServiceConnected then sends them.
     */
    private boolean shouldSetAudioNotes = false;
    /**
     * While true, long-pressing an unselected note first deselects all others; in this class it
     * changes only through restored state.
     */
    private boolean singleSelectMode = true;
    /**
     * -1 means no explicit height; a height set before the view exists is applied in onCreateView.
     */
    private int height = -1;
    /**
     * A play-all request still waiting to run; it is retried when the service connects and after
     * each completed load.
     */
    private boolean shouldResumePlayAll = false;

    /**
     * Selection kept apart from the adapter so it survives reloads, where it is reapplied, and
     * recreation, where it is saved.
     */
    private final ArrayList<Note> selectedNoteList = new ArrayList<>();

    private ListView list;
    private AudioNoteArrayAdapter listAdapter;
    /**
     * Position of the note last opened as text; after a load the list scrolls back to it.
     */
    private int selectedItemPosition = 0;

    /**
     * Per-note state shared with the adapter through its constructor, saved with the instance
     * state and emptied in onDestroy.
     */
    private SparseArray<AudioNoteState> noteStates = new SparseArray<>();

    private final PlaybackServiceProxy playbackService;
    private CogiServiceProxy cogiService;

    private Listener listener;

    /**
     * Both proxies and their listeners are set up at construction, so callbacks are wired before
     * onResume binds anything.
     */
    public AudioNoteListFragment() {
        playbackService = new PlaybackServiceProxy();
        playbackService.setListener(this);
        cogiService = new CogiServiceProxy();
        cogiService.setListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_STATE_ACTION_MODE)) {
                actionMode = ((AppCompatActivity) getActivity())
                        .startSupportActionMode(new AudioNoteActionModeCallback());
            }

            ArrayList<Note> notes = savedInstanceState.getParcelableArrayList(KEY_STATE_SELECTED_NOTES);
            if (notes != null) {
                selectedNoteList.addAll(notes);
            }
            singleSelectMode = savedInstanceState.getBoolean(KEY_STATE_SINGLE_SELECT_MODE, singleSelectMode);
            selectedItemPosition = savedInstanceState.getInt(KEY_STATE_SCROLL_POSITION, 0);

            // Replaces the empty array with the one saved by onSaveInstanceState, which always
            // writes this key.
            noteStates = savedInstanceState.getSparseParcelableArray(KEY_STATE_NOTE_STATES);
        }

        // A delete dialog left by the previous instance is dismissed when no action mode was
        // restored, since nothing is selected for it to act on; otherwise it gets a handler that
        // belongs to this instance.
        ActionDialog actionDialog = (ActionDialog) getFragmentManager().findFragmentByTag(ACTION_DIALOG_TAG_DELETE);
        if (actionDialog != null) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onCreate, has delete action dialog");
            }

            if (actionMode == null) {
                actionDialog.dismiss();
            } else {
                actionDialog.setOnEventHandler(new NoteDeleteActionDialogEventHandler());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_audio_note_list, container);

        list = (ListView) view.findViewById(android.R.id.list);

        // Applies a height that setHeight stored before the view existed.
        if (height > -1) {
            setHeight(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both services are bound on every resume. If the cogi service is already connected, no
        // new connection callback may come, so the handler is called directly to fetch the user
        // and reload.
        playbackService.bind(getActivity());

        cogiService.bind(getActivity());
        if (cogiService.isConnected()) {
            onCogiServiceConnected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        cogiService.unbind(getActivity());

        // The playback service stays bound while audio plays so playback can continue in the
        // background. If its state cannot be read, it is unbound anyway.
        try {
            if (!playbackService.isPlaying()) {
                playbackService.unbind(getActivity());
            } else {
                Log.d(LOG_TAG, "audio is playing, won't unbind.");
            }
            if (listAdapter != null) {
                listAdapter.clear();
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to determine if the playback service is playing at onPause,  will unbind.", e);
            playbackService.unbind(getActivity());
        }

        // Cleared so the next progress callback works out the playing note again from the adapter.
        currentlyPlayingNote = null;

        // Cancelling with the reference kept would let a later refresh cancel it again; clearing
        // it stops a stale load from filling the list after the pause.
        if (noteLoader != null) {
            noteLoader.cancel(true);
            noteLoader = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onSaveInstanceState, firstVisibleItem: " + selectedItemPosition);
        }

        outState.putBoolean(KEY_STATE_ACTION_MODE, actionMode != null);
        outState.putParcelableArrayList(KEY_STATE_SELECTED_NOTES, selectedNoteList);

        outState.putBoolean(KEY_STATE_SINGLE_SELECT_MODE, singleSelectMode);
        outState.putInt(KEY_STATE_SCROLL_POSITION, selectedItemPosition);
        outState.putSparseParcelableArray(KEY_STATE_NOTE_STATES, noteStates);
    }

    /**
     * Reloads only for a non-null session that is a different object. Passing the same instance
     * again, or null, changes nothing.
     */
    public void setSession(Session session) {
        if (session != null && this.session != session) {
            this.session = session;

            refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds unconditionally here, unlike onPause, which keeps the binding while audio plays.
        playbackService.unbind(getActivity());

        if (listAdapter != null) {
            listAdapter.onDestroy();
        }

        noteStates.clear();
    }

    /**
     * Cancels any earlier load so only the newest result fills the list; without a session it only
     * cancels.
     */
    public void refresh() {
        if (noteLoader != null) {
            noteLoader.cancel(true);
        }

        if (session != null) {
            noteLoader = new AudioNoteLoader();
            noteLoader.execute(session);
        }


    }

    /**
     * Pixel height of one list row that has no text, read from the dimension resource.
     */
    public int getItemHeight() {
        Resources resources = getActivity().getResources();
        return resources.getDimensionPixelSize( R.dimen.adapter_audio_note_item_height_with_no_text );
    }

    /**
     * Returns -1 before the list view exists, otherwise the summed measured heights of the rows
     * currently attached as children. These are only the built rows, so three rows of 48 px give
     * 144, and an empty list gives 0.
     */
    public int getAllItemHeights()
    {
        int allItemHeights = -1;
        if ( list != null )
        {
            allItemHeights = 0;
            int count = list.getChildCount();
            for (int nIndex = 0; nIndex < count; nIndex++)
            {
                View nView = list.getChildAt(nIndex);
                allItemHeights += nView.getMeasuredHeight();
            }
        }

        return allItemHeights;
    }

    /**
     * 0 until the first load has created the adapter.
     */
    public int getNumberAudioNotes () {
        if (listAdapter != null)
            return listAdapter.getCount();

        return 0;
    }

    /**
     * Stores the height and applies it at once if the view exists; otherwise onCreateView applies
     * it.
     */
    public void setHeight(int height) {
        this.height = height;

        if (getView() != null) {
            setHeight(getView());
        }
    }

    /**
     * The cast requires the fragment's view to sit in a RelativeLayout.
     */
    private void setHeight(View view) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * Store reference to the notes collection and set them on the playback
     * service if it is connected, otherwise set a flag that will cause the
     * playback service to be set on the next onPlaybackServiceConnected()
     */
    private synchronized void setNotes(List<AudioNote> notes) {
        // The list is kept even when the service is absent, so onPlaybackServiceConnected can send
        // it later.
        this.notes = notes;

        if (playbackService.isConnected()) {
            try {
                // The session title is sent before the notes; the default title string is used
                // when no session is set.
                if (session != null) {
                    playbackService.setSessionTitle(session
                            .getTitle(getActivity()));
                } else {
                    playbackService
                            .setSessionTitle(getString(R.string.session_title_default));
                }
                playbackService.setAudioNotes(notes);
                shouldSetAudioNotes = false;
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to set audio notes on playbackService: "
                        + e.getMessage(), e);
                // A failed call is treated like a missing connection, so the notes are sent again
                // on the next connect.
                shouldSetAudioNotes = true;
            }
        } else {
            shouldSetAudioNotes = true;
        }
    }

    /**
     * Handles three cases. If a note is already playing, the play-all counts as complete: the
     * listener is told and the request is dropped. If the service is connected, playAll is tried
     * and the request stays pending when it returns false or throws. If the service is not
     * connected, the request is deferred.
     */
    public synchronized void resumePlayAll() {
        if (currentlyPlayingNote != null) {
            if (listener != null) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "resumePlayAll called, but there is"
                            + " already a currenlyPlayingNote, so we'll let "
                            + "the listener know that onPlayAllCompleted.");
                }
                listener.onPlayAllCompleted();
            }

            shouldResumePlayAll = false;
        } else if (playbackService.isConnected()) {
            try {
                shouldResumePlayAll = !playbackService.playAll();
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Couldn't resume playAll: " + e.getMessage(), e);
                shouldResumePlayAll = true;
            }
        } else {
            shouldResumePlayAll = true;
        }
    }

    /**
     * Switches the service to this note only when no note is current or the ids differ, pausing
     * the old note first. It then seeks and resumes, and returns true only if both succeed. For
     * example, with note 5 playing and note 7 dragged to 3000, it pauses, selects 7, seeks to 3000
     * and resumes.
     */
    @Override
    public synchronized boolean resumeNotePlayback(AudioNote audioNote,
                                                   int progress) {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "resumeNotePlayback(" + audioNote + ", " + progress
                    + ")");
        }
        try {
            if (currentlyPlayingNote == null
                    || currentlyPlayingNote.getId() != audioNote.getId()) {

                if (currentlyPlayingNote != null) {
                    playbackService.pause();
                }
                currentlyPlayingNote = audioNote;
                playbackService.selectAudioNote(audioNote);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Changing playback to audio note, "
                            + audioNote.getId());
                }
            }

            boolean seeked = playbackService.seekTo(progress);
            boolean resumed = playbackService.resume();
            if (seeked && resumed) {
                return true;
            }
            Log.w(LOG_TAG, "Failed to resume playback.");
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to resume playback", e);
        }

        return false;
    }

    /**
     * The argument is ignored, so whatever the service is playing is paused.
     */
    @Override
    public boolean pauseNotePlayback(AudioNote audioNote) {
        try {
            playbackService.pause();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Playback pausing");
            }
            return true;
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to pause playback", e);

            return false;
        }
    }

    /**
     * A seek is forwarded only while the service is playing; moving a paused note's progress sends
     * nothing to the service.
     */
    @Override
    public void noteProgressChanged(AudioNote audioNote, int progress) {
        try {
            if (playbackService.isPlaying()) {
                resumeNotePlayback(audioNote, progress);
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG,
                    "Failed to handle progress change notification",
                    e);
        }
    }

    /**
     * Replays deferred work in a set order: notes and title first, then the current note is
     * reselected if nothing is playing, then play-all. Play-all comes last because it depends on
     * the notes being set.
     */
    @Override
    public synchronized void onPlaybackServiceConnected() {
        try {
            if (shouldSetAudioNotes && notes != null) {
                shouldSetAudioNotes = false;

                if (session != null) {
                    playbackService.setSessionTitle(session
                            .getTitle(getActivity()));
                } else {
                    playbackService
                            .setSessionTitle(getString(R.string.session_title_default));
                }
                playbackService.setAudioNotes(notes);
            }

            if (currentlyPlayingNote != null && !playbackService.isPlaying()) {
                playbackService.selectAudioNote(currentlyPlayingNote);
            }

            if (shouldResumePlayAll) {
                resumePlayAll();
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to determine if the playback service"
                            + " is playing at onResume, will not set the "
                            + "audioNote.", e);
        }
    }

    @Override
    public void onPlaybackResume(int audioNoteId, boolean programmatic) {
        if (listAdapter != null) {
            listAdapter.onPlaybackResume(audioNoteId);

            // Only resumes started by the service scroll the list to the note; user-started ones
            // leave the scroll position as it is.
            if (programmatic) {
                int index = listAdapter.getPosition(listAdapter.getItemById(audioNoteId));
                list.smoothScrollToPosition(index);
            }
        }
    }

    @Override
    public synchronized void onPlaybackPause(int audioNoteId) {
        if (listAdapter != null) {
            listAdapter.onPlaybackPause(audioNoteId);
        }
    }

    @Override
    public void onPlaybackProgress(int audioNoteId, int progress, int duration) {
        if (listAdapter != null) {
            // The first progress report while no note is current, for example after onPause, looks
            // the note up by id, resets the adapter's playback display and marks that note as
            // playing.
            if (currentlyPlayingNote == null) {
                currentlyPlayingNote = (AudioNote) listAdapter.getItemById(audioNoteId);
                listAdapter.clearPlaybackState();
                listAdapter.onPlaybackResume(audioNoteId);

                if (currentlyPlayingNote != null) {
                    int position = listAdapter.getPosition(currentlyPlayingNote);
                    // Position 0 is already at the top, so only later positions are scrolled to.
                    if (position > 0) {
                        list.smoothScrollToPosition(position);
                    }
                }
            }

            listAdapter.onPlaybackProgress(audioNoteId, progress, duration);
        }
    }

    @Override
    public void onPlayAllFinished() {
        if (listener != null) {
            listener.onPlayAllCompleted();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Loads the session's AUDIO and CALL_AUDIO notes in the background. It returns null when
     * cancelled, when no session is given or when the fragment has no activity, and onPostExecute
     * then only logs.
     */
    private class AudioNoteLoader extends AsyncTask<Session, Void, List<? extends Note>> {

        @Override
        protected List<? extends Note> doInBackground(Session... params) {
            final Session session = params[0];
            final FragmentActivity context = getActivity();

            if (!isCancelled() && session != null && context != null) {
                return session.getNotes(context, new Note.Type[]{Note.Type.AUDIO, Note.Type.CALL_AUDIO});
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<? extends Note> notes) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onPostExecute");
            }

            if (!isCancelled() && notes != null) {
                // The list is cast to AudioNote, so the requested note types are expected to load
                // as AudioNote objects.
                setNotes((List<AudioNote>) notes);

                // The adapter is built on the first load, or after onCogiServiceConnected dropped
                // it, using the current user's account or null and the shared noteStates. Later
                // loads only swap its contents.
                if (listAdapter == null) {
                    if (currentUser != null) {
                        listAdapter = new AudioNoteArrayAdapter(getActivity(), (List<Note>) notes, currentUser.getAccount(), noteStates);
                    } else {
                        listAdapter = new AudioNoteArrayAdapter(getActivity(), (List<Note>) notes, null, noteStates);
                    }

                    listAdapter.setOnSelectListener(AudioNoteListFragment.this);
                    listAdapter.setPlaybackController(AudioNoteListFragment.this);
                    listAdapter.setListView(list);
                    list.setAdapter(listAdapter);

                } else {
                    // clear the existing items
                    listAdapter.clear();

                    // add all new notes in one go
                    listAdapter.addAll(notes);

                    // update the UI
                    listAdapter.notifyDataSetChanged();
                }

                if (listener != null) {
                    listener.onAudioNoteCountUpdate(notes.size());
                }

                // Reapplies the kept selection because the adapter has just been built or
                // refilled.
                for (Note n : selectedNoteList) {
                    listAdapter.selectNote(n);
                }

                // Scrolls back only when the saved position lies inside the new item count.
                if ( (listAdapter != null) && (listAdapter.getCount() > selectedItemPosition) ) {
                    list.smoothScrollToPosition(selectedItemPosition);
                }

                // A deferred play-all is retried now that the notes have been handed over.
                if (shouldResumePlayAll) {
                    resumePlayAll();
                }
            } else {
                Log.w(LOG_TAG, "No specified or null session, won't refresh.");
            }
        }

    }

    /**
     * Toggles selection. A selected note is deselected; otherwise, in single-select mode, the
     * other notes are cleared first, this one is selected and the action mode is started if
     * absent. The title is refreshed in every case.
     */
    @Override
    public void onAudioNoteLongClick(Note audioNote) {
        if (selectedNoteList.contains(audioNote)) {
            deselectNote(audioNote);
        } else {
            if (singleSelectMode && selectedNoteList.size() > 0) {
                // iterate over a copy, deselectNote may remove from the list right away
                for (Note note : new ArrayList<>(selectedNoteList)) {
                    deselectNote(note);
                }
            }
            selectNote(audioNote);
            if (actionMode == null) {
                // The title is set again inside the runnable so it runs after the mode exists.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionMode = ((AppCompatActivity)getActivity())
                                .startSupportActionMode(new AudioNoteActionModeCallback());
                        setActionModeTitle();
                    }
                });
            }
        }
        setActionModeTitle();
    }

    @Override
    public void onAudioNoteTextClick(Note audioNote) {
        // Remembers the position so the next load scrolls back to this note.
        if (listAdapter != null) {
            selectedItemPosition = listAdapter.getPosition(audioNote);
        }
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onAudioNoteTextClick(" + audioNote + "), selectedItemPosition: " + selectedItemPosition);
        }

        Intent intent = new Intent(getActivity(), NoteTextActivity.class);
        // The text activity receives the note's id under this extra key.
        intent.putExtra("com.cogi.extra.noteId", audioNote.getId());
        startActivity(intent);
    }

    /**
     * Shows the formatted title for one selection, the count followed by the "selected" string for
     * several (for example "3 " plus that string), and empty text for none. Nothing happens
     * without an action mode.
     */
    private void setActionModeTitle() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (actionMode != null) {
                    View view = View.inflate(getContext(), R.layout.ab_mode_custom, null);
                    TextView textView = (TextView) view;

                    CharSequence title;
                    if (selectedNoteList.size() == 1) {
                        title = ((AudioNote) selectedNoteList.get(0)).getFormattedTitle(getActivity());
                    } else if (selectedNoteList.size() > 1) {
                        title = selectedNoteList.size() + " " + getActivity().getResources().getString(R.string.selected);
                    } else {
                        title = "";
                    }

                    textView.setText(title);
                    actionMode.setCustomView(view);
                }
            }
        });
    }

    @Override
    public void onCogiServiceConnected() {
        try {
            // If the user cannot be fetched, currentUser keeps its earlier value.
            currentUser = cogiService.getCurrentUser();
        } catch (RemoteException e) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to retrieve current user", e);
            }
        }
        // Dropping the adapter forces the next load to build a new one with the current user's
        // account.
        listAdapter = null;

        if (session != null) {
            refresh();
        }
    }

    @Override
    public void onCogiServiceDisconnected() {

    }

    /**
     * Builds the contextual menu. Its delete and share entries use custom action views, so their
     * clicks go to view listeners and onActionItemClicked always returns false.
     */
    private class AudioNoteActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "onCreateActionMode");
            }

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual_actions_audio_note, menu);

            View deleteMenuView = MenuItemCompat.getActionView(menu.findItem(R.id.delete));
            deleteMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any earlier dialog under this tag is removed so only one is shown; the
                    // dialog acts on the first selected note.
                    removeDialog(ACTION_DIALOG_TAG_DELETE);

                    ActionDialog noteDeleteDialog = ActionDialog.newInstance(
                            ((AudioNote) selectedNoteList.get(0)).getFormattedTitle(getActivity()),
                            getActivity().getString(R.string.delete_dialog_message),
                            ActionDialog.ActionType.DELETE);

                    noteDeleteDialog.setOnEventHandler(new NoteDeleteActionDialogEventHandler());
                    noteDeleteDialog.show(getFragmentManager(), ACTION_DIALOG_TAG_DELETE);
                }
            });

            // Shares the first selected note, and only if it has audio; the loop below turns its
            // share URIs into an intent.
            View shareNoteMenuView = MenuItemCompat.getActionView(menu.findItem(R.id.share));
            shareNoteMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioNote audioNote = (AudioNote) selectedNoteList.get(0);
                    FragmentActivity activity = getActivity();

                    if (activity != null && audioNote != null && audioNote.hasAudio(activity)) {
                        Intent intent = null;
                        ArrayList<Uri> shareUris = audioNote.getShareUris(activity);

                        FirebaseAnalyticsWrapper.sendTrackerWithLabel(activity,
                                FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
                                FirebaseAnalyticsWrapper.AnalyticsAction.EXPORT_AUDIO_NOTE,
                                audioNote.getType().toString());

                        // Several URIs are sent as one multipart share, one URI as a single
                        // stream of its file's type (WAV or MP3), and none opens no chooser.
                        if (shareUris.size() > 1) {
                            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            intent.setType("multipart/*");
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                        } else if (shareUris.size() > 0) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType(activity.getContentResolver().getType(shareUris.get(0)));
                            intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
                        }

                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            intent.putExtra(Intent.EXTRA_TITLE, audioNote.getFormattedTitle(getActivity()));

                            // The subject reads "session title > note title", or just the note
                            // title when there is no session.
                            String recordingName = (session != null ? session.getTitle(getActivity()) + " > " : "") + audioNote.getFormattedTitle(getActivity());
                            intent.putExtra(Intent.EXTRA_SUBJECT, recordingName);

                            String transcriptText = audioNote.getTranscriptText(getActivity());
                            // A transcript, when present, is added as the share text.
                            if (transcriptText != null) {
                                intent.putExtra(Intent.EXTRA_TEXT, transcriptText);
                            }

                            startActivity(Intent.createChooser(intent, getActivity().getString(R.string.share_audio_note)));
                        }
                    }
                }
            });

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        /**
         * Deselects every note on the UI thread; the last deselection finishes the mode, so the
         * mode and selection end together. When the portrait_only flag is set, the activity is
         * locked to portrait.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "onDestroyActionMode");
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // iterate over a copy, deselectNote may remove from the list right away
                    for (Note note : new ArrayList<>(selectedNoteList)) {
                        deselectNote(note);
                    }
                }
            });

            if (getResources().getBoolean(R.bool.portrait_only)) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * The note joins the list at once, while the adapter is updated on the UI thread, so the
     * selection count used by the title is already correct.
     */
    private void selectNote(Note note) {
        selectedNoteList.add(note);

        final Note selectedNote = note;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listAdapter != null) {
                    listAdapter.selectNote(selectedNote);
                }
            }
        });
    }

    /**
     * Both the list removal and the adapter update run on the UI thread. Without an adapter the
     * note stays selected; removing the last one finishes and clears the action mode.
     */
    private void deselectNote(Note note) {
        final Note deselectedNote = note;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listAdapter != null) {
                    listAdapter.deselectNote(deselectedNote);
                    selectedNoteList.remove(deselectedNote);

                    if (selectedNoteList.size() == 0){
                        actionMode.finish();
                        actionMode = null;
                    }
                }
            }
        });
    }

    /**
     * Cancelling only ends the action mode, which clears the selection through
     * onDestroyActionMode.
     */
    private class NoteDeleteActionDialogEventHandler implements ActionDialog.OnEventHandler {
        @Override
        public void onCancelAction(ActionDialog dlg, String tag) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        /**
         * Deletes the first selected note, found again by id in the adapter. If that note is
         * playing it is paused first, an analytics event with its duration is sent, and it is
         * removed from the adapter before being deleted from storage. Afterwards the action mode
         * ends and the list reloads.
         */
        @Override
        public void onActionComplete(ActionDialog dlg, String tag) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listAdapter != null) {
                        Note selectedNote = listAdapter.getItemById(selectedNoteList.get(0).getId());
                        if (selectedNote != null) {
                            if (currentlyPlayingNote != null && currentlyPlayingNote.getId() == selectedNote.getId()) {
                                pauseNotePlayback(currentlyPlayingNote);
                            }

                            FirebaseAnalyticsWrapper.sendTrackerWithAmountAndLabel(getActivity(),
                                    FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
                                    FirebaseAnalyticsWrapper.AnalyticsAction.DELETE_AUDIO_NOTE,
                                    selectedNote.getDuration(),
                                    selectedNote.getType().toString());

                            listAdapter.remove(selectedNote);
                            selectedNote.delete(getActivity());
                        }
                    }
                }
            });

            if (actionMode != null) {
                actionMode.finish();
            }
            refresh();
        }
    }

    /**
     * Commits while allowing state loss, so the removal can run even after the activity has saved
     * its state.
     */
    private void removeDialog(String tag) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        ActionDialog prev = (ActionDialog) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }

        ft.commitAllowingStateLoss();
    }

    /**
     * Told when a play-all finishes or is skipped because a note is already playing, and given the
     * note count after each load.
     */
    public interface Listener {
        public void onPlayAllCompleted();

        public void onAudioNoteCountUpdate(int noteCount);
    }
}
