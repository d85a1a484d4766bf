/*
 * Turns an audio note's WAV or MP3 file into three same-shaped waveform bitmaps, differing only in
 * colour, and saves them through the note. call() picks the audio file, preferring call audio for
 * call notes. getHeightsForWav or getHeightsForMp3 feeds a SampleEnergyStream into
 * getHeightsForStream, which reduces the samples to about 720 bar heights. call() then builds
 * three canvases that drawWaveforms paints, so the canvases must exist before drawing. On a full
 * save of a WAV note it may also queue speech recognition, compression or raw-file deletion.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.notes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;

import com.cogi.audioprocessor.Mp3PcmStream;
import edu.zalnefen.cnse.android.audio.SampleEnergyStream;
import com.cogi.audioprocessor.WavPcmStream;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Generates the available, played and playing waveform images for an audio note.
 */
class AudioNoteWaveformGenerator implements Callable<AudioNoteWaveformGenerator.Result> {
    public static final String LOG_TAG = "AudioNoteWfGen";

    private static final int WAVEFORM_HEIGHT = 82;
    /**
     * Block count aimed for; the real bitmap width is the heights length, which can be a little
     * above or below this.
     */
    private static final int WAVEFORM_TARGET_WIDTH = 720;

    private final Context context;
    private final AudioNote note;

    /**
     * Assigned in call() just before drawWaveforms, which reads all three.
     */
    private Canvas cAvail, cPld, cPly;

    /**
     * One colour per image (available, played, playing); the shapes drawn are identical.
     */
    private final Paint paintAvail, paintPld, paintPly;

    /**
     * A field, so repeated calls on one instance return the same object and see the success value
     * left by the last call.
     */
    private final Result result = new Result();

    AudioNoteWaveformGenerator(Context context, AudioNote note) {
        this.context = context;
        this.note = note;

        paintAvail = new Paint();
        paintAvail.setARGB(255, 90, 91, 90);
        paintPld = new Paint();
        paintPld.setARGB(255, 127, 104, 63);
        paintPly = new Paint();
        paintPly.setARGB(255, 247, 171, 23);
    }

