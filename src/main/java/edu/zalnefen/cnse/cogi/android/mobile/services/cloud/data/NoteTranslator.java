/*
 * Translates notes between the local Note model and the JSON exchanged with the cloud. A
 * translator made from a Note builds outgoing JSON once in getJson, adding media entries and
 * transcript data by note type under the attributes keys. A translator made from server JSON is
 * read through getNoteType, updateNote, updateTranscriptionData and getNoteMedia, which use the
 * note_media and note_transcript keys and throw IllegalStateException if no JSON is held.
 * createAttachment then turns each NoteMediaTranslator into a local attachment, while getUuid and
 * getNoteType work from either source and prefer the JSON.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import android.content.Context;
import android.os.Build;

import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteTranslator {

    /**
     * Set only by the Note constructor; getJson reads it only while no JSON is cached.
     */
    private Note note;
    
    
    /**
     * Either the JSON passed in or the one getJson built; once set it is never rebuilt.
     */
    private JSONObject json;
    
    
    NoteTranslator(Note note) {
        this.note = note;
    }
    
    
    NoteTranslator(JSONObject json) {
        this.json = json;
    }
    
    
    JSONObject getJson(Context context) throws JSONException {
        if (this.json == null) {
            this.json = new JSONObject();
            // The UUID is always written, and getUuid and updateNote read it back with getString,
            // which throws on a missing key.
            this.json.put(JsonKey.UUID, this.note.getUuid());
            String noteTypeStr;
            // Media and transcript data are added only for image, audio and call-audio notes. Text
            // and video send just the common fields, and any other type is labeled as text.
            switch (this.note.getType()) {
            case IMAGE:
                this.putImageNoteMediaInJson(this.json);
                noteTypeStr = NoteType.IMAGE;
                break;
            case TEXT:
                noteTypeStr = NoteType.TEXT;
                break;
            case AUDIO:
                this.putAudioNoteMediaInJson(this.json, context);
                this.putTranscriptIntoJson(this.json, context);
                noteTypeStr = NoteType.AUDIO;
                break;
            case CALL_AUDIO:
                this.putAudioNoteMediaInJson(this.json, context);
                this.putTranscriptIntoJson(this.json, context);
                noteTypeStr = NoteType.CALL_AUDIO;
                break;
            case VIDEO:
                noteTypeStr = NoteType.VIDEO;
                break;
            default:
                noteTypeStr = NoteType.TEXT;
            }
            this.json.put(JsonKey.NOTE_TYPE, noteTypeStr);
            // A null title or content drops its key, since org.json's put removes a mapping for
            // null; updateNote treats a missing key the same as JSON null.
            this.json.put(JsonKey.START_TIME, this.note.getStartTime());
            this.json.put(JsonKey.DURATION, this.note.getDuration());
            this.json.put(JsonKey.TITLE, this.note.getTitle());
            this.json.put(JsonKey.CONTENT, this.note.getContent());
        }
        return this.json;
    }
    
    
    public String getUuid() throws JSONException {
        String uuid;
        // JSON takes priority over the note, so once getJson has run the UUID comes from the
        // cached object.
        if (this.json != null) {
            uuid = this.json.getString(NoteTranslator.JsonKey.UUID);
        } else if (this.note != null) {
            uuid = this.note.getUuid();
        } else {
            throw new IllegalStateException("no json or note");
        }
        return uuid;
    }
    
    
    public Note.Type getNoteType() throws JSONException {
        Note.Type noteType;
        if (this.json != null) {
            // Maps the wire string back to Note.Type. An unrecognised string throws JSONException
            // instead of defaulting, unlike getJson, which sends unknown types as text.
            final String typeStr = this.json.getString(NoteTranslator.JsonKey.NOTE_TYPE);
            if (NoteType.AUDIO.equals(typeStr)) {
                noteType = Note.Type.AUDIO;
            } else if (NoteType.CALL_AUDIO.equals(typeStr)) {
                noteType = Note.Type.CALL_AUDIO;
            } else if (NoteType.IMAGE.equals(typeStr)) {
                noteType = Note.Type.IMAGE;
            } else if (NoteType.VIDEO.equals(typeStr)) {
                noteType = Note.Type.VIDEO;
            } else if (NoteType.TEXT.equals(typeStr)) {
                noteType = Note.Type.TEXT;
            } else {
                throw new JSONException("Note type from server, '" + typeStr + "', is not supported.");
            }
        } else if (this.note != null) {
            noteType = note.getType();
        } else {
            throw new IllegalStateException("no json or note");
        }
        return noteType;
    }
    
    
    public void updateNote(Note nativeNote) throws JSONException {
        if (this.json != null) {
            // The server JSON must describe the same note: a UUID mismatch or missing JSON throws
            // IllegalStateException before anything is changed.
            if (nativeNote.getUuid().equals(this.json.getString(NoteTranslator.JsonKey.UUID))) {
                final Note.Type noteType = this.getNoteType();
                if (noteType != null) {
                    nativeNote.setType(noteType);
                }
                // Start time and duration keep their local values when the server omits them or
                // sends null.
                if (this.json.has(NoteTranslator.JsonKey.START_TIME) &&
                    !this.json.isNull(NoteTranslator.JsonKey.START_TIME)) {
                    nativeNote.setStartTime(this.json.getLong(NoteTranslator.JsonKey.START_TIME));
                }
                if (this.json.has(NoteTranslator.JsonKey.DURATION) &&
                    !this.json.isNull(NoteTranslator.JsonKey.DURATION)) {
                    nativeNote.setDuration(this.json.getInt(NoteTranslator.JsonKey.DURATION));
                }
                // Title and content are overwritten every time, so a missing or null value clears
                // the local one.
                if (this.json.isNull(NoteTranslator.JsonKey.TITLE)) {
                    nativeNote.setTitle(null);
                } else {
                    nativeNote.setTitle(this.json.getString(NoteTranslator.JsonKey.TITLE));
                }
                if (this.json.isNull(NoteTranslator.JsonKey.CONTENT)) {
                    nativeNote.setContent(null);
                } else {
                    nativeNote.setContent(this.json.getString(NoteTranslator.JsonKey.CONTENT));
                }
                // Both flags fall back to false when missing or null, so an earlier true is reset.
                if (this.json.isNull(NoteTranslator.JsonKey.IS_GAP)) {
                    nativeNote.setIsGap(false);
                } else {
                    nativeNote.setIsGap(this.json.getBoolean(NoteTranslator.JsonKey.IS_GAP));
                }
                if (this.json.isNull(NoteTranslator.JsonKey.IS_AUDIOLESS)) {
                    nativeNote.setIsAudioless(false);
                } else {
                    nativeNote.setIsAudioless(
                            this.json.getBoolean(NoteTranslator.JsonKey.IS_AUDIOLESS));
                }
            } else {
                throw new IllegalStateException("uuids don't match");
            }
        } else {
            throw new IllegalStateException("json is missing");
        }
    }
    
    
    public Attachment createAttachment(Note nativeNote, NoteMediaTranslator noteMediaTranslator, 
            Context context) throws JSONException {
        Attachment attachment;
        // The factory is chosen by the local note's type, not by the media entry's type or
        // purpose, and it is given the media UUID. Other note types yield null and no attachment
        // is made.
        switch (nativeNote.getType()) {
        case IMAGE:
            attachment = ((ImageNote) nativeNote).createMediaAttachment(context, 
                    noteMediaTranslator.getUuid());
            break;
        case AUDIO:
            attachment = ((AudioNote) nativeNote).createCompressedAudioAttachmentFromCloud(context,
                    noteMediaTranslator.getUuid());
            break;
        case CALL_AUDIO:
            attachment = ((CallAudioNote) nativeNote).createCompressedAudioAttachmentFromCloud(
                    context, noteMediaTranslator.getUuid());
            break;
        default:
            attachment = null;
        }
        return attachment;
    }
    
    
    public void updateTranscriptionData(Note nativeNote, Context context) throws JSONException {
        if (this.json != null) {
            // A response without note_transcript leaves the note untouched.
            if (this.json.has(NoteTranslator.JsonKey.NOTE_TRANSCRIPT)) {
                final JSONObject transcriptJson = this.json.getJSONObject(
                        NoteTranslator.JsonKey.NOTE_TRANSCRIPT);
                if (transcriptJson.has(NoteTranslator.JsonKey.REQUEST_TIME) && 
                        !transcriptJson.isNull(NoteTranslator.JsonKey.REQUEST_TIME)) {
                    // The request time is written through to the database only when it is present
                    // and not null.
                    nativeNote.setTranscriptRequestTimeUpdateDB(context, 
                            transcriptJson.getLong(NoteTranslator.JsonKey.REQUEST_TIME), false);
                }
                // If any local transcription attachment already exists, the server UUID is
                // ignored, even when it differs.
                if (nativeNote.getAttachments(context, "transcription").size() < 1) {
                    /*
                     * The backend has a transcription that isn't stored locally yet, so add an
                     * attachment with its UUID so that it can be downloaded later.
                     */
                    new Attachment(nativeNote.getId(), "transcription", 
                            transcriptJson.getString(NoteTranslator.JsonKey.UUID), 
                            Attachment.SyncState.HAS_CHANGES_ON_BACKEND).insert(context);
                }
            }
        } else {
            throw new IllegalStateException("no json");
        }
    }
    
    
    public List<NoteMediaTranslator> getNoteMedia() throws JSONException {
        final List<NoteMediaTranslator> noteMediaList = new LinkedList<NoteMediaTranslator>();
        if (this.json != null) {
            // A response without note_media gives an empty list rather than an error, and the list
            // keeps the array's order.
            if (this.json.has(NoteTranslator.JsonKey.NOTE_MEDIA)) {
                final JSONArray jsonArray = this.json.getJSONArray(NoteTranslator.JsonKey.NOTE_MEDIA);
                for (int i = 0; i < jsonArray.length(); i++) {
                    noteMediaList.add(new NoteMediaTranslator(jsonArray.getJSONObject(i)));
                }
            }
        } else {
            throw new IllegalStateException("no json");
        }
        return noteMediaList;
    }
    
    
    /**
     * Called for both audio and call-audio notes, casting to AudioNote. Without a compressed audio
     * attachment no media key is written at all.
     */
    private void putAudioNoteMediaInJson(JSONObject json, Context context) throws JSONException {
        AudioNote audioNote = (AudioNote) this.note;
        Attachment audioAttachment = audioNote.getCompressedAudioAttachment(context);
        if (audioAttachment != null) {
            JSONObject audioMediaJson = new JSONObject();
            // The single entry carries the attachment's position as its order, the content
            // purpose, the audio type string and the attachment UUID.
            audioMediaJson.put(NoteMediaTranslator.JsonKey.NOTE_MEDIA_ORDER, 
                    audioAttachment.getPosition());
            audioMediaJson.put(NoteMediaTranslator.JsonKey.PURPOSE, 
                    NoteMediaTranslator.MediumPurpose.CONTENT);
            audioMediaJson.put(NoteMediaTranslator.JsonKey.NOTE_MEDIA_TYPE, NoteType.AUDIO);
            audioMediaJson.put(NoteTranslator.JsonKey.UUID, audioAttachment.getUuid());
            final JSONArray array;
            // JSONArray's array constructor exists only from API 19 (KitKat); older devices build
            // the same one-element array with put.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                array = new JSONArray(new JSONObject[] { audioMediaJson });
            } else {
                array = new JSONArray();
                array.put(audioMediaJson);
            }
            json.put(NoteTranslator.JsonKey.NOTE_MEDIA_ATTRIBUTES, array);
        }
    }
    
    
    /**
     * Image media is always sent as a single entry at order 0 whose UUID is the note's own UUID,
     * not an attachment's.
     */
    private void putImageNoteMediaInJson(JSONObject json) throws JSONException {
        JSONObject audioMediaJson = new JSONObject();
        audioMediaJson.put(NoteMediaTranslator.JsonKey.NOTE_MEDIA_ORDER, 0);
        audioMediaJson.put(NoteMediaTranslator.JsonKey.PURPOSE, 
                NoteMediaTranslator.MediumPurpose.CONTENT);
        audioMediaJson.put(NoteMediaTranslator.JsonKey.NOTE_MEDIA_TYPE, NoteType.IMAGE);
        audioMediaJson.put(NoteTranslator.JsonKey.UUID, this.note.getUuid());
        final JSONArray array;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            array = new JSONArray(new JSONObject[] { audioMediaJson });
        } else {
            array = new JSONArray();
            array.put(audioMediaJson);
        }
        json.put(NoteTranslator.JsonKey.NOTE_MEDIA_ATTRIBUTES, array);
    }
    
    
    /**
     * There are three outcomes. With a transcription attachment, the first one's UUID is sent.
     * With none but a request time above zero, an entry is still sent. Otherwise no transcript key
     * is written, and every entry that is sent carries the request time.
     */
    private void putTranscriptIntoJson(JSONObject json, Context context) throws JSONException {
        List<Attachment> transcriptionAttachments = this.note.getAttachments(context, 
                "transcription");
        JSONObject transcriptJson = new JSONObject();
        transcriptJson.put(NoteTranslator.JsonKey.REQUEST_TIME, this.note.getTranscriptRequestTime());
        if (transcriptionAttachments.size() > 0) {
            // TODO: support multiple transcriptions?
            transcriptJson.put(NoteTranslator.JsonKey.UUID, 
                    transcriptionAttachments.get(0).getUuid());
            json.put(NoteTranslator.JsonKey.NOTE_TRANSCRIPT_ATTRIBUTES, transcriptJson);
        } else if (this.note.getTranscriptRequestTime() > 0) {
            // a transcription was requested but none exists yet, so send an empty UUID
            transcriptJson.put(NoteTranslator.JsonKey.UUID, ""); 
            json.put(NoteTranslator.JsonKey.NOTE_TRANSCRIPT_ATTRIBUTES, transcriptJson);
        }
    }
    
    
    /**
     * Outgoing notes use the attributes keys, while server JSON is read from note_media and
     * note_transcript; the remaining keys serve both directions.
     */
    interface JsonKey {

        public static final String NOTE_TYPE = "note_type";
        
        public static final String DURATION = "duration";
        
        public static final String START_TIME = "start_time";
     
        public static final String CONTENT = "content";
        
        public static final String TITLE = "title";
        
        public static final String UUID = "uuid";
        
        public static final String IS_GAP = "is_gap";
        
        public static final String IS_AUDIOLESS = "is_audioless";
        
        public static final String NOTE_MEDIA_ATTRIBUTES = "note_media_attributes";
        
        public static final String NOTE_TRANSCRIPT_ATTRIBUTES = "note_transcript_attributes";
        
        public static final String NOTE_TRANSCRIPT = "note_transcript";
        
        public static final String NOTE_MEDIA = "note_media";
        
        public static final String REQUEST_TIME = "request_time";
    }
    
    
    /**
     * Wire strings for note types, also reused as media type values in outgoing media entries.
     */
    interface NoteType {

        public static final String IMAGE = "image";
        
        public static final String AUDIO = "audio";
        
        public static final String CALL_AUDIO = "call_audio";
        
        public static final String TEXT = "text";
        
        public static final String VIDEO = "video";
    }
}
