/*
 * Specializes the generic tag picker for Text tags: list items wrap a Text, rows show its text in
 * a selected or muted style, and recent and searched texts come from the User. processHint handles
 * typed input by splitting it on spaces, capitalizing each word and joining the words without
 * spaces. search uses that joined form both as a new, preselected hint item and to preselect a
 * case-insensitive exact match among the user's texts. updateHint uses the same form to complete
 * the typed hint to a tag's full text.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.tags;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Text;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**Fragment for selecting {@link Text}s.<br/>
 * <br/>
 * Extends {@link TagSelectionFragment} for the most part - just sets up the specifics for {@link Text}s.
 */
public class TextTagFragment extends TagSelectionFragment<Text, TextTagFragment.TextTagListItem>
{
	/**A selectable list item, representing a {@link Text}.
	 */
	public static class TextTagListItem extends TagListItem
	{
		/**
		 * The wrapped Text is what getTaggable hands back to the base class and what getView
		 * displays.
		 */
		private final Text tagText;
		
		/**Constructs a {@link TagListItem} for the given {@link Text}.
		 * @param ts {@link Text} to select.
		 */
		public TextTagListItem(Text ts)
		{
			this.tagText = ts;
		}
		
		/**Two {@link TextTagListItem}s are functionally equal if their {@link Text}s have the same text, ignoring
		 * case. Otherwise, or if the parameter is not an instance of {@link TextTagListItem}, they are not
		 * functionally equivalent.
		 * 
		 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment.TagListItem#isSameContent(edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment.TagListItem)
		 */
		@Override
		public boolean isSameContent(TagListItem other)
		{
			// Both texts are lowercased before comparing, so "NewYork" and "newyork" count as the
			// same content; an item of another TagListItem subtype fails the cast and yields
			// false.
			try
			{
				TextTagListItem otherTag = (TextTagListItem) other; 
				return otherTag.tagText.getText().toLowerCase().equals(tagText.getText().toLowerCase());
			}
			catch(ClassCastException e)
			{
				return false;
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment.TagListItem#clone()
		 */
		@Override
		public TextTagListItem clone()
		{
			// Wraps the same Text instance in a new item, then copy(this) carries over the
			// base-class state.
			TextTagListItem clone = new TextTagListItem(tagText);
			clone.copy(this);
			return clone;
		}
	}
	

	/*
	 * (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment#getTaggable(edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment.TagListItem)
	 */
	@Override
	protected Text getTaggable(TextTagListItem item)
	{
		return item.tagText;
	}

	/*
	 * (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment#getView(int, edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment.TagListItem, android.view.View, android.view.ViewGroup)
	 */
	@Override
	protected View getView(int position, TextTagListItem item, View convertView, ViewGroup parent)
	{
		View view;
		ViewInfo viewHolder;
		Context context;
		
		context = getActivity();
		
		// View-holder reuse: a new row is inflated and its two TextViews are stored in the view's
		// tag, while a recycled row gets them back from the tag without another lookup.
		if (convertView == null)
		{
			// new view //
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			/* Inflate view */
			view = inflater.inflate(R.layout.tag_text_item, parent, false);
			
			/* Initialize holder */
			viewHolder = new ViewInfo();
			viewHolder.tagTextView = (TextView) view.findViewById(R.id.tag_text);
			viewHolder.tagSymbol = (TextView) view.findViewById(R.id.tag_symbol);
			view.setTag(viewHolder);
		}
		else
		{	
			view = convertView;
			viewHolder = (ViewInfo) view.getTag();
		}
		
		/* Set view data */
		if (item != null)
		{	
			Resources res = context.getResources();
			viewHolder.tagTextView.setText(item.tagText.getText());

			// Selected rows get the selected background and dark text on both label and symbol;
			// unselected rows get the plain background and muted colours.
			if (item.isSelected)
			{
				final Drawable background = res.getDrawable(R.drawable.background_tag_item_selected);

				// View.setBackground exists only from API 16, so older devices use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < 16)
					view.setBackgroundDrawable(background); // deprecated in Build.VERSION_CODES.JELLY_BEAN
				else
					view.setBackground(background);
				
				viewHolder.tagTextView.setTextColor(res.getColor(R.color.text_dark));
				viewHolder.tagSymbol.setTextColor(res.getColor(R.color.text_dark));
			}
			else
			{
				Drawable background = res.getDrawable(R.drawable.background_tag_item);

				if (Build.VERSION.SDK_INT < 16)
					view.setBackgroundDrawable(background); // deprecated
				else
					view.setBackground(background);

				viewHolder.tagTextView.setTextColor(res.getColor(R.color.text_muted));
				viewHolder.tagSymbol.setTextColor(res.getColor(R.color.text_muted));
			}
		}

		return view;
	}

	/*
	 * (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment#getItem(java.lang.Object)
	 */
	@Override
	protected TextTagListItem getItem(Text from)
	{
		return new TextTagListItem(from);
	}

	/*
	 * (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment#getItemLayoutResourceId()
	 */
	@Override
	protected int getItemLayoutResourceId()
	{
		return R.layout.tag_contact_item;
	}

	/*
	 * (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment#getTagSymbol()
	 */
	@Override
	protected CharSequence getTagSymbol()
	{
		return "#";
	}

	/*
	 * (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment#getRecent(edu.zalnefen.cnse.cogi.android.mobile.data.User, android.content.Context)
	 */
	@Override
	protected List<TextTagListItem> getRecent(User user, Context context)
	{
		// Each recent Text becomes an item, in the order getRecentTexts returns them.
		List<Text> recent = user.getRecentTexts(context);
		LinkedList<TextTagListItem> items = new LinkedList<TextTagListItem>();
		
		for (Text r : recent)
			items.add(new TextTagListItem(r));
		
		return items;
	}

	/*
	 * (non-Javadoc)
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment#search(java.lang.CharSequence, edu.zalnefen.cnse.cogi.android.mobile.data.User, boolean, android.content.Context, java.util.List, java.util.List)
	 */
	@Override
	protected void search(CharSequence hint, User user, boolean searchRemote, Context context, List<TextTagListItem> resultsOut, List<TextTagListItem> HintItem)
	{
		// Both output lists are cleared first, so callers can reuse the same lists across
		// searches.
		HintItem.clear();
		resultsOut.clear();
		if((hint != null) && (hint.length() > 0))
		{
			StringBuilder hintText = new StringBuilder();
			String hintWords[] = processHint(hint, hintText);
			
			// The hint item wraps a new Text built from the joined hint and is always marked
			// selected, so the typed tag is offered even with no matches or no user.
			TextTagListItem newTag = new TextTagListItem(new Text(hintText.toString()));
			newTag.isSelected = true;
			HintItem.add(newTag);
			
			if(user != null)
			{
				// Matches pass through a HashSet to drop duplicates, so the result order follows
				// the set's iteration rather than the findTexts order.
				HashSet<Text> foundText = new HashSet<Text>();
				foundText.addAll(user.findTexts(context, hintWords));
				String hintString = hintText.toString().toLowerCase();
				
				if (Log.isLoggable("TagSelectionFragment", Log.VERBOSE))
					Log.v("TagSelectionFragment", "**** found "+foundText.size()+" texts for user *****");
				
				for(Text t : foundText)
				{
					if (Log.isLoggable("TagSelectionFragment", Log.VERBOSE))
						Log.v("TagSelectionFragment", "   foundText "+t.getId()+":"+t.getText());
					TextTagListItem foundTag = new TextTagListItem(t);
					// A match equal to the joined hint, ignoring case, is preselected: typing "new
					// york" joins to "NewYork", so a stored "newyork" is marked selected.
					if(t.getText().toLowerCase().equals(hintString))
					{
						foundTag.isSelected = true;
					}
					resultsOut.add(foundTag);
				}
			}
			else resultsOut.clear();
		}
		else
		{
			resultsOut.clear();
			HintItem.clear();
		}
	}
	
	/** Updates hint with text tag.
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment#updateHint(java.lang.CharSequence,
	 * edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment.TagListItem)
	 */
	@Override
	protected CharSequence updateHint(CharSequence hint, TextTagListItem toTag)
	{
		if(hint != null)
		{ 
			if(Log.isLoggable("TagSelectionFragment", Log.DEBUG))
				Log.d("TagSelectionFragment", "updateHint('"+hint+"', {..., tagText.getText(): '"+toTag.tagText.getText()+"'})");
			
			// The hint is joined as in search, but the prefix test is case-sensitive: "new yo"
			// becomes "NewYo", so the tag "NewYork" replaces the hint with its full text, while
			// "newyork" leaves the hint unchanged.
			String hintString = concatHint(hint);
			if(toTag.tagText.getText().startsWith(hintString))
			{ 
				return toTag.tagText.getText();
			} 
			else
			{
				return hint;
			} 
		} 
		// A null hint yields null.
		return null;
	}
	
	private static String concatHint(CharSequence hint)
	{
		StringBuilder textBuffer = new StringBuilder();
		processHint(hint, textBuffer);
		return textBuffer.toString();
	}
	
	private static String[] processHint(CharSequence hint, StringBuilder textBufferOut)
	{
		String hintString = hint.toString();
		// Splitting on single spaces keeps empty words from doubled or leading spaces ("a  b"
		// gives ["a", "", "b"]). These add nothing to the buffer but stay in the returned array
		// that search passes to findTexts. Trailing spaces produce no entries, because
		// String.split drops trailing empty strings.
		String[] hintWords = hintString.split(" ");
		
		for(int i = 0; i < hintWords.length; i++)
		{
			// capitalize each hint word and join them without spaces //
			String theHintWord = hintWords[i];
			if(theHintWord.length() > 0)
			{
				// Only the first character is uppercased and the rest is kept as typed: "big rED
				// dog" becomes "BigREDDog".
				textBufferOut.append(theHintWord.substring(0, 1).toUpperCase());
				textBufferOut.append(theHintWord.substring(1));
			}
		}
		return hintWords;
	}

	/**No action.
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment#onClickNewItem()
	 */
	@Override
	protected void onClickNewItem()
	{
	}

	/**No icon for new items.
	 * @see edu.zalnefen.cnse.cogi.android.mobile.fragment.tags.TagSelectionFragment#getNewItemIconResourceId()
	 */
	@Override
	protected Integer getNewItemIconResourceId()
	{
		return null;
	}
}
