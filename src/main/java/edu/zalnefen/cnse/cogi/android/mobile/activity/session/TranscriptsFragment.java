/*
 * Displays the transcripts of one session's audio notes in a scrolling list or, when some are
 * missing, one of several status panels chosen from the user's features, the live session, sync
 * settings and card state. A background NoteLoader reads the session's audio and call notes,
 * records transcript status in shared fields and asks the sync service for transcript updates only
 * when more than 30 seconds have passed since its last request. onNotesLoaded then either fills
 * the list or registers a NoteObserver whose changes reload the notes after 3 seconds.
 * updateForUser reads those shared fields to decide which panel is visible. Loading needs both a
 * session from setSession and a connected Cogi service, so it starts from whichever of setSession,
 * onResume or onCogiServiceConnected finds both; playback callbacks scroll the list to follow the
 * playing note.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import androidx.fragment.app.Fragment;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.OrderTranscriptActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.ScribeOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.CogiSyncService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows all transcriptions notes associated with a session.
 */
public class TranscriptsFragment extends Fragment implements PlaybackServiceProxy.Listener, CogiServiceProxy.Listener {
    /**
     * Tag for every log call here; verbose and debug messages are only built when Log.isLoggable
     * reports that level enabled for this tag.
     */
    public static final String LOG_TAG = "SesTabFragTranscript";
    //The minimum time between requests for transcript updates.  Value in milliseconds.
    private static final int TIME_BETWEEN_TRANS_UPDATE_REQUEST = 30000;
    //When transcript hours left are unknown
    private static final int TRANSCRIPT_TIME_REMAINING_UNKNOWN = -1;
    //The session that is currently being displayed.
    private Session session;
    //the ListView containing the transcription items.
    private ListView listView;
    //The Task that will execute loadNotes
    private NoteLoader noteLoader;
    //The Object that observes the notes to reload
    private NoteObserver noteObserver;
    //The last audio note loaded; used to refresh the transcript hours remaining.
    private AudioNote currentAudioNote;
    //The adapter used to coordinate the transcription text
    private TranscriptionTextArrayAdapter transcriptionTextArrayAdapter;
    //Local reference to the playback service
    private PlaybackServiceProxy playbackServiceProxy;
    //View displayed when the user is not a member so wants to get the transcription
    private View getMembershipView;
    //View displayed when the user can order a transcription
    private View getTranscriptionView;
    //View displayed when transcription is in process
    private View transcriptionInProgressView;
    //View displayed when the current session is active (i.e. when the current user is trying to
    //view the transcript of its current session.
    private View activeSessionView;
    //will email support
    private Button emailSupportButton;
    //Button to send user to update a credit card if there is a problem
    private Button updateCardButton;
    //Indicates whether or not the currently selected session is missing transcripts.  Allows
    //updates if fragments come/go, currently only updated when notes are loaded (onNotesLoaded)
    private boolean sessionMissingTranscripts = false;

    //The last time a request in general was made to request all transcripts in this session
    //(calls, individual audio notes, etc.
    private long lastTimeRequestTranscript = -TIME_BETWEEN_TRANS_UPDATE_REQUEST;

    //The cogi service proxy used to get the notes.
    private final CogiServiceProxy cogiService = new CogiServiceProxy();

    /**
     * Created in onCreateView on the main thread, so the countdown runnable it posts updates views
     * on the thread that owns them.
     */
    private Handler transTimeUpdateHandler;
    /**
     * Refreshes the hours-remaining text; rebuilt on each updateForUser that reaches the countdown
     * branch, and it reposts itself every minute until the hours run out or the card turns
     * invalid.
     */
    private Runnable transTimeUpdateRunnable;
    /**
     * True when at least one audio note of the session reports it is transcribing; written by
     * NoteLoader on its background thread and read by updateForUser.
     */
    private boolean isSessionTranscribing = false;
    /**
     * Upload time of the last note NoteLoader visited; zero selects the 'order' wording and any
     * other value the 'sync' wording in the wifi and sync-disabled messages.
     */
    private long transcriptUploadedTime = 0;
    /**
     * Hours left for the last visited note's transcript; a value above zero starts the countdown,
     * and -1 shows the late message with the support button.
     */
    private int transcriptHoursRemaining =  TRANSCRIPT_TIME_REMAINING_UNKNOWN;
     /**
      * Start time of the last visited note, in the millisecond form that Date takes; quoted in the
      * body of the support email.
      */
     private long sessionStartTime;


