package edu.zalnefen.cnse.cogi.android.mobile.services;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a WAV file and tells you the meta information about what's in it.
 *
 */
public class SnapshotAudioReader {
    public static final String LOG_TAG = "SnapshotAudioReader";
    private int sampleRate;
    private byte sampleSize;
    private int sampleCount;
    private final InputStream inputStream;

    /**
     * The header is read and checked at once, so a non-WAV file fails here. Afterwards the stream
     * sits at the first sample.
     */
    public SnapshotAudioReader(File audioFile) throws IOException {
	inputStream = new BufferedInputStream(new FileInputStream(audioFile));
	readHeader();
    }

    /**
     * Reads one 16-bit little-endian sample, sign-extended. For example, bytes 0x34, 0xFF give
     * 0xFF34 = -204. It returns Integer.MIN_VALUE at end of stream, including a lone trailing
     * byte. No short can equal that value, so it is unambiguous. Two bytes are read whatever
     * sampleSize says.
     */
    public final int readNextAudio() throws IOException {
	int result = Integer.MIN_VALUE;
	short sample = 0;
	int firstByte = inputStream.read();
	if(firstByte == -1) {
	    return(result);
	} else {
	    sample = (short) (sample | (firstByte & 0xff));
	    int secondByte = inputStream.read();
	    if(secondByte == -1) {
		return(result);
	    } else {
		sample = (short) (sample | ((secondByte & 0xff) << 8));
		result = sample;
		return(result);
	    }
	}
    }

    /**
     * Assumes the 44-byte layout that SnapshotAudioWriter produces: a 16-byte fmt chunk directly
     * followed by the data chunk. The sample rate is at byte 24, bits per sample at 34 and data
     * length at 40. Any other chunk in between fails the "data" check.
     */
    private void readHeader() throws IOException {
	StringBuilder sb = new StringBuilder();
	//The RIFF header part 1
	for(int headerCharToRead=0; headerCharToRead<4; headerCharToRead++){
	    sb.append((char)inputStream.read());
	}
	//skip chunk size long, the whole file size minus RIFF 8 bytes
	inputStream.skip(4);
	//The RIFF header part 2
	for(int headerCharToRead=0; headerCharToRead<8; headerCharToRead++){
	    sb.append((char)inputStream.read());
	}
	if (!("RIFFWAVEfmt ".equals(sb.toString()))) {
	    throw new IOException("File is not a wave file, header text was '"+ sb.toString()+"'");
	}
	//Skip fmt chunk size, audio format and channel count
	inputStream.skip(8);
	int byte0 = inputStream.read() & 0xff;
	int byte1 = (inputStream.read() & 0xff) << 8;
	int byte2 = (inputStream.read() & 0xff) << 16;
	int byte3 = (inputStream.read() & 0xff) << 24;
	// Little-endian. For example, bytes 0x80 0x3E 0x00 0x00 give 16000.
	sampleRate = byte0|byte1|byte2|byte3;
	//Skip byte rate, block align long
	inputStream.skip(6);
	sampleSize = (byte) (inputStream.read() & 0xff);
	//Skip high order byte of sample size, will be 0 because of 8 or 16 bit sample size
	inputStream.skip(1);
	//Data header
	StringBuilder dataHeaderBuilder = new StringBuilder();
	for(int headerCharToRead=0; headerCharToRead<4; headerCharToRead++){
	    dataHeaderBuilder.append((char)inputStream.read());
	}
	if (!("data".equals(dataHeaderBuilder.toString()))) {
	    throw new IOException("File doesn't have data section header: "+dataHeaderBuilder.toString());
	} else {
	    // Based on the data length and sample size we're able to figure out how many samples there are
	    byte0 = inputStream.read() & 0xff;
	    byte1 = (inputStream.read() & 0xff) << 8;
	    byte2 = (inputStream.read() & 0xff) << 16;
	    byte3 = (inputStream.read() & 0xff) << 24;
	    int dataLength = byte0|byte1|byte2|byte3;
	    // Bytes per sample is bits / 8. For example, 32000 data bytes at 16 bits give 16000
	    // samples. A sampleSize below 8 makes the divisor zero.
	    sampleCount = dataLength / (sampleSize >> 3);
	}
    }

    public int getSampleRate(){
	return(sampleRate);
    }

    public byte getSampleSize(){
	return(sampleSize);
    }

    public int getSampleCount() {
	return(sampleCount);
    }

    public void close() throws IOException {
	inputStream.close();
    }
}
