/*
 * Runs a bound service that plays a playlist of audio notes through one MediaPlayer, either one
 * note at a time or all notes in order with a short transition sound between them. Clients call
 * through the binder stub, which forwards to synchronized service methods that share the notes
 * list, the current index and the playing, play-all and prepared flags. A note must be set up
 * (reset and prepared) before resume, pause or seek succeed; those throw RemoteException
 * otherwise. While playing, a Timer reports the position every 100 ms, and state changes are
 * announced by local broadcasts sent from a background HandlerThread, alongside a status-bar
 * notification.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Playback Service to play back audio notes.
 */
public class PlaybackService extends Service {
	/* Constants */
	public static final String LOG_TAG = "PlaybackService";
	/**
	 * Name of the background thread that sends the local broadcasts.
	 */
	public static final String THREAD_NAME = "PlaybackSvc";
	
	/**
	 * Progress, resume and pause broadcasts carry EXTRA_AUDIO_NOTE_ID, set to -1 when there is no
	 * current note; progress also carries position and duration in milliseconds.
	 */
	public static final String ACTION_PLAYBACK_PROGRESS = "com.cogi.services.PlaybackService.action.progress";
	public static final String ACTION_PLAYBACK_RESUME = "com.cogi.services.PlaybackService.action.resume";
	public static final String ACTION_PLAYBACK_PAUSE = "com.cogi.services.PlaybackService.action.pause";
	public static final String ACTION_PLAYALL_FINISHED = "com.cogi.service.PlaybackService.action.playallfinished";
	
	public static final String EXTRA_CURRENT_TIME = "com.cogi.services.PlaybackService.extra.currentTime";
	public static final String EXTRA_DURATION = "com.cogi.services.PlaybackService.extra.duration";
	public static final String EXTRA_AUDIO_NOTE_ID = "com.cogi.services.PlaybackService.extra.audioNoteId";
	public static final String EXTRA_TITLE = "com.cogi.services.PlaybackService.extra.title";
	/**
	 * Only the resume broadcast carries this flag.
	 */
	public static final String EXTRA_IS_PLAYALL = "com.cogi.services.PlaybackService.extra.isPlayall";
	
	/**
	 * The period of the PositionUpdaterTask, in number of milliseconds.
	 */
	private static final long POSITION_UPDATER_PERIOD = 100;
	
	/* Members */
	private final InterfaceImpl interfaceImpl = new InterfaceImpl();
	
	/**
	 * Created once in onCreate and reused for each note through reset(); set to null only in
	 * onDestroy.
	 */
	private MediaPlayer player;
	private boolean isPlaying = false; /* specifically, whether playing currently. */
	private boolean isPlayingAll = false; /* specifically, if the playback is for playing all. */
	/**
	 * True only after prepare() succeeded for the current note; resume, pause and seek refuse to
	 * run without it.
	 */
	private boolean isPrepared = false;
	
	/**
	 * The audio notes we could play back.
	 * 
	 * <p>
	 * Defines the list of audio notes that we can progress through.  
	 * Essentially a playlist.
	 * </p>
	 */
	private final List<AudioNote> notes = new ArrayList<AudioNote>();
	
	/**
	 * Location, within the list of notes, of the currently selected note. 
	 * 
	 * <p>
	 * Where in the {@link #notes} list we are, referring to the current note.
	 * </p>
	 */
	private int currentNoteLocation = 0;
	
	/**
	 * Replaced by a new Timer on each resume, since a cancelled Timer cannot be scheduled again;
	 * cancelled on pause, completion and destroy.
	 */
	private Timer positionTimer;
	
	private HandlerThread handlerThread;
	/**
	 * Bound to handlerThread's looper, so posted broadcasts and the delayed play-all continuation
	 * run off the main thread.
	 */
	private Handler handler;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Plays the cue between notes in play-all mode.
	 */
	private final TransitionSoundPlayer transitionPlayer = new TransitionSoundPlayer();
	
