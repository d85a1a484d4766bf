package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.context.FileProvider;
import edu.zalnefen.cnse.android.util.ExternalStorage;
import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.util.Media;
import edu.zalnefen.cnse.android.utils.StorageCheck;
import edu.zalnefen.cnse.cogi.android.mobile.asr.AsrResult;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;
import edu.zalnefen.cnse.cogi.android.mobile.services.notes.AudioNoteMaintenanceService;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note that is of type audio recording.
 */
public class AudioNote extends Note {

    /**
     * Log tag.
     */
    private static final String TAG = "CogiNote";

    /**
     * Attachment purpose for compressed audio -- doesn't count as an "attachment" and won't be
     * shown to users,
     * but will be associated with the note.
     */
    public static final String ATTACHMENT_PURPOSE_COMPRESSED_AUDIO = "compressed_audio";
    /**
     * Attachment purpose for transcription (of compressed audio).
     */
    public static final String ATTACHMENT_PURPOSE_TRANSCRIPTION = "transcription";
    /**
     * Attachment for waveform vector.
     */
    public static final String ATTACHMENT_PURPOSE_WAVEFORM_VECTOR = "waveform_vector";
    /**
     * Attachment for playing waveform version 2.1+.
     */
    public static final String ATTACHMENT_PURPOSE_WAVEFORM_PLAYING_2 = "waveform_playing_2.1";
    /**
     * Attachment for played waveform version 2.1+.
     */
    public static final String ATTACHMENT_PURPOSE_WAVEFORM_PLAYED_2 = "waveform_played_2.1";
    /**
     * Attachment for available waveform version 2.1+.
     */
    public static final String ATTACHMENT_PURPOSE_WAVEFORM_AVAILABLE_2 = "waveform_available_2.1";
    /**
     * Default audio sample rate.
     */
    public static final int SAMPLE_RATE = 44100;
    /**
     * Default sample size (bps).
     */
    private static final int SAMPLE_SIZE = 16;
    /**
     * Default bitrate of compressed audio.
     */
    public static final int COMPRESSED_BITRATE = 128;
    /**
     * Subdirectory for audio files.
     */
    private static final String AUDIO_DIR = "Cogi";
    /**
     * Subdirectory for waveform files.
     */
    private static final String WAVEFORM_DIR = "Cogi/waveforms";
    /**
     * Subdirectory for internal waveform files.
     */
    private static final String WAVEFORM_INTERNAL_DIR = "cogiwaveforms";
    /**
     * Attachment purpose for availably waveform.
     */
    private static final String ATTACHMENT_PURPOSE_WAVEFORM_AVAILABLE = "waveform_available";
    /**
     * Attachment purpose for played waveform.
     */
    private static final String ATTACHMENT_PURPOSE_WAVEFORM_PLAYED = "waveform_played";
    /**
     * Attachment purpose for ASR results.
     */
    private static final String ATTACHMENT_PURPOSE_ASR = "asr";
    /**
     * Creator for parcelables.
     */
    public static final Parcelable.Creator<AudioNote> CREATOR = new Parcelable.Creator<AudioNote>() {
        @Override
        public AudioNote createFromParcel(Parcel source) {
            // Parsing is delegated to Note.CREATOR, and the result is cast. A parcel holding any
            // other Note subtype throws ClassCastException.
            return (AudioNote) Note.CREATOR.createFromParcel(source);
        }

        @Override
        public AudioNote[] newArray(int size) {
            return new AudioNote[size];
        }
    };

    /**
     * Create an AudioNote from its stored field values.
     */
    AudioNote(int id, String title, long startTime, long updateTime,
              long transcriptRequestTime, long transcriptUploadedTime,
              int duration, String uri, String content,
              SyncState syncState, String uuid, boolean isGap,
              boolean isAudioless) {
        super(id, title, startTime, updateTime, transcriptRequestTime, transcriptUploadedTime,
                duration, Type.AUDIO, uri, content, syncState, uuid, isGap, isAudioless);
    }

    /**
     * Create an audio note object. For use when creating from types that extend Audio note.
     * @param id
     * @param title
     * @param startTime
     * @param updateTime
     * @param transcriptRequestTime
     * @param transcriptUploadedTime
     * @param duration
     * @param type
     * @param uri
     * @param content
     * @param syncState
     * @param uuid
     * @param isGap
     * @param isAudioless
     */
    protected AudioNote(int id, String title, long startTime, long updateTime,
                        long transcriptRequestTime, long transcriptUploadedTime,
                        int duration, Type type, String uri, String content,
                        SyncState syncState, String uuid, boolean isGap,
                        boolean isAudioless) {
        super(id, title, startTime, updateTime, transcriptRequestTime, transcriptUploadedTime,
                duration, type, uri, content, syncState, uuid, isGap, isAudioless);
    }

    /**
     * Create an AudioNote with the specified start time.
     * @param created The time the audio recording started.
     */
    public AudioNote(long created) {
        // A new note starts with id 0 and an empty UUID.
        super(0, "", created, Type.AUDIO, null);
    }

    /**
     * Create an audio note with the specified start time. For use when creating extensions
     * of audio note.
     * @param created
     * @param type
     */
    protected AudioNote(long created, Type type) {
        super(0, "", created, type, null);
    }

    /**
     * Create an AudioNote for the given UUID.
     * @param uuid The note UUID.
     */
    public AudioNote(String uuid) {
        super(uuid, Note.Type.AUDIO);
    }

    protected AudioNote(String uuid, Type type) {
        super(uuid, type);
    }

    /**
     * Get local ids of recording notes that don't have remote ids but do have a local file uri.
     * @param context An Android context.
     * @param account An account to limit results to.
     * @return List<Integer> of local ids of Cogi notes that can be synced because they do not
     *         have a remote id but do have an audio local file yet.
     */
    public static List<Integer> getUnpushed(Context context, Account account) {
        List<Integer> notes = new ArrayList<>();
        // One row per note. Column 0 is read as the local note id. A null cursor gives an empty
        // list. The account name is passed as a query parameter, so account must not be null.
        Cursor cursor = context.getContentResolver().query(
                CogiContract.Note.URI.buildUpon().appendPath("unsyncaudio")
                        .appendQueryParameter(
                                "account",
                                account.name
                        ).build(),
                null, null, null, null
        );
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    notes.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Get local ids of recording notes with transcript requests that have not been pushed.
     * @param context An Android context.
     * @param account An account to limit results to.
     * @return List<Integer> of local ids of Cogi notes that can be synced because transcript
     *        request is ready.
     */
    public static List<Integer> getUnpushedTranscripts(Context context, Account account) {
        List<Integer> notes = new ArrayList<>();
        // Same cursor handling as getUnpushed, using the "unpushedtranscripts" path.
        Cursor cursor = context.getContentResolver().query(
                CogiContract.Note.URI.buildUpon().appendPath("unpushedtranscripts")
                        .appendQueryParameter(
                                "account",
                                account.name
                        ).build(),
                null, null, null, null
        );
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    notes.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Get local ids of recording notes whose waveforms have not been synced.
     * @param context An Android context.
     * @param account An account to limit results to.
     * @return List<Integer> of local ids of Cogi notes with unsynced waveforms.
     */
    public static List<Integer> getUnpushedWaveforms(Context context, Account account) {
        List<Integer> notes = new ArrayList<>();
        // Same cursor handling as getUnpushed, using the "unsyncwaveform" path.
        Cursor cursor = context.getContentResolver().query(
                CogiContract.Note.URI.buildUpon().appendPath("unsyncwaveform")
                        .appendQueryParameter(
                                "account",
                                account.name
                        ).build(),
                null, null, null, null
        );
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    notes.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }

        return notes;
    }

    /**
     * Get a write-able file for raw audio output. Will generate the file if needed.
     * The File will be extended for the type. If no subtype is set, WAV will be assumed.
     * @param context An Android context.
     * @return A SnapshotAudioWriter for this note's audio file.
     * @throws FileNotFoundException
     */
    public SnapshotAudioWriter getWriter(Context context) throws FileNotFoundException {
        return getWriter(context, 0);
    }

    /**
     * Get a write-able file for raw audio output. Will generate the file if needed.
     * The File will be extended for the type. If no subtype is set, WAV will be assumed.
     * @param context An Android context.
     * @param initialFileOffset The offset in the file to start writing at.
     * @return A SnapshotAudioWriter for this note's audio file.
     * @throws FileNotFoundException
     */
    public SnapshotAudioWriter getWriter(Context context, long initialFileOffset)
            throws FileNotFoundException {


        boolean newFile = false;

        /* Get existing audio file for this note. If there isn't one already associated, need
        to create audio file and update note. */
        File audioFile = getLocalAudioFile(context);
        if(audioFile == null){
            audioFile = getNewAudioFile(context, SnapshotAudioWriter.FILE_TYPE);
            newFile = true;
        }

        if (audioFile == null) {
            throw new FileNotFoundException("Could access neither internal nor external file "
                    + "location for audio file.");
        }

        // The content URI, not the raw path, is what gets stored as the note URI.
        Uri audioFileUri = getContentUriFromAudioFile(context, audioFile);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Creating SnapshotAudioWriter to file: " + audioFile.getAbsolutePath()
                    + ", (" + audioFileUri.toString() + ")");
        }
        SnapshotAudioWriter writer;
        writer = new SnapshotAudioWriter(this, audioFile, SAMPLE_RATE, SAMPLE_SIZE, initialFileOffset);

