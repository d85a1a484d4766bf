/*
 * Runs as a started Android service that queues per-note and per-call audio jobs (waveforms,
 * waveform vectors, MP3 encoding, call slicing and ASR) on a small low-priority thread pool.
 * onStartCommand passes each intent to handleCommand, which reads the action and extra and calls
 * one scheduling method. Each scheduling method skips a note or call that already has a pending
 * future or is marked as recording. Otherwise it submits a callable whose finally calls a matching
 * done method. That done method removes the future and asks stopIfNoMoreJobs whether the service
 * may stop. The future maps and the recording set are read and changed only under the service's
 * monitor.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.notes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.SparseArray;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.asr.SpeechRecognizer;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A service that forks a pool of two threads to do maintenance tasks on audio
 * notes, like compressing, call slicing, waveform generation, ASR, etc.
 * 
 */
public class AudioNoteMaintenanceService extends Service {

    public static final String LOG_TAG = "AudioNoteService";
    public static final String EXTRA_NOTE = "note";
    public static final String EXTRA_CALL = "call";
    public static final String ACTION_GENERATE_WAVEFORMS = "edu.zalnefen.cnse.cogi.android.mobile.services.notes.generate_waveforms";
    public static final String ACTION_GENERATE_WAVEFORM_VECTOR = "edu.zalnefen.cnse.cogi.android.mobile.services.notes.generate_waveforms_vector";
    public static final String ACTION_COMPRESS_AUDIO = "edu.zalnefen.cnse.cogi.android.mobile.services.notes.encode_audio";
    public static final String ACTION_SLICE_CALL = "edu.zalnefen.cnse.cogi.android.mobile.services.notes.slice_call";
    public static final String ACTION_NOTIFY_IS_RECORDING = "edu.zalnefen.cnse.cogi.android.mobile.service.notes.notify_recording";
    public static final String ACTION_NOTIFY_IS_DONE_RECORDING = "edu.zalnefen.cnse.cogi.android.mobile.service.ntoes.notify_done_recording";
    public static final String ACTION_DO_ASR = "edu.zalnefen.cnse.cogi.android.mobile.service.notes.asr";
    /**
     * Upper bound on the pool's thread count, passed as the executor's maximum pool size.
     */
    private static final int NUM_THREADS = 2;
    /**
     * Created in onCreate and shut down in onDestroy; every job in this class runs on it.
     */
    private ExecutorService executorService;

    /**
     * Each map is keyed by note id (call id for the slicer map). An entry means that job is queued
     * or running. The scheduling method puts the entry while still holding the monitor that the
     * done method needs, so the removal in the job's finally always comes after the put.
     */
    private final SparseArray<Future<AudioNoteWaveformGenerator.Result>> waveformGeneratorFutures = new SparseArray<Future<AudioNoteWaveformGenerator.Result>>();
    private final SparseArray<Future<AudioNoteWaveformVectorGenerator.Result>> waveformVectorGeneratorFutures = new SparseArray<Future<AudioNoteWaveformVectorGenerator.Result>>();
    private final SparseArray<Future<AudioNoteEncoder.Result>> encoderFutures = new SparseArray<Future<AudioNoteEncoder.Result>>();
    private final SparseArray<Future<CallAudioSlicer.Result>> callAudioSlicerFutures = new SparseArray<Future<CallAudioSlicer.Result>>();
    private final SparseArray<Future<SpeechRecognizer.Result>> asrFutures = new SparseArray<Future<SpeechRecognizer.Result>>();
    /**
     * Ids of notes between a recording notice and a done-recording notice. Scheduling drops jobs
     * for these ids rather than deferring them, and a non-empty set also counts as pending work in
     * hasMoreJobs.
     */
    private final Set<Integer> notesRecording = new HashSet<Integer>();
    /**
     * Set once stopSelf has been requested, and reset by each start command, so a stop is
     * requested at most once for the latest start.
     */
    private boolean isStopped = false;
    /**
     * The start id of the latest start command. A stop asked for with it is ignored once a newer
     * command has arrived, so that command's work still runs.
     */
    private int lastStartId;
    /**
     * Set in onDestroy; onStartCommand, doAsr and several queued callables check it so no new work
     * starts after destruction.
     */
    private boolean isDestroyed = false;