	@Override
	public synchronized void onCreate() {
		/* start the thread for when the Service is starting. */
		handlerThread = new HandlerThread(THREAD_NAME);
		// The thread must be started before getLooper() is called below, or no looper exists for
		// the handler.
		handlerThread.start();
		
		handler = new Handler(handlerThread.getLooper());
		
		// Loading is asynchronous; until it completes, transition cues are skipped.
		transitionPlayer.load();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		/* Create the media player. */
		this.player = new MediaPlayer();
		// Looping is off so each note ends and reaches the completion listener, which drives
		// play-all.
		this.player.setLooping(false);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onPlaybackCompletion();
			}
		});
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		/**
		 * We should determine whether to broadcast that we're playing.
		 * 
		 * This is because the state of this service, loaded with audio notes and currently playing,
		 * can persist between activities/service binders.
		 */
		if(isPlaying()) {
			// isPlaying() also counts the gap between notes in play-all, so a client bound during
			// that gap is told playback is running.
			broadcastResume();
		} else {
			broadcastPause();
		}
		
		return interfaceImpl;
	}
	
	@SuppressWarnings("deprecation") /* needed for backward compatibility */
	@Override
	public synchronized void onDestroy() {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "onDestroy");
		}
		
		isPlaying = false;
		notes.clear();
		
		if(positionTimer != null) {
			positionTimer.cancel();
		}
		
		player.release();
		player = null;
		
		cancelNotification();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// quitSafely (API 18 and up) lets messages already due, such as queued broadcasts, run
			// before the thread stops; quit() on older versions discards pending messages.
			handlerThread.quitSafely();
		} else {
			handlerThread.quit();
		}
	}
	
	/**
	 * Broadcast the playback position.
	 * 
	 * @param position the current position, in ms.
	 * @param duration the duration of the current audio note, in ms.
	 */
	private void broadcastPosition(int position, int duration) {
		// The intent and its extras are built on the caller's thread and only the send is posted,
		// so the extras reflect the state at call time.
		final Intent intent = new Intent(ACTION_PLAYBACK_PROGRESS);
		intent.putExtra(EXTRA_CURRENT_TIME, position);
		intent.putExtra(EXTRA_DURATION, duration);
		
		AudioNote note = getCurrentlySetupAudioNote();
		
		if(note != null) {
			intent.putExtra(EXTRA_AUDIO_NOTE_ID, note.getId());
		} else {
			intent.putExtra(EXTRA_AUDIO_NOTE_ID, -1);
			
			Log.w(LOG_TAG, "broadcastPosition called, but unknown note.");
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				localBroadcastManager.sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Broadcast that we are resuming playback 
	 */
	private void broadcastResume() {
		final Intent intent = new Intent(ACTION_PLAYBACK_RESUME);
		
		AudioNote note = getCurrentlySetupAudioNote();
		
		if(note != null) {
			intent.putExtra(EXTRA_AUDIO_NOTE_ID, note.getId());
		} else {
			intent.putExtra(EXTRA_AUDIO_NOTE_ID, -1);
			
			Log.w(LOG_TAG, "broadcastResume called, but unknown note.");
		}
		
		intent.putExtra(EXTRA_IS_PLAYALL, isPlayingAll);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				localBroadcastManager.sendBroadcast(intent);
			}
		});
	}
	
	/**
	 * Broadcast that we are pausing playback.
	 */
	private void broadcastPause() {
		final Intent intent = new Intent(ACTION_PLAYBACK_PAUSE);
		
		AudioNote note = getCurrentlySetupAudioNote();
		
		if(note != null) {
			intent.putExtra(EXTRA_AUDIO_NOTE_ID, note.getId());
		} else {
			intent.putExtra(EXTRA_AUDIO_NOTE_ID, -1);
			
			Log.w(LOG_TAG, "broadcastPause called, but unknown note.");
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				localBroadcastManager.sendBroadcast(intent);
			}
		});
	}
	
	private synchronized void broadcastPlayAllFinished() {
		// Clearing the flag here is what ends play-all mode; selecting, pausing and seeking all
		// pass through this method, and the delayed continuation after a note checks the flag
		// before resuming.
		isPlayingAll = false;
		
		final Intent intent = new Intent(ACTION_PLAYALL_FINISHED);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				localBroadcastManager.sendBroadcast(intent);
			}
		});
	}
	
	private void postNotification() {
		
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		
		builder.setSmallIcon(R.drawable.icon_playback);
		builder.setContentTitle(getResources().getString(R.string.playback_text));
		
		AudioNote currentNote = getCurrentlySetupAudioNote();
		
		if(currentNote != null) {
			builder.setContentText(
				MessageFormat.format(
					getString(R.string.playback_now_playing), 
					currentNote.getTitle()
				)
			);
		}
		
		// Tapping the notification opens SessionActivity; request code and flags are both 0.
		Intent resultIntent = new Intent(this, SessionActivity.class);
		
		PendingIntent resultPendingIntent = 
			PendingIntent.getActivity(this, 0, resultIntent, 0);
		
		builder.setContentIntent(resultPendingIntent);
		
		NotificationManager notificationManager = 
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// A SecurityException from notify is logged, not rethrown, so playback goes on without the
		// notification.
		try {
			notificationManager.notify(
				getResources().getInteger(R.integer.playback_occurring_notification), builder.build());
		} catch (SecurityException e) {
			Log.w(LOG_TAG, "SecurityException when attempting to notify for playback", e);
		}
	}
	
	private void cancelNotification() {
		NotificationManager notificationManager = 
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Uses the same integer resource as postNotification, so it removes that notification.
		notificationManager.cancel(getResources().getInteger(R.integer.playback_occurring_notification));
	}
	
	/**
	 * Set the current audio note to the one specified.
	 * 
	 * <p>
	 * If this isn't in the list of notes, the current audio note 
	 * is not changed.
	 * </p>
	 * 
	 * @param audioNote the audio note to set to be current.
	 */
	private synchronized void selectAudioNote(AudioNote audioNote) throws RemoteException {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "selectAudioNote(" + audioNote + ")");
		}
		
		// Choosing a note ends play-all and pauses first, so the new note starts from a stopped
		// player.
		if(isPlayingAll) {
			broadcastPlayAllFinished();
		}
		
		if(isPlaying) {
			pausePlayback();
		}
		
		int noteLocation = -1;
		
		// Matches by id rather than object identity, so a note copy received over the binder still
		// finds its entry; the first match wins.
		for(int i = 0; i < notes.size(); i++) {
			if(audioNote.getId() == notes.get(i).getId()) {
				noteLocation = i;
				break;
			}
		}
		
		// With no matching id the index and the player stay as they were, although play-all was
		// still ended and playback paused above.
		if(noteLocation >= 0) {
			currentNoteLocation = noteLocation;
			
			setupAudioNote();
		}
	}
	
	private synchronized void setAudioNotes(List<AudioNote> audioNotes) throws RemoteException {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "setAudioNotes(" + audioNotes.size() + ")");
		}
		
		/**
		 * If the number of notes haven't changed, and we're playing, then we do NOT 
		 * want to reset the notes list or switch back to the first note.
		 */
		if((isPlaying || isPlayingAll) && audioNotes.size() == notes.size()) {
			
			// Compares ids as a multiset: each incoming id removes one matching entry, so the list
			// empties only when both lists hold the same ids in any order. Example: current [3, 5,
			// 5] and new [5, 3, 5] leave nothing and the call returns; new [3, 5, 7] leaves [5]
			// and the playlist is replaced.
			ArrayList<String> currentIds = new ArrayList<String>();
			
			for(AudioNote note : notes) {
				currentIds.add(Integer.toString(note.getId()));
			}
			
			for(AudioNote note : audioNotes) {
				currentIds.remove(Integer.toString(note.getId()));
			}
			
			if(currentIds.size() <= 0) {
				if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
					Log.d(LOG_TAG, "setAudioNotes called, but we're currently playing, and the list of notes hasn't changed.");
				}
				
				return;
			}
		}
		
		// In every other case the playlist is replaced and rewound to the first note, but the
		// player is not set up; a later selectAudioNote or playAll prepares it.
		notes.clear();
		
		for(AudioNote note : audioNotes) {
			notes.add(note);
		}
		
		currentNoteLocation = 0;
	}
	
	/**
	 * Setup the current audio note for playback.
	 * 
	 * <p>
	 * If the audio note has no audio Uri associated with it, this will have no effect.  
	 * </p>
	 */
	private synchronized void setupAudioNote() throws RemoteException {
		final AudioNote audioNote = getCurrentlySetupAudioNote();
		
		// Pausing before reset stops the position timer and sends a pause broadcast for the old
		// note.
		if(isPlaying) {
			pausePlayback();
		}
		
		// A note without a Uri, or no current note, leaves the player and isPrepared untouched.
		if(audioNote != null && audioNote.getAudioUri(this) != null) {
			player.reset();
			// Cleared before prepare so a failure leaves the note unprepared, making later resume,
			// pause or seek throw.
			isPrepared = false;
			
			try {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				player.setDataSource(this, audioNote.getAudioUri(this));
				// prepare() blocks until the source is ready, so the duration is available for the
				// broadcast below.
				player.prepare();
				isPrepared = true;
				
				// Position 0 with the new duration lets listeners reset their progress display for
				// the new note.
				broadcastPosition(0, player.getDuration());
			} catch (IOException e) {
				Log.e(LOG_TAG, "MediaPlayer.prepare() failed", e);
				
				//TODO broadcast an error.			
			}
		}
	}
	
	private synchronized boolean setupNextAudioNote() throws RemoteException {
		boolean hasNext = false;
		
		// Advances only when another note follows: with 3 notes, index 1 moves to 2 and returns
		// true, while index 2 stays and returns false.
		if(notes.size() > currentNoteLocation + 1) {
			currentNoteLocation++;
			
			setupAudioNote();
			
			hasNext = true;
		}
		
		return hasNext;
	}
	
	private synchronized AudioNote getCurrentlySetupAudioNote() {
		AudioNote note = null;
		
		// Returns null for an empty playlist or an index past its end.
		if(notes.size() > currentNoteLocation) {
			note = notes.get(currentNoteLocation);
		}
		
		return note;
	}
	
	private synchronized boolean isPlaying() {
		// True throughout play-all, including the transition gap when isPlaying is briefly false.
		return this.isPlaying || this.isPlayingAll;
	}
	
	private synchronized boolean playAll() throws RemoteException {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "playAll()");
		}
		
		boolean started = true;
		
		// Calling this while play-all is already running changes nothing and returns true.
		if(!isPlayingAll) {
			if(notes.size() > 0) {
	
				currentNoteLocation = 0;
	
				// The first note is set up before the flag is raised: setupAudioNote may pause,
				// and pausing with the flag set would announce that play-all finished.
				setupAudioNote();
				// Raised before resuming so the resume broadcast carries EXTRA_IS_PLAYALL as true.
				isPlayingAll = true;
				
				resumePlayback();
			} else {
				// An empty playlist reports play-all finished at once and returns false.
				broadcastPlayAllFinished();
				
				started = false;
			}
		}
		
		return started;
	}
	
	private synchronized boolean resumePlayback() throws RemoteException {
		// The RemoteException is passed back to the binder caller.
		if(!isPrepared || player == null) {
			String msg = "Can't resume, media player isn't prepared.  " + 
				"Probably doesn't have a source specified.";
			Log.w(LOG_TAG, msg);
			
			throw new RemoteException(msg);
		}
		
		player.start();
		
		// Cancelling the earlier timer keeps a single task reporting position; the first tick
		// comes after 100 ms, then every 100 ms at a fixed rate.
		if(positionTimer != null) {
			positionTimer.cancel();
		}
		
		positionTimer = new Timer();
		
		positionTimer.scheduleAtFixedRate(
			new PositionUpdaterTask(),
			POSITION_UPDATER_PERIOD, POSITION_UPDATER_PERIOD
		);
		
		postNotification();
		
		isPlaying = true;
		
		broadcastResume();
		
		return true;
	}
	
	private synchronized boolean pausePlayback() throws RemoteException {
		// The timer is cancelled and play-all ended before the prepared check, so both happen even
		// when this call then throws.
		if(positionTimer != null) {
			positionTimer.cancel();
		}
		
		if(isPlayingAll) {
			broadcastPlayAllFinished();
		}
		
		if(!isPrepared || player == null) {
			String msg = "Can't pause, media player isn't prepared or no player.  " + 
				"Probably doesn't have a source.";
			Log.w(LOG_TAG, msg);
			
			throw new RemoteException(msg);
		}
		
		player.pause();
		
		cancelNotification();
		
		isPlaying = false;
		
		broadcastPause();
		
		return true;
	}
	
	private synchronized void seekTo(int pos) throws RemoteException {
		// Seeking also ends play-all, even when the seek then fails.
		if(isPlayingAll) {
			broadcastPlayAllFinished();
		}
		
		if(!isPrepared || player == null) {
			String msg = "Can't seek to position: " + pos + " " + 
				"Media player isn't prepared.  Probably doesn't have a source. " + 
				"audioNote: " + getCurrentlySetupAudioNote();
				
			Log.w(LOG_TAG, msg);
			
			throw new RemoteException(msg);
		}
		
		player.seekTo(pos);
	}
	
	private synchronized void onPlaybackCompletion() {
		if(positionTimer != null) {
			positionTimer.cancel();
		}
		
		// Sends pause and then a position equal to the duration, so listeners show the note as
		// played to its end.
		isPlaying = false;
		
		broadcastPause();
		
		int duration = player.getDuration();
		
		broadcastPosition(duration, duration);
		
		if(isPlayingAll) {
			try {
				// In play-all, move to the next note, play the cue and resume after
				// TRANSITION_DURATION (1500 ms); the delay runs on the handler thread, and a pause
				// or new selection in the meantime clears isPlayingAll so nothing resumes.
				if(setupNextAudioNote()) {
					transitionPlayer.play();
					
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							resumeNextInPlayAllIfOk();
						}
					}, TransitionSoundPlayer.TRANSITION_DURATION);
					
				} else {
					// Last note reached: end play-all and remove the notification.
					broadcastPlayAllFinished();
					
					cancelNotification();
				}
			} catch (RemoteException e) {
				// A RemoteException while moving to the next note also ends play-all and removes
				// the notification.
				Log.w(LOG_TAG, "Failed to reume playback of the next audio note.");
				
				broadcastPlayAllFinished();
				
				cancelNotification();
			}
		} else {
			cancelNotification();
		}
	}
	
	/**
	 * Attempt to resume the next note if we are still
	 * in isPlayingAll mode.
	 */
	private synchronized void resumeNextInPlayAllIfOk() {
		// Stays idle if play-all was ended during the transition delay; a failed resume is only
		// logged.
		if(isPlayingAll) {
			try {
				resumePlayback();
			} catch (RemoteException e) {
				Log.w(LOG_TAG, "Failed to resume playback of the next note in isPlayingAll: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Periodically broadcasts the current playback position.
	 */
	private class PositionUpdaterTask extends TimerTask {
		@Override
		public void run() {
			try {
				int position = player.getCurrentPosition();
				int duration = player.getDuration();
				
				broadcastPosition(position, duration);
			} catch(IllegalStateException e) {
				if(Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
					Log.w(LOG_TAG, "IllegalStateException in PlaybackService.PositionUpdaterTask");
				}
			}
		}
	}
	
	/**
	 * Binder entry points; most forward to the synchronized service method of the same purpose,
	 * while getCurrentPosition and getDuration read the player directly.
	 */
	private class InterfaceImpl extends PlaybackServiceProvider.Stub {
		@Override
		public synchronized void selectAudioNote(AudioNote audioNote)
				throws RemoteException {
			PlaybackService.this.selectAudioNote(audioNote);
		}

		@Override
		public void setAudioNotes(List<AudioNote> audioNotes)
				throws RemoteException {
			PlaybackService.this.setAudioNotes(audioNotes);
		}

		@Override
		public int getCurrentPosition() {
			return PlaybackService.this.player.getCurrentPosition();
		}

		@Override
		public int getDuration() {
			return PlaybackService.this.player.getDuration();
		}

		@Override
		public boolean isPlaying() {
			return PlaybackService.this.isPlaying();
		}

		@Override
		public boolean resume() throws RemoteException {
			return PlaybackService.this.resumePlayback();
		}
		
		@Override
		public boolean playAll() throws RemoteException {
			return PlaybackService.this.playAll();
		}

		@Override
		public synchronized boolean pause() throws RemoteException {
			return PlaybackService.this.pausePlayback();
		}

		@Override
		public void seekTo(int pos) throws RemoteException {
			PlaybackService.this.seekTo(pos);
		}
	}
	
	private class TransitionSoundPlayer implements SoundPool.OnLoadCompleteListener {
		public static final long TRANSITION_DURATION = 1500;
		
		private SoundPool soundPool;
		
		private boolean loaded = false;
		
		private int soundId;
		
		public void load() {
			// At most 5 simultaneous streams, played on the music stream like the notes
			// themselves.
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			
			loaded = false;
			
			soundPool.setOnLoadCompleteListener(this);
			
			// load returns the sample id at once, but the sound can play only after onLoadComplete
			// has run.
			soundId = soundPool.load(PlaybackService.this, R.raw.play_all_transition, 1);
		}
		
		public void play() {
			if(loaded) {
				// 70% volume on both channels, priority 1, no repeat, normal rate.
				soundPool.play(soundId, 0.7f, 0.7f, 1, 0, 1.0f);
			}
		}

		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId,
				int status) {
			
			loaded = true;
		}
	}
}
