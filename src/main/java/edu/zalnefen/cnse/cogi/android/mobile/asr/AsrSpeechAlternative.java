/*
 * One recognition alternative: its transcript text, an optional confidence and the words that make
 * it up. fromWatson builds it from a Watson SpeechAlternative by pairing word confidences with
 * timestamps. fromJson and the Parcel constructor rebuild what toJson and writeToParcel wrote, and
 * AsrTranscript reads its text, words and end time. Both serialized forms must keep the field
 * order and null encoding that their reader expects.
 */
package edu.zalnefen.cnse.cogi.android.mobile.asr;

import android.os.Parcel;
import android.os.Parcelable;

import com.ibm.watson.developer_cloud.speech_to_text.v1.model.SpeechAlternative;
import com.ibm.watson.developer_cloud.speech_to_text.v1.model.SpeechTimestamp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AsrSpeechAlternative implements Parcelable
{
    private String          transcript;
    /**
     * Null when the source gave no confidence; both serialized forms keep that null.
     */
    private Double          confidence;
    /**
     * Word entries in spoken order; only the last one is used for the end time.
     */
    private final List<AsrWord> words;
    

    private AsrSpeechAlternative()
    {
        words = new ArrayList<>();
    }
    

    private AsrSpeechAlternative( Parcel in )
    {
        transcript = in.readString();
        words = in.createTypedArrayList( AsrWord.CREATOR );
        // After the words come a flag byte and a double that is always present, NaN when the flag
        // is zero.
        if ( in.readByte() != 0x00 )
            confidence = Double.valueOf( in.readDouble() );
        else
        {
            confidence = null;
            // The placeholder double is read and dropped so that later reads stay aligned.
            in.readDouble();
        }
    }
    
    
    static AsrSpeechAlternative fromWatson( SpeechAlternative watsonAlternative )
    {
        AsrSpeechAlternative result = new AsrSpeechAlternative();

        result.transcript = watsonAlternative.getTranscript();
        result.confidence = watsonAlternative.getConfidence();
        
        // Words come from the confidences if present, paired with timestamps
        // only when both lists line up; otherwise from the timestamps alone.
        if ( watsonAlternative.getWordConfidences() != null )
        {
            // Pairing by index needs equal counts. With 3 confidences and 2 timestamps, all 3
            // words are built without times.
            boolean haveTimestamps = watsonAlternative.getTimestamps() != null
                                     && watsonAlternative.getTimestamps().size()
                                        == watsonAlternative.getWordConfidences().size();
            for ( int i=0; i<watsonAlternative.getWordConfidences().size(); i++ )
            {
                SpeechTimestamp word = haveTimestamps
                                           ? watsonAlternative.getTimestamps().get(i)
                                           : null;
                result.words.add( AsrWord.fromWatson(
                        watsonAlternative.getWordConfidences().get(i), word ));
            }
        }
        else if ( watsonAlternative.getTimestamps() != null )
            for ( SpeechTimestamp t : watsonAlternative.getTimestamps() )
                result.words.add( AsrWord.fromWatson( null, t ) );
        
        // With neither list present, the alternative has no words.
        return result;
    }
    

    private interface JsonKey
    {
        final static String TRANSCRIPT  = "transcript";
        final static String CONFIDENCE  = "confidence";
        final static String WORDS       = "words";
    }
    

    static AsrSpeechAlternative fromJson( JSONObject jsonAlternative )
        throws JSONException
    {
        AsrSpeechAlternative result = new AsrSpeechAlternative();
        
        // isNull is true both for a missing key and for a JSON null, so either one gives a null
        // field.
        result.transcript = jsonAlternative.isNull( JsonKey.TRANSCRIPT )
                            ? null
                            : jsonAlternative.getString( JsonKey.TRANSCRIPT );

        result.confidence = jsonAlternative.isNull( JsonKey.CONFIDENCE )
                            ? null
                            : Double.valueOf( jsonAlternative.getDouble( JsonKey.CONFIDENCE ));
        
        // A missing words key leaves the list empty.
        JSONArray jsonArray = jsonAlternative.has( JsonKey.WORDS )
                              ? jsonAlternative.getJSONArray( JsonKey.WORDS )
                              : null;
        
        if ( jsonArray != null )
            for ( int i=0; i<jsonArray.length(); i++ )
            {
                JSONObject word = jsonArray.getJSONObject(i);
                if ( word != null )
                    result.words.add( AsrWord.fromJson( word ) );
            }
        
        return result;
    }
    

    String getTranscript()
    {
        return transcript;
    }
    

    List<AsrWord> getWords()
    {
        return words;
    }
    

    /**
     * Null when there are no words or the last word has no end time; earlier words are not
     * consulted.
     */
    Double getTranscriptEndTime()
    {
        Double result = null;
        
        if ( words.isEmpty() )
            return result;
        
        AsrWord lastWord = words.get( words.size() - 1 );
        if ( lastWord != null )
            result = lastWord.getEndTime();
        
        return result;
    }

    
    JSONObject toJson()
        throws JSONException
    {
        JSONObject result = new JSONObject();
        
        result.put( JsonKey.TRANSCRIPT,  transcript );
        // Android's JSONObject.put drops the key when confidence is null, and the isNull check in
        // fromJson turns that absence back into null.
        result.put( JsonKey.CONFIDENCE,  confidence );
        
        JSONArray subArray = new JSONArray();
        for ( AsrWord w : words )
            subArray.put( w.toJson() );
        result.put( JsonKey.WORDS,  subArray );
        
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
        // The order must match the Parcel constructor: text, then words, then the confidence flag
        // and value.
        out.writeString( transcript  );
        out.writeTypedList( words );
        // The double is written even for a null confidence, so the record always has the same
        // shape.
        out.writeByte( (byte)( confidence == null? 0x00 : 0x01 ));
        if ( confidence != null )
            out.writeDouble( confidence.doubleValue() );
        else
            out.writeDouble( Double.NaN );
    }
    

    public static final Parcelable.Creator<AsrSpeechAlternative> CREATOR = new Parcelable.Creator<AsrSpeechAlternative>()
    {
        public AsrSpeechAlternative createFromParcel( Parcel in )
        {
            return new AsrSpeechAlternative( in );
        }

        public AsrSpeechAlternative[] newArray( int size )
        {
            return new AsrSpeechAlternative[ size ];
        }
    };


    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        
        sb.append( "AsrSpeechAlternative{" );
        sb.append( "transcript='" ).append( transcript ).append( '\'' );
        sb.append( ", confidence=" ).append( confidence );
        sb.append( ", words=" ).append( words );
        sb.append( '}' );
        
        return sb.toString();
    }
}
