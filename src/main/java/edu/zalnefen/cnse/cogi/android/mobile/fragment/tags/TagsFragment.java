/*
 * Shows contact and text tag pickers as two tabs of a FragmentTabHost and keeps one selection of
 * Contacts and Texts across both. The tab host creates the child fragments, so they are found
 * lazily by tab tag through the child fragment manager. When a child is first found, it is given
 * the current user, reset, and loaded with the cached selection. The cached lists are written by
 * setTexts and setContacts, and by the tab-change listener, which reads the selection from the tab
 * being left. getTexts and getContacts read live from a fragment only while its tab is shown and
 * otherwise return the cache.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.tags;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.Tag;
import edu.zalnefen.cnse.cogi.android.mobile.data.Text;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**A wrapper for {@link TextTagFragment} and {@link ContactTagFragment} which allows the user to select both Contacts
 * and Texts using the same screen real-estate.
 */
public class TagsFragment extends Fragment implements TagSelectionFragment.ParentFragment
{
	/**Tag used for this class when logging to LogCat. 
	 */
	public static final String LOG_TAG = "TagsFragment";
	
	/**
	 * These strings also serve as the child fragments' tags in the child fragment manager, which
	 * is how the update...Reference methods find the fragments again.
	 */
	private static final String TAG_TEXT_TAG_SPEC = "texttagsfrag";
	private static final String TAG_CONTACT_TAG_SPEC = "contactstagsfrag";
	
	/**
	 * Resolved lazily and null until the tab host has added the matching child fragment, so every
	 * use is null-checked.
	 */
	private TextTagFragment textTagFragment;
	private ContactTagFragment contactTagFragment;
	private FragmentTabHost tabHost;
	
	/**
	 * Cached selections: whatever setTexts or setContacts supplied, or what was read from a child
	 * fragment when its tab was left. They are pushed into a child fragment when its reference is
	 * first found, and stay null until first set.
	 */
	private List<Text> selectedTexts;
	private List<Contact> selectedContacts;
	
	/**
	 * Kept so that a child fragment found later gets the same user as the ones already known.
	 */
	private User user;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    // create ContextThemeWrapper from the original Activity Context 
	    // with the custom theme
	    Context activity = new ContextThemeWrapper(getActivity(), R.style.Theme_Cogi);
	    // clone the inflater using the ContextThemeWrapper
	    LayoutInflater customInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    View root = customInflater.inflate(R.layout.fragment_tags, container, false);
	    tabHost = (FragmentTabHost) root.findViewById(android.R.id.tabhost);
	    
	    // FragmentTabHost must be set up before addTab is called; child fragments go into the
	    // realtabcontent container under this fragment's child fragment manager rather than the
	    // activity's.
	    tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
	    TabWidget tabWidget = (TabWidget) root.findViewById(android.R.id.tabs);
	    tabWidget.setDividerDrawable(R.drawable.tab_divider);
	    

	    // Each tab needs its own indicator view, so the indicator layout is inflated once per tab.
	    View tabIndicator = customInflater.inflate(R.layout.tab_indicator, container, false);
		TextView textView = (TextView) tabIndicator.findViewById(R.id.tab_text);
		textView.setText(getResources().getString(R.string.contact_tags_tab_title));
	    // The contacts tab is added first, so index 0 passed to setCurrentTab selects contacts. No
	    // arguments bundle is given; user and selection reach a child only through setUser and
	    // setSelectedTags after lookup.
	    tabHost.addTab(tabHost.newTabSpec(TAG_CONTACT_TAG_SPEC).setIndicator(tabIndicator), ContactTagFragment.class, null);

	    tabIndicator = customInflater.inflate(R.layout.tab_indicator, container, false);
	    textView = (TextView) tabIndicator.findViewById(R.id.tab_text);
		textView.setText(getResources().getString(R.string.text_tags_tab_title));
	    tabHost.addTab(tabHost.newTabSpec(TAG_TEXT_TAG_SPEC).setIndicator(tabIndicator), TextTagFragment.class, null);
	    
