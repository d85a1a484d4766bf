/*
 * Shows audio notes as list rows and keeps each row in step with that note's playback, selection
 * and data changes. Every note gets an AudioNoteState and a NoteObserver, both stored by note id,
 * and they stay in place while the note's row is off screen. getView binds a row and stores the
 * note id in its ViewInfo tag. Later callbacks (progress, resume, pause, selection, observer
 * changes) find the visible row by searching the ListView's children for that id, so setListView
 * must be called before any of them. Taps on play or pause only ask the PlaybackController to act;
 * the row changes when the controller calls onPlaybackResume or onPlaybackPause back.
 */
package edu.zalnefen.cnse.cogi.android.mobile.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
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

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.WaveformSeekBar;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;

import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Array adapter to display a list of audio notes on a ListView.  The view
 * of each note is updated dynamically as its playback, selection and
 * data state changes.
 */
public class AudioNoteArrayAdapter extends ArrayAdapter<Note> {

   /**
    * Hooks the adapter calls when the user acts on a row. The adapter does not change the row on a
    * true return; it waits for the matching onPlayback callback.
    */
   public interface PlaybackController {
      /*
       * Returns true if playback successfully resumed.
       */
      public boolean resumeNotePlayback(AudioNote note, int playbackProgress);

      /*
       * Returns true if playback successfully paused.
       */
      public boolean pauseNotePlayback(AudioNote note);

      /**
       * Called only for seek bar moves made by the user, with the new position in milliseconds,
       * the same unit as the note's duration.
       */
      public void noteProgressChanged(AudioNote note, int progress);
   }

   /**
    * Receives the note whose seek bar was held for SEEKBAR_LONG_CLICK_DELAY_MILLIS without being
    * released and without the list starting to scroll.
    */
   public interface OnSelectListener {
      public void onAudioNoteLongClick(Note note);
   }


   public static final String LOG_TAG = "AudioNoteAryAdptr";

   public static final String ACTION_DIALOG_TAG = "actionDialogTag";

   /*
    * If the playback progress is within this time of the end of a note,
    * clicking resume play starts the note's playback from the beginning
    * rather than continuing from the last playback position.
    */
   public static final int MIN_PLAYBACK_TIME = 300;

   /**
    * Milliseconds a touch on the seek bar must last before it counts as a long click on the note.
    */
   public static final int SEEKBAR_LONG_CLICK_DELAY_MILLIS = 750;

   /**
    * One observer per note id, so adding a note whose id is already here does not register a
    * second observer.
    */
   private final SparseArray<NoteObserver> noteObservers = new SparseArray<NoteObserver>();
   /**
    * Playback and selection state by note id. It lives apart from the recycled row views, so
    * progress and selection survive scrolling and are applied again when the row is rebound.
    */
   private final SparseArray<AudioNoteState> noteStates = new SparseArray<AudioNoteState>();

   /**
    * Created on the thread that builds the adapter and handed to every NoteObserver through its
    * superclass constructor.
    */
   private Handler handler = new Handler();
   private PlaybackController playbackController;
   private ListView listView;
   private OnSelectListener onSelectListener;


   /**
    * The list goes to the parent as is, so notes are not passed through add here; the loop below
    * gives each one its state and observer.
    */
   public AudioNoteArrayAdapter(Context context, List<Note> audioNotes) {
      super(context, R.layout.text_view, audioNotes);

      for (Note note : audioNotes) {
         if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "constructor adding note, " + note.getId() + ", of type " + note.getType());
         }

         // The stored duration starts as the note's own duration; updateNoteDisplay treats zero as
         // a note with no recorded audio.
         AudioNoteState noteState = new AudioNoteState();
         noteState.setDuration(note.getDuration());
         noteStates.put(note.getId(), noteState);

