/*
 * Runs speech recognition for one audio note as a Callable. call checks the recognition
 * preference, sends the note's local audio file to the Watson speech-to-text service and converts
 * the reply to an AsrResult. It then stores that result on the note, may delete the raw audio, and
 * reports the outcome through Result.
 */
package edu.zalnefen.cnse.cogi.android.mobile.asr;

import android.content.Context;

import com.ibm.watson.developer_cloud.speech_to_text.v1.SpeechToText;
import com.ibm.watson.developer_cloud.speech_to_text.v1.model.RecognizeOptions;
import com.ibm.watson.developer_cloud.speech_to_text.v1.model.SpeechResults;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;

import java.util.concurrent.Callable;

import org.json.JSONException;

public class SpeechRecognizer implements Callable<SpeechRecognizer.Result>
{
    public static class Result
    {
        // Tells the caller whether ASR was performed.
        
        public boolean      success     = false;
    }

    
    private static final String LOG_TAG = "SpeechRecognizer";

    
    private final AudioNote     note;
    private final Context       context;
    
    private static final String USERNAME = "WATSON_USERNAME_PLACEHOLDER";
    private static final String PASSWORD = "WATSON_PASSWORD_PLACEHOLDER";
    private static final String ENDPOINT = "https://stream.watsonplatform.net/speech-to-text/api";
    /** Setting holding the speech-to-text service's address; ENDPOINT when unset. */
    public static final String ENDPOINT_KEY = "pref_asr_endpoint";


    public SpeechRecognizer( AudioNote n, Context c )
    {
        note = n;
        context = c;
    }


    /**
     * Reads the address from the app's preferences under ENDPOINT_KEY, falling back to the
     * built-in default.
     */
    public static String getEndpoint( Context context )
    {
        return CogiPreferences.getPreferences( context ).getString( ENDPOINT_KEY, ENDPOINT );
    }


    @Override
    public Result call()
    {
        Result result = new Result();
        
        // When the preference rules out recognition, nothing is sent and success stays false.
        if ( HighlightPreferences.AsrOnlyOnWifi.okToAsr( context ) )
        {
            if ( Log.isLoggable( LOG_TAG, android.util.Log.INFO ) )
                Log.i( LOG_TAG, "ASR for " + note.getUuid() );
            
            // A new client is built on every call, so a changed endpoint setting takes effect on
            // the next run.
            SpeechToText speechService = new SpeechToText();
            speechService.setUsernameAndPassword( USERNAME, PASSWORD );
            speechService.setEndPoint( getEndpoint( context ) );
            
            // Timestamps and word confidences are what AsrSpeechAlternative.fromWatson turns into
            // timed AsrWord entries. Up to four alternatives are requested per segment, though
            // only the first one is read for text and words.
            RecognizeOptions recognizeOptions = new RecognizeOptions.Builder()
                    .timestamps( true )
                    .maxAlternatives( 4 )
                    .wordAlternativesThreshold( 0.60 )
                    .wordConfidence( true )
                    .continuous( true )
                    .build();
            
            // Synchronous call; runs on the caller's thread.
            SpeechResults watsonResult = speechService.recognize( 
                    note.getLocalAudioFile( context ), recognizeOptions ).execute();
            
            // Conversion and setAsr come before any deletion, so raw audio is removed only after
            // its transcript has been handed to the note.
            AsrResult asrResult = AsrResult.fromWatson( watsonResult );
            
            if ( Log.isLoggable( LOG_TAG, android.util.Log.INFO ))
                Log.i( LOG_TAG, "ASR completed for " + note.getUuid() );
            
            if ( Log.isLoggable( LOG_TAG, android.util.Log.DEBUG ) )
            {
                try
                {
                    // Falls back to toString when building the JSON fails, so the debug log still
                    // shows the result.
                    Log.d( LOG_TAG, "    " + asrResult.toJson().toString() );
                } catch (JSONException e)
                {
                    Log.d( LOG_TAG, "    " + asrResult.toString() );
                }
            }

            // Set the ASR result in the object.
            note.setAsr( context, asrResult );
            
            // Delete the raw audio file if raw .wav files are not kept and compressed audio exists.
            if ( !HighlightPreferences.KeepWavFiles.shouldKeepWavFiles( context ) )
                if ( note.hasCompressedAudio( context ))
                    note.deleteRawAudioFile( context );

            
            // Reached only after the result is stored and the raw file cleanup has run.
            result.success = true;
        }
        else
        {
            // No ASR performed.
            
            result.success = false;
        }

        return result;
    }


}
