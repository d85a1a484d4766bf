package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

/**
 * StateKey contains constants needed to persist the State via JSON
 *
 */
public interface StateKey {
    // Json state identifiers
    String CLASS_NAME = "className";
    /**
     * This is the preferences key for the whole serialized state. The other keys are fields inside
     * that JSON.
     */
    String JSON_STATE = "JSONState";
    String SESSSION_ID = "sessionId";
    String NOTE_ID = "noteId";
    String CALL_ID = "callId";
    String CALL_NOTE_ID = "callNoteId";

}
