/*
 * Runnable that moves the stored waveforms of every audio and call-audio note into private storage
 * while reporting progress. run queries notes of those two types, parses them, and calls
 * migrateWaveformsToPrivate on each one. Progress is reported as (done, total) before the loop,
 * after each note, and once more at the end. The listener is optional and must be set before run
 * to receive the first report.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.util.List;

public class WaveformMigrator implements Runnable {
    public final static String LOG_TAG = "WaveformMigrator";

    private ProgressListener listener;

    private Context context;

    public WaveformMigrator(Context context) {
        this.context = context;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, "Running waveform migrator");
        }

        final ContentResolver resolver = context.getContentResolver();
        // Selects notes by type, binding the string forms of the two audio note types.
        final Cursor cursor = resolver.query(CogiContract.Note.URI, null, "type=? OR type=?", new String[] {Note.Type.AUDIO.toString(), Note.Type.CALL_AUDIO.toString()}, null);
        try {
            final List<Note> notes = Note.parseMutliple(cursor);

            int count = 0;
            if (listener != null) {
                listener.onProgress(count, notes.size());
            }

            for (Note note : notes) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Migrating waveforms for " + note.getId());
                }

                // Relies on both selected types being parsed as AudioNote; any other Note subtype
                // here would throw ClassCastException.
                final AudioNote audioNote = (AudioNote)note;
                audioNote.migrateWaveformsToPrivate(context);
                count++;

                if (listener != null) {
                    listener.onProgress(count, notes.size());
                }
            }

            // Repeats the last report. With zero notes, the listener receives (0, 0) twice.
            if (listener != null) {
                listener.onProgress(count, notes.size());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called with progress from 0 up to max, where max is the number of notes found.
     */
    public interface ProgressListener {
        public void onProgress(int progress, int max);
    }
}