	    tabHost.setCurrentTab(0);
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
	    { 
	    	// save selections when switching tabs //
	        public void onTabChanged(String tabId) 
	        { 
	        	// tabHost is nulled in onDestroyView, and this guard skips any snapshot for a
	        	// callback that arrives after that.
	        	if(tabHost != null)
	        	{ 
	        		// getCurrentTabTag already reports the tab being entered, so the fragment read
	        		// below is the one being left: arriving on texts snapshots the contacts, and
	        		// arriving on contacts snapshots the texts.
	        		String currentTabTag = tabHost.getCurrentTabTag();
			        updateTextTagFragmentReference();
			        updateContactTagFragmentReference();
			        if (TAG_TEXT_TAG_SPEC.equals(currentTabTag))
			        {
			        	if(contactTagFragment != null)
			        	{ 
				    		contactTagFragment.finishTextInput();
				        	selectedContacts = contactTagFragment.getSelectedTags();
			        	} 
			        } 
			        else if (TAG_CONTACT_TAG_SPEC.equals(currentTabTag))
			        {
			        	if(textTagFragment != null)
			        	{ 
				    		textTagFragment.finishTextInput();
				        	selectedTexts = textTagFragment.getSelectedTags();
			        	} 
			        }				
	        	} 
	        } 
        });
	    
	    return root;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "onResume()");
		
		// The child fragments may not have existed at the last lookup, so each resume retries it.
		updateContactTagFragmentReference();
		updateTextTagFragmentReference();
	}
	
	/**Sets the user for this fragment.
	 * @param user user to set.
	 */
	public void setUser(User user)
	{
		// A fragment not yet found receives this user later, when its reference is resolved.
		this.user = user;
		if(textTagFragment != null)
		{
			textTagFragment.setUser(user);
		}
		if(contactTagFragment != null)
		{
			contactTagFragment.setUser(user);
		}
	}
	
	/**Hides the soft keyboard. 
	 */
	public void hideKeyboard()
	{
		if(textTagFragment != null)
		{
			textTagFragment.finishTextInput();
		}
		if(contactTagFragment != null)
		{
			contactTagFragment.finishTextInput();
		}
	}
	
	/**Clears the selections and search texts for this fragment. 
	 */
	public synchronized void clear()
	{
		// Resolving first lets a newly found fragment be reset here as well.
		updateContactTagFragmentReference();
		updateTextTagFragmentReference();
		if(textTagFragment != null)
		{
			textTagFragment.reset();
		}
		if(contactTagFragment != null)
		{
			contactTagFragment.reset();
		}
		// The cached lists are emptied in place, so a list returned earlier by getTexts or
		// getContacts is emptied too.
		if(selectedTexts != null)
		{
			selectedTexts.clear();
		}
		if(selectedContacts != null)
		{
			selectedContacts.clear();
		}
	}
	
	/**Refreshes the view. 
	 */
	public void refresh()
	{
		updateContactTagFragmentReference();
		updateTextTagFragmentReference();
		if(textTagFragment != null)
		{
			textTagFragment.refresh();
		}
		else if(Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "refresh(), but no textTagFragment yet.");
		}
		
		if(contactTagFragment != null)
		{
			contactTagFragment.refresh();
		}
		else if(Log.isLoggable(LOG_TAG, Log.DEBUG))
		{
			Log.d(LOG_TAG, "refresh(), but no contactTagFragment yet.");
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// With tabHost null, getTexts and getContacts return only the cached lists and the tab
		// listener does nothing.
		tabHost = null;
	}

	/**Gets the selected {@link Text}s.
	 */
	public synchronized List<Text> getTexts()
	{
		if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "getTexts()");
		// Only the visible tab's fragment is read live; otherwise the cached list is returned,
		// which the tab listener filled when that tab was left. The result is null if nothing was
		// ever cached.
		if((tabHost != null) && (TAG_TEXT_TAG_SPEC.equals(tabHost.getCurrentTabTag())))
		{
			updateTextTagFragmentReference();
			if(textTagFragment != null)
			{
				selectedTexts = textTagFragment.getSelectedTags();
			}
		}
		return selectedTexts;
	}
	
	/**Stores the selected {@link TextTag}s for this search.
	 * @param newTextTags The selected tags.
	 */
	public synchronized void setTexts(List<TextTag> newTextTags)
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "setting selected text tags to:");
			for (Tag tag : newTextTags)
				Log.v(LOG_TAG, "  " + tag.getDisplayText());
		}
		
		if(selectedTexts == null)
		{
			selectedTexts = new LinkedList<Text>();
		}
		else
		{
			selectedTexts.clear();
		}
		
		// Tags are reduced to their Texts, dropping repeats by Text equality while keeping
		// first-seen order: tags for A, B, A give [A, B].
		HashSet<Text> addedTexts = new HashSet<Text>();
		for (TextTag tag : newTextTags)
		{
			Text newText = tag.getText();
			if(!addedTexts.contains(newText))
			{ 
				addedTexts.add(newText);
				selectedTexts.add(newText);
			} 
		}
		// Pushes the new list into the text fragment if it exists; otherwise the list is applied
		// when the fragment is first found.
		updateTexts();
	}
	
	/**Gets the selected {@link Contact}s.
	 */
	public synchronized List<Contact> getContacts()
	{
		if((tabHost != null) && (TAG_CONTACT_TAG_SPEC.equals(tabHost.getCurrentTabTag()))) 
		{ 
			if(contactTagFragment == null)
			{ 
				// Unlike updateContactTagFragmentReference, a fragment found here gets the cached
				// selection through updateContacts, but no user and no reset.
				contactTagFragment = (ContactTagFragment) getChildFragmentManager().findFragmentByTag(TAG_CONTACT_TAG_SPEC);
				updateContacts();
			} 
			
			if(contactTagFragment != null)
			{ 
				selectedContacts = contactTagFragment.getSelectedTags();
			} 
		} 
		return selectedContacts;
	
	}
	
	/**Stores the selected {@link ContactTag}s for this search.
	 * @param newContactTags The selected tags.
	 */
	public synchronized void setContacts(List<ContactTag> newContactTags)
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "setting selected contact tags to:");
			for (Tag tag : newContactTags)
				Log.v(LOG_TAG, "  " + tag.getDisplayText());
		}
		
		if(selectedContacts == null)
		{
			selectedContacts = new LinkedList<Contact>();
		}
		else
		{
			selectedContacts.clear();
		}
		
		HashSet<Contact> addedContacts = new HashSet<Contact>();
		for (ContactTag tag : newContactTags)
		{
			Contact newContact = tag.getContact();
			// Tags without a contact are skipped, and repeats are dropped in first-seen order, as
			// in setTexts.
			if ((newContact != null) && (!addedContacts.contains(newContact)))
				{ 
					addedContacts.add(newContact);
					selectedContacts.add(newContact);
				} 
		}
		updateContacts();
	}
	
	/*
	 * (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment.ParentFragment#onChildStart()
	 */
	@Override
	public void onChildStart()
	{
		if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "onChildAttach()");
		
		// Gives a child that has just started the chance to be resolved and set up.
		updateContactTagFragmentReference();
		updateTextTagFragmentReference();
	}
	
	private void updateContactTagFragmentReference()
	{
		if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "updateContactTagFragmentReference(), contactTagFragment is null: "+(contactTagFragment == null));
		// Lookup runs only while the field is null, so a found fragment is set up once. The user
		// is set first, then reset, then the cached selection is applied, so the reset does not
		// wipe the selection.
		if(contactTagFragment == null)
		{ 
			contactTagFragment = (ContactTagFragment) getChildFragmentManager().findFragmentByTag(TAG_CONTACT_TAG_SPEC);
			if(contactTagFragment == null)
			{
				if(Log.isLoggable(LOG_TAG, Log.DEBUG))
					Log.d(LOG_TAG, "updateContactTagFragmentReference is attempting to update contactTagFragment, but findFragmentByTag still returned null.");
			} 
			else
			{
				contactTagFragment.setUser(user);
				contactTagFragment.reset();
				updateContacts();
			}
		}
	}
	
	/**Stores the selected {@link Contact}s in the view.
	 */
	private synchronized void updateContacts()
	{
		if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "updateContacts()");
		
		// A null cache means nothing was ever selected here, so the fragment's own selection is
		// left untouched.
		if((contactTagFragment != null) && (selectedContacts != null))
		{
			if(Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "updateContacts(), will contactTagFragment.setSelectedTags");
			contactTagFragment.setSelectedTags(selectedContacts);
			
		}
	}
	
	private void updateTextTagFragmentReference()
	{
		if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "updateTextTagFragmentReference(), textTagFragment is null: "+(textTagFragment == null));
		if(textTagFragment == null)
		{ 
			textTagFragment = (TextTagFragment) getChildFragmentManager().findFragmentByTag(TAG_TEXT_TAG_SPEC);
			if(textTagFragment == null)
			{
				if(Log.isLoggable(LOG_TAG, Log.DEBUG))
					Log.d(LOG_TAG, "updateTextTagFragmentReference is attempting to update textTagFragment, but findFragmentByTag still returned null.");
			} 
			else
			{
				textTagFragment.setUser(user);
				textTagFragment.reset();
				updateTexts();
			}
		}
	}
	
	/**Stores the selected {@link Text}s in the view.
	 */
	private synchronized void updateTexts()
	{
		if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "updateTexts()");
		
		// When this call newly finds the fragment, the lookup itself calls updateTexts again. That
		// nested call sees the field set and applies the selection, and this call then applies it
		// once more.
		updateTextTagFragmentReference();
		if((textTagFragment != null) && (selectedTexts != null))
		{
			if(Log.isLoggable(LOG_TAG, Log.DEBUG))
				Log.d(LOG_TAG, "updateTexts(), will textTagFragment.setSelectedTags");
			textTagFragment.setSelectedTags(selectedTexts);
			
		}
	}
}
