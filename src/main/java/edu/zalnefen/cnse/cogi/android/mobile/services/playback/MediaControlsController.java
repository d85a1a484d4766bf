/*
 * Publishes playback to a MediaSessionCompat for the lock screen media controls. The constructor
 * activates the session and reads the screen size once. update() sets the title and a playback
 * state whose actions come from the PlaybackState flags. updatePlayState() flips only play/pause
 * by calling update() again with the cached note, so update() must have run first. The image
 * methods add album art to the same metadata builder that holds the title. destroy() releases the
 * session.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;

/**
 * Holds the session and the last state and note, so that play/pause changes and image changes can
 * be republished without the caller passing everything again.
 */
@SuppressWarnings("deprecation")
public class MediaControlsController {
    private MediaSessionCompat mediaSession;

    /**
     * Shared by update(), showCogiImage() and updateMetadataImage(), so the title and the album art build up in
     * one metadata set, and each build() publishes everything put so far.
     */
    private MediaMetadataCompat.Builder metadataBuilder;

    /**
     * Null until the first update(); updatePlayState() reads it without a check.
     */
    private PlaybackControllerManager.PlaybackState currentState;
    /**
     * Cached so updatePlayState() can rebuild the title when only the play flag changes.
     */
    private AudioNote audioNote;
    private Context context;
    /**
     * Read once in the constructor, so later rotation or display changes are not reflected.
     */
    private int screenWidth;
    private int screenHeight;
    String sessionTitle;

    /**
     * Creates the lock screen media controls used below API 21.
     * @param context android context.
     */
    public MediaControlsController(Context context, String sessionTitle, MediaSessionCompat mediaSession) {
        // Lets the session receive hardware media buttons and transport-control callbacks.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        metadataBuilder = new MediaMetadataCompat.Builder();

        // The session must be active before the system shows its controls.
        mediaSession.setActive(true);

        this.mediaSession = mediaSession;

        this.context = context;

        this.sessionTitle = sessionTitle;

        // Only the height is used later, as the side of the square album art.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    public void update(PlaybackControllerManager.PlaybackState state, AudioNote audioNote) {
        this.currentState = state;
        this.audioNote = audioNote;

        // The title is the session title and the note title joined by " - ", for example "S" and
        // "T" give "S - T".
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, sessionTitle + " - " + audioNote.getFormattedTitle(context));

        // The builder still holds any album art put earlier, so this build republishes it together
        // with the new title.
        mediaSession.setMetadata(metadataBuilder.build());

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

        if (state.isPlaying()) {
            // No position is tracked, so the position is unknown and the speed is 1.
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        } else {
            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        }

        // Play/pause is always offered, and the skip actions are OR-ed in from the state, for
        // example PLAY_NEXT gives PLAY_PAUSE | SKIP_TO_NEXT.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE;

        if (state.hasNext()) actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        if (state.hasPrevious()) actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        stateBuilder.setActions(actions);

        mediaSession.setPlaybackState(stateBuilder.build());
    }

    public void updatePlayState(boolean isPlaying) {
        // Does nothing when the session already matches. Otherwise each state maps to its twin
        // with the opposite play flag and the same next/previous flags, for example PLAY_NEXT
        // becomes PAUSE_NEXT.
        if (currentState.isPlaying() != isPlaying) {
            switch (currentState) {
                case PAUSE_PREVIOUS:
                    update(PlaybackControllerManager.PlaybackState.PLAY_PREVIOUS, audioNote);
                    break;
                case PAUSE_NEXT:
                    update(PlaybackControllerManager.PlaybackState.PLAY_NEXT, audioNote);
                    break;
                case PAUSE_PREVIOUS_NEXT:
                    update(PlaybackControllerManager.PlaybackState.PLAY_PREVIOUS_NEXT, audioNote);
                    break;
                case PAUSE:
                    update(PlaybackControllerManager.PlaybackState.PLAY, audioNote);
                    break;
                case PLAY_PREVIOUS:
                    update(PlaybackControllerManager.PlaybackState.PAUSE_PREVIOUS, audioNote);
                    break;
                case PLAY_NEXT:
                    update(PlaybackControllerManager.PlaybackState.PAUSE_NEXT, audioNote);
                    break;
                case PLAY_PREVIOUS_NEXT:
                    update(PlaybackControllerManager.PlaybackState.PAUSE_PREVIOUS_NEXT, audioNote);
                    break;
                case PLAY:
                    update(PlaybackControllerManager.PlaybackState.PAUSE, audioNote);
                    break;
            }
        }
    }

    public void updateMetadataImage(ImageNote imageNote) {
        // If there is no bitmap, the album art already published stays.
        Bitmap original = imageNote.getFullSizedBitmap(context);

        if (original != null) {
            // Scales to a square of screenHeight by screenHeight without keeping the aspect ratio
            // or filtering. On a 1280-pixel-high screen the art becomes 1280x1280.
            Bitmap bigbmp = Bitmap.createScaledBitmap(original, screenHeight, screenHeight, false);

            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bigbmp);

            mediaSession.setMetadata(metadataBuilder.build());
        }
    }

    public void showCogiImage() {
        // Replaces any note image in the builder with the bundled default artwork.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_lock_screen_default);

        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bm);

        mediaSession.setMetadata(metadataBuilder.build());
    }

    public void destroy() {
        // After this the session is released and context is null, so no other method may be
        // called.
        mediaSession.release();
        context = null;
    }
}
