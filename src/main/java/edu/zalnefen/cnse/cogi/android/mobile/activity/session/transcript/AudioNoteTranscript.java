package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SparseArrayCompat;

import java.util.Arrays;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.asr.AsrResult;
import edu.zalnefen.cnse.cogi.android.mobile.asr.AsrWord;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PersonalizationPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.wordcloud.WordCloud;

/**
 * Container for a single audio note transcript and its word cloud container.
 */
public class AudioNoteTranscript implements Parcelable {

	public static final String LOG_TAG = "AudioNoteTransc";
	
	/**
	 * True if this note has a transcript (transcriptText is not null/empty).
	 */
	private boolean hasTranscript;
	
	/**
	 * Full transcript text.
	 */
	private String transcriptText;
	
	/**
	 * ID of the note from which this transcript was derived.
	 */
	private int noteId;
	
	/**
	 * Display name of the note from which this transcript was derived.
	 */
	private String formattedTitle;
	
	/**
	 * This note has an ASR result.
	 */
	private boolean hasAsr;
	
	/**
	 * The ASR result stored in this note.
	 */
	private AsrResult asrResult;
	
	/**
	 * The set of words parsed either from the transcript associated with this note or from its ASR transript.
	 */
	private AsrWord[] words;
	
	/**
	 * The preference for word cloud size used when the word clouds were created.
	 */
	private transient int targetWordCloudSize = -1;
	
	/**
	 * Cached word clouds, keyed by the number of clouds.
	 */
	private final transient SparseArrayCompat<WordCloud[]> cachedClouds = new SparseArrayCompat<>();
	
	/**
	 * The note from which this transcript was derived.
	 */
	private AudioNote note;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. targetWordCloudSize and
	 * cachedClouds are not read, so they keep their initial values here and getWordClouds fills
	 * them in later.
	 */
	private AudioNoteTranscript(Parcel in) {
		hasTranscript = in.readByte() != 0;
		transcriptText = in.readString();
		noteId = in.readInt();
		formattedTitle = in.readString();
		hasAsr = in.readByte() != 0;
		asrResult = in.readParcelable(getClass().getClassLoader());
		Parcelable[] parcelWords = in.readParcelableArray(getClass().getClassLoader());
		words = parcelWords == null ? null : Arrays.copyOf(parcelWords, parcelWords.length, AsrWord[].class);
		note = in.readParcelable(getClass().getClassLoader());
	}
	
	AudioNoteTranscript(AudioNote note, Context context) {
		hasTranscript = note.hasTranscript(context);
		if (hasTranscript) {
			transcriptText = note.getTranscriptText(context);
			// A note that reports a transcript but returns null or empty text counts as having
			// none, so its words come from the ASR result instead.
			if (transcriptText == null || transcriptText.isEmpty()) {
				hasTranscript = false;
			}
		}
		
		hasAsr = note.hasAsr(context);
		if (hasAsr) {
			this.asrResult = note.getAsr(context);
		}
		
		this.noteId = note.getId();
		this.formattedTitle = note.getFormattedTitle(context);
		targetWordCloudSize = PersonalizationPreferences.WordCloudSize.get(context);
		// Transcript text takes precedence over ASR. If neither is usable, words stays null and
		// getWordClouds returns an empty array.
		if (hasTranscript) {
			this.words = AsrWord.fromText(transcriptText);
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, words.length + " words parsed from transcript");
		}
		else if (hasAsr && asrResult != null) {
			this.words = asrResult.getBestTranscriptWords();
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, words.length + " words parsed from ASR result");
		}
		this.note = note;
	}
	
	public boolean hasTranscript() {
		return this.hasTranscript;
	}
	
	public String getTranscriptText() {
		return this.transcriptText;
	}
	
	public int getId() {
		return noteId;
	}
	
	public String getFormattedTitle() {
		return formattedTitle;
	}
	
	public boolean hasAsr() {
		return hasAsr;
	}
	
	public AsrResult getAsr() {
		return asrResult;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor. Adding or reordering a field here without
		// changing it there corrupts every later field.
		dest.writeByte((byte) (hasTranscript ? 1 : 0));
		dest.writeString(transcriptText);
		dest.writeInt(noteId);
		dest.writeString(formattedTitle);
		dest.writeByte((byte) (hasAsr ? 1 : 0));
		dest.writeParcelable(asrResult, flags);
		dest.writeParcelableArray(words, flags);
		dest.writeParcelable(note, flags);
	}
	
	public static final Parcelable.Creator<AudioNoteTranscript> CREATOR
			= new Parcelable.Creator<AudioNoteTranscript>() {
		@Override
		public AudioNoteTranscript createFromParcel(Parcel source) {
			return new AudioNoteTranscript(source);
		}

		@Override
		public AudioNoteTranscript[] newArray(int size) {
			return new AudioNoteTranscript[size];
		}
	};
	
	/**
	 * Retrieves word clouds for this note. Note that for very long sessions, this may be slightly expensive and
	 * should be called in a background thread.
	 */
	public WordCloud[] getWordClouds(Context context, float zoomLevel) {
		// -1 means not yet read, as after unparceling. The size then stays fixed, so the cached
		// clouds stay consistent with it.
		if (this.targetWordCloudSize == -1) {
			this.targetWordCloudSize = PersonalizationPreferences.WordCloudSize.get(context);
		}
		
		WordCloud[] clouds;
		if (words == null) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "getWordClouds( , " + zoomLevel + "), no word cloud text");
			return new WordCloud[0];
		}
		else if (words.length < 1) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "getWordClouds( , " + zoomLevel + "), no words in transcript");
			return new WordCloud[0];
		}
		else {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "getWordClouds( , " + zoomLevel + ") for allWords.length=" + words.length);
		}
		
		// number of clouds scales from one at zoom level 0 up to one per target cloud size at zoom level 1
		int numClouds = Math.round(((float) words.length / targetWordCloudSize - 1.0f) * zoomLevel + 1.0f);
		if (numClouds < 1) {
			numClouds = 1;
		}
		
		// The division is integer. With 150 words, a size of 100 and 2 clouds, each cloud gets 75
		// words, so the count drops to 150 / 100 = 1.
		if (words.length / numClouds < targetWordCloudSize) {
			// too few words per cloud, so use fewer clouds
			numClouds = Math.max(1, words.length / targetWordCloudSize);
		}
		
		// The cache is keyed only by cloud count, so zoom levels that round to the same count
		// reuse one array.
		clouds = cachedClouds.get(numClouds);
		if (clouds == null) {
			clouds = WordCloud.create(context, words, numClouds);
			cachedClouds.put(numClouds, clouds);
		}
		
		return clouds;
	}

	/**
	 * The ratio of cloud size to total words. For example, 100 / 500 = 0.2. It is 0.05 when there
	 * are no words.
	 */
	float getMinScale() {
		return words != null && words.length > 0
				?((float) targetWordCloudSize) / words.length
				: 0.05f;
	}

	public AudioNote getNote() {
		return note;
	}
	
}
