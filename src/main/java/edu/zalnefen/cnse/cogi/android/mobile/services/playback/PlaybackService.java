/*
 * Plays a list of recorded audio notes through one MediaPlayer, keeps a foreground notification
 * and media session in step with it, and reports progress to the rest of the app through local
 * broadcasts. Bound clients drive it through the InterfaceImpl binder: they set the notes, select
 * one or start play-all, then resume, pause or seek. Playback state lives in isPlaying,
 * isPlayingAll, isPrepared, isRegistered and currentNoteLocation, and most service methods are
 * synchronized on the service. resumePlayback starts a 100 ms position timer and builds the
 * notification when it is not yet registered, a full pause tears the notification down, and the
 * short pause used by media keys and play-all keeps it. When a note completes in play-all mode,
 * the next note is prepared, a transition sound plays and playback resumes after a delay on the
 * handler thread, while image notes cycle through the notification every ten seconds.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.playback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service for playing user recordings, managing the interface with AndroidAuto, and the notification panel.
 *
 */
public class PlaybackService extends Service {
    /**
     * Extras carried by the progress, resume and pause broadcasts; the note id is -1 whenever
     * currentNoteLocation points past the end of the notes list.
     */
    public static final String EXTRA_AUDIO_NOTE_ID = "com.cogi.services.PlaybackService.extra.audioNoteId";
    public static final String EXTRA_DURATION = "com.cogi.services.PlaybackService.extra.duration";
    public static final String EXTRA_CURRENT_TIME = "com.cogi.services.PlaybackService.extra.currentTime";
    public static final String EXTRA_IS_PLAYALL = "com.cogi.services.PlaybackService.extra.isPlayall";
    /**
     * Actions sent through LocalBroadcastManager, so only receivers in this process get them;
     * ACTION_PLAYALL_FINISHED carries no extras at all.
     */
    public static final String ACTION_PLAYBACK_PROGRESS = "com.cogi.services.PlaybackService.action.progress";
    public static final String ACTION_PLAYBACK_RESUME = "com.cogi.services.PlaybackService.action.resume";
    public static final String ACTION_PLAYBACK_PAUSE = "com.cogi.services.PlaybackService.action.pause";
    public static final String ACTION_PLAYALL_FINISHED = "com.cogi.service.PlaybackService.action.playallfinished";

    /**
     * The single binder returned by every onBind call, so all bound clients share it.
     */
    private final InterfaceImpl interfaceImpl = new InterfaceImpl();

    /**
     * Background thread whose Handler sends every broadcast and runs the delayed resumes after a
     * transition sound, keeping that work off the caller's thread.
     */
    private HandlerThread handlerThread;

    private Handler handler;

    public static final String THREAD_NAME = "PlaybackSvc";
    public static final String LOG_TAG = "PlaybackService";
    /**
     * Milliseconds between position broadcasts, giving listeners about ten updates a second while
     * a note plays.
     */
    private static final long POSITION_UPDATER_PERIOD = 100L;

    /**
     * isPlaying means the player was started on the current note; isPlayingAll marks play-all mode
     * and is cleared only by broadcastPlayAllFinished; isPrepared means the player holds a
     * prepared source that may be started, paused or sought; isRegistered means controlsManager
     * and the foreground notification exist.
     */
    private boolean isPlaying = false;
    private boolean isPlayingAll = false;
    private boolean isPrepared = false;
    private boolean isRegistered = false;

    private MediaPlayer player;
    private PlaybackControllerManager controlsManager;

    private Timer positionTimer;
    /**
     * Replaced as a whole by setAudioNotes; currentNoteLocation indexes it and equals 0 on an
     * empty list, where getCurrentlySetupAudioNote then returns null.
     */
    private final List<AudioNote> notes = new ArrayList<>();
    /**
     * Only grows: setImageNotes appends and nothing clears it, so repeated calls add the same
     * images again.
     */
    private final List<ImageNote> imageNotes = new ArrayList<>();
    private int currentNoteLocation = 0;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Action of the intent wrapped in the media session's PendingIntent; the receiver filter in
     * onCreate lists it so those intents reach RemoteBroadcastReceiver.
     */
    public static final String REMOTE_BROADCAST_RECEIVER = "com.cogi.services.PlaybackService.extra.remoteBroadcastReceiver";

    private RemoteBroadcastReceiver remoteBroadcastReceiver;

    /**
     * Read only when register builds a new PlaybackControllerManager, so a title set later shows
     * after the next register.
     */
    private String sessionTitle;

    private final TransitionSoundPlayer transitionPlayer = new TransitionSoundPlayer();

    /**
     * Image-scroll timer, created by register and cancelled by unregister.
     */
    private Timer scroll;

