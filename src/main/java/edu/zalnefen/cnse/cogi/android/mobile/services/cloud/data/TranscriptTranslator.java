/*
 * Applies a received transcript to an attachment, but only when the JSON uuid equals the
 * attachment's uuid.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data;

import edu.zalnefen.cnse.cogi.android.mobile.data.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class TranscriptTranslator
{
	interface JsonKey
	{
		String UUID = "uuid";
		String TRANSCRIPT_TEXT = "transcript_text";
	}
	
	private final JSONObject json;
	
	public TranscriptTranslator( JSONObject json )
	{
		this.json = json;
	}
	
	/**
	 * Returns false and leaves the attachment untouched on a UUID mismatch. A missing uuid or
	 * transcript_text key throws JSONException; because the check runs first, transcript_text is
	 * read only after a match.
	 */
	public boolean updateTranscript( Attachment a ) throws JSONException
	{
		boolean uuidCorrect = false;
		if( a.getUuid().equals( json.getString( JsonKey.UUID ) ) )
		{
			a.setContent( json.getString( JsonKey.TRANSCRIPT_TEXT ) );
			uuidCorrect = true;
		}
		return uuidCorrect;
	}
}
