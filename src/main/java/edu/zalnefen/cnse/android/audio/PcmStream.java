package edu.zalnefen.cnse.android.audio;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that stores PCM samples. Behaves like a standard InputStream except as
 * follows: init must be called before read; and the last read sample might not be complete if the
 * end of the file is reached before the last sample is complete (channels * bits per channel). If a
 * sample is only partially available at the end of the file, read will discard the partial sample
 * and return -1: when reading samples programmatically using {@link #read(byte[], int, int)}, only
 * multiples of channels * sampleSizePerChannel / 8 should be used. Otherwise the likelihood of
 * getting partial samples will increase.
 */
public abstract class PcmStream extends InputStream  {
	protected final InputStream is;
	
	protected PcmStream(InputStream is) {
		this.is = is;
	}
	
	/**
	 * Must run before any read call; the class doc's partial-sample rules apply only after this.
	 */
	public abstract void init() throws IOException;
	
	public abstract int getSampleRate();
	public abstract int getChannels();
	/**
	 * Bits per channel; a full frame is getChannels() * this / 8 bytes, e.g. 2 channels at 16 bits
	 * is 4 bytes.
	 */
	public abstract int getSampleSizePerChannel();
	
	public abstract int read() throws IOException;
	public abstract int read(byte[] dst, int off, int len) throws IOException;

	/**
	 * Closing this stream closes the wrapped stream too.
	 */
	public void close() throws IOException {
		is.close();
	}
}
