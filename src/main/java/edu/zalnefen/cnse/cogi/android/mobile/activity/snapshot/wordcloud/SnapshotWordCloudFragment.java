/*
 * Shows live transcript word clouds while an audio snapshot runs, moving the list upward so newer
 * clouds come into view. Only when real-time recognition is enabled in preferences, the inner
 * listener binds to the service proxy and receives transcript broadcasts, from onResume until
 * onPause. Each broadcast is split into slices of about 15 seconds and passed to the adapter. On
 * snapshot start the list slides up from below over what remains of a minute. After that, a
 * handler loop scrolls it a few pixels every 75 ms, speeding up while clouds wait below the
 * screen.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.wordcloud;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.asr.AsrResult;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.List;

public class SnapshotWordCloudFragment extends Fragment
{
    static final String LOG_TAG = "SnapshotWordCloudFrag";

    public static final int SCROLL_FRAME_TIME = 75; // 75 milliseconds per frame is about 13 frames per second.
    /**
     * The entry slide moves one full screen height per this many milliseconds, counted from the
     * snapshot's start.
     */
    static final int SCREEN_SCROLL_TIME = 60000;  // A minute to scroll down an entire page.
    /** Approximate seconds of transcript shown in each word cloud. */
    static final double TIME_PER_CLOUD = 15.0;

    private final EventListener asrListener = new EventListener();

    private ListView list;
    private SnapshotWordCloudAdapter adapter;
    /**
     * Created in onResume and nulled in onPause. Every posting site checks for null, so the scroll
     * loop stops once the handler is gone.
     */
    private Handler handler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built on attach rather than in onCreateView, so it exists before the list view is
        // inflated and is handed to it there.
        adapter = new SnapshotWordCloudAdapter(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without real-time recognition no handler or listener is started, so the list stays
        // hidden.
        if(HighlightPreferences.RealTimeASR.get(getContext())) {
            handler = new Handler();
            asrListener.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        asrListener.stop();

        if(handler != null) {
            // Dropping all pending runnables stops the scrollPartition loop, which would otherwise
            // keep reposting itself.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = (ListView) inflater.inflate(R.layout.fragment_snapshot_word_cloud, container, false);
        list.setAdapter(adapter);
        // Hidden until a snapshot starts; onAudioSnapshotStart shows it and onAudioSnapshotStop
        // hides it again.
        list.setVisibility(View.GONE);

        return list;
    }

    /**
     * Receives snapshot state callbacks from the service proxy and transcript broadcasts. It also
     * owns the entry slide animation and the per-frame scroll speed.
     */
    private class EventListener extends BroadcastReceiver
            implements CogiServiceProxy.OnSnapshotChangeListener, CogiServiceProxy.Listener
    {
        private final CogiServiceProxy cogiServiceProxy = new CogiServiceProxy();
        private boolean isStarted;
        private boolean isInSnapshot;
        /**
         * Pixels scrolled per frame: initialScrollDistance is the resting speed set when scrolling
         * begins, and scrollDistance is the current speed that scrollPartition adjusts.
         */
        private int initialScrollDistance;
        private int scrollDistance;
        private ObjectAnimator scrollAnimator;

        public EventListener() {
            cogiServiceProxy.setOnSnapshotChangeListener(this);
        }

        /**
         * The isStarted guard keeps repeated calls from binding or registering twice. If the proxy
         * already reports a connection after bind, the connect handler runs directly so the
         * current snapshot state is applied at once.
         */
        private synchronized void start() {
            if(!isStarted) {
                isStarted = true;
                cogiServiceProxy.bind(SnapshotWordCloudFragment.this.getContext());
                if(cogiServiceProxy.isConnected()) {
                    onCogiServiceConnected();
                }

                final IntentFilter filter = new IntentFilter();
                filter.addAction("com.cogi.mobile.as.stream.ontranscript");
                // Not exported: the transcripts come from this app's own recognizer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    SnapshotWordCloudFragment.this.getContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Below API 33 the receiver instead requires senders to hold the service's
                    // broadcast permission. With a null scheduler, onReceive runs on the main
                    // thread.
                    SnapshotWordCloudFragment.this.getContext().registerReceiver(this, filter, CogiService.RECEIVER_PERMISSION, null);
                }
            }
        }

        /**
         * The isStarted guard means unregisterReceiver is only called after start registered the
         * receiver. This matters when onPause follows an onResume that skipped start.
         */
        private synchronized void stop() {
            if(isStarted) {
                isStarted = false;
                cogiServiceProxy.unbind(SnapshotWordCloudFragment.this.getContext());
                SnapshotWordCloudFragment.this.getContext().unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case "com.cogi.mobile.as.stream.ontranscript":
                    onReceiveAsrResult((AsrResult) intent.getParcelableExtra("transcript"));
            }
        }

        private void onReceiveAsrResult(AsrResult transcript) {
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "onReceiveAsrResult");
            }
            // Splits the received transcript into slices of about TIME_PER_CLOUD seconds. The
            // adapter appends only the slices it isn't already showing.
            List<AsrResult.TimedTranscriptPart> parts = transcript.getTimedTranscriptParts(TIME_PER_CLOUD);
            adapter.update(parts);
        }

        @Override
        public void onAudioSnapshotStart(Context context) {
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "onAudioSnapshotStart");
            }

            adapter.clear();
            adapter.notifyDataSetChanged();

            // Listeners are removed before cancel because cancelling an Animator also calls
            // onAnimationEnd, which would start the scroll loop for the old snapshot.
            if(scrollAnimator != null) {
                scrollAnimator.removeAllListeners();
                scrollAnimator.cancel();
                scrollAnimator = null;
            }

            if(cogiServiceProxy.isConnected()) {
                // Stays 0 if the start time can't be read, which gives the full one-minute slide
                // from the bottom.
                long elapsedTime = 0;
                try {
                    long now = System.currentTimeMillis();
                    long startTime = cogiServiceProxy.getAudioSnapshotStartTime();
                    elapsedTime = now - startTime;
                }
                catch(RemoteException ex) {
                    Log.w(LOG_TAG, "Could not get snapshot start time.  Will assume the snapshot just started", ex);
                }

                // Once a full screen's worth of time has passed, no animation runs, so
                // onWordCloudFullyShown is called from here directly.
                if(elapsedTime > SCREEN_SCROLL_TIME) {
                    // Just start at the bottom of the screen.
                    list.setTranslationY(0f);
                    if(handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    // Set before the call because onWordCloudFullyShown does nothing unless
                    // isInSnapshot is true.
                    isInSnapshot = true;
                    onWordCloudFullyShown();
                }
                else {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    // Keeps the rate at one screen per minute, as if the slide began when the
                    // snapshot did. On a 1920 px screen with 15000 ms elapsed, the list starts
                    // 1920 * 0.75 = 1440 px down and rises over the remaining 45000 ms.
                    float translationYStart =
                            (float) displayMetrics.heightPixels * (1f - ((float) elapsedTime / (float) SCREEN_SCROLL_TIME));

                    ObjectAnimator scrollAnim = ObjectAnimator.ofFloat(list, "translationY",
                            translationYStart, 0f);
                    scrollAnim.setDuration(SCREEN_SCROLL_TIME - elapsedTime);
                    scrollAnim.start();
                    scrollAnimator = scrollAnim;
                    scrollAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // nothing to do
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Hands off from the entry slide to the scroll loop. isInSnapshot is
                            // already true by then, because it is set at the end of
                            // onAudioSnapshotStart.
                            onWordCloudFullyShown();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // nothing to do.
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            // nothing to do.
                        }
                    });
                }
            }

            // Shown even when the proxy isn't connected; in that case no slide or scroll loop
            // starts here.
            list.setVisibility(View.VISIBLE);

            isInSnapshot = true;
        }

        @Override
        public void onAudioSnapshotStop(Context context) {
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "onAudioSnapshotStop");
            }

            list.setVisibility(View.GONE);

            // Clearing this ends the scroll loop at its next run, in addition to the callbacks
            // removed below.
            isInSnapshot = false;

            adapter.clear();
            adapter.notifyDataSetChanged();

            if(handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void onCogiServiceConnected() {
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "onCogiServiceConnected");
            }

            try {
                // Brings the view in line with the service's current snapshot state; a failed
                // query is treated as no snapshot.
                if(cogiServiceProxy.isAudioSnapshotActive()) {
                    onAudioSnapshotStart(getContext());
                }
                else {
                    onAudioSnapshotStop(getContext());
                }
            }
            catch (RemoteException ex) {
                Log.w(LOG_TAG, "Problem getting snapshot state", ex);
                onAudioSnapshotStop(getContext());
            }
        }

        @Override
        public void onCogiServiceDisconnected() {
        }

        /**
         * Starts the scroll loop with a resting speed of the screen height divided by 800,
         * rounded. A 1600 px screen gives 2 px every 75 ms; a screen under 400 px gives 0 and
         * starts still. The activity check guards the window lookup. The first step is posted so
         * it runs through the handler and stops with it.
         */
        public void onWordCloudFullyShown() {
            if(isInSnapshot && getActivity() != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Scroll distance per frame, scaled to the screen height.
                scrollDistance = (int) Math.round(
                        ((float) displayMetrics.heightPixels) / 800.0);
                initialScrollDistance = scrollDistance;

                if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "onWordCloudFullyShown, SCROLL_FRAME_TIME: " + SCROLL_FRAME_TIME +
                            ", scrollDistance: " + scrollDistance);
                }

                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollPartition();
                        }
                    });
                }
            }
        }

        /**
         * One step of the scroll loop, which reschedules itself every SCROLL_FRAME_TIME ms while
         * the snapshot lasts. diff counts clouds from the last visible one to the end. With 10
         * clouds and the last visible at index 6, diff is 4 and the speed rises by 1 px per frame.
         * At diff 1 the newest cloud is on screen and the speed eases back to the resting value;
         * below 1 it eases toward 0.
         */
        private void scrollPartition() {
            if(isInSnapshot) {
                if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "scrollPartition(" + SCROLL_FRAME_TIME + ", " + scrollDistance + "): " +
                            list.getLastVisiblePosition() + " of " + adapter.getCount());
                    Log.v(LOG_TAG, "    last word cloud: " +
                            adapter.getItem(adapter.getCount() - 1));
                }

                int first = list.getLastVisiblePosition();
                int diff = adapter.getCount() - first;
                if(diff > 1) {
                    scrollDistance++;
                }
                else if(diff == 1 && scrollDistance > initialScrollDistance) {
                    scrollDistance--;
                }
                else if(diff < 1 && scrollDistance > 0){
                    scrollDistance--;
                }


                // Each scroll lasts exactly one frame time, so successive steps join into a
                // continuous drift.
                list.smoothScrollBy(scrollDistance, SCROLL_FRAME_TIME);
                if(handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollPartition();
                        }
                    }, SCROLL_FRAME_TIME);
                }
            }
        }

    }
}
