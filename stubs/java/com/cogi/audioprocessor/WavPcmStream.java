/*
 * Replacement for com.cogi.audioprocessor.WavPcmStream (the maker's audio library, not served), written from its
 * callers (services/notes/AudioNoteWaveformGenerator, AudioRecoveryService, WaveformVector): the PCM samples of a
 * RIFF/WAVE file, read from its "fmt " and "data" chunks.
 */
package com.cogi.audioprocessor;

import edu.zalnefen.cnse.android.audio.PcmStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class WavPcmStream extends PcmStream {
	private int channels;
	private int sampleRate;
	private int bitsPerChannel;
	private int frameSize;
	/** Bytes of the data chunk not read yet. */
	private long remaining;
	private int numSamples;
	private byte[] frame;
	private int framePos;

	public WavPcmStream(InputStream is) {
		super(is);
	}

	@Override
	public void init() throws IOException {
		byte[] h = new byte[12];
		readFully(h, 12);
		if (!tag(h, 0).equals("RIFF") || !tag(h, 8).equals("WAVE")) {
			throw new IOException("Not a RIFF/WAVE file");
		}
		byte[] ch = new byte[8];
		boolean fmt = false;
		while (true) {
			readFully(ch, 8);
			String id = tag(ch, 0);
			long size = le(ch, 4, 4);
			if (id.equals("fmt ")) {
				byte[] f = new byte[(int) size];
				readFully(f, f.length);
				channels = (int) le(f, 2, 2);
				sampleRate = (int) le(f, 4, 4);
				bitsPerChannel = (int) le(f, 14, 2);
				fmt = true;
			} else if (id.equals("data")) {
				if (!fmt) {
					throw new IOException("WAVE data chunk before its fmt chunk");
				}
				break;
			} else {
				skipFully(size + (size & 1));
			}
		}
		frameSize = channels * bitsPerChannel / 8;
		if (frameSize <= 0) {
			throw new IOException("Bad WAVE format: " + channels + " channels of " + bitsPerChannel + " bits");
		}
		remaining = le(ch, 4, 4);
		numSamples = (int) (remaining / frameSize);
		frame = new byte[frameSize];
		framePos = frameSize;
	}

	/** Number of sample frames (one sample per channel) that the data chunk holds. */
	public int getNumSamples() {
		return numSamples;
	}

	@Override
	public int getSampleRate() {
		return sampleRate;
	}

	@Override
	public int getChannels() {
		return channels;
	}

	@Override
	public int getSampleSizePerChannel() {
		return bitsPerChannel;
	}

	@Override
	public int read() throws IOException {
		if (framePos == frameSize) {
			if (readFrames(frame, 0, frameSize) < frameSize) {
				return -1;
			}
			framePos = 0;
		}
		return frame[framePos++] & 0xff;
	}

	@Override
	public int read(byte[] dst, int off, int len) throws IOException {
		int n = 0;
		while (framePos < frameSize && n < len) {
			dst[off + n++] = frame[framePos++];
		}
		n += readFrames(dst, off + n, (len - n) / frameSize * frameSize);
		return n == 0 && len > 0 ? -1 : n;
	}

	/** Reads up to len bytes of whole frames from the data chunk; a frame cut short by the end is dropped. */
	private int readFrames(byte[] dst, int off, int len) throws IOException {
		int want = (int) Math.min(len, remaining);
		int n = 0;
		while (n < want) {
			int r = is.read(dst, off + n, want - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		remaining -= n;
		if (n < want) {
			remaining = 0;
		}
		return n - n % frameSize;
	}

	private void readFully(byte[] b, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int r = is.read(b, n, len - n);
			if (r < 0) {
				throw new EOFException("WAVE header cut short");
			}
			n += r;
		}
	}

	private void skipFully(long n) throws IOException {
		while (n > 0) {
			if (is.read() < 0) {
				throw new EOFException("WAVE chunk cut short");
			}
			n -= 1 + is.skip(n - 1);
		}
	}

	private static String tag(byte[] b, int off) {
		return new String(b, off, 4, java.nio.charset.StandardCharsets.US_ASCII);
	}

	private static long le(byte[] b, int off, int len) {
		long v = 0;
		for (int i = len - 1; i >= 0; --i) {
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}
}