        // Setup compressed writer if settings say to encode live.
        if (HighlightPreferences.EncodeAudioLive.shouldEncodeLive(context)) {
            // Get existing or create file uri.
            File compressedFile = getNewCompressedAudioFile(context);
            if (compressedFile == null) {
                compressedFile = getNewAudioFile(context, SnapshotAudioWriter.COMPRESSED_FILE_TYPE);
                setCompressedAudio(context, compressedFile, true);
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "SnapshotAudioWriter will write compressed audio to: "
                        + compressedFile.getAbsolutePath());
            }
            // Set compressed file on writeer.
            writer.setCompressedFile(compressedFile, COMPRESSED_BITRATE,
                    HighlightPreferences.Mp3Quality.get(context));
        }

        // Set cogi note audio file uri if it was never set so it will be marked as dirty, and
        // saved.
        if (newFile) {
            this.setUri(audioFileUri.toString());
        }
        update(context);

        return writer;
    }

    /**
     * Get URIs (file or otherwise) that can be shared to other applications or saved.
     * @param context An Android context.
     * @return An ArrayList<Uri> that can be used in android.content.Intent.EXTRA_STREAM.
     */
    @Override
    public ArrayList<Uri> getShareUris(Context context) {
        Uri audioFile = getAudioUri(context);

        // The raw or fallback audio URI comes first, then compressed audio (only when a note URI
        // is set), then the transcript.
        ArrayList<Uri> uris = new ArrayList<>(2);
        if (audioFile != null) {
            uris.add(audioFile);
        }
        // If a raw audio uri is set, also share the compressed audio, if any.
        if (!TextUtils.isEmpty(getUri())) {
            Uri compressedAudioUri = getCompressedAudioUri(context);
            if (compressedAudioUri != null) {
                uris.add(compressedAudioUri);
            }
        }
        if (hasTranscript(context)) {
            // The transcript is shared through the file provider, with the note id appended. For
            // example, id 42 gives ".../transcription/42".
            uris.add(ContentUris.withAppendedId(
                    CogiContract.FileProvider.URI.buildUpon().appendPath("transcription").build(),
                    getId()));
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Share URI: " + audioFile);
        }

        return uris;
    }

    @Override
    public String getShareTextAppend(Context context) {
        // An empty string, not null, when there is no transcript.
        return hasTranscript(context)? getTranscriptText(context) : "";
    }

    @Override
    public int delete(Context context, boolean ignoreState) {

        // delete audio file
        deleteUriAudioFile(context);

        // delete compressed audio file
        deleteCompressedAudioFile(context, ignoreState);

        // delete waveform
        deleteWaveform(context, ATTACHMENT_PURPOSE_WAVEFORM_AVAILABLE_2);
        deleteWaveform(context, ATTACHMENT_PURPOSE_WAVEFORM_PLAYED_2);
        deleteWaveform(context, ATTACHMENT_PURPOSE_WAVEFORM_PLAYING_2);

        return super.delete(context, ignoreState);
    }

    /**
     * Delete the uri audio file.
     * @param context An Android context.
     */
    private void deleteUriAudioFile(Context context){
        // delete audio file
        if (getUri() != null && !getUri().isEmpty()) {
            Uri audioFileUri = Uri.parse(getUri());
            File audioFile = getFileFromUri(context, audioFileUri);

            // delete file
            if (audioFile != null) {
                if (!audioFile.delete()) {
                    Log.w(TAG, "Delete failed for audio file: "
                            + audioFile.getAbsolutePath());
                } else if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Deleted audio file: " + audioFile.getAbsolutePath());
                }
            } else {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Audio file, " + audioFileUri.toString() + ", could not be "
                            + "deleted because it doesn't exist.");
                }
            }
        }
    }

    /**
     * Deletes the raw audio file without deleting the note.
     * @param context An Android context.
     */
    public void deleteRawAudioFile(Context context){
        deleteUriAudioFile(context);
        setUri(null);
        updateUri(context);
    }

    /**
     * Method to delete just compressed audio file.
     * @param context An Android context.
     */
    private void deleteCompressedAudioFile(Context context, boolean ignoreState){
        // delete compressed audio file
        File compressedAudioFile;

        // With ignoreState the file is deleted whatever the attachment is doing.
        if (ignoreState) {
            // Don't have to check on attachement's (including this can be dangerous, because if
            // attachment is pushing, deleting it will cause crashes).
            compressedAudioFile = getCompressedAudioFile(context);
        } else {
            /* get the attachment for the compressed audio and delete the file if attachment is not
             still syncing. */
            Attachment compressedAudioAttachment = this.getCompressedAudioAttachment(context);
            if (compressedAudioAttachment != null) {
                // Each listed state means the attachment is still in the sync pipeline or awaiting
                // it, so the file is kept. Any other state, or no attachment at all, lets the
                // deletion proceed.
                switch (compressedAudioAttachment.getSyncState()) {
                    case CHUNKED:
                    case CHUNKING:
                    case CREATED_ON_BACKEND:
                    case CREATING_ON_BACKEND:
                    case FAILED:
                    case FINALIZING:
                    case PUSHING:
                    case PUSHED:
                    case UNSYNCHRONIZED:
                        // don't delete yet.
                        return;
                    default:
                        // safe to continue
                        break;
                }
            }
            compressedAudioFile = getCompressedAudioFile(context);
        }
        // delete compressed audio file
        if (compressedAudioFile != null) {
            if (!compressedAudioFile.delete()) {
                Log.w(TAG, "Delete failed for compressed audio file: "
                        + compressedAudioFile.getAbsolutePath());
            } else if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Deleted compressed audio file: "
                        + compressedAudioFile.getAbsolutePath());
            }
        }
    }

    @Override
    public int update(Context context) {
        // new File(getUri()) only matches when the URI is a plain path. Content or file URI
        // strings give a File that does not exist, so no scan happens for them.
        int affected = super.update(context);
        if (this.getUri() != null) {
            File file = new File(this.getUri());
            // Make sure a phone can find the file on the external
            // storage
            if (file.exists()) {
                ExternalStorage.scanFile(context, file);
            }
        }
        return affected;
    }

    public String getFormattedTitle(Context context) {
        // The title is inserted into the highlight_title_format resource through MessageFormat.
        return MessageFormat.format(context.getString(R.string.highlight_title_format),
                this.getTitle());
    }

    /**
     * Whether or not a transcription of this note can be ordered. This will be enabled even if
     * there is an existing transcription, as some errors may have occurred, or the service
     * may have changed in such a manner that multiple transcriptions are ordered. This does
     * not represent whether or not the user can order a transcription, and if this returns
     * true the user will still be asked to confirm. This only represents whether or not we
     * can request a transcription be ordered.
     * @param context An Android context.
     * @return Whether or not an transcription of this note can be re-ordered.
     */
    public boolean canOrderTranscription(Context context) {
        boolean canOrder = true;
        // Only the first conversation is consulted. A note with no conversation can always be
        // ordered.
        List<AudioNoteConversation> conversations = AudioNoteConversation.getForNote(context,
                this.getId());
        // Without a conversation on device, a transcription can be ordered.
        if (conversations.size() > 0) {
            switch (conversations.get(0).getTranscriptionState()) {
                case NOT_REQUESTED:
                case SHOULD_ORDER:
                case MERGED_NOT_REQUESTED:
                case UNKNOWN:
                    // In these states ordering is allowed only if the conversation is not already
                    // flagged to order, which prevents a second order.
                    canOrder = !conversations.get(0).shouldOrderTranscript();
                    break;
                case IN_PROGRESS:
                case MERGED_NOT_COMPLETE:
                case TRANSCRIBED:
                default:
                    canOrder = false;
                    break;
            }
        }
        return canOrder;
    }

    /**
     * Whether or not this note has a transcript.
     * @param context An Android context.
     * @return Whether or not there is a transcript for this note.
     */
    public boolean hasTranscript(Context context) {
        // Must have attachment, because that is what will store the content.
        Attachment transcriptAttachment = getTranscriptAttachment(context);
        if (transcriptAttachment != null) {
            TranscriptionState state = getTranscriptionState(context);
            // TRANSCRIBED counts as a transcript even when the attachment content is empty. Any
            // other state needs content longer than one character, so "" and "a" both give false.
            switch (state) {
                case TRANSCRIBED:
                    return true;
                case IN_PROGRESS:
                case MERGED_NOT_COMPLETE:
                case MERGED_NOT_REQUESTED:
                case NOT_REQUESTED:
                case UNKNOWN:
                default:
                    return transcriptAttachment.getContent() != null && transcriptAttachment.getContent().length() > 1;
            }
        } else {
            return false;
        }
    }

    /**
     * Whether or not transcription is in progress.
     * @param context An Android context.
     * @return Whether or not transcription is in progress.
     */
    public boolean isTranscribing(Context context) {
        boolean isTranscribing = false;
        TranscriptionState state = TranscriptionState.UNKNOWN;
        List<AudioNoteConversation> conversations = AudioNoteConversation.getForNote(context,
                this.getId());
        if (conversations.size() > 0) {
            state = conversations.get(0).getTranscriptionState();
            // TRANSCRIBED is counted as transcribing here, as are in-progress states.
            switch (state) {
                case IN_PROGRESS:
                case MERGED_NOT_COMPLETE:
                case TRANSCRIBED:
                    // is definitely transcribing
                    isTranscribing = true;
                    break;
                case MERGED_NOT_REQUESTED:
                case NOT_REQUESTED:
                case UNKNOWN:
                    /*
                    May be transcription that user has submitted (before the CONVERSATION_READY session
                    message) or it may be that it is not in progress.
                     */
                    isTranscribing = conversations.get(0).shouldOrderTranscript();
                    break;
                default:
                    // default to false, which it already is
                    break;
            }
        } else {
            /* There is no conversation on device, so it is not pending order, or active.
               However, it may be transcribed, so determine if attachment exists. */
            Attachment transcriptAttachment = this.getTranscriptAttachment(context);
            if (transcriptAttachment != null) {
                switch (transcriptAttachment.getSyncState()) {
                    // These states mean the transcript exists on the backend but not on device.
                    // Besides returning true, a sync is requested to pull it.
                    case HAS_CHANGES_ON_BACKEND:
                    case PULLING:
                        /* the transcription is not on device, but the transcription does exist on
                           backend, so request pull. */
                        isTranscribing = true;
                        requestPullTranscript(context);
                        break;
                    case UNSYNCHRONIZED:
                    default:
                        /* transcription attachment exists, but it's in a state that it clearly will
                           not be received, or it is an error, so we'll say it's not being
                           transcribed until another remote request for transcription is made. */
                        // default to false, which it already is
                        break;
                }
            }
        }

        return isTranscribing;
    }

    /**
     * Sets the request time, indicating that a transcript has been ordered, and should be
     * requested from the backend at the next sync.
     * @param context An Android Context.
     * @return Whether or not ordering transcription was successful.
     */
    public boolean orderTranscript(Context context) {
        // Update request time, as if it was the last transcription request, so no duplicates.
        if (canOrderTranscription(context)) {
            this.setTranscriptRequestTimeUpdateDB(context, System.currentTimeMillis());
            return AudioNoteConversation.insert(context, this.getId()) != null;
        } else {
            return false;
        }
    }

    /**
     * Gets the state of transcription for this note.
     * @param context An Android context.
     * @return The state of transcription for this note.
     */
    public TranscriptionState getTranscriptionState(Context context) {
        TranscriptionState state = TranscriptionState.UNKNOWN;
        List<AudioNoteConversation> conversation = AudioNoteConversation.getForNote(context, this.getId());
        if (conversation.size() > 0) {
            state = conversation.get(0).getTranscriptionState();
        }

        return state;
    }

    /**
     * Sets the transcription text on this note from the response from a backend.
     * @param context An Android context.
     * @param text The transcription from a backend.
     * @return Whether or not the transcription was saved.
     */
    public boolean setTranscriptText(Context context, String text) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Saving transcription for " + this.getId() + ", '" + this.getTitle());
        }

        // replace existing transcription attachments with a new one.
        List<Attachment> existing = this.getAttachments(context, ATTACHMENT_PURPOSE_TRANSCRIPTION);
        for (Attachment att : existing) {
            this.removeAttachment(context, att);
        }

        Attachment transcription = this.addAttachment(context, 0, ATTACHMENT_PURPOSE_TRANSCRIPTION);
        transcription.setContent(text);
        int affected = transcription.update(context);
        markSessionDataChanged(context);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, this.getId() + ": transcription rows affected: " + affected);
        }

        return affected > 0;
    }

    /**
     * Gets the transcription from the attached transcription attachment.
     * @param context An Android context.
     * @return Transcription for this note, or null, if none.
     */
    public String getTranscriptText(Context context) {
        Attachment attachment = getTranscriptAttachment(context);

        return attachment != null? attachment.getContent() : null;
    }

    /**
     * Get the transcript attachment.
     * @param context An Android context.
     * @return The existing, or null.
     */
    public Attachment getTranscriptAttachment(Context context){

        // Only the first attachment of this purpose is used.
        List<Attachment> attachments = getAttachments(context, ATTACHMENT_PURPOSE_TRANSCRIPTION);
        if(attachments.size() > 0){
            return attachments.get(0);
        }
        return null;
    }

    /**
     * Whether or not this audio not already has waveforms associated that can be rendered for
     * it's status.
     * @param context An Android context.
     * @return true if there are saved waveforms.
     */
    public boolean hasWaveform(Context context) {
        boolean hasWaveforms = false;

        // A missing or empty available waveform starts asynchronous generation as a side effect
        // and still returns false for this call.
        List<Attachment> waveforms = getAttachments(context, ATTACHMENT_PURPOSE_WAVEFORM_AVAILABLE_2);
        if (waveforms.size() > 0 && waveforms.get(0).getContent() != null &&
                waveforms.get(0).getContent().length() > 0) {


            hasWaveforms = true;
        } else {
            generateWaveforms(context);
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Audio note, '" + getTitle() + "', hasWaveform: " + hasWaveforms);
        }

        return hasWaveforms;
    }

    /**
     * Get the bitmap representing the un-played (available) portion of the waveform.
     * @param context The Android context.
     * @return The bitmap of un-played portion of the waveform.
     */
    public Bitmap getWaveformAvailable(Context context) {
        return getWaveform(context, ATTACHMENT_PURPOSE_WAVEFORM_AVAILABLE_2);
    }

    /**
     * Get the bitmap representing the played portion of the waveform.
     * @param context The Android context.
     * @return The bitmap of played portion of the waveform.
     */
    public Bitmap getWaveformPlayed(Context context) {
        return getWaveform(context, ATTACHMENT_PURPOSE_WAVEFORM_PLAYED_2);
    }

    /**
     * Get the bitmap representing the playing head on the waveform.
     * @param context The Android context.
     * @return The bitmap of "playing" decoration.
     */
    public Bitmap getWaveformPlaying(Context context) {
        return getWaveform(context, ATTACHMENT_PURPOSE_WAVEFORM_PLAYING_2);
    }

    /**
     * General method to get any waveform from this audio note.
     * @param context An Android context.
     * @param purpose The purpose of the waveform. Should use ATTACHMENT_PURPOSE_WAVEFORM_*
     *                constants.
     * @return The bitmap representation of the waveform.
     */
    Bitmap getWaveform(Context context, String purpose) {
        // Returns null whenever no waveform file is recorded, and requests generation in that
        // case. A later call may then find the bitmap. The attachment content is a file path,
        // decoded through a "file" URI.
        Bitmap bitmap = null;
        List<Attachment> waveforms = getAttachments(context, purpose);
        if (waveforms.size() > 0) {
            Attachment waveform = waveforms.get(0);
            if (waveform.getContent() != null && waveform.getContent().length() > 0) {

                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "getWaveform(..., " + purpose + "), has waveform.");
                }

                // decode from file path
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("file").path(waveform.getContent());
                bitmap = Media.getFullSizedBitmap(context, builder.build());
            } else {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "getWaveform(..., " + purpose + "), has attachment, but no content.");
                }
                generateWaveforms(context);
            }

        } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "getWaveform(..., " + purpose + "), has no attachment.");
            }
            generateWaveforms(context);
        }

        return bitmap;
    }

    /**
     * Save the unplayed (available) portion of the waveform.
     * @param context The Android context.
     * @param waveform The unplayed waveform bitmap.
     * @return true if successfully saved.
     * @throws IOException
     */
    public boolean saveWaveformAvailable(Context context, Bitmap waveform) throws IOException {
        return saveWaveform(context, waveform, ATTACHMENT_PURPOSE_WAVEFORM_AVAILABLE_2);
    }

    /**
     * Save the played portion of the waveform.
     * @param context The Android context.
     * @param waveform The played waveform bitmap.
     * @return true if successfully saved.
     * @throws IOException
     */
    public boolean saveWaveformPlayed(Context context, Bitmap waveform) throws IOException {
        return saveWaveform(context, waveform, ATTACHMENT_PURPOSE_WAVEFORM_PLAYED_2);
    }

    /**
     * Save the playing portion of the waveform.
     * @param context The Android context.
     * @param playingWaveform The playing decorator bitmap.
     * @return true if successfully saved.
     * @throws IOException
     */
    public boolean saveWaveformPlaying(Context context, Bitmap playingWaveform) throws
            IOException {
        return saveWaveform(context, playingWaveform, ATTACHMENT_PURPOSE_WAVEFORM_PLAYING_2);
    }

    public boolean saveWaveform(Context context, File waveformFile, String type) throws
            FileNotFoundException {
        // Throws FileNotFoundException when the file is null or absent. Otherwise all attachments
        // of the same purpose, and their files, are removed before the new path is recorded.
        if (waveformFile != null && waveformFile.exists()) {

            deleteWaveform(context, type);

            Attachment waveformAttachment = addAttachment(context, 0, type);

            waveformAttachment.setContent(waveformFile.getAbsolutePath());
            waveformAttachment.update(context);

            return true;
        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No waveform file specified.");
            }
            throw new FileNotFoundException("No file specified for waveform.");
        }
    }

    /**
     * Removes each attachment of this purpose and deletes the file named by its content. The media
     * scan runs only after a successful delete, so the media store drops the entry.
     */
    void deleteWaveform(Context context, String type) {
        List<Attachment> existing = this.getAttachments(context, type);
        for (Attachment att : existing) {
            this.removeAttachment(context, att);
            if (TextUtils.isEmpty(att.getContent())) {
                continue;
            }
            File file = new File(att.getContent());

            // delete
            if (!file.delete()) {
                Log.w(TAG, "Failed to delete attachment file, " + file.getAbsolutePath());
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Deleted waveform file, " + file.getAbsolutePath() + ".");
                }

                // remove file from media store
                MediaScannerConnection.scanFile(context, new String[]{att.getContent()},
                        null, null);
            }
        }
    }

    public Attachment getWaveformVectorAttachment(Context context) {

        Attachment attachment = null;

        List<Attachment> attachments = getAttachments(context, ATTACHMENT_PURPOSE_WAVEFORM_VECTOR);
        if (attachments.size() > 0) {
            attachment = attachments.get(0);
        }

        return attachment;
    }

    public boolean saveWaveformVector(Context context, File waveformVectorFile) throws
            FileNotFoundException {

        return saveWaveformVector(context, waveformVectorFile, true);
    }

    public boolean saveWaveformVector(Context context, File waveformVectorFile, boolean requireExisting) throws
            FileNotFoundException {
        // With requireExisting false, a path can be recorded before the file is written. A null
        // file always throws.
        if (waveformVectorFile != null && (!requireExisting || waveformVectorFile.exists())) {

            // Only one vector attachment is kept, so the first and last entries seen by the
            // getters are the same after this.
            deleteWaveformVector(context);

            Attachment attachment = addAttachment(context, 0, ATTACHMENT_PURPOSE_WAVEFORM_VECTOR);

            attachment.setContent(waveformVectorFile.getAbsolutePath());
            attachment.update(context);

            return true;
        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No waveform vector file specified.");
            }
            throw new FileNotFoundException("No file specified for waveform vector.");
        }
    }

    public File getWaveformVectorFile(Context context) {
        File file = null;

        List<Attachment> attachments = getAttachments(context, ATTACHMENT_PURPOSE_WAVEFORM_VECTOR);
        if (attachments.size() > 0) {
            // This takes the last vector attachment, while getWaveformVectorAttachment takes the
            // first. Empty content yields null.
            final Attachment attachment = attachments.get(attachments.size() - 1);
            if (attachment.getContent() != null && attachment.getContent().length() > 0) {
                file = new File(attachment.getContent());
            }
        }

        return  file;
    }

    private void deleteWaveformVector(Context context) {
        List<Attachment> existing = this.getAttachments(context, ATTACHMENT_PURPOSE_WAVEFORM_VECTOR);
        for (Attachment att : existing) {
            this.removeAttachment(context, att);
            if (TextUtils.isEmpty(att.getContent())) {
                continue;
            }
            File file = new File(att.getContent());

            // delete
            if (!file.delete()) {
                Log.w(TAG, "Failed to delete attachment file, " + file.getAbsolutePath());
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Deleted waveform vector file, " + file.getAbsolutePath() + ".");
                }

                // remove file from media store
                MediaScannerConnection.scanFile(context, new String[]{att.getContent()},
                        null, null);
            }
        }
    }

    /**
     * Save the waveform bitmap to storage.
     * @param context The Android context.
     * @param bitmap The bitmap waveform bitmap.
     * @param type The type of waveform bitmap, which should be an ATTACHMENT_PURPOSE_WAVEFORM_*
     *             constant.
     * @return true if successfully saved.
     * @throws IOException
     */
    boolean saveWaveform(Context context, Bitmap bitmap, String type) throws IOException {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Saving waveform for " + this.getId() + ", '" + this.getTitle()
                    + "', purpose: " + type);
        }

        File waveformFile = getNewWaveformFile(context, type);
        if (waveformFile != null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "  saving waveform to " + waveformFile.getAbsolutePath());
            }
            FileOutputStream output = new FileOutputStream(waveformFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
                output.flush();
            } finally {
                output.close();
            }
            return saveWaveform(context, waveformFile, type);
        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Could not get file output for waveform - neither internal or external.");
            }
            throw new FileNotFoundException("Could not get file output for waveform.");
        }
    }

    /**
     * Get a new file for audio output. Will choose the most appropriate storage location,
     * whether external or internal.
     * @param context An Android context.
     * @param type The type of file to get.
     * @return An audio file for audio output that can be used for a local Uri.
     */
    public final File getNewAudioFile(Context context, FileType type) {
        File audioDir = getNewAudioFileDir(context);
        File audioFile = new File(audioDir, getFileName(type));

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "get new audio file for note, " + getId() + ": "
                    + audioFile.getAbsolutePath());
        }

        return audioFile;
    }

    public static File getNewAudioFileDir(Context context) {
        // Prefers external storage and uses getFilesDir() only when no usable external directory
        // is found.
        File audioDir = getNewExternalAudioFileDir(context);
        if (audioDir == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Could not get external audio file dir, will try internal.");
            }
            audioDir = getNewInternalAudioFileDir(context);
        }

        return audioDir;
    }

    private static File getNewExternalAudioFileDir(Context context) {
        // get a file on external disk to use
        ExternalStorage.State state = ExternalStorage.getCurrentStorageState();
        File audioDir = null;
        if (state.isAvailable() && state.isWritable()) {
            File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
            if (dirs != null && dirs.length > 0) {
                if (dirs.length > 1) {
                    // The && chain binds tighter than ||. The SD card (dirs[1]) is chosen when the
                    // preference asks for it, or when dirs[1] equals getExternalFilesDir(null).
                    if (HighlightPreferences.AudioStorage.useSdCard(context) ||
                            (context.getExternalFilesDir(null) != null)
                                    && (dirs[1] != null)
                                    && dirs[1].toString().equals(context.getExternalFilesDir(null).toString())) {
                        audioDir = dirs[1];

                        // The SD card choice falls back to the primary volume (dirs[0]) when
                        // dirs[1] is missing or its storage is critically low.
                        if (audioDir != null && audioDir.exists()) {
                            if (StorageCheck.isStorageCriticallyLow(audioDir.toString())) {
                                audioDir = dirs[0];
                            }
                        } else {
                            audioDir = dirs[0];
                        }
                    } else {
                        audioDir = dirs[0];
                    }
                } else {
                    // only got internal, so we'll use that.
                    audioDir = dirs[0];
                }

                // A chosen directory that does not exist yields null, so getNewAudioFileDir falls
                // back to internal storage.
                if (audioDir != null && !audioDir.exists()) {
                    // cannot write to storage, so can't use this directory
                    audioDir = null;
                }
            }
        }
        return audioDir;
    }

    private static File getNewInternalAudioFileDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * These request methods are synchronized on the note and hand work to
     * AudioNoteMaintenanceService asynchronously. The note travels as a Parcelable extra under
     * "note". Nothing is started unless an audio file exists.
     */
    public synchronized void requestGenerateWaveformVector(Context context) {
        if (this.hasAudio(context)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Will make request to generate waveform vector for AudioNote, "
                        + this.getId());
            }
            Intent waveformIntent = new Intent(context, AudioNoteMaintenanceService.class);
            waveformIntent.setAction("edu.zalnefen.cnse.cogi.android.mobile.services.notes.generate_waveforms_vector");
            waveformIntent.putExtra("note",
                    this);
            context.startService(waveformIntent);
        } else if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AudioNote, " + this.getId() + ", doesn't have an audio file, so "
                    + "it can't generate a waveform.");
        }
    }

    public final File getNewWaveformVectorFile(Context context) {
        File waveformVectorFile = getNewExternalWaveformVectorFile(context);
        if (waveformVectorFile == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Could not get extrnal storage waveform vector file for note: "
                        + this.getId());
            }
            waveformVectorFile = getNewInternalWaveformVectorFile(context);
        }

        return waveformVectorFile;
    }

    private File getNewExternalWaveformVectorFile(Context context) {
        // get a file on external disk to use
        ExternalStorage.State state = ExternalStorage.getCurrentStorageState();
        File waveformFile = null;
        if (state.isAvailable() && state.isWritable()) {
            // make sure environment is setup before returning.
            File dir = new File(context.getExternalFilesDir(null), WAVEFORM_DIR);
            if (dir.isDirectory()) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "external directory exists: " + WAVEFORM_DIR);
                }
            } else {
                if (dir.mkdirs()) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "external directory created: " + WAVEFORM_DIR);
                    }
                } else {
                    Log.w(TAG, "failed to create external directory: " + WAVEFORM_DIR);
                }
            }

            // get file in external directory
            waveformFile = new File(dir, getWaveformVectorFileName());
        }
        return waveformFile;
    }

    /**
     * Get a new file for waveform output.
     * @param context An Android context.
     * @return An file for waveform output that can be used for a local Uri.
     */
    private File getNewInternalWaveformVectorFile(Context context) {
        // Internal fallback: a private app directory named WAVEFORM_INTERNAL_DIR.
        File dir = context.getDir(WAVEFORM_INTERNAL_DIR, Context.MODE_PRIVATE);
        return new File(dir, getWaveformVectorFileName());
    }

    /**
     * The name combines note id and current time. For example, id 7 at time 1234 gives
     * "wfv_7_1234.bin". Each call returns a new name.
     */
    private String getWaveformVectorFileName() {
        long currentTime = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder("wfv_");
        builder.append(getId()).append("_").append(currentTime);
        builder.append(".bin");
        return builder.toString();
    }

    /**
     * Get a new file for waveform output. Will choose the most appropriate storage location,
     * whether external or internal.
     * @param context An Android context.
     * @return An file for waveform output that can be used for a local Uri.
     */
    public final File getNewWaveformFile(Context context, String type) {
        File waveformFile = getNewExternalWaveformFile(context, type);
        if (waveformFile == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Could not get extrnal storage waveform file for purpose: " + type);
            }
            waveformFile = getNewInternalWaveformFile(context, type);
        }

        return waveformFile;
    }

    private File getNewExternalWaveformFile(Context context, String type) {
        // get a file on external disk to use
        ExternalStorage.State state = ExternalStorage.getCurrentStorageState();
        File waveformFile = null;
        if (state.isAvailable() && state.isWritable()) {
            // make sure environment is setup before returning.
            File dir = new File(context.getExternalFilesDir(null), WAVEFORM_DIR);
            if (dir.isDirectory()) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "external directory exists: " + WAVEFORM_DIR);
                }
            } else {
                if (dir.mkdirs()) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "external directory created: " + WAVEFORM_DIR);
                    }
                } else {
                    Log.w(TAG, "failed to create external directory: " + WAVEFORM_DIR);
                }
            }

            // get file in external directory
            waveformFile = new File(dir, getWaveformFileName(type));
        }
        return waveformFile;
    }

    /**
     * Get a new file for waveform output.
     * @param context An Android context.
     * @return An file for waveform output that can be used for a local Uri.
     */
    private File getNewInternalWaveformFile(Context context, String type) {
        File dir = context.getDir(WAVEFORM_INTERNAL_DIR, Context.MODE_PRIVATE);
        return new File(dir, getWaveformFileName(type));
    }

    /**
     * Gives a file name based on the note start time.
     * @param type The type of file that will be named.
     * @return A file name based on note start time and file type extension.
     */
    final String getFileName(FileType type) {
        // The name depends only on the recording start time. For example, a start time of 1234
        // gives "1234.mp3" or "1234.wav". Two files of the same type for the same start time share
        // a name.
        switch (type) {
            case MP3:
                return getStartTime() + ".mp3";
            case WAV:
            default:
                return getStartTime() + ".wav";
        }
    }

    /**
     * Gives a file name for a waveform of the given purpose, built from the note id, the
     * current time and a suffix based on the purpose.
     * @param type The purpose of waveform, which should be one of ATTACHMENT_PURPOSE_WAVEFORM_*
     *             constants.
     */
    protected String getWaveformFileName(String type) {
        // append shorthand type to end of file name for reference
        if (ATTACHMENT_PURPOSE_WAVEFORM_AVAILABLE_2.equals(type)) {
            return "anwf2_" + this.getId() + "_" + System.currentTimeMillis() + "_avl.png";
        } else if (ATTACHMENT_PURPOSE_WAVEFORM_PLAYED_2.equals(type)) {
            return "anwf2_" + this.getId() + "_" + System.currentTimeMillis() + "_pld.png";
        } else if (ATTACHMENT_PURPOSE_WAVEFORM_PLAYING_2.equals(type)) {
            return "anwf2_" + this.getId() + "_" + System.currentTimeMillis() + "_ply.png";
        } else if (ATTACHMENT_PURPOSE_WAVEFORM_AVAILABLE.equals(type)) {
            return "anwf_" + this.getId() + "_" + System.currentTimeMillis() + "_avl.png";
        } else if (ATTACHMENT_PURPOSE_WAVEFORM_PLAYED.equals(type)) {
            return "anwf_" + this.getId() + "_" + System.currentTimeMillis() + "_pld.png";
        } else {
            Log.w(TAG, "Unsupported purpose, '" + type + "' passed to getWaveformFileName");
            return "anwf_" + this.getId() + "_" + System.currentTimeMillis() + "_unk.png";
        }
    }

    /**
     * Request generation of all waveform-related data for data visualization for this note.
     * Will try to do for all types
     * @param context An Android context.
     */
    public final synchronized void generateWaveforms(Context context) {
        // Requires an existing local audio file, which may be the compressed fallback. Otherwise
        // only a debug line is logged.
        if (this.hasAudio(context)) {
            // pass service request to AudioNoteMaintenanceService to generate waveforms
            // (asynchronously).
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "AudioNote, " + this.getId() + ", waveform will be requested.");
            }
            Intent waveformIntent = new Intent(context, AudioNoteMaintenanceService.class);
            waveformIntent.setAction(
                    "edu.zalnefen.cnse.cogi.android.mobile.services.notes.generate_waveforms");
            waveformIntent.putExtra("note",
                    this);
            context.startService(waveformIntent);
        } else if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AudioNote, " + this.getId() + ", doesn't have an audio file, so "
                    + "its waveforms won't be generated.");
        }
    }

    /**
     * Whether or not note has compressed audio.
     * @param context An Android context.
     * @return Whether or not an audio file is set and exists.
     */
    public boolean hasCompressedAudio(Context context) {
        File compressedFile = getCompressedAudioFile(context);
        boolean hasCompressedAudio = compressedFile != null? compressedFile.exists() : false;

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Audio note, '" + getTitle() + "', hasEncodedAudio: " + hasCompressedAudio);
        }

        return hasCompressedAudio;
    }

    /**
     * Save a file reference in the Uri for compressed audio.
     * @param context An Android context.
     * @param file The audio file. This must be in the shared parent directory.
     */
    public boolean setCompressedAudio(Context context, File file) {
        return setCompressedAudio(context, file, false);
    }

    /**
     * Save a file reference in the Uri for compressed audio.
     * @param context An Android context.
     * @param file The audio file. This must be in the shared parent directory.
     * @param recording Whether the attachment should be marked as recording.
     */
    private boolean setCompressedAudio(Context context, File file, boolean recording) {

        // replace existing compressed audio attachments with a new one.
        List<Attachment> existing = this.getAttachments(context, ATTACHMENT_PURPOSE_COMPRESSED_AUDIO);
        for (Attachment att : existing) {
            this.removeAttachment(context, att);
        }

        Attachment compressed = this.addAttachment(context, 0, ATTACHMENT_PURPOSE_COMPRESSED_AUDIO);
        if (recording) {
            compressed.changeState(context, Attachment.SyncState.RECORDING);
        }
        compressed.setContent(getContentUriFromAudioFile(context, file).toString());
        int affected = compressed.update(context);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, this.getId() + ": added compressed audio: " + affected);
        }

        return affected > 0;
    }

    /**
     * Sets rcording to done by transitioning to UNSYNCHRONIZED state for all compressed audio
     * attachments.
     * @param context An Android Context.
     */
    public void setDoneRecording(Context context) {
        List<Attachment> existing = this.getAttachments(context, ATTACHMENT_PURPOSE_COMPRESSED_AUDIO);
        for (Attachment att : existing) {
            att.changeState(context, Attachment.SyncState.UNSYNCHRONIZED);
        }
    }

    public synchronized void requestCompressAudio(Context context) {
        if (this.hasAudio(context)) {
            // pass service request to AudioNoteMaintenanceService to compress audio
            // (asynchronously).
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Will make request to encode audio for AudioNote, " + this.getId());
            }
            Intent encodeIntent = new Intent(context, AudioNoteMaintenanceService.class);
            encodeIntent.setAction("edu.zalnefen.cnse.cogi.android.mobile.services.notes.encode_audio");
            encodeIntent.putExtra("note",
                    this);
            context.startService(encodeIntent);
        } else if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AudioNote, " + this.getId() + ", doesn't have an audio file, so "
                    + "it can't be encoded.");
        }
    }

    /**
     * Will make request to run automatic speech recognition on the audio note.
     * @param context An Android context.
     */
    public synchronized void requestAsr(Context context) {
        if (this.hasAudio(context)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Will make request to do ASR for AudioNote, " + this.getId());
            }
            Intent encodeIntent = new Intent(context, AudioNoteMaintenanceService.class);
            encodeIntent.setAction(
                    "edu.zalnefen.cnse.cogi.android.mobile.service.notes.asr");
            encodeIntent.putExtra("note",
                    this);
            context.startService(encodeIntent);
        } else if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "AudioNote, " + this.getId() + ", doesn't have an audio file, so "
                    + "it can't do ASR");
        }
    }

    /**
     * Whether or not this note already has ASR performed on it. This does not indicate whether
     * or not the ASR is a success.
     * @param context An Android context.
     * @return Whether or not this audio note has a saved ASR attachment.
     */
    public boolean hasAsr(Context context) {
        // True as soon as an ASR attachment exists, even when its content is null or not valid
        // JSON.
        return getAsrAttachment(context) != null;
    }

    /**
     * Get the saved ASR, if it exists.
     * @param context An Android context.
     * @return The saved ASR result, or null.
     */
    public AsrResult getAsr(Context context) {
        Attachment asrAttachment = this.getAsrAttachment(context);
        AsrResult asr = null;
        if (asrAttachment != null) {
            try {
                // Null content or unparsable JSON logs a warning and yields null, never an
                // exception.
                JSONObject jsonResult = asrAttachment.getContent() == null ? null :
                        new JSONObject(asrAttachment.getContent());
                if (jsonResult != null) {
                    asr = AsrResult.fromJson(jsonResult);
                } else {
                    Log.w(TAG, "JSON content for ASR for " + this.getUuid() + " is null");
                }

            } catch (JSONException e) {
                Log.w(TAG, "Could not parse ASR data for " + this.getUuid(), e);
            }
        }

        return asr;
    }

    private Attachment getAsrAttachment(Context context) {
        Attachment asrAttachment = null;
        List<Attachment> asrAttachments = getAttachments(context, ATTACHMENT_PURPOSE_ASR);
        if (asrAttachments.size() > 0) {
            asrAttachment = asrAttachments.get(0);
        }
        return asrAttachment;
    }

    public boolean setAsr(Context context, AsrResult asrResult) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Saving ASR for " + this.getId() + ", '" + this.getTitle());
        }

        // replace existing ASR attachments with a new one.
        List<Attachment> existing = this.getAttachments(context, ATTACHMENT_PURPOSE_ASR);
        for (Attachment att : existing) {
            this.removeAttachment(context, att);
        }

        int affected = 0;
        Attachment asrAttachment = this.addAttachment(context, 0, ATTACHMENT_PURPOSE_ASR);
        try {
            asrAttachment.setContent(asrResult.toJson().toString());
            affected = asrAttachment.update(context);
        } catch (JSONException e) {
            Log.w(TAG, "Failed to convert ASR result to JSON to persist for note, " + this.getUuid(), e);
        }
        markSessionDataChanged(context);

        return affected > 0;
    }

    /**
     * Whether or not note has audio.
     * @param context An Android context.
     * @return Whether or not an audio file is set and exists.
     */
    public boolean hasAudio(Context context) {
        // True only for a file that exists, whether it is the note URI file or the compressed
        // fallback.
        File audioFile = getLocalAudioFile(context);
        return audioFile != null && audioFile.exists();
    }

    public boolean isAudioOnSdCard(Context context) {
        return getUri() != null && !TextUtils.isEmpty(getUri()) && isAudioFileOnSdCard(context,
                Uri.parse(getUri()));
    }

    /**
     *
     * @param context - The context
     * @return True if the sdcard is not available, and false if it is available
     */
    public static boolean isAudioSdCardRemoved(Context context) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // Reports removed when there is no second external files dir, or when that entry is null
        // or missing. A device with a single storage volume therefore always reports true.
        if((dirs == null) || !(dirs.length > 1) || (dirs[1] == null) ||!(dirs[1].exists())) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Get the Uri for the audio file associated with this note, if it exists.
     * @param context An Android context.
     * @param localOnly Whether or not compressed audio should be checked.
     * @return A content Uri, or the URI for the compressed audio file (as a content provider
     * URI).
     */
    private Uri getAudioUri(Context context, boolean localOnly){
        // return set file uri
        if (!TextUtils.isEmpty(getUri())) {
            Uri result = Uri.parse(getUri());

            // Return if is actually a content scheme (only posible if returning compressed note).
            if ("content".equals(result.getScheme())) {
                return result;
            }

            // If going to use the existing note Uri, check to ensure it exists. If not, check
            // compressed and return that, or return existing Uri.
            File file = null;
            String uriString = getUri();
            if (uriString != null) {
                // Resolved the same way as getFileFromUri: a "/data/" path keeps only its file
                // name inside AUDIO_DIR.
                if (uriString.startsWith("/data/")) {
                    File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            context.getDir(AUDIO_DIR, Context.MODE_PRIVATE) :
                            context.getDir(AUDIO_DIR, Context.MODE_WORLD_READABLE);
                    // note is a path into the app data directory, so resolve it by file name.
                    String[] parts = uriString.split("/");
                    file = new File(dir, parts[parts.length - 1]);
                } else {
                    file = new File(uriString);
                }
            }

            if (file != null) {
                // If the local file is missing and localOnly is false, the compressed audio URI is
                // returned, which may be null. With localOnly true, the file URI is returned even
                // when the file is absent.
                if (!localOnly && !file.exists()) {
                    result = getCompressedAudioUri(context);
                } else {
                    result = Uri.fromFile(file);
                }

                return result;
            }
        }

        // With no note URI set, only the compressed audio can supply a URI.
        if (!localOnly) {
            return getCompressedAudioUri(context);
        }
        return null;
    }

    /**
     * Get the Uri for the audio file associated with this note, if it exists.
     * @param context An Android context.
     * @return A content Uri, or the URI for the compressed audio file (as a content provider
     * URI).
     */
    public Uri getAudioUri(Context context){
        return getAudioUri(context, false);
    }

    /**
     * Get Uri for compressed audio file.
     * @param context An Android context.
     * @return The content provider Uri of compressed audio file.
     */
    private Uri getCompressedAudioUri(Context context){
        Attachment existing = getCompressedAudioAttachment(context);
        if (existing != null) {
            String uriString = existing.getContent();
            if (!TextUtils.isEmpty(uriString)) {
                return Uri.parse(uriString);
            }
        }
        return null;
    }


    /**
     * Gets the attachment for compressed audio.
     * @param context An Android context.
     * @return The attachment representing the URI for compressed audio, or null.
     */
    public Attachment getCompressedAudioAttachment(Context context) {
        Attachment compressedAudioAttachment = null;

        // A null context returns null, with no lookup.
        if (context != null) {
            List<Attachment> existing = getAttachments(context,
                    AudioNote.ATTACHMENT_PURPOSE_COMPRESSED_AUDIO);

            // if there is an attachment, return that Uri.
            if (existing.size() > 0) {
                compressedAudioAttachment = existing.get(0);
            } else if (getAudioFileType(context, true) == FileType.MP3) {
                // save compressed Uri as attachment and return it.
                compressedAudioAttachment = new Attachment(getId(), 0,
                        AudioNote.ATTACHMENT_PURPOSE_COMPRESSED_AUDIO,
                        getAudioUri(context, true).toString(),
                        UUID.randomUUID().toString());
                compressedAudioAttachment.insert(context);
            }
        }

        return compressedAudioAttachment;
    }

    @Override
    void resetSync(Context context) {

        // Resets compressed audio, transcription and waveform vector attachments before the note's
        // own sync state. A null context skips the attachments.
        if (context != null) {

            // reset state of attachments
            List<Attachment> existing = getAttachments(context, AudioNote.ATTACHMENT_PURPOSE_COMPRESSED_AUDIO);
            for (Attachment att : existing) {
                att.resetState(context);
            }

            Attachment transcription = getTranscriptAttachment(context);
            if (transcription != null) {
                transcription.resetState(context);
            }

            Attachment waveformVector = getWaveformVectorAttachment(context);
            if (waveformVector != null) {
                waveformVector.resetState(context);
            }
        }

        super.resetSync(context);
    }

    public Attachment createCompressedAudioAttachmentFromCloud(Context context, String audioFileName) {
        // Starts in HAS_CHANGES_ON_BACKEND, the state used for content held on the backend but not
        // on device. The content is the given file name.
        Attachment cloud = new Attachment(getId(), AudioNote.ATTACHMENT_PURPOSE_COMPRESSED_AUDIO,
                audioFileName, Attachment.SyncState.HAS_CHANGES_ON_BACKEND);
        cloud.insert(context);
        return cloud;
    }

    @Override
    public final List<Attachment> getMediaAttachments(Context context) {
        List<Attachment> mediaAttachments = new LinkedList<>();

        // Only compressed audio is reported as media. This lookup may insert an attachment for MP3
        // notes.
        Attachment compressed = getCompressedAudioAttachment(context);
        if (compressed != null) {
            mediaAttachments.add(compressed);
        }

        return mediaAttachments;
    }

    /**
     * Get the local audio file: the file for the note Uri, falling back to the compressed
     * audio file when the Uri file doesn't exist or no Uri is set.
     * @param context Android context.
     * @return File or null.
     */
    public final File getLocalAudioFile(Context context) {
        File localAudioFile = null;

        // Lookup order: the file behind the note URI first. If that file does not exist, the
        // compressed audio file is used, but only if it exists. If neither exists, the missing URI
        // file is still returned. With no note URI at all, the compressed file is returned whether
        // or not it exists, or null.
        if(!TextUtils.isEmpty(getUri())) {
            localAudioFile = getFileFromUri(context, Uri.parse(getUri()));

            // If going to use the existing note Uri, check to ensure it exists. If not, check
            // compressed and return that, or return existing Uri.
            if (localAudioFile == null || !localAudioFile.exists()) {
                Uri compressed = getCompressedAudioUri(context);
                if (compressed != null) {
                    File compressedFile = getFileFromUri(context, compressed);
                    if (compressedFile != null && compressedFile.exists()) {
                        localAudioFile = compressedFile;
                    }
                }
            }
        } else {
            // no note Uri, so use the compressed file uri
            Uri compressed = getCompressedAudioUri(context);
            if (compressed != null) {
                localAudioFile = getFileFromUri(context, compressed);
            }
        }

        return localAudioFile;
    }

    /**
     * Get the compressed audio file.
     * @param context An Android context.
     * @return The file reference for the compressed audio, or null.
     */
    public final File getCompressedAudioFile(Context context) {
        File compressedFile = null;
        Uri compressed = getCompressedAudioUri(context);
        if (compressed != null) {
            compressedFile = getFileFromUri(context, compressed);
        }
        return compressedFile;
    }

    /**
     * Get compressed audio file to write new output in, from the existing compressed audio
     * attachment, which is marked as recording. May return null.
     * @param context An Android context.
     * @return A file location to use for compressed output, or null if not possible.
     */
    private File getNewCompressedAudioFile(Context context) {
        File compressedFile = null;
        // Any existing compressed attachment is switched to RECORDING here, even if its content is
        // empty and null is returned.
        Attachment existing = getCompressedAudioAttachment(context);

        // if there is an attachment, return that Uri.
        if (existing != null) {
            existing.changeState(context, Attachment.SyncState.RECORDING);
            String uriString = existing.getContent();
            if (!TextUtils.isEmpty(uriString)) {
                compressedFile = getFileFromUri(context, Uri.parse(uriString));
            }
        }

        return compressedFile;
    }

    /**
     * The type comes from the text after the last '.'. For example, ".../sdaudio/1234.mp3" gives
     * MP3. The match is case-sensitive, so "MP3" and any unknown or missing extension give WAV.
     * The result is null only when no URI can be found.
     */
    private FileType getAudioFileType(Context context, boolean localOnly) {

        Uri audioUri = getAudioUri(context, localOnly);

        if (audioUri != null) {
            // get URI or, if no URI, compressed audio Uri
            String uriString = audioUri.toString();

            if (TextUtils.isEmpty(uriString)) {
                return null;
            }


            // test if ends with a recognized extension and return accordingly, defaulting to
            // WAV.
            int extIndex = uriString.lastIndexOf('.');
            FileType type = FileType.WAV;

            // extIndex > 0 ignores a '.' in the first position and the -1 returned when there is
            // no dot.
            if (extIndex > 0) {
                String ext = uriString.substring(extIndex + 1);
                if ("mp3".equals(ext)) {
                    type = FileType.MP3;
                } else if ("wav".equals(ext)) {
                    type = FileType.WAV;
                }
            }
            return type;
        }
        return null;
    }

    /**
     * Get file type that is currently associated with this AudioNote audio file.
     * @param context An Android context.
     * @return WAV or MP3.
     */
    public final FileType getAudioFileType(Context context) {
        return getAudioFileType(context, false);
    }

    final boolean isAudioFileOnSdCard(Context context, Uri fileUri) {
        // Only a content URI with the app's file-provider authority and exactly two segments,
        // "sdaudio/<name>", counts as SD card audio. File URIs and paths always give false.
        if (!"content".equals(fileUri.getScheme())) {
            return false;
        }

        // ensure is backend session uri
        final String AUTHORITY = "com.cogi.mobile.fileprovider";
        if (!AUTHORITY.equals(fileUri.getAuthority())) {
            // not a cogi file bro...
            return false;
        }

        List<String> segments = fileUri.getPathSegments();
        if(segments.size() != 2) {
            // not sure what this uri is...
            return false;
        }

        return "sdaudio".equals(segments.get(0));
    }

    /**
     * Returns whether the compressed copy of audio is downloading.
     * @param context
     * @return
     */
    public boolean isDownloading(Context context) {
        Attachment compressedAudioAttachment = getCompressedAudioAttachment(context);

        // False when there is no compressed attachment.
        return  compressedAudioAttachment != null ?
                compressedAudioAttachment.getSyncState().isDownloading() :
                false;
    }

    public void requestPullAudio(Context context) {
        // Add extra specifying request is for playing this note.
        Bundle extras = new Bundle();
        // The note id is passed in the extras so the sync targets this note's audio. Transcripts
        // use a separate key.
        extras.putInt("com.cogi.mobile.sync.extra.pullmedianoteid", getId());
        CogiSyncService.requestSyncCurrentUser(context, extras);
    }

    private void requestPullTranscript(Context context) {
        // Add extra specifying request is for the transcript of this note.
        Bundle extras = new Bundle();
        extras.putInt("com.cogi.mobile.sync.extra.pulltranscriptnoteid", getId());
        CogiSyncService.requestSyncCurrentUser(context, extras);
    }

    public static File getFileFromUri(Context context, Uri fileUri) {
        // If a file Uri, return that, must be on some device cache.
        if (!"content".equals(fileUri.getScheme())) {
            File result = null;
            String path = fileUri.getPath();

            // Paths under "/data/" are not used as given. Only the last segment is kept and
            // resolved inside the private AUDIO_DIR directory. For example, "/data/x/y/1234.wav"
            // becomes "1234.wav" in that directory.
            if (path.startsWith("/data/")) {
                // will need to append directory
                File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        context.getDir(AUDIO_DIR, Context.MODE_PRIVATE) :
                        context.getDir(AUDIO_DIR, Context.MODE_WORLD_READABLE);

                // Path is into the app data directory, so resolve it by file name.
                String[] parts = path.split("/");
                result = new File(dir, parts[parts.length - 1]);
            } else {
                // Internal/Cache storage.
                result = new File(path);
            }

            return result;
        }

        // ensure is backend session uri
        final String AUTHORITY = "com.cogi.mobile.fileprovider";
        if (!AUTHORITY.equals(fileUri.getAuthority())) {
            // not a cogi file bro...
            Log.w(TAG, "Audio note has file uri, " + fileUri + ", which doesn't have authority, "
                + AUTHORITY);
            return null;
        }

        List<String> segments = fileUri.getPathSegments();
        if(segments.size() != 2) {
            // not sure what this uri is...
            Log.w(TAG, "Audio note has file uri, " + fileUri + ", which has doesn't have "
            + "2 path segments.");
            return null;
        }

        // private storage (internal or external)
        if ("externalaudio".equals(segments.get(0))) {
            ExternalStorage.State esState = ExternalStorage.getCurrentStorageState();
            if (esState.isAvailable()) {
                return new File(context.getExternalFilesDir(null), segments.get(1));
            }
        } else if ("sdaudio".equals(segments.get(0))) {
            ExternalStorage.State esState = ExternalStorage.getCurrentStorageState();
            if (esState.isAvailable()) {
                File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
                // "sdaudio" needs a second external files dir. With a single storage volume the
                // method returns null.
                if (dirs.length > 1) {
                    return new File(dirs[1], segments.get(1));
                }
            }
        } else if ("internalaudio".equals(segments.get(0))) {
            // "internalaudio" resolves against getFilesDir() without any storage-state check.
            return new File(context.getFilesDir(), segments.get(1));
        }

        // return null if file directory isn't found
        return null;
    }

    /**
     * Get Uri using FileProvider for audio file.
     * @param context An Android context.
     * @param localPath The local file.
     * @return The content provider Uri of file.
     */
    public static Uri getContentUriFromAudioFile(Context context, File localPath){

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "getContentUriFromAudioFile(..., " + localPath.getAbsolutePath() + ")");
        }

        Uri fileUri = FileProvider.getUriForFile(context,
                "com.cogi.mobile.fileprovider", localPath);

        // The FileProvider path begins with "/", so matching from index 1 tests the first path
        // segment. For example, "/externalaudio/1234.wav" is rebuilt as the contract file-provider
        // URI plus "externalaudio/1234.wav". Only the root name and the file name survive, which
        // is the two-segment form getFileFromUri and isAudioFileOnSdCard expect.
        if (fileUri.getPath().startsWith("externalaudio", 1)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "URI from FileProvider indicates EXTERNAL: "
                + fileUri.toString() + ", path: " + fileUri.getPath());
            }

            List<String> pathSegments = fileUri.getPathSegments();
            String fileName = pathSegments.get(pathSegments.size() - 1);
            Uri.Builder uriBuilder = CogiContract.FileProvider.URI.buildUpon();
            uriBuilder.appendPath("externalaudio");
            uriBuilder.appendPath(fileName);

            fileUri = uriBuilder.build();

        } else if (fileUri.getPath().startsWith("sdaudio", 1)) {

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "URI from FileProvider indicates SD card: "
                        + fileUri.toString() + ", path: " + fileUri.getPath());
            }

            List<String> pathSegments = fileUri.getPathSegments();
            String fileName = pathSegments.get(pathSegments.size() - 1);
            Uri.Builder uriBuilder = CogiContract.FileProvider.URI.buildUpon();
            uriBuilder.appendPath("sdaudio");
            uriBuilder.appendPath(fileName);

            fileUri = uriBuilder.build();
        } else if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "URI from FileProvider indicates INTERNAL: "
                    + fileUri.toString() + ", path: " + fileUri.getPath());
        }

        return fileUri;
    }

    @Override
    Session.TotalSyncState getTotalSyncState(Context context) {
        // first get the aggregate of the media state by comparing all the media attachments.
        // check audio
        Attachment audio = getCompressedAudioAttachment(context);
        // With no compressed attachment, an existing local audio file means the upload is still to
        // come (IN_PROGRESS). With no audio at all the note is in ERROR.
        if (audio == null) {
            if (hasAudio(context)) {
                return Session.TotalSyncState.IN_PROGRESS;
            } else {
                return Session.TotalSyncState.ERROR;
            }
        }

        Session.TotalSyncState audioState = audio.getSyncState().toTotalSyncState();
        // Compressed audio must reach DONE before waveform or transcript are considered.
        if (audioState != Session.TotalSyncState.DONE) {
            return audioState;
        }

        // check waveform
        Attachment waveformVector = getWaveformVectorAttachment(context);
        // A missing waveform vector attachment keeps the total IN_PROGRESS.
        if (waveformVector == null) {
            return Session.TotalSyncState.IN_PROGRESS;
        }

        audioState = waveformVector.getSyncState().toTotalSyncState();
        if (audioState != Session.TotalSyncState.DONE) {
            return audioState;
        }

        // check transcription
        if (hasTranscript(context)) {
            // ensure transcript attachment exists, if needed
            Attachment transcript = getTranscriptAttachment(context);
            if (transcript == null) {
                return Session.TotalSyncState.IN_PROGRESS;
            }
            Session.TotalSyncState transcriptState = transcript.getSyncState().toTotalSyncState();
            if (transcriptState != Session.TotalSyncState.DONE) {
                return transcriptState;
            }
        }

        // all checks done, and have DONE for each
        return Session.TotalSyncState.DONE;
    }

    /**
     * Type of file to use in file naming, which will determine file suffix.
     */
    public enum FileType {
        MP3, WAV
    }
}