    @Override
    public Result call() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "AudioNoteWaveformGenerator.call on audioNote, "
                    + note.getId());
        }

        // Without audio nothing is read and the result reports failure.
        if (!note.hasAudio(context)) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
                Log.i(LOG_TAG, "AudioNote, " + note.getId() + ", has no audio, so waveform will not be generated.");
            }
            result.success = false;
            return result;
        }
        try {

            File localAudioFile = null;
            boolean callAudio = false;

            // A call note with call audio uses that file and later saves through the call-specific
            // methods; otherwise it falls back to the note's local file.
            if (note.getType() == Note.Type.CALL_AUDIO) {
                File ca = ((CallAudioNote) note).getCallAudio(context);
                if (ca != null) {
                    localAudioFile = ca;
                    callAudio = true;
                } else {
                    localAudioFile = note.getLocalAudioFile(context);
                }
            } else {
                localAudioFile = note.getLocalAudioFile(context);
            }

            if (localAudioFile != null) {

                double[] heights;
                // Any type other than MP3 is read as WAV.
                switch (note.getAudioFileType(context)) {
                    case MP3:
                        heights = getHeightsForMp3(localAudioFile, note.getDuration());
                        break;
                    case WAV:
                    default:
                        heights = getHeightsForWav(localAudioFile);
                        break;
                }
                // The largest height sets the vertical scale in drawWaveforms.
                double maxHeight = 0;
                for (double h : heights) {
                    if (h > maxHeight) {
                        maxHeight = h;
                    }
                }

                // One pixel column per height, so the bitmap width follows the sample count.
                Bitmap bmpAvail = Bitmap.createBitmap(heights.length, WAVEFORM_HEIGHT, Bitmap.Config.ARGB_8888);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    bmpAvail.setHasAlpha(true);
                }
                cAvail = new Canvas(bmpAvail);
                Bitmap bmpPld = Bitmap.createBitmap(heights.length, WAVEFORM_HEIGHT, Bitmap.Config.ARGB_8888);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    bmpPld.setHasAlpha(true);
                }
                cPld = new Canvas(bmpPld);
                Bitmap bmpPly = Bitmap.createBitmap(heights.length, WAVEFORM_HEIGHT, Bitmap.Config.ARGB_8888);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    bmpPly.setHasAlpha(true);
                }
                cPly = new Canvas(bmpPly);

                drawWaveforms(heights, maxHeight);

                boolean saveAvailSucceeded;
                boolean savePldSucceeded;
                boolean savePlySucceeded;

                if (callAudio) {
                    CallAudioNote callNote = (CallAudioNote) note;
                    saveAvailSucceeded = callNote.saveCallWaveformAvailable(context, bmpAvail);
                    savePldSucceeded = callNote.saveCallWaveformPlayed(context, bmpPld);
                    savePlySucceeded = callNote.saveCallWaveformPlaying(context, bmpPly);
                } else {
                    saveAvailSucceeded = note.saveWaveformAvailable(context, bmpAvail);
                    savePldSucceeded = note.saveWaveformPlayed(context, bmpPld);
                    savePlySucceeded = note.saveWaveformPlaying(context, bmpPly);
                }

                // Success needs all three saves; a failed save only logs and leaves success unset
                // here.
                if (saveAvailSucceeded && savePldSucceeded && savePlySucceeded) {
                    result.success = true;

                    // Only WAV notes get cleanup. If ASR is wanted for all notes and missing, it
                    // is requested first; otherwise the raw file is deleted once compressed audio
                    // exists, or compression is requested.
                    if (!HighlightPreferences.KeepWavFiles.shouldKeepWavFiles(context)) {
                        switch (note.getAudioFileType(context)) {
                            case WAV:

                                if (HighlightPreferences.AsrAll.get(context) && !note.hasAsr(context)) {
                                    note.requestAsr(context);
                                } else {
                                    if (note.hasCompressedAudio(context)) {
                                        note.deleteRawAudioFile(context);
                                    } else {
                                        note.requestCompressAudio(context);
                                    }
                                }

                                break;
                            default:
                                // nothing to do
                        }
                    }


                } else {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                        if (!saveAvailSucceeded) {
                            Log.d(LOG_TAG, "Failed to save available waveform for note, " + note.getId());
                        }
                        if (!savePldSucceeded) {
                            Log.d(LOG_TAG, "Failed to save played waveform for note, " + note.getId());
                        }
                        if (!savePlySucceeded) {
                            Log.d(LOG_TAG, "Failed to save playing waveform for note, " + note.getId());
                        }
                    }
                }

            } else {
                result.success = false;

                Log.w(LOG_TAG, "Null audio file for AudioNote: " + note);
            }
        } catch (FileNotFoundException fnfe) {
            result.success = false;

            Log.w(LOG_TAG, "Failed to find file for AudioNote: " + note, fnfe);
        } catch (IOException ioe) {
            result.success = false;

            Log.w(LOG_TAG, "Failed to read file for AudioNote: " + note, ioe);
        }
        return result;
    }

    private void drawWaveforms(double[] heights, double maxHeight) {
        // The tallest bar fills 70% of the half-height. With height 82, midY is 41, so the peak
        // half-height is 28.7 and the rect spans 11.8 to 70.2. The extra 0.5 on each side keeps a
        // zero height one pixel tall.
        double midY = cAvail.getHeight() / 2.0f;
        double scale = (0.7d * midY) / maxHeight;
        for (int i = 0, h = heights.length; i < h; ++i) {
            float halfHeight = (float) (heights[i] * scale);
            cAvail.drawRect(i, (float) (midY - 0.5d - halfHeight), i + 1, (float) (0.5d + midY + halfHeight), paintAvail);
            cPld.drawRect(i, (float) (midY - 0.5d - halfHeight), i + 1, (float) (0.5d + midY + halfHeight), paintPld);
            cPly.drawRect(i, (float) (midY - 0.5d - halfHeight), i + 1, (float) (0.5d + midY + halfHeight), paintPly);
        }
    }

    private static double[] getHeightsForWav(File audioFile) throws IOException {
        if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
            Log.i(LOG_TAG, "Generating heights for " + audioFile.getAbsolutePath() + " wav file");
        }

        // Closing the energy stream in the finally block is the only close of this file stream
        // shown.
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(audioFile.getAbsolutePath())));

        WavPcmStream wavPcmStream = new WavPcmStream(bis);
        SampleEnergyStream sampleEnergyStream = new SampleEnergyStream(wavPcmStream);
        double[] heights = null;
        try {
            sampleEnergyStream.init();

            // WAV takes its sample count from the stream, while MP3 has to estimate it from the
            // duration.
            heights = getHeightsForStream(sampleEnergyStream, wavPcmStream.getNumSamples());

        } finally {
            sampleEnergyStream.close();
        }

        return heights;
    }

    static double[] getHeightsForMp3(File audioFile, int msecs) throws IOException {
        if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
            Log.i(LOG_TAG, "Generating heights for " + audioFile.getAbsolutePath() + " mp3 file");
        }

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(audioFile.getAbsolutePath())));

        Mp3PcmStream mp3PcmStream = new Mp3PcmStream(bis);
        SampleEnergyStream sampleEnergyStream = new SampleEnergyStream(mp3PcmStream);
        double[] heights = null;
        try {
            sampleEnergyStream.init();
            // estimate the number of samples from the duration
            int numSamples = (int) ((long) msecs * mp3PcmStream.getSampleRate() * 2 / mp3PcmStream.getChannels() / 1000);

            heights = getHeightsForStream(sampleEnergyStream, numSamples);

        } finally {
            sampleEnergyStream.close();
        }
        return heights;
    }
    private static double[] getHeightsForStream(SampleEnergyStream stream, int numSamples) throws IOException {
        double[] heights;

        // Example: 100000 samples gives blockSize 100000 / 720 = 138 and 724 heights. At 720
        // samples or fewer, each sample becomes its own height.
        int blockSize = 1;

        if (numSamples > WAVEFORM_TARGET_WIDTH) {
            blockSize = numSamples / WAVEFORM_TARGET_WIDTH;
        }

        int heightsLength = (int) Math.ceil(numSamples / blockSize);
        heights = new double[heightsLength];

        // each height is the scaled sum of the samples in one block

        long start = SystemClock.uptimeMillis();
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "    going to process blocks.  blockSize: " + blockSize + "...");
        }
        // Multiplying each sample by 1 / (blockSize * 256) makes each height the block mean
        // divided by 256.
        double scale = Double.valueOf(1.0d) / Double.valueOf((double)(blockSize << 8));

        for (int heightsIdx = 0; heightsIdx < heightsLength; ++heightsIdx) {
            double sum = 0.0d;

            for (int idx = 0; idx < blockSize; ++idx) {
                double sample = stream.read();
                // A NaN read ends the current block early, keeping the partial sum.
                if (Double.isNaN(sample)) {
                    break;
                }
                // these particular sample values are flattened to 0.5
                if (210.0d == sample
                        || 216.0d == sample
                        || 222.0d == sample
                        || 123.0d == sample
                        || 240.0d == sample
                        || 146.0d == sample
                        || 112.0d == sample
                        || 126.0d == sample
                        || 241.0d == sample
                        || 140.0d == sample) {
                    // The listed values each count as 0.5 instead of their own value.
                    sample = 0.5d;
                }

                // scale each sample so the sum stays bounded
                sum += sample * scale;
            }
            heights[heightsIdx] = sum;
        }
        // Only short inputs (blockSize 1 or 2) are smoothed, and the result is two entries
        // shorter. For example, 700 heights become 698. Fewer than 3 heights cannot be averaged
        // and fail as an IOException.
        if (blockSize < 3) {
            if (heightsLength < 3) {
                throw new IOException("Too few samples to draw a waveform: " + numSamples);
            }
            // smooth with a three-point moving average
            double[] smoothedHeights = new double[heightsLength - 2];
            for (int i = 1; i < (heightsLength - 1); ++i) {
                smoothedHeights[i - 1] = (heights[i - 1] + heights[i] + heights[i + 1]) / 3.0d;
            }
            heights = smoothedHeights;
        }

        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "    ...done processing blocks ("
                    + (SystemClock.uptimeMillis() - start) + " ms)."
                    + "  heights.length: " + heightsLength);
        }

        return heights;
    }
    /**
     * Holds only a success flag, false until set.
     */
    static class Result {
        public boolean success = false;
    }
}
