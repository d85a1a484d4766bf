/*
 * Turns a PcmStream into per-frame energy values. Each read takes one frame (one sample per
 * channel), builds each sample little-endian from its bytes, and returns the mean absolute value
 * across channels. Call init first; NaN marks the end of the stream.
 */
package edu.zalnefen.cnse.android.audio;

import java.io.IOException;

public class SampleEnergyStream {
	private final PcmStream is;
	
	public SampleEnergyStream(PcmStream is) {
		this.is = is;
	}
	
	public void init() throws IOException {
		is.init();
	}
	
	public int getSampleRate() {
		return is.getSampleRate();
	}
	
	public double read() throws IOException {
		int channels = is.getChannels();
		int sampleSize = is.getSampleSizePerChannel();
		
		if(sampleSize % 8 != 0) {
			throw new IOException("Only files with sample sizes with multiples of 8 bits are supported.");
		}
		
		double totEnergy = 0;
		for(int i = 0; i < channels; ++i) {
			short sample = 0;
			for(int j = 0; j < sampleSize; j += 8){
				int b = is.read();
				if(b == -1) {
					// A frame cut short by the end of the stream gives NaN, so its bytes already
					// read are dropped.
					return Double.NaN;
				}
				sample |= (b & 0xff) << j;
			}
			
			totEnergy += Math.abs(sample);
		}
		
		return totEnergy / channels;
	}
	
	public int read(double[] samples, int off, int maxSamples) throws IOException {
		int cnt = 0;
		for(int i = off; i < maxSamples && i < samples.length; ++i, ++cnt) {
			double energy = read();
			if(Double.isNaN(energy)) {
				break;
			} else {
				samples[i] = energy;
			}
		}
		return cnt;
	}
	
	public void close() throws IOException {
		is.close();
	}
}
