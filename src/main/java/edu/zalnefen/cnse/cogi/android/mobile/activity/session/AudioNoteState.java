/*
 * Holds the playback state of one audio note: progress, duration, and playing and selected flags.
 * It can be written to and rebuilt from a Parcel. writeToParcel writes two ints and then a
 * two-element boolean array, and the private Parcel constructor reads them back in that exact
 * order, so the two must always change together.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioNoteState implements Parcelable {

	private int playbackProgress = 0;
	private int duration;
	private boolean isPlaying = false;
	private boolean isSelected = false;
	
	AudioNoteState() {
		
		setPlaybackProgress(0);
		setDuration(0);
		setIsPlaying(false);
		setIsSelected(false);
	}
	
	private AudioNoteState(Parcel in) {

		
		setPlaybackProgress(in.readInt());
		setDuration(in.readInt());
		// The array must be exactly two long, because readBooleanArray fails when the destination
		// length differs from the written one.
		boolean[] booleanValues = new boolean[2];
		in.readBooleanArray(booleanValues);
		setIsPlaying(booleanValues[0]);
		setIsSelected(booleanValues[1]);
	}
	
	void setPlaybackProgress(int progress) {
		
		playbackProgress = progress;
	}
	
	int getPlaybackProgress() {
		
		return playbackProgress;
	}
	
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	
	public boolean isSelected() {
		return isSelected;
	}

	void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeInt(playbackProgress);
		out.writeInt(duration);
		out.writeBooleanArray(new boolean[]{isPlaying, isSelected});
	}
	
	public static final Parcelable.Creator<AudioNoteState> CREATOR =
			new Parcelable.Creator<AudioNoteState>() {

		public AudioNoteState createFromParcel(Parcel in) {
        
			return new AudioNoteState(in);
		}

		public AudioNoteState[] newArray(int size) {
        
			return new AudioNoteState[size];
		}
	};

}
