/*
 * Shows the audio notes of one session in a list, keeps a bound playback service in step with that
 * list, and lets the user select notes for rename, delete and share. setSession or onResume calls
 * refresh, whose AudioNoteLoader fetches AUDIO and CALL_AUDIO notes off the UI thread, then fills
 * or creates the adapter and hands the notes to the service through setNotes. The adapter calls
 * back into this fragment to play, pause and seek, and the service proxy calls back with resume,
 * pause and progress events, which are forwarded to the adapter. Work that needs a connected
 * service is recorded in shouldSetAudioNotes and shouldResumePlayAll and retried in
 * onPlaybackServiceConnected or after a load. The selection and the action-mode flag are saved in
 * the instance state and rebuilt in onCreate.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.appcompat.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.NoteTextActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.AudioNoteArrayAdapter;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.AudioNoteState;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.ActionDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackServiceProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's playback and selection callbacks and the service proxy's listener, so
 * both the list rows and the playback service report back to this one instance.
 */
public class SessionAudioNoteListFragment extends Fragment
        implements AudioNoteArrayAdapter.PlaybackController, AudioNoteArrayAdapter.OnSelectListener,
                   PlaybackServiceProxy.Listener {

    /**
     * Saves only whether the contextual action mode was open. The ActionMode object itself is not
     * saved, so onCreate starts a new one when this flag is true.
     */
    private static final String KEY_STATE_ACTION_MODE = "sessionaudionotelistfragment.actionmode";

    /**
     * Stored with putParcelableArrayList, so the selected notes must be Parcelable to survive
     * recreation.
     */
    private static final String KEY_STATE_SELECTED_NOTES = "sessionaudionotelistfragment.selectednotes";

    private static final String KEY_STATE_SINGLE_SELECT_MODE = "sessionaudionotelistfragment.singleselect";

    /**
     * Fragment-manager tags for the two dialogs. They let onCreate find a dialog that outlived the
     * fragment, and let removeDialog drop an old copy before a new one is shown.
     */
    private static final String ACTION_DIALOG_TAG_DELETE = "sessionaudionotelistfragment.actiondelete";

    private static final String ACTION_DIALOG_TAG_RENAME = "sessionaudionotelistfragment.actionrename";

    private static final String LOG_TAG = "SessionAudioNoteListFra";

    /**
     * Assigned in onCreateView; the loader and the playback callbacks use it to attach the adapter
     * and to scroll.
     */
    private ListView list;

    /**
     * Stays null until the first load completes, which is why every callback checks it before use.
     */
    private AudioNoteArrayAdapter listAdapter;

    private Listener listener;

    /**
     * Holds at most one pending load; refresh and onPause cancel it so a stale result is dropped.
     */
    private AudioNoteLoader noteLoader;

    /**
     * Last loaded notes, kept so they can be pushed to the service later if it was not connected
     * when they arrived.
     */
    private List<AudioNote> notes;

    /**
     * True while the loaded notes have not yet reached the service, either because it was
     * disconnected or because the remote call failed.
     */
    private boolean shouldSetAudioNotes = false;

    private Session session;

    /**
     * Selection order matters: rename, delete, share and the single-note title all act on element
     * 0 only.
     */
    private final ArrayList<Note> selectedNoteList = new ArrayList<Note>();

    /**
     * When true, long-pressing a new note first deselects every other note, so at most one stays
     * selected.
     */
    private boolean singleSelectMode = true;

    private ActionMode actionMode;

    /**
     * A value of -1 means no explicit height has been set; any other value is applied to the root
     * view once it exists.
     */
    private int height = -1;

    // helper to deal with playback service interactions.
    private final PlaybackServiceProxy playbackService;

    /**
     * The note last handed to the service through selectAudioNote. Only its id is compared to
     * decide whether playback must switch notes. It is cleared in onPause.
     */
    private AudioNote currentlyPlayingNote;

    /**
     * A play-all request that could not run yet; it is retried when the service connects and after
     * each completed load.
     */
    private boolean shouldResumePlayAll = false;

    /**
     * The proxy is created and this fragment registered as its listener before any bind, so the
     * first connection callback already reaches this instance.
     */
    public SessionAudioNoteListFragment() {
        super();
        playbackService = new PlaybackServiceProxy();
        playbackService.setListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the selection and the mode flag; the key default keeps the field's current
        // value when the bundle lacks it.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_STATE_ACTION_MODE)) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new AudioNoteActionModeCallback());
            }

            final List<Note> savedSelected = savedInstanceState.getParcelableArrayList(KEY_STATE_SELECTED_NOTES);
            if (savedSelected != null) {
                selectedNoteList.addAll(savedSelected);
            }
            // The default argument keeps singleSelectMode unchanged when the bundle has no entry
            // for it.
            singleSelectMode = savedInstanceState.getBoolean(KEY_STATE_SINGLE_SELECT_MODE, singleSelectMode);
        }
        ActionDialog actionDialog = (ActionDialog)getFragmentManager().findFragmentByTag(ACTION_DIALOG_TAG_DELETE);
        if (actionDialog != null) {
            // If we've got an action dialog open, we should set the event handler
            // again.
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "onCreate, has delete action dialog");
            }
            // Without a restored action mode there is no selection for the dialog to act on, so it
            // is dismissed instead of being reconnected.
            if (actionMode == null) {
                actionDialog.dismiss();
            } else {
                actionDialog.setOnEventHandler(new NoteDeleteActionDialogEventHandler());
            }
        }

        actionDialog = (ActionDialog)getFragmentManager().findFragmentByTag(ACTION_DIALOG_TAG_RENAME);
        if (actionDialog != null) {
            // If we've got an action dialog open, we should set the event handler
            // again.
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "onCreate, has rename action dialog");
            }
            // Same rule as for the delete dialog: no action mode means no selected note to rename.
            if (actionMode == null) {
                actionDialog.dismiss();
            } else {
                actionDialog.setOnEventHandler(new NoteRenameActionDialogEventHandler());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_session_audio_note_list, container, false);
        list = (ListView)view.findViewById(android.R.id.list);
        // Applies a height that setHeight stored before the view existed.
        if (height > -1) {
            setHeight(view);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bind to playback service
        playbackService.bind(getActivity());

        // With no session yet, loading waits for setSession.
        if (session != null) {
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // While audio plays, the binding is kept. If the playing state cannot be read, the
            // binding is released anyway.
            if (!playbackService.isPlaying()) {
                playbackService.unbind(getActivity());
            } else {
                Log.d(LOG_TAG, "audio is playing, won't unbind.");
            }

            // Clear the list so that when it rebinds to playback service when it resumes.
            if (listAdapter != null) {
                listAdapter.clear();
            }
        } catch (final RemoteException e) {
            Log.w(LOG_TAG, "Failed to determine if the playback service is playing at onPause, "
                    + " will unbind.", e);
            playbackService.unbind(getActivity());
        }

        // Forgotten so that onPlaybackProgress can pick up the playing note again from the
        // service's id after resume.
        currentlyPlayingNote = null;
        if (noteLoader != null) {
            // Cancelling stops onPostExecute from filling the list after the pause.
            noteLoader.cancel(true);
            noteLoader = null;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(KEY_STATE_ACTION_MODE, actionMode != null);
        outState.putParcelableArrayList(KEY_STATE_SELECTED_NOTES, selectedNoteList);
        outState.putBoolean(KEY_STATE_SINGLE_SELECT_MODE, singleSelectMode);
    }

    public void setSession(final Session session) {
        // Compares references, so passing the same object does not reload, while a different
        // object for the same session does. Null is ignored and the previous session is kept.
        if ((session != null) && (this.session != session)) {
            this.session = session;
            refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playbackService.unbind(getActivity());
        if (listAdapter != null) {
            listAdapter.onDestroy();
        }
    }

    /**
     * Cancels any pending load before starting another, so only the newest result reaches the
     * list. With a null session, the old load is still cancelled but nothing new starts.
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

    public int getItemHeight() {
        // Converts the item-height dimension to whole pixels using the activity's resources, so it
        // needs an attached activity.
        return getActivity().getResources().getDimensionPixelSize(R.dimen.adapter_audio_note_item_height);
    }

    /**
     * Returns 0 until the first load has created the adapter.
     */
    public int getNumberAudioNotes() {
        return listAdapter != null ? listAdapter.getCount() : 0;
    }

    /**
     * Remembers the height for onCreateView and, if the view already exists, applies it at once.
     */
    public void setHeight(final int height) {
        this.height = height;
        if (getView() != null) {
            setHeight(getView());
        }
    }

    private void setHeight(final View view) {
        // The root view's layout params are cast to RelativeLayout.LayoutParams, so the view must
        // sit in a RelativeLayout. Resetting the params object requests a new layout.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        params.height = this.height;
        view.setLayoutParams(params);
    }

    /**
     * Keeps the notes and sends them to the service now if it is connected. Otherwise it sets
     * shouldSetAudioNotes so onPlaybackServiceConnected sends them. It is synchronized with the
     * other playback-state methods.
     */
    private synchronized void setNotes(final List<AudioNote> notes) {
        this.notes = notes;
        if (playbackService.isConnected()) {
            try {
                playbackService.setAudioNotes(notes);
                shouldSetAudioNotes = false;
            } catch (final RemoteException e) {
                Log.w(LOG_TAG, "Failed to set audio notes on playbackService: " + e.getMessage(), e);
                shouldSetAudioNotes = true;
            }
        } else {
            shouldSetAudioNotes = true;
        }
    }

    /**
     * Handles three cases. If a note is already current, the request counts as finished: the
     * listener gets onPlayAllCompleted and the request is dropped. If the service is connected,
     * playAll runs. If not, or if the call fails, the request is kept in shouldResumePlayAll.
     */
    public synchronized void resumePlayAll() {
        if (currentlyPlayingNote != null) {
            if (listener != null) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "resumePlayAll called, but there is already a currenlyPlayingNote, so we'll let the " +
                          "listener know that onPlayAllCompleted.");
                }
                listener.onPlayAllCompleted();
            }
            shouldResumePlayAll = false;
        } else if (playbackService.isConnected()) {
            try {
                playbackService.playAll();
                shouldResumePlayAll = false;
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Couldn't resume playAll: " + e.getMessage(), e);
                shouldResumePlayAll = true;
            }
        } else {
            shouldResumePlayAll = true;
        }
    }

    @Override
    public synchronized boolean resumeNotePlayback(final AudioNote audioNote, final int offset) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "resumeNotePlayback(" + audioNote + ", " + offset + ")");
        }
        boolean result;
        try {
            if ((currentlyPlayingNote == null) || (currentlyPlayingNote.getId() != audioNote.getId())) {
                // If we're currently playing something, pause.
                if (currentlyPlayingNote != null) {
                    playbackService.pause();
                }
                currentlyPlayingNote = audioNote;
                playbackService.selectAudioNote(audioNote);
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "Changing playback to audio note, " + audioNote.getId());
                }
            }
            playbackService.seekTo(offset);
            playbackService.resume();
            result = true;
        } catch (final RemoteException e) {
            Log.w(LOG_TAG, "Failed to resume playback", e);
            result = false;
        }
        return result;
    }

    @Override
    public boolean pauseNotePlayback(final AudioNote audioNote) {
        boolean result;
        try {
            playbackService.pause();
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "Playback pausing");
            }
            result = true;
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to pause playback", e);
            result = false;
        }
        return result;
    }

    @Override
    public void noteProgressChanged(AudioNote audioNote, int progress) {
        // if the audio is playing, move the playing to the new progress point.
        try {
            // A seek is forwarded only during playback; while paused, the new position is not sent
            // to the service.
            if (playbackService.isPlaying()) {
                resumeNotePlayback(audioNote, progress);
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to handle progress change notification", e);
        }
    }

    @Override
    public synchronized void onPlaybackServiceConnected() {
        try {
            if (shouldSetAudioNotes && (notes != null)) {
                shouldSetAudioNotes = false;
                playbackService.setAudioNotes(notes);
            }
            // Reselecting only when idle avoids interrupting audio that kept playing while the
            // fragment was paused.
            if ((currentlyPlayingNote != null) && !playbackService.isPlaying()) {
                playbackService.selectAudioNote(currentlyPlayingNote);
            }
            if (shouldResumePlayAll) {
                resumePlayAll();
            }
        } catch (final RemoteException e) {
            Log.w(LOG_TAG,
                  "Failed to determine if the playback service is playing at onResume, will not set the audioNote.", e);
        }
    }

    @Override
    public void onPlaybackResume(final int id, final boolean playAll) {
        if (listAdapter != null) {
            listAdapter.onPlaybackResume(id);
            // During play-all, the list scrolls to follow the note the service moved to.
            if (playAll) {
                final int noteIdx = listAdapter.getPosition(listAdapter.getItemById(id));
                list.smoothScrollToPosition(noteIdx);
            }
        }
    }

    @Override
    public synchronized void onPlaybackPause(int id) {
        if (listAdapter != null) {
            listAdapter.onPlaybackPause(id);
        }
    }

    @Override
    public void onPlaybackProgress(final int id, final int currentPosition, final int duration) {
        if (listAdapter != null) {
            // A null current note means the resume event was missed, for example after onPause
            // cleared it. The note is then recovered from the service's id and the row states are
            // reset before progress is shown.
            if (currentlyPlayingNote == null) {
                // we missed the resume start, change ui accordingly.
                currentlyPlayingNote = (AudioNote)listAdapter.getItemById(id);
                listAdapter.clearPlaybackState();
                listAdapter.onPlaybackResume(id);
                if (currentlyPlayingNote != null) {
                    int noteIdx = listAdapter.getPosition(currentlyPlayingNote);
                    // Index 0 is skipped along with a missing note (index below 0), so the list
                    // scrolls only for rows after the first.
                    if (noteIdx > 0) {
                        list.smoothScrollToPosition(noteIdx);
                    }
                }
            }
            listAdapter.onPlaybackProgress(id, currentPosition, duration);
        }
    }

    @Override
    public void onPlayAllFinished() {
        if (listener != null) {
            listener.onPlayAllCompleted();
        }
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onAudioNoteLongClick(final Note note) {
        if (selectedNoteList.contains(note)) {
            deselectNote(note);
        } else {
            if (singleSelectMode && (selectedNoteList.size() > 0)) {
                // iterate over a copy, deselectNote removes from the list
                for (final Note n : new ArrayList<Note>(selectedNoteList)) {
                    deselectNote(n);
                }
            }
            selectNote(note);
            // The action mode is started in a posted runnable, which also sets the title. The
            // title is set again below, so it is updated both before and after actionMode exists.
            if (actionMode == null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new AudioNoteActionModeCallback());
                        setActionModeTitle();
                    }
                });
            }
        }
        setActionModeTitle();
    }

    /**
     * Opens the note's text for editing.
     */
    @Override
    public void onAudioNoteTextClick(final Note note) {
        final Intent intent = new Intent(getActivity(), NoteTextActivity.class);
        intent.putExtra(NoteTextActivity.EXTRA_NOTE_ID, note.getId());
        startActivity(intent);
    }

    /**
     * Titles the action bar with the note's title for one selection, with the count plus the
     * "selected" string for more (for example "3 selected"), and with an empty string for none. It
     * is a no-op while no action mode is open.
     */
    private void setActionModeTitle() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (actionMode != null) {
                    final TextView titleView = (TextView)getActivity().getLayoutInflater()
                            .inflate(R.layout.ab_mode_custom, null);
                    if (selectedNoteList.size() == 1) {
                        titleView.setText(selectedNoteList.get(0).getTitle());
                    } else if (selectedNoteList.size() > 1) {
                        titleView.setText(
                                selectedNoteList.size() + " " + getActivity().getResources().getString(R.string.selected));
                    } else {
                        titleView.setText("");
                    }
                    actionMode.setCustomView(titleView);
                }
            }
        });
    }

    /**
     * Updates the list at once and the adapter's row state on the UI thread.
     */
    private void selectNote(final Note note) {
        selectedNoteList.add(note);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listAdapter != null) {
                    listAdapter.selectNote(note);
                }
            }
        });
    }

    /**
     * Unlike selectNote, the list removal happens inside the runnable and only when the adapter
     * exists. Removing the last note finishes the action mode and clears the field, so the next
     * long press starts a new one.
     */
    private void deselectNote(final Note note) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listAdapter != null) {
                    listAdapter.deselectNote(note);
                    selectedNoteList.remove(note);
                    if (selectedNoteList.size() == 0) {
                        actionMode.finish();
                        actionMode = null;
                    }
                }
            }
        });
    }

    /**
     * Implemented by the host to learn the loaded note count and when play-all ends, including
     * when resumePlayAll declines to start because a note is already current.
     */
    public interface Listener {
        public abstract void onAudioNoteCountUpdate(int size);

        public abstract void onPlayAllCompleted();
    }

    /**
     * Loads the session's audio and call-audio notes on a background thread and applies them on
     * the UI thread.
     */
    private class AudioNoteLoader extends AsyncTask<Session, Void, List<? extends Note>> {
        @Override
        protected List<? extends Note> doInBackground(final Session... params) {
            final Session session = params[0];
            List<? extends Note> result = null;
            // A load cancelled before it starts skips the query and returns null.
            if (!isCancelled() && (session != null)) {
                result = session.getNotes(getActivity(), new Note.Type[]{Note.Type.AUDIO, Note.Type.CALL_AUDIO});
            }
            return result;
        }

        @Override
        protected void onPostExecute(final List<? extends Note> notes) {
            // Cancelled or null results are dropped, leaving the list as it was.
            if (!isCancelled() && (notes != null)) {
                // The unchecked cast relies on the session returning AudioNote instances for these
                // two note types.
                setNotes((List<AudioNote>)notes);
                // The first result builds the adapter with an empty playback-state map and wires
                // this fragment in as its select and playback callbacks. Later results replace the
                // adapter's contents in place.
                if (listAdapter == null) {
                    listAdapter = new AudioNoteArrayAdapter(getActivity(), (List<Note>)notes, null, new SparseArray<AudioNoteState>());
                    listAdapter.setOnSelectListener(SessionAudioNoteListFragment.this);
                    listAdapter.setPlaybackController(SessionAudioNoteListFragment.this);
                    listAdapter.setListView(list);
                    list.setAdapter(listAdapter);
                } else {
                    listAdapter.clear();
                    listAdapter.addAll(notes);
                    listAdapter.notifyDataSetChanged();
                }
                if (listener != null) {
                    listener.onAudioNoteCountUpdate(notes.size());
                }
                // Reapplies the highlight for notes restored from saved state or still selected
                // across a reload.
                for (final Note note : selectedNoteList) {
                    listAdapter.selectNote(note);
                }

                // A play-all that was waiting for notes is retried now that they exist.
                if (shouldResumePlayAll) {
                    resumePlayAll();
                }
            } else {
                Log.w(LOG_TAG, "No specified or null session, won't refresh.");
            }
        }
    }

    private class NoteDeleteActionDialogEventHandler implements ActionDialog.OnEventHandler {

        @Override
        public void onCancelAction(ActionDialog dialog, String id) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        @Override
        public void onActionComplete(ActionDialog dialog, String id) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listAdapter != null) {
                        // Deletes only the first selected note, looked up by id in the adapter.
                        // Nothing happens if it is no longer listed.
                        final Note note = listAdapter.getItemById(selectedNoteList.get(0).getId());
                        if (note != null) {
                            // Pauses the service first if the note being deleted is the one
                            // playing.
                            if (currentlyPlayingNote != null && currentlyPlayingNote.getId() == note.getId()) {
                                pauseNotePlayback(currentlyPlayingNote);
                            }
                            listAdapter.remove(note);
                            note.delete(getActivity());
                        }
                    }
                }
            });
            // Finishing the action mode clears the selection, and refresh reloads the list from
            // the session.
            if (actionMode != null) {
                actionMode.finish();
            }
            refresh();
        }
    }

    private class NoteRenameActionDialogEventHandler implements ActionDialog.OnEventHandler {

        @Override
        public void onCancelAction(ActionDialog dialog, String id) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        @Override
        public void onActionComplete(ActionDialog dialog, String id) {
            if (listAdapter != null) {
                // For rename, the dialog's id argument carries the new title, which is written to
                // the first selected note and saved.
                final AudioNote audioNote = (AudioNote)listAdapter.getItemById(selectedNoteList.get(0).getId());
                audioNote.setTitle(id);
                audioNote.update(getActivity());
            }
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Builds the contextual bar. Rename, delete and share are handled by click listeners on each
     * item's action view rather than by onActionItemClicked.
     */
    private class AudioNoteActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "onCreateActionMode");
            }
            mode.getMenuInflater()
                    .inflate(R.menu.contextual_actions_common, menu);

            menu.findItem(R.id.rename)
                    .getActionView()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Drops any earlier rename dialog so only one is registered under the
                            // tag.
                            removeDialog(ACTION_DIALOG_TAG_RENAME);
                            final ActionDialog renameDialog = ActionDialog.newInstance(
                                    selectedNoteList.get(0).getTitle(),
                                    getActivity().getString(R.string.session_rename_title),
                                    ActionDialog.ActionType.RENAME);
                            renameDialog.setOnEventHandler(new NoteRenameActionDialogEventHandler());
                            // Unlocks orientation to follow the sensor while renaming;
                            // onDestroyActionMode locks it back to portrait when portrait_only is
                            // set.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            renameDialog.show(getActivity().getSupportFragmentManager(), ACTION_DIALOG_TAG_RENAME);
                        }
                    });
            menu.findItem(R.id.delete)
                    .getActionView()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            removeDialog(ACTION_DIALOG_TAG_DELETE);
                            final ActionDialog deleteDialog = ActionDialog.newInstance(
                                    selectedNoteList.get(0).getTitle(),
                                    getActivity().getString(R.string.delete_dialog_message),
                                    ActionDialog.ActionType.DELETE);
                            deleteDialog.setOnEventHandler(new NoteDeleteActionDialogEventHandler());
                            deleteDialog.show(getActivity().getSupportFragmentManager(), ACTION_DIALOG_TAG_DELETE);
                        }
                    });
            menu.findItem(R.id.share)
                    .getActionView()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Shares the first selected note only, and only when the context
                            // exists and the note reports that it has audio.
                            AudioNote audioNote = (AudioNote)selectedNoteList.get(0);
                            Context context = getActivity();
                            if (context != null && audioNote != null && audioNote.hasAudio(context)) {
                                Intent intent = null;
                                ArrayList<Uri> shareUris = audioNote.getShareUris(context);
                                // Two or more URIs are sent as one multipart SEND_MULTIPLE, and
                                // exactly one as a single audio/wav SEND. With no URIs no intent
                                // is built and nothing is shared.
                                if (shareUris.size() > 1) {
                                    intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    intent.setType("multipart/*");
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                                } else if (shareUris.size() > 0) {
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("audio/wav");
                                    intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
                                }

                                if (intent != null) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    intent.putExtra(Intent.EXTRA_TITLE, audioNote.getTitle());
                                    // The subject becomes "session title > note title" when a
                                    // session is set, and just the note title otherwise.
                                    String sessionTitle = "";
                                    if (session != null) {
                                        sessionTitle = session.getTitle(getActivity()) + " > ";
                                    }
                                    intent.putExtra(Intent.EXTRA_SUBJECT, sessionTitle + audioNote.getTitle());

                                    // The transcript is added as body text only when the note has
                                    // one.
                                    String transcriptText = audioNote.getTranscriptText(getActivity());
                                    if (transcriptText != null) {
                                        intent.putExtra(Intent.EXTRA_TEXT, transcriptText);
                                    }

                                    startActivity(
                                            Intent.createChooser(intent, getActivity().getString(R.string.share_audio_note)));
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
            // Returns false because the menu items' action views handle their own clicks.
            return false;
        }

        private void removeDialog(final String tag) {
            // Commits the transaction even when no dialog with the tag was found.
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            final ActionDialog prev = (ActionDialog)getFragmentManager().findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commit();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "onDestroyActionMode");
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // iterate over a copy, deselectNote removes from the list
                    for (final Note note : new ArrayList<Note>(selectedNoteList)) {
                        deselectNote(note);
                    }
                }
            });
            if (getResources().getBoolean(R.bool.portrait_only)) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
