/*
 * Splits an audio note's compressed audio into numbered chunk files for upload, run as background
 * work from an intent that carries a conversation id and an account. onHandleWork loads the
 * conversation, acts only when its status is HAS_CONVERSATION, deletes any chunk records it
 * already has, and passes the matching AudioNote to chunkAudioNote. chunkAudioNote copies the
 * audio file into files in the app-private "chunks" directory and inserts a Chunk row for each
 * file that got data. Only when every insert succeeds is the conversation marked CHUNKED and a
 * sync requested for the account; uncompressed audio instead triggers a compression request and
 * leaves the status unchanged.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation.Chunk;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNoteConversation.SyncStatus;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * This service chunks an AudioNote specified by id and the AudioNote's Account.
 * Once the chunking is complete, sync is requested and upload should proceed.
 */
public class AudioNoteConversationChunkerService extends JobIntentService {
    
    public static final String LOG_TAG = "chunker";

    public static final String EXTRA_CONVERSATION_ID = "com.cogi.android.mobile.service.extras.conversation";

    public static final String EXTRA_ACCOUNT = "com.cogi.android.mobile.service.extras.account";

    /**
     * Limits read calls per chunk, not bytes: with the 1024-byte buffer in chunkAudioNote a chunk
     * holds at most 1024 × 1024 bytes (1 MiB), and less when reads return short.
     */
    public static final int CHUNK_MAX_SIZE = 1024;

    public static final String THREAD_NAME = "chunker";

    /**
     * Job id under which JobIntentService schedules this service's work.
     */
    public static final int JOB_ID = 1004;

    public AudioNoteConversationChunkerService() {
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onHandleIntent");
        }

        // Both extras are required; without either, the intent is only logged and dropped. The -1L
        // default applies only if the id extra is not stored as a long.
        if (intent.hasExtra(EXTRA_CONVERSATION_ID) && intent.hasExtra(EXTRA_ACCOUNT)) {
            final AudioNoteConversation conversation = AudioNoteConversation.get(this, intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L));

