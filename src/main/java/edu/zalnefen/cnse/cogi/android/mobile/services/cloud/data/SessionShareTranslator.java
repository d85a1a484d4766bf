/*
 * Wraps a session share's JSON and reads its UUID, throwing IllegalStateException when built with
 * null JSON and JSONException when the uuid key is missing.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionShareTranslator {

    final JSONObject json;
    
    
    public SessionShareTranslator(JSONObject json) {
        this.json = json;
    }
    
    
    public String getUuid() throws JSONException {
        if (this.json != null) {
            return this.json.getString(SessionShareTranslator.JsonKey.UUID);
        }
        throw new IllegalStateException("missing json");
    }

    
    interface JsonKey {
        
        public static final String UUID = "uuid";
    }
}
