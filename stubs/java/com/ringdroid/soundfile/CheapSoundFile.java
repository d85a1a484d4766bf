/*
 * Replacement for com.ringdroid.soundfile.CheapSoundFile (not served), written from its caller
 * services/notes/CallAudioSlicer: reads an MP3 file frame by frame (MPEG audio layer III frame headers, after any
 * ID3v2 tag) and writes a run of whole frames to a new file, so a slice of a recording needs no re-encoding.
 */
package com.ringdroid.soundfile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class CheapSoundFile {

	public interface ProgressListener {
		/** Gets the fraction of the file read so far; returning false stops reading. */
		boolean reportProgress(double fractionComplete);
	}

	/** Bit rates in kbit/s by index: MPEG-1 layer III, then MPEG-2/2.5 layer III. */
	private static final int[][] BITRATES = {
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

	private final File file;
	private int sampleRate;
	private int samplesPerFrame;
	private int numFrames;
	private long[] frameOffsets = new long[1024];
	private int[] frameLengths = new int[1024];

	private CheapSoundFile(File file) {
		this.file = file;
	}

	/** Reads the frame table of an MP3 file; throws IOException when no MP3 frame is found. */
	public static CheapSoundFile create(String fileName, ProgressListener progressListener)
			throws FileNotFoundException, IOException {
		// Every existing file is read as MP3 whatever its extension; ringdroid's create picks a
		// reader by extension and returns null for an unknown one.
		File f = new File(fileName);
		if (!f.exists()) {
			throw new FileNotFoundException(fileName);
		}
		CheapSoundFile sound = new CheapSoundFile(f);
		sound.readFrames(progressListener);
		if (sound.numFrames == 0) {
			throw new IOException("No MP3 frames in " + fileName);
		}
		return sound;
	}

	public int getNumFrames() {
		return numFrames;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	/** Writes numFrames frames from startFrame on (fewer if the file ends first) to outputFile. */
	public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
		int first = Math.max(0, Math.min(startFrame, this.numFrames));
		int end = Math.max(first, Math.min(first + numFrames, this.numFrames));
		try (FileInputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(outputFile)) {
			long pos = 0;
			byte[] buf = new byte[4096];
			for (int i = first; i < end; ++i) {
				pos += skip(in, frameOffsets[i] - pos);
				int len = frameLengths[i];
				byte[] frame = len <= buf.length ? buf : new byte[len];
				int n = readFully(in, frame, len);
				out.write(frame, 0, n);
				pos += n;
				if (n < len) {
					break;
				}
			}
		}
	}

	private void readFrames(ProgressListener listener) throws IOException {
		long size = file.length();
		try (PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(new FileInputStream(file)), 10)) {
			byte[] h = new byte[10];
			long pos = 0;
			int n = readFully(in, h, 10);
			if (n == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
				// ID3v2 tag: its size is four 7-bit bytes, after the 10-byte header
				long tag = ((h[6] & 0x7f) << 21) | ((h[7] & 0x7f) << 14) | ((h[8] & 0x7f) << 7) | (h[9] & 0x7f);
				pos = 10 + skip(in, tag);
			} else {
				in.unread(h, 0, n);
			}
			n = readFully(in, h, 4);
			// h[0..3] holds the 4 bytes at pos; slide one byte at a time until a frame header matches
			while (n >= 4) {
				int len = frameLength(h);
				if (len > 0) {
					addFrame(pos, len);
					if (listener != null && !listener.reportProgress((double) pos / size)) {
						return;
					}
					long skipped = skip(in, len - 4);
					pos += 4 + skipped;
					if (skipped < len - 4) {
						return;
					}
					n = readFully(in, h, 4);
				} else {
					System.arraycopy(h, 1, h, 0, 3);
					int b = in.read();
					if (b < 0) {
						return;
					}
					h[3] = (byte) b;
					pos++;
				}
			}
		}
	}

	/** Length in bytes of the layer III frame whose header is h[0..3], or 0 if h is no such header. */
	private int frameLength(byte[] h) {
		if ((h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0) {
			return 0;
		}
		int version = (h[1] >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
		int layer = (h[1] >> 1) & 3; // 1: layer III
		int bitrateIndex = (h[2] >> 4) & 0xf;
		int rateIndex = (h[2] >> 2) & 3;
		if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
			return 0;
		}
		boolean mpeg1 = version == 3;
		int rate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
		int bitrate = BITRATES[mpeg1 ? 0 : 1][bitrateIndex] * 1000;
		int padding = (h[2] >> 1) & 1;
		int samples = mpeg1 ? 1152 : 576;
		if (numFrames == 0) {
			sampleRate = rate;
			samplesPerFrame = samples;
		} else if (rate != sampleRate || samples != samplesPerFrame) {
			return 0;
		}
		return samples / 8 * bitrate / rate + padding;
	}

	private void addFrame(long offset, int length) {
		if (numFrames == frameOffsets.length) {
			frameOffsets = Arrays.copyOf(frameOffsets, numFrames * 2);
			frameLengths = Arrays.copyOf(frameLengths, numFrames * 2);
		}
		frameOffsets[numFrames] = offset;
		frameLengths[numFrames++] = length;
	}

	private static int readFully(InputStream in, byte[] b, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int r = in.read(b, n, len - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		return n;
	}

	private static long skip(InputStream in, long n) throws IOException {
		long done = 0;
		while (done < n) {
			long s = in.skip(n - done);
			if (s <= 0) {
				if (in.read() < 0) {
					break;
				}
				s = 1;
			}
			done += s;
		}
		return done;
	}
}
