/*
 * Keeps one custom playback notification with a collapsed and an expanded RemoteViews layout. The
 * constructor builds the Notification once around both layouts. update() rewrites the play/pause
 * icon, the click broadcasts, the next/previous button visibility and the texts in both layouts at
 * once. updatePlayState() re-runs update() with the cached note and the state's play/pause twin.
 * The image methods put a centered square crop of the note thumbnail, or the default icon, into
 * both layouts. Nothing here posts the notification; callers get it through getNotification().
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.playback;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.notifications.NotificationHelper;

class NotificationController {

    /**
     * Built once in the constructor. Later changes go into views and viewsExpanded, not into a
     * rebuilt notification.
     */
    private final Notification notification;
    private final RemoteViews views;
    private final RemoteViews viewsExpanded;

    /**
     * Null until update() runs; updatePlayState() needs it to be set.
     */
    private PlaybackControllerManager.PlaybackState currentState;
    private AudioNote audioNote;
    private Context context;
    private String sessionTitle;

    public NotificationController(Context context, String sessionTitle) {
        views = new RemoteViews(context.getPackageName(), R.layout.playback_notification_view);
        viewsExpanded = new RemoteViews(context.getPackageName(), R.layout.playback_notification_view_expanded);

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context);
        builder.setSmallIcon(R.drawable.icon_playback)
                .setCustomContentView(views)
                .setCustomBigContentView(viewsExpanded);

        this.notification = builder.build();

        this.context = context;
        this.sessionTitle = sessionTitle;
    }

    public void update(PlaybackControllerManager.PlaybackState state, AudioNote audioNote) {
        this.currentState = state;
        this.audioNote = audioNote;

        // One Intent is reused for every button. Each getBroadcast call captures the action set at
        // that moment, so changing the action later does not alter buttons already wired.
        Intent i = new Intent("com.cogi.services.PlaybackService.extra.remoteBroadcastReceiver");

        // Play / Pause
        if (state.isPlaying()) {
            // Shows the pause icon while playing and the play icon while paused, so the button
            // shows what a tap will do.
            views.setImageViewResource(R.id.notificationPlayPause, R.drawable.notification_pause);
            viewsExpanded.setImageViewResource(R.id.notificationPlayPause_exp, R.drawable.notification_pause);
        } else {
            views.setImageViewResource(R.id.notificationPlayPause, R.drawable.notification_play);
            viewsExpanded.setImageViewResource(R.id.notificationPlayPause_exp, R.drawable.notification_play);
        }

        i.setAction(PlaybackControllerManager.ACTION_PLAYPAUSE_NOTE);

        // Request code 0 is shared, but PendingIntents with different actions are distinct. The
        // collapsed and expanded buttons with the same action share one PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it.
        views.setOnClickPendingIntent(R.id.notificationPlayPause, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        viewsExpanded.setOnClickPendingIntent(R.id.notificationPlayPause_exp, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Next
        if (state.hasNext()) {
            // The action is switched before the next and previous PendingIntents are created, so
            // each button broadcasts its own action.
            i.setAction(PlaybackControllerManager.ACTION_NEXT_NOTE);
            views.setOnClickPendingIntent(R.id.notificationNext, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            views.setImageViewResource(R.id.notificationNext, R.drawable.notification_next);
            views.setViewVisibility(R.id.notificationNext, View.VISIBLE);

            viewsExpanded.setOnClickPendingIntent(R.id.notificationNext_exp, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            viewsExpanded.setImageViewResource(R.id.notificationNext_exp, R.drawable.notification_next);
            viewsExpanded.setViewVisibility(R.id.notificationNext_exp, View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the other controls do not
            // shift position.
            views.setViewVisibility(R.id.notificationNext, View.INVISIBLE);
            viewsExpanded.setViewVisibility(R.id.notificationNext_exp, View.INVISIBLE);
        }

        // Previous
        if (state.hasPrevious()) {
            i.setAction(PlaybackControllerManager.ACTION_PREVIOUS_NOTE);
            views.setOnClickPendingIntent(R.id.notificationPrevious, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            views.setImageViewResource(R.id.notificationPrevious, R.drawable.notification_previous);
            views.setViewVisibility(R.id.notificationPrevious, View.VISIBLE);

            viewsExpanded.setOnClickPendingIntent(R.id.notificationPrevious_exp, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            viewsExpanded.setImageViewResource(R.id.notificationPrevious_exp, R.drawable.notification_previous);
            viewsExpanded.setViewVisibility(R.id.notificationPrevious_exp, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.notificationPrevious, View.INVISIBLE);
            viewsExpanded.setViewVisibility(R.id.notificationPrevious_exp, View.INVISIBLE);
        }

        // Exit
        i.setAction(PlaybackControllerManager.ACTION_REMOVE);
        views.setOnClickPendingIntent(R.id.notificationExit, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        viewsExpanded.setOnClickPendingIntent(R.id.notificationExit_exp, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Text
        views.setTextViewText(R.id.notificationTitle, sessionTitle);
        // The collapsed layout shows the session title and the note title on separate lines. The
        // expanded layout joins them with " - " and shows the note content below.
        views.setTextViewText(R.id.notificationText, audioNote.getFormattedTitle(context));

        viewsExpanded.setTextViewText(R.id.notificationTitle_exp, sessionTitle + " - " + audioNote.getFormattedTitle(context));
        viewsExpanded.setTextViewText(R.id.notificationText_exp, audioNote.getContent());
    }

    public void updatePlayState(boolean isPlaying) {
        // Mirrors MediaControlsController: it does nothing if the play flag already matches, and
        // otherwise keeps the next/previous flags and flips play/pause.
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
        // Uses the thumbnail rather than the full-size bitmap. If it is null, the image already
        // shown stays.
        Bitmap original = imageNote.getThumbnail(context);

        if (original != null) {
            Bitmap bitmap;

            //crop image to a centered square
            if (original.getHeight() >= original.getWidth()){
                // For a portrait or square image, takes a width-by-width square centered
                // vertically. For example, 200x300 gives y = 150 - 100 = 50 and a 200x200 crop
                // over rows 50 to 249.
                bitmap = Bitmap.createBitmap(
                        original,
                        0,
                        original.getHeight()/2 - original.getWidth()/2,
                        original.getWidth(),
                        original.getWidth()
                );
            }else{

                // For a landscape image, takes a height-by-height square centered horizontally.
                // For example, 300x200 gives x = 150 - 100 = 50 and a 200x200 crop.
                bitmap = Bitmap.createBitmap(
                        original,
                        original.getWidth()/2 - original.getHeight()/2,
                        0,
                        original.getHeight(),
                        original.getHeight()
                );
            }

            // The same cropped bitmap goes into both layouts.
            views.setImageViewBitmap(R.id.notificationImage, bitmap);
            viewsExpanded.setImageViewBitmap(R.id.notificationImage_exp, bitmap);
        }
    }

    public void showCogiImage() {
        // Replaces the note image in both layouts with the bundled icon.
        Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_cogi);
        views.setImageViewBitmap(R.id.notificationImage, img);
        viewsExpanded.setImageViewBitmap(R.id.notificationImage_exp, img);
    }

    public Notification getNotification() {
        // Returns the same instance each time, and that instance reflects later changes to the
        // layouts.
        return notification;
    }

    public void destroy() {
        // Only drops the context. The layouts and the notification stay in place, so the other
        // methods must not be called afterwards.
        context = null;
    }
}
