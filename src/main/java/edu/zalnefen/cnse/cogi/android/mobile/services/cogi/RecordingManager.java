/*
 * Keeps a rolling buffer of recent audio and, on request, streams that audio plus newly recorded
 * audio to a writer. RecordingManager holds one current State, and each synchronized public method
 * replaces it with the state returned by the matching transition. Leaving IdleState builds a
 * Recorder whose background Reader thread fills a ring of short[] segments from AudioRecord.
 * SnapshotState registers as the Reader's listener and hands each filled segment to a
 * SnapshotAudioWriter. A read failure on the Reader thread calls back into the manager, which
 * drops to IdleState and then notifies the monitor.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.DemoPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.SnapshotAudioWriter;

public class RecordingManager {
	
	/**
	 * Passed as seconds to Recorder when startSnapshot has to start buffering on its own.
	 */
	private static final int DEFAULT_BUFFER_TIME_SECS = 15;
	/**
	 * Milliseconds after the Reader thread starts during which at least one read must return data,
	 * or the thread gives up.
	 */
	private static final long INVALID_READ_OPERATION_TIMEOUT = 1000;
	
	public static final String LOG_TAG = "RecordingManager";
	
	/**
	 * Only replaced inside synchronized manager methods, so transitions never interleave.
	 */
	private State state = new IdleState();
	private final Context context;
	/**
	 * Set on every startBuffering call and notified only after the state has already dropped to
	 * idle.
	 */
	private AudioRecordingMonitor monitor;

	public RecordingManager(Context context) {
		this.context = context;
	}

	/**
	 * Each transition returns the state the manager should install; returning this means nothing
	 * changed.
	 */
	public abstract class State {
		public abstract State startBuffering(int sizeInSegments, int audioSource);
		public abstract State onAudioReadFailed();
		public abstract State stopBuffering();
		public abstract State startSnapshot(SnapshotAudioWriter writer, int backBufferSecs);
		public abstract State stopSnapshot();
		
		public abstract boolean isBuffering();
		public abstract boolean isInSnapshot();
	}
	
	private class IdleState extends State {

		@Override
		public State startBuffering(int sizeInSeconds, int audioSource) {
			 // The value is passed to Recorder as maxSeconds. The recorder is built outside the
			 // lock, so its construction, including any OutOfMemoryError retry, is not covered by
			 // the lock.
			 Recorder recorder = new Recorder(sizeInSeconds, audioSource, context);;
			 // The lock exists so that wait() can serve as a timed sleep, since wait requires
			 // holding the monitor.
			 synchronized (this) {
				 boolean problem = true;
				 int iter = 0;
				 // Up to three attempts are made. Each polls every 100 ms for roughly 4 s, then
				 // waits 1 s, stops the unready recorder and builds a fresh one.
				 while (iter<3 && problem) {
			    try {
				     long t = SystemClock.uptimeMillis();
					 if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Waiting for recorder to initialize...");
					 while (recorder.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
						 this.wait(100);
						 if ((SystemClock.uptimeMillis()-t) > 4000) break;
						 if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "...");
					 }
					 if (recorder.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
						 this.wait(1000);
						 if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Resetting recorder as it took too long to initialize. attempt: "+iter);
						 try {
						 // Exceptions are ignored because this recorder is discarded either way.
						 recorder.stop();
						 } catch (Exception e) {}
						 recorder = new Recorder(sizeInSeconds, audioSource, context);
					 } else {
						 problem = false;
					 }
			    } catch (InterruptedException e) {
			    	// An interrupt ends the retries; the check below still decides between idle
			    	// and buffering.
			    	break;
			    }
			    iter++;
			    }
			 }
			 
			 State newState;
			 // On failure the manager stays idle and the user is told recording could not start.
			 if (recorder.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				 if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Failed to initialize audio recorder.");
				 newState = this;
				 Toast.makeText(context, context.getString(R.string.error_cant_start_recording), Toast.LENGTH_LONG).show();
			 } else {
				 if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "...recorder initialized.");
				 // The manager must be set before the thread starts so that early read failures
				 // can be reported.
				 recorder.setManager(RecordingManager.this);
				 recorder.startBuffering();
				 newState = new BufferingState(recorder);
			 }
			 
			 return newState;
		}

		@Override
		public boolean isBuffering() {
			return false;
		}

		@Override
		public boolean isInSnapshot() {
			return false;
		}

		@Override
		public State onAudioReadFailed() {
			return this;
		}

		@Override
		public State startSnapshot(SnapshotAudioWriter writer,
				int backBufferSecs) {
			return this;
		}

		@Override
		public State stopBuffering() {
			return this;
		}

		@Override
		public State stopSnapshot() {
			return this;
		}
	}
	
	/**
	 * The recorder is running and filling its ring, but no listener is attached, so old segments
	 * are silently overwritten.
	 */
	private class BufferingState extends State {
		
		final Recorder recorder;

		/*package*/ BufferingState(Recorder recorder) {
			this.recorder = recorder;
		}
		
		@Override
		public State startBuffering(int sizeInSegments, int audioSource) {
			// we are already buffering
			Log.w(LOG_TAG, "startBuffering not expected", new Exception());
			return this;
		}

		@Override
		public State onAudioReadFailed() {
			// Recorder.stop releases the AudioRecord, so this recorder can never be reused; a
			// later startBuffering builds a new one.
			recorder.stop();
			return new IdleState();
		}

		@Override
		public State stopBuffering() {
			recorder.stop();
			return new IdleState();
		}

		@Override
		public State startSnapshot(SnapshotAudioWriter writer,
				int backBufferSecs) {
			// The same running recorder is handed over, so buffering continues without a gap.
			return new SnapshotState(recorder, writer, backBufferSecs);
		}

		@Override
		public State stopSnapshot() {
			return this;
		}

		@Override
		public boolean isBuffering() {
			return true;
		}

		@Override
		public boolean isInSnapshot() {
			return false;
		}
	}
	
	public class SnapshotState extends State implements Recorder.Listener {

		public static final String THREAD_NAME = "AudioWriter";
		
		private final SnapshotAudioWriter writer;
		private final Recorder recorder;

		/*package*/ SnapshotState(Recorder recorder, SnapshotAudioWriter writer, int backBufferSecs) {
			this.writer = writer;
			this.recorder = recorder;
			// Trims older audio before the writer starts, so only the last backBufferSecs are left
			// for it; a negative value keeps everything buffered.
			if (backBufferSecs >= 0) recorder.purgeBackBuffer(backBufferSecs);
			writer.start(context);
			// The listener is attached last, so the first callback already sees the trimmed buffer
			// and a started writer.
			recorder.setListener(this);
		}
		
		@Override
		public State startBuffering(int sizeInSegments, int audioSource) {
			// we are already buffering
			Log.w(LOG_TAG, "startBuffering not expected", new Exception());
			return this;
		}

		@Override
		public State onAudioReadFailed() {
			recorder.stop();
			return onExit(new IdleState());
		}

		@Override
		public State stopBuffering() {
			recorder.stop();
			return onExit(new IdleState());
		}

		@Override
		public State startSnapshot(SnapshotAudioWriter writer,
				int backBufferSecs) {
			// same as this state
			return this;
		}

		@Override
		public State stopSnapshot() {
			// Returns to buffering with the same recorder, which keeps running.
			return onExit(new BufferingState(recorder));
		}

		@Override
		public boolean isBuffering() {
			return true;
		}

		@Override
		public boolean isInSnapshot() {
			return true;
		}
		
		private State onExit(State next) {
			// Reader.setListener and the callback share the Reader's lock, so once this returns no
			// onSegmentRecorded call is still running or will follow.
			recorder.setListener(null);
			writer.pause();
			return next;
		}

		@Override
		public void onSegmentRecorded(CircularBuffer buffer) {
			// Runs on the Reader thread after each read, while that thread holds the Reader lock.
			writer.scheduleRecord(buffer);
		}
	}
	
	/**
	 * A fixed ring of size segments linked in a cycle. The write pointer advances after each read,
	 * the read pointer trails it, and segmentsBuffered counts the unread segments between them.
	 */
	public static class CircularBuffer {
		public static class BufferSegment {
			private BufferSegment next;
			private final short[] buf;
			/**
			 * Number of shorts the last read actually placed in buf, which may be less than its
			 * length.
			 */
			private int size;
			BufferSegment(int size) {
				this.buf = new short[size];
			}
			public void setNext(BufferSegment next) {
				this.next = next;
			}
			public BufferSegment getNext() {
				return next;
			}
			public short[] getBuffer() {
				return buf;
			}
			public void setSize(int size) {
				this.size = size;
			}
			public int getSize() {
				return size;
			}
		}
		
		private final int size;
		private BufferSegment currentRead, currentWrite;
		private int segmentsBuffered = 0;
		
		 CircularBuffer(int size, int segmentLength){
			this.size=size;
			
			BufferSegment first = new BufferSegment(segmentLength);
			BufferSegment iter;
			this.currentRead = this.currentWrite = first;
			
			// With size 3 this links A→B→C, and the next step closes the ring with C→A.
			for (int i=1; i<size; i++) {
				iter = new BufferSegment(segmentLength) ;
				currentWrite.setNext(iter);
				currentWrite = iter;
			}
			
			currentWrite.setNext(first);
			// Write is reset to the first segment, so read and write start together with nothing
			// buffered.
			this.currentWrite = this.currentRead;
		}
		
		public int getSize() {
			return size;
		}

		boolean recordToBuffer(AudioRecord recorder) throws InvalidReadOperationException{
			final short[] buf = currentWrite.getBuffer();
			// For a short[] AudioRecord.read returns a count of shorts, not bytes, or a negative
			// error code.
			int bytesRead = recorder.read(buf, 0, currentWrite.getBuffer().length);
			
			if(bytesRead >= 0)
			{
				synchronized (CircularBuffer.this) {
					currentWrite.setSize(bytesRead);
					++segmentsBuffered;
					
					// When full, the oldest segment is dropped. Trace with size 3 (A, B, C): after
					// writing C the count hits 3 and is set to 2, read moves to B, and write wraps
					// to A. The slot about to be overwritten is therefore never an unread one.
					if(segmentsBuffered>= size)
					{
						if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "buffer full");
						segmentsBuffered = size-1;
						currentRead = currentRead.getNext();
					}
					
					currentWrite = currentWrite.getNext();
				}
			}else if(bytesRead==AudioRecord.ERROR_INVALID_OPERATION){
				throw new InvalidReadOperationException();
			}else if(bytesRead==AudioRecord.ERROR_BAD_VALUE)
			{
				Log.w(LOG_TAG, "Bad parameters when attempting to read data, buffer length: "+currentWrite.getBuffer().length);
			}
			// A read of zero shorts or an error code both report no data.
			return (bytesRead > 0 );
		}
		
		public synchronized boolean isEmpty(){
			return segmentsBuffered<=0;
		}
		
		public synchronized int getSegmentsBuffered(){
			return segmentsBuffered;
		}
		
		/**
		 * Returns the oldest unread segment, or null when empty. The segment stays in the ring and
		 * will be overwritten once the writer laps it.
		 */
		public synchronized BufferSegment nextBuffered(){
			BufferSegment result = null;
			if(segmentsBuffered>0)
			{
				result = currentRead;
				currentRead = currentRead.getNext();
				--segmentsBuffered;
			}
			return result;
		}
		
		/**
		 * Discards the oldest segments until at most segmentCount remain. For example, 100
		 * buffered with a segmentCount of 40 advances read 60 times.
		 */
		synchronized void purgeBack(int segmentCount){
			while (segmentsBuffered>segmentCount) {
				currentRead = currentRead.getNext();
				--segmentsBuffered;
			}
		}
	}
	
	private static class InvalidReadOperationException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	interface AudioRecordingMonitor {
		void onAudioReadFailed();
	}

	static public class Recorder {
		
		private final class Reader implements Runnable {
			private final CircularBuffer buffer;
			private boolean shouldRun = true;
			private Listener listener;
			
			Reader(int bufferSize, int segmentLength){
				buffer = new CircularBuffer(bufferSize, segmentLength );
			}
			
			@Override
			public void run() {
				if(Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Started listening to audio. ");
				try{
					long t = SystemClock.uptimeMillis();
					// Stays true until the first read that returns data; after that the timeout
					// checks never fire.
					Boolean problem = true;
					while(shouldRun) {
						// Before any successful read, the loop aborts after 1000 ms even if no
						// exception was thrown.
						if (SystemClock.uptimeMillis() - t > INVALID_READ_OPERATION_TIMEOUT 
								&& problem) {
							throw new InvalidReadOperationException();
						}
						try{
							if (buffer.recordToBuffer(recorder)) problem = false;
							synchronized (this) {
								if(listener!=null) {
									listener.onSegmentRecorded(buffer);
								}
							}
						}catch(InvalidReadOperationException e){
							if(Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "InvalidReadOperation recording to buffer.");
							// Invalid-operation errors after a successful read are only logged,
							// and reading continues.
							if (SystemClock.uptimeMillis() - t > INVALID_READ_OPERATION_TIMEOUT 
									&& problem) {
								throw e;
							}
						}
					}
					
				}catch(InvalidReadOperationException e)
				{
					if(Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "InvalidReadOperation", e);
					// Runs on the Reader thread and takes the manager's lock, moving it to idle.
					if (manager != null) manager.onAudioReadFailed();
				}
				
				if(Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Stopped listening to audio.");
			}
			
			public synchronized void setListener(Listener listener) {
				this.listener = listener;
			}
			
			public void stop(){
				// Takes effect when the loop next checks the flag.
				shouldRun = false;
			}
			
			public CircularBuffer getBuffer()
			{
				return buffer;
			}
		}
		
		private RecordingManager manager;

		public static final int SAMPLE_RATE = 44100;
		
		static final int  CHANNEL_CONFIG  = AudioFormat.CHANNEL_IN_MONO;
		static final int  AUDIO_FORMAT     = AudioFormat.ENCODING_PCM_16BIT;
		
		/**
		 * Segments per second: each segment holds 44100/8 = 5512 samples, about 125 ms.
		 */
		private static final int AUDIO_MULTIPLIER = 8;
		
		private boolean isStarted = false;
		
		private final AudioRecord recorder;

		private final Reader reader;
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public Recorder(int maxSeconds, int audioSource, Context context) {
			// Internal buffer size of 4 × 5512 = 22048 bytes.
			recorder = new AudioRecord(audioSource, 
					SAMPLE_RATE,
					CHANNEL_CONFIG, 
					AUDIO_FORMAT, 
				/* Internal buffer */ 4*(SAMPLE_RATE/AUDIO_MULTIPLIER));
			Reader newReader;
			try {
				// For 15 s this gives 15×8+1 = 121 segments; since the ring keeps at most size-1
				// unread, that is 120 segments, or 15 s. This comes to about 1.33 MB of shorts.
				newReader = new Reader((maxSeconds * AUDIO_MULTIPLIER)+1, SAMPLE_RATE/AUDIO_MULTIPLIER);

			} catch (OutOfMemoryError e) {
				if (Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "OutOfMemoryError initializing " 
				+ Recorder.class.getSimpleName() +"'s " + Reader.class.getSimpleName()
				+ ". Will try again.");
				// Waits 500 ms and then retries once; a second OutOfMemoryError propagates out of
				// the constructor.
				synchronized (this) {
					try {
						this.wait(500);
					} catch (InterruptedException e1) {}
				}
				newReader = new Reader((maxSeconds * AUDIO_MULTIPLIER)+1, SAMPLE_RATE/AUDIO_MULTIPLIER);
			}
			reader = newReader;
			
			// AGC is only attempted when the preference is on and the API level is at least 16;
			// create may return null where the effect is unavailable.
			if (DemoPreferences.Agc.get(context)) {
				if (android.os.Build.VERSION.SDK_INT >= 16){
					final AutomaticGainControl agc = AutomaticGainControl.create(recorder.getAudioSessionId());
					if(agc!=null){
						if(!agc.getEnabled()){
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "AGC currently disabled, will enable.");
							int error = agc.setEnabled(true); 
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "AGC.setEnabled(true) returned " + error);
						}else{
							if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "AGC already enabled.");
						}
						if(Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "AGC is now enabled: "+agc.getEnabled());
					}else{
						if(Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "AGC not available.");
					}
				}else{
					if (Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Current Android version, "+ android.os.Build.VERSION.SDK_INT +", does not support AGC.");
				}
			}
		}
		
		synchronized public void startBuffering()
		{			
			// Guards against starting a second reader thread on the same AudioRecord.
			if(!isStarted){
				recorder.startRecording();
				isStarted = true;
				final Thread thr = new Thread(reader);
				thr.start();
			}
		}
		
		synchronized public void stop()
		{
			// The loop flag is cleared before the AudioRecord is stopped and released.
			reader.stop();
			recorder.stop();
			recorder.release();
		}
		
		public void setListener(Listener l) {
			reader.setListener(l);
		}
		
		public void setManager(RecordingManager manager) {
			this.manager = manager;
		}
		
		/*package*/ void purgeBackBuffer(int backBufferSecs) {
			// Converts seconds to segments, for example 5 s becomes 40 segments.
			reader.getBuffer().purgeBack(backBufferSecs * AUDIO_MULTIPLIER);
		}

		public CircularBuffer getBuffer() {
			return reader.getBuffer();
		}
		
		public int getAudioSource() {
			return recorder.getAudioSource();
		}
		
		public static interface Listener {
			public void onSegmentRecorded(CircularBuffer buffer);
		}
	}

	/**
	 * Synchronization serializes transitions with the failure callback arriving from the Reader
	 * thread.
	 */
	synchronized public void startBuffering(int bufferTimeSecs, int audioSource, AudioRecordingMonitor monitor) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "startBuffering, state: " + state.getClass().getSimpleName()+"...");
		this.monitor = monitor;
		state = state.startBuffering(bufferTimeSecs, audioSource);
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "...state: " + state.getClass().getSimpleName());
	}
	
	synchronized public void stopBuffering() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "stopBuffering, state: " + state.getClass().getSimpleName()+"...");
		state = state.stopBuffering();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "...state: " + state.getClass().getSimpleName());
	}
	
	synchronized public void startSnapshot(SnapshotAudioWriter writer, int backBufferSecs) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "startSnapshot, state: " + state.getClass().getSimpleName()+"...");
		// If this implicit start fails, the state stays idle and the snapshot request below leaves
		// it unchanged.
		if (!state.isBuffering()) {
			Log.w(LOG_TAG, "startSnapshot called when not currently buffering, buffering will be started using the default source.");
			state = state.startBuffering(DEFAULT_BUFFER_TIME_SECS, MediaRecorder.AudioSource.DEFAULT);
		}
		state = state.startSnapshot(writer, backBufferSecs);
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "...state: " + state.getClass().getSimpleName());
	}
	
	synchronized public void stopSnapshot() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "stopSnapshot, state: " + state.getClass().getSimpleName()+"...");
		// Only a snapshot state transitions; otherwise the call is just logged.
		if (state.isInSnapshot()) {
			state = state.stopSnapshot();
		} else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
			Log.w(LOG_TAG, "stopSnapshot() called on state which is not in snapshot");
		}
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "...state: " + state.getClass().getSimpleName());
	}
	
	/**
	 * Called from the Reader thread; the state is updated before the monitor hears about the
	 * failure.
	 */
	synchronized private void onAudioReadFailed() {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onAudioReadFailed, state: " + state.getClass().getSimpleName()+"...");
		state = state.onAudioReadFailed();
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "...state: " + state.getClass().getSimpleName());
		if (monitor != null) monitor.onAudioReadFailed();
	}

	synchronized public boolean isBuffering() {
		return state.isBuffering();
	}

}
