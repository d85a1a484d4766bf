/*
 * Uploads an audio note's waveform vector file to the cloud as a media item tied to the note's
 * compressed audio, run as a Callable task. call() loads the note by id and then works through a
 * chain of checks. The compressed audio attachment must exist, the waveform vector attachment must
 * exist, the audio attachment must already be created on the backend, and the vector file must be
 * on disk. Only when all of these pass is the upload handed to MediaPusher. Each missing piece
 * instead triggers regeneration of the vector or a delayed sync retry, and call() then returns
 * null.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.content.Context;
import android.os.Bundle;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Pushes up a waveform vector (a representation of an audio note's waveform as a small file).
 */
class WaveformPusher implements Callable<Void> {

    private static final String LOG_TAG = "WaveformPusher";

    private static final String WAVEFORM_VECTOR_MIMETYPE = "application/octet-stream";
    private static final String WAVEFORM_VECTOR_PURPOSE = "waveform-vector";


    /**
     * Context, user and note id are fixed at construction and read only inside call(); the user
     * supplies the account for the delayed sync request.
     */
    private final Context context;

    private final int noteId;

    private final User user;


    WaveformPusher(Context context, User user, int noteId) {
        this.noteId = noteId;
        this.user = user;
        this.context = context;
    }


    @Override
    public Void call() throws Exception {
        // The note is re-read by id each time the task runs and cast to AudioNote, so the id must
        // name an audio note.
        final AudioNote audioNote = (AudioNote) AudioNote.get(context, noteId);
        Attachment waveformVectorAttachment = audioNote.getWaveformVectorAttachment(context);
        Attachment compressedAudioAttachment = audioNote.getCompressedAudioAttachment(context);
        if (compressedAudioAttachment != null) {
            if (waveformVectorAttachment != null) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Pushing waveform for audio note, " + noteId + ", '" +
                            audioNote.getTitle() + "'");
                }
                if (compressedAudioAttachment.getSyncState().indicatesIsCreatedOnBackend()) {
                    File waveformVectorFile = audioNote.getWaveformVectorFile(context);
                    if ((waveformVectorFile != null) && waveformVectorFile.exists()) {
                        try {
                            // MediaPusher receives the vector attachment id, a generic binary MIME
                            // type, the vector file, the compressed audio attachment's UUID and
                            // the waveform-vector purpose. Its call() result is returned directly,
                            // so a successful push ends here.
                            return new MediaPusher(context, user, waveformVectorAttachment.getId(),
                                    WAVEFORM_VECTOR_MIMETYPE, waveformVectorFile,
                                    compressedAudioAttachment.getUuid(), WAVEFORM_VECTOR_PURPOSE).
                                    call();
                        } catch (ConflictException e) {
                            // since the vector is in the cloud now, we might as well
                            // clear out this attachment and make a new one (which will get 
                            // processed later.)
                            waveformVectorAttachment.resetUuid(context, UUID.randomUUID().
                                    toString());
                            audioNote.markSessionDataChanged(context);
                        }
                    } else {
                        // The attachment row exists but its file is missing, so a fresh vector is
                        // requested and nothing is pushed on this run.
                        audioNote.requestGenerateWaveformVector(context);
                    }
                } else {
                    /*
                     * If there is no audio media object in the cloud then the mediaId of the 
                     * waveform vector will be undefined and the vector file upload will fail, so
                     * don't try.
                     */
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Audio note, " + noteId + ", appears not to have " +
                                "its audio media object yet stored in the cloud, so waveform " +
                                "vector won't be pushed.");
                    }
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Audio note, " + noteId + ", does not have a waveform vector " +
                            "attachment.");
                }
                audioNote.requestGenerateWaveformVector(context);
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Audio note, " + noteId + ", does not have compressed audio.");
            }
            // Without compressed audio the vector cannot be pushed yet, so a sync is rescheduled
            // with the failure delay and request code and an empty extras Bundle.
            CogiSyncService.requestDelayedSync(context, this.user.getAccount(), new Bundle(), 
                    CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, 
                    false);
        }
        return null;
    }
}
