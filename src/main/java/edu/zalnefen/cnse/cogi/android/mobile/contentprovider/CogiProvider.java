/*
 * Exposes the app's SQLite tables through Android's ContentProvider interface, turning URIs into
 * table operations or hand-built joined queries. A static UriMatcher maps each URI to an integer
 * code. Insert, delete, update and query switch on that code. They either delegate to a private
 * helper that reads ids from path segments and filters from query parameters, or fall back to
 * getSelection, which picks a table and folds a trailing row id into the selection. One static
 * SQLiteOpenHelper, created in onCreate, backs every call. Writes notify observers through the
 * ContentResolver, and query cursors register on the requested URI.
 */
package edu.zalnefen.cnse.cogi.android.mobile.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provider instances share the static matcher and database helper, so the state that matters lives
 * in static fields and in the database itself.
 */
public class CogiProvider extends ContentProvider {

    /**
     * Tag for this class's log output; some log calls repeat the same text as a literal instead of
     * using this constant.
     */
    public static final String LOG_TAG = "CogiProvider";
    /**
     * Built once in the static initializer and only read afterwards; match() returns one of the
     * UriCode values or UriMatcher.NO_MATCH.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Static so that every provider instance in the process reuses one helper and its one open
     * database; it is null until the first onCreate.
     */
    private static SQLiteOpenHelper dbHelper;

    /**
     * Match codes registered with the UriMatcher and compared in the switches below. Each value
     * must be distinct, because a duplicate would make two URI shapes indistinguishable to every
     * switch. The gaps and order between the numbers have no effect in this class.
     */
    private interface UriCode {
        final int RAW = 0;
        final int NOTEBOOK = 21;
        final int NOTEBOOK_ID = 22;
        final int SESSION_IN_NOTEBOOK = 23;
        final int NOTEBOOK_SESSIONS = 24;
        final int NOTEBOOK_CONTACTS = 25;

        final int SESSION = 31;
        final int SESSION_ID = 32;
        final int SESSION_EVENTS = 33;
        final int NOTE_IN_SESSION = 34;
        final int SESSION_NOTES = 35;
        final int SESSION_CONTACT_TAGS = 36;
        final int SESSION_TEXT_TAGS = 37;
        final int SESSION_CALLS = 38;
        final int SESSION_NOTEBOOK_IDS = 39;

        final int NOTE = 41;
        final int NOTE_ID = 42;

        final int ATTACHMENT = 51;
        final int ATTACHMENT_ID = 52;

        final int TAG = 61;
        final int TAG_ID = 62;

        final int TEXT = 71;

        final int CALL = 80;
        final int CALL_ID = 81;
        final int CALL_FOR_NOTE = 82;
        final int NOTES_IN_CALL = 83;
        final int NOTES_IN_CALL_RAW = 84;

        final int USER_FREQUENT_CALLS = 94;

        final int AUDIO_NOTE_CONVERSATIONS = 91;
        final int AUDIO_NOTE_CONVERSATIONS_ID = 92;
        final int AUDIO_NOTE_CHUNK = 95;
        final int AUDIO_NOTE_CHUNK_ID = 96;

        final int UPDATE_ORPHANS = 700;
        final int REMOVE_OWNERSHIP = 701;

        final int NOTIFICATIONS = 800;
        final int NOTIFICATION_ID = 801;

        final int UNPUSHED_IMAGE_NOTES = 101;
        final int UNPULLED_IMAGE_NOTES = 106;

        final int UNSYNCD_AUDIO_NOTES = 102;
        final int UNPUSHED_TRANSCRIPTS = 103;
        final int UNPULLED_TRANSCRIPTS = 105;
        final int UNSYNCD_WAVEFORMS = 104;

        final int MEDIA_CHUNK = 200;
        final int MEDIA_CHUNK_ID = 201;

        final int RESET_SYNC_IMAGE_NOTES = 501;
        final int RESET_SYNC_AUDIO_NOTES = 502;
        final int RESET_SYNC_TRANSCRIPTS = 503;
        final int RESET_SYNC_WAVEFORMS = 504;

        final int SESSION_SHARES = 600;

        final int ACQUISITION_SOURCES = 110;
        final int ACQUISITION_SOURCE_ID = 111;
    }

