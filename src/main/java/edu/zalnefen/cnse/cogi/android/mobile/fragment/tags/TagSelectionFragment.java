/*
 * Hosts a text field and a tag list, leaving the item type, row rendering, search, recent lookup
 * and hint rewriting to subclasses. Gaining focus on the field starts entry mode in
 * TagArrayAdapter, each text change runs a search through setHint, and an editor action calls
 * finishTextInput to leave entry mode. Tapping a row toggles its flags and notifies the adapter.
 * The adapter is created in onCreate, and onCreateView installs it on the list. Callers give a
 * user, then call reset or refresh to load tags, and seed or read the selection with
 * setSelectedTags and getSelectedTags.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.tags;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

import java.util.LinkedList;
import java.util.List;

public abstract class TagSelectionFragment<T extends Parcelable, Li extends TagSelectionFragment.TagListItem> extends Fragment {
	
	/**
	 * A parent fragment that implements this interface is told from onStart; any other parent is
	 * only logged.
	 */
	public static interface ParentFragment {
		void onChildStart();
	}
	
	public static final String LOG_TAG = "TagSelectionFragment";
	
	private TagArrayAdapter<T, Li> tagArrayAdapter;

	/**
	 * isSelected is the current checked state. isSelectedByUser marks a row the user toggled,
	 * which the adapter uses to carry choices across searches. isRedundant is recomputed by
	 * updateItems to hide duplicate rows. These are package-private so the adapter can write them.
	 */
	public static abstract class TagListItem {
		boolean isSelected = false, isSelectedByUser = false;
		boolean isRedundant = false;

		/**
		 * Copies only the flags, for subclasses to use inside clone.
		 */
		protected void copy(TagListItem li) {
			this.isSelected = li.isSelected;
			this.isSelectedByUser = li.isSelectedByUser;
			this.isRedundant = li.isRedundant;
		}

		@Override
		public abstract TagListItem clone();

		/**
		 * This is the equality the adapter uses for every de-duplication and selection match.
		 */
		public abstract boolean isSameContent(TagListItem li);
	}

	protected static class ViewInfo {
		public TextView tagTextView, tagSymbol;
		public ImageView checked;
	}

	protected abstract int getItemLayoutResourceId();

	protected abstract CharSequence getTagSymbol();

	protected abstract Integer getNewItemIconResourceId();

	protected abstract T getTaggable(Li item);

	protected abstract View getView(int position, Li item, View convertView, ViewGroup parent);

	/**
	 * Implementations fill foundTags and newTags. The adapter passes true for searchHint only when
	 * the input is being finished.
	 */
	protected abstract void search(CharSequence query, User user, boolean searchHint,
			Context context, List<Li> foundTags, List<Li> newTags);

	protected abstract List<Li> getRecent(User user, Context context);

	/**
	 * Returns the text to put in the field after a row is tapped during entry mode.
	 */
	protected abstract CharSequence updateHint(CharSequence hint, Li item);

	/**
	 * Turns a taggable into a row item; setSelectedTags relies on it.
	 */
	protected abstract Li getItem(T taggable);

	protected abstract void onClickNewItem();

	/**
	 * Package-private because the adapter writes to it in entry mode.
	 */
	EditText tagText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "onCreate()");
		}
		// Created here rather than in onCreateView; methods that check for a null adapter do
		// nothing if called before this point.
		this.tagArrayAdapter = new TagArrayAdapter<T, Li>(this, this.getActivity());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			ParentFragment parent = (ParentFragment) this.getParentFragment();
			if (parent != null) {
				parent.onChildStart();
			}
		} catch (ClassCastException e) {
			if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
				Fragment parent = this.getParentFragment();
				if (parent != null) {
					Log.w(LOG_TAG, "Parent fragment, " + parent.getClass().getName() + ", does not implement " + ParentFragment.class.getName());
				} else {
					Log.w(LOG_TAG, "Parent fragment is null.");
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "onCreateView()");
		}
        // Inflating through a themed context applies Theme_Cogi to the views whatever the host
        // activity's theme is.
        final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Cogi);
        LayoutInflater localInflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        


		View root = localInflater.inflate(R.layout.fragment_tag_selection, container, false);

		TextView symbol = (TextView) root.findViewById(R.id.tag_hash);
		symbol.setText(getTagSymbol());

		ListView list = (ListView) root.findViewById(android.R.id.list);
		list.setAdapter(this.tagArrayAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Li item = tagArrayAdapter.getItem(position);
				// toggle selection
				item.isSelected = !item.isSelected;
				// Marking the toggle as user-made lets updateFromHint keep the choice when results
				// are replaced.
				item.isSelectedByUser = true;
				boolean selected = item.isSelected;
				view.setSelected(selected);
				((ViewGroup) view).dispatchSetSelected(selected);
				tagArrayAdapter.onItemSelected(item);
				tagArrayAdapter.notifyDataSetChanged();
			}
		});
		tagText = (EditText) root.findViewById(R.id.tag_text);
		if (tagText == null) {
			RuntimeException e = new RuntimeException("tagText could not be found by id in view:" + root);
			e.fillInStackTrace();
			Log.e(LOG_TAG, "tagText could not be found by id in view: " + root, e);
		}
		tagText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus matters here: losing focus leaves entry mode on, and the mode
				// ends only through finishTextInput.
				if (hasFocus && tagArrayAdapter != null) {
					tagArrayAdapter.startEntryMode();
				}
			}
		});
		tagText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (tagArrayAdapter != null) {
					// Passes the whole current text, not only the changed span.
					tagArrayAdapter.setHint(tagText.getText(), getActivity());
				}
			}
		});
		tagText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// finish input unless shift is held
				if (event != null && !event.isShiftPressed()) {
					finishTextInput();
					return true;
				} else if (event == null) {
					finishTextInput();
					return true;
				}
				// Only a key event with shift held reaches this point, and returning false leaves
				// the default handling in place.
				return false;
			}

		});

		ImageView newItem = (ImageView) root.findViewById(R.id.new_item);
		Integer iconResourceId = getNewItemIconResourceId();
		if (iconResourceId != null) {
			newItem.setImageResource(iconResourceId);
			newItem.setVisibility(ViewGroup.VISIBLE);
			newItem.setSelected(false);
			newItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickNewItem();
				}
			});
		} else {
			// A null icon id means the subclass offers no new-item button.
			newItem.setVisibility(ViewGroup.GONE);
		}

		return root;
	}

	public void reset() {
		if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
			Log.d(LOG_TAG, "reset()");
		}
		if (this.tagArrayAdapter != null) {
			this.tagArrayAdapter.reset();
			// Recent tags are reloaded after the clear because reset leaves the list empty.
			this.tagArrayAdapter.updateRecent(getActivity());
		} else {
			Log.w(LOG_TAG, "reset called, but no tagArrayAdapter");
		}
		if (this.tagText != null) {
			// Clearing the field fires the TextWatcher with empty text, which changes nothing in
			// the default state.
			this.tagText.setText("");
		} else {
			Log.w(LOG_TAG, "reset called, but no tagText EditText");
		}
	}

	/**
	 * Calls made before onCreate are dropped silently, because there is no adapter yet to receive
	 * them.
	 */
	public final void setSelectedTags(List<T> selected) {
		List<Li> instances = new LinkedList<Li>();

		for (T text : selected) {
			Li instance = getItem(text);
			instances.add(instance);
		}
		if (this.tagArrayAdapter != null) {
			this.tagArrayAdapter.setSelected(instances);
		}
	}

	public void setUser(User user) {
		if (this.tagArrayAdapter != null) {
			this.tagArrayAdapter.setUser(user);
		}
	}

	public List<T> getSelectedTags() {
		return this.tagArrayAdapter.getSelectedText();
	}

	public void finishTextInput() {
		if (this.tagArrayAdapter != null) {
			// Leaving entry mode before clearing the field matters: the empty text then reaches
			// DefaultState.setHint, which ignores it, instead of starting a search.
			this.tagArrayAdapter.stopEntryMode(getActivity());
			this.tagArrayAdapter.notifyDataSetChanged();
		}
		if (this.tagText != null) {
			this.tagText.clearFocus();
			this.tagText.setText("");
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.tagText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	protected CharSequence getSearchText() {
		return tagText.getText();
	}

	/**
	 * In the default state this reloads the recent tags; in entry mode it runs the search again
	 * for lastHint.
	 */
	public void refresh() {
		if (this.tagArrayAdapter != null) {
			this.tagArrayAdapter.refresh();
			this.tagArrayAdapter.notifyDataSetChanged();
		} else {
			if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
				Log.d(LOG_TAG, "refresh, but no tagArrayAdapter yet.");
			}
		}
	}
}
