/*
 * Uploads the compressed audio of one audio note through MediaPusher, as a Callable queued by
 * CloudSynchronizer. call takes one of three paths: push the compressed attachment if it exists,
 * otherwise request compression and a delayed sync when the note has raw audio, otherwise only
 * log. A conflict reported for the upload gives the attachment a fresh random UUID.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.content.Context;
import android.os.Bundle;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.UUID;
import java.util.concurrent.Callable;

class AudioNoteMediaPusher implements Callable<Void> {
    private static final String LOG_TAG = "AudioNoteMediaPusher";

    private final int noteId;
    private final User user;
    private final Context context;

    AudioNoteMediaPusher(Context context, User user, int noteId) {
        this.noteId = noteId;
        this.user = user;
        this.context = context;
    }

    @Override
    public Void call() throws Exception {
        // The cast assumes the id names an AudioNote; a ClassCastException would propagate out of
        // call.
        AudioNote audioNote = (AudioNote) Note.get(this.context, this.noteId);
        Attachment attachment = audioNote.getCompressedAudioAttachment(this.context);

        if (attachment != null) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG,
                        "Pushing audio note, " + this.noteId + ", '" + audioNote.getTitle() + "'");
            }
            try {
                // MediaPusher's result is returned directly; a ConflictException from it is
                // handled below, and any other exception leaves call and ends up in the task's
                // Future.
                return new MediaPusher(this.context, this.user, attachment.getId(),
                        "audio/mpeg",
                        audioNote.getCompressedAudioFile(this.context)).call();
            } catch (ConflictException e) {
                // The attachment gets a new random UUID, the note's session is marked changed and
                // any waveform attachment's state is reset, after which call returns null.
                attachment.resetUuid(this.context, UUID.randomUUID().toString());
                audioNote.markSessionDataChanged(this.context);
                Attachment waveformAttachment = audioNote.getWaveformVectorAttachment(this.context);
                if (waveformAttachment != null) {
                    waveformAttachment.resetState(this.context);
                }
            }
        } else if (audioNote.hasAudio(this.context)) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Audio note, " + this.noteId + ", does not have a compressed audio attachment.");
            }
            // Compression is requested and a sync is scheduled after the failure delay, so this
            // note is tried again in a later pass, when a compressed attachment may exist.
            audioNote.requestCompressAudio(this.context);
            CogiSyncService.requestDelayedSync(this.context, this.user.getAccount(),
                    new Bundle(), CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "No audio in note " + audioNote.getUuid());
            }
        }

        return null;
    }
}