    static {
        // With NO_MATCH as the root code, match() returns -1 for unregistered URIs. Insert then
        // throws, and delete, update and query fall through to getSelection, which throws
        // IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The raw path only has meaning for query, which runs the selection string itself as SQL.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "raw",
                UriCode.RAW);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", CogiContract.NOTEBOOK.path,
                UriCode.NOTEBOOK);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", CogiContract.NOTEBOOK.idPath,
                UriCode.NOTEBOOK_ID);
        // "#" matches a single all-digit segment, so for notebook/5/sessions the helper reads the
        // id 5 from the second-to-last segment.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "notebook/#/sessions",
                UriCode.NOTEBOOK_SESSIONS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "notebook/#/taggedContacts",
                UriCode.NOTEBOOK_CONTACTS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "session",
                UriCode.SESSION);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "session/#",
                UriCode.SESSION_ID);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "session/#/events",
                UriCode.SESSION_EVENTS);
        // Event paths are nested one level deeper, so the session id is third from the end:
        // session/8/events/textTags gives the segments session, 8, events, textTags.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "session/#/events/contactTags",
                UriCode.SESSION_CONTACT_TAGS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "session/#/events/textTags",
                UriCode.SESSION_TEXT_TAGS);
        // session/#/notes serves two purposes: insert uses it to create a note together with its
        // session link, and query uses it to read notes filtered by type parameters.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "session/#/notes",
                UriCode.SESSION_NOTES);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "session/#/calls",
                UriCode.SESSION_CALLS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "session/#/notebookIds",
                UriCode.SESSION_NOTEBOOK_IDS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note",
                UriCode.NOTE);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/#",
                UriCode.NOTE_ID);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", CogiContract.ATTACHMENT.path,
                UriCode.ATTACHMENT);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", CogiContract.ATTACHMENT.idPath,
                UriCode.ATTACHMENT_ID);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", CogiContract.SESSION_IN_NOTEBOOK.path,
                UriCode.SESSION_IN_NOTEBOOK);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", CogiContract.NOTE_IN_SESSION.path,
                UriCode.NOTE_IN_SESSION);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "tag",
                UriCode.TAG);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "tag/#",
                UriCode.TAG_ID);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", CogiContract.TEXT.path,
                UriCode.TEXT);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "call",
                UriCode.CALL);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "call/#",
                UriCode.CALL_ID);
        // Calls and notes can be reached from either side: note/#/calls reads the calls of a note,
        // and call/#/notes reads, links, unlinks or updates the notes of a call.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/#/calls",
                UriCode.CALL_FOR_NOTE);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "call/#/notes",
                UriCode.NOTES_IN_CALL);
        // Without an id, this path reaches the link table directly through getSelection, for
        // generic queries, deletes and updates across all calls.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "call/notes",
                UriCode.NOTES_IN_CALL_RAW);

        // These two are command URIs used only by update; their ContentValues carry a creator name
        // rather than column values.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi","updateorphans",
                UriCode.UPDATE_ORPHANS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "removeownership",
                UriCode.REMOVE_OWNERSHIP);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "user/frequentPhoneNumber",
                UriCode.USER_FREQUENT_CALLS);

        // The chunk paths nest under a conversation id, but only insert uses the path; a query on
        // the chunk path reads the whole chunk table, filtered only by the caller's selection.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "audio_note_conversation",
                UriCode.AUDIO_NOTE_CONVERSATIONS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "audio_note_conversation/#",
                UriCode.AUDIO_NOTE_CONVERSATIONS_ID);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "audio_note_conversation/#/chunk",
                UriCode.AUDIO_NOTE_CHUNK);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "audio_note_conversation/#/chunk/#",
                UriCode.AUDIO_NOTE_CHUNK_ID);

        // These literal segments do not clash with note/#, because "#" accepts digits only, so
        // note/unpushedimage never matches NOTE_ID.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/unpushedimage",
                UriCode.UNPUSHED_IMAGE_NOTES);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/unpulledimage",
                UriCode.UNPULLED_IMAGE_NOTES);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/unsyncaudio",
                UriCode.UNSYNCD_AUDIO_NOTES);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/unpushedtranscripts",
                UriCode.UNPUSHED_TRANSCRIPTS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/unpulledtranscripts",
                UriCode.UNPULLED_TRANSCRIPTS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/unsyncwaveform",
                UriCode.UNSYNCD_WAVEFORMS);

        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "mediaChunk",
                UriCode.MEDIA_CHUNK);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "mediaChunk/#",
                UriCode.MEDIA_CHUNK_ID);

        // Reset-sync paths are read-only queries over all accounts, unlike the unpushed and
        // unpulled paths, which need an account query parameter.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/resetsyncaudio",
                UriCode.RESET_SYNC_AUDIO_NOTES);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/resetsyncimage",
                UriCode.RESET_SYNC_IMAGE_NOTES);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/resetsynctranscript",
                UriCode.RESET_SYNC_TRANSCRIPTS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "note/resetsyncwaveform",
                UriCode.RESET_SYNC_WAVEFORMS);

        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "session-share",
                UriCode.SESSION_SHARES);

        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "acquisition-sources",
                UriCode.ACQUISITION_SOURCES);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "acquisition-sources/#",
                UriCode.ACQUISITION_SOURCE_ID);

        // Notifications are served through getSelection like the other generic tables; in
        // addition, update notifies the collection URI when a single notification changes.
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "notifications",
                UriCode.NOTIFICATIONS);
        uriMatcher.addURI("edu.zalnefen.cnse.android.cogi", "notifications/#",
                UriCode.NOTIFICATION_ID);
    }

    @Override
    public boolean onCreate() {
        // The helper outlives any one provider instance, so it is built only once, and from the
        // application context rather than the provider's own context.
        if (dbHelper == null) {
            // The last argument is the schema version given to SQLiteOpenHelper; raising it makes
            // the helper run its upgrade callback the next time the database is opened.
            dbHelper = new CogiDbHelper(getContext().getApplicationContext(),
                    "cogi", null, 36);
        }
        // Returning true reports a successful start; the database itself is opened lazily by the
        // first getWritableDatabase or getReadableDatabase call.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared, so resolvers get null for every URI.
        return null;
    }

    /**
     * Routes an insert by match code. Simple tables get db.insert plus a row URI built on the
     * contract's base URI. Session notes, tags, texts, calls and call links go through helpers
     * that add side rows or deduplicate. Unknown codes throw before anything is written.
     * SQLiteDatabase.insert returns -1 on failure, and that -1 then ends the returned URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri result = null;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;

        switch (uriMatcher.match(uri)) {
            case UriCode.NOTEBOOK:
                id = db.insert(CogiContract.NOTEBOOK.tableName, "", contentValues);
                result = ContentUris.withAppendedId(CogiContract.NOTEBOOK.uri, id);
                break;
            case UriCode.SESSION_IN_NOTEBOOK:
                id = db.insert(CogiContract.SESSION_IN_NOTEBOOK.tableName, "", contentValues);
                result = ContentUris.withAppendedId(CogiContract.SESSION_IN_NOTEBOOK.uri, id);
                break;
            case UriCode.ATTACHMENT:
                id = db.insert(CogiContract.ATTACHMENT.tableName, "", contentValues);
                result = ContentUris.withAppendedId(CogiContract.ATTACHMENT.uri, id);
                break;
            case UriCode.SESSION:
                id = db.insert("session", "", contentValues);
                result = ContentUris.withAppendedId(CogiContract.Session.URI, id);
                break;
            // The session id comes from the path, so insertNote writes both the note row and its
            // note_in_session link.
            case UriCode.SESSION_NOTES:
                result = insertNote(db, uri, contentValues);
                break;
            case UriCode.NOTE_IN_SESSION:
                id = db.insert(CogiContract.NOTE_IN_SESSION.tableName, "", contentValues);
                result = ContentUris.withAppendedId(CogiContract.NOTE_IN_SESSION.uri, id);
                break;
            // Inserting a tag also stamps the owning session's lastActivity.
            case UriCode.TAG:
                result = insertTag(db, contentValues);
                break;
            // Text rows are deduplicated by content, so this may return the URI of an existing row
            // rather than a new one.
            case UriCode.TEXT:
                result = insertText(db, contentValues);
                break;
            // The call may already exist, in which case the existing row is updated and its URI
            // returned.
            case UriCode.CALL:
                result = insertOrUpdateCall(db, contentValues);
                break;
            case UriCode.NOTES_IN_CALL:
                result = linkNoteToCall(db, uri, contentValues);
                break;
            case UriCode.AUDIO_NOTE_CONVERSATIONS:
                id = db.insert("audio_note_conversation", "", contentValues);
                result = ContentUris.withAppendedId(CogiContract.AudioNoteConversation.URI, id);
                break;
            // The chunk URI is built from the incoming URI: an insert on
            // audio_note_conversation/5/chunk that creates row 9 returns
            // audio_note_conversation/5/chunk/9.
            case UriCode.AUDIO_NOTE_CHUNK:
            case UriCode.AUDIO_NOTE_CHUNK_ID:
                id = db.insert("audio_note_conv_chunk", "", contentValues);
                result = ContentUris.withAppendedId(uri, id);
                break;
            case UriCode.MEDIA_CHUNK:
                id = db.insert("media_chunk", "", contentValues);
                result = ContentUris.withAppendedId(CogiContract.MediaChunk.URI, id);
                break;
            case UriCode.SESSION_SHARES:
                id = db.insert("session_share", "", contentValues);
                result = ContentUris.withAppendedId(CogiContract.SessionShare.URI, id);
                break;
            case UriCode.ACQUISITION_SOURCES:
                id = db.insert("acquisition_source", null, contentValues);
                result = ContentUris.withAppendedId(CogiContract.AcquisitionSources.URI, id);
                break;
            case UriCode.NOTIFICATIONS:
                id = db.insert("notification", null, contentValues);
                result = ContentUris.withAppendedId(CogiContract.Notification.URI, id);
                getContext().getContentResolver().notifyChange(result, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers of the returned row URI learn of the insert; helpers that touch sessions also
        // send their own notification for the session.
        getContext().getContentResolver().notifyChange(result, null);

        return result;
    }

    /**
     * Deletes either scoped link rows for call/#/notes or, for every other shape, rows of the
     * table chosen by getSelection. Codes that getSelection does not handle make delete throw.
     * Returns the number of rows deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result;
        String[] parts;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The link table needs the call id from the path added to the selection, which
        // getSelection cannot do for this shape.
        if (uriMatcher.match(uri) == UriCode.NOTES_IN_CALL) {
            result = unlinkNoteFromCall(db, uri, selection, selectionArgs);
        } else {
            parts = getSelection(uri, selection);
            // If getSelection returns a null selection there is no WHERE clause, and
            // SQLiteDatabase deletes every row of the table.
            result = db.delete(parts[0], parts[1], selectionArgs);
        }

        // Observers are told about the URI as given, not about each deleted row.
        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    /**
     * Routes an update by match code. Several codes go to helpers with their own id handling.
     * ATTACHMENT notifies the attached note rather than the attachment URI. The default branch
     * updates the table that getSelection picks and notifies the given URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result;
        String[] parts;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The code is kept in a variable because the notification check after the switch needs it
        // too.
        int match = uriMatcher.match(uri);

        switch (match) {
            case UriCode.NOTES_IN_CALL:
                result = updateNotesInCall(db, uri, values, selection, selectionArgs);
                break;
            case UriCode.UPDATE_ORPHANS:
                // values must hold "newcreator"; the returned count covers only the sessions
                // reassigned, not the notebook links moved.
                result = updateOrphanedSessions(db, values.getAsString("newcreator"));
                break;
            case UriCode.REMOVE_OWNERSHIP:
                // values must hold "oldcreator", the creator whose sessions and notebook links are
                // handed to the unowned notebook.
                result = removeOwnership(db, values.getAsString("oldcreator"));
                break;
            case UriCode.SESSION_ID:
                // The helper limits the update to the id in the path and sends its own
                // notification, so this branch notifies nothing more.
                result = updateSession(db, uri, values, selection, selectionArgs);
                break;
            case UriCode.ATTACHMENT:
                parts = getSelection(uri, selection);
                result = db.update(parts[0], values, parts[1], selectionArgs);
                // Observers of the note are notified, not observers of the attachment, and only
                // when the values name a noteId; an attachment update without noteId notifies
                // nobody.
                if (values.containsKey("noteId")) {
                    // noteId must be stored in values as an Integer, because this cast fails for a
                    // Long or String entry.
                    Integer noteId = (Integer) values.get("noteId");
                    if (noteId != null) {
                        Uri noteUri = ContentUris.withAppendedId(CogiContract.Note.URI, noteId);
                        getContext().getContentResolver().notifyChange(noteUri, null);
                    }
                }
                break;
            default:
                parts = getSelection(uri, selection);
                result = db.update(parts[0], values, parts[1], selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }

        // Updating a single notification also signals the notifications collection URI, so
        // observers of the whole list see the change as well as the row URI that the default
        // branch notified.
        if (match == UriCode.NOTIFICATION_ID) {
            getContext().getContentResolver().notifyChange(CogiContract.Notification.URI, null);
        }

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor result;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] parts;

        int match = uriMatcher.match(uri);

        switch (match) {
            // The custom helpers ignore projection, and most also ignore selection, selectionArgs
            // and sortOrder; only the notes-in-call, audio conversation and chunk helpers take the
            // caller's selection and order.
            case UriCode.NOTEBOOK_SESSIONS:
                result = getSessionsForNotebook(db, uri);
                break;
            case UriCode.SESSION_EVENTS:
                result = getEventsForSessionCursor(db, uri);
                break;
            case UriCode.NOTEBOOK_CONTACTS:
                result = getContactsForNotebook(db, uri);
                break;
            case UriCode.SESSION_CALLS:
                result = getCallsForSessionCursor(db, uri);
                break;
            case UriCode.SESSION_NOTES:
                result = getNotesForSessionCursor(db, uri);
                break;
            case UriCode.SESSION_NOTEBOOK_IDS:
                result = getNotebookIdsForSession(db, uri);
                break;
            case UriCode.CALL_FOR_NOTE:
                result = getCallsForNote(db, uri);
                break;
            case UriCode.USER_FREQUENT_CALLS:
                result = getUserFrequentCalls(db, uri);
                break;
            case UriCode.SESSION_CONTACT_TAGS:
                result = getContactTagsForSession(db, uri);
                break;
            case UriCode.SESSION_TEXT_TAGS:
                result = getTextTagsForSession(db, uri);
                break;
            case UriCode.NOTES_IN_CALL:
                result = getNotesForCall(db, uri, selection, selectionArgs, sortOrder);
                break;
            case UriCode.AUDIO_NOTE_CONVERSATIONS:
                result = getAudioNoteConversations(db, uri, selection, selectionArgs, sortOrder);
                break;
            case UriCode.AUDIO_NOTE_CHUNK:
                result = getAudioNoteConversationChunks(db, selection, selectionArgs, sortOrder);
                break;
            // For the raw path, the selection is the whole SQL statement and selectionArgs are its
            // bound parameters; projection and sortOrder are ignored.
            case UriCode.RAW:
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Raw query: " + selection + ", " + Arrays.toString(selectionArgs));
                }
                result = db.rawQuery(selection, selectionArgs);
                break;
            case UriCode.UNPUSHED_IMAGE_NOTES:
                result = getUnpushedImageNotes(db, uri);
                break;
            case UriCode.UNPULLED_IMAGE_NOTES:
                result = getUnpulledImageNotes(db, uri);
                break;
            case UriCode.UNSYNCD_AUDIO_NOTES:
                result = getUnsyncdAudioNotes(db, uri);
                break;
            // Transcripts and waveforms share one helper; the string names the attachment kind,
            // which the contract query binds as its first parameter.
            case UriCode.UNPUSHED_TRANSCRIPTS:
                result = getUnpushedAttachments(db, uri, "transcription");
                break;
            case UriCode.UNSYNCD_WAVEFORMS:
                result = getUnpushedAttachments(db, uri, "waveform_vector");
                break;
            case UriCode.UNPULLED_TRANSCRIPTS:
                result = getUnpulledAttachments(db, uri, "transcription");
                break;
            case UriCode.RESET_SYNC_IMAGE_NOTES:
                result = getResetSyncImageNotes(db);
                break;
            case UriCode.RESET_SYNC_AUDIO_NOTES:
                result = getResetSyncAudioNotes(db);
                break;
            case UriCode.RESET_SYNC_TRANSCRIPTS:
                result = getResetSyncAttachments(db, "transcription");
                break;
            case UriCode.RESET_SYNC_WAVEFORMS:
                result = getResetSyncAttachments(db, "waveform_vector");
                break;
            // Generic tables take the caller's projection, selection arguments and order
            // unchanged, with any row id from the path added to the selection.
            default:
                parts = getSelection(uri, selection);
                result = db.query(parts[0], projection, parts[1], selectionArgs, null, null, sortOrder);
                break;
        }

        // Registering the requested URI means a later notifyChange on that URI marks this cursor
        // as changed.
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;
    }

    /**
     * Hands one creator's data over to the unowned notebook. It finds the first notebook whose
     * creator is null or empty, creating one titled from the default_notebook_title string if none
     * exists. It then moves the session links of the creator's notebook into it and blanks the
     * creator on that creator's sessions. Returns the number of session rows updated.
     */
    private int removeOwnership(SQLiteDatabase db, String oldCreator) {
        int count = 0;

        Cursor c = db.query("notebook", new String[]{"_id"},
                "creator IS NULL OR creator=?",
                new String[]{""}, null, null, null, null);
        int notebookId;
        try {
            // Only the first matching row is used if several unowned notebooks exist.
            if (c.getCount() > 0) {
                c.moveToFirst();
                notebookId = c.getInt(0);
            } else {
                ContentValues values = new ContentValues();
                values.put("creator", "");
                values.put("title",
                        getContext().getResources().getString(R.string.default_notebook_title));
                // The new row id is narrowed to int, the type this method uses for notebook ids
                // throughout.
                notebookId = (int)db.insert("notebook", null, values);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Only the first notebook owned by oldCreator has its links moved; that notebook row stays
        // in place and is still owned by that creator.
        c = db.query("notebook", new String[]{"_id"},
                "creator=?", new String[]{oldCreator},
                null, null, null, null);
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                int former = c.getInt(0);
                ContentValues values = new ContentValues();
                values.put("notebookId", notebookId);
                // Every session_in_notebook row that points at the former notebook is repointed:
                // with former 4 and target 1, all rows with notebookId 4 become notebookId 1.
                db.update("session_in_notebook", values, "notebookId=?", new String[]{Integer.toString(former)});
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // An empty creator is what updateOrphanedSessions treats as orphaned, so a later call to
        // it hands these sessions to the next owner.
        ContentValues v = new ContentValues();
        v.put("creator", "");
        // count is never incremented, so the result is simply the number of session rows whose
        // creator was cleared.
        return count + db.update("session", v, "creator=?",
                new String[]{oldCreator});
    }

    /**
     * Claims orphaned data for newOwner. Sessions whose creator is null or empty take newOwner as
     * creator. Then the session links of every unowned notebook move into the first notebook whose
     * creator matches newOwner case-insensitively. newOwner must not be null, because it is
     * lower-cased.
     */
    private int updateOrphanedSessions(SQLiteDatabase db, String newOwner) {
        int count = 0;
        ContentValues values = new ContentValues();
        values.put("creator", newOwner);

        // The returned count is this session update alone; moved notebook links are only logged.
        count += db.update("session", values, "creator IS NULL OR creator=?",
                new String[]{""});

        Cursor c = null, d = null;
        try {
            c = db.query("notebook", new String[]{"_id"},
                    "lower(creator)=?", new String[]{newOwner.toLowerCase()}, null, null, null);
            int notebookId;
            // If newOwner has no notebook, the sessions are still reassigned, but their notebook
            // links stay on the unowned notebooks.
            if (c.moveToFirst()) {
                notebookId = c.getInt(0);
            } else {
                return count;
            }
            values = new ContentValues();
            values.put("notebookId", notebookId);

            d = db.query("notebook", new String[]{"_id"},
                    "creator IS NULL OR creator=?", new String[]{""}, null, null, null);
            // Unlike removeOwnership, this drains every unowned notebook, not only the first; the
            // emptied notebook rows themselves remain.
            while (d.moveToNext()) {
                int nbId = d.getInt(0);
                int c2 = db.update("session_in_notebook", values, "notebookId=?",
                        new String[]{Integer.toString(nbId)});
                if (Log.isLoggable("CogiProvider", Log.DEBUG)) {
                    Log.e("CogiProvider", "Moved " + c2 + " sessions from " + nbId + " to " + notebookId);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (d != null) {
                d.close();
            }
        }

        return count;
    }

    /**
     * Inserts a tag row and marks its session as active now. values must contain sessionId:
     * getAsLong returns null for a missing key, and unboxing that null throws. The session's
     * lastActivity is set to the current time and the session URI is notified, in addition to the
     * notification that insert sends.
     */
    private Uri insertTag(SQLiteDatabase db, ContentValues values) {
        long id = db.insert("tag", "", values);
        // values is reassigned just below, so sessionId has to be read before that.
        long sessionId = values.getAsLong("sessionId");
        values = new ContentValues();
        values.put("lastActivity", System.currentTimeMillis());
        db.update("session", values, "_id=?", new String[]{Long.toString(sessionId)});
        getContext().getContentResolver().notifyChange(
                ContentUris.withAppendedId(CogiContract.Session.URI, sessionId), null);

        // The returned URI is built on the text base URI with the new tag row id.
        return ContentUris.withAppendedId(CogiContract.TEXT.uri, id);
    }

    /**
     * Creates a note for the session named in a session/#/notes path. It inserts the note row,
     * links it to the session through note_in_session, bumps the session's lastActivity and
     * notifies the session URI. Returns the note URI.
     */
    private Uri insertNote(SQLiteDatabase db, Uri uri, ContentValues values) {
        List<String> pathParts = uri.getPathSegments();
        // session/12/notes has three segments; a shorter path cannot carry a session id, so the
        // call is rejected before any write.
        if (pathParts.size() <= 2) {
            throw new IllegalArgumentException("CogiProvider.insertNote called with uri, "
                    + uri.toString() + ", but the uri must be in the format session/#/notes");
        }
        // Dropping _id lets SQLite assign the row id, so a client-supplied id cannot clash with an
        // existing note.
        if (values.containsKey("_id")) {
            values.remove("_id");
        }
        long noteId = db.insert("note", null, values);
        // The link and activity update are written only when the insert succeeds; on failure
        // insert returns -1, nothing is linked and the note URI ends in -1.
        if (noteId > 0) {
            // For session/12/notes, the second-to-last segment gives session id 12.
            int sessionId = Integer.parseInt(pathParts.get(pathParts.size() - 2));
            values = new ContentValues();
            values.put("noteId", noteId);
            values.put("sessionId", sessionId);
            db.insert(CogiContract.NOTE_IN_SESSION.tableName, null, values);
            ContentValues v = new ContentValues();
            v.put("lastActivity", System.currentTimeMillis());
            // Setting lastActivity and notifying the session URI lets observers of the session
            // refresh after the new note.
            db.update("session", v, "_id=?", new String[]{Integer.toString(sessionId)});
            getContext().getContentResolver().notifyChange(
                    ContentUris.withAppendedId(CogiContract.Session.URI, sessionId), null);
        } else {
            Log.w("CogiProvider", "Failed to insert note.");
        }

        return ContentUris.withAppendedId(CogiContract.Note.URI, noteId);
    }

    /**
     * Looks for a text row with exactly the same text and returns its URI if one exists; otherwise
     * it inserts. Two inserts of the same string therefore give one row and the same URI. When a
     * row is found, values are not written, so its other columns stay as they were.
     */
    private Uri insertText(SQLiteDatabase db, ContentValues values) {
        Cursor c = null;
        Uri uri;
        try {
            c = db.query("text", new String[]{"_id"}, "text=?",
                    new String[]{values.getAsString("text")}, null, null, null);
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Text with content, '" + values.getAsString("text")
                            + "' already exists with ID, " + id);
                }
                uri = ContentUris.withAppendedId(CogiContract.TEXT.uri, id);
            } else {
                long id = db.insert(CogiContract.TEXT.tableName, "", values);
                uri = ContentUris.withAppendedId(CogiContract.TEXT.uri, id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return uri;
    }

    /**
     * Inserts a call into the database.  If a call with the same call server session ID
     * already exists, or a valid ID is given, that row is updated with values instead.
     * @param db The database handler to use.
     * @param values The values to place in the database.
     * @return The Uri of the inserted or updated row.
     */
    private Uri insertOrUpdateCall(SQLiteDatabase db, ContentValues values) {
        // -1 marks that no id was supplied; a zero or negative id is treated the same way.
        long callId = -1;
        if (values.containsKey("_id")) {
            callId = values.getAsLong("_id");
        }
        // A valid callId needs to have been specified, or if it was not, then we need
        // to check the callServerSessionId field to see if it matches any call.
        // If callId <= 0 and, no, it does not match a call, then we do an insertion.
        Cursor c = null;
        if (callId <= 0 && values.containsKey("callServerSessionId")
                && values.getAsString("callServerSessionId") != null) {
            // This is a new call, but we need to check the callServerSessionId
            try {
                c = db.query("call", new String[]{"_id"},
                        "callServerSessionId=?",
                        new String[]{values.getAsString("callServerSessionId")},
                        null, null, null);
                if (c != null) {
                    // Check to see if the callServerSessionId matches an existing call:
                    if (c.moveToFirst()) {
                        callId = c.getLong(0);
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Call with call server session id, '"
                                    + values.getAsString("callServerSessionId")
                                    + "' already exists with ID, " + callId);
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // _id is stripped for both branches: the update must not rewrite the primary key, and the
        // insert must get a fresh row id.
        if (values.containsKey("_id")) {
            values.remove("_id");
        }
        Uri resultUri = null;
        if (callId > 0) {
            // A valid callId was passed in or found, so just update the associated row:
            resultUri = ContentUris.withAppendedId(CogiContract.Call.URI, callId);
            // This goes through the public update with a call/# URI, which falls to the default
            // branch: getSelection builds "_id = N" and that row URI is notified. A positive _id
            // that matches no row updates nothing and inserts nothing.
            update(resultUri, values, null, null);
        } else {
            // This is a new call, so insert a new row:
            long id = db.insert("call", "", values);
            resultUri = ContentUris.withAppendedId(CogiContract.Call.URI, id);
        }

        return resultUri;
    }

    /**
     * For call/#/notes, adds a note_in_call row that joins the call id from the path to the noteId
     * in values, unless that pair already exists. The caller's values gain a callId entry. Returns
     * the call URI either way, or null with a warning when noteId is missing or the path is too
     * short.
     */
    private Uri linkNoteToCall(SQLiteDatabase db, Uri uri, ContentValues values) {
        List<String> pathParts = uri.getPathSegments();
        if (values.containsKey("noteId")) {
            if (pathParts.size() > 2) {
                // In call/7/notes, the call id 7 is segment 1.
                String callId = pathParts.get(1);
                Cursor c = db.query("note_in_call", new String[]{"noteId"},
                        "callId=? AND noteId=?",
                        new String[]{callId, values.getAsString("noteId")},
                        null, null, null);
                try {
                    // An existing pair is left alone, so repeated links do not create duplicate
                    // rows.
                    if (c.getCount() > 0) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Note " + values.getAsString("noteId")
                                    + " already linked to call " + callId);
                        }
                    } else {
                        values.put("callId", callId);
                        if (db.insert("note_in_call", null, values) < 0) {
                            Log.w(LOG_TAG, "Failed to insert link between call " + callId
                                    + " and note, " + values.getAsString("noteId"));
                        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Linked note " + values.getAsString("noteId")
                                    + " to call " + callId);
                        }
                    }
                    // The call URI is returned whether the link was new, already present or failed
                    // to insert.
                    return ContentUris.withAppendedId(CogiContract.Call.URI, Long.parseLong(callId));
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } else {
                Log.w(LOG_TAG, "Uri, '" + uri + "', was passed to linkNoteToCall, "
                        + "but it should be in the format, 'call/#/notes'.");
            }
        } else {
            Log.w(LOG_TAG, "values passed to linkNoteToCall must have key noteId");
        }

        return null;
    }

    /**
     * Deletes the note_in_call rows of the call in the path, narrowed by the caller's selection.
     * The call id is put in front of selectionArgs: selection "noteId=?" with args ["4"] on
     * call/7/notes becomes "callId=? AND noteId=?" with ["7", "4"]. Returns 0 with a warning for
     * short paths.
     */
    private int unlinkNoteFromCall(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        List<String> parts = uri.getPathSegments();
        int count = 0;
        if (parts.size() > 2) {
            String[] args;
            if (selectionArgs != null) {
                args = new String[selectionArgs.length + 1];
                // Copying from index 1 leaves slot 0 for the call id, which matches the
                // placeholder that comes first in the built clause.
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            } else {
                args = new String[1];
            }
            args[0] = parts.get(1);
            count += db.delete("note_in_call", TextUtils.isEmpty(selection)
                    ? "callId=?" : "callId=? AND " + selection, args);
        } else {
            Log.w(LOG_TAG, "Uri, '" + uri + "' used in unlinkNotFromCall doesn't match "
                    + "the required form, 'call/#/notes'.");
        }
        return count;
    }

    /**
     * Builds a session's event list by stacking three cursors in a MergeCursor: notes, then text
     * tags, then contact tags. Each part is ordered on its own, so the merged rows are grouped by
     * kind rather than interleaved by time. A non-empty search query parameter filters notes and
     * text tags but never contact tags. Returns null for paths shorter than three segments.
     */
    private Cursor getEventsForSessionCursor(SQLiteDatabase db, Uri uri) {
        List<String> pathParts = uri.getPathSegments();
        if (pathParts.size() > 2) {
            String sessionId = pathParts.get(pathParts.size() - 2);
            final String searchTerm = uri.getQueryParameter("search");
            Cursor[] parts;
            if (searchTerm != null && searchTerm.length() > 0) {
                StringBuilder queryBuilder = new StringBuilder();
                ArrayList<String> args = new ArrayList<>();
                queryBuilder.append(CogiContract.Session.TextTags.QUERY_SEARCH_FIRST_HALF);
                args.add(sessionId);
                // Text tags match any space-separated word: "red car" binds "%red%" and "%car%"
                // joined by OR. Two spaces in a row produce an empty word, whose pattern matches
                // every text tag.
                String[] terms = searchTerm.split(" ");
                queryBuilder.append("text LIKE ? ");
                args.add("%" + terms[0] + "%");
                for (int i = 1; i < terms.length; ++i) {
                    queryBuilder.append("OR ");
                    queryBuilder.append("text LIKE ? ");
                    args.add("%" + terms[i] + "%");
                }
                // For the statement to parse, the first-half constant has to leave a parenthesis
                // open, which this closes.
                queryBuilder.append(") ORDER BY time ASC");

                // Notes must contain the whole search string in title or content, not individual
                // words; the session id fills the base query's placeholder first.
                String noteQuery = CogiContract.Session.Notes.QUERY_SELECT_BASE
                        + " AND (title LIKE ? OR content LIKE ?)"
                        + " ORDER BY startTime ASC";
                Cursor noteCursor = db.rawQuery(noteQuery, new String[]{sessionId, "%" + searchTerm + "%", "%" + searchTerm + "%"});

                Cursor textMatchCursor = db.rawQuery(queryBuilder.toString(), args.toArray(new String[0]));

                // The order of this array is the order in which rows appear in the merged cursor.
                parts = new Cursor[]{
                        noteCursor,
                        textMatchCursor,
                        db.rawQuery(CogiContract.Session.ContactTags.QUERY, new String[]{sessionId})
                };
            } else {
                parts = new Cursor[]{
                        db.rawQuery(CogiContract.Session.Notes.QUERY_SELECT_BASE + " ORDER BY startTime ASC",
                                new String[]{sessionId}),
                        db.rawQuery(CogiContract.Session.TextTags.QUERY, new String[]{sessionId}),
                        db.rawQuery(CogiContract.Session.ContactTags.QUERY, new String[]{sessionId})
                };
            }

            return new MergeCursor(parts);
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "URI, '" + uri + "' should have a path in the format "
                        + "'session/#/events', but it has few segments.");
            }
        }

        return null;
    }

    /**
     * Returns every column of the session's calls, ordered by deviceTime ascending; the session id
     * is the second-to-last segment of session/#/calls.
     */
    private Cursor getCallsForSessionCursor(SQLiteDatabase db, Uri uri) {
        List<String> parts = uri.getPathSegments();
        if (parts.size() > 2) {
            String sessionId = parts.get(parts.size() - 2);
            return db.query("call", null,
                    "sessionId=?", new String[]{sessionId},
                    null, null, "deviceTime");
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "URI, '" + uri + "' should have a path in the format "
                        + "'session/#/calls', but it has few segments.");
            }
            return null;
        }
    }

    /**
     * Reads the notes of session/#/notes, optionally limited to the note types named by repeated
     * type query parameters. For ?type=a&type=b the base query gains " AND (note.type=? OR
     * note.type=? )" with args [id, a, b]. Results are ordered by startTime ascending.
     */
    private Cursor getNotesForSessionCursor(SQLiteDatabase db, Uri uri) {
        List<String> parts = uri.getPathSegments();
        if (parts.size() > 2) {
            ArrayList<String> searchArgs = new ArrayList<>();
            String query = CogiContract.Session.Notes.QUERY_SELECT_BASE;
            searchArgs.add(parts.get(parts.size() - 2));

            List<String> types = uri.getQueryParameters("type");
            if (types != null && types.size() > 0) {
                query += " AND (";
                query += "note.type=?";
                searchArgs.add(types.get(0));
                for (int i = 1; i < types.size(); ++i) {
                    query += " OR ";
                    query += "note.type=?";
                    searchArgs.add(types.get(i));
                }
                query += " )";
            }
            query += " ORDER BY startTime ASC";
            // The list always holds at least the session id, so toArray returns an array of
            // exactly the list's size.
            return db.rawQuery(query, searchArgs.toArray(new String[1]));
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "URI, '" + uri + "' should have a path in the format "
                        + "'session/#/notes', but it has few segments.");
            }
        }

        return null;
    }

    /**
     * Reads the sessions of notebook/#/sessions with at most one filter. The first query parameter
     * present wins, in the order taggedText, noteText, sessionText, taggedContact; the others are
     * ignored. The first placeholder of every query is the notebook id.
     */
    private Cursor getSessionsForNotebook(SQLiteDatabase db, Uri uri) {
        List<String> pathParts = uri.getPathSegments();
        if (pathParts.size() > 2) {
            ArrayList<String> args = new ArrayList<>();
            String notebookId = pathParts.get(pathParts.size() - 2);
            String query;
            args.add(notebookId);

            String taggedTextKeywords = uri.getQueryParameter("taggedText");
            String noteTextKeywords = uri.getQueryParameter("noteText");
            String sessionTextKeywords = uri.getQueryParameter("sessionText");
            List<String> contactIds = uri.getQueryParameters("taggedContact");
            if (taggedTextKeywords != null) {
                StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append(CogiContract.Notebook.Sessions.QUERY_SEARCH_TEXT_TAG_START);
                // Keywords are OR-ed, one placeholder each: "a b" binds "%a%" and "%b%" after the
                // notebook id.
                String keywords[] = taggedTextKeywords.split(" ");
                queryBuilder.append(CogiContract.Notebook.Sessions.QUERY_SEARCH_TEXT_TAG_TERM);
                args.add("%" + keywords[0] + "%");
                for (int i = 1; i < keywords.length; ++i) {
                    queryBuilder.append(" OR ");
                    queryBuilder.append(CogiContract.Notebook.Sessions.QUERY_SEARCH_TEXT_TAG_TERM);
                    args.add("%" + keywords[i] + "%");
                }
                queryBuilder.append(")");
                query = queryBuilder.toString();
            } else if (noteTextKeywords != null) {
                query = CogiContract.Notebook.Sessions.QUERY_SEARCH_NOTE_TEXT;
                // The same pattern is bound twice, so the note-text query must hold exactly two
                // placeholders after the notebook id.
                args.add("%" + noteTextKeywords + "%");
                args.add("%" + noteTextKeywords + "%");
            } else if (sessionTextKeywords != null) {
                query = CogiContract.Notebook.Sessions.QUERY_SEARCH_SESSION_TEXT;
                args.add("%" + sessionTextKeywords + "%");
            } else if (contactIds.size() > 0) {
                // Contact ids are OR-ed as tag.objectId matches: two ids give " AND (tag.objectId
                // = ? OR tag.objectId = ?)".
                query = CogiContract.Notebook.Sessions.QUERY_SEARCH_CONTACT_TAG;
                query += " AND (";
                query += "tag.objectId = ?";
                args.add(contactIds.get(0));
                for (int i = 1; i < contactIds.size(); ++i) {
                    query += " OR ";
                    query += "tag.objectId = ?";
                    args.add(contactIds.get(i));
                }
                query += ")";
            } else {
                query = CogiContract.Notebook.Sessions.QUERY_ALL;
            }

            return db.rawQuery(query, args.toArray(new String[1]));
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "URI, '" + uri + "' should have a path in the format "
                        + "'notebook/#/sessions', but it has few segments.");
            }
        }

        return null;
    }

    /**
     * Runs the notebook contacts query with the notebook id from notebook/#/taggedContacts;
     * returns null for short paths.
     */
    private Cursor getContactsForNotebook(SQLiteDatabase db, Uri uri) {
        List<String> pathParts = uri.getPathSegments();
        if (pathParts.size() > 2) {
            String notebookId = pathParts.get(pathParts.size() - 2);
            return db.rawQuery(CogiContract.Notebook.Contacts.QUERY,
                    new String[]{notebookId});
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "URI, '" + uri + "' should have a path in the format "
                        + "'notebook/#/taggedContacts', but it has few segments.");
            }
        }
        return null;
    }

    /**
     * The path is nested under events, so the session id is third from the end:
     * session/8/events/contactTags gives 8. Paths of three or fewer segments return null.
     */
    private Cursor getContactTagsForSession(SQLiteDatabase db, Uri uri) {
        List<String> pathParts = uri.getPathSegments();
        if (pathParts.size() > 3) {
            String sessionId = pathParts.get(pathParts.size() - 3);
            return db.rawQuery(CogiContract.Session.ContactTags.QUERY,
                    new String[]{sessionId});
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "URI, '" + uri + "', in getContactTagsForSession, "
                        + "should have a path in the format 'session/#/events/contactTags', but it has "
                        + "too few segments.");
            }
        }
        return null;
    }

    /**
     * Same path handling as getContactTagsForSession, but runs the text-tag query.
     */
    private Cursor getTextTagsForSession(SQLiteDatabase db, Uri uri) {
        List<String> pathParts = uri.getPathSegments();
        if (pathParts.size() > 3) {
            String sessionId = pathParts.get(pathParts.size() - 3);
            return db.rawQuery(CogiContract.Session.TextTags.QUERY,
                    new String[]{sessionId});
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "URI, '" + uri + "', in getTextTagsForSession, "
                        + "should have a path in the format 'session/#/events/textTags', but it has "
                        + "too few segments.");
            }
        }
        return null;
    }

    /**
     * Returns one row per session_in_notebook link of the session, so a session filed in two
     * notebooks yields two rows.
     */
    private Cursor getNotebookIdsForSession(SQLiteDatabase db, Uri uri) {
        List<String> pathParts = uri.getPathSegments();
        if (pathParts.size() > 2) {
            String sessionId = pathParts.get(pathParts.size() - 2);
            return db.rawQuery("SELECT notebookId FROM session_in_notebook WHERE sessionId=?",
                    new String[]{sessionId});
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "URI, '" + uri + "', in getNotebookIdsForSession, "
                        + "uri has too few segments.");
            }
        }
        return null;
    }

    /**
     * Joins calls to their link rows for the note id in segment 1 of note/#/calls; SELECT *
     * returns the columns of both tables.
     */
    private Cursor getCallsForNote(SQLiteDatabase db, Uri uri) {
        List<String> pathParts = uri.getPathSegments();
        if (pathParts.size() > 2) {
            return db.rawQuery("SELECT * FROM call JOIN note_in_call ON call._id="
                    + "note_in_call.callId WHERE note_in_call.noteId=?", new String[]{pathParts.get(1)});
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "URI, '" + uri + "', in getCallsForNote should "
                        + "have a path in the format 'note/#/calls', but it has too few segments.");
            }
        }
        return null;
    }

    /**
     * Counts calls per dialed number for the accountName query parameter, skipping null and empty
     * numbers. Returns at most 100 numbers, most-called first, with ties ordered by deviceTime
     * descending. The path itself is not used. accountName must be supplied, because Android
     * rejects null bind values.
     */
    private Cursor getUserFrequentCalls(SQLiteDatabase db, Uri uri) {
        String accountName = uri.getQueryParameter("accountName");
        String query = "SELECT toNumber, COUNT(toNumber) AS count, deviceTime FROM call "
                + "WHERE accountName = ? AND toNumber IS NOT NULL AND toNumber!= ? "
                + "GROUP BY toNumber "
                + "ORDER BY count DESC, deviceTime DESC "
                + "LIMIT 100";

        return db.rawQuery(query, new String[]{accountName, ""});
    }

    /**
     * Selects the notes linked to the call in segment 1 of call/#/notes. The caller's selection is
     * wrapped in parentheses after the call filter, and its args follow the call id. sortOrder is
     * appended as raw ORDER BY text. selectionArgs are dropped when the selection is empty.
     */
    private Cursor getNotesForCall(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        List<String> parts = uri.getPathSegments();
        if (parts.size() > 2) {
            String callId = parts.get(1);
            ArrayList<String> args = new ArrayList<>();
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM note JOIN note_in_call ON note_in_call.noteId = note._id WHERE ");
            query.append("note_in_call.callId=?");
            args.add(callId);
            if (selection != null && !selection.isEmpty()) {
                query.append(" AND (");
                query.append(selection);
                query.append(")");
                if (selectionArgs != null) {
                    Collections.addAll(args, selectionArgs);
                }
            }
            if (sortOrder != null && !sortOrder.isEmpty()) {
                query.append(" ORDER BY ");
                query.append(sortOrder);
            }

            return db.rawQuery(query.toString(), args.toArray(new String[0]));
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "URI, '" + uri + "', in getNotesForCall should "
                        + "have a path in the format 'call/#/notes', but it has too few segments.");
            }
        }
        return null;
    }

    /**
     * With a username query parameter, returns only conversations whose audio note belongs to a
     * session created by that user, compared case-insensitively through the note and
     * note_in_session joins. The caller's selection is AND-ed in parentheses and its args follow
     * the username. Without username, the conversation table is queried directly. The projection
     * is never applied; the joined form returns its fixed column list.
     */
    private Cursor getAudioNoteConversations(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        String username = uri.getQueryParameter("username");
        if (username != null) {
            String query = "SELECT " +
                    "audio_note_conversation._id, " +
                    "audio_note_conversation.audioNoteId, " +
                    "audio_note_conversation.conversationId, " +
                    "audio_note_conversation.highlightId, " +
                    "audio_note_conversation.syncState, " +
                    "audio_note_conversation.transcriptionState, " +
                    "audio_note_conversation.shouldOrder, " +
                    "audio_note_conversation.recordedDuration, " +
                    "audio_note_conversation.lastSync, " +
                    "audio_note_conversation.lastSyncStateTime " +
                    "FROM audio_note_conversation " +
                    "JOIN note ON note._id=audio_note_conversation.audioNoteId " +
                    "JOIN note_in_session ON note_in_session.noteId=note._id " +
                    "JOIN session ON session._id=note_in_session.sessionId " +
                    "WHERE lower(session.creator)=lower(?)";
            String[] args;
            if (selectionArgs != null) {
                args = new String[1 + selectionArgs.length];
                // Slot 0 is left for the username, which binds the first placeholder in the WHERE
                // clause.
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            } else {
                args = new String[1];
            }
            args[0] = username;

            if (!TextUtils.isEmpty(selection)) {
                // This is the statement above plus the parenthesised caller selection; both copies
                // must be changed together when the column list changes.
                query = "SELECT " +
                        "audio_note_conversation._id, " +
                        "audio_note_conversation.audioNoteId, " +
                        "audio_note_conversation.conversationId, " +
                        "audio_note_conversation.highlightId, " +
                        "audio_note_conversation.syncState, " +
                        "audio_note_conversation.transcriptionState, " +
                        "audio_note_conversation.shouldOrder, " +
                        "audio_note_conversation.recordedDuration, " +
                        "audio_note_conversation.lastSync, " +
                        "audio_note_conversation.lastSyncStateTime " +
                        "FROM audio_note_conversation " +
                        "JOIN note ON note._id=audio_note_conversation.audioNoteId " +
                        "JOIN note_in_session ON note_in_session.noteId=note._id " +
                        "JOIN session ON session._id=note_in_session.sessionId " +
                        "WHERE lower(session.creator)=lower(?) AND " +
                        "(" + selection + ")";
            }

            if (!TextUtils.isEmpty(sortOrder)) {
                query += " ORDER BY " + sortOrder;
            }

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Querying for audioNoteConversations: " + query + ", "
                        + Arrays.toString(args));
            }
            return db.rawQuery(query, args);
        }

        return db.query("audio_note_conversation", null, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * The conversation id in the chunk path is not applied here; callers filter chunks through the
     * selection.
     */
    private Cursor getAudioNoteConversationChunks(SQLiteDatabase db, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("audio_note_conv_chunk", null, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Updates the note_in_call rows of the call in segment 1, with the caller's selection AND-ed
     * in parentheses and its args placed after the call id. Returns -1 instead of a row count when
     * the path is too short.
     */
    private int updateNotesInCall(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> parts = uri.getPathSegments();
        if (parts.size() > 2) {
            String callId = parts.get(1);
            selection = TextUtils.isEmpty(selection) ? "callId=?" : "callId=? AND (" + selection + ")";
            String[] args;
            if (selectionArgs != null) {
                args = new String[selectionArgs.length + 1];
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                args[0] = callId;
            } else {
                args = new String[]{callId};
            }
            return db.update("note_in_call", values, selection, args);
        }
        return -1;
    }

    /**
     * Updates the session whose id is segment 1 of session/#, narrowed by the caller's selection:
     * session/3 with "creator=?" becomes "_id=? AND (creator=?)" with args [3, ...]. Notifies the
     * session URI itself, because update's switch sends nothing for this code.
     */
    private int updateSession(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> parts = uri.getPathSegments();
        if (parts.size() > 1) {
            String sessionId = parts.get(1);
            if (selection == null) {
                selection = "_id=?";
            } else {
                selection = "_id=? AND (" + selection + ")";
            }
            String[] args;
            if (selectionArgs != null) {
                args = new String[selectionArgs.length + 1];
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                args[0] = sessionId;
            } else {
                args = new String[]{sessionId};
            }
            int count = db.update("session", values, selection, args);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }
        return -1;
    }

    /**
     * The three args bind, in order, the media kind, the account query parameter and the note
     * type. account must be present, because Android rejects null bind values.
     */
    private Cursor getUnpushedImageNotes(SQLiteDatabase db, Uri uri) {
        return db.rawQuery(CogiContract.Note.QUERY_UNPUSHED_NOTE_MEDIA,
                new String[]{
                        "attachment_image",
                        uri.getQueryParameter("account"),
                        Note.Type.IMAGE.toString()
                });
    }

    /**
     * Same bindings as the unpushed image query, run against the unpulled query.
     */
    private Cursor getUnpulledImageNotes(SQLiteDatabase db, Uri uri) {
        return db.rawQuery(CogiContract.Note.QUERY_UNPULLED_NOTE_MEDIA,
                new String[]{
                        "attachment_image",
                        uri.getQueryParameter("account"),
                        Note.Type.IMAGE.toString()
                });
    }

    /**
     * Audio notes and call-audio notes come from two separate runs of the unpushed query, merged
     * with the plain audio rows first.
     */
    private Cursor getUnsyncdAudioNotes(SQLiteDatabase db, Uri uri) {
        Cursor c = db.rawQuery(CogiContract.Note.QUERY_UNPUSHED_NOTE_MEDIA,
                new String[]{
                        "compressed_audio",
                        uri.getQueryParameter("account"),
                        Note.Type.AUDIO.toString()
                });
        Cursor callC = db.rawQuery(CogiContract.Note.QUERY_UNPUSHED_NOTE_MEDIA,
                new String[]{
                        "call_audio",
                        uri.getQueryParameter("account"),
                        Note.Type.CALL_AUDIO.toString()
                });
        return new MergeCursor(new Cursor[]{ c, callC });
    }

    /**
     * The attachment kind binds first and the account second; the same pattern serves both
     * transcripts and waveforms.
     */
    private Cursor getUnpushedAttachments(SQLiteDatabase db, Uri uri, String column) {
        return db.rawQuery(CogiContract.Note.QUERY_UNPUSHED_ATTACHMENTS,
                new String[]{
                        column,
                        uri.getQueryParameter("account")
                });
    }

    /**
     * Counterpart of the unpushed attachment query; only transcripts are routed here.
     */
    private Cursor getUnpulledAttachments(SQLiteDatabase db, Uri uri, String column) {
        return db.rawQuery(CogiContract.Note.QUERY_UNPULLED_ATTACHMENTS,
                new String[]{
                        column,
                        uri.getQueryParameter("account")
                });
    }

    /**
     * Reset-sync queries take no account, so they cover every account's notes.
     */
    private Cursor getResetSyncImageNotes(SQLiteDatabase db) {
        return db.rawQuery(CogiContract.Note.QUERY_RESET_SYNC_MEDIA,
                new String[]{
                        "attachment_image",
                        Note.Type.IMAGE.toString()
                });
    }

    /**
     * Merges audio and call-audio rows in the same order as getUnsyncdAudioNotes, without the
     * account filter.
     */
    private Cursor getResetSyncAudioNotes(SQLiteDatabase db) {
        Cursor c = db.rawQuery(CogiContract.Note.QUERY_RESET_SYNC_MEDIA,
                new String[]{
                        "compressed_audio",
                        Note.Type.AUDIO.toString()
                });
        Cursor callC = db.rawQuery(CogiContract.Note.QUERY_RESET_SYNC_MEDIA,
                new String[]{
                        "call_audio",
                        Note.Type.CALL_AUDIO.toString()
                });
        return new MergeCursor(new Cursor[]{ c, callC });
    }

    /**
     * Only the attachment kind is bound; there is no account filter.
     */
    private Cursor getResetSyncAttachments(SQLiteDatabase db, String column) {
        return db.rawQuery(CogiContract.Note.QUERY_RESET_SYNC_ATTACHMENTS,
                new String[]{ column });
    }

    /**
     * Maps a match code to its table and, for id paths, puts "_id = id" in front of the caller's
     * selection: note/42 with "type=?" becomes "_id = 42 AND (type=?)". Returns {table,
     * selection}. Codes without a case throw, so helper-only paths such as session/#/notes cannot
     * reach the generic delete or update.
     */
    private String[] getSelection(Uri uri, String selection) {
        // An empty id means the selection passes through untouched, possibly null.
        String id = "";
        String table = null;

        switch (uriMatcher.match(uri)) {
            case UriCode.NOTEBOOK:
                table = CogiContract.NOTEBOOK.tableName;
                break;
            case UriCode.NOTEBOOK_ID:
                table = CogiContract.NOTEBOOK.tableName;
                id = uri.getLastPathSegment();
                break;
            case UriCode.ATTACHMENT:
                table = CogiContract.ATTACHMENT.tableName;
                break;
            case UriCode.ATTACHMENT_ID:
                table = CogiContract.ATTACHMENT.tableName;
                id = uri.getLastPathSegment();
                break;
            case UriCode.NOTE:
                table = "note";
                break;
            case UriCode.NOTE_ID:
                table = "note";
                id = uri.getLastPathSegment();
                break;
            case UriCode.SESSION:
                table = "session";
                break;
            case UriCode.SESSION_ID:
                table = "session";
                id = uri.getLastPathSegment();
                break;
            case UriCode.SESSION_IN_NOTEBOOK:
                table = CogiContract.SESSION_IN_NOTEBOOK.tableName;
                break;
            case UriCode.NOTE_IN_SESSION:
                table = CogiContract.NOTE_IN_SESSION.tableName;
                break;
            case UriCode.TAG:
                table = "tag";
                break;
            case UriCode.TAG_ID:
                table = "tag";
                id = uri.getLastPathSegment();
                break;
            case UriCode.TEXT:
                table = CogiContract.TEXT.tableName;
                // The text path may or may not end in an id; a last segment that differs from the
                // table name is taken as a row id.
                String last = uri.getLastPathSegment();
                if (!last.equals(table)) {
                    id = last;
                }
                break;
            case UriCode.CALL_ID:
                table = "call";
                id = uri.getLastPathSegment();
                break;
            case UriCode.CALL:
                table = "call";
                break;
            case UriCode.NOTES_IN_CALL_RAW:
                table = "note_in_call";
                break;
            case UriCode.AUDIO_NOTE_CHUNK_ID:
            case UriCode.AUDIO_NOTE_CHUNK:
                table = "audio_note_conv_chunk";
                break;
            case UriCode.AUDIO_NOTE_CONVERSATIONS:
                table = "audio_note_conversation";
                break;
            case UriCode.AUDIO_NOTE_CONVERSATIONS_ID:
                table = "audio_note_conversation";
                id = uri.getLastPathSegment();
                break;
            case UriCode.MEDIA_CHUNK:
                table = "media_chunk";
                break;
            case UriCode.MEDIA_CHUNK_ID:
                table = "media_chunk";
                id = uri.getLastPathSegment();
                break;
            case UriCode.SESSION_SHARES:
                table = "session_share";
                break;
            case UriCode.ACQUISITION_SOURCES:
                table = "acquisition_source";
                break;
            case UriCode.ACQUISITION_SOURCE_ID:
                table = "acquisition_source";
                id = uri.getLastPathSegment();
                break;
            case UriCode.NOTIFICATIONS:
                table = "notification";
                break;
            case UriCode.NOTIFICATION_ID:
                table = "notification";
                // parseId reads the trailing numeric segment, which for notifications/# gives the
                // same value as the last segment.
                id = Long.toString(ContentUris.parseId(uri));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The id is concatenated rather than bound; for "#" paths the matcher has already limited
        // it to digits.
        if (id.length() > 0) {
            if (TextUtils.isEmpty(selection)) {
                selection = "_id = " + id;
            } else {
                selection = "_id = " + id + " AND (" + selection + ")";
            }
        }

        // r[1] may be null, which SQLiteDatabase treats as no WHERE clause, so the operation
        // applies to every row of the table.
        String[] r = new String[2];
        r[0] = table;
        r[1] = selection;

        return r;
    }
}
