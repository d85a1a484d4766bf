/*
 * Runs the snapshot screen's two-sided sliding menu: the main menu on the left and a tags panel,
 * backed by a TagsFragment, on the right. onCreate builds the menu and registers listeners that
 * record the visible panel in the state field. When the tags panel closes, the fragment's selected
 * texts and contacts go to TagUpdaterTask, which compares them with the session's stored tags in
 * the background, inserts and deletes tags, and reports the changes to the activity. updateTags
 * loads a session's stored tags into the fragment through TagFetcherTask, and onPause cancels that
 * load. onCreate must run first, because onBackPressed and setMode use slidingMenu without a null
 * check.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.cogi.mobile.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.Text;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextTag;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagsFragment;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Manager for the Sliding Menus
 */
class SlidingMenuManager {

    /**
     * Supplies the fragment manager, cogiService, currentSession and the onTagsChanged callback
     * that this class depends on.
     */
    private SnapshotActivity snapshotActivity;
    private SlidingMenu slidingMenu;
    /**
     * Looked up in onCreate and again in onStart, and may be null; every use checks it except
     * TagFetcherTask.onPostExecute.
     */
    private TagsFragment tagsFragment;

    /**
     * When false, setMode limits the menu to LEFT so the tags panel cannot be opened; a value set
     * before onCreate is applied by the setMode call there.
     */
    private boolean slidingEnabled = true;

    /**
     * At most one fetch is tracked; updateTags cancels the previous one before starting another,
     * and onPause cancels it.
     */
    private TagFetcherTask tagFetcherTask = null;

    private static final int STATE_CONTENT = 0;
    private static final int STATE_TAGS = 1;
    private static final int STATE_MAIN = 2;

    /**
     * Written by the opened and closed listeners and read by the close listener, which needs it to
     * know whether the closing panel was the tags panel.
     */
    private int state = STATE_CONTENT;

    public SlidingMenuManager(SnapshotActivity snapshotActivity) {
        this.snapshotActivity = snapshotActivity;
    }

