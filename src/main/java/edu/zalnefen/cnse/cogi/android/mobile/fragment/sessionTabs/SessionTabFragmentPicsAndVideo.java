/*
 * Shows a session's image and video notes, calls, and contact tags that have a contact as pages of
 * a ViewPager with a dot indicator, and lets the user open, delete or share image notes.
 * setSession registers a SessionObserver on the session. Each session change, and each setSession
 * call, rebuilds the adapter in updateContents and reports the counts to the listener. The page to
 * show after a rebuild is kept in a private Bundle. onSelect stores the current position, while
 * the photo buttons store the negated item count. The service proxy is bound in onResume and
 * unbound in onPause, and the observer is registered in onStart and removed in onStop.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.sessionTabs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.appcompat.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiApplication;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.PageIndicationManager;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.PicsAndVideoPagerAdapter;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.PicsAndVideoPagerAdapter.OnNoteSelectListener;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.ImageNote;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note;
import edu.zalnefen.cnse.cogi.android.mobile.data.Note.Type;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.ActionDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.ArrayList;
import java.util.List;

public class SessionTabFragmentPicsAndVideo extends Fragment implements
OnNoteSelectListener {
    /**
     * Number of pages kept alive on each side of the current one; passed to setOffscreenPageLimit.
     */
    public static final int OFF_SCREEN_PAGE_LIMIT = 2;

    public static final String LOG_TAG = "SessionTabFragmentPics";

    /**
     * Key in the private bundle for the page to restore. A negative value holds the negated item
     * count recorded by a photo button, not a position.
     */
    private static final String BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM = "previouslyViewedItem";

    /**
     * Number of image and video notes seen by the last updateContents, or -1 before the first run;
     * calls and contact tags are not counted.
     */
    private int countPicsAndVideo = -1;
    /**
     * True when the last updateContents added at least one contact tag that has a contact.
     */
    private boolean hasContactTagImages = false;

    private ViewPager viewPager;
    private PicsAndVideoPagerAdapter picsAndVideoPagerAdapter;
    private Session session;
    private CogiServiceProxy cogiServiceProxy;

    private SessionTabFragmentPicsAndVideoListener listener;
    /**
     * Handed to the Session.Observer superclass by SessionObserver's constructor.
     */
    private final Handler handler = new Handler();
    private final SessionObserver sessionObserver = new SessionObserver();
    /**
     * Carries the page position across rebuilds and is merged into the outgoing state in
     * onSaveInstanceState; a restored state is reused, otherwise a fresh bundle is used.
     */
    private Bundle savedInstanceState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
            Log.v(LOG_TAG, "onCreateView");
        }

        if (savedInstanceState != null) {
            this.savedInstanceState = savedInstanceState;

        } else {
            this.savedInstanceState = new Bundle();
        }

        View view = inflater.inflate(R.layout.fragment_session_tab_pics_and_video, 
                container, false);
        viewPager = (ViewPager) view.findViewById(R.id.picAndVideoPager);
        viewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
        // The fragment receives taps and long presses on notes through OnNoteSelectListener.
        picsAndVideoPagerAdapter = new PicsAndVideoPagerAdapter(getActivity());
        picsAndVideoPagerAdapter.setOnNoteSelectListener(this);
        // The two endcap listeners differ only in the flag passed to startImageSnapshot: false
        // here, true in the existing-photo listener below.
        OnClickListener addPhotoButtonOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "endcap onclick");
                }

                // Bundle up the currently viewed item so if we come back
                // from the activity that takes the snapshot, we update to the
                // new endcap.
                try {
                    // The count is stored negated so updateContents treats it as a count, not a
                    // position. The call below needs cogiServiceProxy, which exists only after
                    // onResume.
                    SessionTabFragmentPicsAndVideo.this.savedInstanceState.putInt(BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM, 
                            picsAndVideoPagerAdapter.getRealCount() * -1);
                    cogiServiceProxy.startImageSnapshot(session.getId(), false);

                } catch (RemoteException e) {
                    Log.w(LOG_TAG, "Problem occurred starting an image snapshot.",
                            e);
                }
            }
        };
        OnClickListener addExistingPhotoButtonOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "endcap onclick");
                }

                // Bundle up the currently viewed item so if we come back
                // from the activity that takes the snapshot, we update to the
                // new endcap.
                try {
                    SessionTabFragmentPicsAndVideo.this.savedInstanceState.putInt(BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM, 
                            picsAndVideoPagerAdapter.getRealCount() * -1);
                    cogiServiceProxy.startImageSnapshot(session.getId(), true);

                } catch (RemoteException e) {
                    Log.w(LOG_TAG, "Problem occurred starting an image snapshot.",
                            e);
                }

            }
        };
        picsAndVideoPagerAdapter.setTakePhotoListener(addPhotoButtonOnClickListener);
        picsAndVideoPagerAdapter.setAddExistingPhotoListener(addExistingPhotoButtonOnClickListener);
        viewPager.setAdapter(picsAndVideoPagerAdapter);

        // Connects the dot indicator to the pager using the selected and unselected drawables.
        PageIndicationManager pageIndicationManager = new PageIndicationManager();
        pageIndicationManager.setPageIndicatorViewGroup((ViewGroup) view.findViewById(R.id.picAndVideoPageIndicator));
        pageIndicationManager.setIndicatorDrawables(getResources().getDrawable(R.drawable.icon_page_indication_selected),
                getResources().getDrawable(R.drawable.icon_page_indication_unselected));
        pageIndicationManager.setPicsAndVideoViewPager(viewPager);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onStart()");
        }

        if (session != null) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "Registering session observer.");
            }
            // Pairs with the unregister in onStop.
            session.registerObserver(getActivity(), sessionObserver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onResume()");
        }

        // A new proxy is created on every resume and unbound in onPause, so the photo buttons can
        // use it only between those two calls.
        cogiServiceProxy = new CogiServiceProxy();
        cogiServiceProxy.bind(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onPause()");
        }

        cogiServiceProxy.unbind(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the private bundle, including the stored page position, into the saved state, so
        // onCreateView gets it back on recreation.
        outState.putAll(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onStop()");
        }

        if (session != null) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "Unregistering session observer onStop.");
            }
            session.unregisterObserver(getActivity(), sessionObserver);
        }
    }

    /**
     * Switching to a different non-null session moves the observer from the old session to the new
     * one. An equal or null argument keeps the current session. The contents are rebuilt in every
     * case, which needs the views from onCreateView and a session already set.
     */
    public synchronized void setSession(Session session) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "setSession({" + session
                    + "}), this.session: {" + this.session + "}");
        }

        if (session != null && !session.equals(this.session)) {
            if (this.session != null) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "Unregistering session observer setSession.");
                }
                this.session.unregisterObserver(getActivity(), sessionObserver);
            }

            this.session = session;

            if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                Log.v(LOG_TAG, "Registering session observer setSession.");
            }
            this.session.registerObserver(getActivity(), sessionObserver);
        }

        updateContents();
    }

    /**
     * Refills the adapter in a fixed order: image and video notes, then calls, then contact tags
     * that have a contact. It then positions the pager and reports the counts. It reads session
     * for calls and tags without a null check, so a session must be set.
     */
    private void updateContents() {
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
            Log.v(LOG_TAG, "updateContents");
        }

        // The pager is detached while the adapter is cleared and refilled, and reattached further
        // down.
        viewPager.setAdapter(null);
        List<Note> imageNoteList = getNotes();
        if (session != null) {
            picsAndVideoPagerAdapter.setIsPromoSession(session.isPromo());
        }
        picsAndVideoPagerAdapter.clear();
        countPicsAndVideo = imageNoteList.size();
        for (Note note : imageNoteList) {
            // getNotes asks only for IMAGE and VIDEO, so the default branch drops any other type
            // it returns.
            switch (note.getType()) {
            case IMAGE:
            case VIDEO:
                picsAndVideoPagerAdapter.add(note);
                break;

            default:
                break;
            }
        }

        List<Call> callsList = session.getCalls(getActivity());

        for (Call call : callsList) {
            picsAndVideoPagerAdapter.add(call);
        }

        List<ContactTag> contactTags = session.getContactTags(getActivity());
        hasContactTagImages = false;
        for (ContactTag tag : contactTags) {
            if (tag.getContact() != null) {
                hasContactTagImages = true;
                picsAndVideoPagerAdapter.add(tag);
            }
        }

        // The adapter is suspended while it is reattached and the pager is positioned, then
        // resumed and notified once the position is set.
        picsAndVideoPagerAdapter.suspend(true);
        viewPager.setAdapter(picsAndVideoPagerAdapter);

        // The adapter's suggested item is used only when nothing has been stored. Once onSelect or
        // a photo button stores a value, that value is used on every later rebuild.
        int countOffset = picsAndVideoPagerAdapter.getSuggestedInitialItem();
        int itemToView = savedInstanceState.getInt(BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM,
                countOffset);
        int itemCount = picsAndVideoPagerAdapter.getRealCount();
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG,
                    "updateContents(): itemToView: " + itemToView
                    + ", itemCount: " + itemCount);
        }
        // A negative value is a count saved by a photo button. For example, -5 with the count
        // still 5 selects countOffset + 5 - 1 = countOffset + 4. If the count has grown to 6, it
        // selects countOffset + 6 - 2, also countOffset + 4. A non-negative value is a pager
        // position stored by onSelect and is used as is.
        if (itemToView < 0) {
            itemToView = itemToView * -1;
            if (itemCount == itemToView) {
                viewPager.setCurrentItem(countOffset + itemCount - 1);
            } else {
                viewPager.setCurrentItem(countOffset + itemCount - 2);
            }
        } else {
            viewPager.setCurrentItem(itemToView);
        }
        picsAndVideoPagerAdapter.suspend(false);

        picsAndVideoPagerAdapter.notifyDataSetChanged();

        // The listener gets the image-and-video count and whether any contact tag was added.
        if (listener != null) {
            listener.onChangeCountPicsAndVideo(countPicsAndVideo, hasContactTagImages);
        }
    }

    @Override
    public void onSelect(Note note) {
        // Saves the current position so the rebuild after returning shows the same page.
        savedInstanceState.putInt(BUNDLE_KEY_PREVIOUSLY_VIEWED_ITEM,
                viewPager.getCurrentItem());

        // For promo sessions with a link, any note tap opens the link.
        if (session != null &&
                session.isPromo() &&
                !TextUtils.isEmpty(session.getLink())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(session.getLink()));
            startActivity(intent);

        } else {
            // Only IMAGE notes that have an image open a viewer, sent as image/png from the note's
            // URI; taps on other types do nothing.
            switch (note.getType()) {
            // Start the activity to view the note content.
            case IMAGE:
                try {
                    ImageNote imageNote = (ImageNote) note;
                    if (imageNote.hasImage()) {
                        CogiApplication.setInCogiWorkflowVisibilityOverride(true);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(imageNote.getUri()), "image/png");

                        FirebaseAnalyticsWrapper.sendTrackerWithScreen(getActivity(), "Image Note View");

                        startActivity(intent);

                    } else {
                        Log.w(LOG_TAG, "Image note, " + note.getId() +
                                ", doesn't have an image.");
                    }

                } catch (ClassCastException cce) {
                    // A note typed IMAGE that is not an ImageNote is logged and ignored.
                    Log.w(LOG_TAG, "Note, " + note.getId() +
                            ", isn't an ImageNote.");
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    public void onLongPress(Note note) {
        // Gives haptic feedback, then opens a contextual delete and share bar for this note; the
        // cast needs the host activity to be an AppCompatActivity.
        View view = getView();
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback(note));
    }

    /**
     * Builds the contextual bar for one note. Its buttons act through click listeners on their
     * action views rather than through onActionItemClicked.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final Note note;

        private ActionModeCallback(Note note) {
            this.note = note;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual_actions_delete_share, menu);

            MenuItem deleteMenuItem = menu.findItem(R.id.delete);
            deleteMenuItem.getActionView().setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Delete asks for confirmation first. Confirming deletes the note from
                            // storage, removes it from the adapter and closes the bar; cancelling
                            // only closes the bar.
                            ActionDialog deleteDialog = ActionDialog.newInstance("", 
                                    getString(R.string.delete_dialog_message), ActionDialog.ActionType.DELETE);
                            deleteDialog.setOnEventHandler(new ActionDialog.OnEventHandler() {

                                @Override
                                public void onCancelAction(ActionDialog dialog, String tag) {
                                    mode.finish();
                                }

                                @Override
                                public void onActionComplete(ActionDialog dialog, String tag) {
                                    note.delete(getActivity());
                                    picsAndVideoPagerAdapter.remove(note);
                                    mode.finish();
                                }
                            });
                            deleteDialog.show(getFragmentManager(), "deleteDialogTag");
                        }

                    });

            MenuItem shareMenuItem = menu.findItem(R.id.share);
            shareMenuItem.getActionView().setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                ImageNote imageNote = (ImageNote) note;
                                if (imageNote.hasImage()) {
                                    Intent intent = null;
                                    ArrayList<Uri> shareUris = imageNote.getShareUris(getActivity());
                                    if (shareUris.size() > 1) {
                                        intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                        intent.setType("multipart/*");
                                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);

                                    } else if (shareUris.size() > 0) {
                                        // Allows the user to share this image.
                                        intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("image/png");
                                        Uri uri = shareUris.get(0);
                                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    }

                                    if (intent != null) {
                                        // Clear the sharing activity from the task when it is reset.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        startActivity(Intent.createChooser(intent, 
                                                getActivity().getString(R.string.share_audio_note)));
                                    }

                                } else {
                                    Log.w(LOG_TAG, "Image note, " + note.getId() +
                                            ", '" + note.getTitle() + 
                                            "', doesn't have an image, so it can't be shared.");
                                }

                            } catch (ClassCastException cce) {
                                // Notes that are not ImageNote cannot be shared and are only
                                // logged.
                                Log.w(LOG_TAG, "Note, " + note.getId() +
                                        ", '" + note.getTitle() +
                                        "', is not an ImageNote, so it can't be shared.");
                            }
                        }

                    });

            // Returning true makes the bar appear.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False: the menu is not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Item clicks are handled by the action views' listeners set in onCreateActionMode, so
            // nothing is handled here.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {}

    }

    /**
     * Fetches only IMAGE and VIDEO notes and needs a non-null session.
     */
    private List<Note> getNotes() {
        Type imageNoteType[] = new Type[] { Type.IMAGE, Type.VIDEO };

        return (List<Note>) session.getNotes(getActivity(), imageNoteType);
    }

    /**
     * Returns -1 until updateContents has run once.
     */
    public synchronized int getCountPicsAndVideo() {
        return countPicsAndVideo;
    }

    public synchronized boolean hasContactTagImages() {
        return hasContactTagImages;
    }

    /**
     * The listener receives the counts after every updateContents; if it is null, no counts are
     * reported.
     */
    public void setListener(SessionTabFragmentPicsAndVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the pager whenever the observed session reports a change. It is registered in
     * onStart and setSession and removed in onStop and setSession.
     */
    public class SessionObserver extends Session.Observer {
        public SessionObserver() {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Session session) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "Session updated");
            }

            updateContents();
        }

    }
}
