/*
 * Replacement for com.cogi.audioprocessor.WaveformVector (the maker's audio library, not served), written from its
 * caller (services/notes/AudioNoteWaveformVectorGenerator): the loudness outline of a recording, about targetSize
 * points, each the mean sample energy of one block of samples scaled so that the loudest block is 1. write() stores
 * it as a big-endian int count followed by that many floats.
 */
package com.cogi.audioprocessor;

import edu.zalnefen.cnse.android.audio.SampleEnergyStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class WaveformVector {
	private final float[] points;

	private WaveformVector(float[] points) {
		this.points = points;
	}

	public static WaveformVector generateFromWav(InputStream is, int targetSize) throws IOException {
		WavPcmStream wav = new WavPcmStream(is);
		SampleEnergyStream energy = new SampleEnergyStream(wav);
		try {
			energy.init();
			return generate(energy, wav.getNumSamples(), targetSize);
		} finally {
			energy.close();
		}
	}

	/** The MP3 holds no sample count, so the block size comes from durationMs; the last block ends with the stream. */
	public static WaveformVector generateFromMp3(InputStream is, int durationMs, int targetSize) throws IOException {
		Mp3PcmStream mp3 = new Mp3PcmStream(is);
		SampleEnergyStream energy = new SampleEnergyStream(mp3);
		try {
			energy.init();
			return generate(energy, (long) durationMs * mp3.getSampleRate() / 1000, targetSize);
		} finally {
			energy.close();
		}
	}

	private static WaveformVector generate(SampleEnergyStream energy, long numSamples, int targetSize)
			throws IOException {
		int blockSize = (int) Math.max(1, numSamples / Math.max(1, targetSize));
		float[] points = new float[Math.max(1, targetSize)];
		int count = 0;
		float max = 0;
		double[] block = new double[blockSize];
		int n;
		while ((n = energy.read(block, 0, blockSize)) > 0) {
			double sum = 0;
			for (int i = 0; i < n; ++i) {
				sum += block[i];
			}
			if (count == points.length) {
				points = Arrays.copyOf(points, points.length * 2);
			}
			points[count] = (float) (sum / n);
			max = Math.max(max, points[count++]);
		}
		points = Arrays.copyOf(points, count);
		if (max > 0) {
			for (int i = 0; i < count; ++i) {
				points[i] /= max;
			}
		}
		return new WaveformVector(points);
	}

	public void write(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(points.length);
		for (float p : points) {
			out.writeFloat(p);
		}
		out.flush();
	}
}