    /**
     * Must be called before any method that touches slidingMenu; it also takes the first reference
     * to the tags fragment.
     */
    public void onCreate() {
        tagsFragment = (TagsFragment) this.snapshotActivity.getSupportFragmentManager().findFragmentById(R.id.tagsFragment);

        slidingMenu = new SlidingMenu(this.snapshotActivity);
        slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        slidingMenu.setTouchModeAbove(1);

        slidingMenu.setBehindOffsetRes(R.dimen.snapshot_tag_menu_behind_offset);
        slidingMenu.setShadowWidth(100);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.setFadeDegree(0.0f);
        slidingMenu.attachToActivity(this.snapshotActivity, 0, true);

        // The secondary (right) menu shows frame_tags and the primary (left) menu shows
        // frame_main_menu; setMode then replaces the LEFT_RIGHT set above if sliding was disabled
        // before this call.
        slidingMenu.setSecondaryMenu(R.layout.frame_tags);
        slidingMenu.setMenu(R.layout.frame_main_menu);
        setMode();

        // Re-enables sliding on the library view and derives state from the visible panel; opening
        // the tags panel also refreshes the fragment's user and contents.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                slidingMenu.setSlidingEnabled(true);
                if (slidingMenu.isSecondaryMenuShowing()) {
                    state = STATE_TAGS;
                    onOpenTags();
                } else if (slidingMenu.isMenuShowing()) {
                    state = STATE_MAIN;
                } else {
                    state = STATE_CONTENT;
                }
            }
        });
        // Fires as a close starts, while state still names the panel that was open, so only
        // closing the tags panel saves the selection through onCloseTags.
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                switch (state) {
                    case STATE_CONTENT:
                        Log.w("SnapshotActivity", "onClose called, but in STATE_CONTENT");
                        break;
                    case STATE_TAGS:
                        onCloseTags();
                        break;
                    case STATE_MAIN:
                        break;
                }
            }
        });
        // Resets state and reapplies the mode, so a change to slidingEnabled made while a panel
        // was open takes effect once it is shut.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                state = STATE_CONTENT;
                setMode(); // update the sliding mode
            }
        });
    }

    /**
     * Looks the fragment up again so later calls use whatever fragment is registered under
     * R.id.tagsFragment at start.
     */
    public void onStart() {
        tagsFragment = (TagsFragment) this.snapshotActivity.getSupportFragmentManager().findFragmentById(R.id.tagsFragment);
    }

    /**
     * Cancels with interruption and drops the reference; a cancelled fetch does not write into the
     * fragment.
     */
    public void onPause() {
        if (tagFetcherTask != null) {
            tagFetcherTask.cancel(true);
            tagFetcherTask = null;
        }
    }

    /**
     * Returns true only when an open panel was closed, leaving the caller to handle back itself
     * otherwise.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
            slidingMenu.showContent();
            handled = true;
        }
        return handled;
    }

    public void showTags() {
        if (this.slidingMenu != null) {
            this.slidingMenu.showSecondaryMenu(true);
        } else {
            Log.w("SnapshotActivity", "SlidingMenu menu is null.  Cannot showTags.");
        }
    }

    public void showMainMenu() {
        if (this.slidingMenu != null) {
            this.slidingMenu.showMenu(true);
            // The analytics screen event is sent only when the menu exists and the show call was
            // made.
            FirebaseAnalyticsWrapper.sendTrackerWithScreen(this.snapshotActivity, "Main Menu");
        } else {
            Log.w("SnapshotActivity", "SlidingMenu menu is null.  Cannot show main menu.");
        }
    }

    public void closeMenus() {
        // close if open
        if (this.slidingMenu != null) {
            if (this.slidingMenu.isMenuShowing() || this.slidingMenu.isSecondaryMenuShowing()) {
                this.slidingMenu.showContent();
            }
        }

    }

    /**
     * Sets the fragment's user, then either loads the session's tags or clears the fragment when
     * session is null; a RemoteException from getCurrentUser skips both and leaves the fragment as
     * it was.
     */
    public void updateTags(Session session) {
        if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) Log.d("SnapshotActivity", "updateTags(" +
                session + ")");
        if (tagsFragment != null) {
            // also set the user
            try {
                tagsFragment.setUser(this.snapshotActivity.cogiService.getCurrentUser());
                if (session != null) {
                    // Cancelling the older fetch keeps its results for an earlier session from
                    // replacing the newer one in the fragment.
                    if (tagFetcherTask != null) {
                        tagFetcherTask.cancel(true);
                    }
                    tagFetcherTask = new TagFetcherTask(session);
                    tagFetcherTask.execute();
                } else {
                    this.tagsFragment.clear();
                }
            } catch (RemoteException ex) {
                Log.w("SnapshotActivity", "Failed to get the current user", ex);
            }
        } else {
            Log.w("SnapshotActivity", "SlidingMenuManager.clearTags called, bu there is no tagsFragment");
        }
    }

    /**
     * Any open panel is closed before the mode changes; if it was the tags panel, the close
     * listener saves its selection first, and onClosed later reapplies the mode again.
     */
    public void setSlidingEnabled(boolean slidingEnabled) {
        this.slidingEnabled = slidingEnabled;
        if (this.slidingMenu != null) {
            if (this.slidingMenu.isMenuShowing() || this.slidingMenu.isSecondaryMenuShowing()) {
                this.slidingMenu.showContent();
            }
            setMode();
        } else {
            Log.d("SnapshotActivity", "SlidingMenu is null.  Cannot set sliding is enabled, but will be set later.");
        }
    }

    /**
     * LEFT_RIGHT allows both panels and LEFT only the main menu; slidingMenu must already exist.
     */
    private void setMode() {
        if (slidingEnabled) {
            slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        } else {
            slidingMenu.setMode(SlidingMenu.LEFT);
        }
    }

    /**
     * Called from the opened listener each time the tags panel opens, so the fragment is refreshed
     * on every open and not only once.
     */
    private void onOpenTags() {
        if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) Log.d("SnapshotActivity", "onOpenTags");
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this.snapshotActivity, "Capture Tags");
        if (tagsFragment != null) {
            // also set the user
            try {
                tagsFragment.setUser(this.snapshotActivity.cogiService.getCurrentUser());
                this.tagsFragment.refresh();
            } catch (RemoteException ex) {
                Log.w("SnapshotActivity", "Failed to get the current user", ex);
            }
        } else {
            Log.w("SnapshotActivity", "SlidingMenuManager.onOpenTags called, bu there is no " +
                    "tagsFragment");
        }
    }

    /**
     * Collects the fragment's selections into sets, makes sure there is a session, and starts
     * TagUpdaterTask; with a null fragment nothing is saved.
     */
    private void onCloseTags() {
        if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) Log.d("SnapshotActivity", "onCloseTags");
        if (this.tagsFragment != null) {
            this.tagsFragment.hideKeyboard();
            final List<Text> texts = this.tagsFragment.getTexts();
            final List<Contact> contacts = this.tagsFragment.getContacts();
            Session session = this.snapshotActivity.currentSession;

            // The sets remove duplicates, but totalCount adds the raw list sizes, so it only
            // serves as an "anything selected" test; texts [a, a] with null contacts give
            // totalCount 2 and finalTexts {a}.
            HashSet<Text> finalTexts = new HashSet<>();
            HashSet<Contact> finalContacts = new HashSet<>();
            int totalCount = 0;
            if (texts != null) {
                totalCount += texts.size();
                finalTexts.addAll(texts);
            }
            if (contacts != null) {
                totalCount += contacts.size();
                finalContacts.addAll(contacts);
            }
            // A session is started only when something is selected; the session used afterwards is
            // the service's current one, fetched again, not the value startNewSession returned.
            if (session == null && totalCount > 0) {
                Log.w("SnapshotActivity", "Starting a new session since there are tags to be added" +
                        "/removed.  This probably shouldn't ever be called as tags shouldn't be " +
                        "editable outside a session");
                try {
                    Session newSession = this.snapshotActivity.cogiService.startNewSession();
                    if (newSession != null) {
                        session = this.snapshotActivity.cogiService.getCurrentSession();
                    }
                } catch (RemoteException ex) {
                    Log.w("SnapshotActivity", "failed to start new session", ex);
                }
            }
            // The argument order (texts, contacts, session) and the HashSet types must match the
            // casts in TagUpdaterTask.doInBackground.
            if (session != null) {
                if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) Log.d("SnapshotActivity", "Starting task to update tags.");
                // update the tags
                new TagUpdaterTask()
                        .execute(finalTexts, finalContacts, session);
            } else {
                Log.w("SnapshotActivity", "Null session onCloseTags even after trying to start " +
                        "a new session");
            }
        } else {
            Log.w("SnapshotActivity", "tagsFragment is null onCloseTags");
        }
    }

    /**
     * Produces a two-element array: display texts of added tags at index 0 and of removed tags at
     * index 1; the session field is set in the background and read in onPostExecute.
     */
    private class TagUpdaterTask extends AsyncTask<Object, Void, List<String>[]> {
        private Session session;

        @Override
        protected List<String>[] doInBackground(Object... params) {
            List<String> addedTags = new LinkedList<>();
            List<String> removedTags = new LinkedList<>();
            // A raw array is used because Java does not allow creating an array of a generic type
            // such as List<String>.
            List<String>[] addRemoveLists = new List[] {addedTags, removedTags};

            HashSet<Text> selectedTexts = (HashSet<Text>) params[0];
            HashSet<Contact> selectedContacts = (HashSet<Contact>) params[1];
            session = (Session) params[2];

            if (session != null) {
                if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) Log.d("SnapshotActivity", "Checking whether to add or remove any tags");
                // figure out any that need to be added
                List<TextTag> currentTextTags = session.getTextTags(snapshotActivity);
                List<ContactTag> currentContactTags = session.getContactTags(snapshotActivity);
                // contact tags to delete: orphans now, deselected contacts later
                List orphanContactTags = new LinkedList<>();
                // Sets of what is already tagged let the add and remove passes test membership
                // directly instead of scanning the tag lists.
                HashSet<Text> alreadyTaggedTexts = new HashSet<>();
                for (TextTag textTag : currentTextTags) {
                    alreadyTaggedTexts.add(textTag.getText());
                }
                HashSet<Contact> alreadyTaggedContacts = new HashSet<>();
                for (ContactTag contactTag : currentContactTags) {
                    if (contactTag.getContact() != null) {
                        alreadyTaggedContacts.add(contactTag.getContact());
                    } else {
                        if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) {
                            Log.d("SnapshotActivity", "Tag for contact no longer has associated contact, it will be deleted.");
                        }
                        orphanContactTags.add(contactTag);
                    }
                }
                int sessionId = session.getId();

                // Every tag created in this run gets the same timestamp.
                long time = System.currentTimeMillis();

                List<TextTag> textTagsToSave = new LinkedList<>();
                // Only selected texts without an existing tag are added; selected {A, B} against
                // tagged {B, C} inserts a tag for A only, and the removal pass below handles C.
                for (Text text : selectedTexts) {
                    // check if it is already there
                    if (!alreadyTaggedTexts.contains(text)) {
                        if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) {
                            Log.d("SnapshotActivity", "Will add tag for " + text.getText());
                        }
                        TextTag tag = new TextTag(sessionId, text);
                        tag.setTime(time);
                        textTagsToSave.add(tag);
                        addedTags.add(tag.getDisplayText());
                    }
                }
                // Called even when the list is empty; the analytics event is sent only when at
                // least one tag was built.
                TextTag.insertBatch(snapshotActivity, textTagsToSave);
                int textTagCount = textTagsToSave.size();
                if (textTagCount > 0) {
                    FirebaseAnalyticsWrapper.sendTrackerWithAmount(snapshotActivity,
                            FirebaseAnalyticsWrapper.AnalyticsCategory.SESSION,
                            FirebaseAnalyticsWrapper.AnalyticsAction.CREATE_TEXT_TAGS,
                            textTagCount);
                }
                List<ContactTag> contactTagsToSave = new LinkedList<>();
                for (Contact contact : selectedContacts) {
                    if (!alreadyTaggedContacts.contains(contact)) {
                        if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) {
                            Log.d("SnapshotActivity", "Will add tag for " + contact.getFullDisplayName(snapshotActivity));
                        }
                        ContactTag contactTag = new ContactTag(sessionId, contact);
                        contactTag.setTime(time);
                        contactTagsToSave.add(contactTag);
                        addedTags.add(contactTag.getDisplayText());
                    }
                }
                ContactTag.insertBatch(snapshotActivity, contactTagsToSave);
                int contactTagCount = contactTagsToSave.size();
                if (contactTagCount > 0) {
                    FirebaseAnalyticsWrapper.sendTrackerWithAmount(snapshotActivity,
                            FirebaseAnalyticsWrapper.AnalyticsCategory.SESSION,
                            FirebaseAnalyticsWrapper.AnalyticsAction.CREATE_CONTACT_TAGS,
                            contactTagCount);
                }

                // figure out any that need to be removed (all tags are parsed through here)
                List tagsToRemove = new LinkedList<>();
                // A text that is tagged but no longer selected has every stored tag with that text
                // removed, not just one.
                for (Text text : alreadyTaggedTexts) {
                    if (!selectedTexts.contains(text)) {
                        if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) Log.d("SnapshotActivity", "Will remove all tags for Text, " + text.getText());
                        // because it was removed from the selected list, we need to get all the
                        // matching tags to remove it
                        for (TextTag currentTextTag : currentTextTags) {
                            if (text.equals(currentTextTag.getText())) {
                                if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) Log.d("SnapshotActivity", "  will remove Text Tag, " + currentTextTag.getDisplayText() + " at " + new Date(currentTextTag.getTime()));
                                tagsToRemove.add(currentTextTag);
                                removedTags.add(currentTextTag.getDisplayText());
                            }
                        }
                    }
                }
                // Analytics uses the count that deleteTags returns, not the size of tagsToRemove.
                int textTagDeleteCount = session.deleteTags(snapshotActivity, tagsToRemove);
                if (textTagDeleteCount > 0) {
                    FirebaseAnalyticsWrapper.sendTrackerWithAmount(snapshotActivity,
                            FirebaseAnalyticsWrapper.AnalyticsCategory.SESSION,
                            FirebaseAnalyticsWrapper.AnalyticsAction.DELETE_TEXT_TAGS,
                            textTagDeleteCount);
                }
                // Same removal rule for contacts, but matches go into orphanContactTags, so
                // orphans and deselected contacts share one delete call.
                for (Contact contact : alreadyTaggedContacts) {
                    if (!selectedContacts.contains(contact)) {
                        if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) Log.d("SnapshotActivity", "Will remove all tags for Contact, " + contact.getFullDisplayName(snapshotActivity));
                        // because it was removed from the selected list, we need to get all the
                        // matching tags to remove it
                        for (ContactTag currentContactTag : currentContactTags) {
                            if (contact.equals(currentContactTag.getContact())) {
                                if (Log.isLoggable("SnapshotActivity", Log.DEBUG)) Log.d("SnapshotActivity", "  will remove Contact Tag, " + currentContactTag.getDisplayText() + ", at " + new Date(currentContactTag.getTime()));
                                orphanContactTags.add(currentContactTag);
                                removedTags.add(currentContactTag.getDisplayText());
                            }
                        }
                    }
                }
                // The reported delete count covers orphaned tags as well as deselected contacts.
                int contactTagDeleteCount = session.deleteTags(snapshotActivity, orphanContactTags);
                if (contactTagDeleteCount > 0) {
                    FirebaseAnalyticsWrapper.sendTrackerWithAmount(snapshotActivity,
                            FirebaseAnalyticsWrapper.AnalyticsCategory.SESSION,
                            FirebaseAnalyticsWrapper.AnalyticsAction.DELETE_CONTACT_TAGS,
                            contactTagDeleteCount);
                }

                // refresh the session
                session.refresh(snapshotActivity);
            } else {
                Log.w("SnapshotActivity", "Null current session when updating tags - tags will" +
                        " not be updated");
            }

            // Returned even when the session was null, then with both lists empty.
            return addRemoveLists;
        }

        @Override
        protected void onPostExecute(List<String>[] addedRemovedTags) {

            // No callback is made when the task was cancelled or ran without a session.
            if(!isCancelled() && session != null) {
                snapshotActivity.onTagsChanged(addedRemovedTags[0], addedRemovedTags[1], session);
            }
        }
    }

    /**
     * Reads both tag lists of one session in the background and then replaces the fragment's
     * contents on the UI thread.
     */
    private class TagFetcherTask extends AsyncTask<Void, Void, Void> {
        private final Session session;

        //  Output variables
        private List<ContactTag> contactTags;
        private List<TextTag> textTags;

        public TagFetcherTask(Session session) {
            this.session = session;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A task cancelled before it started leaves both lists null, so nothing is read from
            // the session.
            if (!isCancelled()) {
                contactTags = session.getContactTags(snapshotActivity);
                textTags = session.getTextTags(snapshotActivity);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // tagsFragment is not null-checked here; it is the same field updateTags checked
            // before starting the task.
            if (!isCancelled()) {
                //  Clear the list
                tagsFragment.clear();

                //  If contact tags were found, add them to the list
                if (contactTags != null) {
                    // The list is cleared first, so a previous session's tags never remain beside
                    // the new ones; each list is set only when it is not null.
                    tagsFragment.setContacts(contactTags);
                }

                //  If text tags were found, add them to the list
                if (textTags != null) {
                    tagsFragment.setTexts(textTags);
                }

            }
        }
    }



}
