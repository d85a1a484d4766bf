/*
 * One recognized word with an optional confidence and optional start and end times. fromWatson
 * fills it from a Watson word confidence, a timestamp or both, and fromText builds bare entries
 * from plain text. fromJson and the Parcel constructor rebuild what toJson and writeToParcel
 * wrote. getWord returns the text with misrecognitions mapped, while the stored field and both
 * serialized forms keep the raw word.
 */
package edu.zalnefen.cnse.cogi.android.mobile.asr;

import android.os.Parcel;
import android.os.Parcelable;

import com.ibm.watson.developer_cloud.speech_to_text.v1.model.SpeechTimestamp;
import com.ibm.watson.developer_cloud.speech_to_text.v1.model.SpeechWordConfidence;

import org.json.JSONException;
import org.json.JSONObject;

public class AsrWord implements Parcelable
{
    
    /**
     * Raw recognized text; it can be null when read back from JSON.
     */
    private String      word;
    /**
     * This field and the two times below each stay null when their source lacks them.
     */
    private Double      confidence;
    private Double      startTime;
    private Double      endTime;


    private AsrWord()
    {
    }
    
    /**
     * Splits on runs of non-word characters, so "hello, world" gives two entries, "hello" and
     * "world". The entries have no confidence or times.
     */
    public static AsrWord[] fromText(String t)
    {
        String[] array = t.split("\\W+");
        AsrWord[] list = new AsrWord[array.length];
        for(int i=0; i< array.length; i++)
        {
            list[i] = new AsrWord();
            list[i].word = array[i];
        }
        return list;
    }
    

    private AsrWord( Parcel in )
    {
        word = in.readString();
        // Each of the three numbers is stored as a flag byte followed by a double. A zero flag
        // means null, and its NaN placeholder is read and discarded so that later reads stay
        // aligned.
        if ( in.readByte() != 0x00 )
            confidence = Double.valueOf( in.readDouble() );
        else
        {
            confidence = null;
            in.readDouble();
        }
        if ( in.readByte() != 0x00 )
            startTime = Double.valueOf( in.readDouble() );
        else
        {
            startTime = null;
            in.readDouble();
        }
        if ( in.readByte() != 0x00 )
            endTime = Double.valueOf( in.readDouble() );
        else
        {
            endTime = null;
            in.readDouble();
        }
    }
    
    
    /**
     * The confidence side supplies the text and confidence when present, and the timestamp side
     * supplies both times. Passing two nulls throws IllegalArgumentException.
     */
    static AsrWord fromWatson( SpeechWordConfidence watsonConfidence, SpeechTimestamp watsonTimestamp )
    {
        if ( watsonConfidence == null && watsonTimestamp == null )
            throw new IllegalArgumentException(
                "At least one of watsonConfidence or watsonTimestamp must be non-null.");
        
        AsrWord result = new AsrWord();
        
        if ( watsonConfidence != null )
        {
            result.word = watsonConfidence.getWord();
            result.confidence = watsonConfidence.getConfidence();
        }
        else
            result.word = watsonTimestamp.getWord();
        
        if ( watsonTimestamp != null )
        {
            result.startTime = watsonTimestamp.getStartTime();
            result.endTime = watsonTimestamp.getEndTime();
        }
        
        return result;
    }
    

    private interface JsonKey
    {
        final static String WORD        = "word";
        final static String CONFIDENCE  = "confidence";
        final static String START_TIME  = "start_time";
        final static String END_TIME    = "end_time";
    }
    

    static AsrWord fromJson( JSONObject jsonWord )
        throws JSONException
    {
        AsrWord result = new AsrWord();
        
        // isNull covers both a missing key and a JSON null, so each field below comes back null in
        // either case.
        result.word = jsonWord.isNull( JsonKey.WORD )
                      ? null
                      : jsonWord.getString( JsonKey.WORD );

        result.confidence = jsonWord.isNull( JsonKey.CONFIDENCE )
                            ? null
                            : Double.valueOf( jsonWord.getDouble( JsonKey.CONFIDENCE ));

        result.startTime = jsonWord.isNull( JsonKey.START_TIME )
                           ? null
                           : Double.valueOf( jsonWord.getDouble( JsonKey.START_TIME ));

        result.endTime = jsonWord.isNull( JsonKey.END_TIME )
                         ? null
                         : Double.valueOf( jsonWord.getDouble( JsonKey.END_TIME ));

        return result;
    }

    
    JSONObject toJson()
        throws JSONException
    {
        JSONObject result = new JSONObject();
        
        // Null fields drop their keys under Android's JSONObject.put, and fromJson reads that back
        // as null. The raw word is written, not the mapped one.
        result.put( JsonKey.WORD,        word );
        result.put( JsonKey.CONFIDENCE,  confidence );
        result.put( JsonKey.START_TIME,  startTime );
        result.put( JsonKey.END_TIME,    endTime );
        
        return result;
    }
    

    public String getWord()
    {
        // The mapping runs on every call and does not change the stored word.
        if ( word == null )
            return null;
        // Map common misrecognitions of "Cogi" to the app name.
        String lf_word = word.replaceAll("c(ordy|orky|oking|olby|ody|okie|oji|ogee|orgi)|k(obe|ogi|oji|ogee|og|orgi)", "cogi");
        return lf_word.replaceAll("C(ordy|orky|oking|olby|ody|okie|oji|ogee|orgi)|K(obe|ogi|oji|ogee|og|orgi)","Cogi");
    }

    public Double getEndTime()
    {
        return endTime;
    }
    

    public Double getStartTime()
    {
        return startTime;
    }
    

    @Override
    public int describeContents()
    {
        return 0;
    }
    

    @Override
    public void writeToParcel( Parcel out, int flags )
    {
        // The order must match the Parcel constructor: text, then confidence, start and end, each
        // as a flag byte and a double.
        out.writeString( word );
        out.writeByte( (byte)( confidence == null? 0x00 : 0x01 ));
        if ( confidence != null )
            out.writeDouble( confidence.doubleValue() );
        else
            out.writeDouble( Double.NaN );
        
        out.writeByte( (byte)( startTime == null? 0x00 : 0x01 ));
        if ( startTime != null )
            out.writeDouble( startTime.doubleValue() );
        else
            out.writeDouble( Double.NaN );
        
        out.writeByte( (byte)( endTime ==  null? 0x00 : 0x01 ));
        if ( endTime != null )
            out.writeDouble( endTime.doubleValue() );
        else
            out.writeDouble( Double.NaN );
    }
    

    public static final Parcelable.Creator<AsrWord> CREATOR = new Parcelable.Creator<AsrWord>()
    {
        public AsrWord createFromParcel( Parcel in )
        {
            return new AsrWord( in );
        }

        public AsrWord[] newArray( int size )
        {
            return new AsrWord[ size ];
        }
    };


    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        
        sb.append( "AsrWord{" );
        sb.append( "word='" ).append( word ).append( '\'' );
        sb.append( ", confidence=" ).append( confidence );
        sb.append( ", startTime=" ).append( startTime );
        sb.append( ", endTime=" ).append( endTime );
        sb.append( '}' );
        
        return sb.toString();
    }
    

}
