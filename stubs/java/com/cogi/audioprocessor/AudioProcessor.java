/*
 * Replacement for com.cogi.audioprocessor.AudioProcessor (the maker's JNI LAME binding, not served), written from its
 * callers (services/SnapshotAudioWriter, services/notes/AudioNoteEncoder): handle-based MP3 encoding of 16-bit mono
 * PCM. The encoding is handed on to jump3r (de.sciss:jump3r, a Java port of LAME).
 */
package com.cogi.audioprocessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public final class AudioProcessor {
	/** Constant bit rate of the MP3s, in kbit/s (AudioNote.COMPRESSED_BITRATE). */
	private static final int BITRATE = 128;

	private static final Map<Long, Encoder> encoders = new HashMap<>();
	private static long nextHandle = 1;

	private AudioProcessor() {
	}

	/**
	 * Opens an encoder for mono 16-bit samples at sampleRate; quality is LAME's (0 best to 9 fastest). Returns the
	 * handle that the other calls take.
	 */
	public static synchronized long init(int sampleRate, int quality) {
		long handle = nextHandle++;
		encoders.put(handle, new Encoder(sampleRate, 1, quality));
		return handle;
	}

	/** Encodes numSamples samples; returns the number of MP3 bytes put at the start of out. */
	public static int encode(long handle, short[] pcm, byte[] out, int numSamples) {
		Encoder e = get(handle);
		byte[] bytes = new byte[numSamples * 2];
		for (int i = 0; i < numSamples; ++i) {
			bytes[2 * i] = (byte) pcm[i];
			bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		return e.encode(bytes, bytes.length, out);
	}

	/** Writes the encoder's remaining MP3 bytes to out; returns how many. */
	public static int flush(long handle, byte[] out) {
		return get(handle).finish(out);
	}

	public static synchronized void close(long handle) {
		Encoder e = encoders.remove(handle);
		if (e != null) {
			e.lame.close();
		}
	}

	/** Encodes a whole WAV file to an MP3 file, with the sample rate and channels of the WAV and the handle's quality. */
	public static void encodeFile(long handle, String wavPath, String mp3Path) throws IOException {
		int quality = get(handle).quality;
		WavPcmStream wav = new WavPcmStream(new BufferedInputStream(new FileInputStream(wavPath)));
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3Path))) {
			wav.init();
			if (wav.getSampleSizePerChannel() != 16) {
				throw new IOException("Only 16-bit WAV files can be encoded");
			}
			Encoder e = new Encoder(wav.getSampleRate(), wav.getChannels(), quality);
			try {
				byte[] pcm = new byte[e.lame.getPCMBufferSize()];
				byte[] mp3 = new byte[e.lame.getMP3BufferSize()];
				int n;
				while ((n = wav.read(pcm, 0, pcm.length)) > 0) {
					out.write(mp3, 0, e.encode(pcm, n, mp3));
				}
				out.write(mp3, 0, e.finish(mp3));
			} finally {
				e.lame.close();
			}
		} finally {
			wav.close();
		}
	}

	private static synchronized Encoder get(long handle) {
		Encoder e = encoders.get(handle);
		if (e == null) {
			throw new IllegalStateException("No open encoder " + handle);
		}
		return e;
	}

	private static final class Encoder {
		final LameEncoder lame;
		final int quality;
		final byte[] buffer;

		Encoder(int sampleRate, int channels, int quality) {
			this.quality = quality;
			lame = new LameEncoder(new AudioFormat(sampleRate, 16, channels, true, false), BITRATE,
					channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
			buffer = new byte[lame.getMP3BufferSize()];
		}

		/** Feeds len bytes of little-endian PCM in pieces the encoder takes; the MP3 bytes go to out. */
		synchronized int encode(byte[] pcm, int len, byte[] out) {
			int written = 0;
			int step = lame.getPCMBufferSize();
			for (int off = 0; off < len; off += step) {
				int n = lame.encodeBuffer(pcm, off, Math.min(step, len - off), buffer);
				System.arraycopy(buffer, 0, out, written, n);
				written += n;
			}
			return written;
		}

		synchronized int finish(byte[] out) {
			int n = lame.encodeFinish(buffer);
			System.arraycopy(buffer, 0, out, 0, n);
			return n;
		}
	}
}
