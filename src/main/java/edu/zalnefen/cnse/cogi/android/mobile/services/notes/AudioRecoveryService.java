/*
 * Fills in a missing duration for an audio note, running as queued work on the JobIntentService
 * background thread. onHandleWork reads the note id from the intent and loads the note. It goes on
 * only when the note is an AudioNote whose duration is still 0 and whose local audio file exists.
 * WAV files are measured from their PCM data through WavPcmStream, and MP3 files from the duration
 * key of MediaMetadataRetriever. Either result is stored with setDuration followed by update,
 * while every other outcome only logs a message.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.notes;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.cogi.audioprocessor.WavPcmStream;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Recovers the missing duration of an audio note from its local audio file.
 */

public class AudioRecoveryService extends JobIntentService {

    /**
     * Job id used when work is enqueued for this service; JobIntentService expects one fixed id
     * per service class.
     */
    public static final int JOB_ID = 1011;

    public static final String LOG_TAG = "AudioRecoveryService";

    /**
     * Intent extra key carrying the note id as an int, read with getIntExtra in onHandleWork.
     */
    public static final String EXTRA_NOTE_ID = "noteId";

    public static final String THREAD_NAME = "AudioRecovery";


    /**
     * Looks up the note given by {@link #EXTRA_NOTE_ID} and, if it has no duration yet, reads it from the audio file.
     *
     * @param intent The intent that has been queued to start the audio recovery.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent, or one without the note id, skips the lookup and ends in the warning at
        // the bottom of the method.
        if (intent != null && intent.hasExtra(EXTRA_NOTE_ID)) {
            // Because hasExtra has already confirmed the key is present, the -1 default is
            // returned only when the extra is not an int.
            int noteId = intent.getIntExtra(EXTRA_NOTE_ID, -1);

            try {
                // The cast throws ClassCastException for a note of another type, which the outer
                // catch logs; a null result passes the cast and is handled by the check below.
                AudioNote note = (AudioNote) Note.get(this, noteId);

                Log.d(LOG_TAG, "Should try to recover audio for " + note);

                // Only a loaded note whose duration is exactly 0 goes on; a missing note and a
                // note with a nonzero duration both return here.
                if (note == null || note.getDuration() != 0) {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
                        android.util.Log.i(LOG_TAG, "Note, " + noteId + ", already has a duration. No recovery possible.");
                    }
                    return;
                }
                // Recovery needs a real file on disk, so a null file and a path that does not
                // exist both end without touching the note.
                File audioFile = note.getLocalAudioFile(this);
                if (audioFile != null) {
                    if (!audioFile.exists()) {
                        if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                            android.util.Log.w(LOG_TAG, "Note, " + noteId + ", has audio file, " + audioFile
                                    .getAbsolutePath() + " which does not exist.  Recovery not possible.");
                        }
                        return;
                    }
                    // The file type chooses how the duration is measured; any type other than WAV
                    // and MP3 falls to default and is only logged.
                    switch (note.getAudioFileType(this)) {
                        case WAV:
                            // The stream is closed in finally, whatever happens while reading it.
                            WavPcmStream audio = null;
                            try {
                                audio = new WavPcmStream(new FileInputStream(audioFile));
                                audio.init();
                                // Duration in ms is the sample count times 1000 over the sample
                                // rate, e.g. 441000 samples at 44100 Hz gives 10000 ms. Widening
                                // to long before multiplying stops products above
                                // Integer.MAX_VALUE, such as 3000000 samples times 1000, from
                                // overflowing. The integer division drops any fraction of a
                                // millisecond.
                                int duration = (int) (((long) audio.getNumSamples() * 1000) / audio.getSampleRate());
                                if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
                                    android.util.Log.i(LOG_TAG, "Will update duration for Note, " + noteId + ", to " + duration + " ms.");
                                }
                                // The duration is set on the in-memory note first and then written
                                // out by update.
                                note.setDuration(duration);
                                note.update(this);
                            } catch (FileNotFoundException e) {
                                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                                    android.util.Log.w(LOG_TAG, "Note, " + noteId + ", has audio file, " + audioFile.getAbsolutePath() + ", which wasn't found.", e);
                                }
                            } catch (IOException ie) {
                                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                                    android.util.Log.w(LOG_TAG, "Problem reading audio file, " + audioFile.getAbsolutePath() + " from note, " + noteId + ", to recover duration.", ie);
                                }
                            } finally {
                                // audio is still null if opening the file or building the
                                // WavPcmStream threw, and then there is nothing to close.
                                if (audio != null) {
                                    try {
                                        audio.close();
                                    } catch (IOException e) {
                                        if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                                            android.util.Log.w(LOG_TAG, "Problem closing stream to audio file, " + audioFile.getAbsolutePath() + ", for note, " + noteId, e);
                                        }
                                    }
                                }
                            }
                            break;
                        case MP3:
                            // MediaMetadataRetriever exists only from API level 10, so older
                            // devices log a warning and the duration stays 0.
                            if (Build.VERSION.SDK_INT >= 10) {
                                // Read the duration from the mp3 metadata.
                                MediaMetadataRetriever mp3Metadata = new MediaMetadataRetriever();
                                mp3Metadata.setDataSource(audioFile.getAbsolutePath());
                                // extractMetadata gives the duration as a string of milliseconds,
                                // or null when it cannot be read.
                                String duration = mp3Metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                // Null, empty and non-numeric values all leave the duration unset
                                // and only log a warning.
                                if (duration != null && !duration.isEmpty()) {
                                    try {
                                        int durationMs = Integer.parseInt(duration);
                                        if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
                                            android.util.Log.i(LOG_TAG, "Will update duration for Note, " + noteId + ", with mp3 file to " + durationMs + " ms.");
                                        }
                                        note.setDuration(durationMs);
                                        note.update(this);
                                    } catch (NumberFormatException e) {
                                        if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                                            android.util.Log.w(LOG_TAG, "note, " + noteId + ", has mp3 file, but duration in metadata, '" + duration + "', is not numeric.", e);
                                        }
                                    }
                                } else {
                                    if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                                        android.util.Log.w(LOG_TAG, "note, " + noteId + ", has mp3 file, but could not extract duration from metadata.");
                                    }
                                }
                            } else {
                                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                                    android.util.Log.w(LOG_TAG, "note, " + noteId + ", has mp3 file, but the current OS doesn't support MediaMetadataRetriever.");
                                }
                            }
                            break;
                        default:
                            if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                                android.util.Log.w(LOG_TAG, "Note, " + noteId + ", has audio file, " + audioFile.getAbsolutePath() + " which is of file type which recovery doesn't currently support.");
                            }
                            break;
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                        android.util.Log.w(LOG_TAG, "Note, " + noteId + ", has null local audio file.  Recovery not possible.");
                    }
                }
            } catch (ClassCastException e) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                    android.util.Log.w(LOG_TAG, "Note, " + noteId + ", is not an AudioNote");
                }
            }
        } else {
            if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                android.util.Log.w(LOG_TAG, "AudioRecoveryService started with intent with no " + EXTRA_NOTE_ID + ".");
            }
        }
    }
}
