/*
 * Creates and migrates the local SQLite database behind the Cogi content provider. The database
 * holds sessions, notes, calls, audio-note conversations, media chunks, shares, acquisition
 * sources and notifications. Static TableProvider definitions describe the current columns of most
 * tables, and CogiContract supplies the notebook, note-in-session, session-in-notebook, attachment
 * and text tables. SQLiteOpenHelper calls onCreate for a new database, which builds every table
 * and then seeds default text tags. For an older database it calls onUpgrade, which runs one
 * migration step per version in ascending order, from the stored version through the step ending
 * at 36. Most steps probe for a column with a SELECT and add it only when the probe throws, so
 * rerunning a step leaves an existing column alone.
 */
package edu.zalnefen.cnse.cogi.android.mobile.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.dbutil.Column;
import edu.zalnefen.cnse.android.dbutil.TableProvider;
import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.Tag;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.ApplicationState;

import java.util.UUID;

import org.json.JSONObject;

/*
 * CogiDbHelper
 * 
 * A database helper class for the Cogi content provider for Sessions, Notes, Notebooks
 * and related data.
 * 
 */
class CogiDbHelper extends SQLiteOpenHelper {
    //
    // Constants
    //
    public static final String LOG_TAG = "CogiDbHelper";
    // Database
    static final int DB_VERSION = 36;
    
