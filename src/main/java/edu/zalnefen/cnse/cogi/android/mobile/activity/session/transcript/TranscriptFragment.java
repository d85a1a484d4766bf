/*
 * Hosts a session's transcript area and swaps one child content fragment in and out of a single
 * container. Two separate inputs feed it. A loader started on each resume delivers notes and
 * transcript status through onNotesLoaded, and the service proxy reports the current user and
 * active session through onCogiServiceConnected; the full-transcript path waits until both have
 * arrived. Pinch gestures move currentScale between minScale and 1: exactly 1 selects a
 * transcript-style fragment chosen from the user's scribe feature and the session's status, and
 * anything lower selects the word cloud. Scroll callbacks fade the top overlay in and out.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.fulltranscript.FullTranscriptFragment;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript.wordcloud.WordCloudFragment;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.ArrayList;

/**
 * Fragment containing the transcript view.
 */
public class TranscriptFragment extends Fragment
        implements TranscriptScrollingController, CogiServiceProxy.Listener {
    private static final String LOG_TAG = "TranscriptFragment";
    /**
     * Bundle key shared by newInstance and onCreate for the session argument.
     */
    private static final String ARG_SESSION = "arg_session";

    /**
     * Runs from the proxy listener, and also directly from onResume when the proxy already reports
     * a connection. Each RemoteException is swallowed, leaving the earlier user, scribe flag or
     * session in place, so a failed call does not stop the view choice that follows.
     */
    @Override
    public void onCogiServiceConnected() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onCogiServiceConnected"); }
        try {
            currentUser = cogiService.getCurrentUser();
            // Scribe access counts as present with either feature, including the pending-billing
            // one; a null user gives false.
            currentUserHasScribe = currentUser != null &&
                    (currentUser.hasFeature(getActivity(), "SCRIBE") ||
                            currentUser.hasFeature(getActivity(), "SCRIBE_PENDING_BILLING"));
        } catch (RemoteException e) {
            // Nothing to do.
        }
        try {
            currentSession = cogiService.getCurrentSession();
        } catch (RemoteException e) {
            // Nothing to do.
        }
        // Re-applies the view for the current zoom state. Below 1 keeps the word cloud; exactly 1
        // goes through the full-transcript choice, which can now get past its connection check.
        if (currentScale < MAX_SCALE) {
            showWordCloud();
        } else {
            showFullTranscript();
        }
    }

    @Override
    public void onCogiServiceDisconnected() {
        // Nothing to do.
    }

    /**
     * Lowest zoom allowed; it is recomputed from the notes in onNotesLoaded, so this starting
     * value applies only until loading finishes.
     */
    private float minScale = 0.05f;

    /**
     * Only ever set to true, in onNotesLoaded; while it is false every pinch is pinned to full
     * scale.
     */
    private boolean wordCloudEnabled;
    /**
     * Full scale: currentScale equal to this means a transcript-style view, and anything lower
     * means the word cloud.
     */
    private static final float MAX_SCALE = 1f;
    /**
     * Tag given to the word-cloud fragment so onPinchZoom can find it again by tag.
     */
    private static final String TAG_FRAGMENT_WORD_CLOUD = "word-cloud";

    /**
     * Stores the session in the arguments Bundle so onCreate can read it back, including after the
     * framework recreates the fragment.
     */
    public static TranscriptFragment newInstance(Session session) {
        TranscriptFragment fragment = new TranscriptFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor the framework uses when recreating the fragment; the state comes
     * from the arguments set by newInstance.
     */
    public TranscriptFragment() {
    }

    private Session session;
    private SessionTranscriptLoader sessionTranscriptLoader;
    /**
     * Null until the loader calls onNotesLoaded; showFullTranscript treats null as not ready.
     */
    private ArrayList<AudioNoteTranscript> notes;
    private boolean sessionMissingTranscripts = false;
    private boolean sessionTranscribing = false;
    private boolean sessionHasAsr = false;
    private long mediaUploadedTime = 0;
    /**
     * Stays -1 until loaded. The value is passed on to the in-progress fragment, where -1 selects
     * the late-transcript message.
     */
    private int transcriptHoursRemaining = -1;

    /**
     * Bound in onResume and unbound in onPause; this fragment is registered as its listener in
     * onCreate.
     */
    private final CogiServiceProxy cogiService = new CogiServiceProxy();

    /**
     * Starts at full scale, so the first view chosen is a transcript-style fragment unless
     * onNotesLoaded moves the scale below 1.
     */
    private float currentScale = 1f;
    /**
     * The child now in the container. Each show method removes it before adding its replacement,
     * and its scroll position is handed to the next child.
     */
    private TranscriptContentFragment currentFragment = null;

    private User currentUser;
    private boolean currentUserHasScribe;
    /**
     * The session the service reports as current; it is compared with this fragment's session to
     * detect a session still in progress.
     */
    private Session currentSession;

    /**
     * Top fade overlay. It is shown while scrolled away from the start and hidden whenever
     * showFullTranscript runs.
     */
    private View overlayOpaqueTop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate");
        }
        if (getArguments() != null) {
            session = getArguments().getParcelable(ARG_SESSION);
        }
        // Registered here, before onResume binds, so the connected callback reaches this fragment.
        cogiService.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onCreateView"); }
        View root = inflater.inflate(R.layout.fragment_transcript, container, false);

        // Pick up a restored content fragment, if any.
        currentFragment = (TranscriptContentFragment) getChildFragmentManager().findFragmentById(R.id.transcript_contents);

        // Look for the top overlay view.
        overlayOpaqueTop = root.findViewById(R.id.gradient_opaque_top);

        // Configure the transcript container with a listener to pinch-zoom events.
        TranscriptContainerView pinchZoomView =
                root.findViewById(R.id.transcript_contents);
        // The content fragments added later go into this same container id. Restoring
        // currentFragment just above lets the next show call remove a restored child instead of
        // adding a second one beside it.
        pinchZoomView.setTranscriptFragment(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onResume"); }

        // Connect to the cogi service.
        cogiService.bind(getContext());
        // When the proxy already reports a connection after bind, the connected handler runs here
        // directly instead of waiting for the listener.
        if (cogiService.isConnected()) {
            onCogiServiceConnected();
        }

        // Load content from the session.
        if (sessionTranscriptLoader != null) {
            // A loader left from an earlier resume is cancelled before a fresh load replaces it.
            sessionTranscriptLoader.cancel(true);
        }
        // Each resume reloads the notes; the results come back through onNotesLoaded.
        sessionTranscriptLoader = new SessionTranscriptLoader(getContext(), this, session);
        sessionTranscriptLoader.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onPause"); }

        // Disconnect from the cogi service.
        cogiService.unbind(getContext());

        // Cancel any pending loaders.
        if (sessionTranscriptLoader != null) {
            sessionTranscriptLoader.cancel(true);
            // Dropping the reference lets onResume start clean, since its null check then skips
            // the cancel.
            sessionTranscriptLoader = null;
        }
    }

    /**
     * Called by the loader with the notes and the session's transcript status. Everything is
     * stored in fields first, because showWordCloud and showFullTranscript read the fields rather
     * than these parameters.
     */
    void onNotesLoaded(ArrayList<AudioNoteTranscript> notes,
                       boolean missingTranscripts,
                       boolean isTranscribing,
                       long mediaUploadedTime,
                       int transcriptHoursRemaining,
                       boolean sessionHasAsr) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onNotesLoaded"); }
        this.notes = notes;
        this.sessionMissingTranscripts = missingTranscripts;
        this.sessionTranscribing = isTranscribing;
        this.mediaUploadedTime = mediaUploadedTime;
        this.transcriptHoursRemaining = transcriptHoursRemaining;
        this.sessionHasAsr = sessionHasAsr;

        // ASR on the session, or either ASR preference, turns the word cloud on.
        if (sessionHasAsr
                || HighlightPreferences.AsrAll.get(getContext())
                || HighlightPreferences.RealTimeASR.get(getContext())) {
            wordCloudEnabled = true;
        }

        // Find the minimum allowable scale factor from the transcript.
        minScale = MAX_SCALE;
        // Takes the smallest per-note minimum, never above 1. For example, notes with minimums 0.4
        // and 0.2 give 0.2. An empty list leaves 1, so pinching can never go below full scale.
        for (AudioNoteTranscript n : notes) {
            if (minScale > n.getMinScale()) minScale = n.getMinScale();
        }

        // If there are no transcripts but ASR is available, start in word-cloud view.
        if (wordCloudEnabled && sessionHasAsr && missingTranscripts) {
            // 0.999 is just under full scale, so the comparisons in onPinchZoom and
            // onCogiServiceConnected treat the fragment as already in word-cloud state.
            currentScale = MAX_SCALE * .999f;
            showWordCloud();
        } else {
            // If the service is not connected yet this returns early, and onCogiServiceConnected
            // makes the choice again once connected.
            showFullTranscript();
        }
    }

    /**
     * An offset of 0 means the content is at its start, so a visible overlay gets a one-second
     * fade out. Any positive offset while the overlay is not visible fades it in over one second.
     */
    @Override
    public void onScroll(int timeOffset) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onScroll(" + timeOffset + "), visible: " +
                    (overlayOpaqueTop.getVisibility() == View.VISIBLE));
        }
        if (timeOffset == 0 && overlayOpaqueTop.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0f);
            fadeAnimation.setDuration(1000);
            overlayOpaqueTop.startAnimation(fadeAnimation);
        } else if (timeOffset > 0 && overlayOpaqueTop.getVisibility() != View.VISIBLE) {
            AlphaAnimation displayAnimation = new AlphaAnimation(0f, 1f);
            displayAnimation.setDuration(1000);
            overlayOpaqueTop.startAnimation(displayAnimation);
            // Marking it visible sends later positive offsets past this branch, so the fade-in
            // runs only once.
            overlayOpaqueTop.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a gesture's scale factor into a new currentScale and swaps fragments when the scale
     * crosses full scale in either direction.
     */
    void onPinchZoom(float scaleFactor) {
        // Zoom is off when the word cloud is disabled, or when there are no transcripts and no
        // ASR; in that case the scale stays pinned at 1.
        if (!wordCloudEnabled || (sessionMissingTranscripts && !sessionHasAsr)) {
            currentScale = MAX_SCALE;
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "onPinchZoom, transcript not shown");
            }
            return;
        }
        float previousScale = currentScale;
        // The factor is applied squared, so zoom moves faster than the gesture: starting from 1, a
        // factor of 0.9 gives 0.81, which switches to the word cloud.
        currentScale *= scaleFactor * scaleFactor;

        // Clamped into [minScale, 1]. For example, 0.81 times 1.2 squared is about 1.17, which
        // becomes 1 and switches back to the transcript.
        if (currentScale > MAX_SCALE) currentScale = MAX_SCALE;
        if (currentScale < minScale) currentScale = minScale;
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onPinchZoom, currentScale now: " + currentScale);
        }

        // Handle fragment transitions
        if (previousScale >= MAX_SCALE && currentScale < MAX_SCALE) {
            // Switching from transcript to word-cloud
            showWordCloud();
        } else if (previousScale < MAX_SCALE && currentScale >= MAX_SCALE) {
            // Switching from word-cloud to transcript
            showFullTranscript();
        }

        // If the current fragment is the word-cloud child fragment, update its pinch-zoom state.
        if (currentScale < MAX_SCALE && currentFragment != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            try {
                // The fragment is looked up by tag. A null result, such as when a just-committed
                // transaction has not run yet, is skipped, and a fragment of another type under
                // the tag is only logged.
                WordCloudFragment fragment = (WordCloudFragment)
                        fragmentManager.findFragmentByTag(TAG_FRAGMENT_WORD_CLOUD);
                if (fragment != null) {
                    // Passes the clamped absolute scale, not the gesture factor.
                    fragment.onPinchZoom(currentScale);
                }
            } catch (ClassCastException ex) {
                Log.w(LOG_TAG, "Fragment with word-cloud tag is not a WordCloudFragment");
            }
        }
    }

    /**
     * The begin and end hooks only log; all scale handling happens in onPinchZoom.
     */
    void onPinchZoomBegin() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onPinchZoomBegin"); }
    }

    void onPinchZoomEnd() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "onPinchZoomEnd"); }
    }

    /**
     * Replaces the current child with a new word-cloud fragment built from the notes. It passes
     * along the previous scroll position, which is null when there was no child or when the child
     * was a no-content fragment.
     */
    private void showWordCloud() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "showWordCloud"); }

        // Start a fragment transaction.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Save the current scroll position, if available, and remove the current fragment from the
        // transaction.
        TranscriptScrollPosition position = null;
        if (currentFragment != null) {
            position = currentFragment.getScrollPosition();
            transaction.remove(currentFragment);
        }

        // Create the new fragment.
        WordCloudFragment fragment = WordCloudFragment.newInstance(notes, position);
        // The tag is what onPinchZoom uses to find this fragment again.
        transaction.add(R.id.transcript_contents, fragment, TAG_FRAGMENT_WORD_CLOUD);

        // Set the new fragment as current and commit the transaction.
        transaction.commit();
        // Set right after commit, before the transaction actually runs, so later calls already see
        // the new fragment as current.
        currentFragment = fragment;
    }

    /**
     * Picks the transcript-side child fragment. It needs both the loaded notes and a connected
     * service; onNotesLoaded and onCogiServiceConnected can both call it, so the one that arrives
     * last gets through.
     */
    private void showFullTranscript() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "showFullTranscript"); }
        if (notes == null || !cogiService.isConnected()) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) { Log.d(LOG_TAG, "showFullTranscript, not ready"); }
            // Hide the top fade-out view.
            overlayOpaqueTop.setVisibility(View.GONE);
            return;
        }

        // Save the current scroll position.
        TranscriptScrollPosition position = null;
        if (currentFragment != null) {
            position = currentFragment.getScrollPosition();
        }

        // Construct the appropriate content fragment.
        TranscriptContentFragment fragment;
        // Decision order for a scribe user: if this session is the service's current one, ASR
        // gives the full transcript and otherwise an active-session placeholder. Failing that,
        // existing transcripts or ASR give the full transcript. Otherwise an ongoing transcription
        // shows progress, and one not yet ordered offers ordering. Without scribe, transcripts or
        // ASR still give the full transcript, and otherwise the user is sent to get scribe.
        if (currentUserHasScribe) {
            if (currentSession != null && currentSession.equals(session)) {
                if (sessionHasAsr) {
                    fragment = FullTranscriptFragment.newInstance(notes, position);
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "showFullTranscription, session in progress, but has ASR");
                    }
                } else {
                    fragment = TranscriptActiveSessionFragment.newInstance();
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "showFullTranscript, session in progress");
                    }
                }
            } else if (!sessionMissingTranscripts || sessionHasAsr) {
                fragment = FullTranscriptFragment.newInstance(notes, position);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "showFullTranscript, session transcribed");
                }
            } else {
                if (sessionTranscribing) {
                    fragment = TranscriptInProgressFragment.newInstance(
                            currentUser, session, transcriptHoursRemaining, mediaUploadedTime);
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "showFullTranscript, session transcript in progress");
                    }
                } else {
                    fragment = TranscriptOrderTranscriptFragment.newInstance(session);
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "showFullTranscript, session transcription not ordered");
                    }
                }
            }
        } else if (!sessionMissingTranscripts || sessionHasAsr) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "showFullTranscript, current user doesn't have scribe but the " +
                        "session is already transcribed");
            }
            fragment = FullTranscriptFragment.newInstance(notes, position);
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "showFullTranscript, current user doesn't have scribe and the " +
                        "session isn't transcribed");
            }
            fragment = TranscriptGetScribeFragment.newInstance();
        }

        // Hide the top fade-out view.
        overlayOpaqueTop.setVisibility(View.GONE);

        // Removal and addition share one transaction, so the old and new children swap in a single
        // commit; unlike the word cloud, this child gets no tag.
        if (fragment != null) {
            // Replace the existing fragment with the new one.
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentFragment != null) {
                transaction.remove(currentFragment);
            }
            transaction.add(R.id.transcript_contents, fragment);
            transaction.commit();
            currentFragment = fragment;
        }
    }

}
