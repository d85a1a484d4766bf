/*
 * Converts a session between the local Session model and the cloud JSON format, in both
 * directions. When built from a Session, getJson assembles the outgoing object once and caches it
 * in the json field. The notes, text tags and contact tags in that object come from
 * NoteTranslator, TextTagTranslator and ContactTagTranslator. When built from received JSON,
 * updateSession copies its scalar fields into a local Session with the same UUID. The get...Info
 * methods wrap each element of the child arrays in its own translator, so callers can process
 * notes, tags and shares separately.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import android.content.Context;

import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextTag;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionTranslator
{
	/**
	 * Key names for both directions: the *_ATTRIBUTES keys are written by getJson when sending,
	 * and the *_FROM_SERVER keys are read by the get...Info methods when receiving.
	 */
	interface JsonKey
	{
		String UUID = "uuid";
		String TITLE = "title";
		String DEFAULT_TITLE = "default_title";
		String LINK = "link";
		String START_TIME = "start_time";
		String LAST_ACTIVITY_TIME = "last_activity_time";
		String VERSION_CODE = "version_code";
		String VERSION_TIME = "version_time";
		String PREV_VERSION_CODE = "prev_version_code";
		String IS_DELETED = "is_deleted";
		String SESSION_TYPE = "session_type";
		String NOTES_ATTRIBUTES = "notes_attributes";
		String TEXT_TAGS_ATTRIBUTES = "text_tags_attributes";
		String CONTACT_TAGS_ATTRIBUTES = "contact_tags_attributes";
		
		String NOTES_FROM_SERVER = "notes";
		String TEXT_TAGS_FROM_SERVER = "text_tags";
		String CONTACT_TAGS_FROM_SERVER = "contact_tags";
		String SESSION_PUBLIC_SHARES = "session_public_shares";
	}
	
	/**
	 * Wire values for the session_type key, mapped to and from the Session promo and demo flags.
	 */
	interface SessionType
	{
		String PROMOTIONAL = "promotional";
		String DEMO = "demo";
		String REGULAR = "regular";
	}
	
	/**
	 * The constructors set only one of these two fields; json is also filled in later by getJson
	 * when the translator was built from a Session.
	 */
	private final Session session;
	private JSONObject json;
	
	public SessionTranslator( Session s )
	{
		this.session = s;
	}
	
	public SessionTranslator( JSONObject json )
	{
		this.json = json;
		this.session = null;	// Nulls out final attribute.
	}
	
	/**
	 * Prefers the Session when present. Returns null when the JSON has no uuid (the JSONException
	 * is caught) or when both fields are null.
	 */
	public String getUuid()
	{
		if( session != null )
		{
			return session.getUuid();
		}
		else if( json != null )
		{
			try
			{
				return json.getString( JsonKey.UUID );
			}
			catch( JSONException je )
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * A translator built from JSON returns that object unchanged. One built from a Session fixes
	 * its content on the first call, so later changes to the Session do not appear in the result.
	 */
	public JSONObject getJson( Context context ) throws JSONException
	{
		if( json == null  && session != null )	// Built once, then reused.
		{
			json = new JSONObject();

			json.put( JsonKey.UUID, session.getUuid() );
			json.put( JsonKey.TITLE, session.getTitle( context ) );
			json.put( JsonKey.DEFAULT_TITLE, session.getDefaultTitle() );
			json.put( JsonKey.START_TIME, session.getStartTime() );
			// When the link is null the key is left out entirely, and updateSession then keeps the
			// receiving session's existing link.
			if( session.getLink() != null )
			{
				json.put( JsonKey.LINK, session.getLink() );
			}
			json.put( JsonKey.LAST_ACTIVITY_TIME, session.getLastActivityTime() );
			// Promo is tested before demo, so a session with both flags set is sent as
			// promotional.
			String sessionType = SessionType.REGULAR;
			if (session.isPromo()){
				sessionType = SessionType.PROMOTIONAL;
			}
			else if (session.isDemo()){
				sessionType = SessionType.DEMO;
			}
			json.put(JsonKey.SESSION_TYPE, sessionType);
			json.put( JsonKey.IS_DELETED, session.isDeleted() );
			json.put( JsonKey.VERSION_CODE, session.getVersionCode() );
			json.put( JsonKey.VERSION_TIME, session.getVersionTime() );
			json.put( JsonKey.PREV_VERSION_CODE, session.getLastVersionCode() );

			List<? extends Note> notes = session.getNotes( context );
			// An empty list leaves out the notes_attributes key rather than sending an empty
			// array; the two tag lists below follow the same rule.
			if( notes.size() > 0 )
			{
				ArrayList<JSONObject> noteTranslations = new ArrayList<JSONObject>( notes.size() );
				for( int i = 0; i < notes.size(); i++ )
				{
					NoteTranslator translator = new NoteTranslator( notes.get( i ) );
					noteTranslations.add( translator.getJson( context ) );
				}
				
				JSONArray jsonNotes = new JSONArray( noteTranslations );
				json.put( JsonKey.NOTES_ATTRIBUTES, jsonNotes );
			}
			
			List<TextTag> textTags = session.getTextTags( context );
			if( textTags.size() > 0 )
			{
				ArrayList<JSONObject> textTagTranslations = new ArrayList<JSONObject>( textTags.size() );
				for( int i = 0; i < textTags.size(); i++ )
				{
					TextTagTranslator translator = new TextTagTranslator( textTags.get( i ) );
					textTagTranslations.add( translator.getJson( context ) );
				}
				
				JSONArray jsonTextTags = new JSONArray( textTagTranslations );
				json.put( JsonKey.TEXT_TAGS_ATTRIBUTES, jsonTextTags );
			}
			
			List<ContactTag> contactTags = session.getContactTags( context );
			if( contactTags.size() > 0 )
			{
				ArrayList<JSONObject> contactTagTranslations = new ArrayList<JSONObject>( contactTags.size() );
				for( int i = 0; i < contactTags.size(); i++ )
				{
					ContactTagTranslator translator = new ContactTagTranslator( contactTags.get( i ) );
					contactTagTranslations.add( translator.getJson( context ) );
				}
				
				JSONArray jsonContactTags = new JSONArray( contactTagTranslations );
				json.put( JsonKey.CONTACT_TAGS_ATTRIBUTES, jsonContactTags );
			}
		}
		
		return json;
	}
	
	/**
	 * With a Session, the translator copies it wholesale into s. With JSON, it copies field by
	 * field after checking the UUID. It throws IllegalStateException when neither is set.
	 */
	public void updateSession( Session s ) throws JSONException
	{
		if( session != null )
		{
			s.copyFrom( session );
		}
		else if( json == null )
		{
			throw new IllegalStateException( "both json and session are null in " + SessionTranslator.class.getSimpleName() );
		}
		else
		{
			// A missing uuid key throws JSONException here, before s is touched.
			if( !json.getString( JsonKey.UUID ).equals( s.getUuid() ) )
			{
				throw new IllegalStateException( "JSON UUID is " + json.getString( JsonKey.UUID ) +
						", but session's is " + s.getUuid() );
			}
			
			// isNull is true both for an absent key and for a JSON null, so either one clears the
			// title.
			if( json.isNull( JsonKey.TITLE ) )
			{
				s.setTitle( null );
			}
			else
			{
				s.setTitle( json.getString( JsonKey.TITLE ) );
			}

			if( json.isNull( JsonKey.DEFAULT_TITLE ) )
			{
				s.setDefaultTitle( null );
			}
			else
			{
				s.setDefaultTitle( json.getString( JsonKey.DEFAULT_TITLE ) );
			}
			
			if( !json.isNull( JsonKey.LINK ) )
			{
				s.setLink( json.getString( JsonKey.LINK ) );
			}
			
			// These keys are required: a missing one throws JSONException after the title and link
			// have already been written to s, leaving s partly updated.
			s.setStartTime( json.getLong( JsonKey.START_TIME ) );
			s.setLastActivityTime( json.getLong( JsonKey.LAST_ACTIVITY_TIME  )  );
			s.setVersionCode( json.getString( JsonKey.VERSION_CODE ) );
			s.setVersionTime( json.getLong( JsonKey.VERSION_TIME ) );
			s.setIsDeleted( json.getBoolean( JsonKey.IS_DELETED ) );
			// A type other than the three known values leaves the demo and promo flags as they
			// were.
			String type = json.getString( JsonKey.SESSION_TYPE );
			if( SessionType.REGULAR.equals( type ) )
			{
				s.setDemo(false);
				s.setPromo(false);
			}
			else if( SessionType.DEMO.equals( type ) )
			{
				s.setDemo(true);
				s.setPromo(false);
			}
			else if( SessionType.PROMOTIONAL.equals( type ) )
			{
				s.setDemo(false);
				s.setPromo(true);
			}
		}
	}
	
	/**
	 * Reads the server's notes array. A missing key gives an empty list, and the elements keep the
	 * array's order. It throws when json is null, which happens for a Session-built translator
	 * until getJson has run.
	 */
	public List<NoteTranslator> getNoteInfo() throws JSONException
	{
		List<NoteTranslator> translators = new LinkedList<NoteTranslator>();
		
		if( json == null )
		{
			throw new IllegalStateException();	// Can not complete Note translation without SessionTranslation.
		}
		else
		{
			if( json.has( JsonKey.NOTES_FROM_SERVER ) ){
				JSONArray noteTranslations = json.getJSONArray( JsonKey.NOTES_FROM_SERVER );
				for( int i = 0; i < noteTranslations.length(); i++ )
				{
					translators.add( new NoteTranslator( noteTranslations.getJSONObject( i ) ) );
				}
			}
		}
		
		return translators;
	}
	
	/**
	 * Same pattern as getNoteInfo, for the text_tags array.
	 */
	public List<TextTagTranslator> getTextTagInfo() throws JSONException
	{
		List<TextTagTranslator> translators = new LinkedList<TextTagTranslator>();
		
		if( json == null )
		{
			throw new IllegalStateException();	// Can not complete Text Tag translation without SessionTranslation.
		}
		else
		{
			if( json.has( JsonKey.TEXT_TAGS_FROM_SERVER ) )
			{
				JSONArray textTagTranslations = json.getJSONArray( JsonKey.TEXT_TAGS_FROM_SERVER );
				for( int i = 0; i < textTagTranslations.length(); i++ )
				{
					translators.add( new TextTagTranslator( textTagTranslations.getJSONObject( i ) ) );
				}
			}
		}
		
		return translators;
	}
	
	/**
	 * Same pattern as getNoteInfo, for the contact_tags array.
	 */
	public List<ContactTagTranslator> getContactTagInfo() throws JSONException
	{
		List<ContactTagTranslator> translators = new LinkedList<ContactTagTranslator>();
		
		if( json == null )
		{
			throw new IllegalStateException();
		}
		else
		{
			if( json.has( JsonKey.CONTACT_TAGS_FROM_SERVER ) )
			{
				JSONArray contactTagTranslations = json.getJSONArray( JsonKey.CONTACT_TAGS_FROM_SERVER );
				for( int i = 0; i < contactTagTranslations.length(); i++ )
				{
					translators.add( new ContactTagTranslator( contactTagTranslations.getJSONObject( i ) ) );
				}
			}
		}
		
		return translators;
	}
	
	/**
	 * Same pattern as getNoteInfo, for the session_public_shares array.
	 */
	public List<SessionShareTranslator> getSessionShareInfo() throws JSONException
	{
		List<SessionShareTranslator> translators = new LinkedList<SessionShareTranslator>();
		
		if( json == null )
		{
			throw new IllegalStateException();
		}
		else
		{
			if( json.has( JsonKey.SESSION_PUBLIC_SHARES ) )
			{
				JSONArray sessionShareTranslations = json.getJSONArray( JsonKey.SESSION_PUBLIC_SHARES );
				for( int i = 0; i < sessionShareTranslations.length(); i++ )
				{
					translators.add( new SessionShareTranslator( sessionShareTranslations.getJSONObject( i ) ) );
				}
			}
		}
		
		return translators;
	}
}