    // Table providers
    private final static TableProvider NOTE_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "note",
            new Column[] { new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                new Column("title", "TEXT"),
                new Column("startTime", "LONG"),
                new Column("updateTime", "LONG"),
                new Column("transcriptRequestTime", "LONG"),
                new Column("transcriptUploadTime", "LONG"),
                new Column("duration", "INTEGER"),
                new Column("type", "TEXT"),
                new Column("uri", "TEXT"),
                new Column("content", "TEXT"),
                new Column("syncState", "TEXT"),
                new Column("uuid", "TEXT"),
                new Column("isGap", "INTEGER"),
                new Column("isAudioless", "INTEGER")
            },
            "note");

    /**
     * Each Column pairs a column name with the SQL type text used when the table is created, and
     * _id is an autoincrementing primary key. These arrays give the schema a fresh install gets
     * from onCreate, while older databases gain the same columns through upgrade steps. A column
     * added here therefore also needs a matching step in onUpgrade. For sessions, flags, creator,
     * defaultTitle, link, the five sync columns and isDeleted all arrive that way.
     */
    private final static TableProvider SESSION_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "session",
            new Column[] { new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                new Column("title", "TEXT"),
                new Column("defaultTitle", "TEXT"),
                new Column("startTime", "LONG"),
                new Column("lastActivity", "LONG"),
                new Column("flags", "INTEGER"),
                new Column("creator", "TEXT"),
                new Column("link", "TEXT"),
                new Column("syncState", "TEXT"),
                new Column("uuid", "TEXT"),
                new Column("versionCode", "TEXT"),
                new Column("lastVersionCode", "TEXT"),
                new Column("versionTime", "LONG"),
                new Column("isDeleted", "INTEGER")
            },
            "session");

    /**
     * A tag points at another row through objectId, read together with type; for type TEXT the
     * objectId is a _id in the text table, which both loadTextTagDefaults and the 4-to-5
     * deduplication rely on. Default tags are stored with sessionId 0 and time 0.
     */
    private final static TableProvider TAG_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "tag",
            new Column[] { new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                new Column("sessionId", "INTEGER"),
                new Column("objectId", "LONG"),
                new Column("time", "LONG"),
                new Column("type", "TEXT")
            },
            "tag");

    /**
     * For databases made before them, the call columns conversationId, accountName, syncState,
     * duration, deviceEndTime, audioUri, lastSyncTime and noSyncStorageLow are each added by an
     * upgrade step.
     */
    private final static TableProvider CALL_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "call",
            new Column[] { new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                new Column("callServerSessionId", "TEXT"),
                new Column("toNumber", "TEXT"),
                new Column("fromNumber", "TEXT"),
                new Column("sessionId", "INTEGER"),
                new Column("deviceTime", "LONG"),
                new Column("conversationId", "TEXT"),
                new Column("accountName", "TEXT"),
                new Column("syncState", "TEXT"),
                new Column("duration", "INTEGER"),
                new Column("deviceEndTime", "INTEGER"),
                new Column("audioUri", "TEXT"),
                new Column("lastSyncTime", "LONG"),
                new Column("noSyncStorageLow", "INTEGER")
            },
            "call");

    /**
     * Unlike the other tables defined here, this one declares no _id column, so its rows carry
     * only the call and note references and per-link state. highlightId, transcriptState and
     * shouldOrder were each added by a later upgrade step.
     */
    private final static TableProvider NOTE_IN_CALL_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "note_in_call",
            new Column[] { new Column("callId", "TEXT"),
                new Column("noteId", "INTEGER"),
                new Column("highlightId", "INTEGER"),
                new Column("transcriptState", "TEXT"),
                new Column("shouldOrder", "INTEGER")
            },
            "note_in_call");

    /**
     * Created by the 15-to-16 step for older databases. recordedDuration, lastSync and
     * lastSyncStateTime each have a later step, and the two sync times are set to 0 for existing
     * rows.
     */
    private final static TableProvider AUDIO_NOTE_CONVERSATION_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "audio_note_conversation",
            new Column[] { new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                new Column("audioNoteId", "INTEGER"),
                new Column("conversationId", "TEXT"),
                new Column("highlightId", "TEXT"),
                new Column("syncState", "TEXT"),
                new Column("transcriptionState", "TEXT"),
                new Column("shouldOrder", "INTEGER"),
                new Column("recordedDuration", "INTEGER"),
                new Column("lastSync", "LONG"),
                new Column("lastSyncStateTime", "LONG")
            },
            "audio_note_conversation");

    /**
     * Created in onCreate and, for older databases, by the 15-to-16 step together with
     * audio_note_conversation; none of its columns has a later upgrade step.
     */
    private final static TableProvider AUDIO_NOTE_CONVERSATION_CHUNK_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "audio_note_conv_chunk",
            new Column[] { new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                new Column("audioNoteConvId", "INTEGER"),
                new Column("audioFile", "TEXT"),
                new Column("chunkNumber", "INTEGER"),
                new Column("syncState", "TEXT")
            },
            "audio_note_conv_chunk");

    /**
     * Added to older databases by the 29-to-30 step, which creates it outright, without the probe
     * or catch used elsewhere.
     */
    private final static TableProvider MEDIA_CHUNK_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "media_chunk",
            new Column[] { new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                new Column("attachmentId", "INTEGER"),
                new Column("chunkFile", "TEXT"),
                new Column("chunkNumber", "INTEGER"),
                new Column("syncState", "TEXT")
            },
            "media_chunk");

    /**
     * Its table name is session_share. The 31-to-32 step creates it for older databases and
     * swallows any SQLException from that create.
     */
    private final static TableProvider SHARE_SESSION_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "session_share",
            new Column[] { new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                new Column("sessionId", "INTEGER"),
                new Column("uuid", "TEXT")
            },
            "session-share");

    /**
     * The 32-to-33 step creates this table and copies any stored install referrer JSON into the
     * data column, leaving username unset.
     */
    private final static TableProvider ACQUISITION_SOURCES_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "acquisition_source",
            new Column[] { new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                    new Column("username", "TEXT"),
                    new Column("data", "TEXT")
            },
            "acquisition-sources");

    /**
     * Created by the 33-to-34 step; description was added later by the 34-to-35 step.
     */
    private final static TableProvider NOTIFICATION_TABLE = new TableProvider(
            "edu.zalnefen.cnse.android.cogi",
            "notification",
            new Column[] {new Column("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
                new Column("uuid", "TEXT"),
                new Column("time", "INTEGER"),
                new Column("message", "TEXT"),
                new Column("description", "TEXT")
            },
            "notifications");

    /**
     * Kept from the constructor because onCreate reads the default tag strings from its resources
     * and the 32-to-33 step reads the stored install referrer through it. The static steps have no
     * access to it.
     */
    private final Context context;
    
    //
    // API methods
    //
    CogiDbHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
            final int version) {
        // name, factory and version go straight to SQLiteOpenHelper. When the database is opened,
        // the version given here is compared with the stored one to choose onCreate, onUpgrade or
        // onDowngrade.
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Runs only for a database with no schema yet, inside the transaction SQLiteOpenHelper opens
     * for it, so a failing statement leaves nothing half built. loadTextTagDefaults must come
     * after the text and tag tables exist, because it writes to both.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Create notebook table
        db.execSQL(CogiContract.NOTEBOOK.getSqlCreateTable());

        // Create session table
        db.execSQL(SESSION_TABLE.getSqlCreateTable());

        // Create note table
        db.execSQL(NOTE_TABLE.getSqlCreateTable());
        
        // Notes exist in a notebook and exist within and may be ordered within a session
        db.execSQL(CogiContract.NOTE_IN_SESSION.getSqlCreateTable());
        
        // Sessions exist in a notebook and may be ordered within a notebook
        db.execSQL(CogiContract.SESSION_IN_NOTEBOOK.getSqlCreateTable());
        
        // Attachments exist within notes and denotes attachments collected in a session
        db.execSQL(CogiContract.ATTACHMENT.getSqlCreateTable());
        
        // Tags apply to a notebook or session, at a given time, and tag some object.
        // Possible object types include attachment and text
        db.execSQL(TAG_TABLE.getSqlCreateTable());
        
        // Text is typed free-text held by a tag
        db.execSQL(CogiContract.TEXT.getSqlCreateTable());

        // Calls
        db.execSQL(CALL_TABLE.getSqlCreateTable());

        // Notes in calls
        db.execSQL(NOTE_IN_CALL_TABLE.getSqlCreateTable());

        // Audio note
        db.execSQL(AUDIO_NOTE_CONVERSATION_TABLE.getSqlCreateTable());
        
        // Audio note chunk
        db.execSQL(AUDIO_NOTE_CONVERSATION_CHUNK_TABLE.getSqlCreateTable());

        // Attachment chunks belonging to an attachment
        db.execSQL(MEDIA_CHUNK_TABLE.getSqlCreateTable());

        // Session share references.
        db.execSQL(SHARE_SESSION_TABLE.getSqlCreateTable());

        // Acquisition source local storage
        db.execSQL(ACQUISITION_SOURCES_TABLE.getSqlCreateTable());

        // Notifications
        db.execSQL(NOTIFICATION_TABLE.getSqlCreateTable());

        // Seeding happens only here, so a database that reaches the current version through
        // onUpgrade never receives the defaults from this method.
        loadTextTagDefaults(context, db);
    }

    /**
     * Inserts one text row per string in the text_for_default_tags array, each followed by a tag
     * row of type TEXT pointing at it. The pointer is computed, not read back: for three strings
     * the tags get objectId 1, 2 and 3. That matches the text _id values only while the text table
     * starts empty and assigns ids from 1 in insertion order, as in onCreate. An empty array
     * inserts nothing.
     */
    private static void loadTextTagDefaults(Context context, SQLiteDatabase db) {
        // Populate a new database with the default text tags
        String insertTextQuery = "INSERT INTO " + CogiContract.TEXT.tableName + "(text) VALUES (?)";
        // Column order here is objectId, sessionId, time, type, matching the order of the args
        // array built in the loop.
        String insertTagQuery = "INSERT INTO " + TAG_TABLE.tableName
                + "(objectId, sessionId, time, type) VALUES (?, ?, ?, ?)";
        // The strings are resolved from the app resources at the moment the database is created;
        // changing the array later does not alter rows already stored.
        String[] textTags = context.getResources().getStringArray(R.array.text_for_default_tags);
        for (int i = 0; i < textTags.length; i++) {
            // The text is bound as a parameter, so a default string containing quotes needs no
            // escaping.
            db.execSQL(insertTextQuery, new String[] {
                textTags[i]
            });
            String[] args = new String[] {
                    Integer.toString((i + 1)), "0", "0", Tag.Type.TEXT.toString()
            };
            db.execSQL(insertTagQuery, args);
        }
    }

    /**
     * The switch has no break statements, so execution enters at the case for oldVersion and falls
     * through every later case, ending with the 35-to-36 step. For example, oldVersion 30 runs the
     * six steps 30-to-31 through 35-to-36. newVersion is only logged, and an oldVersion with no
     * case runs nothing. SQLiteOpenHelper calls this inside one transaction, so a step that throws
     * rolls back the whole run and leaves the stored version at oldVersion.
     */
    @Override
    public synchronized void onUpgrade(final SQLiteDatabase db, final int oldVersion,
            final int newVersion) {
        Log.i(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ".");
        switch (oldVersion) {
        case 1:
            upgrade_1_to_2(db);
        case 2:
            upgrade_2_to_3(db);
        case 3:
            upgrade_3_to_4(db);
        case 4:
            upgrade_4_to_5(db);
        case 5:
            upgrade_5_to_6(db);
        case 6:
            upgrade_6_to_7(db);
        case 7:
            upgrade_7_to_8(db);
        case 8:
            upgrade_8_to_9(db);
        case 9:
            upgrade_9_to_10(db);
        case 10:
            upgrade_10_to_11(db);
        case 11:
            upgrade_11_to_12(db);
        case 12:
            upgrade_12_to_13(db);
        case 13:
            upgrade_13_to_14(db);
        case 14:
            upgrade_14_to_15(db);
        case 15:
            upgrade_15_to_16(db);
        case 16:
            upgrade_16_to_17(db);
        // Databases at 17 or 18 both run the step that ends at 19. Its probe and its lastSync
        // reset, which runs either way, make it behave the same from both versions.
        case 17:
        case 18:
            upgrade_17_to_19(db);
        case 19:
            upgrade_19_to_20(db);
        case 20:
            upgrade_20_to_21(db);
        case 21:
            upgrade_21_to_22(db);
        case 22:
            upgrade_22_to_23(db);
        case 23:
            upgrade_23_to_24(db);
        case 24:
            upgrade_24_to_25(db);
        case 25:
            upgrade_25_to_26(db);
        case 26:
            upgrade_26_to_27(db);
        case 27:
            upgrade_27_to_28(db);
        case 28:
            upgrade_28_to_29(db);
        case 29:
            upgrade_29_to_30(db);
        case 30:
            upgrade_30_to_31(db);
        case 31:
            upgrade_31_to_32(db);
        case 32:
            upgrade_32_to_33(db);
        case 33:
            upgrade_33_to_34(db);
        case 34:
            upgrade_34_to_35(db);
        case 35:
            upgrade_35_to_36(db);
        }

    }

    /**
     * Unlike the probed steps, this one and the next two alter tables without checking first, so a
     * table that already has the column makes the statement throw and aborts the run. Existing
     * sessions get flags 0 through the column default.
     */
    private static void upgrade_1_to_2(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 1 to 2.");
        db.execSQL("ALTER TABLE session" +
                " ADD COLUMN flags INTEGER DEFAULT 0");
    }
    
    /**
     * Adds creator to both session and notebook; existing rows get NULL in each.
     */
    private static void upgrade_2_to_3(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 2 to 3.");
        db.execSQL("ALTER TABLE session" +
                " ADD COLUMN creator TEXT");
        db.execSQL("ALTER TABLE notebook" +
                " ADD COLUMN creator TEXT");
    }
    
    private static void upgrade_3_to_4(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 3 to 4.");
        db.execSQL("ALTER TABLE session" +
                " ADD COLUMN defaultTitle TEXT");
    }
    
    /**
     * Merges duplicate rows in the text table. The outer query groups text rows by their text and
     * counts each group. For a group larger than one, the inner query lists its _id values, keeps
     * the first returned, repoints TEXT tags from each other id to it and deletes the other rows.
     * Example: ids 3, 7 and 9 hold the same text, so tags with objectId 7 or 9 get 3, then rows 7
     * and 9 are deleted.
     */
    private static void upgrade_4_to_5(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 4 to 5.");
        Cursor c = db.query("text",
                new String[] {"text", "count(*)"},
                null, null, "text", null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    if (c.getInt(1) > 1) {
                        // There is no ORDER BY, so the id kept is whichever row this query returns
                        // first.
                        Cursor multipleTexts = db.query(
                                "text",
                                new String[] {"_id"},
                                "text=?", new String[] {c.getString(0)},
                                null, null, null);
                        try {
                            if ((multipleTexts != null) && multipleTexts.moveToFirst()) {
                                ContentValues values = new ContentValues();
                                // Captured once from the first row before the loop advances, so
                                // every later duplicate in the group is merged into that id.
                                values.put("objectId", multipleTexts.getString(0));
                                while (multipleTexts.moveToNext()) {
                                    String textIdToDelete = multipleTexts.getString(0);
                                    // Tags are repointed before the text row is deleted, so no
                                    // TEXT tag is left referring to a removed id. Only tags of
                                    // type TEXT are touched, because for other types objectId is a
                                    // different kind of id.
                                    db.update("tag", values,
                                            "type=? AND objectId=?",
                                            new String[] {Tag.Type.TEXT.toString(),
                                                    textIdToDelete});
                                    db.delete("text", "_id=?", new String[] { textIdToDelete });
                                }
                            }
                        } finally {
                            if (multipleTexts != null) {
                                multipleTexts.close();
                            }
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Creates call and note_in_call with their current full column lists. The probes in the later
     * call and note_in_call steps then find those columns already present and skip the ALTER.
     */
    private static void upgrade_5_to_6(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 5 to 6.");
        db.execSQL(CALL_TABLE.getSqlCreateTable());
        db.execSQL(NOTE_IN_CALL_TABLE.getSqlCreateTable());
    }

    /**
     * Each column is probed with a SELECT. If the column is missing, SQLite rejects the statement
     * and rawQuery throws SQLException, which triggers the ALTER. A database that went through the
     * previous step already has both columns, so nothing changes.
     */
    private static void upgrade_6_to_7(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 6 to 7.");
        try {
            Cursor c = db.rawQuery("SELECT conversationId FROM call",
                    null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE call ADD COLUMN conversationId TEXT");
        }
        try {
            Cursor c = db.rawQuery("SELECT accountName FROM call", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE call ADD COLUMN accountName TEXT");
        }
    }

    /**
     * The UPDATE runs whether or not the column was just added, so every note ends up UNSYNCD,
     * including notes that already carried another state.
     */
    private static void upgrade_7_to_8(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 7 to 8.");
        try {
            Cursor c = db.rawQuery("SELECT syncState FROM "
                    + NOTE_TABLE.tableName, null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE " + NOTE_TABLE.tableName + " ADD COLUMN syncState TEXT");
        }

        db.execSQL("UPDATE " + NOTE_TABLE.tableName + " SET syncState='"
                + Note.SyncState.UNSYNCD.toString() + "'");
    }

    /**
     * Same pattern for call: after the probe, every existing call is set to UNSYNCD, whichever
     * branch ran.
     */
    private static void upgrade_8_to_9(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 8 to 9.");
        try {
            Cursor c = db.rawQuery("SELECT syncState FROM call", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE call ADD COLUMN syncState TEXT");
        }

        db.execSQL("UPDATE call SET syncState='" + Call.SyncState.UNSYNCD.toString() + "'");
    }

    /**
     * Two independent probes, so a call table holding only one of the columns gains just the
     * other.
     */
    private static void upgrade_9_to_10(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 9 to 10.");
        try {
            Cursor c = db.rawQuery("SELECT duration FROM call", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE call ADD COLUMN duration INTEGER");
        }
        try {
            Cursor c = db.rawQuery("SELECT deviceEndTime FROM call", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE call ADD COLUMN deviceEndTime INTEGER");
        }
    }

    /**
     * Adds call.audioUri when it is missing; existing calls keep NULL in it.
     */
    private static void upgrade_10_to_11(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 10 to 11.");
        try {
            Cursor c = db.rawQuery("SELECT audioUri FROM call", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE call ADD COLUMN audioUri TEXT");
        }
    }
    
    private static void upgrade_11_to_12(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 11 to 12.");
        try {
            // LIMIT 1 keeps the probe cheap. The statement still fails on a missing column even
            // when the table is empty, because SQLite checks column names when it prepares the
            // query.
            Cursor c = db.rawQuery("SELECT link FROM session LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE session ADD COLUMN link TEXT");
        }
    }

    /**
     * Uses the same probe-then-add shape as the call steps; the next two steps repeat it on
     * note_in_call for transcriptState and shouldOrder.
     */
    private static void upgrade_12_to_13(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 12 to 13.");
        try {
            Cursor c = db.rawQuery("SELECT highlightId FROM note_in_call LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE note_in_call ADD COLUMN highlightId INTEGER");
        }
    }
    
    private static void upgrade_13_to_14(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 13 to 14.");
        try {
            Cursor c = db.rawQuery("SELECT transcriptState FROM note_in_call LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE note_in_call ADD COLUMN transcriptState TEXT");
        }
    }
    
    private static void upgrade_14_to_15(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 14 to 15.");
        try {
            Cursor c = db.rawQuery("SELECT shouldOrder FROM note_in_call LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE note_in_call ADD COLUMN shouldOrder INTEGER");
        }
    }
    
    /**
     * Creates both audio-note tables with their current columns and no probes, so the following
     * steps find recordedDuration, lastSync and lastSyncStateTime already present. lastSync and
     * lastSyncStateTime are still reset to 0 by their UPDATE statements.
     */
    private static void upgrade_15_to_16(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from 15 to 16.");
        db.execSQL(AUDIO_NOTE_CONVERSATION_TABLE.getSqlCreateTable());
        db.execSQL(AUDIO_NOTE_CONVERSATION_CHUNK_TABLE.getSqlCreateTable());   
    }
    
    private static void upgrade_16_to_17(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 16 to 17.");
        try {
            Cursor c = db.rawQuery("SELECT recordedDuration FROM audio_note_conversation LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE audio_note_conversation ADD COLUMN recordedDuration INTEGER");
        }
    }

    /**
     * The UPDATE appears in both branches, so every row ends with lastSync 0 whether the column
     * existed or was just added. A LONG column added by ALTER would otherwise hold NULL for
     * existing rows.
     */
    private static void upgrade_17_to_19(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 17 to 19.");
        
        try {
            Cursor c = db.rawQuery("SELECT lastSync FROM audio_note_conversation LIMIT 1", null);
            if (c != null) {
                c.close();
            }
            db.execSQL("UPDATE audio_note_conversation SET lastSync=0");
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE audio_note_conversation ADD COLUMN lastSync LONG");
            db.execSQL("UPDATE audio_note_conversation SET lastSync=0");
        }
    }
    
    /**
     * Same shape for call.lastSyncTime: after this step every existing call holds 0 rather than
     * NULL.
     */
    private static void upgrade_19_to_20(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 19 to 20.");
        
        try {
            Cursor c = db.rawQuery("SELECT lastSyncTime FROM call LIMIT 1", null);
            if (c != null) {
                c.close();
            }
            db.execSQL("UPDATE call SET lastSyncTime=0");
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE call ADD COLUMN lastSyncTime LONG");
            db.execSQL("UPDATE call SET lastSyncTime=0");
        }
    }
    
    /**
     * Same shape for audio_note_conversation.lastSyncStateTime: every existing row ends with 0.
     */
    private static void upgrade_20_to_21(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 20 to 21.");
        
        try {
            Cursor c = db.rawQuery("SELECT lastSyncStateTime FROM audio_note_conversation LIMIT 1", null);
            if (c != null) {
                c.close();
            }
            db.execSQL("UPDATE audio_note_conversation SET lastSyncStateTime=0");
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE audio_note_conversation ADD COLUMN lastSyncStateTime LONG");
            db.execSQL("UPDATE audio_note_conversation SET lastSyncStateTime=0");
        }
    }

    /**
     * now is read once before the probe, so every note gets the same transcriptRequestTime; with
     * now = 1000, three notes all get 1000. The value is concatenated into the SQL as a number,
     * not bound.
     */
    private static void upgrade_21_to_22(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 21 to 22.");
        long now = System.currentTimeMillis();
        try {
            Cursor c = db.rawQuery("SELECT transcriptRequestTime FROM note LIMIT 1", null);
            if (c != null) {
                c.close();
            }
            db.execSQL("UPDATE note SET transcriptRequestTime=" + now);
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE note ADD COLUMN transcriptRequestTime LONG");
            db.execSQL("UPDATE note SET transcriptRequestTime=" + now);
        }
    }

    /**
     * Same as the previous step for transcriptUploadTime, with its own read of the clock.
     */
    private static void upgrade_22_to_23(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 22 to 23.");
        long now = System.currentTimeMillis();
        try {
            Cursor c = db.rawQuery("SELECT transcriptUploadTime FROM note LIMIT 1", null);
            if (c != null) {
                c.close();
            }
            db.execSQL("UPDATE note SET transcriptUploadTime=" + now);
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE note ADD COLUMN transcriptUploadTime LONG");
            db.execSQL("UPDATE note SET transcriptUploadTime=" + now);
        }
    }

    /**
     * Existing calls get noSyncStorageLow 0 instead of NULL, in either branch.
     */
    private static void upgrade_23_to_24(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 23 to 24.");
        try {
            Cursor c = db.rawQuery("SELECT noSyncStorageLow FROM call LIMIT 1", null);
            if (c != null) {
                c.close();
            }
            db.execSQL("UPDATE call SET noSyncStorageLow=0");
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE call ADD COLUMN noSyncStorageLow INTEGER");
            db.execSQL("UPDATE call SET noSyncStorageLow=0");
        }
    }

    /**
     * Only versionTime is probed; when it is missing, all five session sync columns are added
     * together. Each existing session then gets a fresh random UUID, syncState UNSYNCHRONIZED and
     * a versionTime from the clock, and lastVersionCode stays NULL. When versionTime already
     * exists the step does nothing.
     */
    private static void upgrade_24_to_25(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 24 to 25.");
        // Noop if the session sync columns already exist.
        try {
            Cursor c = db.rawQuery("SELECT versionTime FROM session LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE session ADD COLUMN syncState TEXT");
            db.execSQL("ALTER TABLE session ADD COLUMN uuid TEXT");
            db.execSQL("ALTER TABLE session ADD COLUMN versionCode TEXT");
            db.execSQL("ALTER TABLE session ADD COLUMN lastVersionCode TEXT");
            db.execSQL("ALTER TABLE session ADD COLUMN versionTime LONG");
            Cursor c = db.rawQuery("SELECT _id FROM session",
                    null);
            try {
                while (c.moveToNext()) {
                    ContentValues values = new ContentValues();
                    // One UUID per row is written to two columns, so a migrated session starts
                    // with versionCode equal to its uuid.
                    String uuid = UUID.randomUUID().toString();
                    values.put("syncState",
                            Session.SyncState.UNSYNCHRONIZED.toString());
                    values.put("uuid", uuid);
                    values.put("versionCode", uuid);
                    // The clock is read per row, so sessions updated in one run can get slightly
                    // different versionTime values.
                    values.put("versionTime", System.currentTimeMillis());
                    db.update("session", values, "_id=?",
                            new String[] { Integer.toString(c.getInt(0)) });
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Adds note.uuid when it is missing and gives every existing note its own random UUID. Rows
     * are visited through a query of _id and updated one at a time by id.
     */
    private static void upgrade_25_to_26(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 25 to 26.");
        // Noop if the note uuid column already exists.
        try {
            Cursor c = db.rawQuery("SELECT uuid FROM note LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            // The column must be added before the rows are read and updated, since each update
            // writes to it.
            db.execSQL("ALTER TABLE note ADD COLUMN uuid TEXT");

            Cursor c = db.query("note", new String[] {
                "_id"
            }, null, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("uuid", UUID.randomUUID().toString());
                    db.update("note", values, "_id=?",
                            new String[] { Integer.toString(c.getInt(0)) });
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Both branches end with isDeleted 0 on every session, so no existing session keeps a NULL or
     * nonzero value.
     */
    private static void upgrade_26_to_27(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 26 to 27.");
        try {
            Cursor c = db.rawQuery("SELECT isDeleted FROM session LIMIT 1", null);
            if (c != null) {
                c.close();
            }
            db.execSQL("UPDATE session SET isDeleted=0");
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE session ADD COLUMN isDeleted INTEGER");
            db.execSQL("UPDATE session SET isDeleted=0");
        }
    }

    /**
     * Same shape as the note step: add attachment.uuid when missing, then give each existing
     * attachment a distinct random UUID. The attachment table itself is defined by CogiContract.
     */
    private static void upgrade_27_to_28(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 27 to 28.");
        // Noop if the attachment uuid column already exists.
        try {
            Cursor c = db.rawQuery("SELECT uuid FROM attachment LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE attachment ADD COLUMN uuid TEXT");

            Cursor c = db.query("attachment", new String[] {
                "_id"
            }, null, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("uuid", UUID.randomUUID().toString());
                    db.update("attachment", values, "_id=?",
                            new String[] { Integer.toString(c.getInt(0)) });
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * When the column has just been added, one update with a null where clause marks every
     * existing attachment UNSYNCHRONIZED.
     */
    private static void upgrade_28_to_29(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 28 to 29.");
        // Noop if the attachment sync state column already exists.
        try {
            Cursor c = db.rawQuery("SELECT syncState FROM attachment LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE attachment ADD COLUMN syncState TEXT");
            
            ContentValues values = new ContentValues();
            values.put("syncState", Attachment.SyncState.UNSYNCHRONIZED.toString());
            
            db.update("attachment", values, null, null);
        }
    }
    
    private static void upgrade_29_to_30(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 29 to 30.");
        db.execSQL(MEDIA_CHUNK_TABLE.getSqlCreateTable());
    }

    /**
     * Existing attachments are left with NULL lastSyncTime, because unlike the call and audio-note
     * timing steps there is no UPDATE here.
     */
    private static void upgrade_30_to_31(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 30 to 31.");
        try {
            Cursor c = db.rawQuery("SELECT lastSyncTime FROM attachment LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE attachment ADD COLUMN lastSyncTime LONG");
        }
    }

    /**
     * Any SQLException from the create is swallowed, so a failure here lets the chain go on to the
     * 32-to-33 step instead of rolling back the upgrade.
     */
    private static void upgrade_31_to_32(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 31 to 32.");
        try {
            db.execSQL(SHARE_SESSION_TABLE.getSqlCreateTable());
        } catch (android.database.SQLException e) {
            // Quietly handle already existing table.
        }
    }

    // Store the install referrer JSON if there is one.
    private void upgrade_32_to_33(SQLiteDatabase db) {
        // An instance method, unlike the earlier steps, because it reads the install referrer
        // through the context field. Create and insert share one try, so if the create throws, the
        // referrer is not copied. A null referrer inserts no row, and otherwise the JSON is stored
        // as its string form in data.
        Log.i(LOG_TAG, "Upgrading database from version 32 to 33.");
        try {
            db.execSQL(ACQUISITION_SOURCES_TABLE.getSqlCreateTable());

            JSONObject referrer = ApplicationState.InstallReferrer.get(context);
            if (referrer != null) {
                ContentValues values = new ContentValues();
                values.put("data", referrer.toString());

                db.insert("acquisition_source", null, values);
            }
        } catch (android.database.SQLException e) {
            // Quietly ignore upgrade failures.
        }
    }

    /**
     * Same swallow-on-failure create as the share table step.
     */
    private void upgrade_33_to_34(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 33 to 34.");
        try {
            db.execSQL(NOTIFICATION_TABLE.getSqlCreateTable());
        } catch (android.database.SQLException e) {
            // Quietly handle already existing table.
        }
    }

    /**
     * Adds notification.description when the probe fails; a table created by the previous step
     * already has it and is left unchanged.
     */
    private void upgrade_34_to_35(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 34 to 35.");
        try {
            Cursor c = db.rawQuery("SELECT description FROM notification LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE notification ADD COLUMN description TEXT");
        }
    }

    /**
     * Two independent probes on note, for isGap and isAudioless; existing notes keep NULL in each
     * added column. This is the last step in the chain and reaches version 36, the value of
     * DB_VERSION.
     */
    private void upgrade_35_to_36(SQLiteDatabase db) {
        Log.i(LOG_TAG, "Upgrading database from version 35 to 36.");
        try {
            Cursor c = db.rawQuery("SELECT isGap FROM note LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE note ADD COLUMN isGap INTEGER");
        }
        try {
            Cursor c = db.rawQuery("SELECT isAudioless FROM note LIMIT 1", null);
            if (c != null) {
                c.close();
            }
        } catch (android.database.SQLException e) {
            db.execSQL("ALTER TABLE note ADD COLUMN isAudioless INTEGER");
        }
    }

    /**
     * Replaces the SQLiteOpenHelper default, which throws on a downgrade, with a warning only. The
     * schema is left as it is, and SQLiteOpenHelper then records newVersion as the stored version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LOG_TAG, "Downgrading database from version " + oldVersion + " to " + newVersion
                + ".");
    }
}
