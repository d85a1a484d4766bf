/*
 * Holds the UUIDs of sessions the server reports as updated, together with the server's current
 * time. It is read either from a JSON response or from values passed in directly. Both fields are
 * final.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatedSessionsList
{
	private interface JsonKey
	{
		String SESSION_UUIDS = "session_uuids";
		String CURRENT_TIME = "current_time";
	}
	
	private final String[] sessionUuids;
	
	private final long serverCurrentTime;
	
	/**
	 * Requires a session_uuids array of strings and a current_time number; either one missing
	 * throws JSONException. An empty array gives a zero-length result.
	 */
	public UpdatedSessionsList( JSONObject root ) throws JSONException
	{
		JSONArray jsonSessionUuids = root.getJSONArray( JsonKey.SESSION_UUIDS );
		sessionUuids = new String[jsonSessionUuids.length()];
		for( int i = 0; i < jsonSessionUuids.length(); i++ )
		{
			sessionUuids[i] = jsonSessionUuids.getString( i );
		}
		
		serverCurrentTime = root.getLong( JsonKey.CURRENT_TIME );
	}
	
	/**
	 * Stores the given array itself rather than a copy, so the caller should not change it
	 * afterwards. An empty array is allowed.
	 */
	public UpdatedSessionsList( String[] sessionUuids, long serverCurrentTime )
	{
		if( sessionUuids == null )
		{
			throw new IllegalArgumentException( "sessionUuids can not be null." );
		}
		
		this.sessionUuids = sessionUuids;
		this.serverCurrentTime = serverCurrentTime;
	}
	
	public String[] getSessionUuids()
	{
		return sessionUuids;
	}
	
	public long getServerCurrentTime()
	{
		return serverCurrentTime;
	}
}
