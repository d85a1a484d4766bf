/*
 * Cuts a call's recorded conversation audio into one clip per note, and deletes the full recording
 * once every clip is on disk. call() parses the conversation file with CheapSoundFile into the
 * callAudio field. It turns each note's highlight offsets from milliseconds into frames with
 * msToFrames, writes that frame range to a new file, and attaches the file and its duration to the
 * note. If the conversation file is missing, the call's sync state is reset to PUSHED and a sync
 * is requested instead. The outcome is returned in a Result.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.notes;

import android.content.Context;

import com.ringdroid.soundfile.CheapSoundFile;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CallAudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.Highlight;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

public class CallAudioSlicer implements Callable<CallAudioSlicer.Result>{

	public static final String LOG_TAG = "CallAudioSlicer";

	/**
	 * Outcome holder; success stays false unless call() reaches the end of the pulled-audio
	 * branch.
	 */
	public static class Result {
		public boolean success = false;
	}

	private final Result result = new Result();
	private final Context context;
	private final Call call;
	/**
	 * Assigned in call() by CheapSoundFile.create; msToFrames reads it, so msToFrames may only run
	 * after that assignment.
	 */
	private CheapSoundFile callAudio;

	public CallAudioSlicer(Context context, Call call) {
		this.call = call;
		this.context = context;
	}

	@Override
	public Result call() {
		if(call.hasAudioPulled()) {
			File conversationAudioFile = call.getAudioFile(context, true);

			if(!conversationAudioFile.exists()) {
				if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
					Log.d(LOG_TAG, "File doesn't exist.  We'll try to download audio again.");
				}
				// The call is set back to PUSHED and saved before a sync is requested, and this
				// run reports failure without slicing anything.
				call.setSyncState(Call.SyncState.PUSHED);
				call.insertOrUpdate(context);
				CogiSyncService.requestSyncCurrentUser(context);
				result.success = false;
				return result;
			}

			if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
				Log.d(LOG_TAG, "File: " + conversationAudioFile.getAbsolutePath());
			}

			boolean success = true;
			try {
				callAudio = CheapSoundFile.create(conversationAudioFile.getAbsolutePath(), new CheapSoundFile.ProgressListener() {
					@Override
					public boolean reportProgress(double fractionComplete) {
						// The listener ignores the progress value and always returns true.
						return true;
					}
				});

				if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
					Log.v(LOG_TAG, "callAudio is of class " + callAudio.getClass().getName());
				}

				for(Note note : call.getNotes(context)) {
					CallAudioNote callNote = (CallAudioNote)note;
					File noteFile = callNote.getCallAudio(context);
					// Notes whose slice file already exists are skipped, so a rerun after a
					// partial failure writes only the missing clips.
					if(noteFile != null && noteFile.exists()) {
						// This slice already exists.
						continue;
					}

					Highlight hl = Highlight.fromCallNote(call, callNote);
					int startMs = hl.getStartOffset();
					int strtFrame = msToFrames(startMs);
					int endMs = hl.getEndOffset();
					int durationMs = endMs - startMs;
					int nFrames = msToFrames(durationMs);
					int samplesPerFrame = callAudio.getSamplesPerFrame();
					double samples = samplesPerFrame * nFrames;
					// The duration is recomputed from the whole frames actually written, so it can
					// differ from endMs - startMs. At 8000 Hz with 160 samples per frame, 1510 ms
					// gives 75 frames, 12000 samples and a duration of 1500 ms.
					int duration = (int) (samples * 1000.0d / (double)callAudio.getSampleRate());

					File dst = callNote.getNewCallAudioFile(context);

					if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
						Log.d(LOG_TAG, "Will slice from frame " + strtFrame + " for " + nFrames + " frames of " + callAudio.getNumFrames() + " total frames into "
								+ dst.getAbsolutePath() + ", duration: " + duration);
					}
					callAudio.WriteFile(dst, strtFrame, nFrames);
					callNote.setCallAudio(context, dst, duration);
					if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
						Log.d(LOG_TAG, "Sliced audio file, " + dst.getAbsolutePath() + ", for note, " + callNote.getId());
					}
					// The slice is checked on disk after writing; a missing file clears success,
					// so the conversation audio is kept for a later run.
					if(!new File( dst.getAbsolutePath() ).exists()) {
						success = false;
						if(Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
							Log.w(LOG_TAG, "Call audio sliced to note, " + callNote.getId() + ", but sliced audio file doesn't exist.");
						}
					}
				}
			} catch (FileNotFoundException fe) {
				// On a read or write error the method returns early with success false, and the
				// conversation audio is left in place.
				if(Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
					Log.w(LOG_TAG, "Call audio not found for call: " + call, fe);
				}
				return result;
			} catch (IOException ioe) {
				if(Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
					Log.w(LOG_TAG, "IOException slicing call audio for call: " + call, ioe);
				}
				return result;
			}

			// Delete the conversation audio once every slice was written
			if(success && !conversationAudioFile.delete()) {
				if(Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
					Log.w(LOG_TAG, "Failed to delete conversation audio for call: " + call);
				}
			} else {
				if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
					if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
						Log.d(LOG_TAG, "Deleted conversation audio for call: " + call);
					}
				}
			}

			result.success = true;
		} else {
			Log.w(LOG_TAG, "Call doesn't have audio pulled, " + call);
		}

		return result;
	}

	/**
	 * Converts milliseconds to a frame count using the parsed file's rate, truncating toward zero:
	 * 1500 ms at 8000 Hz with 160 samples per frame is 1.5 × 8000 / 160 = 75 frames.
	 */
	private int msToFrames(long ms) {
		int sampleRate = callAudio.getSampleRate();
		int samplesPerFrame = callAudio.getSamplesPerFrame();
		return (int) (((double) ms / 1000.0d * (double) sampleRate) / (double) samplesPerFrame);
	}
}