         if(noteObservers.get(note.getId()) == null) {
            NoteObserver observer = new NoteObserver();
            note.registerObserver(getContext(), observer);
            noteObservers.put(note.getId(), observer);
         }
      }
   }

   public void setOnSelectListener(OnSelectListener onSelectListener) {
      this.onSelectListener = onSelectListener;
   }

   /**
    * Needed by every row lookup and by the seek bar touch handler, which sets the list's scroll
    * listener.
    */
   public void setListView(ListView listView) {
      this.listView = listView;
   }

   public void setPlaybackController(PlaybackController playbackController) {
      this.playbackController = playbackController;
   }

   /*
    * Overriding to handle AudioNote objects.
    *
    * (non-Javadoc)
    * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
    */
   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {
      View retVal = null;
      try {
         ViewInfo viewInfo;
         // Rows are inflated only when there is no recycled audio row (a plain text row, from a
         // note that is not audio, has no ViewInfo). The looked-up child views are cached in the
         // tag for reuse.
         if(convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_audio_note_item, parent, false);

            viewInfo = new ViewInfo();
            viewInfo.playButton = (ImageButton)convertView.findViewById(R.id.play);
            viewInfo.pauseButton = (ImageButton)convertView.findViewById(R.id.pause);
            viewInfo.missingAudioButton = (ImageButton)convertView.findViewById(R.id.recording_missing);
            viewInfo.downloadingButton = (ImageButton)convertView.findViewById(R.id.downloading);
            viewInfo.downloadingWaveform = (ImageView)convertView.findViewById(R.id.downloading_waveform);
            viewInfo.selectedStateView = (ImageView)convertView.findViewById(R.id.selected);
            viewInfo.titleView = (TextView)convertView.findViewById(R.id.title);
            viewInfo.durationTextView = (TextView)convertView.findViewById(R.id.duration);
            viewInfo.durationIcon = (ImageView)convertView.findViewById(R.id.duration_icon);
            viewInfo.durationWrapperView = convertView.findViewById(R.id.duration_wrapper);
            viewInfo.seekBar = (WaveformSeekBar)convertView.findViewById(R.id.seekBar);
            convertView.setTag(viewInfo);
         } else {
            viewInfo = (ViewInfo)convertView.getTag();
         }

         // Listeners are set again on every bind because a recycled row may have shown another
         // position; each one captures this call's final position.
         viewInfo.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                  Log.v(LOG_TAG, "onClick on play button for position " + position);
               }

               onClickResume(position);
            }
         });

         viewInfo.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                  Log.v(LOG_TAG, "onClick on pause button for position " + position);
               }

               onClickPause(position);
            }
         });

         // A new listener, and so a new Timer field, for each bind, so a pending long click
         // belongs to the row binding that started it.
         viewInfo.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private Timer timer;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                  Log.v(LOG_TAG, "seekBar, onProgressChanged");
               }
               AudioNote audioNote = (AudioNote) getItem(position);
               if(audioNote != null) {
                  AudioNoteState noteState = noteStates.get(audioNote.getId());
                  if(noteState != null) {
                     // updateNotePlaybackProgressView also calls setProgress, which reaches here
                     // with fromUser false; in that case only the stored progress is updated and
                     // the controller is not told.
                     if(fromUser) {
                        playbackController.noteProgressChanged(audioNote, progress);
                     }
                     noteState.setPlaybackProgress(progress);
                  } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                     Log.w(LOG_TAG, "Couldn't find note state for note, " + audioNote.getId() +
                           ", at position, " + position);
                  }
               } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                  Log.w(LOG_TAG, "Couldn't find note at position " + position);
               }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
               if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                  Log.v(LOG_TAG, "seekBar, onStartTrackingTouch");
               }

               // The task runs on the Timer's own background thread, which posts the long click
               // to the thread that delivered the touch.
               timer = new Timer();
               // The long click fires only if neither onStopTrackingTouch nor a scroll cancels the
               // timer within the delay.
               timer.schedule(new TimerTask() {
                  @Override
                  public void run() {
                     seekBar.post(new Runnable() {
                        @Override
                        public void run() {
                           seekBar.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                           onLongClick();
                        }
                     });
                  }
               }, SEEKBAR_LONG_CLICK_DELAY_MILLIS);

               // This replaces any scroll listener already on the list. As soon as the list leaves
               // the idle state, the pending long click is cancelled, so a drag that scrolls the
               // list does not select the note.
               listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                  @Override
                  public void onScrollStateChanged(AbsListView view, int scrollState) {
                     if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        timer.cancel();
                     }
                  }

                  @Override
                  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {

                  }
               });
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
               // Releasing before the delay cancels the long click; after it has fired, cancelling
               // changes nothing.
               timer.cancel();
            }

            private void onLongClick() {
               if(onSelectListener != null) {
                  Note audioNote = getItem(position);
                  if(audioNote != null) {
                     onSelectListener.onAudioNoteLongClick(audioNote);
                  } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                     Log.w(LOG_TAG, "No note found onLongClick for position, " + position);
                  }
               }
            }
         });

         // The cast throws for a note that is not audio, which sends control to the catch below,
         // where a plain text row is built instead.
         AudioNote audioNote = (AudioNote)getItem(position);
         if(audioNote != null) {
            // Recorded so getViewInfoForNote can later find this row by note id.
            viewInfo.noteId = audioNote.getId();
            updateNoteDisplay(audioNote, viewInfo);
         } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG, "Couldn't find note on getView for position " + position);
         }

         retVal = convertView;
      } catch (ClassCastException ex) {
         Log.w(LOG_TAG, "Item at position " + position + " is not an audio note.", ex);
         // The audio row has no text view at its root, so the plain row is inflated anew.
         retVal = super.getView(position, null, parent);
      }

      return retVal;
   }

   /**
    * Each item goes through add so that every note gets a state and an observer.
    */
   @Override
   public void addAll(Collection<? extends Note> items) {
      for(Note item : items) {
         add(item);
      }
   }

   /**
    * The state is replaced even for an id that is already stored, so adding a note again resets
    * its progress, playing and selected flags, while its observer is kept.
    */
   @Override
   public void add(Note object) {
      if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
         Log.v(LOG_TAG, " adding note, " + object.getId() + ", of type " + object.getType());
      }

      AudioNoteState noteState = new AudioNoteState();
      noteState.setDuration(object.getDuration());
      noteStates.put(object.getId(), noteState);

      if(noteObservers.get(object.getId()) == null) {
         NoteObserver observer = new NoteObserver();
         object.registerObserver(getContext(), observer);
         noteObservers.put(object.getId(), observer);
      }
      super.add(object);
   }

   @Override
   public synchronized void clear() {
      if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
         Log.d(LOG_TAG, "clear(), count: " + getCount());
      }

      Context context = getContext();
      // Every item is handled, and an item that has no observer is only logged.
      for(int i = 0; i < getCount(); i++) {
         Note note = getItem(i);

         noteStates.remove(note.getId());

         NoteObserver observer = noteObservers.get(note.getId());
         if(observer != null) {
            note.unregisterObserver(context, observer);
            noteObservers.remove(note.getId());
         } else {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
               Log.d(LOG_TAG, "No observer for note, " + note.getId() + ", position: " + i);
            }
         }
      }

      super.clear();
   }

   @Override
   public synchronized void remove(Note object) {
      if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
         Log.v(LOG_TAG, "remove({" + object.toString() + "})");
      }

      noteStates.remove(object.getId());

      NoteObserver observer = noteObservers.get(object.getId());
      if(observer != null) {
         object.unregisterObserver(getContext(), observer);
         noteObservers.remove(object.getId());
      }
      super.remove(object);
   }

   /*
    * Returns null if no note with the given id.
    */
   public Note getItemById(int noteId) {
      Note retVal = null;
      // Linear search in adapter order; the first note with a matching id wins.
      for(int i = 0; i < getCount(); i++) {
         Note note = getItem(i);
         if(noteId == note.getId()) {
            retVal = note;
            break;
         }
      }

      return retVal;
   }

   /**
    * The selected flag is stored even when the row is not visible, and updateNoteDisplay applies
    * it the next time the row is bound.
    */
   public void selectNote(Note note) {
      AudioNoteState noteState = noteStates.get(note.getId());
      if(noteState != null) {
         noteState.setIsSelected(true);

         ViewInfo viewInfo = getViewInfoForNote(note.getId());
         if(viewInfo != null) {
            updateNoteSelectedStateView(viewInfo, noteState);
         } else if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Didn't find viewInfo in selectNote for note with id, " + note.getId() +
                  ".  The view is probably just not currently showing.");
         }
      } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
         Log.w(LOG_TAG, "Couldn't find noteState in selectNote for note with id, " + note.getId());
      }
   }

   /**
    * Same as selectNote with the flag cleared; notes with no stored state are only logged.
    */
   public void deselectNote(Note note) {
      AudioNoteState noteState = noteStates.get(note.getId());
      if(noteState != null) {
         noteState.setIsSelected(false);

         ViewInfo viewInfo = getViewInfoForNote(note.getId());
         if(viewInfo != null) {
            updateNoteSelectedStateView(viewInfo, noteState);
         } else if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Didn't find viewInfo in deselectNote for note with id, " + note.getId() +
                  ".  The view is probably just not currently showing.");
         }
      } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
         Log.w(LOG_TAG, "Couldn't find noteState in deselectNote for note with id, " + note.getId());
      }
   }

   /**
    * Unregisters every note observer through clear and empties the adapter.
    */
   public synchronized void onDestroy() {
      if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
         Log.d(LOG_TAG, "onDestroy()");
      }

      clear();
   }

   /**
    * Returns false, without asking the controller, when the note has no local audio. True means
    * only that the request went to onClickResume, which may still log and stop. The item at the
    * position must be an AudioNote, or the cast throws.
    */
   public boolean resumePlayback(int position) {
      if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
         Log.d(LOG_TAG, "resumePlayback(" + position + ")");
      }
      boolean res;
      AudioNote note = (AudioNote)getItem(position);
      if(note.hasAudio(getContext())) {
         onClickResume(position);
         res = true;
      } else {
         res = false;
      }
      return res;
   }

   /**
    * Goes through every stored state, including notes that are off screen, and redraws only the
    * rows that are visible.
    */
   public void clearPlaybackState() {
      for(int i = 0; i < noteStates.size(); i++) {
         AudioNoteState noteState = noteStates.valueAt(i);
         if(noteState.isPlaying()) {
            noteState.setIsPlaying(false);
            ViewInfo viewInfo = getViewInfoForNote(noteStates.keyAt(i));
            if(viewInfo != null) {
               updateNotePlaybackStateView(viewInfo, noteState);
            }
         }
      }
   }

   /**
    * Called once playback has really started for the note, so the row can swap its play button for
    * pause.
    */
   public void onPlaybackResume(int noteId) {
      if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
         Log.d(LOG_TAG, "onPlaybackResume(" + noteId + ")");
      }
      AudioNoteState noteState = noteStates.get(noteId);
      if(noteState != null) {
         noteState.setIsPlaying(true);
         ViewInfo viewInfo = getViewInfoForNote(noteId);
         if(viewInfo != null) {
            updateNotePlaybackStateView(viewInfo, noteState);
         } else if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Didn't find viewInfo onPlaybackResume for note, " + noteId +
                  ".  It probably has just scrolled out of view.");
         }
      } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
         Log.w(LOG_TAG, "Couldn't find note state onPlaybackPause for note id " + noteId);
      }
   }

   /**
    * Restarts near the end. With a duration of 10000, a stored progress of 9800 is more than 9700,
    * so playback starts at 0 and 0 is stored. A progress of 9700 resumes at 9700. With a duration
    * of 0, any progress that is not negative resets to 0.
    */
   private void onClickResume(int position) {
      if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
         Log.d(LOG_TAG, "onClickResume(" + position + ")");
      }

      if(playbackController != null) {
         AudioNote audioNote = (AudioNote) getItem(position);
         if(audioNote != null) {
            AudioNoteState audioNoteState = noteStates.get(audioNote.getId());
            if(audioNoteState != null) {
               int playbackProgress = audioNoteState.getPlaybackProgress();
               int duration = audioNoteState.getDuration();

               if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                  Log.d(LOG_TAG, "resumeNotePlayback, playbackProgress: " + playbackProgress +
                     ", duration: " + duration);
               }
               // We're done playing, start playback over at the beginning.
               if(playbackProgress > duration - MIN_PLAYBACK_TIME) {
                  playbackProgress = 0;
                  audioNoteState.setPlaybackProgress(playbackProgress);
               }

               // The row is not changed here; the controller's later onPlaybackResume call updates
               // it.
               if(playbackController.resumeNotePlayback(audioNote, playbackProgress)) {
                  if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                     Log.v(LOG_TAG, "Call to resume playback successful.  Will wait for onPlaybackResume to " +
                     "update UI.");
                  }
               } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
                  Log.w(LOG_TAG, "playbackController.resumeNotePlayback returned false onClickResume.");
               }

            } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
               Log.w(LOG_TAG, "Couldn't find note state for note, " + audioNote.getId() +
                     ", at position, " + position + ", onClickResume");
            }
         } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG, "Couldn't find audio note at position, " + position + ", onClickResume");
         }
      } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
         Log.w(LOG_TAG, "no playbackController onClickResume.");
      }
   }

   /**
    * Counterpart of onPlaybackResume: clears the playing flag and shows play, title and duration
    * on the visible row.
    */
   public void onPlaybackPause(int noteId) {
      if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
         Log.d(LOG_TAG, "onPlaybackPause(" + noteId + ")");
      }
      AudioNoteState noteState = noteStates.get(noteId);
      if(noteState != null) {
         noteState.setIsPlaying(false);
         ViewInfo viewInfo = getViewInfoForNote(noteId);
         if(viewInfo != null) {
            updateNotePlaybackStateView(viewInfo, noteState);
         } else if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Didn't find viewInfo onPlaybackPause for note id, " + noteId +
                  ".  Probably is just scrolled out of view.");
         }
      } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
         Log.w(LOG_TAG, "Couldn't find note state onPlaybackPause for note id " + noteId);
      }
   }

   /**
    * Changes no state; the row waits for onPlaybackPause. A false result or a missing controller
    * is only logged.
    */
   private void onClickPause(int position) {
      if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
         Log.d(LOG_TAG, "onClickPause(" + position + ")");
      }

      AudioNote audioNote = (AudioNote) getItem(position);
      if(audioNote != null) {
         if(playbackController == null || !playbackController.pauseNotePlayback(audioNote)) {
            if(Log.isLoggable(LOG_TAG, Log.WARN)) {
               Log.w(LOG_TAG, "Either the playback controller is null or failed to pauseNotePlayback.");
            }
         } else {
            if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
               Log.v(LOG_TAG, "Call to note pause is ok, will wait for onPlaybackPause(AudioNote) " +
                     "to update UI");
            }
         }
      } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
         Log.w(LOG_TAG, "Couldn't find audio note onClikPause for position, " + position);
      }
   }

   /**
    * The duration is overwritten as well, and updateNoteDisplay reads the stored duration, so the
    * next rebind uses this value.
    */
   public void onPlaybackProgress(int noteId, int progress, int duration) {
      if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
         Log.v(LOG_TAG, "onPlaybackProgress(" + noteId + ", " + progress + ", " + duration + ")");
      }
      AudioNoteState noteState = noteStates.get(noteId);
      if(noteState != null) {
         noteState.setPlaybackProgress(progress);
         noteState.setDuration(duration);

         ViewInfo viewInfo = getViewInfoForNote(noteId);
         if(viewInfo != null) {
            updateNotePlaybackProgressView(viewInfo, noteState);
         } else if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "No viewInfo found onPlaybackProgress for note with id, " + noteId +
                  ".  It has probably scrolled out of view.");
         }
      } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
         Log.w(LOG_TAG, "Couldn't find note state onPlaybackProgress for note with id " + noteId);
      }

   }

   /*
    * ListView reuses views for different positions as they scroll on and off the
    * screen.  Each view carries a ViewInfo tag with the id of the note it currently
    * shows, which is used here to find the view for a specific note.  Returns null
    * if the note's view is not currently showing.
    */
   private synchronized ViewInfo getViewInfoForNote(int noteId) {
      ViewInfo viewInfo = null;
      // Only children now attached to the list are searched, so a note that is scrolled away gives
      // null.
      for(int i = 0; i < listView.getChildCount(); i++) {
         View v = listView.getChildAt(i);
         if(v != null && v.getTag() != null) {
            try {
               ViewInfo tag = (ViewInfo)v.getTag();
               if(tag.noteId == noteId) {
                  viewInfo = tag;
                  break;
               }
            } catch(ClassCastException ex) {
               Log.w(LOG_TAG, "tag for child view " + i + " is not a ViewInfo");
            }
         }
      }

      return viewInfo;
   }

   /**
    * Formats seconds as clock text; hours are not zero-padded. For example, 3725 gives 1 hour, 125
    * left, 2 minutes and 5 seconds: "1:02:05". 125 gives "2:05" and 45 gives "0:45".
    */
   private static final String getProgressText(int progressSeconds) {
      StringBuilder bldr = new StringBuilder();
      if(progressSeconds >= 3600) {
         bldr.append(progressSeconds / 3600);
         bldr.append(":");
         bldr.append(String.format("%02d", (progressSeconds % 3600) / 60));
         bldr.append(":");
         bldr.append(String.format("%02d", (progressSeconds % 3600) % 60));
      } else if(progressSeconds >= 60) {
         bldr.append(progressSeconds / 60);
         bldr.append(":");
         bldr.append(String.format("%02d", progressSeconds % 60));
      } else {
         bldr.append("0:");
         bldr.append(String.format("%02d", progressSeconds));
      }
      return bldr.toString();
   }

   /**
    * Picks one of several row layouts: missing audio, call being captured, low storage,
    * downloading, file or SD card missing, or playable. Each branch sets the visibility of the
    * buttons, waveform and duration views so that a recycled row keeps nothing from its last note.
    * After that, the duration text, waveforms and selection are applied.
    */
   private void updateNoteDisplay(AudioNote note, ViewInfo noteInfo) {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
         Log.d(LOG_TAG, "updateNoteDisplay(), " + note.getId() + ", noteType: " + note.getType() +
               ", thread id: " + Thread.currentThread().getId());
      }

      Context context = getContext();
      AudioNoteState noteState = noteStates.get(note.getId());
      if (noteState != null) {
         // Seek bar range, position and thumb text are refreshed in every branch, including those
         // that hide the seek bar.
         updateNotePlaybackProgressView(noteInfo, noteState);

         // The note's title is the default; the status branches below replace it with a message.
         noteInfo.titleView.setText(note.getTitle());

         // Tests the stored duration, not the note's. A broadcast asking to recover the audio goes
         // out each time this runs for such a note, including every rebind and observer change.
         if(noteState.getDuration() == 0) {
            noteInfo.titleView.setText(R.string.error_highlight_inprogress_noaudio);
            noteInfo.playButton.setVisibility(View.GONE);
            noteInfo.missingAudioButton.setVisibility(View.VISIBLE);
            noteInfo.pauseButton.setVisibility(View.GONE);
            noteInfo.seekBar.setVisibility(View.GONE);
            noteInfo.downloadingButton.setVisibility(View.GONE);
            noteInfo.downloadingWaveform.setVisibility(View.GONE);

            noteInfo.durationIcon.setVisibility(View.GONE);
            noteInfo.durationTextView.setVisibility(View.GONE);
            noteInfo.durationWrapperView.setVisibility(View.GONE);

            Intent intent = new Intent("com.cogi.service.action.recoveraudio");
            intent.putExtra("com.cogi.service.note", note.getId());
            getContext().sendBroadcast(intent);

         } else if (!note.hasAudio(getContext())) {

            // A call note with no local audio shows one of three states: still being captured, not
            // synced because of low storage, or downloading.
            if (note.getType() == Note.Type.CALL_AUDIO) {
               Call call = ((CallAudioNote) note).getCall(context);
               if (call != null && call.getSyncState() == Call.SyncState.CAPTURING) {

                  noteInfo.playButton.setVisibility(View.GONE);
                  noteInfo.missingAudioButton.setVisibility(View.GONE);
                  noteInfo.pauseButton.setVisibility(View.GONE);
                  noteInfo.seekBar.setVisibility(View.GONE);

                  noteInfo.downloadingButton.setVisibility(View.VISIBLE);  // Set to Capturing Animation

                  noteInfo.titleView.setText(R.string.call_in_progress);
                  // The capture and downloading layouts cast the downloading button's drawable to
                  // an AnimationDrawable and start it.
                  AnimationDrawable downloadingAnimation = (AnimationDrawable)noteInfo.downloadingButton.getDrawable();
                  downloadingAnimation.start();

                  noteInfo.downloadingWaveform.setVisibility(View.VISIBLE);

                  noteInfo.durationIcon.setVisibility(View.GONE);
                  noteInfo.durationTextView.setVisibility(View.GONE);
                  noteInfo.durationWrapperView.setVisibility(View.GONE);

               } else if (call!= null && call.getNoSyncLowSpace()){

                  noteInfo.titleView.setText(R.string.error_unable_to_sync_low_storage);
                  noteInfo.missingAudioButton.setVisibility(View.VISIBLE);
                  noteInfo.playButton.setVisibility(View.GONE);
                  noteInfo.pauseButton.setVisibility(View.GONE);
                  noteInfo.seekBar.setVisibility(View.GONE);
                  noteInfo.downloadingButton.setVisibility(View.GONE);
                  noteInfo.downloadingWaveform.setVisibility(View.GONE);

                  noteInfo.durationIcon.setVisibility(View.GONE);
                  noteInfo.durationTextView.setVisibility(View.GONE);
                  noteInfo.durationWrapperView.setVisibility(View.GONE);

               } else {

                  noteInfo.playButton.setVisibility(View.GONE);
                 noteInfo.missingAudioButton.setVisibility(View.GONE);
                 noteInfo.pauseButton.setVisibility(View.GONE);
                 noteInfo.seekBar.setVisibility(View.GONE);

                 noteInfo.downloadingButton.setVisibility(View.VISIBLE);  // Set to Downloading Animation

                 noteInfo.titleView.setText(R.string.downloading_in_progress);
                 AnimationDrawable downloadingAnimation = (AnimationDrawable)noteInfo.downloadingButton.getDrawable();
                 downloadingAnimation.start();

                 noteInfo.downloadingWaveform.setVisibility(View.VISIBLE);

                 noteInfo.durationIcon.setVisibility(View.VISIBLE);
                 noteInfo.durationTextView.setVisibility(View.VISIBLE);
                 noteInfo.durationWrapperView.setVisibility(View.VISIBLE);
               }

            } else {
               // Another note type with no audio says the SD card is removed only when the audio
               // was on the card and the card is gone; otherwise it says the file was not found.
               if (note.isAudioOnSdCard(getContext()) && AudioNote.isAudioSdCardRemoved(getContext())) {
                  noteInfo.titleView.setText(R.string.error_no_sd_card);
               } else {
                  noteInfo.titleView.setText(R.string.error_audio_file_notfound);
               }

               noteInfo.missingAudioButton.setVisibility(View.VISIBLE);
               noteInfo.playButton.setVisibility(View.GONE);
               noteInfo.pauseButton.setVisibility(View.GONE);
               noteInfo.seekBar.setVisibility(View.GONE);
               noteInfo.downloadingButton.setVisibility(View.GONE);
               noteInfo.downloadingWaveform.setVisibility(View.GONE);

               noteInfo.durationIcon.setVisibility(View.GONE);
               noteInfo.durationTextView.setVisibility(View.VISIBLE);
               noteInfo.durationWrapperView.setVisibility(View.VISIBLE);
            }

         } else {
            // Playable audio; the duration icon shows only for call notes.
            // updateNotePlaybackStateView then picks play or pause and shows or hides the title
            // and duration wrapper.
            if(note.getType() == Note.Type.CALL_AUDIO) {
               noteInfo.durationIcon.setVisibility(View.VISIBLE);
            } else {
               noteInfo.durationIcon.setVisibility(View.GONE);
            }
            noteInfo.missingAudioButton.setVisibility(View.GONE);
            noteInfo.seekBar.setVisibility(View.VISIBLE);
            noteInfo.downloadingButton.setVisibility(View.GONE);
            noteInfo.downloadingWaveform.setVisibility(View.GONE);
            noteInfo.durationTextView.setVisibility(View.VISIBLE);
            updateNotePlaybackStateView(noteInfo, noteState);
         }

         // Uses the note's duration in milliseconds, not the stored one, and drops smaller units.
         // For example, 3725000 gives 3725 s, shown as "1h 2m"; 125000 gives "2m"; 45000 gives
         // "45s".
         int seconds = note.getDuration() / 1000;
         if(seconds / 3600 > 0) {
            noteInfo.durationTextView.setText(String.format(
                  "%dh %dm", seconds / 3600, (seconds % 3600) / 60));
         } else if(seconds / 60 > 0) {
            noteInfo.durationTextView.setText((seconds / 60) + "m");
         } else {
            noteInfo.durationTextView.setText(seconds + "s");
         }

         // Waveforms are set only when the note has them.
         if(note.hasWaveform(context)) {
            noteInfo.seekBar.setWaveforms(note.getWaveformAvailable(context), note.getWaveformPlayed(context),
                  note.getWaveformPlaying (context));
         }

         updateNoteSelectedStateView(noteInfo, noteState);
      } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
         Log.w(LOG_TAG, "Couldn't find note state on updateNoteDisplay for note id " + note.getId());
      }
   }

   /**
    * A selected row shows the selection mark and primary text colour; an unselected row hides the
    * mark and uses the muted colour.
    */
   private void updateNoteSelectedStateView(ViewInfo viewInfo, AudioNoteState noteState) {
      if(noteState.isSelected()) {
         viewInfo.selectedStateView.setVisibility(View.VISIBLE);
         viewInfo.titleView.setTextColor(getContext().getResources().getColor(R.color.text_primary_light_color));
         viewInfo.durationTextView.setTextColor(getContext().getResources().getColor(R.color.text_primary_light_color));
      } else {
         viewInfo.selectedStateView.setVisibility(View.GONE);
         viewInfo.titleView.setTextColor(getContext().getResources().getColor(R.color.text_muted));
         viewInfo.durationTextView.setTextColor(getContext().getResources().getColor(R.color.text_muted));
      }
   }

   /**
    * While a note plays, the row shows pause and hides the title and duration wrapper; when it
    * stops, the reverse. The seek bar is also told whether the note is playing.
    */
   private void updateNotePlaybackStateView(ViewInfo viewInfo, AudioNoteState noteState) {
      if(noteState.isPlaying()) {
         viewInfo.pauseButton.setVisibility(View.VISIBLE);
         viewInfo.playButton.setVisibility(View.GONE);
         viewInfo.titleView.setVisibility(View.GONE);
         viewInfo.durationWrapperView.setVisibility(View.GONE);
         viewInfo.seekBar.setIsPlaying(true);
      } else {
         viewInfo.pauseButton.setVisibility(View.GONE);
         viewInfo.playButton.setVisibility(View.VISIBLE);
         viewInfo.titleView.setVisibility(View.VISIBLE);
         viewInfo.durationWrapperView.setVisibility(View.VISIBLE);
         viewInfo.seekBar.setIsPlaying(false);
      }
   }

   private void updateNotePlaybackProgressView(ViewInfo viewInfo, AudioNoteState noteState) {
      int duration = noteState.getDuration();
      int progress = noteState.getPlaybackProgress();
      // The max is set before the progress because a SeekBar clamps its progress to its max.
      viewInfo.seekBar.setMax(duration, false);
      viewInfo.seekBar.setProgress(progress);

      // Progress is in milliseconds; for example, 125400 becomes 125 seconds, shown as "2:05".
      viewInfo.seekBar.setThumbText(getProgressText(progress / 1000));
   }

   /**
    * Child views of an inflated row, kept as its tag so they are looked up only once. noteId is
    * the note the row last showed, and lookups match it.
    */
   private static class ViewInfo {
      public int noteId;
      public ImageButton playButton;
      public ImageButton pauseButton;
      public ImageButton missingAudioButton;
      public ImageButton downloadingButton;
      public ImageView downloadingWaveform;
      public ImageView selectedStateView;
      public TextView titleView;
      public TextView durationTextView;
      public ImageView durationIcon;
      public View durationWrapperView;
      public WaveformSeekBar seekBar;
   }

   /**
    * Per-note state kept apart from views. Duration and playback progress are in milliseconds;
    * progress starts at 0 and both flags start false.
    */
   private static class AudioNoteState {
      private int duration;
      private int playbackProgress = 0;
      private boolean isPlaying = false;
      private boolean isSelected = false;

      public void setPlaybackProgress(int playbackProgress) {
         this.playbackProgress = playbackProgress;
      }

      public int getPlaybackProgress() {
         return playbackProgress;
      }

      public int getDuration() {
         return duration;
      }

      public void setDuration(int duration) {
         this.duration = duration;
      }

      public boolean isPlaying() {
         return isPlaying;
      }

      public void setIsPlaying(boolean isPlaying) {
         this.isPlaying = isPlaying;
      }

      public boolean isSelected() {
         return isSelected;
      }

      public void setIsSelected(boolean isSelected) {
         this.isSelected = isSelected;
      }
   }

   /**
    * Redraws a note's row when its data changes, as long as the note is still in the adapter.
    */
   public class NoteObserver extends Note.Observer {
      public NoteObserver() {
         super(handler);
      }

      @Override
      public void onChange(boolean selfChange, Note note) {
         try {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
               Log.d(LOG_TAG, "Note " + note.getId()+ " changed.  Will update display.");
            }

            // The adapter's own instance, found by id, is refreshed and drawn, not the note passed
            // to the callback.
            Note adapterNote = getItemById(note.getId());
            if(adapterNote != null) {
               adapterNote.refresh(getContext());

               ViewInfo viewInfo = getViewInfoForNote(adapterNote.getId());
               if(viewInfo != null) {
                  updateNoteDisplay((AudioNote) adapterNote, viewInfo);
               } else if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                  Log.d(LOG_TAG, "Didn't find viewInfo in NoteObserver.onChange for note with id, " +
                        note.getId() + ".  It probably is just scrolled out of view.");
               }
            } else if(Log.isLoggable(LOG_TAG, Log.WARN)) {
               Log.w(LOG_TAG, "Didn't find note on NoteObserver.onChange with id, " +
                     note.getId() + ", in the adapter.");
            }
         } catch (ClassCastException ex) {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
               Log.w(LOG_TAG, "Couldn't cast note onChange.");
            }
         }
      }
   }
}
