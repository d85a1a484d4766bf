/*
 * Streams live 16-bit audio samples to the Watson speech-to-text web-socket service and saves the
 * final transcripts on an AudioNote. The constructor sets up the service client and a
 * BlockingPipe. start() starts the pipe and opens a recognition session that reads the pipe's
 * input stream, while recognize() pushes samples into the pipe. Each final result reaching the
 * listener is appended to the note's stored ASR result, saved, and broadcast under
 * ACTION_ON_TRANSCRIPT. stop() clears the started flag and stops the pipe.
 */
package edu.zalnefen.cnse.cogi.android.mobile.asr;

import android.content.Context;
import android.content.Intent;

import com.ibm.watson.developer_cloud.speech_to_text.v1.SpeechToText;
import com.ibm.watson.developer_cloud.speech_to_text.v1.model.RecognizeOptions;
import com.ibm.watson.developer_cloud.speech_to_text.v1.model.SpeechResults;
import com.ibm.watson.developer_cloud.speech_to_text.v1.websocket.RecognizeCallback;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.utils.BlockingPipe;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;

import java.io.IOException;
import java.nio.ByteOrder;

public class StreamingSpeechRecognizer {

  public static final String ACTION_ON_TRANSCRIPT = "com.cogi.mobile.as.stream.ontranscript";

  public static final String EXTRA_TRANSCRIPT = "transcript";

  private static final String LOG_TAG = "StreamingRecognizer";

  /**
   * Capacity handed to the BlockingPipe; the product is 1,058,400.
   */
  private static final int BUFFER_CAPACITY = 100 * 2 * 5292;

  private static final String USERNAME = "YOUR_SPEECH_TO_TEXT_USERNAME";

  private static final String PASSWORD = "YOUR_SPEECH_TO_TEXT_PASSWORD";

  /**
   * Key under which the note rides along on the transcript broadcast; private, unlike
   * EXTRA_TRANSCRIPT.
   */
  private static final String EXTRA_NOTE = "note";

  private final AudioNote note;

  private final Context context;

  /**
   * Guarded by this object's lock; startSpeechSession opens a session only while it is true, so
   * start must set it before calling that method.
   */
  private boolean isStarted = false;

  private SpeechToText speechService;

  private final BlockingPipe pipe;

  public StreamingSpeechRecognizer(AudioNote note, Context context)
      throws IOException {
    this.note = note;
    this.context = context;
    pipe = new BlockingPipe(BUFFER_CAPACITY);
    speechService = new SpeechToText();
    speechService.setUsernameAndPassword(USERNAME, PASSWORD);
    // The service endpoint comes from SpeechRecognizer's setting for this context.
    speechService.setEndPoint(SpeechRecognizer.getEndpoint(context));
  }

  public synchronized void start() {
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
      Log.d(LOG_TAG, "start");
    }
    isStarted = true;
    // The pipe is started before the session is handed its input stream.
    pipe.start();
    startSpeechSession();
  }

  public synchronized void stop() {
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
      Log.d(LOG_TAG, "stop");
    }
    isStarted = false;
    pipe.stop();
  }

  /**
   * Not synchronized, so audio can be fed while start or stop holds the lock. Samples go in as
   * little-endian bytes, and a failed put is logged and those samples are dropped.
   */
  public void recognize(short[] data, int offset, int length) {
    try {
      pipe.put(data, offset, length, ByteOrder.LITTLE_ENDIAN);
    } catch (IOException e) {
      Log.w(LOG_TAG, "Failed to put data to recognizer buffer", e);
    }
  }

  private synchronized void startSpeechSession() {
    if (isStarted) {
      // contentType declares 16-bit linear PCM at 44100 Hz mono, which the samples passed to
      // recognize must match. Interim results are requested, but the listener stores only final
      // ones.
      RecognizeOptions options =
          new RecognizeOptions.Builder().timestamps(true).wordConfidence(true)
              .contentType("audio/l16;rate=44100;channels=1")
              .model("en-US_BroadbandModel").inactivityTimeout(20000)
              .interimResults(true).continuous(true).build();
      speechService.recognizeUsingWebSocket(pipe.getInputStream(),
          options, new RecognizerListener());
    }
  }

  /**
   * Receives the session's events; every callback except onTranscription only logs.
   */
  private class RecognizerListener implements RecognizeCallback {

    @Override
    public void onTranscription(SpeechResults speechResults) {
      // A batch counts as final when it or its first result says so. Only then is it merged, saved
      // and broadcast; an empty or interim batch is just logged.
      if (speechResults.getResults().size() > 0
          && (speechResults.isFinal() || speechResults.getResults().get(0).isFinal())) {
        AsrResult result = AsrResult.fromWatson(speechResults);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
          Log.d(LOG_TAG, "onTranscription: " + result);
        }
        // The new transcript is appended to the note's stored result so the note keeps the whole
        // transcript so far. With no stored result, the new one is saved as it is.
        AsrResult trs = note.getAsr(context);
        if (trs != null) {
          trs.appendTranscripts(result);
          result = trs;
        }
        note.setAsr(context, result);
        Intent intent = new Intent(ACTION_ON_TRANSCRIPT);
        intent.putExtra(EXTRA_NOTE, note);
        intent.putExtra(EXTRA_TRANSCRIPT, result);
        context.sendBroadcast(intent);
      } else {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
          String transcript = null;
          String label;
          if (speechResults.getResults().size() > 0) {
            // Logs only the first alternative of the first result.
            transcript =
                speechResults.getResults().get(0).getAlternatives().get(0)
                    .getTranscript();
            label = "INTERIM RESULT";
          } else {
            label = "NO RESULTS";
          }
          Log.v(LOG_TAG, "onTranscription: " + label + ": " + transcript);
        }
      }
    }

    @Override
    public void onTranscriptionComplete() {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "onTranscriptionComplete");
      }
    }

    @Override
    public void onConnected() {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "onConnected");
      }
    }

    @Override
    public void onError(Exception exception) {
      if (Log.isLoggable(LOG_TAG, Log.WARN)) {
        Log.w(LOG_TAG, "onError", exception);
      }
    }

    @Override
    public void onDisconnected() {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "onDisconnected");
      }
    }

    @Override
    public void onInactivityTimeout(RuntimeException runtimeException) {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "onInactivityTimeout");
      }
    }

    @Override
    public void onListening() {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "onListening");
      }
    }
  }
}
