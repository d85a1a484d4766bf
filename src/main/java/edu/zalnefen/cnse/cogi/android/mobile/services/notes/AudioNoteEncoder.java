/*
 * Compresses a note's local wave recording to an MP3 file with a native AudioProcessor handle,
 * stores the new file on the note, and then either requests ASR or deletes the raw audio,
 * depending on preferences. call() opens the handle before any note work and closes it in its
 * outer finally. Result.success becomes true only when encoding, saving the note and the cleanup
 * step all finish without an exception.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.notes;

import android.content.Context;

import com.cogi.audioprocessor.AudioProcessor;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;

import java.io.File;
import java.util.concurrent.Callable;

class AudioNoteEncoder implements Callable<AudioNoteEncoder.Result> {
    private final AudioNote note;
    private final Context context;
    public static final String LOG_TAG = "AudioNoteEncoder";
    /**
     * Native encoder handle from AudioProcessor.init; call() sets it back to -1 after every close.
     */
    private long lamePointer;

    /**
     * success starts false, so every return path other than a completed encode reports failure.
     */
    static class Result {
        public boolean success = false;
    }

    AudioNoteEncoder(Context context, AudioNote note) {
        this.note = note;
        this.context = context;
    }

    @Override
    public Result call() throws Exception {
        Result result = new Result();
        if(lamePointer != -1){
            AudioProcessor.close(lamePointer);
            lamePointer = -1;
        }
        
        // Opens the handle at AudioNote.SAMPLE_RATE with the user's MP3 quality preference;
        // encodeFile below needs this open handle.
        lamePointer = AudioProcessor.init(AudioNote.SAMPLE_RATE, HighlightPreferences.Mp3Quality.get(context));
        try {
        
        
        
        // check to see if we already have encoded audio
        if (!note.hasCompressedAudio(context)) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Attempting to encode audio for note, " + note.getId());
            }
            
            // Encoding proceeds only when a raw wave file is present on disk; otherwise the else
            // branch reports failure.
            File localWaveFile = note.getLocalAudioFile(context);
            if (localWaveFile != null && localWaveFile.exists()) {
                try {
                    File mp3File = note.getNewAudioFile(context, AudioNote.FileType.MP3);
                    if (!localWaveFile.exists()) {
                        Log.e(LOG_TAG, "File, " + localWaveFile.getAbsolutePath() + ", doesn't exist.");
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                            Log.v(LOG_TAG, "Encoding " + localWaveFile.getAbsolutePath() + " to " + mp3File.getAbsolutePath());
                        }                        
                    }

                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "  starting encoder for " + note.getId() + "...");
                    }
                    // Encodes synchronously from the wave path to the new MP3 path. Any exception
                    // here or in the note update below lands in the catch and yields success
                    // false.
                    AudioProcessor.encodeFile(lamePointer, localWaveFile.getAbsolutePath(), mp3File.getAbsolutePath());

                    note.setCompressedAudio(context, mp3File);
                    note.update(context);
                    
                    // When wave files are not kept and ASR-all is on for a note without ASR, ASR
                    // is requested and this call leaves the raw file in place. Otherwise the raw
                    // file is deleted only after the note confirms it now has compressed audio.
                    if (!HighlightPreferences.KeepWavFiles.shouldKeepWavFiles(context)) {
                        boolean doAsr = HighlightPreferences.AsrAll.get(context) && !note.hasAsr(context);
                        if (doAsr) {
                            note.requestAsr(context);
                        } else if (note.hasCompressedAudio(context)) {
                            note.deleteRawAudioFile(context);
                        }
                    }

                    result.success = true;
                } catch (Exception e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "  problem encoding for " + note.getId() + ": " + e.getMessage(), e);
                    }
                    result.success = false;
                } finally {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "  ...done encoding for " + note.getId());
                    }
                }

                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "Audio successfully encoded for note, " + note.getId());
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "No local audio file to encode for note, " + note.getId());
                }
                result.success = false;
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Note, " + note.getId() + ", already has encoded audio.");
            }
            // A note that already has compressed audio reports false, so the caller logs it as a
            // failed encode.
            result.success = false;
        }
        return result;
        } finally {
            // Runs on every return or exception inside the try, so the handle is released once per
            // call.
            AudioProcessor.close(lamePointer);
            lamePointer = -1;
        }
    }

}
