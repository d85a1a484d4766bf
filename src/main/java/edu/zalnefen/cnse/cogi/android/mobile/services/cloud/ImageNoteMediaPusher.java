/*
 * Sends the image attachment of one note, as a Callable queued by CloudSynchronizer, by handing
 * the attachment id and full-sized image file to MediaPusher as image/jpeg. On a ConflictException
 * it gives the note a new UUID and schedules a sync after the failure delay, then returns null.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.content.Context;
import android.os.Bundle;

import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.concurrent.Callable;

/**
 * Pushes the full sized image of image notes.
 */
@SuppressWarnings("FieldCanBeLocal")
class ImageNoteMediaPusher implements Callable<Void> {

    private final int noteId;
    private final User user;
    private final Context context;

    ImageNoteMediaPusher(Context context, User user, int noteId) {
        this.noteId = noteId;
        this.user = user;
        this.context = context;
    }

    @Override
    public Void call() throws Exception {
        // The cast assumes the id names an ImageNote; a ClassCastException would propagate out of
        // call.
        ImageNote imageNote = (ImageNote) ImageNote.get(this.context, this.noteId);
        Attachment attachment = imageNote.getMediaAttachment(this.context);

        try {
            // MediaPusher's result is returned directly; exceptions other than ConflictException
            // leave call and end up in the task's Future.
            return new MediaPusher(this.context, this.user, attachment.getId(),
                    "image/jpeg", imageNote.getFullSizedImageFile()).call();
        } catch (ConflictException e) {
            imageNote.resetUuid(this.context);
            CogiSyncService.requestDelayedSync(this.context, this.user.getAccount(),
                    new Bundle(), CogiSyncService.DELAY_SYNC_AFTER_FAILURE, CogiSyncService.REQUEST_CODE_SYNC_AFTER_FAILURE, false);
        }

        return null;
    }
}
