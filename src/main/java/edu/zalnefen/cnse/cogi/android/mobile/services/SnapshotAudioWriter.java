/*
 * Writes audio handed over in CircularBuffer segments to a mono WAV file, and optionally to an MP3
 * stream through AudioProcessor and to a streaming speech recognizer. Callers call start, then
 * scheduleRecord as buffers fill, pause when needed, and finally close. A private WriterThread
 * drains the scheduled buffer on its own thread and calls write, which places samples at an offset
 * derived from the running sample count. After each chunk, write rewrites the 44-byte header so
 * the header describes the data written so far. close only signals the thread; cleanUpAndClose
 * then runs on that thread, finishes the MP3, and starts post-processing through
 * AudioNoteMaintenanceService.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services;

import android.content.Context;
import android.content.Intent;

import com.cogi.audioprocessor.AudioProcessor;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.asr.StreamingSpeechRecognizer;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.RecordingManager.CircularBuffer;
import edu.zalnefen.cnse.cogi.android.mobile.services.notes.AudioNoteMaintenanceService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;

/**
 * Writes recorded audio to a WAV file and, optionally, to a compressed file.
 *
 */
public class SnapshotAudioWriter {
    public static final AudioNote.FileType FILE_TYPE = AudioNote.FileType.WAV;
    public static final AudioNote.FileType COMPRESSED_FILE_TYPE = AudioNote.FileType.MP3;

    /**
     * Size of the fixed PCM header that updateHeader writes; sample data always starts at this
     * offset.
     */
    private static final int HEADER_SIZE = 44;
    public static final String LOG_TAG = "SnapshotAudioWriter";
    private final WriterThread writerThread = new WriterThread(); 

    private final int sampleRate;
    private final int bitsPerSample;
    /**
     * Running sample count; it sets both the next write offset and the sizes that updateHeader
     * writes.
     */
    private long samples = 0;
    private final File file;
    private final RandomAccessFile raf;
    private final FileChannel out;
    private File compressedAudioFile;
    private FileOutputStream compressedAudioFileOutputStream; 
    private byte[] compressedBuffer;
    private StreamingSpeechRecognizer speechRecognizer;
    private AudioNote audioNote;
    /**
     * Set only by close, so post-processing in cleanUpAndClose is skipped when close was never
     * called.
     */
    private Context context;
    /**
     * Native encoder handle from AudioProcessor.init; set to -1 once the encoder is released.
     */
    private long lamePointer;

    /**
     * samplesWritten lets writing continue after existing data,
     * because each write goes to samples * bitsPerSample / 8 + 44. For example, 1000 samples at 16
     * bits puts the next write at byte 2044.
     */
    public SnapshotAudioWriter(AudioNote audioNote, File f, int rate, int bitsPerSample,
	    long samplesWritten) throws FileNotFoundException {
	raf = new RandomAccessFile(f, "rw");
	this.out = raf.getChannel();
	this.file = f;
	this.sampleRate = rate;
	this.bitsPerSample = bitsPerSample;
	this.samples = samplesWritten;
	this.audioNote = audioNote;
    }

    public void setCompressedFile(File compressedFile, int channels, int defaultChannels)
	    throws FileNotFoundException {
	if(compressedFile == null) {
	    throw new InvalidParameterException("compressed file must not be null.");
	}
	// The encoder is open only if a compressed file was set earlier; on the first call
	// compressedAudioFile is null, so nothing is closed.
	if(compressedAudioFile != null && lamePointer != -1) {
	    AudioProcessor.close(lamePointer);
	    lamePointer = -1;
	}
	// Opens a fresh encoder for the sample rate, and the FileOutputStream below starts the
	// compressed file from empty.
	lamePointer = AudioProcessor.init(sampleRate, defaultChannels);
	this.compressedAudioFile = compressedFile;
	compressedAudioFileOutputStream = new FileOutputStream(compressedFile);
    }

