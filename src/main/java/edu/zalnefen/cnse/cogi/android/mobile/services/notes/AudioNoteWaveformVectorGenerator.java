/*
 * Builds a compact waveform vector of about 720 points from an audio note's MP3 or WAV file and
 * writes it to a new file, which is then registered through the note. Any failure is logged and
 * reported as an unsuccessful Result, never thrown.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.notes;

import android.content.Context;

import com.cogi.audioprocessor.WaveformVector;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

class AudioNoteWaveformVectorGenerator implements Callable<AudioNoteWaveformVectorGenerator.Result> {
    public static final String LOG_TAG = "AudioNoteWfVectGen";

    /**
     * Point count passed to both vector generators.
     */
    private static final int WAVEFORM_TARGET_SIZE = 720;

    private final Context context;
    private final AudioNote note;

    AudioNoteWaveformVectorGenerator(Context context, AudioNote note) {
        this.context = context;
        this.note = note;
    }

    @Override
    public Result call() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, this.getClass().getSimpleName()
                    + ".call on audioNote, "
                    + note.getId());
        }
        // A fresh Result per call, so success stays false on every failure path.
        Result result = new Result();

        if (!note.hasAudio(context)) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
                Log.i(LOG_TAG, "AudioNote, " + note.getId() + ", has no audio, so waveform will not be generated.");
            }
            result.success = false;
            return result;
        }
        try {
            File localAudioFile = note.getLocalAudioFile(context);
            FileInputStream fis = new FileInputStream(localAudioFile);
            WaveformVector wfv;
            // Any type other than MP3 is read as WAV; MP3 also needs the duration.
            switch (note.getAudioFileType(context)) {
                case MP3:
                    wfv = WaveformVector.generateFromMp3(fis, note.getDuration(), WAVEFORM_TARGET_SIZE);
                    break;
                case WAV:
                default:
                    wfv = WaveformVector.generateFromWav(fis, WAVEFORM_TARGET_SIZE);
                    break;
            }
            File wfvFile = note.getNewWaveformVectorFile(context);
            FileOutputStream fos = new FileOutputStream(wfvFile);
            // The output stream is closed on both success and error, and the error is rethrown to
            // the outer catch for logging.
            try {
                wfv.write(fos);
                fos.flush();
                fos.close();

                result.success = note.saveWaveformVector(context, wfvFile);
            } catch (Exception e) {
                fos.close();
                throw e;
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to generate vector for audio note, " + note.getId(), e);
        }

        return result;
    }

    static class Result {
        public boolean success = false;
    }
}
