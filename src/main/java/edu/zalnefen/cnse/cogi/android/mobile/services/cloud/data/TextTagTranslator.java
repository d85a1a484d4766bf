/*
 * Translates a single text tag in one of two directions. Outgoing, it turns a TextTag into a JSON
 * object with time and text. Incoming, it turns a received object into a new TextTag for a given
 * session, or compares it with an existing tag. The methods that read JSON require the JSON
 * constructor and throw IllegalArgumentException without it.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.Text;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextTag;

import org.json.JSONException;
import org.json.JSONObject;

public class TextTagTranslator
{
	interface JsonKey
	{
		String TEXT = "text";
		String TIME = "time";
	}
	
	/*
	 * Set when sending tags to the server.
	 */
	private TextTag textTag;
	
	/*
	 * Set when receiving tags from the server.
	 */
	private JSONObject json;
	
	public TextTagTranslator( TextTag tt )
	{
		this.textTag = tt;
	}
	
	public TextTagTranslator( JSONObject json )
	{
		this.json = json;
	}
	
	public JSONObject getJson( Context context ) throws JSONException
	{
		if( json == null )	// Built once, then reused.
		{
			json = new JSONObject();
			json.put( JsonKey.TIME, textTag.getTime() );
			json.put( JsonKey.TEXT, textTag.getText().getText() );
		}
		return json;
	}
	
	/**
	 * Builds a fresh tag owned by the session's id. Text becomes null when the key is absent or
	 * JSON null, while a missing time throws JSONException.
	 */
	public TextTag createTag( Session s ) throws JSONException
	{
		if( json == null )
		{
			throw new IllegalArgumentException( "no json" );
		}
		
		String text = null;
		if( !json.isNull( JsonKey.TEXT ) )
		{
			text = json.getString( JsonKey.TEXT );
		}
		
		Text txt = new Text( text );
		TextTag tag = new TextTag( s.getId(), txt );
		tag.setTime( json.getLong( JsonKey.TIME ) );
		
		return tag;
	}
	
	/**
	 * For example, a received object {time: 1500, text: "a"} matches only a tag with time 1500 and
	 * text exactly "a"; time 1500 with text "A" does not match.
	 */
	public boolean matchesTag( TextTag tag ) throws JSONException
	{
		if( json == null )
		{
			throw new IllegalArgumentException( "no json" );
		}
		
		boolean result = false;
		
		// Both time and text must match exactly. A missing text key matches a tag with no text.
		String jsonText = json.isNull( JsonKey.TEXT ) ? null : json.getString( JsonKey.TEXT );
		if( json.getLong( JsonKey.TIME ) == tag.getTime() &&
			( jsonText == null ? tag.getText().getText() == null : jsonText.equals( tag.getText().getText() ) ) )
		{
			result = true;
		}
		
		return result;
	}
}
