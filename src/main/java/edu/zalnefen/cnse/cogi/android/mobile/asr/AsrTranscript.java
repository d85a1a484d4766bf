/*
 * One recognition segment: its list of alternatives and whether the service marked it final.
 * Instances come from fromWatson, fromJson or a Parcel. AsrResult reads only the first
 * alternative, through getBestTranscript, getBestTranscriptWords and getEndTime. toJson and
 * writeToParcel write the alternatives and then the final flag, in the layout their readers
 * expect.
 */
package edu.zalnefen.cnse.cogi.android.mobile.asr;

import android.os.Parcel;
import android.os.Parcelable;

import com.ibm.watson.developer_cloud.speech_to_text.v1.model.SpeechAlternative;
import com.ibm.watson.developer_cloud.speech_to_text.v1.model.Transcript;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AsrTranscript implements Parcelable
{
    // Wraps a Watson transcript: its speech alternatives and whether it is final.
    
    private final List<AsrSpeechAlternative>   alternatives;
    /**
     * Defaults to true, which fromJson also uses when the flag is absent.
     */
    private boolean                                 isFinal = true;

    
    private AsrTranscript()
    {
        alternatives = new ArrayList<>();
    }
    

    private AsrTranscript( Parcel in )
    {
        // The order must match writeToParcel: the alternatives list, then one flag byte.
        alternatives = in.createTypedArrayList( AsrSpeechAlternative.CREATOR );
        isFinal = in.readByte() != 0x00;
    }

    
    static AsrTranscript fromWatson( Transcript watsonTranscript )
    {
        AsrTranscript result = new AsrTranscript();
        
        result.isFinal = watsonTranscript.isFinal();
        for ( SpeechAlternative sa : watsonTranscript.getAlternatives() )
            result.alternatives.add( AsrSpeechAlternative.fromWatson( sa ) );
        
        return result;
    }
    

    private interface JsonKey
    {
        final static String ALTERNATIVES    = "alternatives";
        final static String IS_FINAL        = "is_final";
    }
    

    static AsrTranscript fromJson( JSONObject jsonTranscript )
        throws JSONException
    {
        AsrTranscript result = new AsrTranscript();
        
        JSONArray jsonArray = jsonTranscript.has( JsonKey.ALTERNATIVES )
                              ? jsonTranscript.getJSONArray( JsonKey.ALTERNATIVES )
                              : null;
        
        if ( jsonArray != null )
            for ( int i=0; i<jsonArray.length(); i++ )
            {
                JSONObject a = jsonArray.getJSONObject(i);
                if ( a != null )
                    result.alternatives.add( AsrSpeechAlternative.fromJson( a ) );
            }
        
        // A missing is_final key counts as final, matching the field's default.
        result.isFinal = !jsonTranscript.has( JsonKey.IS_FINAL )  ||
                          jsonTranscript.getBoolean( JsonKey.IS_FINAL );
        
        return result;
    }
    

    /**
     * The first alternative is taken as the best, and with none the result is an empty string. The
     * cleanup runs on each call, and the stored transcript keeps the raw text.
     */
    String getBestTranscript()
    {
        // Drop hesitation markers and map misrecognitions of "Cogi" to the app name.
        return alternatives.size() > 0
                    ? alternatives.get(0).getTranscript()
                            .replaceAll( "%HESITATION\\s{0,}", "" )
                            .replaceAll("c(ordy|orky|oking|olby|ody|okie|oji|ogee|orgi)|k(obe|ogi|oji|ogee|og|orgi)", "cogi")
                            .replaceAll("C(ordy|orky|oking|olby|ody|okie|oji|ogee|orgi)|K(obe|ogi|oji|ogee|og|orgi)", "Cogi")
                    : "";
    }
    

    List<AsrWord> getBestTranscriptWords()
    {
        if ( alternatives.size() > 0 )
        {
            // Copies the first alternative's words so that removing markers leaves the stored list
            // untouched.
            ArrayList<AsrWord> filtered = new ArrayList<>(alternatives.get( 0 ).getWords());
            List<AsrWord> toRemove = new ArrayList<>();
            
            // Leave out hesitation markers.
            for (AsrWord word : filtered)
            {
                // getWord returns the mapped text; entries whose word is null are kept.
                if(word.getWord()!= null && word.getWord().matches("%HESITATION\\s{0,}")){
                    toRemove.add(word);
                }
            }
            filtered.removeAll(toRemove);
            return filtered;
        }

        else
            return new ArrayList<AsrWord>( 0 );
    }
    

    /**
     * End time of the first alternative's last word. It is null when there are no alternatives or
     * the last word has no end time.
     */
    Double getEndTime()
    {
        Double result = null;
        
        if ( alternatives.size() > 0 )
            result = alternatives.get( 0 ).getTranscriptEndTime();
        
        return result;
    }
    

    public boolean isFinal()
    {
        return isFinal;
    }
    

    JSONObject toJson()
        throws JSONException
    {
        JSONObject result = new JSONObject();
        
        JSONArray subArray = new JSONArray();
        for ( AsrSpeechAlternative a : alternatives )
            subArray.put( a.toJson() );
        result.put( JsonKey.ALTERNATIVES, subArray );
        
        result.put( JsonKey.IS_FINAL,  isFinal );
        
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
        out.writeTypedList( alternatives );
        out.writeByte( (byte)( isFinal ? 0x01 : 0x00 ));
    }
    

    public static final Parcelable.Creator<AsrTranscript> CREATOR = new Parcelable.Creator<AsrTranscript>()
    {
        public AsrTranscript createFromParcel( Parcel in )
        {
            return new AsrTranscript( in );
        }

        public AsrTranscript[] newArray( int size )
        {
            return new AsrTranscript[ size ];
        }
    };


    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        
        sb.append( "AsrTranscript{" );
        sb.append( "alternatives=" ).append( alternatives );
        sb.append( '}' );
        
        return sb.toString();
    }
}
