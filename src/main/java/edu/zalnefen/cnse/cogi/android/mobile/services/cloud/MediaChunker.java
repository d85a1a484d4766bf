/*
 * Splits a media file into numbered chunk files in app-private storage and records each one as a
 * MediaChunk row in DEFAULT sync status, the status the chunk pusher looks for. call() first
 * deletes every chunk row already stored for the attachment, then chunkFile() writes pieces of at
 * most 1,048,576 bytes, numbered from 0. The result is true only if every insert returned a
 * record; an empty media file yields no rows and true.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.content.ContentResolver;
import android.content.Context;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.MediaChunk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

public class MediaChunker implements Callable<Boolean> {

    public static final String LOG_TAG = "MediaChunker";
    /**
     * Serves both as the read buffer size and as the number of reads per chunk file, so one chunk
     * holds up to 1024 × 1024 = 1,048,576 bytes.
     */
    public static final int CHUNK_MAX_SIZE = 1024;

    public final Context context;
    public final File mediaFile;
    public final Attachment attachment;

    public MediaChunker(Context context, File mediaFile, Attachment attachment) {
        this.context = context;
        this.mediaFile = mediaFile;
        this.attachment = attachment;
    }

    @Override
    public Boolean call() throws FileNotFoundException {

        List<MediaChunk> oldChunks = MediaChunk.getByAttachment(context, attachment.getId());

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Deleting " + oldChunks.size() + " existing chunks for attachment, "
                    + attachment.getId());
        }

        // Delete results are only logged; a failed delete does not stop the new chunking.
        for (MediaChunk chunk : oldChunks) {
            boolean deleteSuccess = chunk.delete(context);

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "  deleted chunk " + chunk.getId() + ", success: " + deleteSuccess);
            }
        }

        return chunkFile();
    }

    private boolean chunkFile() throws FileNotFoundException {
        boolean chunksStoredSuccessfully = true;
        FileInputStream fileInput = null;

        try {
            fileInput = new FileInputStream(mediaFile);

            File chunkDir = context.getDir("media_chunks", Context.MODE_PRIVATE);
            if (!chunkDir.exists()) {
                chunkDir.mkdirs();
            }

            boolean done = false;
            int chunkNumber = 0;
            byte[] chunkBuffer = new byte[CHUNK_MAX_SIZE];
            // Text after the last dot: clip.mp4 gives mp4 and a first chunk named
            // chunk_<uuid>_0.mp4.chunk, while a name without a dot yields the whole name because
            // lastIndexOf returns -1.
            String extension = mediaFile.getName().substring(mediaFile.getName().lastIndexOf('.') + 1);

            ContentResolver cr = context.getContentResolver();
            while (!done) {
                File chunkFile = new File(chunkDir, "chunk_" + attachment.getUuid() + "_"
                        + chunkNumber + "." + extension + ".chunk");

                // Opening truncates any file of the same name left by an earlier run.
                FileOutputStream chunkOutput = new FileOutputStream(chunkFile);
                boolean writtenData = false;
                try {
                    // Each chunk file takes up to CHUNK_MAX_SIZE buffer reads
                    for (int i = 0; i < CHUNK_MAX_SIZE; ++i) {
                        try {
                            // A return of -1 at end of file ends chunking.
                            int bytesRead = fileInput.read(chunkBuffer);
                            if (bytesRead > 0) {
                                writtenData = true;
                                chunkOutput.write(chunkBuffer, 0, bytesRead);
                                chunkOutput.flush();
                            }
                            else {
                                done  = true;
                                break;
                            }
                        }
                        catch (IOException e) {
                            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                Log.w(LOG_TAG, "Problem reading file to chunk: " + e.getMessage(), e);
                            }

                            // Marks the read error so no further chunk file is started after this
                            // one.
                            done = true;
                        }
                    }
                }
                finally {
                    try {
                        chunkOutput.flush();
                        chunkOutput.close();
                    }
                    catch (IOException e) {
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "Problem closing chunk file: " + e.getMessage(), e);
                        }
                    }
                }

                // A file that got no bytes, such as the one opened after a 2 MiB input fills
                // chunks 0 and 1, gets no row and uses no chunk number.
                if (writtenData) {
                    MediaChunk result =
                            MediaChunk.insert(cr, attachment.getId(), chunkNumber,
                                    chunkFile.getAbsolutePath(),
                                    MediaChunk.SyncStatus.DEFAULT);

                    // One failed insert makes the result false, but chunking continues with the
                    // rest of the file.
                    chunksStoredSuccessfully = chunksStoredSuccessfully && (result != null);

                    chunkNumber++;
                }
            }
        }
        finally {
            // Runs even when opening a chunk file throws FileNotFoundException, which then leaves
            // the method.
            if (fileInput != null) {
                try {
                    fileInput.close();
                }
                catch (IOException e) {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Problem closing file being chunked: " + e.getMessage(), e);
                    }
                }
            }
        }

        return chunksStoredSuccessfully;
    }
}
