/*
 * Sends playback updates to the controllers that fit the device's API level: a custom
 * NotificationController from API 16 and a session-based MediaControlsController below API 21, so
 * levels 16 to 20 get both. The API flags are fixed in the constructor, and every method checks
 * them, so a controller that was never created is never touched. Below API 16, getNotification()
 * builds a plain notification instead. PlaybackState packs the play flag with whether next and
 * previous exist.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.playback;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.NotificationHelper;

import java.text.MessageFormat;

class PlaybackControllerManager {
    /**
     * Set once from the SDK level. A controller field is non-null exactly when its flag is true.
     */
    private boolean jelly_bean_up;
    private boolean below_lollipop;
    private NotificationController notificationService;
    private MediaControlsController mediaControlsService;
    private KeyguardManager keyManager;

    /**
     * Actions set on the broadcast intents of the notification buttons. A receiver has to match
     * these strings.
     */
    static final String ACTION_PLAYPAUSE_NOTE = "PLAY_PAUSE";
    static final String ACTION_NEXT_NOTE = "NEXT";
    static final String ACTION_PREVIOUS_NOTE = "PREVIOUS";
    static final String ACTION_REMOVE = "REMOVE";

    /**
     * Sets up the playback notification and, below API 21, the lock screen media controls.
     */
    PlaybackControllerManager(Context context, String sessionTitle, MediaSessionCompat mediaSession) {
        // For example, SDK 19 sets both flags and creates both controllers, SDK 26 sets only
        // jelly_bean_up, and SDK 15 sets only below_lollipop.
        below_lollipop = Build.VERSION.SDK_INT < 21;
        jelly_bean_up = Build.VERSION.SDK_INT >= 16;

        if (jelly_bean_up) {
            notificationService = new NotificationController(context, sessionTitle);
        }

        if (below_lollipop) {
            mediaControlsService = new MediaControlsController(context, sessionTitle, mediaSession);
        } else {
            // From API 21 this class keeps no reference to the passed session, so it is released
            // at once.
            mediaSession.release();
        }

        // Used by isPosted() and shouldUpdateImage() to check whether the lock screen is showing.
        keyManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    void destroy() {
        if (jelly_bean_up) {
            notificationService.destroy();
        }

        if (below_lollipop) {
            mediaControlsService.destroy();
        }
    }

    public void update(PlaybackState state, AudioNote audioNote) {
        if (jelly_bean_up) {
            notificationService.update(state, audioNote);
        }

        if (below_lollipop) {
            mediaControlsService.update(state, audioNote);
        }
    }

    void updatePlayState(boolean isPlaying) {
        if (jelly_bean_up) {
            notificationService.updatePlayState(isPlaying);
        }

        if (below_lollipop) {
            mediaControlsService.updatePlayState(isPlaying);
        }
    }

    void updateMetadataImage(ImageNote imageNote) {
        if (jelly_bean_up) {
            notificationService.updateMetadataImage(imageNote);
        }

        if (below_lollipop) {
            mediaControlsService.updateMetadataImage(imageNote);
        }
    }

    void showCogiImage() {
        if (jelly_bean_up) {
            notificationService.showCogiImage();
        }

        if (below_lollipop) {
            mediaControlsService.showCogiImage();
        }
    }

    Notification getNotification(Context context, String sessionTitle) {
        if (jelly_bean_up) {
            return notificationService.getNotification();
        } else {
            // Below API 16 a new plain notification is built on each call. Its text fills
            // sessionTitle into the string's placeholder via MessageFormat, and tapping it opens
            // SessionActivity.
            NotificationCompat.Builder builder = NotificationHelper.createBuilder(context);

            builder.setSmallIcon(R.drawable.icon_playback);
            builder.setContentTitle(context.getResources().getString(R.string.playback_text));
            builder.setContentText(MessageFormat.format(context.getString(R.string.playback_now_playing), sessionTitle));
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, SessionActivity.class), PendingIntent.FLAG_IMMUTABLE));

            return builder.build();
        }
    }

    //returns true when either the notification is posted or the keyguard is on for lower API devices
    public boolean isPosted() {
        // The notification is built in NotificationController's constructor, so this is true
        // whenever jelly_bean_up is.
        boolean jellyBeanPosted = jelly_bean_up && notificationService.getNotification() != null;
        // Counts only below API 21, and only while the keyguard restricts input.
        boolean lockScreenPosted = below_lollipop && keyManager.inKeyguardRestrictedInputMode();

        return jellyBeanPosted || lockScreenPosted;
    }

    //returns true when either the custom notification is used or the keyguard is on
    boolean shouldUpdateImage() {
        boolean jellyBeanPosted = jelly_bean_up;
        // Not limited by below_lollipop, but on API 16 and up jelly_bean_up already makes the
        // result true. Below API 16 it is true only while the keyguard is showing.
        boolean lockScreenPosted = keyManager.inKeyguardRestrictedInputMode();

        return jellyBeanPosted || lockScreenPosted;
    }

    /**
     * The constructor arguments are (isPlaying, hasNext, hasPrevious), so PLAY_PREVIOUS is (true,
     * false, true). The eight constants cover each combination of the three flags once, which lets
     * updatePlayState() always find a twin.
     */
    enum PlaybackState {
        PLAY(true, false, false),
        PLAY_PREVIOUS(true, false, true),
        PLAY_NEXT(true, true, false),
        PLAY_PREVIOUS_NEXT(true, true, true),
        PAUSE(false, false, false),
        PAUSE_PREVIOUS(false, false, true),
        PAUSE_NEXT(false, true, false),
        PAUSE_PREVIOUS_NEXT(false, true, true);

        private boolean isPlaying;
        private boolean hasNext;
        private boolean hasPrevious;

        PlaybackState(boolean isPlaying, boolean hasNext, boolean hasPrevious) {
            this.isPlaying = isPlaying;
            this.hasNext = hasNext;
            this.hasPrevious = hasPrevious;
        }

        public boolean isPlaying() {
            return isPlaying;
        }

        public boolean hasNext() {
            return hasNext;
        }

        public boolean hasPrevious() {
            return hasPrevious;
        }
    }
}