    @Override
    public synchronized void onCreate() {
        super.onCreate();

        // The thread must be started before getLooper is called, because a HandlerThread that is
        // not running has no looper to hand out.
        handlerThread = new HandlerThread(THREAD_NAME);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        // Loading is asynchronous; until its callback arrives, transitionPlayer.play does nothing.
        transitionPlayer.load();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        player = new MediaPlayer();
        // Looping stays off so that each note ends and fires the completion listener, which is
        // what moves play-all to the next note.
        player.setLooping(false);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                PlaybackService.this.onPlaybackCompletion();
            }
        });

        // One filter covers both the media-session intent and the four plain actions sent by the
        // notification buttons.
        IntentFilter filter = new IntentFilter(REMOTE_BROADCAST_RECEIVER);
        filter.addAction("PREVIOUS");
        filter.addAction("NEXT");
        filter.addAction("PLAY_PAUSE");
        filter.addAction("REMOVE");

        remoteBroadcastReceiver = new RemoteBroadcastReceiver();
        // The notification buttons and the media session send these from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(remoteBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // On older versions the receiver cannot be marked unexported, so senders must hold
            // CogiService.RECEIVER_PERMISSION instead.
            registerReceiver(remoteBroadcastReceiver, filter, CogiService.RECEIVER_PERMISSION, null);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A newly bound client is told straight away whether something plays and which note is set
        // up, so its screen can match the service.
        if(isPlaying()) {
            broadcastResume();
        }
        else {
            broadcastPause();
        }

        return interfaceImpl;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Asks the system to recreate the service if it is killed; all real work arrives through
        // the binder, not through start intents.
        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onDestroy");
        }

        // The timer is cancelled before the player is released so no later tick is scheduled
        // against the released player.
        this.isPlaying = false;
        this.notes.clear();

        if (positionTimer != null)
            positionTimer.cancel();

        player.release();
        player = null;

        // Drops foreground state, the image timer and the controls before the receiver and thread
        // go away.
        unregister();

        if(remoteBroadcastReceiver != null) {
            unregisterReceiver(remoteBroadcastReceiver);

            remoteBroadcastReceiver = null;
        }

        // quitSafely, available from API 18, lets already-queued broadcasts go out before the
        // thread ends; quit on older versions drops pending messages.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quit();
        }
        else {
            handlerThread.quitSafely();
        }

        super.onDestroy();
    }

    /**
     * Stops the image scroll, releases the controls and removes this service from the foreground.
     */
    private synchronized void unregister() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "unregister");
        }

        // Passing true also removes the notification.
        stopForeground(true);

        if (scroll != null) {
            scroll.cancel();

            scroll = null;
        }

        // Nulling controlsManager makes postNotification, scrollImage and onPlaybackCompletion
        // skip their control updates, and isRegistered false makes the next resumePlayback call
        // register again.
        if (controlsManager != null) {
            controlsManager.destroy();

            controlsManager = null;
        }

        isRegistered = false;
    }

    /**
     * Sets the service to play in the foreground and be viewable in the notification panel.
     */
    private synchronized void register() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "register");
        }

        AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        // TODO determine if focus changes influence anything here, or ignore them.
        manager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int i) {
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // The session's media button PendingIntent broadcasts the REMOTE_BROADCAST_RECEIVER
        // action, so key presses it delivers reach the key-event branch of
        // RemoteBroadcastReceiver.
        ComponentName myEventReceiver = new ComponentName(getPackageName(), RemoteBroadcastReceiver.class.getName());

        Intent received = new Intent(PlaybackService.REMOTE_BROADCAST_RECEIVER);

        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, received, PendingIntent.FLAG_IMMUTABLE);

        MediaSessionCompat session = new MediaSessionCompat(getApplicationContext(), "PlayerService", myEventReceiver, mediaPendingIntent);

        session.setMediaButtonReceiver(mediaPendingIntent);

        controlsManager = new PlaybackControllerManager(getApplicationContext(), sessionTitle, session);

        // Picks the button layout: in play-all with more notes after the current one it is
        // PLAY_NEXT (for example 3 notes at location 0), otherwise PLAY.
        if(isPlayingAll && checkNextAudioNote()){
            controlsManager.update(PlaybackControllerManager.PlaybackState.PLAY_NEXT, getCurrentlySetupAudioNote());
        }
        else{
            controlsManager.update(PlaybackControllerManager.PlaybackState.PLAY, getCurrentlySetupAudioNote());
        }

        // Dereferenced without a null check; the only caller, resumePlayback, runs this after
        // checking isPrepared, which setupAudioNote sets only for a non-null note.
        String title = getCurrentlySetupAudioNote().getFormattedTitle(getApplicationContext());

        Notification notification = controlsManager.getNotification(getApplicationContext(), title);

        // The same resource id is used in postNotification, so later updates replace this
        // notification rather than adding another.
        startForeground(getResources().getInteger(R.integer.playback_occurring_notification), notification);

        // Starts at once and repeats every 10000 ms on the timer's own thread, calling scrollImage
        // through ImageScroll.
        scroll = new Timer();
        scroll.schedule(new ImageScroll(), 0, 10000);

        isRegistered = true;
    }

    /**
     * Broadcasts the currently playing position.
     *
     * @param position  The time in milliseconds where the current note is in the playback.
     * @param duration  The length of the current note in milliseconds.
     */
    private void broadcastPosition(final int position, final int duration) {
        // The intent is built on the calling thread, often the position Timer thread, but sent
        // from the handler thread, so broadcasts go out in the order they were posted; for example
        // (1500, 60000) means 1.5 s into a one-minute note.
        final Intent intent = new Intent(ACTION_PLAYBACK_PROGRESS);
        intent.putExtra(EXTRA_CURRENT_TIME, position);
        intent.putExtra(EXTRA_DURATION, duration);

        AudioNote note = getCurrentlySetupAudioNote();
        if (note != null) {
            intent.putExtra(EXTRA_AUDIO_NOTE_ID, note.getId());
        } else {
            // -1 tells listeners no note is set up, such as after the list was emptied.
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
     * Broadcasts that the playback has resumed.
     */
    private void broadcastResume() {
        final Intent intent = new Intent(ACTION_PLAYBACK_RESUME);

        AudioNote note = getCurrentlySetupAudioNote();
        if (note != null) {
            intent.putExtra(EXTRA_AUDIO_NOTE_ID, note.getId());
        } else {
            intent.putExtra(EXTRA_AUDIO_NOTE_ID, -1);

            Log.w(LOG_TAG, "broadcastResume called, but unknown note.");
        }
            // Lets listeners tell a play-all resume from a single-note one; pause broadcasts carry
            // no such flag.
            intent.putExtra(EXTRA_IS_PLAYALL, isPlayingAll);

        handler.post(new Runnable() {
            @Override
            public void run() {
                localBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Broadcasts a pause/stop in the playback.
     */
    private void broadcastPause() {
        // Sent for both short and full pauses and after each note completes, so listeners cannot
        // tell these apart from the action alone.
        final Intent intent = new Intent(ACTION_PLAYBACK_PAUSE);

        AudioNote note = getCurrentlySetupAudioNote();
        if (note != null) {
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

    /**
     * Broadcasts the end of the playback.
     */
    private synchronized void broadcastPlayAllFinished() {
        // The flag is cleared at once, under the lock, while the broadcast goes out later; a
        // delayed resumeNextInPlayAllIfOk that runs after this does nothing.
        isPlayingAll = false;

        final Intent intent = new Intent(ACTION_PLAYALL_FINISHED);

        handler.post(new Runnable() {
            @Override
            public void run() {
                localBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Rebuilds the notification from controlsManager and the current note title; if it has not
     * been posted yet it goes through startForeground, otherwise it is reposted under the same id
     * with NotificationManager.notify.
     */
    private synchronized void postNotification() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "postNotification");
        }

        String title = getCurrentlySetupAudioNote().getFormattedTitle(getApplicationContext());

        if(controlsManager != null) {
            Notification notification = controlsManager.getNotification(getApplicationContext(), title);
            if(!controlsManager.isPosted()){
                startForeground(getResources().getInteger(R.integer.playback_occurring_notification), notification);
            }
            else{
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(
                        getResources().getInteger(R.integer.playback_occurring_notification),
                        notification);
            }
        }
    }

    /**
     * Selects an audio note and sets it up in the player.
     *
     * @param note The note to select.
     * @return false if pausing or setting up failed.
     */
    private synchronized boolean selectAudioNote(final AudioNote note) {
        // Leaves play-all mode and fully pauses first, which also removes the notification, then
        // prepares the chosen note without starting it.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "selectAudioNote(" + note + ")");
        }

        if (isPlayingAll){
            broadcastPlayAllFinished();
        }

        // A failed pause, meaning the player is not prepared, aborts the selection and the
        // location stays unchanged.
        if (isPlaying && !pausePlayback(false)) {
            return false;
        }

        // Matching is by id, not by object; with duplicate ids the first match wins, and a note
        // not in the list leaves everything unchanged and still returns true.
        int index = -1;

        for (int i = 0; i < notes.size(); i++) {
            if (note.getId() == notes.get(i).getId()) {
                index = i;
                break;
            }
        }

        // If the note was found in the list.
        if (index >= 0) {
            currentNoteLocation = index;
            // isPlaying is already false after the pause above, so setupAudioNote skips its own
            // pause step here.
            if (!setupAudioNote(false)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the audio notes to show for playback.
     *
     * @param notes The notes to play.
     */
    private synchronized void setAudioNotes(final List<AudioNote> notes) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "setAudioNotes(" + notes.size() + ")");
        }

        // While playing, an update that holds the same ids is ignored so the current note keeps
        // its place; current [4,7,9] and incoming [9,4,7] empty origIds and return, while incoming
        // [4,7,8] leaves "9" behind and the list is replaced.
        if ((isPlaying || isPlayingAll) && notes.size() == this.notes.size()) {
            final List<String> origIds = new ArrayList<>();

            for (AudioNote note : this.notes) {
                origIds.add(Integer.toString(note.getId()));
            }

            for (AudioNote note : notes) {
                // remove takes out one matching string at a time, so duplicate ids are counted:
                // current [4,4] and incoming [4,5] leave one "4" and cause a replace.
                origIds.remove(Integer.toString(note.getId()));
            }

            if (origIds.size() <= 0) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "setAudioNotes called, but we're currently playing, " +
                            "and the list of notes hasn't changed.");
                }

                return;
            }
        }

        // Replacing the list and resetting the location does not touch the player, so the source
        // prepared from the old list stays until setupAudioNote runs again.
        this.notes.clear();

        for (AudioNote note : notes) {
            this.notes.add(note);
        }

        currentNoteLocation = 0;
    }

    /**
     * Sets the images to show to the user in the notification and Android Auto panels.
     *
     * @param images The images to be set.
     */
    private synchronized void setImageNotes(final List<ImageNote> images) {
        // Appends in the given order; scrollImage shows them by index.
        this.imageNotes.addAll(images);
    }

    /**
     * Sets up the audio note by setting the data source in the player.
     *
     * @param isPlayAll Whether the pause before switching is part of a play-all.
     * @return false if pausing the current playback failed.
     */
    private synchronized boolean setupAudioNote(boolean isPlayAll) {
        // The note is read before pausing, because the pause may broadcast and update the
        // notification but does not move the location.
        AudioNote note = getCurrentlySetupAudioNote();

        // isPlayAll is passed as the short-pause flag, so play-all steps keep the notification and
        // play-all mode, while a false value ends both.
        if (isPlaying && !pausePlayback(isPlayAll)) {
            return false;
        }

        // With no note or no audio URI the player is left as is and true is returned, so a
        // previously prepared source stays playable.
        if(note == null || note.getAudioUri(this) == null){
            return true;
        }

        // The player must be reset before a new data source can be set; isPrepared stays false if
        // setDataSource or prepare throws, so a later resumePlayback refuses to start.
        player.reset();
        isPrepared = false;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // This will throw an IO exception if it can't find the file specified by note.getAudioUri(this)
            player.setDataSource(this, note.getAudioUri(this));
            // prepare runs synchronously on the calling thread; once done the duration is known,
            // and position 0 is broadcast so listeners reset their progress.
            player.prepare();
            isPrepared = true;
            broadcastPosition(0, player.getDuration());
        } catch (IOException ioe) {
            Log.e(LOG_TAG, "MediaPlayer.prepare() failed", ioe);
        }

        return true;
    }

    /**
     * Selects the next audio note for playing.
     *
     * @return a boolean indicating if the note has been set.
     * @throws RemoteException
     */
    private synchronized boolean setupNextAudioNote() throws RemoteException {
        // For 3 notes at location 1, 3 > 2 holds and the location moves to 2; at location 2, 3 > 3
        // fails and nothing changes; true means the index moved, whatever setupAudioNote returned.
        boolean validNext = notes.size() > currentNoteLocation + 1;

        if (validNext) {
            currentNoteLocation++;
            setupAudioNote(true);
            return true;
        }

        return false;
    }

    /**
     * Selects the previous audio note for playing.
     *
     * @return a boolean indicating if the note has been set.
     * @throws RemoteException
     */
    private synchronized boolean setupPreviousAudioNote() throws RemoteException {
        // Stops at index 0; the location moves back only when it is above 0.
        if (currentNoteLocation > 0) {
            currentNoteLocation--;
            setupAudioNote(true);
            return true;
        }

        return false;
    }

    /**
     * Checks for an audio note having a location greater than the current note location.
     *
     * @return a boolean indicating the existence.
     */
    private boolean checkNextAudioNote() {
        return notes.size() > currentNoteLocation + 1;
    }

    /**
     * Checks for an audio note having a location great than 0.
     *
     * @return a boolean indicating the existence.
     */
    private boolean checkPreviousAudioNote() {
        return currentNoteLocation > 0;
    }

    /**
     * Gets the currently playing audio note.
     *
     * @return the playing note or null.
     */
    private synchronized AudioNote getCurrentlySetupAudioNote() {
        // Also covers the empty list, where location 0 is not below size 0 and null comes back.
        if (notes.size() > currentNoteLocation) {
            return notes.get(currentNoteLocation);
        }

        return null;
    }

    /**
     * Checks the playing state of the player.
     *
     * @return a boolean indicating if the player is playing.
     */
    private synchronized boolean isPlaying() {
        // Play-all counts as playing even in the gap between notes, when the player itself is
        // paused.
        return this.isPlaying || this.isPlayingAll;
    }

    /**
     * Sets up and plays the next notes in succession.
     *
     * @return the results of resuming playback.
     */
    private synchronized boolean playAll() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "playAll()");
        }

        // A second playAll while play-all is active leaves playback alone and reports success.
        if (isPlayingAll) {
            return true;
        }

        // Even an empty list sends the finished broadcast, so a client waiting on play-all can
        // reset.
        if (this.notes.size() <= 0) {
            broadcastPlayAllFinished();

            return false;
        }

        currentNoteLocation = 0;
        // The first note is prepared while isPlayingAll is still false; the flag is then set
        // before resuming so register picks PLAY_NEXT and broadcastResume reports play-all.
        boolean audioNoteResult = setupAudioNote(false);
        isPlayingAll = true;
        boolean playAllResult = resumePlayback();
        FirebaseAnalyticsWrapper.sendTrackerWithoutLabel(this, FirebaseAnalyticsWrapper.AnalyticsCategory.SESSION, FirebaseAnalyticsWrapper.AnalyticsAction.PLAY_ALL);
        return (audioNoteResult && playAllResult);
    }

    /**
     * Starts playing the currently selected audio note.
     *
     * @return false if the player isn't prepared.
     */
    private synchronized boolean resumePlayback() {
        // Fails when no note is prepared or the service is destroyed; in that case no timer,
        // notification or broadcast is touched.
        if (!isPrepared || player == null) {
            Log.w(LOG_TAG, "Can't resume, media player isn't prepared." +
                    "  Probably doesn't have a source specified.");

            return false;
        }

        player.start();

        // Only one position timer ticks at a time; a cancelled Timer cannot be rescheduled, so a
        // new one is created each time.
        if (positionTimer != null) {
            positionTimer.cancel();
        }

        positionTimer = new Timer();

        // The first tick comes after 100 ms, then one every 100 ms until a pause, completion or
        // destroy cancels it.
        positionTimer.scheduleAtFixedRate(new PositionUpdaterTask(), POSITION_UPDATER_PERIOD,
                POSITION_UPDATER_PERIOD);

        // When already registered only the play state and notification change; otherwise register
        // builds the session, controls and foreground notification.
        if(isRegistered) {
            controlsManager.updatePlayState(true);
            postNotification();
        }
        else
            register();

        isPlaying = true;

        broadcastResume();

        return true;
    }

    /**
     * Pauses the playing note.
     *
     * @param isShortPause Whether the pause keeps play-all mode and the notification.
     * @return false if the player isn't prepared.
     */
    private synchronized boolean pausePlayback(boolean isShortPause) {
        // A full pause ends play-all; a short pause, used between play-all notes and by media
        // keys, keeps it.
        if (isPlayingAll && !isShortPause) {
            broadcastPlayAllFinished();
        }

        // The play-all finish is broadcast before this check, so it goes out even when there is
        // nothing to pause.
        if (!isPrepared || player == null) {
            Log.w(LOG_TAG, "Can't pause, media player isn't prepared or no player." +
                    "  Probably doesn't have a source.");

            return false;
        }

        player.pause();

        if (positionTimer != null) {
            positionTimer.cancel();
        }

        // A full pause unregisters first, which clears isRegistered, so the block below only runs
        // for short pauses while registered.
        if(!isShortPause)
            unregister();

        if(isRegistered) {
            controlsManager.updatePlayState(false);
            postNotification();
        }

        isPlaying = false;

        broadcastPause();

        return true;
    }

    /**
     * Moves the media player to a spot in the note.
     *
     * @param position The position to play from, in milliseconds.
     * @return A boolean indicating the success of moving.
     */
    private synchronized boolean seekTo(final int position) {
        // Any seek ends play-all mode, though the current note keeps playing if it was.
        if (isPlayingAll) {
            broadcastPlayAllFinished();
        }

        if (!isPrepared || player == null) {
            Log.w(LOG_TAG, "Can't seek to position: " + position +
                    " Media player isn't prepared." +
                    "  Probably doesn't have a source. audioNote: " +
                    getCurrentlySetupAudioNote());

            return false;
        }

        // The position in milliseconds goes to the player unchanged; nothing here clamps it to the
        // note's length.
        player.seekTo(position);

        return true;
    }

    /**
     * Prepares for the next audio note to play.
     */
    private synchronized void onPlaybackCompletion() {
        // Runs through the completion listener set in onCreate when a note plays to its end.
        if (positionTimer != null) {
            positionTimer.cancel();
        }

        isPlaying = false;

        broadcastPause();

        // Reports the end as full progress, for example (42000, 42000) for a 42-second note.
        int len = player.getDuration();

        broadcastPosition(len, len);

        // Without controls, such as after a full pause, the method stops here and play-all does
        // not advance.
        if(controlsManager == null){
            return;
        }

        // If we're in play all mode, try the next one.
        if (isPlayingAll) {
            try {
                // isPlaying was cleared above, so setupNextAudioNote prepares the next note
                // without trying to pause.
                if (setupNextAudioNote()) {
                    if (checkNextAudioNote()) {
                        // After moving on, more notes still ahead give PLAY_PREVIOUS_NEXT, and the
                        // last note gives PLAY_NEXT; for 3 notes, finishing note 0 lands on 1 with
                        // PLAY_PREVIOUS_NEXT, and finishing note 1 lands on 2 with PLAY_NEXT.
                        controlsManager.update(PlaybackControllerManager.PlaybackState.PLAY_PREVIOUS_NEXT, getCurrentlySetupAudioNote());
                    } else {
                        controlsManager.update(PlaybackControllerManager.PlaybackState.PLAY_NEXT, getCurrentlySetupAudioNote());
                    }
                    // If the sound has not finished loading nothing is heard, but the 1500 ms
                    // delay still applies.
                    transitionPlayer.play();
                    // Delayed to wait for the transition sound to complete.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the handler thread; resumeNextInPlayAllIfOk checks
                            // isPlayingAll again, so a pause, seek or selection during the gap
                            // cancels the resume.
                            resumeNextInPlayAllIfOk();
                        }
                    },TransitionSoundPlayer.TRANSITION_DURATION);
                } else {
                    // No next note means the list is finished, so play-all is reported finished.
                    controlsManager.updatePlayState(false);

                    broadcastPlayAllFinished();
                }
            } catch (RemoteException e) {
                // Any failure while advancing shows the paused state and ends play-all.
                Log.w(LOG_TAG, "Failed to resume playback of the next audio note.");
                controlsManager.updatePlayState(false);
                broadcastPlayAllFinished();
            }
        } else {
            // In single-note mode a finished note just shows as paused and nothing advances.
            controlsManager.updatePlayState(false);
        }
    }

    /**
     * Resumes playing the next note if still in play-all mode.
     */
    private synchronized void resumeNextInPlayAllIfOk() {
        // Play-all may have ended during the transition delay, in which case the next note stays
        // prepared but not started.
        if (isPlayingAll) {
            if (!resumePlayback()) {
                Log.w(LOG_TAG, "Failed to resume playback of the next note.");
            }
        }
    }

    /**
     * Plays the next note, also ending the timer if one is active.
     */
    private void playNext() {
        // Not synchronized itself; each helper it calls takes the lock separately, so state may
        // change between them.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "playNext");
        }

        // The old note is stopped and reported finished only when a next note exists; at the last
        // note nothing changes.
        if(checkNextAudioNote()) {
            if (positionTimer != null) {
                positionTimer.cancel();
            }

            isPlaying = false;

            broadcastPause();

            int len = player.getDuration();

            broadcastPosition(len, len);
        }

        try {
            // In play-all, more notes ahead give PLAY_PREVIOUS_NEXT and the last note gives
            // PLAY_PREVIOUS; outside play-all the controls show PAUSE. In every case the next note
            // starts after the transition delay, without checking play-all again.
            if (setupNextAudioNote()) {
                if (isPlayingAll) {
                    if (checkNextAudioNote()) {
                        controlsManager.update(PlaybackControllerManager.PlaybackState.PLAY_PREVIOUS_NEXT, getCurrentlySetupAudioNote());
                    } else {
                        controlsManager.update(PlaybackControllerManager.PlaybackState.PLAY_PREVIOUS, getCurrentlySetupAudioNote());
                    }
                } else {
                    controlsManager.update(PlaybackControllerManager.PlaybackState.PAUSE, getCurrentlySetupAudioNote());
                }

                transitionPlayer.play();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!resumePlayback()) {
                            Log.w(LOG_TAG, "Failed to resume playback of the next note.");
                        }
                    }
                }, TransitionSoundPlayer.TRANSITION_DURATION);
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to resume playback of the next audio note.");

            // A failure while moving ends play-all mode.
            broadcastPlayAllFinished();
        }
    }

    /**
     * Plays the previous note, also ending the timer if one is active.
     */
    private void playPrevious() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "playPrevious");
        }

        // Mirrors playNext: the current note is stopped and reported only when a previous note
        // exists.
        if(checkPreviousAudioNote()) {
            if (positionTimer != null) {
                positionTimer.cancel();
            }

            isPlaying = false;

            broadcastPause();

            int len = player.getDuration();

            broadcastPosition(len, len);
        }

        try {
            if (setupPreviousAudioNote()) {
                if (isPlayingAll) {
                    // Moving back while still above index 0 gives PLAY_PREVIOUS_NEXT; landing on
                    // the first note gives PLAY_NEXT.
                    if (checkPreviousAudioNote()) {
                        controlsManager.update(PlaybackControllerManager.PlaybackState.PLAY_PREVIOUS_NEXT, getCurrentlySetupAudioNote());
                    } else {
                        controlsManager.update(PlaybackControllerManager.PlaybackState.PLAY_NEXT, getCurrentlySetupAudioNote());
                    }
                } else {
                    controlsManager.update(PlaybackControllerManager.PlaybackState.PAUSE, getCurrentlySetupAudioNote());
                }

                transitionPlayer.play();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!resumePlayback()) {
                            Log.w(LOG_TAG, "Failed to resume playback of the previous note.");
                        }
                    }
                }, TransitionSoundPlayer.TRANSITION_DURATION);
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to resume playback of the next audio note.");

            broadcastPlayAllFinished();
        }
    }

    /**
     * Class representing a timer task that updates the position of the note playback.
     */
    private class PositionUpdaterTask extends TimerTask {
        /**
         * Runs on the position Timer thread every 100 ms without taking the service lock.
         */
        @Override
        public void run() {
            try {
                int position = PlaybackService.this.player.getCurrentPosition();
                int duration = PlaybackService.this.player.getDuration();

                PlaybackService.this.broadcastPosition(position, duration);
            } catch (IllegalStateException ise) {
                // A player caught in a state where position queries are invalid, such as
                // mid-reset, makes this tick skip its broadcast instead of ending the timer.
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "IllegalStateException in PlaybackService.PositionUpdaterTask");
                }
            }
        }
    }

    /**
     * Class providing an interface for the connection to this background service.
     */
    private class InterfaceImpl extends PlaybackServiceProvider.Stub {
        /**
         * Binder calls arrive on binder threads; the synchronized methods here lock this binder
         * object, while the service methods they call lock the service.
         */
        @Override
        public synchronized boolean selectAudioNote(AudioNote note) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "selectAudioNote");
            }

            return PlaybackService.this.selectAudioNote(note);
        }

        @Override
        public void setAudioNotes(final List<AudioNote> notes) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "setAudioNotes");
            }

            PlaybackService.this.setAudioNotes(notes);
        }

        @Override
        public void setSessionTitle(String title){
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "setSessionTitle");
            }

            PlaybackService.this.setSessionTitle(title);
        }

        @Override
        public void setImageNotes(final List<ImageNote> images){
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "setImageNotes");
            }

            PlaybackService.this.setImageNotes(images);
        }

        @Override
        public int getCurrentPosition() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "getCurrentPosition");
            }
            // Reads the player directly, without the isPrepared check that resumePlayback,
            // pausePlayback and seekTo make.
            return PlaybackService.this.player.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "getDuration");
            }
            return PlaybackService.this.player.getDuration();
        }

        @Override
        public boolean isPlaying() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "isPlaying");
            }

            return PlaybackService.this.isPlaying();
        }

        @Override
        public boolean resume() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "resume");
            }

            // Only succeeds when a note was prepared through selectAudioNote or playAll.
            return PlaybackService.this.resumePlayback();
        }

        @Override
        public boolean playAll() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "playAll");
            }

            return PlaybackService.this.playAll();
        }

        @Override
        public synchronized boolean pause() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "pause");
            }

            // A client pause is a full pause: it ends play-all and removes the notification.
            return PlaybackService.this.pausePlayback(false);
        }

        @Override
        public boolean seekTo(final int pos) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "seekTo");
            }

            return PlaybackService.this.seekTo(pos);
        }
    }

    /** Receives transmissions of key presses for media playback, usually from android auto
     *
     */
    public class RemoteBroadcastReceiver extends BroadcastReceiver {
        /**
         * Handles two kinds of intent: media-session intents carrying a KeyEvent, and notification
         * button intents whose action is PREVIOUS, NEXT, PLAY_PAUSE or REMOVE.
         */
        @Override
        public void onReceive(Context context,  Intent intent) {
            KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if(event!=null){
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Keypressed: " + event.getKeyCode());
                }
                // Only key release is acted on, so each press is handled once, not once for down
                // and once for up.
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    try{
                        switch (event.getKeyCode()){
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                PlaybackService.this.resumePlayback();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                // Media keys use a short pause, keeping the notification and
                                // play-all mode so playback can be resumed from it.
                                pausePlayback(true);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                // Uses the isPlaying field, not isPlaying(), so in the gap between
                                // play-all notes the key resumes playback.
                                if(isPlaying) {
                                    pausePlayback(true);
                                }
                                else {
                                    PlaybackService.this.resumePlayback();
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                playNext();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                playPrevious();
                                break;
                        }
                    }
                    catch(Exception e){
                        // Any failure inside a handler is logged here so it does not escape the
                        // broadcast callback.
                        Log.w(LOG_TAG, "An error occured with the remote broadcast receiver", e);
                    }
                }
            }
            else{
                try {
                    // The action is compared against literal strings that match those added to the
                    // filter in onCreate.
                    if (intent.getAction().equals("PREVIOUS")) {
                        PlaybackService.this.playPrevious();
                    } else if (intent.getAction().equals("PLAY_PAUSE")) {
                        if (isPlaying) {
                            pausePlayback(true);
                        } else {
                            PlaybackService.this.resumePlayback();
                        }
                    } else if (intent.getAction().equals("NEXT")) {
                        PlaybackService.this.playNext();
                    } else if (intent.getAction().equals("REMOVE")) {
                        // Dismissing the notification fully pauses and asks the service to stop;
                        // onDestroy runs only once no client is still bound.
                        pausePlayback(false);
                        PlaybackService.this.stopSelf();
                    }
                }
                catch(Exception e){
                    Log.w(LOG_TAG, "An error occured with the broadcast receiver", e);
                }
            }
        }
    }

    /** Sets/updates the session title for android auto
     *
     * @param title  The title of the session for display in android auto
     */
    private synchronized void setSessionTitle(String title){
        // Stored only; it reaches the controls at the next register.
        sessionTitle = title;
    }

    /** Shows the next image for the AndroidAuto display
     *
     * @param i The index of the image to show.
     * @return the index of the image to show next.
     */
    synchronized int scrollImage(int i){
        // Returns the index to use on the next tick; for 2 images, 0 shows image 0 and returns 1,
        // 1 shows image 1 and returns 2, and 2 shows the default image and returns 0. With no
        // controls, or when shouldUpdateImage is false, the index comes back unchanged.
        if(controlsManager != null && controlsManager.shouldUpdateImage()) {
            if (i < imageNotes.size()) {
                controlsManager.updateMetadataImage(imageNotes.get(i));
                postNotification();

                i++;
            }
            else{
                controlsManager.showCogiImage();

                i = 0;
            }
        }

        return i;
    }

    /** Timer task class to handle updating the image scroll that is used for android auto and the notification panel
     *
     */
    private class ImageScroll extends TimerTask{
        /**
         * Each task keeps its own index, and register creates a new task, so each registration
         * starts from the first image.
         */
        private int scrollPosition = 0;

        @Override
        public void run() {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "ImageScroll.run");
            }

            // Runs on the scroll Timer thread; scrollImage takes the service lock.
            scrollPosition = scrollImage(scrollPosition);
        }
    }

    /** Sound player for playalls so that you know when one note has ended and the next one will play.
     *
     */
    private class TransitionSoundPlayer implements SoundPool.OnLoadCompleteListener{
        /**
         * The delay that playNext, playPrevious and onPlaybackCompletion wait after starting the
         * sound before resuming the next note.
         */
        public static final long TRANSITION_DURATION = 1500L;
        private SoundPool soundPool;
        private boolean loaded = false;
        private int soundId;

        public void load(){
            // The builder is used from API 21 on and the legacy constructor before it; both allow
            // up to 5 streams of media audio.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(5)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                                .build())
                .build();
            }
            else{
                soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }
            soundPool.setOnLoadCompleteListener(TransitionSoundPlayer.this);

            // load returns an id at once while decoding goes on in the background, so loaded stays
            // false until onLoadComplete runs.
            soundId = soundPool.load(PlaybackService.this, R.raw.play_all_transition, 1);
            loaded = false;
        }

        public void play(){
            if(loaded) {
                // Plays at 0.7 volume on both channels, priority 1, no loop (0) and normal rate
                // (1).
                soundPool.play(soundId, 0.7f, 0.7f, 1, 0, 1);
            }
        }

        @Override
        public void onLoadComplete(SoundPool soundPool, int id, int status){
            // There is only one sound in this pool, so the callback's id is not compared before
            // marking it ready.
            loaded = true;
        }
    }
}
