/*
 * Holds the ordered speech-to-text transcripts of one recording and turns them into readable
 * output. Instances come from a Watson SpeechResults through fromWatson, from stored JSON through
 * fromJson, or from a Parcel, and each of these fills the same transcripts list that every other
 * method reads. getBestTranscript joins the best text of each transcript into punctuated
 * paragraphs, getBestTranscriptWords flattens their word entries, and getTimedTranscriptParts
 * groups the text into time buckets. toJson and writeToParcel write the list back out so that the
 * matching readers rebuild it in the same order.
 */
package edu.zalnefen.cnse.cogi.android.mobile.asr;

import android.os.Parcel;
import android.os.Parcelable;

import com.ibm.watson.developer_cloud.speech_to_text.v1.model.SpeechResults;
import com.ibm.watson.developer_cloud.speech_to_text.v1.model.Transcript;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsrResult implements Parcelable
{
    /**
     * Transcripts in recognition order; every output method walks them from front to back.
     */
    private final List<AsrTranscript>   transcripts;

    /**
     * Written under the version key by toJson; fromJson does not read it back.
     */
    static final int                    SERIALIZATION_VERSION  = 1;
    

    private AsrResult()
    {
        transcripts = new LinkedList<>();
    }
    
    
    private AsrResult( Parcel in )
    {
        // Reads the list written by writeToParcel, which is the only thing in the parcel.
        transcripts = in.createTypedArrayList( AsrTranscript.CREATOR );
    }
    
    
    static AsrResult fromWatson( SpeechResults watsonResult )
    {
        AsrResult result = new AsrResult();
        
        for ( Transcript t : watsonResult.getResults() )
            result.transcripts.add( AsrTranscript.fromWatson( t ) );
        
        return result;
    }
    

    /**
     * Adds the other result's transcript objects to the end of this list, so both results then
     * hold the same objects.
     */
    void appendTranscripts( AsrResult result )
    {
        transcripts.addAll( result.transcripts );
    }
    

    private interface JsonKey
    {
        final static String VERSION     = "version";
        final static String TRANSCRIPTS = "transcripts";
    }
    

    /**
     * A missing transcripts key gives a result with no transcripts rather than an error.
     */
    public static AsrResult fromJson( JSONObject jsonResult )
        throws JSONException
    {
        AsrResult result = new AsrResult();
        
        JSONArray jsonArray = jsonResult.has( JsonKey.TRANSCRIPTS )
                              ? jsonResult.getJSONArray( JsonKey.TRANSCRIPTS )
                              : null;
        
        if ( jsonArray != null )
            for ( int i=0; i<jsonArray.length(); i++ )
            {
                JSONObject transcript = jsonArray.getJSONObject(i);
                if ( transcript != null )
                    result.transcripts.add( AsrTranscript.fromJson( transcript ));
            }
        
        return result;
    }
    

    public String getBestTranscript()
    {
        String result = "";
        if ( transcripts.size() > 0 )
        {
            // Initialize an occasional paragraph break threshold of
            // 6-11 transcripts.
            int threshold = 6 + transcripts.get( 0 ).getBestTranscript().length() % 6;
            // c counts transcripts since the last break. With threshold 6, the check c++ >
            // threshold first holds when c is 7, so the break is added after the eighth transcript
            // of the paragraph. The first length taken mod 6 makes the starting threshold anywhere
            // from 6 to 11.
            int c = 0;
            
            boolean capitalizeFirstLetter = true;
            for ( int i=0; i<transcripts.size(); i++ )
            {
                AsrTranscript t = transcripts.get( i );
                String s = t.getBestTranscript();
                
                // Capitalize the first letter of a phrase that follows a final result.
                String r = capitalizeFirstLetter && s.length() > 1
                           ? s.substring(0,1).toUpperCase() + s.substring( 1 )
                           : s;
                // The finality of this transcript decides whether the next one is capitalized, and
                // it is also reused below to end this phrase with a period. Strings of one
                // character are never capitalized.
                capitalizeFirstLetter = t.isFinal();
                
                // At the end of a phrase, tidy things up.
                if ( capitalizeFirstLetter && s.length() > 0 )
                    r = r.trim() + ".  ";
                
                // Once the threshold is passed and the end is not near, break
                // the paragraph and pick a new threshold from the current phrase.
                if ( c++ > threshold  &&  i < transcripts.size() - 4 )
                {
                    // The new threshold comes from the length of the text just formed, period
                    // included. No break is added while i is one of the last four indices.
                    threshold = 6 + r.length() % 6;
                    r += "\n\n";
                    c = 0;
                }
                
                // Example: "hello there " (final) followed by "ok" (not final) gives "Hello there.
                // Ok".
                result += r;
            }
        }
        
        return result;
    }
    
    
    public AsrWord[] getBestTranscriptWords()
    {
        AsrWord[] result;
        if ( transcripts.size() > 0 )
        {
            // Words stay in transcript order, and each transcript has already left out its
            // hesitation markers.
            List<AsrWord> l = new ArrayList<AsrWord>();
            for ( AsrTranscript t : transcripts )
                l.addAll( t.getBestTranscriptWords() );
            result = l.toArray( new AsrWord[0] );
        }
        else
            result = new AsrWord[0];
        
        return result;
    }
    
    
    /**
     * dt is the bucket length. A transcript closes the current part when its end time is unknown
     * or passes the running boundary, and the boundary then moves forward by one dt only. Example
     * with dt 5 and end times 3, 6, 8, 12: parts end at 6 (first two texts) and 12 (last two), and
     * the boundary finishes at 15.
     */
    public List<TimedTranscriptPart> getTimedTranscriptParts( double dt )
    {
        List<TimedTranscriptPart> result = new ArrayList<>();
        
        // Combine sequential transcripts into chunks of dt seconds.
        double nextEndTime = dt;
        // The part being filled. Its text stays null until the first append, which is how the
        // final check tells a started part from an untouched one, even when the appended text is
        // an empty string.
        TimedTranscriptPart intermediate = new TimedTranscriptPart();
        for ( AsrTranscript t : transcripts )
        {
            intermediate.appendText( t.getBestTranscript() );
            if ( t.getEndTime() == null  ||  t.getEndTime() > nextEndTime )
            {
                // A part takes the end time of the transcript that closed it, so that end time can
                // be null.
                intermediate.endTime = t.getEndTime();
                result.add( intermediate );
                
                intermediate = new TimedTranscriptPart();
                nextEndTime += dt;
            }
        }
        // Add unfinished interval if necessary.
        if ( intermediate.getTranscript() != null )
            result.add( intermediate );
        
        return result;
    }
    
    
    /**
     * One bucket of transcript text, with the pieces joined with no separator.
     */
    public static class TimedTranscriptPart
    {
        private String      transcript;
        private Double      endTime;
        
        
        void appendText( String text )
        {
            if ( transcript == null )
                transcript = text;
            else
                transcript += text;
        }
        

        public String getTranscript()
        {
            return transcript;
        }
        

        public Double getEndTime()
        {
            return endTime;
        }
    }
    

    public JSONObject toJson()
        throws JSONException
    {
        JSONObject result = new JSONObject();
        
        result.put( JsonKey.VERSION, SERIALIZATION_VERSION );
        
        JSONArray subArray = new JSONArray();
        for ( AsrTranscript t : transcripts )
            subArray.put( t.toJson() );
        result.put( JsonKey.TRANSCRIPTS, subArray );
        
        return result;
    }
    

    @Override
    public int describeContents()
    {
        return 0;
    }
    

    @Override
    public void writeToParcel( Parcel out, int flags )
    {
        // Only the transcript list is written; the private Parcel constructor reads it back the
        // same way.
        out.writeTypedList( transcripts );
    }
    

    public static final Parcelable.Creator<AsrResult> CREATOR = new Parcelable.Creator<AsrResult>()
    {
        public AsrResult createFromParcel( Parcel in )
        {
            return new AsrResult( in );
        }
        

        public AsrResult[] newArray( int size )
        {
            return new AsrResult[ size ];
        }
    };
    

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append( "AsrResult{transcripts=" ).append( transcripts ).append( '}' );
        
        return sb.toString();
    }
}
