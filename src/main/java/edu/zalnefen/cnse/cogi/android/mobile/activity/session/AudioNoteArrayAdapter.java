/*
 * Binds a list of notes, expected to be audio notes, to list rows that show a title, the note
 * text, a waveform seek bar, play and pause buttons, a duration, and a download or missing-audio
 * status. Per-note UI state (duration, playback progress, playing, selected) lives in a
 * caller-supplied SparseArray of AudioNoteState keyed by note id, and each note gets one
 * NoteObserver that is registered on add and unregistered on clear or remove. Row gestures go out
 * to a PlaybackController or OnSelectListener. The playback owner answers through
 * onPlaybackResume, onPlaybackPause and onPlaybackProgress, which update the state and redraw the
 * row only if it is a visible child of the ListView. setListView must be called before those
 * callbacks or any seek bar touch, since both use that ListView.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.WaveformSeekBar;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;

import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Typed as ArrayAdapter<Note>, but getView and the click handlers cast items to AudioNote. An item
 * of another type gets the superclass's plain row built from R.layout.text_view.
 */
public class AudioNoteArrayAdapter
        extends ArrayAdapter<Note>
{
    public static final String LOG_TAG = "AudioNoteAryAdptr";

    /**
     * Same units as AudioNoteState duration and progress, which are milliseconds because
     * updateNotePlaybackProgressView divides progress by 1000 for the thumb label. A resume that
     * starts within this margin of the end restarts from zero instead.
     */
    private static final int MIN_PLAYBACK_TIME = 300;
    /**
     * How long a finger must stay on the seek bar, without lifting or scrolling, before the
     * long-click callback fires.
     */
    private static final int SEEKBAR_LONG_CLICK_DELAY_MILLIS = 750;

    /**
     * Receives the two row gestures that are not playback. Both calls arrive on the UI thread: the
     * long click is posted through the seek bar, and the text tap is an ordinary click.
     */
    public interface OnSelectListener
    {
        void onAudioNoteLongClick(Note note);

        void onAudioNoteTextClick(Note note);

    }

    /**
     * Implemented by whatever owns playback. The adapter never changes a row's play state from
     * these return values; the booleans only choose which line is logged, and the row waits for
     * onPlaybackResume or onPlaybackPause.
     */
    public interface PlaybackController
    {
        boolean pauseNotePlayback(AudioNote note);

        boolean resumeNotePlayback(AudioNote note, int playbackTime);

        /**
         * Called only for seek bar moves made by the user, with a position in milliseconds,
         * because the seek bar's max is the state duration.
         */
        void noteProgressChanged(AudioNote note, int newTime);

    }

    /**
     * Passed to every NoteObserver's superclass constructor. Handler() binds to the Looper of the
     * thread that builds the adapter, so construction needs a thread that has one.
     */
    private Handler handler;
    /**
     * Holds at most one observer per note id. The null check before creating one stops a duplicate
     * id from registering twice, and clear and remove need the stored instance to unregister it.
     */
    private final SparseArray<NoteObserver> noteObservers = new SparseArray<NoteObserver>();
    /**
     * Read only by updateNoteDisplay for call audio: the per-account automatic-sync check, and the
     * account-unavailable message when the network is up but this is null.
     */
    private Account account;
    /**
     * Searched by getViewInfoForNote for the row currently bound to a note id. It stays null until
     * setListView is called.
     */
    private ListView listView;

    private OnSelectListener onSelectListener;

    private PlaybackController playbackController;
    /**
     * Supplied and kept by the caller, and changed in place here. The constructor adds entries
     * only when they are missing, add always overwrites, remove deletes, and clear leaves them all
     * in place.
     */
    private final SparseArray<AudioNoteState> noteStates;

    /**
     * Gives the list straight to ArrayAdapter, which uses it as its backing list, so later add,
     * remove and clear calls also change the caller's list. The initial items do not pass through
     * the add override. This loop repeats add's setup, except that existing states are kept and
     * notes still downloading get a new pull request.
     */
    public AudioNoteArrayAdapter(Context context, List<Note> audioNotes,
            Account account, SparseArray<AudioNoteState> noteStates)
    {
        super(context, R.layout.text_view, audioNotes);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log.d(LOG_TAG, "new AudioNoteArrayAdapter(..., " + noteStates + ")");
        }

        // Must run before any NoteObserver is created below, since each observer's constructor
        // reads this field.
        this.handler = new Handler();
        this.account = account;
        this.noteStates = noteStates;

        for (Note audioNote : audioNotes)
        {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            {
                Log.v(LOG_TAG, "constructor adding note, " +
                        audioNote.getId() + ", of type " + audioNote.getType());
            }
            // Only these two types are cast for the download check; notes of any type still get a
            // state and an observer below.
            if (audioNote.getType() == Note.Type.AUDIO
                || audioNote.getType() == Note.Type.CALL_AUDIO)
            {
                AudioNote nt = (AudioNote)audioNote;
                // A note already marked as downloading has its audio pull requested again each
                // time an adapter is built over it.
                if (nt.isDownloading(getContext()))
                {
                    nt.requestPullAudio(getContext());
                }
            }

            // Keeping an existing entry carries progress, playing and selection over from a map an
            // earlier adapter filled. A new entry takes its duration from the note.
            if (this.noteStates.get(audioNote.getId()) == null)
            {
                AudioNoteState noteState = new AudioNoteState();
                noteState.setDuration(audioNote.getDuration());
                this.noteStates.put(audioNote.getId(), noteState);
            }

            if (noteObservers.get(audioNote.getId()) == null)
            {
                NoteObserver noteObserver = new NoteObserver();
                audioNote.registerObserver(getContext(),noteObserver);
                noteObservers.put(audioNote.getId(),noteObserver);
            }

        }
    }

    public void setOnSelectListener(OnSelectListener onSelectListener)
    {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Needed before any playback callback, selection change or seek bar touch, because
     * getViewInfoForNote and onStartTrackingTouch use the ListView directly.
     */
    public void setListView(ListView view)
    {
        listView = view;
    }

    /**
     * Row holder stored as the row view's tag. The view fields are looked up once at inflation.
     * noteId is rewritten on every bind, so getViewInfoForNote can match a note id to whichever
     * recycled row shows it now.
     */
    private static class ViewInfo
    {
        /**
         * Written in getView just before updateNoteDisplay. A recycled row therefore answers only
         * for the note it shows at present.
         */
        public int noteId;
        ImageButton playButton;
        ImageButton pauseButton;
        ImageButton missingAudioButton;
        ImageButton downloadingButton;
        ImageView downloadingWaveform;
        ImageView selectedStateView;
        TextView titleView;
        TextView contentView;

        TextView durationTextView;
        ImageView durationIcon;
        WaveformSeekBar seekBar;

        View durationWrapperView;
    }


    /**
     * A null controller makes play clicks only log a warning, and pause clicks log that the
     * controller is null or failed. Seek bar drags would then fail when they call it.
     */
    public void setPlaybackController(PlaybackController playbackController)
    {
        this.playbackController = playbackController;
    }

    /**
     * Inflates or reuses an audio row, attaches fresh listeners that capture this position, and
     * binds the note at that position through updateNoteDisplay. Listeners are replaced on every
     * call because a recycled row may now stand for a different position. The AudioNote cast sits
     * inside the try, so a non-audio item lands in the catch and gets the superclass's row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log.d(LOG_TAG, "getView(" + position + ", " + convertView + ", " + parent + ")");
        }

        try
        {
            final ViewInfo viewInfo;
            // A recycled plain text row, from a note that is not audio, has no ViewInfo.
            if (convertView == null || convertView.getTag() == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Passing parent with attachToRoot false gives the row the list's layout
                // parameters without adding it; the ListView adds the returned view itself.
                convertView = inflater.inflate(R.layout.adapter_audio_note_item, parent, false);

                viewInfo = new ViewInfo();
                viewInfo.playButton = (ImageButton) convertView.findViewById(R.id.play);
                viewInfo.pauseButton = (ImageButton) convertView.findViewById(R.id.pause);
                viewInfo.missingAudioButton = (ImageButton) convertView.findViewById(R.id.recording_missing);
                viewInfo.downloadingButton = (ImageButton) convertView.findViewById(R.id.downloading);
                viewInfo.downloadingWaveform = (ImageView)convertView.findViewById(R.id.downloading_waveform);
                viewInfo.selectedStateView = (ImageView) convertView.findViewById(R.id.selected);
                viewInfo.titleView = (TextView) convertView.findViewById(R.id.title);
                viewInfo.contentView = (TextView) convertView.findViewById(R.id.note_text);
                viewInfo.durationTextView = (TextView) convertView.findViewById(R.id.duration);
                viewInfo.durationIcon = (ImageView) convertView.findViewById(R.id.duration_icon);
                viewInfo.durationWrapperView = convertView.findViewById(R.id.duration_wrapper);
                viewInfo.seekBar = (WaveformSeekBar) convertView.findViewById(R.id.seekBar);
                // The italic hint shows whenever the note text is empty. updateNoteDisplay
                // produces that case by setting an empty string when the note has no content.
                viewInfo.contentView.setHint(Html.fromHtml(
                        "<i>" + getContext().getString(R.string.add_a_note) + "</i>"));
                // Setting the tag is what lets a later getView reuse this row and lets
                // getViewInfoForNote find it.
                convertView.setTag(viewInfo);
            }
            else
            {
                viewInfo = (ViewInfo) convertView.getTag();
            }

            // Each listener captures the final position argument, so a tap acts on whatever item
            // sits at that position when the tap happens.
            viewInfo.playButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    {
                        Log.v(LOG_TAG, "onClick on play button for position " + position);
                    }

		            // The analytics event is sent on every play tap, before onClickResume and
		            // whatever its result.
		            FirebaseAnalyticsWrapper.sendTrackerWithoutLabel(getContext(),
			        FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
			        FirebaseAnalyticsWrapper.AnalyticsAction.PLAY_SINGLE_NOTE);

                    onClickResume(position);

                }
            });

            viewInfo.pauseButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    {
                        Log.v(LOG_TAG, "onClick on pause button for position " + position);
                    }

                    onClickPause(position);
                }
            });

            // A new listener object is made for each bind. Its timer field holds only the pending
            // long-click task from that listener's most recent touch.
            viewInfo.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {

                // Set in onStartTrackingTouch and cancelled in onStopTrackingTouch or on scroll;
                // each touch replaces it with a new Timer.
                private Timer timer;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
                {
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    {
                        Log.v(LOG_TAG, "seekBar, onProgressChanged");
                    }

                    if (getCount() >= position)
                    {
                        AudioNote audioNote = (AudioNote) getItem(position);
                        if (audioNote != null)
                        {
                            AudioNoteState noteState = noteStates.get(audioNote.getId());
                            if (noteState != null)
                            {
                                // Programmatic setProgress calls from updateNoteDisplay and
                                // updateNotePlaybackProgressView arrive with fromUser false, so
                                // only drags reach the controller. The stored progress is updated
                                // in both cases, so a later play tap resumes from the position the
                                // bar shows.
                                if (fromUser)
                                {
                                    playbackController.noteProgressChanged(audioNote, progress);
                                }
                                noteState.setPlaybackProgress(progress);
                            }
                            else
                            {
                                if (Log.isLoggable(LOG_TAG, Log.WARN))
                                {
                                    Log.w(LOG_TAG, "Couldn't find note state for note, " + audioNote.getId() +
                                                    ", at position, " + position);
                                }
                            }
                        }
                        else
                        {
                            if (Log.isLoggable(LOG_TAG, Log.WARN))
                            {
                                Log.w(LOG_TAG, "Couldn't find note at position " + position);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar)
                {
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    {
                        Log.v(LOG_TAG, "seekBar, onStartTrackingTouch");
                    }

                    // A new Timer is made on each touch. It fires on its own background thread,
                    // which posts the long click to the UI thread. onStopTrackingTouch and the
                    // scroll listener below cancel it, so only a hold of at least
                    // SEEKBAR_LONG_CLICK_DELAY_MILLIS without lifting or scrolling reaches
                    // onLongClick.
                    timer = new Timer();
                    // The Timer thread cannot touch views, so the task only posts to the seek bar;
                    // the haptic feedback and the callback run on the UI thread.
                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            seekBar.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    seekBar.performHapticFeedback(0);
                                    onLongClick();
                                }
                            });
                        }
                    }, SEEKBAR_LONG_CLICK_DELAY_MILLIS);

                    // Replaces any scroll listener already on the ListView, including one from an
                    // earlier touch on another row. Any scroll state other than idle (0) cancels
                    // this touch's timer, so scrolling the list never counts as a hold.
                    listView.setOnScrollListener(new AbsListView.OnScrollListener()
                    {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState)
                        {
                            if (scrollState != 0)
                                timer.cancel();
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                        {

                        }
                    });
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Cancelling after the task already ran does nothing harmful. cancel also
                    // stops the Timer from taking more tasks, so a fresh Timer is made on the next
                    // touch.
                    timer.cancel();
                }

                // Runs on the UI thread once the hold completes. It resolves position against the
                // adapter's items at that moment, not when the touch began.
                private void onLongClick()
                {
                    if (onSelectListener != null)
                    {
                        if (getCount() >= position)
                        {
                            Note note = getItem(position);
                            if (note != null)
                            {
                                onSelectListener.onAudioNoteLongClick(note);
                            }
                            else
                            {
                                if (Log.isLoggable(LOG_TAG, Log.WARN))
                                {
                                    Log.w(LOG_TAG, "No note found onLongClick for position, "
                                                    + position);
                                }
                            }
                        }
                        else
                        {
                            if (Log.isLoggable(LOG_TAG, Log.WARN))
                            {
                                Log.w(LOG_TAG, "No note found onLongClick for position, "
                                                + position);
                            }
                        }
                    }
                }
            });

            // Sends an analytics event labelled with the note type, then hands the note to the
            // listener. Without a listener the tap does nothing, not even the event.
            viewInfo.contentView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (onSelectListener != null)
                    {
                        if (getCount() >= position)
                        {
                            Note note = getItem(position);
                            if (note != null)
                            {
	                            FirebaseAnalyticsWrapper.sendTrackerWithLabel(getContext(),
		                            FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE,
		                            FirebaseAnalyticsWrapper.AnalyticsAction.UPDATE_HIGHLIGHT_TEXT,
		                            note.getType().toString());

                                onSelectListener.onAudioNoteTextClick(note);
                            }
                            else
                            {
                                if (Log.isLoggable(LOG_TAG, Log.WARN))
                                {
                                    Log.w(LOG_TAG, "No note found onClick of content for position, "
                                            + position);
                                }
                            }
                        }
                        else
                        {
                            if (Log.isLoggable(LOG_TAG, Log.WARN))
                            {
                                Log.w(LOG_TAG, "No note found onClick of content for position, "
                                        + position);
                            }
                        }
                    }
                }
            });

            // Runs after the listeners are attached, so if this cast fails the catch returns a
            // fresh plain row and the recycled audio row is not used.
            AudioNote note = (AudioNote) getItem(position);
            if (note != null)
            {
                // Recording the id before updating is what lets observer and playback callbacks
                // find this row while it stays bound.
                viewInfo.noteId = note.getId();

                updateNoteDisplay(note, viewInfo);
            }
            else
            {
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                {
                    Log.w(LOG_TAG, "Couldn't find note on getView for position " + position);
                }
            }
        }
        catch (ClassCastException clex)
        {
            Log.w(LOG_TAG, "Item at position " + position + " is not an audio note.", clex);
            // The audio row has no text view at its root, so the plain row is inflated anew.
            return super.getView(position, null, parent);
        }

        return convertView;
    }

    /**
     * Reacts to a change in one note by reloading the adapter's own instance of it and redrawing
     * its row if visible. It looks the note up by id instead of using the object passed in, so the
     * instance that later binds read is the one refreshed.
     */
    private class NoteObserver
            extends Note.Observer
    {
        NoteObserver()
        {
            // Binds change delivery to the adapter's Handler; this is why the adapter's handler
            // field must be set before any observer is made.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Note note)
        {
            try
            {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                {
                    Log.d(LOG_TAG, "Note " + note.getId() + " changed.  Will update display.");
                }

                Note existingNote = getItemById(note.getId());
                if (existingNote != null)
                {
                    // Refreshed in place so later getView calls for this note also see the new
                    // values, even when its row is off-screen now.
                    existingNote.refresh(getContext());

                    ViewInfo vi = getViewInfoForNote(existingNote.getId());
                    if (vi != null)
                    {
                        // A note that is not an AudioNote fails this cast and lands in the catch
                        // below, so its row is left as it was.
                        updateNoteDisplay((AudioNote) existingNote, vi);
                    }
                    else
                    {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        {
                            Log.d(LOG_TAG, "Didn't find viewInfo in NoteObserver.onChange for note " +
                                    "with id, " + note.getId() + ".  It probably is just scrolled " +
                                    "out of view.");
                        }
                    }
                }
                else
                {
                    if (Log.isLoggable(LOG_TAG, Log.WARN))
                    {
                        Log.w(LOG_TAG, "Didn't find note on NoteObserver.onChange with id, " +
                                        note.getId() + ", in the adapter.");
                    }
                }
            }
            catch (ClassCastException clex)
            {
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                {
                    Log.w(LOG_TAG, "Couldn't cast note onChange.");
                }
            }
        }
    }

    /**
     * Sends each note through add so every one gets a fresh state and an observer, which
     * ArrayAdapter's own addAll would skip. Each add also notifies the list, so a batch of n notes
     * notifies n times.
     */
    @Override
    public void addAll(Collection<? extends Note> collection)
    {
        for (Note audioNote : collection)
        {
            add(audioNote);
        }
    }

    /**
     * Unlike the constructor, always replaces any state stored for this id. A note added again
     * therefore starts with zero progress, not playing and not selected, taking its duration from
     * the note.
     */
    @Override
    public void add(Note audioNote)
    {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
        {
            Log.v(LOG_TAG, " adding note, " +
                    audioNote.getId() + ", of type " + audioNote.getType());
        }

        AudioNoteState noteState = new AudioNoteState();
        noteState.setDuration(audioNote.getDuration());
        noteStates.put(audioNote.getId(), noteState);

        if (noteObservers.get(audioNote.getId()) == null)
        {
            NoteObserver noteObserver = new NoteObserver();
            audioNote.registerObserver(getContext(), noteObserver);
            noteObservers.put(audioNote.getId(), noteObserver);
        }

        // The item is added last, so its state and observer already exist by the time a notified
        // list calls getView for it.
        super.add(audioNote);
    }

    /**
     * Unregisters the observer of every current item before ArrayAdapter empties the list. The
     * order matters because the items are read through getItem, which finds nothing after
     * super.clear. State entries stay in noteStates, so a new adapter built over the same map and
     * notes keeps progress and selection.
     */
    @Override
    public synchronized void clear()
    {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log.d(LOG_TAG, "clear(), count: " + getCount());
        }

        for (int i = 0; i < getCount(); i++)
        {
            Note audioNote = getItem(i);
            if (audioNote != null)
            {
                NoteObserver noteObserver = noteObservers.get(audioNote.getId());
                if (noteObserver != null)
                {
                    audioNote.unregisterObserver(getContext(), noteObserver);
                    noteObservers.remove(audioNote.getId());
                }
                else
                {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    {
                        Log.d(LOG_TAG, "No observer for note, " + audioNote.getId() +
                                        ", position: " + i);
                    }
                }
            }
            else
            {
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                {
                    Log.w(LOG_TAG, "Null note at index " + i);
                }
            }
        }

        super.clear();
    }

    /**
     * Removes the observer and the state stored under this note's id, then the item itself. The
     * lookup is by id, so another object with the same id clears the same entries.
     */
    @Override
    public synchronized void remove(Note object)
    {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
        {
            Log.v(LOG_TAG, "remove({" + object.toString() + "})");
        }

        NoteObserver noteObserver = noteObservers.get(object.getId());
        if (noteObserver != null)
        {
            object.unregisterObserver(getContext(), noteObserver);
            noteObservers.remove(object.getId());
        }

        noteStates.remove(object.getId());

        super.remove(object);
    }

    /**
     * Linear scan that returns the first item with this id, or null when none has it. It runs on
     * every observer change, so its cost grows with the item count.
     */
    public Note getItemById(int id)
    {
        for (int i = 0; i < getCount(); i++)
        {
            Note note = getItem(i);
            if (note != null)
            {
                if (id == note.getId())
                {
                    return note;
                }
            }
        }

        return null;
    }

    /**
     * Marks the note selected in the shared state and restyles its row at once if visible. An
     * off-screen row picks up the flag on its next bind through updateNoteDisplay.
     */
    public void selectNote(Note note)
    {
        AudioNoteState noteState = noteStates.get(note.getId());
        if (noteState != null)
        {
            noteState.setIsSelected(true);

            ViewInfo vi = getViewInfoForNote(note.getId());
            if (vi != null)
            {
                updateNoteSelectedStateView(vi, noteState);
            }
            else
            {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                {
                    Log.d(LOG_TAG, "Didn't find viewInfo in selectNote for note with id, " +
                            note.getId() + ".  The view is probably just not currently showing.");
                }
            }
        }
        else
        {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
            {
                Log.w(LOG_TAG, "Couldn't find noteState in selectNote for note with id, " +
                                note.getId());
            }
        }
    }

    /**
     * Mirror of selectNote: clears the flag, and the row returns to the muted colours now or on
     * its next bind.
     */
    public void deselectNote(Note note)
    {
        AudioNoteState noteState = noteStates.get(note.getId());
        if (noteState != null)
        {
            noteState.setIsSelected(false);

            ViewInfo vi = getViewInfoForNote(note.getId());
            if (vi != null)
            {
                updateNoteSelectedStateView(vi, noteState);
            }
            else
            {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                {
                    Log.d(LOG_TAG, "Didn't find viewInfo in deselectNote for note with id, " +
                            note.getId() + ".  The view is probably just not currently showing.");
                }
            }
        }
        else
        {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
            {
                Log.w(LOG_TAG, "Couldn't find noteState in deselectNote for note with id, " +
                                note.getId());
            }
        }
    }

    /**
     * Only clear runs. It unregisters observers and empties the list; noteStates and the ListView
     * reference are not touched.
     */
    public synchronized void onDestroy()
    {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log.d(LOG_TAG, "onDestroy()");
        }
        clear();
    }

    /**
     * Marks every playing state as stopped and puts visible rows back on the play button, without
     * calling the controller. Progress is kept, so a later play tap resumes from the same spot.
     */
    public void clearPlaybackState()
    {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log.d(LOG_TAG, "clearPlaybackState()");
        }

        for (int i = 0; i < noteStates.size(); i++)
        {
            AudioNoteState noteState = noteStates.valueAt(i);
            if (noteState.isPlaying())
            {
                noteState.setIsPlaying(false);

                ViewInfo vi = getViewInfoForNote(noteStates.keyAt(i));
                if (vi != null)
                {
                    updateNotePlaybackStateView(vi, noteState);
                }
            }
        }
    }

    /**
     * Callback from the playback owner confirming that playback started. Only here, not on the
     * play tap, does a row switch to the pause button and hide its title and duration.
     */
    public void onPlaybackResume(int noteId)
    {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log.d(LOG_TAG, "onPlaybackResume(" + noteId + ")");
        }

        AudioNoteState noteState = noteStates.get(noteId);
        if (noteState != null)
        {
            noteState.setIsPlaying(true);

            ViewInfo vi = getViewInfoForNote(noteId);
            if (vi != null)
            {
                updateNotePlaybackStateView(vi, noteState);
            }
            else
            {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                {
                    Log.d(LOG_TAG, "Didn't find viewInfo onPlaybackResume for note, " + noteId +
                            ".  It probably has just scrolled out of view.");
                }
            }
        }
        else
        {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
            {
                Log.w(LOG_TAG, "Couldn't find note state onPlaybackPause for note id " + noteId);
            }

        }
    }

    /**
     * Reads the stored progress and duration for the note at position and asks the controller to
     * resume from that progress. The row's look does not change here; it waits for
     * onPlaybackResume.
     */
    private void onClickResume(int position)
    {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log.d(LOG_TAG, "onClickResume(" + position + ")");
        }

        if (playbackController != null)
        {
            if (getCount() >= position)
            {
                AudioNote audioNote = (AudioNote) getItem(position);
                if (audioNote != null)
                {
                    AudioNoteState noteState = noteStates.get(audioNote.getId());
                    if (noteState != null)
                    {
                        int playbackProgress = noteState.getPlaybackProgress();
                        int duration = noteState.getDuration();

                        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                        {
                            Log.d(LOG_TAG, "resumeNotePlayback, playbackProgress: " +
                                    playbackProgress + ", duration: " + duration);
                        }

                        // Restart from the beginning when playback is at (or very near) the end
                        if (playbackProgress > duration - MIN_PLAYBACK_TIME)
                        {
                            // With duration 10000 and progress 9800, 9800 > 9700, so playback
                            // restarts at 0 and the stored progress is reset to match. With
                            // progress 9600 it resumes at 9600. A zero duration sends any progress
                            // back to 0.
                            playbackProgress = 0;
                            noteState.setPlaybackProgress(playbackProgress);
                        }

                        // The result only chooses which line is logged; a false return leaves the
                        // row on its play button.
                        if (playbackController.resumeNotePlayback(audioNote, playbackProgress))
                        {
                            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                            {
                                Log.v(LOG_TAG, "Call to resume playback successful.  Will wait " +
                                        "for onPlaybackResume to update UI.");
                            }
                        }
                        else
                        {
                            if (Log.isLoggable(LOG_TAG, Log.WARN))
                            {
                                Log.w(LOG_TAG, "playbackController.resumeNotePlayback returned" +
                                        " false onClickResume.");
                            }
                        }
                    }
                    else
                    {
                        if (Log.isLoggable(LOG_TAG, Log.WARN))
                        {
                            Log.w(LOG_TAG, "Couldn't find note state for note, " + audioNote.getId() +
                                            ", at position, " + position + ", onClickResume");
                        }
                    }
                }
                else
                {
                    if (Log.isLoggable(LOG_TAG, Log.WARN))
                    {
                        Log.w(LOG_TAG, "Couldn't find audio note at position, " + position +
                                        ", onClickResume");
                    }
                }
            }
            else
            {
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                {
                    Log.w(LOG_TAG, "Couldn't find audio note in onClickResume at position " + position);
                }
            }
        }
        else
        {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
            {
                Log.w(LOG_TAG, "no playbackController onClickResume.");
            }
        }
    }

    /**
     * Callback from the playback owner confirming a pause or stop. The stored progress is kept, so
     * the next play tap resumes from it, subject to the near-end check in onClickResume.
     */
    public void onPlaybackPause(int noteId)
    {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log.d(LOG_TAG, "onPlaybackPause(" + noteId + ")");
        }

        AudioNoteState noteState = noteStates.get(noteId);
        if (noteState != null)
        {
            noteState.setIsPlaying(false);

            ViewInfo vi = getViewInfoForNote(noteId);
            if (vi != null)
            {
                updateNotePlaybackStateView(vi, noteState);
            }
            else
            {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                {
                    Log.d(LOG_TAG, "Didn't find viewInfo onPlaybackPause for note id, " + noteId +
                            ".  Probably is just scrolled out of view.");
                }
            }
        }
        else
        {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
            {
                Log.w(LOG_TAG, "Couldn't find note state onPlaybackPause for note id " + noteId);
            }

        }

    }

    /**
     * Asks the controller to pause without touching any state. The row keeps showing its pause
     * button until onPlaybackPause arrives.
     */
    private void onClickPause(int position)
    {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
        {
            Log.d(LOG_TAG, "onClickPause(" + position + ")");
        }

        if (getCount() >= position)
        {
            AudioNote audioNote = (AudioNote) getItem(position);
            if (audioNote != null)
            {
                if (playbackController != null && playbackController.pauseNotePlayback(audioNote))
                {
                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                    {
                        Log.v(LOG_TAG, "Call to note pause is ok, will wait for " +
                                "onPlaybackPause(AudioNote) to update UI");
                    }
                }
                else
                {
                    if (Log.isLoggable(LOG_TAG, Log.WARN))
                    {
                        Log.w(LOG_TAG, "Either the playback controller is null or failed to" +
                                " pauseNotePlayback.");
                    }
                }
            }
            else
            {
                if (Log.isLoggable(LOG_TAG, Log.WARN))
                {
                    Log.w(LOG_TAG, "Couldn't find audio note onClikPause for position, " +
                            position);
                }
            }
        }
        else
        {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
            {
                Log.w(LOG_TAG, "Couldn't find audio note in onClikcPause at position " + position);
            }
        }
    }

    /**
     * Stores the reported progress and duration, both in milliseconds, and redraws only the seek
     * bar and thumb label of a visible row; buttons and text are left alone. The duration is
     * replaced here, so onClickResume's near-end check uses the controller's value rather than the
     * note's.
     */
    public void onPlaybackProgress(int noteId, int playbackProgress, int duration)
    {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
        {
            Log.v(LOG_TAG, "onPlaybackProgress(" + noteId + ", " + playbackProgress + ", "
                    + duration + ")");
        }

        AudioNoteState noteState = noteStates.get(noteId);
        if (noteState != null)
        {
            noteState.setPlaybackProgress(playbackProgress);
            noteState.setDuration(duration);

            ViewInfo vi = getViewInfoForNote(noteId);
            if (vi != null)
            {
                updateNotePlaybackProgressView(vi, noteState);
            }
            else
            {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                {
                    Log.d(LOG_TAG, "No viewInfo found onPlaybackProgress for note with id, " +
                            noteId + ".  It has probably scrolled out of view.");
                }
            }
        }
        else
        {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
            {
                Log.w(LOG_TAG, "Couldn't find note state onPlaybackProgress for note with id " +
                                noteId);
            }
        }
    }

    /**
     * Checks only rows attached to the ListView now, so a note scrolled off-screen returns null
     * and callers just keep the state. Rows with no tag are skipped, and a tag of another type is
     * logged and skipped. It locks on the adapter, like clear and remove.
     */
    private synchronized ViewInfo getViewInfoForNote(int noteId)
    {
        for (int i = 0; i < listView.getChildCount(); i++)
        {
            View v = listView.getChildAt(i);
            if (v != null)
            {
                if (v.getTag() != null)
                {
                    try
                    {
                        ViewInfo vi = (ViewInfo) v.getTag();
                        if (vi.noteId == noteId)
                        {
                            return vi;
                        }
                    }
                    catch(ClassCastException clex)
                    {
                        Log.w(LOG_TAG, "tag for child view " + i + " is not a ViewInfo");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes whole seconds and formats them as H:MM:SS, M:SS or 0:SS. 3725 gives 3725/3600 = 1 and
     * (125)/60 = 2, so "1:02:05"; 125 gives "2:05"; 7 gives "0:07".
     */
    private static String getProgressText(int progress)
    {
        StringBuilder sb = new StringBuilder();
        if (progress >= 3600)
        {
            sb.append(progress / 3600);
            sb.append(":");
            sb.append(String.format("%02d", (progress % 3600) / 60));
            sb.append(":");
            sb.append(String.format("%02d", progress % 60));
        }
        else if (progress >= 60)
        {
            sb.append(progress / 60);
            sb.append(":");
            sb.append(String.format("%02d", progress % 60));
        }
        else
        {
            sb.append("0:");
            sb.append(String.format("%02d", progress));
        }

        return sb.toString();
    }

    /**
     * Redraws a whole row from the note and its state. There are three cases: zero duration (no
     * audio recorded), audio not stored on the device (sync, network and download messages), or
     * playable. The steps after the branches set duration text, waveform, progress and selection
     * in every case.
     */
    private void updateNoteDisplay(AudioNote audioNote, ViewInfo viewInfo)
    {
        // Only the call-audio branch reads this, to check for an active, connected network.
        ConnectivityManager conMan = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        AudioNoteState noteState = noteStates.get(audioNote.getId());
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
        {
            Log.v(LOG_TAG, "updateNoteDisplay(), " + audioNote.getId() +
                    ", noteType: " + audioNote.getType() + ", noteState: " + noteState);
        }

        if (noteState != null)
        {
            // Seek bar max and progress are set before the visibility choices, so a hidden seek
            // bar is already current when a later bind shows it.
            updateNotePlaybackProgressView(viewInfo, noteState);

            viewInfo.titleView.setText(audioNote.getFormattedTitle(getContext()));
            // TextUtils.isEmpty also covers null content. Setting an empty string, rather than
            // leaving old text, clears a recycled row and lets the hint show.
            if (TextUtils.isEmpty(audioNote.getContent()))
            {
                viewInfo.contentView.setText("");
            }
            else
            {
                viewInfo.contentView.setText(audioNote.getContent());
            }

            // Uses the state's duration, which onPlaybackProgress may have replaced, rather than
            // the note's own value. The title set above is overwritten in this branch.
            if (noteState.getDuration() == 0)
            {

                viewInfo.titleView.setText(R.string.error_highlight_inprogress_noaudio);
                viewInfo.playButton.setVisibility(View.GONE);
                viewInfo.missingAudioButton.setVisibility(View.VISIBLE);
                viewInfo.pauseButton.setVisibility(View.GONE);
                viewInfo.seekBar.setVisibility(View.GONE);
                viewInfo.downloadingButton.setVisibility(View.GONE);
                viewInfo.downloadingWaveform.setVisibility(View.GONE);
                viewInfo.durationIcon.setVisibility(View.GONE);
                viewInfo.durationTextView.setVisibility(View.GONE);
                viewInfo.durationWrapperView.setVisibility(View.GONE);
                // Sent on every bind of such a row, not once, with the note id as the only extra.
                Intent startRecoveryAudioIntent =
                        new Intent("com.cogi.service.action.recoveraudio");
                startRecoveryAudioIntent.putExtra("com.cogi.service.note", audioNote.getId());
                getContext().sendBroadcast(startRecoveryAudioIntent);
            }
            else if (!audioNote.hasAudio(getContext()))
            {
                viewInfo.playButton.setVisibility(View.GONE);
                viewInfo.pauseButton.setVisibility(View.GONE);
                viewInfo.seekBar.setVisibility(View.GONE);

                // For call audio the message depends, in order, on: automatic sync being on both
                // globally and for this account and authority, the wifi-only preference, a
                // connected network, a null account, the call still capturing, low storage with no
                // download running, and otherwise a download in progress.
                if (audioNote.getType().equals(Note.Type.CALL_AUDIO))
                {
                    Call call = ((CallAudioNote) audioNote).getCall(getContext());
                    if (ContentResolver.getMasterSyncAutomatically()
                            && ContentResolver.getSyncAutomatically(account,
                            "edu.zalnefen.cnse.android.cogi"))
                    {
                        if (SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(getContext()))
                        {
                            viewInfo.missingAudioButton.setVisibility(View.VISIBLE);
                            viewInfo.downloadingButton.setVisibility(View.GONE);
                            viewInfo.downloadingWaveform.setVisibility(View.GONE);
                            viewInfo.durationIcon.setVisibility(View.GONE);
                            viewInfo.durationTextView.setVisibility(View.VISIBLE);
                            viewInfo.durationWrapperView.setVisibility(View.VISIBLE);
                            viewInfo.titleView.setText(R.string.wifi_only);
                        }
                        else if (conMan.getActiveNetworkInfo() != null
                                && conMan.getActiveNetworkInfo().isConnected())
                        {
                            if (account == null)
                            {
                                viewInfo.missingAudioButton.setVisibility(View.VISIBLE);
                                viewInfo.downloadingButton.setVisibility(View.GONE);
                                viewInfo.downloadingWaveform.setVisibility(View.GONE);
                                viewInfo.durationIcon.setVisibility(View.GONE);
                                viewInfo.durationTextView.setVisibility(View.GONE);
                                viewInfo.durationWrapperView.setVisibility(View.GONE);
                                viewInfo.titleView.setText(R.string.account_unavailable);
                            }
                            else if (call != null && call.getSyncState() == Call.SyncState.CAPTURING)
                            {
                                viewInfo.missingAudioButton.setVisibility(View.GONE);
                                viewInfo.downloadingButton.setVisibility(View.VISIBLE);
                                ((AnimationDrawable) viewInfo.downloadingButton.getDrawable()).start();
                                viewInfo.downloadingWaveform.setVisibility(View.VISIBLE);
                                viewInfo.durationIcon.setVisibility(View.GONE);
                                viewInfo.durationTextView.setVisibility(View.GONE);
                                viewInfo.durationWrapperView.setVisibility(View.GONE);
                            }
                            else if (call != null && call.getNoSyncLowSpace()
                                    && !audioNote.isDownloading(getContext()))
                            {
                                viewInfo.missingAudioButton.setVisibility(View.VISIBLE);
                                viewInfo.downloadingButton.setVisibility(View.GONE);
                                viewInfo.downloadingWaveform.setVisibility(View.GONE);
                                viewInfo.durationIcon.setVisibility(View.GONE);
                                viewInfo.durationTextView.setVisibility(View.GONE);
                                viewInfo.durationWrapperView.setVisibility(View.GONE);
                                viewInfo.titleView.setText(R.string.error_unable_to_sync_low_storage);
                            }
                            else
                            {
                                viewInfo.missingAudioButton.setVisibility(View.GONE);
                                viewInfo.downloadingButton.setVisibility(View.VISIBLE);
                                ((AnimationDrawable) viewInfo.downloadingButton.getDrawable()).start();
                                viewInfo.downloadingWaveform.setVisibility(View.VISIBLE);
                                viewInfo.durationIcon.setVisibility(View.VISIBLE);
                                viewInfo.durationTextView.setVisibility(View.VISIBLE);
                                viewInfo.durationWrapperView.setVisibility(View.VISIBLE);
                                viewInfo.titleView.setText(R.string.downloading_in_progress);
                            }
                        }
                        else
                        {
                            viewInfo.missingAudioButton.setVisibility(View.VISIBLE);
                            viewInfo.downloadingButton.setVisibility(View.GONE);
                            viewInfo.downloadingWaveform.setVisibility(View.GONE);
                            viewInfo.durationIcon.setVisibility(View.GONE);
                            viewInfo.durationTextView.setVisibility(View.VISIBLE);
                            viewInfo.durationWrapperView.setVisibility(View.VISIBLE);
                            viewInfo.titleView.setText(R.string.inaccessible_network);
                        }
                    }
                    else
                    {
                        viewInfo.missingAudioButton.setVisibility(View.VISIBLE);
                        viewInfo.downloadingButton.setVisibility(View.GONE);
                        viewInfo.downloadingWaveform.setVisibility(View.GONE);
                        viewInfo.durationIcon.setVisibility(View.GONE);
                        viewInfo.durationTextView.setVisibility(View.VISIBLE);
                        viewInfo.durationWrapperView.setVisibility(View.VISIBLE);
                        viewInfo.titleView.setText(R.string.disabled_sync);
                    }
                }
                else
                {
                    // Other audio: a running download is shown unless the wifi-only preference
                    // blocks it. Otherwise the title says either that the SD card holding the
                    // audio was removed or that the file was not found.
                    viewInfo.durationIcon.setVisibility(View.GONE);
                    viewInfo.durationTextView.setVisibility(View.VISIBLE);
                    viewInfo.durationWrapperView.setVisibility(View.VISIBLE);
                    if (audioNote.isDownloading(getContext()))
                    {
                        if (SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(getContext()))
                        {
                            viewInfo.missingAudioButton.setVisibility(View.VISIBLE);
                            viewInfo.downloadingButton.setVisibility(View.GONE);
                            viewInfo.downloadingWaveform.setVisibility(View.GONE);
                            viewInfo.titleView.setText(R.string.wifi_only);
                        }
                        else
                        {
                            viewInfo.missingAudioButton.setVisibility(View.GONE);
                            viewInfo.downloadingButton.setVisibility(View.VISIBLE);
                            ((AnimationDrawable) viewInfo.downloadingButton.getDrawable()).start();
                            viewInfo.downloadingWaveform.setVisibility(View.VISIBLE);
                            viewInfo.titleView.setText(R.string.downloading_in_progress);
                        }
                    }
                    else
                    {
                        // The removed-card message needs both checks: the audio is stored on the
                        // card and the card is gone. Any other missing case gets the
                        // file-not-found message.
                        if (audioNote.isAudioOnSdCard(getContext()) && AudioNote.isAudioSdCardRemoved(getContext()))
                        {
                            viewInfo.titleView.setText(R.string.error_no_sd_card);
                        }
                        else
                        {
                            viewInfo.titleView.setText(R.string.error_audio_file_notfound);
                        }
                        viewInfo.missingAudioButton.setVisibility(View.VISIBLE);
                        viewInfo.downloadingButton.setVisibility(View.GONE);
                        viewInfo.downloadingWaveform.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                // Playable audio: call audio shows the duration icon, other audio hides it.
                // updateNotePlaybackStateView then sets play or pause and whether the title and
                // duration wrapper show.
                if (audioNote.getType() == Note.Type.CALL_AUDIO)
                {
                    viewInfo.durationIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewInfo.durationIcon.setVisibility(View.GONE);
                }

                viewInfo.missingAudioButton.setVisibility(View.GONE);
                viewInfo.seekBar.setVisibility(View.VISIBLE);
                viewInfo.downloadingButton.setVisibility(View.GONE);
                viewInfo.downloadingWaveform.setVisibility(View.GONE);
                viewInfo.durationTextView.setVisibility(View.VISIBLE);

                updateNotePlaybackStateView(viewInfo, noteState);
            }

            // Uses the note's own duration in milliseconds, truncated to whole seconds. 3725000
            // gives 3725, so "1h 2m"; 125000 gives "2m" with the seconds dropped; 7000 gives "7s";
            // anything under 1000 gives "0s".
            int duration = audioNote.getDuration() / 1000;

            if (duration / 3600 > 0)
            {
                viewInfo.durationTextView.setText(String.format("%dh %dm", duration / 3600,
                        (duration % 3600) / 60));
            }
            else if (duration / 60 > 0)
            {
                viewInfo.durationTextView.setText(duration / 60 + "m");
            }
            else
            {
                viewInfo.durationTextView.setText(duration + "s");
            }

            // The seek bar takes three waveform images from the note, in the order available,
            // played, playing.
            if (audioNote.hasWaveform(getContext()))
            {
                viewInfo.seekBar.setWaveforms(audioNote.getWaveformAvailable(getContext()),
                        audioNote.getWaveformPlayed(getContext()),
                        audioNote.getWaveformPlaying(getContext()));
            }

            // Reaches the seek bar listener with fromUser false, so only the stored progress is
            // rewritten and the controller is not called.
            int progress = noteStates.get(audioNote.getId()).getPlaybackProgress();
            viewInfo.seekBar.setProgress(progress);

            // Selection styling comes last because it sets the title and duration text colours
            // after those views were filled in above.
            updateNoteSelectedStateView(viewInfo, noteState);
        }
        else
        {
            if (Log.isLoggable(LOG_TAG, Log.WARN))
            {
                Log.w(LOG_TAG, "Couldn't find note state on updateNoteDisplay for note id " +
                        audioNote.getId());
            }
        }
    }

    /**
     * A selected row shows the marker and uses the primary light colour for title and duration. An
     * unselected row hides the marker and uses the muted colour. Both colours are set on every
     * call so a recycled row never keeps the old look.
     */
    private void updateNoteSelectedStateView(ViewInfo viewInfo,
            AudioNoteState audioNoteState)
    {
        if (audioNoteState.isSelected())
        {
            viewInfo.selectedStateView.setVisibility(View.VISIBLE);
            viewInfo.titleView.setTextColor(ContextCompat.getColor(
                    getContext(), R.color.text_primary_light_color));
            viewInfo.durationTextView.setTextColor(ContextCompat.getColor(
                    getContext(), R.color.text_primary_light_color));
        }
        else
        {
            viewInfo.selectedStateView.setVisibility(View.GONE);
            viewInfo.titleView.setTextColor(ContextCompat.getColor(
                    getContext(), R.color.text_muted));
            viewInfo.durationTextView.setTextColor(ContextCompat.getColor(
                    getContext(), R.color.text_muted));
        }
    }

    /**
     * While playing, the pause button replaces play, and the title and duration wrapper are hidden
     * so the seek bar has the row; the seek bar also receives the playing flag. When stopped,
     * everything reverses.
     */
    private void updateNotePlaybackStateView(ViewInfo viewInfo,
            AudioNoteState audioNoteState)
    {
        if (audioNoteState.isPlaying())
        {
            viewInfo.pauseButton.setVisibility(View.VISIBLE);
            viewInfo.playButton.setVisibility(View.GONE);
            viewInfo.titleView.setVisibility(View.GONE);
            viewInfo.durationWrapperView.setVisibility(View.GONE);
            viewInfo.seekBar.setIsPlaying(true);
        }
        else
        {
            viewInfo.pauseButton.setVisibility(View.GONE);
            viewInfo.playButton.setVisibility(View.VISIBLE);
            viewInfo.titleView.setVisibility(View.VISIBLE);
            viewInfo.durationWrapperView.setVisibility(View.VISIBLE);
            viewInfo.seekBar.setIsPlaying(false);
        }
    }

    /**
     * The max is the state duration and the progress the stored position, both in milliseconds.
     * The thumb label takes whole seconds: 65400 ms becomes 65, shown as "1:05".
     */
    private void updateNotePlaybackProgressView(ViewInfo viewInfo, AudioNoteState noteState)
    {
        int duration = noteState.getDuration();
        int playbackProgress = noteState.getPlaybackProgress();
        viewInfo.seekBar.setMax(duration, false);
        viewInfo.seekBar.setProgress(playbackProgress);

        viewInfo.seekBar.setThumbText(getProgressText(playbackProgress / 1000));
    }
}
