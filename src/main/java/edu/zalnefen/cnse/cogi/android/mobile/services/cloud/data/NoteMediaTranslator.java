/*
 * Reads one media entry of a note as received in JSON, exposing its UUID and whether its purpose
 * is the content medium. Both getters throw IllegalStateException when built with null JSON, and
 * JSONException when the key is missing.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteMediaTranslator {

    final JSONObject json;
    
    
    public NoteMediaTranslator(JSONObject json) {
        this.json = json;
    }
    
    
    public String getUuid() throws JSONException {
        if (this.json != null) {
            return this.json.getString(NoteMediaTranslator.JsonKey.UUID);
        }
        throw new IllegalStateException("missing json");
    }
    
    
    public boolean isContent() throws JSONException {
        if (this.json != null) {
            return NoteMediaTranslator.MediumPurpose.CONTENT.
                    equals(this.json.getString(NoteMediaTranslator.JsonKey.PURPOSE));
        }
        throw new IllegalStateException("missing json");
    }
    
    
    /**
     * Purpose value that isContent compares against and that NoteTranslator writes for outgoing
     * media.
     */
    interface MediumPurpose {
        
        public static final String CONTENT = "content";
    }
    
    
    /**
     * Keys shared with NoteTranslator, which writes order, purpose, type and UUID into outgoing
     * media entries.
     */
    interface JsonKey {
        
        public static final String PURPOSE = "purpose";
        
        public static final String PROPERTIES = "properties";
        
        public static final String NOTE_MEDIA_TYPE = "note_media_type";
        
        public static final String UUID = "uuid";
        
        public static final String NOTE_MEDIA_ORDER = "note_media_order";
    }
}