            if (conversation != null) {
                // Only conversations that have not been chunked yet are chunked.
                if (conversation.getSyncStatus() == SyncStatus.HAS_CONVERSATION) {
                    // TODO implement multiple chunk upload, for now all chunking gets done and then the audio is uploaded.

                    if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                        Log.i(LOG_TAG, "Will chunk audio for conversation, " + conversation.getId() + " for audioNote "
                                + conversation.getAudioNoteId());
                    }

                    // Get the existing chunks...
                    final List<Chunk> chunks = conversation.getChunks(this);

                    // delete existing chunks (so we can make sure we get all the data)
                    if (chunks.size() > 0) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Conversation " + conversation.getId() + " already had chunks.  " +
                                    "They will be deleted.");
                        }

                        // Each delete result is only logged; a failed delete does not stop
                        // chunking.
                        for (Chunk chunk : chunks) {
                            boolean deleted = chunk.delete(this);
                            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                                Log.v(LOG_TAG, "Delete chunk " + chunk.getId() + ":" + deleted);
                            }
                        }
                    }

                    // Get note for chunking, should probably do more validation here?
                    try {
                        // The conversation's long note id is narrowed to int for Note.get. If the
                        // stored note is not an AudioNote, the cast throws ClassCastException,
                        // which is caught below and leaves the status unchanged.
                        final AudioNote note = (AudioNote) Note.get(this, (int) conversation.getAudioNoteId());

                        // False covers audio not yet compressed, an unopenable file and any failed
                        // Chunk insert; in none of these is CHUNKED set or a sync requested.
                        if (chunkAudioNote(note, conversation)) {
                            // Set chunked status of conversation.
                            conversation.setSyncStatus(SyncStatus.CHUNKED, System.currentTimeMillis());
                            conversation.update(this);

                            // The account extra is read only here, after the status is stored; the
                            // empty Bundle passes no sync options.
                            CogiSyncService.requestSync((Account) intent.getParcelableExtra(EXTRA_ACCOUNT), new Bundle());

                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                Log.i(LOG_TAG, "Successfully chunked audio note " + note.getId() + " for upload.");
                            }

                        } else {
                            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                Log.w(LOG_TAG, "Could not chunk audio note " + note.getId());
                            }
                        }

                    } catch (ClassCastException e) {
                        Log.w(LOG_TAG, "Could not convert Note to AudioNote with id " + conversation.getAudioNoteId(), e);
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Conversation, " + conversation.getId()
                                + ", has status " + conversation.getSyncStatus() + ", so it does not need to be chunked.");
                    }
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "No conversation found with id " + intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L));
                }
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Extras missing in intent.");
            }
        }
    }

    /**
     * Returns true only if compressed audio exists and every chunk file that received data was
     * recorded with Chunk.insert.
     */
    private boolean chunkAudioNote(final AudioNote note, final AudioNoteConversation conversation) {
        if (note.hasCompressedAudio(this)) {

            final File file = note.getLocalAudioFile(this);
            FileInputStream stream = null;

            try {
                stream = new FileInputStream(file);

                File chunkDir = getDir("chunks", MODE_PRIVATE);

                // getDir already creates the directory when needed, so mkdirs only runs if it is
                // still absent.
                if (!chunkDir.exists()) {
                    chunkDir.mkdirs();
                }

                // The extension is the text after the last dot, e.g. "note.mp3" gives "mp3"; a
                // name with no dot gives the whole name, because lastIndexOf returns -1 and the
                // substring starts at 0.
                final String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);

                final ContentResolver cr = getContentResolver();

                // Starts true and is AND-ed with each insert result, so one failed insert makes
                // the whole result false while the remaining chunks are still written and
                // inserted.
                boolean chunked = true;

                final byte[] buf = new byte[1024];

                int chunkNum = 0;
                boolean done = false;

                // Each pass writes one chunk file. Example: a 1 MiB file read in full 1024-byte
                // reads fills chunk 0 with 1024 reads; the next pass opens chunk 1, hits end of
                // file at once, sets done and, with wroteData false, records nothing, so only
                // chunk 0 is inserted.
                while (!done) {
                    // Counts the reads into the current chunk.
                    int readsInChunk = 0;
                    // Names depend only on note id and chunk number, so a rerun reuses them and
                    // FileOutputStream truncates any existing file of that name.
                    File chunkFile = new File(chunkDir, "chunk_" + note.getId() +
                            "_" + chunkNum + ".chunk." + extension);
                    FileOutputStream chunkOut = new FileOutputStream(chunkFile);
                    boolean wroteData = false;

                    try {
                        // Start after last chunk.
                        while (readsInChunk < CHUNK_MAX_SIZE) {
                            try {
                                int read;
                                // read returns -1 at end of file, which ends chunking; otherwise
                                // the inner loop stops after CHUNK_MAX_SIZE reads regardless of
                                // how many bytes each read returned.
                                if ((read = stream.read(buf)) > 0) {
                                    wroteData = true;
                                    chunkOut.write(buf, 0, read);
                                    chunkOut.flush();
                                } else {
                                    done = true;
                                    break;
                                }
                            } catch (IOException e) {
                                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.w(LOG_TAG, "Problem reading file to chunk: " + e.getMessage(), e);
                                }
                                done = true;
                            }
                            readsInChunk++;
                        }
                    } finally {
                        // Flushing and closing in finally keeps the chunk file from staying open
                        // when a write throws.
                        try {
                            chunkOut.flush();
                            chunkOut.close();
                        } catch (IOException e) {
                            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                Log.w(LOG_TAG, "Problem closing chunk file: " + e.getMessage(), e);
                            }
                        }
                    }

                    // chunkNum advances only for chunks that received data, so recorded chunk
                    // numbers run consecutively from 0.
                    if (wroteData) {
                        chunked &= (Chunk.insert(cr, conversation.getId(), chunkNum,
                                chunkFile.getAbsolutePath(), Chunk.SyncStatus.DEFAULT) != null);
                        chunkNum++;
                    }
                }

                return chunked;
            } catch (FileNotFoundException e) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "No audio file to transcribe.  Will set the transcription to ''.");
                }
                // An unopenable audio file ends chunking for this conversation: NO_AUDIO_FILE no
                // longer equals HAS_CONVERSATION, so onHandleWork skips it on later intents.
                note.setTranscriptText(this, "...");
                conversation.setSyncStatus(SyncStatus.NO_AUDIO_FILE, System.currentTimeMillis());
                conversation.update(this);
                // false keeps NO_AUDIO_FILE; the caller would overwrite it with CHUNKED.
                return false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "Problem closing file being chunked: " + e.getMessage(), e);
                        }
                    }
                }
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Audio is not compressed for note, " + note.getId() + ", we will request that it be " +
                        "compressed prior to uploading chunks.");
            }
            // The conversation keeps HAS_CONVERSATION, so a later intent for it will chunk the
            // audio once compressed audio exists.
            note.requestCompressAudio(this);
        }

        return false;
    }

}