    private void write(short[] shorts, int firstSample, int shortsToRead) throws IOException {
	if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
	    Log.v(LOG_TAG, "write");
	}
	// Two bytes per short in little-endian order, as WAV requires. Filling through the
	// asShortBuffer view leaves the byte buffer's position at 0, so the whole buffer is written.
	ByteBuffer buffer = ByteBuffer.allocate(shortsToRead*2);
	buffer.order(ByteOrder.LITTLE_ENDIAN);
	buffer.asShortBuffer().put(shorts, firstSample, shortsToRead);
	if(out.isOpen()){
	    // A positional write does not move the channel position, so the header write at offset 0
	    // in updateHeader cannot shift where data lands.
	    out.write(buffer, ((samples * bitsPerSample / 8) + HEADER_SIZE));
	    samples += shortsToRead;
	    // The header is rewritten after every chunk, so the RIFF and data sizes already match the
	    // samples if recording ends without cleanup.
	    updateHeader();
	} else {
	    Log.w(LOG_TAG, "Output channel is not open. Data was not written. "+
		    shortsToRead + " shorts were not written to location "+
		    (((samples * bitsPerSample / 8) + HEADER_SIZE)));
	}
	
	//Write to the compressed file as well
	if(compressedAudioFile != null) {	    
	    int encodedBytes = 0;
	    if(compressedBuffer == null) {
		Log.e(LOG_TAG, "not null");
		// The output buffer is sized at 2 bytes per array element, with at least 4096 bytes, which
		// holds the encoding of any chunk of the array. It grows when a longer array arrives.
		int compressedBufferSize = 4 * 1024;
		// Sizing follows the array length, not shortsToRead. For example, an array of 1024 gives
		// 4096 bytes, an array of 3000 gives 6000, and a later array of 5000 against a 4096-byte
		// buffer reallocates it to 10000.
		if(shorts.length > 2048) {
		    compressedBufferSize = 2 * shorts.length;
		}
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
		    Log.d(LOG_TAG, "Allocating "+compressedBufferSize+" bytes into compressedBuffer");
		}
		compressedBuffer = new byte[compressedBufferSize];
	    } else if(compressedBuffer.length < (shorts.length * 2)) {
		    if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
			Log.d(LOG_TAG, "Reallocating "+(shorts.length * 2)+" bytes into compressedBuffer");
		    }
		    compressedBuffer = new byte[(shorts.length * 2)];
	    }
	    // The encoder receives the array without firstSample, so it reads from index 0;
	    // recordBuffered, the only caller, always passes 0.
	    encodedBytes = AudioProcessor.encode(lamePointer, shorts, compressedBuffer, shortsToRead);
	    // The encoder can hold input back and return no bytes yet; only positive counts are
	    // written.
	    if(encodedBytes > 0) {
		compressedAudioFileOutputStream.write(compressedBuffer, 0, encodedBytes);
		compressedAudioFileOutputStream.flush();
	    }
	}
	if(speechRecognizer!=null) {
	    // The recognizer runs synchronously on the writer thread after the file writes, so its
	    // time adds to each chunk's write.
	    speechRecognizer.recognize(shorts, firstSample, shortsToRead);
	}
    }

    public void start(Context context) {
	if(Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "start");
	// The recognizer is created at most once per writer, and only when the RealTimeASR preference
	// is on and okToAsr allows it. If setup fails, recording proceeds without it.
	if(speechRecognizer == null && HighlightPreferences.RealTimeASR.get(context)) {
	    if(HighlightPreferences.AsrOnlyOnWifi.okToAsr(context)) {
		try {
		    speechRecognizer = new StreamingSpeechRecognizer(audioNote, context);
		} catch (IOException e) {
		    Log.w(LOG_TAG, "Failed to set up speech recognizer", e);
		    speechRecognizer = null;
		}
	    } else {
		Log.w(LOG_TAG, "Won't start streaming ASR - not on wifi");
	    }
	}
	// Must follow recognizer setup, because run reads speechRecognizer once when the thread
	// begins.
	writerThread.start();
	if(audioNote!=null) {
	    Intent notifyRecordingIntent = new Intent(context, AudioNoteMaintenanceService.class);
	    notifyRecordingIntent.setAction("edu.zalnefen.cnse.cogi.android.mobile.service.notes.notify_recording");
	    notifyRecordingIntent.putExtra("note", audioNote);
	    context.startService(notifyRecordingIntent);
	}
    }

    public void pause() {
	writerThread.pause();
    }

    public void scheduleRecord(CircularBuffer circularBuffer) {
	writerThread.scheduleRecord(circularBuffer);
    }

    public void close(Context context) throws IOException {
	// Stored before stop so that cleanUpAndClose, which runs later on the writer thread, has a
	// context for post-processing.
	this.context = context;
	writerThread.stop();
    }

    private void cleanUpAndClose() {
	if(Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "cleanUpAndClose");
	try {
	    raf.close();
	    out.close();
	    if(compressedAudioFile!=null && samples > 0) {
		try {
		    // Writes out the frames the encoder still holds and closes the stream; the finally
		    // releases the native handle even if a write throws.
		    int endByteCount = AudioProcessor.flush(lamePointer, compressedBuffer);
		    if(endByteCount>0) {
			compressedAudioFileOutputStream.write(compressedBuffer, 0, endByteCount);
			compressedAudioFileOutputStream.flush();
		    }		
		    compressedAudioFileOutputStream.close();
		} finally {
		    AudioProcessor.close(lamePointer);
		    lamePointer = -1;
		}
	    }   		
	} catch (IOException e) {
	    if(Log.isLoggable(LOG_TAG, Log.WARN)) {
		Log.w(LOG_TAG, "Failed cleaning up streams: "+e.getMessage(), e);
	    }
	}
	// Post-processing needs both the note and a context, and the context comes only from close.
	if(audioNote != null && context != null) {
	    audioNote.setDoneRecording(context);
	    Intent notifyDoneRecordingIntent = new Intent(context, AudioNoteMaintenanceService.class);
	    notifyDoneRecordingIntent.setAction("edu.zalnefen.cnse.cogi.android.mobile.service.ntoes.notify_done_recording");
	    notifyDoneRecordingIntent.putExtra("note", audioNote);
	    context.startService(notifyDoneRecordingIntent);
	    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		Log.d(LOG_TAG, "Will attempt to do post-processing.");
	    }
	    audioNote.generateWaveforms(context);
	    
	    // ASR for the whole note is requested only when AsrAll is on and the note has none yet.
	    if(HighlightPreferences.AsrAll.get(context)){
		if(!audioNote.hasAsr(context)){
		    audioNote.requestAsr(context);
		}
	    }
	} else {
	    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		Log.d(LOG_TAG, "Missing either note or context to do post-processing.");
	    }
	}
    }

    public File getFile() {
        return this.file;
    }

    private void updateHeader() throws IOException {
	byte [] header = new byte[HEADER_SIZE];
	// Example at 16000 Hz, 16 bits and 1000 samples: bytesPerSample is 2, byteRate is 32000,
	// dataSize is 2000, and fLen is 2036. Block align equals bytesPerSample because the header
	// declares one channel.
	byte bytesPerSample = (byte) ((bitsPerSample >> 3) & 0xFF);
	long byteRate = (long) (sampleRate * bytesPerSample);
	long dataSize = samples * bytesPerSample;
	// The RIFF size excludes its own 8 bytes ("RIFF" and the size field), leaving 36 header bytes
	// plus the data.
	long fLen = dataSize + (HEADER_SIZE - 8);
	header[0] = 'R'; // RIFF
	header[1] = 'I';
	header[2] = 'F';
	header[3] = 'F';
	// All multi-byte fields are little-endian, so the low byte comes first.
	header[4] = (byte) (fLen & 0xFF);
	header[5] = (byte) ((fLen >> 8) & 0xFF);
	header[6] = (byte) ((fLen >> 16) & 0xFF);
	header[7] = (byte) ((fLen >> 24) & 0xFF);
	header[8] = 'W';  // WAVE
	header[9] = 'A';
	header[10] = 'V';
	header[11] = 'E';
	header[12] = 'f';  // 'fmt ' 
	header[13] = 'm';
	header[14] = 't';
	header[15] = ' ';
	header[16] = (byte)0x10;  // 4 bytes: size of 'fmt ' chunk
	header[17] = (byte)0x00;
	header[18] = (byte)0x00;
	header[19] = (byte)0x00;
	header[20] = (byte)0x01;  // format = 1 (PCM uncompressed)
	header[21] = (byte)0x00;
	header[22] = (byte)0x01; // channels = 1
	header[23] = (byte)0x00;
	header[24] = (byte) (sampleRate & 0xFF);
	header[25] = (byte) ((sampleRate >> 8) & 0xFF);
	header[26] = (byte) ((sampleRate >> 16) & 0xFF);
	header[27] = (byte) ((sampleRate >> 24) & 0xFF);
	header[28] = (byte) (byteRate & 0xFF);
	header[29] = (byte) ((byteRate >> 8) & 0xFF);
	header[30] = (byte) ((byteRate >> 16) & 0xFF);
	header[31] = (byte) ((byteRate >> 24) & 0xFF);
	header[32] = bytesPerSample;  // block align
	header[33] = 0;
	header[34] = (byte) (bitsPerSample & 0xFF);  // bits per sample
	header[35] = 0;
	header[36] = 'd';
	header[37] = 'a';
	header[38] = 't';
	header[39] = 'a';
	header[40] = (byte) (dataSize & 0xFF);
	header[41] = (byte) ((dataSize >> 8) & 0xFF);
	header[42] = (byte) ((dataSize >> 16) & 0xFF);
	header[43] = (byte) ((dataSize >> 24) & 0xFF);
	ByteBuffer buffer = ByteBuffer.wrap(header);
	out.write(buffer, 0);
    }

    /**
     * This thread should get every buffer and write it to the file. This should take as long 
     * as it takes - but not fall down or fall asleep as it is also responsible for shutting 
     * everything down properly.
     */
    private class WriterThread 
    	implements Runnable {
	
	/**
	 * Starts true, so the first start creates the thread; a later start after a pause only clears
	 * isPaused and wakes the waiting loop.
	 */
	private boolean isStopped = true;
	private boolean isPaused = true;
	private Thread thread;
	/**
	 * A single handoff slot guarded by this object's lock; run empties it and scheduleRecord fills
	 * it.
	 */
	private CircularBuffer buffer = null;

	public synchronized void start(){
	    if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
		Log.d(LOG_TAG, "WriterThread.start");
	    }
	    isPaused = false;
	    if(isStopped) {
		isStopped = false;
		thread = new Thread(this);
		thread.start();
	    }
	    // Wakes run if it is waiting to resume after a pause.
	    notifyAll();
	}
	
	@Override
	public void run() {
	    // The recognizer is started on the writer thread and stopped in the finally block, whether
	    // the loop ends normally or is interrupted.
	    if(speechRecognizer!=null) {
		speechRecognizer.start();
	    }
	    try {
		CircularBuffer bufferToRecord = null;
		while(!isStopped) {
		    while(!isPaused) {
			synchronized(this) {
			    // The slot is taken under the lock but recorded outside it, so scheduleRecord
			    // never blocks for the length of a file write.
			    if(buffer != null){
				//set the buffer
				bufferToRecord = buffer;
				//clear it, this helps minimize holding the lock
				buffer = null;
			    }
			}
			if(bufferToRecord!=null){
			    recordBuffered(bufferToRecord, -1);
			    bufferToRecord = null;
			}
			synchronized(this) {
			    // isPaused is checked again under the lock so the loop does not sleep through a
			    // pause whose notify fired before this point.
			    if(!isPaused) {
				if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
				    Log.d(LOG_TAG, "WriterThread waiting for buffer");
				}
				wait();
			    }
			}
		    }
		    // A pause ends the inner loop; what was scheduled before it is still recorded.
		    synchronized(this) {
			bufferToRecord = buffer;
			buffer = null;
		    }
		    if(bufferToRecord != null) {
			recordBuffered(bufferToRecord, -1);
			bufferToRecord = null;
		    }
		    synchronized(this) {
			// Same check for stop: without it, a stop signalled before this point would leave the
			// thread waiting forever.
			if(!isStopped) {
			    if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
				Log.d(LOG_TAG, "WriterThread waiting to resume");
			    }
			    wait();
			}
		    }
		}
		// Reached only after stop ends the outer loop, so files are closed and post-processing
		// starts on this thread.
		cleanUpAndClose();
	    } catch (InterruptedException e) {
		if(Log.isLoggable(LOG_TAG, Log.WARN)){
		    Log.w(LOG_TAG, "WriterThread interrupted: "+e.getMessage(), e);
		}
	    } finally {
		if(speechRecognizer!=null) {
		    speechRecognizer.stop();
		}
	    }
	}

	/** Schedule the buffer to be recorded - this will only update the single element. So repeated 
	 * calls will cause some buffers to be skipped. */
	synchronized void scheduleRecord(CircularBuffer buffer){
	    if(Log.isLoggable(LOG_TAG, Log.VERBOSE)){
		Log.v(LOG_TAG, "scheduleRecord");
	    }
	    this.buffer = buffer;
	    // Wakes run from whichever wait it is in.
	    notifyAll();
	}

	public synchronized void stop() {
	    if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
		Log.d(LOG_TAG, "WriterThread.stop");
	    }
	    // Sets both flags so the inner and outer loops exit. Clearing thread does not join it, so
	    // close returns before cleanup has finished.
	    if(!isStopped) {
		isPaused = true;
		isStopped = true;
		notifyAll();
		thread = null;
	    } else {
		if(Log.isLoggable(LOG_TAG, Log.WARN)){
		    Log.w(LOG_TAG, "SnapshotAudio WriterThread stopped but it had never been started.");
		}
		// A writer that never started has no thread to clean up, so cleanup runs directly on the
		// caller's thread.
		cleanUpAndClose();
	    }
	}

	public synchronized void pause() {
	    if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
		Log.d(LOG_TAG, "WriterThread.pause");
	    }
	    //set the pause flag and make sure we wake up
	    isPaused = true;
	    notifyAll();
	}

	/** Writes buffered segments until the buffer is empty, maxBuffers segments are written (if not
	 * negative) or, once paused, the segments buffered at pause time have been written. */
	private void recordBuffered(CircularBuffer bufferToRecord, int maxBuffers) {
	    //The max buffers logic is to keep from looping forever due to the speed in which the buffers 
	    //are provided.
	    int buffersTried = 0;
	    // Caps the writes left after a pause. For example, if a pause is seen with 3 segments
	    // buffered, the count resets to 0 and at most 3 more segments are written, even if more
	    // keep arriving.
	    int buffersLastCycle = Integer.MAX_VALUE;
	    // Both call sites pass -1, so only emptiness and the pause cap end the loop.
	    while(!bufferToRecord.isEmpty() && (maxBuffers < 0 || buffersTried < maxBuffers) &&
		    buffersTried < buffersLastCycle) {
		CircularBuffer.BufferSegment audioSegment = bufferToRecord.nextBuffered();
		if(Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
		    float totalForAudio = 0;
		    for(int i=0; i<audioSegment.getBuffer().length; i++) {
			totalForAudio += ((float)Math.abs(audioSegment.getBuffer()[i]))/ 
				((float)audioSegment.getBuffer().length);
		    }
		    Log.v(LOG_TAG, " audio avg: "+totalForAudio);
		}
		try {
		    // Zero-size segments are skipped, and a failed write is only logged, so one bad
		    // segment does not stop the drain.
		    if(audioSegment.getSize() > 0) {
			write(audioSegment.getBuffer(), 0, audioSegment.getSize());
		    } else {
			Log.w(LOG_TAG, "CircularBuffer.BufferSegment size, "+audioSegment.getSize()+" <= 0");
		    }
		} catch (IOException e) {
		    Log.w(LOG_TAG, "Failed to write buffer data", e);
		}
		buffersTried++;
		//We've been paused. Pausing can cause locks if we keep recording.
		if(isPaused && buffersLastCycle == Integer.MAX_VALUE){
		    buffersLastCycle = bufferToRecord.getSegmentsBuffered();
		    if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
			Log.d(LOG_TAG, "Paused while attempting to empty the buffer, maxSegmentsAfterPause: "
				+ buffersLastCycle);
		    }
		    buffersTried = 0;
		}
	    }
	}
    }
}
