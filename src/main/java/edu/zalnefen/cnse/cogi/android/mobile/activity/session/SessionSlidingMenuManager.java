/*
 * Attaches a two-sided sliding menu to a session activity, with the main menu on one side and a
 * tags panel on the other. It also keeps the session's stored text and contact tags in step with
 * that panel. The activity forwards onCreate, onStart and onStop: onCreate builds the menu and its
 * listeners, onStart finds the tags fragment and binds the service, and onStop unbinds and cancels
 * any load. Opening the tags panel refreshes it, closing it writes the panel's selection back to
 * the session in the background, and TagUpdater loads the stored tags into the panel.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.os.AsyncTask;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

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
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class SessionSlidingMenuManager {
	
	public static final String LOG_TAG = "SessionSlidingMenuMgr";
	
	/**
	 * Which panel the listeners believe is showing: onOpened sets it, onClose reads it, and
	 * onClosed resets it to STATE_CONTENT.
	 */
	private static final int STATE_CONTENT = 0;
	private static final int STATE_TAGS    = 1;
	private static final int STATE_MAIN    = 2;
	
	private final AppCompatActivity activity;
	private final CogiServiceProxy cogiService;
	
	private SlidingMenu slidingMenu;
	private TagsFragment tagsFragment;
	private Session session;
	
	/**
	 * The only tag load in flight; updateTags replaces it and onStop cancels it.
	 */
	private TagUpdater tagUpdater;
	
	private int state = STATE_CONTENT;
	
	SessionSlidingMenuManager(AppCompatActivity activity) {
		this.activity = activity;
		this.cogiService = new CogiServiceProxy();
	}
	
	////////////////////////////////////////////////////////////////////////
	///// Lifecycle //////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////
	
	public void onCreate(Session session) {
		// Must be set before updateTags runs, because TagUpdater skips loading while session is
		// null.
		this.session = session;
		
		slidingMenu = new SlidingMenu(activity);
		slidingMenu.setMode(2);
		slidingMenu.setTouchModeAbove(2);
		slidingMenu.setBehindOffsetRes(R.dimen.snapshot_tag_menu_behind_offset);
		slidingMenu.setShadowWidth(100);
		slidingMenu.setFadeEnabled(true);
		slidingMenu.setFadeDegree(0);
		slidingMenu.attachToActivity(activity, 0, true);
		// The tags layout is the secondary menu and the main menu layout is the primary one, so
		// isSecondaryMenuShowing below means the tags panel is open.
		slidingMenu.setSecondaryMenu(R.layout.frame_tags_session);
		slidingMenu.setMenu(R.layout.frame_main_menu);
		slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				if(slidingMenu.isSecondaryMenuShowing()) {
					state = STATE_TAGS;
					onOpenTags();
				} else if(slidingMenu.isMenuShowing()) {
					state = STATE_MAIN;
				} else {
					state = STATE_CONTENT;
				}
			}
		});
		slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				// state still names the panel that was open here, because only onClosed sets it
				// back to STATE_CONTENT. Closing the tags panel is what triggers saving its
				// selection.
				switch(state) {
					case STATE_CONTENT:
						Log.w(LOG_TAG, "onClose called, but in STATE_CONTENT");
						break;
					case STATE_TAGS:
						onCloseTags();
						break;
					case STATE_MAIN:
						break;
				}
			}
		});
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				state = STATE_CONTENT;
			}
		});
		
		// If onStart has not run yet, tagsFragment is still null and this load fetches nothing;
		// the call in onStart then performs the real load.
		updateTags();
	}
	
	public void onStart() {
		// Every later use of tagsFragment depends on this lookup. Until it runs, opening the tags
		// panel only logs a warning and TagUpdater loads nothing.
		tagsFragment = (TagsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tagsFragment);
		cogiService.bind(activity);
		
		updateTags();
	}
	
	public void onStop() {
		cogiService.unbind(activity);
		
		// A cancelled load can no longer push results into the fragment, because onPostExecute
		// checks isCancelled.
		if(tagUpdater != null) {
			tagUpdater.cancel(true);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	///// Menu Control /////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	void showTags() {
		if(slidingMenu != null) {
			slidingMenu.showSecondaryMenu(true);
		} else {
			Log.w(LOG_TAG, "SlidingMenu menu is null.  Cannot showTags.");
		}
	}
	
	void showMainMenu() {
		if(slidingMenu != null) {
			slidingMenu.showMenu(true);
		} else {
			Log.w(LOG_TAG, "SlidingMenu menu is null.  Cannot show main menu.");
		}
	}
	
	void closeMenus() {
		// Does nothing when the menu does not exist yet or when neither side is open.
		if(slidingMenu != null && (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing())) {
			slidingMenu.showContent();
		}
	}
	
	/**
	 * Returns true only when an open menu was closed, so the caller can skip its own back
	 * handling; false lets the default back behaviour run.
	 */
	public boolean onBackPressed() {
		boolean backPressHandled = false;
		
		if(slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
			slidingMenu.showContent();
			backPressHandled = true;
		}
		
		return backPressHandled;
	}
	
	void setSlidingEnabled(boolean enabled) {
		if(slidingMenu != null) {
			slidingMenu.setEnabled(enabled);
		} else {
			Log.d(LOG_TAG, "SlidingMenu is null.  Cannot set sliding is enabled, but will be set later.");
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	///// OnOpened & OnClose //////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	private void onOpenTags() {
		FirebaseAnalyticsWrapper.sendTrackerWithScreen(activity, "Session Tags");
		
		// If getCurrentUser throws, refresh is skipped as well, and the panel keeps its previous
		// user and contents.
		if(tagsFragment != null) {
			try {
				tagsFragment.setUser(cogiService.getCurrentUser());
                tagsFragment.refresh();
			} catch(RemoteException e) {
				Log.w(LOG_TAG, "Failed to get the current user", e);
			}
		} else {
			Log.w(LOG_TAG, "SlidingMenuManager.onCreateActionMode called, bu there is no tagsFragment");
		}
	}
	
	private void onCloseTags() {
		if(tagsFragment != null) {
			tagsFragment.hideKeyboard();
		}
		
		// The diff runs off the main thread. The panel's texts and contacts are captured on the
		// main thread as the execute arguments: index 0 holds the texts and index 1 the contacts.
		new AsyncTask<List<? extends Parcelable>, Void, Void>() {
			@Override
			protected Void doInBackground(List<? extends Parcelable>... tagLists) {
				if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Checking whether to add or remove any tags");
				}
				
				// Sets drop duplicate selections, and membership tests use the equals and hashCode
				// of Text and Contact.
				Set<Text> uiTexts = new HashSet<>();
				uiTexts.addAll((List<Text>) tagLists[0]);
				
				Set<Contact> uiContacts = new HashSet<>();
				uiContacts.addAll((List<Contact>) tagLists[1]);
				
				List<TextTag> currentTextTags = session.getTextTags(activity);
				List<ContactTag> currentContactTags = session.getContactTags(activity);
				
				// Contact tags whose contact is missing cannot match anything in the panel, so
				// they are collected for deletion whatever the selection is.
				List<ContactTag> tagForNoContacts = new LinkedList<>();
				Set<Text> currentTexts = new HashSet<>();
				for(TextTag currentTextTag : currentTextTags) {
					currentTexts.add(currentTextTag.getText());
				}
				Set<Contact> currentContacts = new HashSet<>();
				for(ContactTag currentContactTag : currentContactTags) {
					if(currentContactTag.getContact() != null) {
						currentContacts.add(currentContactTag.getContact());
					} else {
						if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
							Log.d(LOG_TAG, "Tag for contact no longer has associated contact, it will be deleted.");
						}
						tagForNoContacts.add(currentContactTag);
					}
				}
				
				int sessionId = session.getId();
				// One timestamp is shared by every tag added in this pass.
				long time = System.currentTimeMillis();
				
				// Example: panel texts {A, B} and stored tags for texts {B, C} add one tag for A
				// here, and below delete every stored tag whose text is C; B is left untouched.
				List<TextTag> addTextTags = new LinkedList<>();
				for(Text uiText : uiTexts) {
					if(!currentTexts.contains(uiText)) {
						if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
							Log.d(LOG_TAG, "Will add tag for " + uiText.getText());
						}
						TextTag textTag = new TextTag(sessionId, uiText);
						textTag.setTime(time);
						addTextTags.add(textTag);
					}
				}
				TextTag.insertBatch(activity, addTextTags);
				
				List<ContactTag> addContactTags = new LinkedList<>();
				for(Contact uiContact : uiContacts) {
					if(!currentContacts.contains(uiContact)) {
						if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
							Log.d(LOG_TAG, "Will add tag for " + uiContact.getFullDisplayName(activity));
						}
						ContactTag contactTag = new ContactTag(sessionId, uiContact);
						contactTag.setTime(time);
						addContactTags.add(contactTag);
					}
				}
				ContactTag.insertBatch(activity, addContactTags);
				
				List<TextTag> deleteTextTags = new LinkedList<>();
				// A text can have several stored tags, so each removed text scans all current tags
				// and deletes every match.
				for(Text currentText : currentTexts) {
					if(!uiTexts.contains(currentText)) {
						if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
							Log.d(LOG_TAG, "Will remove all tags for Text, " + currentText.getText());
						}
						for(TextTag currentTextTag : currentTextTags) {
							if(currentText.equals(currentTextTag.getText())) {
								if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
									Log.d(LOG_TAG, "  will remove Text Tag, " + currentTextTag.getDisplayText() + " at " + new Date(currentTextTag.getTime()));
								}
								deleteTextTags.add(currentTextTag);
							}
						}
					}
				}
				session.deleteTags(activity, deleteTextTags);
				
				// Tags whose contact is gone are deleted along with the removed contact tags
				List<ContactTag> deleteContactTags = new LinkedList<>(tagForNoContacts);
				for(Contact currentContact : currentContacts) {
					if(!uiContacts.contains(currentContact)) {
						if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
							Log.d(LOG_TAG, "Will remove all tags for Contact, " + currentContact.getFullDisplayName(activity));
						}
						for(ContactTag currentContactTag : currentContactTags) {
							if(currentContact.equals(currentContactTag.getContact())) {
								if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
									Log.d(LOG_TAG, "  will remove Contact Tag, " + currentContactTag.getDisplayText() + ", at " + new Date(currentContactTag.getTime()));
								}
								deleteContactTags.add(currentContactTag);
							}
						}
					}
				}
				session.deleteTags(activity, deleteContactTags);
				
				return null;
			}
		}.execute(tagsFragment.getTexts(), tagsFragment.getContacts());
	}
	
	////////////////////////////////////////////////////////////////////////
	///// Update Tags //////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	
	synchronized void updateTags() {
		// Cancelling the previous loader means only the newest load can update the fragment; an
		// older one that finishes later is ignored in onPostExecute.
		if(tagUpdater != null) {
			tagUpdater.cancel(true);
		}
		
		tagUpdater = new TagUpdater();
		tagUpdater.execute();
	}
	
	/**
	 * Reads both tag lists off the main thread, then hands them to the tags fragment on the main
	 * thread.
	 */
	private class TagUpdater extends AsyncTask<Void, Void, Void> {
		
		private List<ContactTag> contactTags;
		private List<TextTag> textTags;
		
		@Override
		protected Void doInBackground(Void... voids) {
			// Both lists stay null when session or tagsFragment is missing, which onPostExecute
			// treats as nothing to show.
			if(!isCancelled() && session != null && tagsFragment != null) {
				contactTags = session.getContactTags(activity);
				textTags = session.getTextTags(activity);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			if(!isCancelled() && contactTags != null && textTags != null) {
				tagsFragment.setContacts(contactTags);
				tagsFragment.setTexts(textTags);
			}
		}
	}
	
}
