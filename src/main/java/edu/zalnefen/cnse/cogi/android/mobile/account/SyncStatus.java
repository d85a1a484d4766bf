package edu.zalnefen.cnse.cogi.android.mobile.account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How far an account's sessions have been synchronized with the cloud. Kept as JSON in the
 * account's user data by {@link CogiAuthenticator}. A new status has never synced (both times 0).
 */
public class SyncStatus {

    private static final String KEY_SESSIONS_UPDATE_SERVER_TIME = "sessions_update_server_time";
    private static final String KEY_SESSIONS_UPDATE_LOCAL_TIME = "sessions_update_local_time";

    /** Server time of the last pulled list of updated sessions, as the server reported it. */
    private long lastSessionsUpdateServerTime;
    /** Local clock when that list was pulled. */
    private long lastSessionsUpdateLocalTime;

    public SyncStatus() {
    }

    public static SyncStatus parseJSON(JSONObject json) throws JSONException {
        SyncStatus status = new SyncStatus();
        status.lastSessionsUpdateServerTime = json.getLong(KEY_SESSIONS_UPDATE_SERVER_TIME);
        status.lastSessionsUpdateLocalTime = json.getLong(KEY_SESSIONS_UPDATE_LOCAL_TIME);
        return status;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_SESSIONS_UPDATE_SERVER_TIME, lastSessionsUpdateServerTime);
        json.put(KEY_SESSIONS_UPDATE_LOCAL_TIME, lastSessionsUpdateLocalTime);
        return json;
    }

    public long getLastSessionsUpdateServerTime() {
        return lastSessionsUpdateServerTime;
    }

    /** @return milliseconds of local time since the last list of updated sessions was pulled */
    public long getTimeSinceLastSessionsUpdate() {
        return System.currentTimeMillis() - lastSessionsUpdateLocalTime;
    }

    public void setSessionsUpdated(long serverTime, long localTime) {
        this.lastSessionsUpdateServerTime = serverTime;
        this.lastSessionsUpdateLocalTime = localTime;
    }
}
