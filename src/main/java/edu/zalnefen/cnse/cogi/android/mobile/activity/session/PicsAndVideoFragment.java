/*
 * Shows a session's image notes, calls and contact tags in a swipeable pager with page dots, and
 * lets the user capture or import a new image, open an image, or delete and share one through a
 * long-press action mode. The session arrives as a fragment argument. onResume binds the two
 * service proxies and starts a session observer on its own handler thread; onPause tears these
 * down and cancels any pending load. Every load goes through updateContents, which replaces any
 * running ContentUpdater task; that task reads the lists off the main thread and rebuilds the
 * adapter. A private bundle carries the page to restore across reloads and is copied into the
 * saved state.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.util.Media;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.SessionObserver;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.ActionDialog;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.FragmentPermissionRequester;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.playback.PlaybackServiceProxy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PicsAndVideoFragment extends Fragment implements PicsAndVideoPagerAdapter.OnNoteSelectListener, PlaybackServiceProxy.Listener, CogiServiceProxy.Listener {

    /**
     * Receives the number of image notes after each completed load, and whether any contact tag
     * with a contact was added to the pager.
     */
    public interface Listener {
        void onChangeCountPicsAndVideo(int countPicsAndVideo, boolean displayContactTagImages);
    }

    public static final String LOG_TAG = "SessionTabFragmentPics";

    private static final String ARG_SESSION = "arg_session";

    private static final String BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM = "previouslyViewedItem";

    /**
     * Passed to the pager so it keeps one page on each side of the current one alive.
     */
    public static final int OFF_SCREEN_PAGE_LIMIT = 1;

    /**
     * Set during each load when at least one contact tag has a non-null contact, and reset to
     * false just before that loop.
     */
    private boolean hasContactTagImages = false;

    /**
     * Number of image notes from the latest completed load; it stays -1 until a load finishes.
     * Calls and contact tags are not counted.
     */
    private int countPicsAndVideo = -1;

    /**
     * Working bundle, separate from the framework's: it holds the page index to restore under
     * BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM. onCreateView sets it to the incoming state or a new empty
     * bundle, so the click handlers and onSelect can write to it without null checks; it is copied
     * into outState on save.
     */
    private Bundle savedInstanceState;

    /**
     * Stores the session as a parcelable argument, which onCreate reads back, so the session is
     * still there when the framework recreates the fragment.
     */
    public static PicsAndVideoFragment newInstance(Session session) {
        PicsAndVideoFragment fragment = new PicsAndVideoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        fragment.setArguments(args);
        return fragment;
    }

    private ViewPager viewPager;

    /**
     * The load in flight, if any. Each updateContents call replaces it, and onPause cancels and
     * clears it.
     */
    private ContentUpdater updater;

    private Session session;

    private PicsAndVideoPagerAdapter picsAndVideoPagerAdapter;

    private final SessionChangeListener sessionObserver = new SessionChangeListener();

    private final PlaybackServiceProxy playbackService = new PlaybackServiceProxy();

    /**
     * Set when the camera permission is granted; onCogiServiceConnected consumes it and starts the
     * capture there, because the grant arrives outside the click that asked for it.
     */
    private boolean OpenCameraOnProxyConnection = false;

    /**
     * Created and bound anew on every onResume and unbound in onPause, so it is null before the
     * first resume.
     */
    private CogiServiceProxy cogiServiceProxy;

    private Listener listener;

    /**
     * Registers for playback callbacks once here, while the proxy itself is bound and unbound with
     * the resume cycle. The callbacks below are all empty.
     */
    public PicsAndVideoFragment() {
        playbackService.setListener(this);
    }

    @Override public synchronized void onPlaybackServiceConnected() {}
    @Override public void onPlaybackPause(int location) {}
    @Override public void onPlaybackProgress(int location, int duration, int bufferPosition) {}
    @Override public void onPlaybackResume(int location, boolean autoplay) {}
    @Override public void onPlayAllFinished() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            session = getArguments().getParcelable(ARG_SESSION);
            // Has no effect yet, because the observer registers only while resumed; onResume calls
            // register again with the same session.
            sessionObserver.register(session);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
            Log.v(LOG_TAG, "onCreateView");
        }

        // Keep the incoming state so the first load uses a restored page index; otherwise start
        // from an empty bundle, where the lookup falls back to the suggested item.
        if(savedInstanceState != null) {
            this.savedInstanceState = savedInstanceState;
        } else {
            this.savedInstanceState = new Bundle();
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_session_tab_pics_and_video, container, false);

        viewPager = (ViewPager)view.findViewById(R.id.picAndVideoPager);
        viewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);

        picsAndVideoPagerAdapter = new PicsAndVideoPagerAdapter(getActivity());
        picsAndVideoPagerAdapter.setOnNoteSelectListener(this);

        View.OnClickListener takePhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "endcap onclick");
                }
                // Check for permissions.
                if (PermissionsHelper.shouldAskForPermission() && !PermissionsHelper.hasPermission(Manifest.permission.CAMERA, getContext())) {
                    // The answer arrives in onRequestPermissionsResult, and in this branch the
                    // capture is not started from the click.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PermissionsHelper.CAMERA_PERMISSION_REQUEST_CODE);
                } else {

                    try {
                        // Store the current real item count negated, as a marker that the next
                        // load should land near the end instead of on a remembered page; with 3
                        // real items it stores -3.
                        PicsAndVideoFragment.this.savedInstanceState.putInt(BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM, -1 *picsAndVideoPagerAdapter.getRealCount());
                        // The second argument is false here for camera capture and true in the
                        // import listener, matching their analytics labels.
                        cogiServiceProxy.startImageSnapshot(session.getId(), false);
                        FirebaseAnalyticsWrapper.sendTrackerWithLabel(getActivity(), FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE, FirebaseAnalyticsWrapper.AnalyticsAction.NEW_IMAGE_NOTE, "Review Capture");
                    } catch (RemoteException e) {
                        Log.w(LOG_TAG, "Problem occurred starting an image snapshot.", e);
                    }
                }
            }
        };
        // Same as the capture listener but for importing an existing photo, and it skips the
        // camera permission check.
        View.OnClickListener addPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "endcap onclick");
                }

                try {
                    PicsAndVideoFragment.this.savedInstanceState.putInt(BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM, -1 *picsAndVideoPagerAdapter.getRealCount());
                    cogiServiceProxy.startImageSnapshot(session.getId(), true);
                    FirebaseAnalyticsWrapper.sendTrackerWithLabel(getActivity(), FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE, FirebaseAnalyticsWrapper.AnalyticsAction.NEW_IMAGE_NOTE, "Review Import");
                } catch (RemoteException e) {
                    Log.w(LOG_TAG, "Problem occurred starting an image snapshot.", e);
                }
            }
        };

        picsAndVideoPagerAdapter.setTakePhotoListener(takePhotoClickListener);
        picsAndVideoPagerAdapter.setAddExistingPhotoListener(addPhotoClickListener);

        viewPager.setAdapter(picsAndVideoPagerAdapter);

        // Wires the row of page dots to the pager, using the selected and unselected icons.
        PageIndicationManager indicationManager = new PageIndicationManager();
        indicationManager.setPageIndicatorViewGroup((ViewGroup)view.findViewById(R.id.picAndVideoPageIndicator));
        Drawable selectDrawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_page_indication_selected);
        Drawable unselectDrawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_page_indication_unselected);
        indicationManager.setIndicatorDrawables(selectDrawable, unselectDrawable);
        indicationManager.setPicsAndVideoViewPager(viewPager);

        // Start the first load; the remembered page is applied when it finishes.
        updateContents();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onResume()");
        }

        // The adapter exists only once onCreateView has run.
        if(picsAndVideoPagerAdapter != null) {
            picsAndVideoPagerAdapter.onResume();
        }

        // A new proxy on each resume. Setting this fragment as its listener lets
        // onCogiServiceConnected start a pending camera capture.
        cogiServiceProxy = new CogiServiceProxy();
        cogiServiceProxy.bind(getActivity());
        cogiServiceProxy.setListener(this);

        playbackService.bind(getActivity());

        // Marks the observer resumed and registers it, which creates its handler thread and starts
        // watching this session.
        sessionObserver.onResume(session);

        // Reload so that changes made while paused show up.
        updateContents();
    }

    @Override
    public synchronized void onPause() {
        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onPause()");
        }
        // Quits the observer's handler thread and stops the observer; the next onResume builds new
        // ones.
        sessionObserver.onPause();
        if(picsAndVideoPagerAdapter != null) {
            picsAndVideoPagerAdapter.onPause();
        }

        cogiServiceProxy.unbind(getActivity());
        playbackService.unbind(getActivity());

        // Cancel the pending load. ContentUpdater checks isCancelled before touching the pager.
        if(updater != null) {
            updater.cancel(true);
            updater = null;
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the working bundle so the remembered page, including a negative end-of-list
        // marker, survives recreation.
        outState.putAll(savedInstanceState);
    }

    /**
     * This method handles the result of a request to get permissions to access the CAMERA.
     *
     * @param requestCode The request code. This is sent when we the request is submitted. This is a custom value we picked.
     * @param permissions The permission we requested to get.
     *                    It is a string that usually looks like: android.permissions.SOME_PERMISSION
     * @param grantResults The result of attempt to get the permission.
     *                     If it is PackageManager.PERMISSION_GRANTED, then we should now have the permission.
     *                     If it is PackageManager.PERMISSION_DENIED, then we should notify the user that we will be unable to do what they are asking.
     *
     * Precondition: permissions array and grant results are equal. (each results is positionally dependant on the request)
     * Precondition: The request code was the camera request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only an answer to the camera request that carries results is handled; an empty result
        // array is ignored.
        if (requestCode == PermissionsHelper.CAMERA_PERMISSION_REQUEST_CODE && permissions.length > 0 && grantResults.length > 0) {
            // if we got the permission, then say that we got it. If we do not, show that we will be unable to do what they are wating.
            if (permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The capture is deferred to onCogiServiceConnected, which fires when the proxy
                // bound in onResume connects.
                OpenCameraOnProxyConnection = true;
            } else if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)){
                // Denied, but asking again is still allowed. Offer a retry.
                PermissionsHelper.createDeniedPermissionRetry(getContext(), new String[]{Manifest.permission.CAMERA}, PermissionsHelper.CAMERA_PERMISSION_REQUEST_CODE, new FragmentPermissionRequester(this))
                        .showAllowingStateLoss(getActivity().getSupportFragmentManager(), "permissionswarning");
            } else {
                // User denied and does not want to be asked again.
                PermissionsHelper.createdDeniedPermissionNoAsking(getContext(), getActivity(), new String[]{Manifest.permission.CAMERA}, PermissionsHelper.CAMERA_PERMISSION_REQUEST_CODE, new FragmentPermissionRequester(this))
                        .showAllowingStateLoss(getActivity().getSupportFragmentManager(), "permissionswarning");
            }
        }
    }

    /**
     * Watches the session for data changes on a background handler thread and reloads the pager
     * when the watched session changes. Its methods synchronize on this listener, so register,
     * onResume and onPause never interleave.
     */
    private class SessionChangeListener implements SessionObserver.Listener {

        private HandlerThread handlerThread;

        private SessionObserver observer;

        private Session session;

        /**
         * Gate for register: true only between onResume and onPause, which is why the call from
         * onCreate does nothing.
         */
        private boolean isResumed = false;

        public synchronized void register(Session session) {

            if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "SessionChangeListener.register");
            }

            // With a null session nothing is registered, so no change will trigger a reload.
            if(isResumed && session != null) {

                if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "Registering session observer.");
                }

                this.session = session;

                // The thread and the observer are created once per resume; a second register call
                // while resumed only updates the session id.
                if(handlerThread == null) {
                    handlerThread = new HandlerThread("ImNtSeObsrv");
                    handlerThread.start();
                }

                if(observer == null) {
                    observer = new SessionObserver(new Handler(handlerThread.getLooper()), this);
                    observer.start(getActivity());
                }

                observer.setSessionId(session.getId(), getActivity());
            }
        }

        public synchronized void onResume(Session session) {

            if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "SessionChangeListener.onResume");
            }

            isResumed = true;
            register(session);
        }

        /**
         * Stops both and clears the fields so that nothing runs while paused and the next register
         * rebuilds them.
         */
        public synchronized void onPause() {

            if(Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "SessionChangeListener.onPause");
            }

            isResumed = false;

            if(handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }

            if(observer != null) {
                observer.stop(getActivity());
                observer = null;
            }
        }

        @Override
        public void onSessionDataChange(int sessionId) {

            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "SessionChangeListener.onSessionDataChange(" + sessionId + "): session.id: " + (session == null ? "null" : session.getId()));
            }

            // Ignore changes to other sessions; the id is compared with the session given to
            // register.
            if(session != null && session.getId() == sessionId) {
                if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "Session updated");
                }

                // The load needs the activity for its queries, so a change that arrives before
                // attachment is only logged.
                if(getActivity() != null) {
                    updateContents();
                }
                else {
                    Log.w(LOG_TAG, "onChange, but activity is not yet attached.");
                }
            }

        }
    }

    /**
     * Cancels the previous load and starts a new one for the fragment's session, so only the
     * latest result reaches the pager. Back-to-back calls, such as onCreateView followed by
     * onResume, end in one rebuild.
     */
    private synchronized void updateContents() {

        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "updateContents");
        }

        if(updater != null) {
            updater.cancel(true);
        }

        updater = new ContentUpdater();
        updater.execute(session);
    }

    /**
     * Loads the session's image notes, calls and contact tags in the background and rebuilds the
     * pager adapter from them on the main thread. The result array is positional: index 0 holds
     * image notes, 1 calls and 2 contact tags.
     */
    private class ContentUpdater extends AsyncTask<Session, Void, Object[]> {

        @Override
        protected void onPreExecute() {
            //Initialize the is-promotional flag
            if (!isCancelled() && session != null) {
                // Runs before the background step, so the adapter knows whether the session is
                // promotional before any items are added.
                picsAndVideoPagerAdapter.setIsPromoSession(session.isPromo());
            }
        }

        @Override
        protected Object[] doInBackground(Session... params) {

            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.v(LOG_TAG, "ContentUpdater.doInBackground");
            }

            Session session = params[0];
            // A task cancelled before it reaches this check returns null, which onPostExecute
            // skips.
            return !isCancelled() ? new Object[] {getNotes(), session.getCalls(getActivity()), session.getContactTags(getActivity())} : null;
        }

        @Override
        protected void onPostExecute(Object[] result) {

            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.v(LOG_TAG, "ContentUpdater.onPostExecute");
            }

            if(!isCancelled() && result != null) {

                @SuppressWarnings("unchecked")
                List<ImageNote> imageNotes = (List<ImageNote>)result[0];
                @SuppressWarnings("unchecked")
                List<Call> calls = (List<Call>)result[1];
                @SuppressWarnings("unchecked")
                List<ContactTag> contactTags = (List<ContactTag>)result[2];

                if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.v(LOG_TAG, imageNotes.size() + " imageNotes, " + calls.size() + " calls, " + contactTags.size() + " contactTags");
                }

                // Detach the adapter while it is cleared and refilled, so the pager does not read
                // it mid-change.
                viewPager.setAdapter(null);

                picsAndVideoPagerAdapter.clear();

                // Only image notes are counted for the listener; calls and then contact tags are
                // added after them.
                countPicsAndVideo = imageNotes.size();
                for(ImageNote note : imageNotes) {
                    picsAndVideoPagerAdapter.add(note);
                }

                for(Call call : calls) {
                    picsAndVideoPagerAdapter.add(call);
                }
                hasContactTagImages = false;
                for(ContactTag contactTag : contactTags) {
                    // Contact tags without a contact are left out of the pager and do not set the
                    // flag.
                    if (contactTag.getContact() != null) {
                        hasContactTagImages = true;
                        picsAndVideoPagerAdapter.add(contactTag);
                    }
                }

                // Suspend the adapter while it is reattached and the page is chosen, then resume
                // it and notify once.
                picsAndVideoPagerAdapter.suspend(true);
                viewPager.setAdapter(picsAndVideoPagerAdapter);
                
                // Use the remembered page, or the adapter's suggestion when none is stored.
                int suggestedInitialItem = picsAndVideoPagerAdapter.getSuggestedInitialItem();
                int previouslyViewedItem = savedInstanceState.getInt(BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM, suggestedInitialItem);
                int realItemCount = picsAndVideoPagerAdapter.getRealCount();

                // A negative value is the marker written before a capture or import. With
                // suggested item s and -3 stored: if the count is still 3 the pager goes to s + 3
                // - 1 = s + 2; if a new item made it 4, it goes to s + 4 - 2, also s + 2. A stored
                // 0, written when there were no items, is not negative and goes to item 0. The
                // marker stays in the bundle until onSelect overwrites it, so later reloads apply
                // the same rule.
                if(previouslyViewedItem < 0) {
                    if(realItemCount == -previouslyViewedItem) {
                        viewPager.setCurrentItem(suggestedInitialItem + realItemCount-1);
                    } else {
                        viewPager.setCurrentItem(suggestedInitialItem + realItemCount-2);
                    }
                } else {
                    viewPager.setCurrentItem(previouslyViewedItem);
                }

                picsAndVideoPagerAdapter.suspend(false);

                picsAndVideoPagerAdapter.notifyDataSetChanged();

                // Reports the new counts after each successful load.
                if(listener != null) {
                    listener.onChangeCountPicsAndVideo(countPicsAndVideo, hasContactTagImages);
                }

                try {
                    // The list is pushed only when the playback service is already connected.
                    if(playbackService.isConnected()) {
                        playbackService.setImageNotes(imageNotes);
                    }
                } catch (RemoteException e) {
                    Log.w(LOG_TAG, "Failed to set the image notes.", e);
                }

            } else {
                if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "onPostExecute, isCancelled: " + isCancelled() + ", result: " + result);
                }
            }
        }
    }

    /**
     * Remembers the current page so the next reload returns to it. In a promotional session with a
     * link, any note opens that link; otherwise only image notes that have an image open in an
     * external viewer, which is granted read access to the URI.
     */
    @Override
    public void onSelect(Note note) {

        savedInstanceState.putInt(BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM, viewPager.getCurrentItem());

        if (session != null && session.isPromo() && !TextUtils.isEmpty(session.getLink())) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(session.getLink()));
            startActivity(i);
        } else {

            switch(note.getType()) {

                case IMAGE:

                    try {
                        ImageNote imageNote = (ImageNote)note;
                        if(imageNote.hasImage()) {
                            Uri uri = imageNote.getShareUri(getActivity());
                            CogiApplication.setInCogiWorkflowVisibilityOverride(true);
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, Media.getUriMIMEType(getActivity(), uri));
                            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }
                        else {
                            Log.w(LOG_TAG, "Image note, " + note.getId() + ", doesn't have an image.");
                        }
                    }
                    catch(ClassCastException cce) {
                        // A note typed IMAGE that is not an ImageNote is logged and ignored.
                        Log.w(LOG_TAG, "Note, " + note.getId() + ", isn't an ImageNote.");
                    }

                    break;

                default:

                    // Do nothing.
                    break;
            }
        }
    }

    /**
     * Contextual action bar for one long-pressed note. It offers delete and share through custom
     * action views whose own click listeners do the work.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        private final Note note;

        private ActionModeCallback(Note note) {
            this.note = note;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {

            mode.getMenuInflater().inflate(R.menu.contextual_actions_delete_share, menu);

            View deleteButton = MenuItemCompat.getActionView(menu.findItem(R.id.delete));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion asks for confirmation first; cancelling only ends the action mode.
                    ActionDialog dialog = ActionDialog.newInstance("", getString(R.string.delete_dialog_message),
                            ActionDialog.ActionType.DELETE);
                    dialog.setOnEventHandler(new ActionDialog.OnEventHandler() {
                        @Override
                        public void onCancelAction(ActionDialog dialog, String text) {
                            // Exit the action mode.
                            mode.finish();
                        }

                        @Override
                        public void onActionComplete(ActionDialog dialog, String text) {
                            // Delete the object.
                            FirebaseAnalyticsWrapper.sendTrackerWithoutLabel(getActivity(), FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE, FirebaseAnalyticsWrapper.AnalyticsAction.DELETE_IMAGE_NOTE);
                            // Deletes the note's data, then removes it from the adapter directly
                            // instead of waiting for a reload.
                            note.delete(getActivity());
                            picsAndVideoPagerAdapter.remove(note);
                            // Exit the action mode.
                            mode.finish();
                        }
                    });
                    dialog.show(getFragmentManager(), "deleteDialogTag");
                }
            });

            View shareButton = MenuItemCompat.getActionView(menu.findItem(R.id.share));

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ImageNote imageNote = (ImageNote)note;
                        if(imageNote.hasImage()) {
                            Intent sharingIntent = null;
                            ArrayList<Uri> shareUris = imageNote.getShareUris(getActivity());

                            FirebaseAnalyticsWrapper.sendTrackerWithoutLabel(getActivity(), FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE, FirebaseAnalyticsWrapper.AnalyticsAction.EXPORT_IMAGE_NOTE);

                            // Several URIs go out as one multi-stream send, and a single URI as a
                            // PNG image. With none, no intent is built and nothing is started.
                            if(shareUris.size() > 1) {

                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

                                sharingIntent.setType("multipart/*");
                                sharingIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, shareUris);
                            }
                            else if(shareUris.size() > 0) {
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

                                sharingIntent.setType("image/png");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, shareUris.get(0));
                            }

                            if(sharingIntent != null) {
                                sharingIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                startActivity(Intent.createChooser(sharingIntent, getActivity().getString(R.string.share_audio_note)));
                            }
                        }
                        else {
                            Log.w(LOG_TAG, "Image note, " + note.getId() + ", '" + note.getTitle() + "', doesn't have an image, so it can't be shared.");
                        }
                    }
                    catch(ClassCastException cce) {
                        Log.w(LOG_TAG, "Note, " + note.getId() + ", '" + note.getTitle() + "', is not an ImageNote, so it can't be shared.");
                    }
                }
            });

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is not changed after creation.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Clicks are handled by the action views' own listeners, so menu item clicks are not
            // handled here.
            return false;
        }
    }

    /**
     * Gives haptic feedback on the content view and opens the delete/share action mode for the
     * pressed note. The cast requires the host activity to be an AppCompatActivity.
     */
    @Override
    public void onLongPress(Note note) {

        getActivity().findViewById(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback(note));
    }

    /**
     * Asks the session for notes of IMAGE type only and treats them as image notes. When the
     * fragment is detached it returns an empty list, so that load shows no image notes.
     */
    private List<ImageNote> getNotes() {

        final Note.Type supportedTypes[] = new Note.Type[]{Note.Type.IMAGE};

        return getActivity() != null ? (List<ImageNote>) session.getNotes(getActivity(), supportedTypes) : new LinkedList<>();
    }

    public synchronized int getCountPicsAndVideo() {
        return countPicsAndVideo;
    }

    public synchronized boolean hasContactTagImages() {
        return hasContactTagImages;
    }

    /**
     * The listener is called from onPostExecute on the main thread after each successful load.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCogiServiceConnected() {
        // The flag is cleared before starting, so a later reconnection does not start a second
        // capture. The analytics event is sent even if starting the snapshot throws.
        if (OpenCameraOnProxyConnection) {

            try {
                OpenCameraOnProxyConnection = false;
                cogiServiceProxy.startImageSnapshot(session.getId(), false);
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Problem occurred starting an image snapshot.", e);
            }
            FirebaseAnalyticsWrapper.sendTrackerWithLabel(getActivity(), FirebaseAnalyticsWrapper.AnalyticsCategory.NOTE, FirebaseAnalyticsWrapper.AnalyticsAction.NEW_IMAGE_NOTE, "Review Capture");
        }
    }

    @Override
    public void onCogiServiceDisconnected() {

    }
}