    public AudioNoteMaintenanceService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started via intents; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate()");
        }

        // create a two-threaded pool
        executorService = new ThreadPoolExecutor(0, NUM_THREADS, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        // reduce priority
                        t.setPriority(Thread.MIN_PRIORITY);
                        return t;
                    }
                });
    }
    
    @Override
    public int onStartCommand(Intent i, int a, int b) {
        synchronized (this) {
            // Recorded under the monitor because stopIfNoMoreJobs reads it from worker threads.
            // Resetting isStopped lets a later empty check stop the service again for this newer
            // start.
            lastStartId = b;
            isStopped = false;
        }
        // After onDestroy the executor is shut down, and submitting to it would be rejected, so
        // commands are only logged.
        if(!isDestroyed){
            handleCommand(i);
        }else{
            Log.w(LOG_TAG, "onStartCommand after onDestroy");
        }
        // With START_STICKY the system may recreate the service and deliver a null intent, which
        // handleCommand logs and ignores.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onDestroy()");
        }
        // Set before shutdown so that callables still in the queue see it when they start.
        // shutdown lets queued tasks run but refuses new submissions.
        isDestroyed = true;
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * Maps one action to one scheduling method. For example, ACTION_COMPRESS_AUDIO with a
     * parcelable AudioNote under EXTRA_NOTE leads to encodeAudio(note). A missing extra only logs
     * a warning, except for ACTION_DO_ASR, which ignores it silently. The slicing action reads
     * EXTRA_CALL instead of EXTRA_NOTE.
     */
    private void handleCommand(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_GENERATE_WAVEFORMS.equals(action)) {
                if (intent.hasExtra(EXTRA_NOTE)) {
                    AudioNote note = intent.getParcelableExtra(EXTRA_NOTE);
                    generateWaveforms(note);
                } else {
                    Log.w(LOG_TAG, "handleCommand sent ACTION_GENERATE_WAVEFORMS, but no EXTRA_NOTE");
                }
            } else if (ACTION_GENERATE_WAVEFORM_VECTOR.equals(action)) {
                if (intent.hasExtra(EXTRA_NOTE)) {
                    AudioNote note = intent.getParcelableExtra(EXTRA_NOTE);
                    generateWaveformVector(note);
                } else {
                    Log.w(LOG_TAG, "handleCommand sent ACTION_GENERATE_WAVEFORM_VECTOR, but no EXTRA_NOTE");
                }
            } else if (ACTION_COMPRESS_AUDIO.equals(action)) {
                if (intent.hasExtra(EXTRA_NOTE)) {
                    AudioNote note = intent.getParcelableExtra(EXTRA_NOTE);
                    encodeAudio(note);
                } else {
                    Log.w(LOG_TAG, "handleCommand sent ACTION_ENCODE_AUDIO, but no EXTRA_NOTE");
                }
            } else if (ACTION_SLICE_CALL.equals(action)) {
                if (intent.hasExtra(EXTRA_CALL)) {
                    Call call = intent.getParcelableExtra(EXTRA_CALL);
                    sliceCall(call);
                } else {
                    Log.w(LOG_TAG, "handleCommand sent ACTION_SLICE_CALL, but no EXTRA_NOTE");
                }
            } else if (ACTION_NOTIFY_IS_RECORDING.equals(action)) {
                if (intent.hasExtra(EXTRA_NOTE)) {
                    AudioNote note = intent.getParcelableExtra(EXTRA_NOTE);
                    notifyIsRecording(note);
                } else {
                    Log.w(LOG_TAG, "handleCommand sent ACTION_ENCODE_AUDIO, but no EXTRA_NOTE");
                }
            } else if (ACTION_NOTIFY_IS_DONE_RECORDING.equals(action)) {
                if (intent.hasExtra(EXTRA_NOTE)) {
                    AudioNote note = intent.getParcelableExtra(EXTRA_NOTE);
                    notifyIsDoneRecording(note);
                } else {
                    Log.w(LOG_TAG, "handleCommand sent ACTION_ENCODE_AUDIO, but no EXTRA_NOTE");
                }
            } else if (ACTION_DO_ASR.equals(action)) {
                if (intent.hasExtra(EXTRA_NOTE)) {
                    AudioNote note = intent.getParcelableExtra(EXTRA_NOTE);
                    doAsr(note);
                }
            } else {
                Log.w(LOG_TAG, "handleCommand sent unsupported action, " + action);
            }
        } else {
            Log.w(LOG_TAG, "null intent in handleCommand");
        }
    }

    /**
     * True while any future map has an entry or any note is recording. For example, a single
     * queued encode with everything else empty returns true, so the service keeps running.
     */
    private synchronized boolean hasMoreJobs() {
        return callAudioSlicerFutures.size() > 0
                || waveformGeneratorFutures.size() > 0
                || waveformVectorGeneratorFutures.size() > 0 || encoderFutures.size() > 0 || asrFutures.size() > 0
                || notesRecording.size() > 0;
    }

    /**
     * isStopped limits this to one stopSelf request per start command. stopSelf(lastStartId) is
     * ignored by Android if a start command with a newer id has been delivered since.
     */
    private synchronized void stopIfNoMoreJobs() {
        if (!isStopped && !hasMoreJobs()) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "No more tasks, will stopSelf.");
            }
            isStopped = true;
            stopSelf(lastStartId);
        }
    }

    /**
     * Removes the slicer entry, then queues a task that waits about a second before checking
     * whether the service can stop. The wait happens on a pool thread and on the task's own
     * monitor, so the service's lock is free meanwhile. The task is FIFO-queued behind any jobs
     * already waiting.
     */
    private synchronized void onCallAudioSlicerDone(int id) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Finished schedule audio slicing for call " + id);
        }
        callAudioSlicerFutures.remove(id);
        executorService.submit(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    // The runnable is anonymous, so nothing else can notify it; only the
                    // one-second timeout or a spurious wake ends the wait.
                    wait(1000);
                    stopIfNoMoreJobs();
                } catch (InterruptedException e) {
                    // interrupted, skip the stop check
                }
            }
        });
    }

    /**
     * Called from the waveform job's finally on a worker thread, so the id is freed even when
     * generation throws.
     */
    private synchronized void onAudioWaveformGeneratorDone(int noteId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Finished scheduled waveform generation for note " + noteId);
        }
        waveformGeneratorFutures.remove(noteId);
        stopIfNoMoreJobs();
    }

    /**
     * Called from the vector job's finally; removing the entry lets a later request for the same
     * note schedule again.
     */
    private synchronized void onAudioWaveformVectorGeneratorDone(int noteId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Finished scheduled waveform vector generation for note " + noteId);
        }
        waveformVectorGeneratorFutures.remove(noteId);
        stopIfNoMoreJobs();
    }

    /**
     * Called from the encoder job's finally; once the map is empty and nothing else is pending,
     * the stop check can stop the service.
     */
    private synchronized void onAudioEncoderDone(int noteId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Finished scheduled audio encoding for note " + noteId);
        }
        encoderFutures.remove(noteId);
        stopIfNoMoreJobs();
    }

    /**
     * Called from the ASR job's finally, which also runs after an exception is caught there.
     */
    private synchronized void onAsrDone(int noteId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Finished scheduled ASR for note, " + noteId);
        }        
        asrFutures.remove(noteId);
        stopIfNoMoreJobs();
    }

    /**
     * Track if a note is currently recording. We have queued tasks check this.
     */
    private synchronized void notifyIsRecording(AudioNote note) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "notifyIsRecording(" + note.getId() + ")");
        }
        notesRecording.add(note.getId());
    }

    /**
     * Track if a note has finished recording. We have queued tasks check this.
     */
    private synchronized void notifyIsDoneRecording(AudioNote note) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "notifyIsDoneRecording(" + note.getId() + ")");
        }
        notesRecording.remove(note.getId());
    }

    /**
     * Deduplicates by call id. The callable runs CallAudioSlicer on a worker thread and logs the
     * outcome. An exception from the slicer is captured in the future, and the finally still frees
     * the id.
     */
    private synchronized void sliceCall(final Call call) {
        Future<CallAudioSlicer.Result> existingSlicerFuture = callAudioSlicerFutures.get(call.getId());
        if (existingSlicerFuture == null) {
            Future<CallAudioSlicer.Result> callAudioSlicerFuture = executorService
                    .submit(new Callable<CallAudioSlicer.Result>() {
                        public CallAudioSlicer.Result call() throws Exception {
                            try {
                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                    Log.d(LOG_TAG, "Starting CallAudioSlicer for call " + call.getId());
                                }
                                CallAudioSlicer slicer = new CallAudioSlicer(AudioNoteMaintenanceService.this, call);
                                CallAudioSlicer.Result result = slicer.call();

                                if (result != null && result.success) {
                                    if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                        Log.i(LOG_TAG, "Successfully sliced audio for call: " + call);
                                    }
                                } else {
                                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                        Log.w(LOG_TAG, "Failed to slice audio for call: " + call);
                                    }
                                }
                                return result;
                            } finally {
                                onCallAudioSlicerDone(call.getId());
                            }
                        }
                    });
            // The put happens after submit but under the same lock the done callback needs, so the
            // entry exists before it can be removed.
            callAudioSlicerFutures.put(call.getId(), callAudioSlicerFuture);

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Call audio slicing scheduled for call: " + call);
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Call audio slicing already scheduled for call: " + call);
            }
        }
    }

    /**
     * Deduplicates by note id and refuses recording notes. Inside the job, generateWaveformVector
     * only queues a separate, deduplicated vector task. Waveform generation then continues at once
     * without waiting for that vector task.
     */
    private synchronized void generateWaveforms(final AudioNote note) {
        if (waveformGeneratorFutures.get(note.getId()) == null) {
            // skip generation while still recording
            if (!notesRecording.contains(note.getId())) {
                // start waveform generation if it hasn't already been started
                Future<AudioNoteWaveformGenerator.Result> generatorFuture = executorService
                        .submit(new Callable<AudioNoteWaveformGenerator.Result>() {
                            @Override
                            public AudioNoteWaveformGenerator.Result call() {
                                // generate the waveform, no action needed here
                                try {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "Starting AudioNoteWaveformGenerator for note " + note.getId()
                                                + ", '" + note.getTitle() + "'");
                                    }

                                    // first call the vector generating code
                                    generateWaveformVector(note);

                                    // now generate the waveforms
                                    AudioNoteWaveformGenerator awfg = new AudioNoteWaveformGenerator(AudioNoteMaintenanceService.this,
                                            note);
                                    // A null result and a result with success false are both
                                    // logged as failures, and either is returned as the future's
                                    // value.
                                    AudioNoteWaveformGenerator.Result result = awfg.call();
                                    if (result != null && result.success) {
                                        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                            Log.i(LOG_TAG, "Successfully generated waveforms for AudioNote: " + note);
                                        }
                                    } else {
                                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                            Log.w(LOG_TAG, "Failed to generate waveforms for AudioNote: " + note);
                                        }
                                    }
                                    return result;
                                } finally {
                                    onAudioWaveformGeneratorDone(note.getId());
                                }
                            }
                        });
                waveformGeneratorFutures.put(note.getId(), generatorFuture);

                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Waveform generation scheduled for note: " + note);
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Waveform generation won't run for note because it's currently recording: " + note);
                }
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG,
                        "Waveform generation already scheduled for note: " + note + ", "
                                + waveformGeneratorFutures.get(note.getId()));
            }
        }
    }

    /**
     * Reached from handleCommand and from inside a waveform job on a worker thread; both paths
     * hold the service monitor while checking and updating the map.
     */
    private synchronized void generateWaveformVector(final AudioNote note) {
        if (waveformVectorGeneratorFutures.get(note.getId()) == null) {
            // skip vector generation while still recording
            if (!notesRecording.contains(note.getId())) {
                // start waveform vector generation if it hasn't already been started
                Future<AudioNoteWaveformVectorGenerator.Result> generatorFuture = executorService
                        .submit(new Callable<AudioNoteWaveformVectorGenerator.Result>() {
                            @Override
                            public AudioNoteWaveformVectorGenerator.Result call() {
                                // generate the waveform, no action needed here
                                if(isDestroyed){
                                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
                                        Log.d(LOG_TAG, "generateWaveformVector's callable after onDestroyed");
                                    }
                                    return null;
                                }
                                try{
                                    AudioNoteWaveformVectorGenerator.Result result;
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "Starting AudioNoteWaveformVectorGenerator for note " + note.getId()
                                                + ", '" + note.getTitle() + "'");
                                    }
                                    AudioNoteWaveformVectorGenerator awfg = new AudioNoteWaveformVectorGenerator(
                                            AudioNoteMaintenanceService.this, note);
                                    // Runs AudioNoteWaveformVectorGenerator synchronously on this
                                    // worker thread; its result becomes the future's value.
                                    result = awfg.call();
                                    if (result != null && result.success) {
                                        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                            Log.i(LOG_TAG, "Successfully generated waveform vector for AudioNote: " + note.getId());
                                        }
                                    } else {
                                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                            Log.w(LOG_TAG, "Failed to generate waveform vector for AudioNote: " + note.getId());
                                        }
                                    }
                                    return result;
                                } finally{
                                    onAudioWaveformVectorGeneratorDone(note.getId());
                                }
                            }
                        });
                waveformVectorGeneratorFutures.put(note.getId(), generatorFuture);

                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Waveform vector generation scheduled for note: " + note);
                }
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Waveform vector generation won't run for note because it's currently recording: " + note);
                }
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG,
                        "Waveform vector generation already scheduled for note: " + note + ", "
                                + waveformVectorGeneratorFutures.get(note.getId()));
            }
        }
    }

    /**
     * Same dedupe-and-recording checks as the other jobs. Unlike them, this method logs nothing
     * when a job is scheduled.
     */
    private synchronized void encodeAudio(final AudioNote note) {
        if (encoderFutures.get(note.getId()) == null) {
            // skip encode while note is recording
            if (!notesRecording.contains(note.getId())) {
                // start encoding if it hasn't already been started
                Future<AudioNoteEncoder.Result> encodeFuture = executorService
                        .submit(new Callable<AudioNoteEncoder.Result>() {
                            @Override
                            public AudioNoteEncoder.Result call() throws Exception {
                                // A queued encode that starts after onDestroy returns null without
                                // touching the note.
                                if(isDestroyed){
                                    if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
                                        Log.d(LOG_TAG, "encodeAudio's callable after onDestroyed");
                                    }
                                    return null;
                                }
                                try {
                                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                                        Log.d(LOG_TAG, "Starting AudioNoteEncoder for note " + note.getId() + ", '"
                                                + note.getTitle() + "'");
                                    }
                                    AudioNoteEncoder encoder = new AudioNoteEncoder(AudioNoteMaintenanceService.this, note);
                                    // AudioNoteEncoder returns success false when the note already
                                    // has compressed audio, so that case is logged below as a
                                    // failed encode.
                                    AudioNoteEncoder.Result result = encoder.call();

                                    if (result != null && result.success) {
                                        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                            Log.i(LOG_TAG, "Successfully encoded audio for AudioNote: " + note);
                                        }
                                    } else {
                                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                            Log.w(LOG_TAG, "Failed encode audio for AudioNote: " + note);
                                        }
                                    }
                                    return result;
                                } finally {
                                    onAudioEncoderDone(note.getId());
                                }
                            }
                        });
                encoderFutures.put(note.getId(), encodeFuture);
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Encoding audio won't run for currently recording note, " + note.getId() + ".");
                }
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Encoding audio already scheduled for note, " + note.getId() + ".");
            }
        }
    }

    /**
     * Checks isDestroyed under the monitor before scheduling. The callable checks it again because
     * a queued job can start after onDestroy.
     */
    private synchronized void doAsr(final AudioNote note) {
        if(isDestroyed){
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
                Log.d(LOG_TAG, "doAsr called after onDestroyed");
            }
            return;
        }
        if (asrFutures.get(note.getId()) == null) {
            // skip ASR while note is recording
            if (!notesRecording.contains(note.getId())) {
                // start ASR if it hasn't already been started
                Future<SpeechRecognizer.Result> asrFuture = executorService.submit(new Callable<SpeechRecognizer.Result>() {
                    @Override
                    public SpeechRecognizer.Result call() throws Exception {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "Starting ASR for note " + note.getId() + ", '" + note.getTitle() + "'");
                        }
                        if(isDestroyed){
                            if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
                                Log.d(LOG_TAG, "doAsr's callable after onDestroyed");
                            }
                            return null;
                        }
                        SpeechRecognizer.Result result = null;
                        
                        // Unlike the other jobs, this catches exceptions, so the future completes
                        // normally. Its value stays null if SpeechRecognizer threw before
                        // returning.
                        try{
                            SpeechRecognizer sr = new SpeechRecognizer(note, AudioNoteMaintenanceService.this);
                            result = sr.call();

                            if (result != null && result.success) {
                                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                    Log.i(LOG_TAG, "Successful ASR for AudioNote: " + note);
                                }
                            } else {
                                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                    Log.w(LOG_TAG, "Failed ASR for AudioNote: " + note);
                                }
                            }
                        }catch(Exception ex){
                            Log.w(LOG_TAG, "Crashed ASR for AudioNote: " + note, ex);
                        }finally{
                            onAsrDone(note.getId());
                        }
                        return result;
                    }
                });
                // Stored under the monitor so that the later onAsrDone removal follows this put.
                asrFutures.put(note.getId(), asrFuture);
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "ASR won't run for currently recording note, " + note.getId() + ".");
                }
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "ASR already scheduled for note, " + note.getId() + ".");
            }
        }
    }
}
