/*
 * Stores one attachment of a note as a row in the attachment content provider and moves it through
 * a sync workflow. Instances come from the constructors, or from parse and parseMultiple, which
 * read a cursor by column name; insert, update and delete write them back. The nested SyncState
 * enum defines the workflow: next-step, success, failure and reset mappings, plus which states are
 * transient, meaning a step is in progress. transitionToNextState and changeState write the new
 * state to the row first and copy it into the field only when a row was updated.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

import java.util.ArrayList;
import java.util.List;

public class Attachment {

  public static final String LOG_TAG = "Attachment";

  /**
   * Row id: 0 until insert or parse sets it. update, delete, resetUuid and the state methods all
   * use it as the row key.
   */
  private int id;

  private int noteId;

  private int position;

  private String purpose;

  /**
   * Kept in the row's "uri" column, which insert, update and parse all use.
   */
  private String content;

  private String uuid;

  private SyncState syncState;

  private long lastSyncTime;

  /**
   * Full constructor, used to rebuild an object from a cursor row.
   */
  public Attachment(int id, int noteId, int position, String purpose, String content,
                    String uuid, SyncState state, long lastSyncTime) {
    this.id = id;
    this.noteId = noteId;
    this.position = position;
    this.purpose = purpose;
    this.content = content;
    this.uuid = uuid;
    this.syncState = state;
    this.lastSyncTime = lastSyncTime;
  }

  /**
   * A new attachment starts UNSYNCHRONIZED, with id and lastSyncTime 0, until insert gives it a
   * row.
   */
  public Attachment(int noteId, int position, String purpose, String content, String uuid) {
    this.noteId = noteId;
    this.position = position;
    this.purpose = purpose;
    this.content = content;
    this.uuid = uuid;
    this.syncState = SyncState.UNSYNCHRONIZED;
  }

  /**
   * Leaves position 0 and content null.
   */
  public Attachment(int noteId, String purpose, String uuid, SyncState state) {
    this.noteId = noteId;
    this.purpose = purpose;
    this.uuid = uuid;
    this.syncState = state;
  }

  public int getId() {
    return id;
  }

  public int getNoteId() {
    return noteId;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public String getPurpose() {
    return purpose;
  }

  public String getContent() {
    return content;
  }

  public String getUuid() {
    return uuid;
  }

  /**
   * Change the UUID of the attachment and reset its sync state to UNSYNCHRONIZED.
   * @param context the context to access the database
   * @param uuid the new uuid
   */
  public void resetUuid(Context context, String uuid) {
    // Writes the new uuid and UNSYNCHRONIZED to the row, then sets both fields whether or not a
    // row was updated.
    ContentResolver contentResolver = context.getContentResolver();
    Uri uri = ContentUris.withAppendedId(CogiContract.ATTACHMENT.uri, id);
    ContentValues values = new ContentValues();
    values.put("syncState", SyncState.UNSYNCHRONIZED.toString());
    values.put("uuid", uuid);
    contentResolver.update(uri, values, null, null);
    syncState = SyncState.UNSYNCHRONIZED;
    this.uuid = uuid;
  }

  public SyncState getSyncState() {
    return syncState;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public long getLastSyncTime() {
    return lastSyncTime;
  }

  public void setLastSyncTime(long last_sync_time) {
    lastSyncTime = last_sync_time;
  }

  /**
   * Writes every field except id, storing syncState as the enum name that parse later reads with
   * valueOf. The new id is the last path segment of the returned URI, parsed as an int.
   */
  public int insert(Context context) {
    ContentValues values = new ContentValues();
    values.put("noteId", noteId);
    values.put("position", position);
    values.put("purpose", purpose);
    values.put("uri", content);
    values.put("uuid", uuid);
    values.put("syncState", syncState.toString());
    values.put("lastSyncTime", lastSyncTime);
    Uri uri = context.getContentResolver().insert(CogiContract.ATTACHMENT.uri, values);
    id = Integer.parseInt(uri.getLastPathSegment());
    return id;
  }

  public int delete(Context context) {
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
      Log.d(LOG_TAG, "deleting Attachment in DB...");
      Log.d(LOG_TAG, this.toString());
    }
    // Deletes by _id; any count other than 1 is logged as a failure and still returned.
    int count = context.getContentResolver().delete(CogiContract.ATTACHMENT.uri,
                                                    "_id = ?",
                                                    new String[] { Integer.toString(id) });
    if (count == 1) {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "Attachment deleted");
      }
    } else {
      Log.w(LOG_TAG, "Failed to delete Attachment");
    }
    return count;
  }

  /**
   * With force_all every attachment of the note goes; otherwise only its SYNCHRONIZED ones, so
   * attachments with pending sync work survive. Example: with force_all false, a note with one
   * SYNCHRONIZED and one PUSHED attachment loses only the first. Deleting none is logged as a
   * warning, not thrown.
   */
  public static int delete(Context context, int noteId, boolean force_all) {
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
      Log.d(LOG_TAG, "deleting Attachments of Note with ID, " + noteId);
    }
    String where;
    String[] args;
    if (force_all) {
      where = "noteId = ?";
      args = new String[] { Integer.toString(noteId) };
    } else {
      where = "noteId = ?" + " AND syncState = ?";
      args = new String[] { Integer.toString(noteId), SyncState.SYNCHRONIZED.toString() };
    }
    int count = context.getContentResolver().delete(CogiContract.ATTACHMENT.uri, where, args);
    if (count > 0) {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "Attachments deleted: " + count);
      }
    } else {
      Log.w(LOG_TAG, "No Attachment deleted");
    }
    return count;
  }

  /**
   * Writes every column except syncState, so the state changes only through the state methods.
   * Returns the number of rows updated, or -1 when context is null.
   */
  public int update(Context context) {
    if (context != null) {
      ContentValues values = new ContentValues();
      values.put("noteId", noteId);
      values.put("position", position);
      values.put("purpose", purpose);
      values.put("uri", content);
      values.put("uuid", uuid);
      values.put("lastSyncTime", lastSyncTime);
      return context.getContentResolver().update(CogiContract.ATTACHMENT.uri, values,
                                                 "_id = ?",
                                                 new String[] { Integer.toString(id) });
    } else {
      return -1;
    }
  }

  /**
   * Returns null when no row has this id or the query gives no cursor.
   */
  public static Attachment get(Context context, int id) {
    ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor = contentResolver.query(CogiContract.ATTACHMENT.uri, null,
                                          "_id = ?",
                                          new String[] { Integer.toString(id) }, null);
    Attachment attachment = null;
    if (cursor != null) {
      try {
        if (cursor.moveToNext()) {
          attachment = Attachment.parse(cursor);
        }
      } finally {
        cursor.close();
      }
    }
    return attachment;
  }

  /**
   * Reads the current row by column name, so column order doesn't matter but all eight columns
   * must be present. SyncState.valueOf throws if the stored name matches no constant.
   */
  static Attachment parse(Cursor cursor) {
    int idIdx = cursor.getColumnIndex("_id");
    int noteIdIdx = cursor.getColumnIndex("noteId");
    int positionIdx = cursor.getColumnIndex("position");
    int purposeIdx = cursor.getColumnIndex("purpose");
    int contentIdx = cursor.getColumnIndex("uri");
    int uuidIdx = cursor.getColumnIndex("uuid");
    int syncStateIdx = cursor.getColumnIndex("syncState");
    int lastSyncTimeIdx = cursor.getColumnIndex("lastSyncTime");
    return new Attachment(cursor.getInt(idIdx), cursor.getInt(noteIdIdx), cursor.getInt(positionIdx),
                          cursor.getString(purposeIdx), cursor.getString(contentIdx),
                          cursor.getString(
                          uuidIdx), SyncState.valueOf(cursor.getString(syncStateIdx)),
                          cursor.getLong(lastSyncTimeIdx));
  }

  /**
   * Moves forward from the cursor's current position, so a fresh cursor gives every row; the
   * caller keeps ownership and must close it.
   */
  static List<Attachment> parseMultiple(Cursor cursor) {
    List<Attachment> attachments = new ArrayList<Attachment>();
    int idIdx = cursor.getColumnIndex("_id");
    int noteIdIdx = cursor.getColumnIndex("noteId");
    int positionIdx = cursor.getColumnIndex("position");
    int purposeIdx = cursor.getColumnIndex("purpose");
    int contentIdx = cursor.getColumnIndex("uri");
    int uuidIdx = cursor.getColumnIndex("uuid");
    int syncStateIdx = cursor.getColumnIndex("syncState");
    int lastSyncTimeIdx = cursor.getColumnIndex("lastSyncTime");
    while (cursor.moveToNext()) {
      attachments.add(new Attachment(cursor.getInt(idIdx), cursor.getInt(noteIdIdx),
                                     cursor.getInt(positionIdx),
                                     cursor.getString(purposeIdx), cursor.getString(contentIdx),
                                     cursor.getString(uuidIdx),
                                     SyncState.valueOf(cursor.getString(syncStateIdx)),
                                     cursor.getLong(lastSyncTimeIdx)));
    }
    return attachments;
  }

  @Override
  public String toString() {
    String s = "id: " + id;
    s += ", noteId: " + noteId;
    s += ", position: " + position;
    s += ", purpose: " + purpose;
    s += ", content: " + content;
    s += ", uuid: " + uuid;
    return s;
  }

  /**
   * Refused while a step is in progress. Otherwise the update matches only while the row still
   * holds the current state, so if another writer changed it first, nothing is updated and false
   * is returned. Example: from CHUNKED it writes PUSHING where syncState=CHUNKED, and on success
   * the field becomes PUSHING.
   */
  public boolean transitionToNextState(Context context) {
    boolean success;
    if (syncState.isTransient()
        || (syncState == SyncState.SYNCHRONIZED && syncState == SyncState.CREATED_ON_BACKEND)) {
      success = false;
    } else {
      ContentResolver contentResolver = context.getContentResolver();
      Uri uri = ContentUris.withAppendedId(CogiContract.ATTACHMENT.uri, id);
      ContentValues values = new ContentValues();
      values.put("syncState", syncState.getNextTransitionState().toString());
      success = contentResolver.update(uri, values, "syncState=?",
                                       new String[] { syncState.toString() }) > 0;
      if (success) {
        // The field takes the value just written, so it matches the row.
        syncState = SyncState.valueOf(values.getAsString("syncState"));
      }
    }
    return success;
  }

  /**
   * Whenever a transient state has failed, a new state should be set which is not transient,
   * to allow saving the status in the database.
   * @param context the context to update the data in the database.
   */
  public void markTransitionFailed(Context context) {
    // Falls back to the stable state the step began from, e.g. FINALIZING becomes PUSHED;
    // non-transient states stay as they are.
    changeState(context, syncState.getTransitionFailedState());
  }

  /**
   * Example: PUSHING becomes PUSHED; a non-transient state stays as it is.
   */
  public void markTransitionSuccess(Context context) {
    changeState(context, syncState.getTransitionSuccessState());
  }

  /**
   * Sets FAILED whatever the current state is.
   */
  public void markStateFailed(Context context) {
    changeState(context, SyncState.FAILED);
  }

  /**
   * SYNCHRONIZED and PULLING reset to HAS_CHANGES_ON_BACKEND, whose next step is PULLING;
   * UNSYNCHRONIZED, HAS_CHANGES_ON_BACKEND and RECORDING stay as they are.
   */
  public void resetState(Context context) {
    // Goes back by getResetState, so PUSHING becomes UNSYNCHRONIZED.
    changeState(context, syncState.getResetState());
  }

  /**
   * Updates by id with no check of the current state, unlike transitionToNextState. The field
   * follows only if a row was updated, and the caller gets no result.
   */
  public void changeState(Context context, SyncState state) {
    ContentResolver contentResolver = context.getContentResolver();
    Uri uri = ContentUris.withAppendedId(CogiContract.ATTACHMENT.uri, id);
    ContentValues values = new ContentValues();
    values.put("syncState", state.toString());
    boolean success = contentResolver.update(uri, values, null, null) > 0;
    if (success) {
      syncState = state;
    }
  }


  /**
   * Possible Syncstates of an attachment.
   */
  public enum SyncState {
    /**
     * Attachment on local. Not synced with backend.
     */
    UNSYNCHRONIZED(false),

    /**
     * Attachment object creating call to the backend. It is in progress.
     */
    CREATING_ON_BACKEND(true),

    /**
     * Attachment is created on the backend.
     */
    CREATED_ON_BACKEND(false),

    /**
     * The pcm-file gets chunked.
     */
    CHUNKING(true),

    /**
     * The pcm-file got chunked successfully.
     */
    CHUNKED(false),

    /**
     * The pcm-file and metadata is pushed to the backend. In progress.
     */
    PUSHING(true),

    /**
     * The pcm-file and metadata got pushed successfully.
     */
    PUSHED(false),

    /**
     * Attachment is finalized on the backend. In progress.
     */
    FINALIZING(true),

    /**
     * Attachment is synchronized.
     */
    SYNCHRONIZED(false),

    /**
     * A state has failed.
     */
    FAILED(false),

    /**
     * The attachment has changes on the backend that are not downloaded yet.
     */
    HAS_CHANGES_ON_BACKEND(false),

    /**
     * An attachment is pulling its attributes and files from the backend.
     */
    PULLING(true),

    /**
     * The session is recording.
     */
    RECORDING(true);

    /**
     * True for states in which a step is running; transitionToNextState won't advance from these.
     */
    private boolean isTransient;

    SyncState(boolean isT) {
      isTransient = isT;
    }

    public boolean isTransient() {
      return isTransient;
    }

    /**
     * Sends each transient state back to the state whose next step produced it, e.g. PUSHING to
     * CHUNKED and PULLING to HAS_CHANGES_ON_BACKEND. RECORDING goes to UNSYNCHRONIZED, and every
     * non-transient state maps to itself.
     */
    public SyncState getTransitionFailedState() {
      switch (this) {
        case CREATING_ON_BACKEND:
          return UNSYNCHRONIZED;
        case CHUNKING:
          return CREATED_ON_BACKEND;
        case PUSHING:
          return CHUNKED;
        case FINALIZING:
          return PUSHED;
        case PULLING:
          return HAS_CHANGES_ON_BACKEND;
        case RECORDING:
          return UNSYNCHRONIZED;
        default:
          return this;
      }
    }

    /**
     * FINALIZING and PULLING both end in SYNCHRONIZED. RECORDING ends in UNSYNCHRONIZED, whose
     * next step is CREATING_ON_BACKEND, so a finished recording enters the upload chain at its
     * start.
     */
    public SyncState getTransitionSuccessState() {
      switch (this) {
        case CREATING_ON_BACKEND:
          return CREATED_ON_BACKEND;
        case CHUNKING:
          return CHUNKED;
        case PUSHING:
          return PUSHED;
        case FINALIZING:
          return SYNCHRONIZED;
        case PULLING:
          return SYNCHRONIZED;
        case RECORDING:
          return UNSYNCHRONIZED;
        default:
          return this;
      }
    }

    /**
     * True for CREATED_ON_BACKEND through SYNCHRONIZED in declaration order, plus
     * HAS_CHANGES_ON_BACKEND; false for UNSYNCHRONIZED, CREATING_ON_BACKEND, FAILED, PULLING and
     * RECORDING.
     */
    public boolean indicatesIsCreatedOnBackend() {
      switch (this) {
        case CREATED_ON_BACKEND:
        case PUSHED:
        case FINALIZING:
        case CHUNKED:
        case HAS_CHANGES_ON_BACKEND:
        case CHUNKING:
        case PUSHING:
        case SYNCHRONIZED:
          return true;
        default:
          return false;
      }
    }

    /**
     * Convert this sync state to the total sync state of a session. IN_PROGRESS is returned
     * for all states inside the syncing workflow, including RECORDING and FAILED.
     *
     * @return the total sync state of this sync state
     * */
    Session.TotalSyncState toTotalSyncState() {
      switch (this) {
        case SYNCHRONIZED:
          return Session.TotalSyncState.DONE;
        case PULLING:
        case HAS_CHANGES_ON_BACKEND:
          return Session.TotalSyncState.NOT_DOWNLOADED;
        case CHUNKED:
        case CREATED_ON_BACKEND:
        case UNSYNCHRONIZED:
        case PUSHED:
        case PUSHING:
        case CHUNKING:
        case CREATING_ON_BACKEND:
        case FINALIZING:
        case FAILED:
        case RECORDING:
          return Session.TotalSyncState.IN_PROGRESS;
        default:
          return Session.TotalSyncState.ERROR;
      }
    }

    /**
     * The upload chain runs UNSYNCHRONIZED, CREATING_ON_BACKEND, CREATED_ON_BACKEND, CHUNKING,
     * CHUNKED, PUSHING, PUSHED, FINALIZING, SYNCHRONIZED. This method makes each
     * stable-to-transient step, and getTransitionSuccessState makes the steps out of the transient
     * states. HAS_CHANGES_ON_BACKEND leads to PULLING, and any other state maps to itself.
     */
    public SyncState getNextTransitionState() {
      switch (this) {
        case UNSYNCHRONIZED:
          return CREATING_ON_BACKEND;
        case CREATED_ON_BACKEND:
          return CHUNKING;
        case CHUNKED:
          return PUSHING;
        case PUSHED:
          return FINALIZING;
        case HAS_CHANGES_ON_BACKEND:
          return PULLING;
        default:
          return this;
      }
    }

    /**
     * Anything synced or being pulled goes back to HAS_CHANGES_ON_BACKEND. Every upload state and
     * FAILED go back to UNSYNCHRONIZED, which restarts the upload chain.
     */
    public SyncState getResetState() {
      switch (this) {
        case PULLING:
        case SYNCHRONIZED:
          return HAS_CHANGES_ON_BACKEND;
        case CREATING_ON_BACKEND:
        case CHUNKING:
        case PUSHING:
        case FINALIZING:
        case CREATED_ON_BACKEND:
        case CHUNKED:
        case PUSHED:
        case FAILED:
          return UNSYNCHRONIZED;
        case UNSYNCHRONIZED:
        case HAS_CHANGES_ON_BACKEND:
        case RECORDING:
          return this;
        default:
          return UNSYNCHRONIZED;
      }
    }

    /**
     * True while the attachment waits for a pull from the backend or is in one.
     */
    public boolean isDownloading() {
      switch (this) {
        case PULLING:
        case HAS_CHANGES_ON_BACKEND:
          return true;
        default:
          return false;
      }
    }
  }
}