    /**
     * Registers as the Cogi service listener once per fragment instance, before onResume binds the
     * service, so the connect callback reaches this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cogiService.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler and the playback proxy are made again with every new view; the proxy is
        // bound in onResume and unbound in onPause.
        transTimeUpdateHandler = new Handler();
        playbackServiceProxy = new PlaybackServiceProxy();
        playbackServiceProxy.setListener(this);
        View view = inflater.inflate(R.layout.fragment_session_tab_transcription, container, false);
        final View overlayOpaqueTop = view.findViewById(R.id.gradient_opaque_top);
        listView = (ListView)view.findViewById(R.id.listView);
        getMembershipView = view.findViewById(R.id.getMembershipView);
        getTranscriptionView = view.findViewById(R.id.getTranscriptView);
        // Message area inside the in-progress panel; updateForUser and displayInvalidCard set its
        // text.
        transcriptProgressView = (TextView)view.findViewById(R.id.transcriptionInProgressTextView);

        getTranscriptionView.setVisibility(View.GONE);
        emailSupportButton = (Button)view.findViewById(R.id.emailSupportButton);
        //Hidden until displaySupportButton is called
        emailSupportButton.setVisibility(View.GONE);
        updateCardButton = (Button) view.findViewById(R.id.update_card_button);
        // Opens the payment screen; the button is made visible only by displayInvalidCard and is
        // hidden by most branches of updateForUser.
        updateCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PaymentInfoActivity.class);
                startActivity(intent);
            }
        });
        // update click listener for "Get a transcription" button
        Button transcribeSessionButton = (Button)view.findViewById(R.id.transcribeSessionButton);
        // Ordering goes through onClickTranscribe, which shows the card panel instead when the
        // card is invalid.
        transcribeSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTranscribe();
            }
        });

        // The panels start hidden here; updateForUser decides what shows once the user and notes
        // are known.
        transcriptionInProgressView = view.findViewById(R.id.transcriptionInProgressView);
        transcriptionInProgressView.setVisibility(View.GONE);
        activeSessionView = view.findViewById(R.id.activeSessionView);
        transcriptionInProgressView.setVisibility(View.GONE);

        // update click listener for "Scribe" link in "get a transcription" view
        Button getAccountButton = (Button)view.findViewById(R.id.getAccountButton);
        // Link in the membership panel, which updateForUser shows to users without the SCRIBE
        // feature when transcripts are missing.
        getAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScribeOnboardingActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_up_in, 0);
            }
        });
        //Navigates up to the snapshot screen from the active session view.
        Button stopSessionButton = (Button)view.findViewById(R.id.stopSessionButton);
        // Leaves the live-session panel for the snapshot screen; when this activity does not
        // belong to the app's task, a new task with the snapshot's parent stack is built so Back
        // then moves through the app's own screens.
        stopSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent upIntent = new Intent(getActivity(), SnapshotActivity.class);
                if (NavUtils.shouldUpRecreateTask(getActivity(), upIntent)) {
                    //This activity is not part of the app's task, so create a new task with a synthesized back stack.
                    TaskStackBuilder.create(getActivity())
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(getActivity(), upIntent);
                }
            }
        });


        // Add a listener so we can fade out the gradient overlay on account of the fact that the top is scrolled.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {


            // Fade the overlay out at the top of the list and in once the list is scrolled.
            public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
            {
                // The visibility checks make each fade run once per transition instead of on every
                // scroll event: the overlay fades out when row 0 is the first visible row and
                // fades back in once the list has scrolled past it.
                final int ANIMATION_DURATION_MILLIS = 1000;
                AlphaAnimation animationSetVisibleToInvisible;

                if ( firstVisibleItem == 0 &&  overlayOpaqueTop.getVisibility() == View.VISIBLE ) {

                    if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) Log.v(LOG_TAG, "fade out");

                    animationSetVisibleToInvisible = new AlphaAnimation(1.0f, 0.0f);
                    animationSetVisibleToInvisible.setDuration(ANIMATION_DURATION_MILLIS);
                    overlayOpaqueTop.startAnimation(animationSetVisibleToInvisible);

                    // Setting the final visibility right after starting the animation lets the
                    // next scroll callback see the new state, so the same fade is not started
                    // again.
                    overlayOpaqueTop.setVisibility(View.GONE);

                } else if ( firstVisibleItem > 0 && overlayOpaqueTop.getVisibility() != View.VISIBLE ) {

                    if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) Log.v(LOG_TAG, "fade in");


                    animationSetVisibleToInvisible = new AlphaAnimation(0.0f, 1.0f);
                    animationSetVisibleToInvisible.setDuration(ANIMATION_DURATION_MILLIS);
                    overlayOpaqueTop.startAnimation(animationSetVisibleToInvisible);

                    overlayOpaqueTop.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Callback method to be invoked when the scroll state changes. NO-OP
             */
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
        return view;
    }

    /**
     * Sets the session associated with this fragment.
     *
     * @param session The Session in view
     */
    public void setSession(Session session) {
        // Stored before loading because NoteLoader reads this field; if the service is not yet
        // connected, onCogiServiceConnected or onResume starts the load instead.
        this.session = session;
        if (cogiService.isConnected()) {
            loadNotes();
        }
    }

    /**
     * Loads the input notes for the fragment.  This may include registering an observer for those notes.
     */
    private synchronized void loadNotes() {
        // The null check keeps one NoteLoader at a time; onNotesLoaded clears the field, so a
        // request arriving while a load runs is logged and dropped rather than queued.
        if (noteLoader == null) {
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "loadNotes");
            noteLoader = new NoteLoader();
            noteLoader.execute();
        } else {
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "loadNotes, but noteLoader is not null.");
        }
    }

    /**
     * Invoked when notesToPlay have been loaded.
     *
     * @param audioNotes The audioNotes that can play on this fragment.
     */
    private synchronized void onNotesLoaded(List<AudioNote> audioNotes) {

        // A null list comes from a cancelled load and only clears noteLoader. With every
        // transcript present a fresh adapter fills the list; otherwise the notes are observed, so
        // a change to any of them triggers a reload.
        if (audioNotes != null) {
            if (!sessionMissingTranscripts) {
                transcriptionTextArrayAdapter = new TranscriptionTextArrayAdapter(getActivity(), audioNotes, listView);
                int HEADER_FOOTER_HEIGHT = 500; // TODO compute this as function of display size
                // The 500-pixel footer is added only once; without the count check each load would
                // stack another footer beneath the list.
                if (listView.getFooterViewsCount() == 0) {
                    View footerView = new View(getActivity());
                    // a hack to get some more free space at the bottom of the listview
                    // so that you can scroll all the way to the end
                    // when you're playing notes.
                    footerView.setMinimumHeight(HEADER_FOOTER_HEIGHT);
                    listView.addFooterView(footerView);
                }
                listView.setAdapter(transcriptionTextArrayAdapter);
            } else {
                if (noteObserver == null) {
                    noteObserver = new NoteObserver();
                }
                // register drops the previous registrations first, so repeated loads do not pile
                // up observers on the same notes.
                noteObserver.register(audioNotes);
            }
            // Runs after the loader has settled the shared status fields, so the visible panel
            // matches the notes just loaded.
            updateForUser();
            noteLoader = null;
        }
        noteLoader = null;
    }

    /**
     * Invoked when this fragment becomes active.
     */
    @Override
    public synchronized void onResume() {
        // Both services are bound on every resume. If the Cogi service is already connected,
        // loading and panel selection start here; otherwise onCogiServiceConnected starts them
        // once the bind completes.
        super.onResume();
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) Log.v(LOG_TAG, "onResume");

        playbackServiceProxy.bind(getActivity());
        cogiService.bind(getActivity());
        if (session != null && noteLoader == null && cogiService.isConnected()) {
            noteLoader = new NoteLoader();
            noteLoader.execute();
        }

        if (cogiService.isConnected()) {
            // The panel is refreshed on each resume once connected, even when no new load starts.
            updateForUser();
        }
    }

    /**
     * Invoked when this fragment becomes inactive.
     */
    @Override
    public synchronized void onPause() {
        super.onPause();
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) Log.v(LOG_TAG, "onPause");
        // Undoes onResume: unbinds both services, stops the hours countdown, interrupts a running
        // load, whose onCancelled then clears noteLoader, and stops observing notes so no timed
        // reload fires while paused.
        cogiService.unbind(getActivity());
        playbackServiceProxy.unbind(getActivity());
        stopTransUIUpdate();
        if (noteLoader != null) {
            noteLoader.cancel(true);
        }
        if (noteObserver != null) {
            noteObserver.unregister();
        }
    }

    /**
     * Invoked when this fragment is no longer painted.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The adapter exists only after a load found every transcript present, hence the null
        // check.
        if (transcriptionTextArrayAdapter != null) {
            transcriptionTextArrayAdapter.onStop();
        }
    }

    @Override
    public void onPlaybackServiceConnected() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) Log.v(LOG_TAG, "onConnected");
    }


    /**
     * Will track where in the note is currently playing, when resumed
     * @param audioNoteId The id of current note being played back
     */
    @Override
    public void onPlaybackResume(int audioNoteId, boolean isPlayAll) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) Log.v(LOG_TAG, "onPlaybackResume: " + audioNoteId);
        // An offset of 0 scrolls so the start of the resumed note sits near the middle of the
        // list.
        scrollToAudioNote(audioNoteId, 0f);
    }

    /**
     * Will track where in the note is currently paused
     * @param audioNoteId The id of current note being played back
     */
    @Override
    public void onPlaybackPause(int audioNoteId) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) Log.v(LOG_TAG, "onPlaybackPause");
    }

    /**
     * Will track where in the note is currently based on its progress
     * @param audioNoteId The id of current note being played back
     * @param currentTime The current playback position
     * @param duration The total duration of the note
     */
    @Override
    public void onPlaybackProgress(int audioNoteId, int currentTime, int duration) {
        // currentTime / duration gives the fraction of the note already played; for example 30000
        // of 120000 ms gives 0.25, which scrollToAudioNote turns into a pixel offset within the
        // note's row.
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) Log.v(LOG_TAG, "onPlaybackProgress: " + currentTime + "/" + duration);
        // Scroll the transcript to follow the playing location
        scrollToAudioNote(audioNoteId, (float) currentTime / (float) duration);
    }


    @Override
    public void onPlayAllFinished() {

    }

    /**
     * With an invalid card the card panel is shown without the progress message; otherwise the
     * session is handed to OrderTranscriptActivity as an extra under the order-transcript key. A
     * failing service call is only logged, so the tap then has no visible effect.
     */
    private void onClickTranscribe()
    {
        try
        {
            User currentUser = cogiService.getCurrentUser();

            if (currentUser.hasInvalidCreditCard(getActivity())) {
                displayInvalidCard(false);
            } else {
                Intent intent = new Intent(getActivity(), OrderTranscriptActivity.class);
                intent.putExtra("com.cogi.mobile.activity.ordertranscript.extra.session", session);
                startActivity(intent);
            }
        }
        catch (RemoteException e)
        {
            Log.w(LOG_TAG, "Failed to get currentUser to create transcript.");
        }
    }


    /**
     * Keeps the playing point near the middle of the list. Example: a list 800 px high gives a
     * half height of 400; a 300 px row at fraction 0.5 gives 150 plus the fixed 50 px title, 200
     * px, so the row is placed 400 - 200 = 200 px below the list top and the playing line lands at
     * 400 px.
     */
    private void scrollToAudioNote(int audioNoteId, float offsetWithinAudioNote) {

        // Coordinate information about the list
        if (transcriptionTextArrayAdapter != null) {
            int halfOfListHeight = listView.getHeight() / 2;
            int heightOfTranscriptTitle = 50; // TODO: compute this

            // Coordinate information about the <i>note currently playing</i>
            int itemPosition = transcriptionTextArrayAdapter.getPositionById(audioNoteId);
            // currently playing item's height
            float listItemHeight = transcriptionTextArrayAdapter.getViewHeightById(audioNoteId);
            // Using that as a %, calculate how far down the note that wave is playing pixel-wise.
            int offsetWithinAudioNoteInPixels = Float.valueOf(offsetWithinAudioNote*listItemHeight+heightOfTranscriptTitle).intValue();

            // Keep the playing position near the middle of the list
            int offsetFromTopOfList = halfOfListHeight - offsetWithinAudioNoteInPixels;
            // On API 11 and later the scroll is animated over 10 ms and skipped when the id is not
            // in the adapter; older versions jump straight to the position with
            // setSelectionFromTop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (itemPosition != ListView.INVALID_POSITION) {
                    listView.smoothScrollToPositionFromTop(itemPosition, offsetFromTopOfList, 10);
                } else {
                    if(Log.isLoggable(LOG_TAG, android.util.Log.WARN)) Log.w(LOG_TAG, "Item Position -1, check transcriptoinTextArrayAdapter.getPostiontionByID(int audioNoteId)");
                }
            } else {
                // Note that the second parameter is an offset from the top in pixels
                listView.setSelectionFromTop(itemPosition, offsetFromTopOfList);
            }
        }

    }

    @Override
    public void onCogiServiceConnected() {
        // updateForUser and NoteLoader both call the service, so a fragment resumed before the
        // bind finished gets its panel and its notes here.
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) Log.v(LOG_TAG, "onCogiServiceConnected");
        updateForUser();
        if (session != null) {
            loadNotes();
        }
    }

    @Override
    public void onCogiServiceDisconnected() {
    }

    /**
     * Picks the visible panel. SCRIBE users see the live-session panel when this is the session
     * now recording; otherwise, with transcripts missing, the order panel when nothing is
     * transcribing or a progress message chosen from card validity, sync settings and hours
     * remaining; with nothing missing, the list. Other users see the membership panel when
     * transcripts are missing and the list otherwise. A failing service call leaves user or
     * session null, which leads to the non-SCRIBE or not-live branches.
     */
    private void updateForUser() {
        User user = null;
        try
        {
            user = cogiService.getCurrentUser();
        }
        catch (RemoteException e)
        {
            if ((Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))) Log.w(LOG_TAG, "Current user will be assumed null", e);
        }
        if ((Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))) Log.d(LOG_TAG, "updateForUser user: " + user + ", sessionMissingTranscripts: " + sessionMissingTranscripts + ", isSessionTranscribing: " + isSessionTranscribing);
        Session currentSession = null;
        try
        {
            currentSession = cogiService.getCurrentSession();
        }
        catch (RemoteException e)
        {
            if ((Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))) Log.w(LOG_TAG, "Current session will be assumed null", e);
        }
        if (user != null && user.hasFeature(getActivity(), "SCRIBE"))
        {
            // Compared by id, so any Session object describing the live session matches this
            // fragment's session.
            if (currentSession != null && session != null && currentSession.getId() == session.getId()) {
                activeSessionView.setVisibility(View.VISIBLE);
                getMembershipView.setVisibility(View.GONE);
                transcriptionInProgressView.setVisibility(View.GONE);
                getTranscriptionView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                emailSupportButton.setVisibility(View.GONE);
                updateCardButton.setVisibility(View.GONE);
            } else {
                if (sessionMissingTranscripts) {
                    if(isSessionTranscribing) {
                        // The card defaults to valid, so an error while fetching the user leaves
                        // the sync and hours checks to decide the message.
                        boolean isCardValid = true;
                        try {
                            User curUser = cogiService.getCurrentUser();
                            isCardValid = !curUser.hasInvalidCreditCard(getActivity());
                        } catch (Exception e) {
                            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.w(LOG_TAG, "Error getting user.", e);
                        }
                        if(!isCardValid) {
                            displayInvalidCard(true);
                        } else {
                            // Syncing counts as blocked when wifi-only sync is set while wifi is
                            // off, or when device-wide automatic sync is off, or the user has sync
                            // disabled; the user setting is only consulted while device sync is
                            // on.
                            boolean wifiDisabledWifiSyncOnly = CogiPreferences.Synchronization.WifiOnly.wifiDisabledWifiSyncOnly(getActivity());
                            boolean isSyncDisabled = !ContentResolver.getMasterSyncAutomatically();
                            if(!isSyncDisabled) {
                                try
                                {
                                    User currentUser = cogiService.getCurrentUser();
                                    isSyncDisabled = currentUser.hasSyncDisabled();
                                }
                                catch (RemoteException e)
                                {
                                    if ((Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))) Log.w(LOG_TAG, "Current session will be assumed null", e);
                                }
                            }
                            if (wifiDisabledWifiSyncOnly || isSyncDisabled) {
                                transcriptProgressView.setVisibility(View.VISIBLE);
                                // Four wordings: wifi versus general sync, and order versus sync
                                // depending on whether the transcript upload time is still zero.
                                if(wifiDisabledWifiSyncOnly) {
                                    if(transcriptUploadedTime == 0) {
                                        transcriptProgressView.setText(getResources().getString(R.string.need_wifi_to_order_transcript));
                                    } else {
                                        transcriptProgressView.setText(getResources().getString(R.string.need_wifi_to_sync_transcript));
                                    }
                                } else {
                                    if(transcriptUploadedTime == 0) {
                                        transcriptProgressView.setText(getResources().getString(R.string.transcript_need_sync_to_order));
                                    } else {
                                        transcriptProgressView.setText(getResources().getString(R.string.transcript_sync_disabled));
                                    }
                                }
                                emailSupportButton.setVisibility(View.GONE);
                                transcriptionInProgressView.setVisibility(View.VISIBLE);
                                transcriptProgressView.setVisibility(View.VISIBLE);
                                getTranscriptionView.setVisibility(View.GONE);
                                updateCardButton.setVisibility(View.GONE);
                             } else {
                                // Sync is possible; show the expected time remaining and keep it updated
                                if (transcriptHoursRemaining > 0) {
                                    // With hours known and positive, the countdown is posted at
                                    // once and then every 60 seconds. Each run rereads the hours,
                                    // and ends by showing the card panel if the card turned
                                    // invalid, or the late message and support button once the
                                    // hours reach zero or below.
                                    transTimeUpdateRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean isCardValid = true;
                                            try {
                                                User currentUser = cogiService.getCurrentUser();
                                                isCardValid = !currentUser.hasInvalidCreditCard(getActivity());
                                            } catch (Exception e) {
                                                if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.w(LOG_TAG, "Error getting user", e);
                                            }
                                            try {
                                                // Rereading the note's own hours, not the loader's
                                                // copy, lets the text count down without a reload;
                                                // any exception here is logged, and since no new
                                                // post is made the repeat stops.
                                                transcriptHoursRemaining = currentAudioNote.getTranscriptHoursRemaining();
                                                transcriptProgressView.setVisibility(View.VISIBLE);
                                                if(transcriptHoursRemaining > 0 && isCardValid) {
                                                    transcriptProgressView.setText(getResources().getQuantityString(R.plurals.transcript_expectation,
                                                            transcriptHoursRemaining, transcriptHoursRemaining));
                                                    // Only this branch reposts, so the loop ends by
                                                    // itself in the other two; stopTransUIUpdate there
                                                    // also removes any post still pending.
                                                    transTimeUpdateHandler.postDelayed(transTimeUpdateRunnable, 1000 * 60);
                                                } else if(!isCardValid) {
                                                    displayInvalidCard(true);
                                                    stopTransUIUpdate();
                                                } else {
                                                    transcriptProgressView.setText(getResources().getString(R.string.transcript_late_whoops));
                                                    displaySupportButton();
                                                    stopTransUIUpdate();
                                                }
                                            } catch (Exception e) {
                                                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN))
                                                    Log.w(LOG_TAG, "Error updating transcript hours remaining", e);
                                            }
                                        }
                                    };
                                    transTimeUpdateHandler.post(transTimeUpdateRunnable);
                                    // The same text is set right away, so the panel is filled
                                    // before the first posted run executes.
                                    transcriptProgressView.setVisibility(View.VISIBLE);
                                    transcriptProgressView.setText(getResources().getQuantityString(R.plurals.transcript_expectation,
                                            transcriptHoursRemaining, transcriptHoursRemaining));
                                    transcriptionInProgressView.setVisibility(View.VISIBLE);
                                    transcriptProgressView.setVisibility(View.VISIBLE);
                                    getTranscriptionView.setVisibility(View.GONE);
                                    emailSupportButton.setVisibility(View.GONE);
                                }
                                // -1 means the hours were never known and is shown as late with a
                                // support button; any other value hides the support button.
                                if (transcriptHoursRemaining == TRANSCRIPT_TIME_REMAINING_UNKNOWN) {
                                    transcriptProgressView.setVisibility(View.VISIBLE);
                                    transcriptProgressView.setText(getResources().getString(R.string.transcript_late_whoops));
                                    displaySupportButton();
                                } else {
                                    // Hide button if shouldn't be displayed
                                    emailSupportButton.setVisibility(View.GONE);
                                }
                                transcriptionInProgressView.setVisibility(View.VISIBLE);
                                transcriptProgressView.setVisibility(View.VISIBLE);
                                getTranscriptionView.setVisibility(View.GONE);
                                updateCardButton.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // Missing transcripts with nothing transcribing offers the 'Get a
                        // transcription' panel.
                        transcriptionInProgressView.setVisibility(View.GONE);
                        getTranscriptionView.setVisibility(View.VISIBLE);
                    }
                    listView.setVisibility(View.GONE);
                } else {
                    transcriptionInProgressView.setVisibility(View.GONE);
                    getTranscriptionView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                activeSessionView.setVisibility(View.GONE);
                getMembershipView.setVisibility(View.GONE);
            }
        }
        else
        {
            // Users without the SCRIBE feature cannot order, so missing transcripts lead to the
            // membership panel rather than the order panel.
            if (sessionMissingTranscripts) {
                listView.setVisibility(View.GONE);
                activeSessionView.setVisibility(View.GONE);
                transcriptionInProgressView.setVisibility(View.GONE);
                getTranscriptionView.setVisibility(View.GONE);
                getMembershipView.setVisibility(View.VISIBLE);
                updateCardButton.setVisibility(View.GONE);
            } else {
                activeSessionView.setVisibility(View.GONE);
                transcriptionInProgressView.setVisibility(View.GONE);
                getMembershipView.setVisibility(View.GONE);
                getTranscriptionView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                updateCardButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the in-progress panel holding the update-card button. showTranscriptInProgress adds
     * the bad-card message, used when a transcript is already under way; the ordering path passes
     * false and hides the message.
     */
    private void displayInvalidCard(boolean showTranscriptInProgress) {
        activeSessionView.setVisibility(View.GONE);
        getMembershipView.setVisibility(View.GONE);
        transcriptionInProgressView.setVisibility(View.VISIBLE);
        if(showTranscriptInProgress) {
            transcriptProgressView.setText(getResources().getString(R.string.unable_to_get_transcript_card_bad));
            transcriptProgressView.setVisibility(View.VISIBLE);
        } else {
            transcriptProgressView.setVisibility(View.GONE);
        }

        getTranscriptionView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emailSupportButton.setVisibility(View.GONE);
        updateCardButton.setVisibility(View.VISIBLE);
    }

    /**
     * Message view inside the in-progress panel; package-visible and assigned in onCreateView.
     */
    TextView transcriptProgressView;
    /**
     * Shows the support button and attaches a click handler that builds a mailto URI from the
     * support address, subject and a body naming the current user, or 'User' when the service call
     * fails, and the session start time from sessionStartTime, then opens it through a chooser.
     */
    private void displaySupportButton() {
        //Display email support

        emailSupportButton.setVisibility(View.VISIBLE);
        emailSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Resources resources = getResources();
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                Context context = transcriptionInProgressView.getContext();

                String transcriptUser = "User";
                try
                {
                    User currentTransUser = cogiService.getCurrentUser();
                    //TODO: verify getting correct user based on call.
                    transcriptUser = currentTransUser.getName();

                }
                catch (RemoteException e)
                {
                    if ((Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)))
                        Log.w(LOG_TAG, "Current transcript user will be assumed null", e);
                }

                //create transcript text based on call specs and user specs.
                Date sessionDate = new Date(sessionStartTime);
                String transcriptTime = sessionDate.toString();
                String supportMessage = resources.getString(R.string.support_transcript_email_body,transcriptUser, transcriptTime);

                String uriText =
                        "mailto: " + Uri.encode(resources.getString(R.string.support_email_to)) +
                                "?subject=" + Uri.encode(resources.getString(R.string.support_transcript_email_subject)) +
                                "&body=" + Uri.encode(supportMessage);
                // Each part is URI-encoded so spaces and symbols in the strings survive parsing
                // into the mailto URI.
                Uri uri = Uri.parse(uriText);

                intent.setData(uri);
                startActivity(Intent.createChooser(intent, resources.getString(R.string.support_chooser_title)));
            }
        });

    }

    /**
     * Cancels pending posts of the runnable currently held in transTimeUpdateRunnable; called from
     * onPause and from the runnable's own ending branches.
     */
    private void stopTransUIUpdate() {
        transTimeUpdateHandler.removeCallbacks(transTimeUpdateRunnable);


    }

    /**
     * Automatically reloads all notes when they are observed to change.
     */
    private class NoteObserver extends  Note.Observer {
        /**
         * The notes currently registered, kept so unregister can detach from exactly these.
         */
        private final List<AudioNote> observedNotes = new LinkedList<AudioNote>();
        /**
         * Created on the first change; unregister cancels it and clears the field, which also
         * drops every reload still pending.
         */
        private Timer reloadTimer;

        /**
         * Unregisters first so the observer follows only the newest list; with no attached
         * activity nothing is registered.
         */
        public synchronized void register(List<AudioNote> audioNotes) {
            unregister();
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "register to observer " + audioNotes.size() + " notes.");
            if (getActivity() != null) {
                for (AudioNote note : audioNotes) {
                    note.registerObserver(getActivity(), this);
                    observedNotes.add(note);
                }
            }

        }

        /**
         * Without an attached activity the per-note unregistration is skipped, but the list and
         * the timer are still cleared.
         */
        public synchronized void unregister() {
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "unregistering to observe any notes.");
            if (getActivity() != null) {
                for (AudioNote note : observedNotes) {
                    note.unregisterObserver(getActivity(), this);
                }
            }
            observedNotes.clear();
            if (reloadTimer != null) {
                reloadTimer.cancel();
                reloadTimer = null;
            }
        }

        /**
         * Each change schedules its own reload 3000 ms later on the timer thread; a burst of
         * changes gives several calls to loadNotes, and its noteLoader check lets only one load
         * run at a time.
         */
        @Override
        public synchronized void onChange(boolean selfChange, Note note) {
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "NoteObserver.onChange(" + selfChange + ", note id: " + note.getId() + ")");
            if (reloadTimer == null) {
                reloadTimer = new Timer();
            }
            // After 3 seconds, reload the notes.
            reloadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    loadNotes();
                }
            }, 3000L);
        }
    }

    /**
     * Task that loads the list of audioNote notes that can be played via simple play.
     */
    private class NoteLoader extends AsyncTask<Void, Void, List<AudioNote>> {
        /**
         * Runs off the main thread and writes the shared status fields as it goes. The first pass
         * walks the session's AUDIO and CALL_AUDIO notes, collecting them, recording the last
         * note's times and hours, and marking the session as missing transcripts if any note lacks
         * one. The second asks the sync service to refresh each call whose notes lack transcripts,
         * and a last step asks the same for each plain audio note lacking one, all subject to the
         * 30-second throttle.
         */
        @Override
        protected List<AudioNote> doInBackground(Void... args) {
            // An empty list, not null, is returned when the task is cancelled or the fragment is
            // detached before work starts.
            List<AudioNote> audioNotes = new ArrayList<>();
            if (!isCancelled() && (getActivity() != null)) {
                // start with false, but if any lack a transcript, set to true
                sessionMissingTranscripts = false;

                // Both plain and call audio notes are read, and each is cast to AudioNote in the
                // loop below.
                Note.Type[] audioNoteTypes = {Note.Type.AUDIO, Note.Type.CALL_AUDIO};
                List<? extends Note> notes = session.getNotes(getActivity(), audioNoteTypes);

                // collect list of non-call transcriptions missing transcription - do not filter them yet
                //  because we will also need to make delayed updates for the call audio file's
                //  transcription status.
                List<AudioNote> notesMissingTranscriptions = new ArrayList<AudioNote>();

                // iterate through notes, check whether has transcription
                if (!isCancelled()) {
                    boolean noTranscription = false;
                    isSessionTranscribing = false;
                    for (Note note : notes) {
                        AudioNote audioNote = (AudioNote)note;

                        // Remember the latest note so the transcript hours remaining can be refreshed.
                        currentAudioNote = audioNote;

                        audioNotes.add(audioNote);

                        // check to see if audio note has a transcript; once any lacks one, the session is
                        //  missing transcripts
                        boolean hasTranscription = false;
                        boolean getIsSessionTranscribing = false;
                        hasTranscription = audioNote.hasTranscript(getActivity());
                        getIsSessionTranscribing= audioNote.isTranscribing(getActivity());
                        // These overwrite on each note, so after the loop they hold the last
                        // note's start time, upload time and hours.
                        sessionStartTime = audioNote.getStartTime();
                        transcriptUploadedTime = audioNote.getTranscriptUploadedTime();

                        transcriptHoursRemaining =  audioNote.getTranscriptHoursRemaining();
                        // OR-accumulated, so one transcribing note marks the whole session as
                        // transcribing.
                        isSessionTranscribing = isSessionTranscribing || getIsSessionTranscribing;


                        // Once a note lacks a transcript the flag stays true: notes with, without,
                        // with give false, true, true.
                        if (!noTranscription && hasTranscription) {
                            noTranscription = false;
                        } else {
                            noTranscription = true;
                        }

                        if(hasTranscription) {
                            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.v(LOG_TAG, audioNote.getId() + " has transcript, '" + audioNote.getTranscriptText(getActivity()) +"', for note, " + audioNote.getId());
                        } else if(audioNote.getType() == Note.Type.AUDIO){
                            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, audioNote.getId() + " does not have transcript: " +
                                  ((audioNote.getTranscriptAttachment(getActivity()) != null) ? "has attachment, " : "no attachment, ") +
                                  "transcript state: " + audioNote.getTranscriptionState(getActivity()));
                            notesMissingTranscriptions.add(audioNote);
                        }
                        if(getIsSessionTranscribing) if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, audioNote.getId() + " is transcribing");
                    }
                    if (noTranscription) {
                        sessionMissingTranscripts = true;
                    }
                }
                // Starts from the previous request time and moves forward only when a request is
                // sent; it is stored after both request steps.
                long requestUpdateTimeForAllTranscripts = lastTimeRequestTranscript;


                //Check all audio notes, including calls.

                if (!isCancelled()) {
                    // Declared outside the call loop, so it follows the same sticky rule over
                    // every call note seen so far in this pass.
                    boolean noTranscription = false;
                    List<Call> calls = session.getCalls(getActivity());
                    for (Call call : calls) {

                        if (isCancelled()) {
                            break;
                        }
                        // check to see if the call has a note with a missing transcript
                        List<Note> callNotes =  call.getNotes(getActivity());
                        for (Note callNote : callNotes) {
                            if(isCancelled()) {
                                break;
                            }
                            AudioNote callAudioNote = (AudioNote)callNote;
                            boolean hasTranscription = false;
                            hasTranscription = callAudioNote.hasTranscript(getActivity());
                            if (!noTranscription && hasTranscription) {
                                noTranscription = false;
                            } else {
                                noTranscription = true;
                            }
                        }

                        // If call appears to lack transcript, then force an update of the transcription state
                        //  in the cloud (once every TIME_BETWEEN_TRANS_UPDATE_REQUEST ms).
                        if (isCancelled()) {
                            break;
                        }
                        if(noTranscription) { // is 'supposed' to have a transcription but don't
                            // Compared with the time stored by the previous load, so within one
                            // load every call found lacking transcripts can be requested.
                            // lastTimeRequestTranscript starts at -30000, so the first comparison
                            // succeeds, e.g. uptime 5000 - (-30000) = 35000 > 30000.
                            if (SystemClock.uptimeMillis() - lastTimeRequestTranscript > TIME_BETWEEN_TRANS_UPDATE_REQUEST) {

                                requestUpdateTimeForAllTranscripts = SystemClock.uptimeMillis();
                                try {
                                    User currentUser = cogiService.getCurrentUser();
                                    if(currentUser != null) {
                                        Account account = currentUser.getAccount();
                                        if(account != null) {
                                            Bundle extras = new Bundle();
                                            // The call id travels in the sync extras under the
                                            // call key, so the request names this call.
                                            extras.putInt("com.cogi.mobile.sync.extra.call", call.getId());

                                            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "Requesting transcription update/sync for call, " + call);
                                            CogiSyncService.requestSync(account, extras);


                                        } else if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                                            Log.v(LOG_TAG, "Current user, " + currentUser + ", doesn't have an account - can't request transcription updates.");
                                        }
                                    } else if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                                        Log.v(LOG_TAG, "No current user - can't request transcription updates.");
                                    }
                                } catch (RemoteException e) {
                                    Log.w(LOG_TAG,"Couldn't request transcript updates.", e);
                                }
                            } else {
                                if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) Log.d(LOG_TAG, "Will not request transcript update/sync as it has only been " +  (SystemClock.uptimeMillis() - lastTimeRequestTranscript) + " ms since the last request.");
                            }
                        } else {
                            if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) Log.v(LOG_TAG, "no missing transcriptions in call: " +  call);
                        }
                    }
                }

                //Request transcription updates for the non-call notes missing transcripts.

                if (SystemClock.uptimeMillis() - lastTimeRequestTranscript > TIME_BETWEEN_TRANS_UPDATE_REQUEST) {

                    // Same throttle as for calls, still measured from the previous load's time, so
                    // the call requests above do not hold these back; each plain audio note
                    // missing a transcript gets its own sync request carrying its id.
                    try {
                        User currentUser = cogiService.getCurrentUser();
                        if(currentUser != null) {
                            Account account = currentUser.getAccount();
                            // The for loop is the whole body of this if, so the else below pairs
                            // with the account check.
                            if(account != null)

                                for (AudioNote audioNote : notesMissingTranscriptions) {

                                    // Update last time transcript request delivered.
                                    requestUpdateTimeForAllTranscripts = SystemClock.uptimeMillis();
                                    Bundle extras = new Bundle();
                                    extras.putInt("com.cogi.mobile.sync.extra.audionoteid", audioNote.getId());

                                    if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
                                        Log.d(LOG_TAG, "Requesting transcription update/sync for audioNote, " + audioNote);

                                    CogiSyncService.requestSync(account, extras);

                                }
                            else if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                                Log.v(LOG_TAG, "Current user, " + currentUser + ", doesn't have an account - can't request transcription updates.");
                            }
                        } else if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                            Log.v(LOG_TAG, "No current user - can't request transcription updates.");
                        }
                    } catch (RemoteException e) {
                        Log.w(LOG_TAG, "Couldn't request transcription updates for non-call audio notes." , e);
                    }
                }
                // Stored only after both steps, so a load that sent nothing keeps the old time and
                // the next load may request again.
                lastTimeRequestTranscript = requestUpdateTimeForAllTranscripts;
            }

            return audioNotes;
        }

        @Override
        public void onPostExecute(List<AudioNote> audioNotes) {
            // Both branches end in onNotesLoaded, which clears noteLoader so a later load can
            // start.
            if (!isCancelled()) {
                onNotesLoaded(audioNotes);
            } else {
                onNotesLoaded(null);
            }
        }

        // A cancelled task never reaches onPostExecute, so release the loader here.
        @Override
        protected void onCancelled() {
            // Passing null skips every view update in onNotesLoaded and only releases the loader.
            onNotesLoaded(null);
        }
    }
}
