/*
 * Replacement for com.cogi.audioprocessor.Mp3PcmStream (the maker's audio library, not served), written from its
 * callers (services/notes/AudioNoteWaveformGenerator, WaveformVector): the 16-bit little-endian PCM samples of an MP3
 * stream. The decoding is handed on to JLayer (javazoom:jlayer).
 */
package com.cogi.audioprocessor;

import edu.zalnefen.cnse.android.audio.PcmStream;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

public class Mp3PcmStream extends PcmStream {
	private final Bitstream bitstream;
	private final Decoder decoder = new Decoder();
	private int sampleRate;
	private int channels;
	/** Decoded samples of the current frame, interleaved by channel, and the next byte to hand out. */
	private short[] samples = new short[0];
	private int sampleCount;
	private int bytePos;

	public Mp3PcmStream(InputStream is) {
		super(is);
		bitstream = new Bitstream(is);
	}

	@Override
	public void init() throws IOException {
		if (!decodeFrame()) {
			throw new IOException("No MPEG audio frame found");
		}
		sampleRate = decoder.getOutputFrequency();
		channels = decoder.getOutputChannels();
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
		return 16;
	}

	@Override
	public int read() throws IOException {
		while (bytePos >= sampleCount * 2) {
			if (!decodeFrame()) {
				return -1;
			}
		}
		short s = samples[bytePos >> 1];
		return ((bytePos++ & 1) == 0 ? s : s >> 8) & 0xff;
	}

	@Override
	public int read(byte[] dst, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int b = read();
			if (b < 0) {
				break;
			}
			dst[off + n++] = (byte) b;
		}
		return n == 0 && len > 0 ? -1 : n;
	}

	@Override
	public void close() throws IOException {
		try {
			bitstream.close();
		} catch (JavaLayerException e) {
			throw new IOException(e);
		}
	}

	/** Decodes the next frame into samples; false at the end of the stream. */
	private boolean decodeFrame() throws IOException {
		try {
			Header header = bitstream.readFrame();
			if (header == null) {
				return false;
			}
			SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
			bitstream.closeFrame();
			samples = out.getBuffer();
			sampleCount = out.getBufferLength();
			bytePos = 0;
			return true;
		} catch (JavaLayerException e) {
			throw new IOException("MP3 decoding failed", e);
		}
	}
}
