/*
 * Drives the tag list under a tag selection fragment, switching between a default state and an
 * entry mode. The default state shows the selected tags followed by recent tags. Entry mode is
 * entered while the user types, and it shows new tags, then found search results, then tags that
 * are still selected. The fragment forwards focus, text, click and finish events to the
 * synchronized public methods, which pass them to the current State object and install whatever
 * state it returns. Each of those methods then calls updateItems, which rebuilds the
 * ArrayAdapter's rows from the four lists. Recent tags are loaded off the UI thread by
 * UpdateRecentsTask, and search results come back through the fragment's search.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.tags;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * T is the value handed back to callers through getTaggable, and Li is the row item that carries
 * the selection flags. The ArrayAdapter's own item list is derived data: updateItems rebuilds it
 * from the lists below, so anything added to it directly is lost on the next rebuild.
 */
class TagArrayAdapter<T extends Parcelable, Li extends TagSelectionFragment.TagListItem> extends ArrayAdapter<Li> {
	private User user;

	/**
	 * newTags and foundTags are replaced by updateFromHint, recentTags is replaced by
	 * UpdateRecentsTask, and selectedTags is filled by setSelected and by the updateSelectedTags
	 * methods, which store clones.
	 */
	private List<Li> newTags = new LinkedList<Li>();
	private List<Li> foundTags = new LinkedList<Li>();
	private List<Li> recentTags = new LinkedList<Li>();
	private final ArrayList<Li> selectedTags;

	private TagSelectionFragment<T, Li> tagSelectionFragment;

	public TagArrayAdapter(TagSelectionFragment<T, Li> tagSelectionFragment, Context context) {
		// The layout id only reaches the superclass, because getView hands all row rendering to
		// the fragment.
		super(context, tagSelectionFragment.getItemLayoutResourceId());
		this.tagSelectionFragment = tagSelectionFragment;
		this.selectedTags = new ArrayList<Li>();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Li item = getItem(position);
		View v = tagSelectionFragment.getView(position, item, convertView, parent);
		return v;
	}
	
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Reads the displayed rows rather than selectedTags, so the result reflects the last
	 * updateItems. A row whose isSelected flag was toggled off is omitted, even if that row is
	 * still held in selectedTags.
	 */
	public List<T> getSelectedText() {
		List<T> text = new LinkedList<T>();
		for (int i=0; i<getCount(); i++) {
			Li item = getItem(i);
			if (item.isSelected) {
				text.add(tagSelectionFragment.getTaggable(item));
			}
		}
		return text;
	}

	/**
	 * Marks each given item as selected and replaces the whole selection, so an empty list clears
	 * it; the rows are then rebuilt for the current state.
	 */
	public synchronized void setSelected(List<Li> selected) {
		for (Li li : selected) {
			li.isSelected = true;
		}
		selectedTags.clear();
		selectedTags.addAll(selected);
		state.updateItems();
		this.notifyDataSetChanged();
	}

	public void updateRecent(Context context) {
		// Cancelling the previous task matters because onPostExecute checks isCancelled, so an
		// older load cannot overwrite the recent tags from a newer one.
		if (this.updateRecentsTask != null) {
			this.updateRecentsTask.cancel(true);
		}
		this.updateRecentsTask = new UpdateRecentsTask(context);
		this.updateRecentsTask.execute();
	}

	public synchronized void reset() {
		clear();
		newTags.clear();
		foundTags.clear();
		recentTags.clear();
		selectedTags.clear();
		// From entry mode, clear returns a fresh DefaultState without harvesting selections; in
		// the default state it returns the same object.
		state = state.clear();
	}

	// Adapter behaviour differs between browsing recent tags and typing a new tag
	public abstract class State {
		public abstract void updateItems();
		public abstract void setHint(CharSequence hint, Context context);
		public abstract void onItemSelected(Li li);
		public abstract void refresh();

		/**
		 * Each transition returns the state to install next; the adapter's synchronized wrappers
		 * assign it and then call updateItems.
		 */
		public abstract State startEntryMode();
		public abstract State stopEntryMode(Context context);
		public abstract State clear();
	}

	/**
	 * The adapter starts in browsing mode, and it goes back to this state after stopEntryMode,
	 * clear or reset.
	 */
	private State state = new DefaultState();

	public class DefaultState extends State {
		@Override
		public void updateItems() {
			for (Li li : recentTags) {
				li.isRedundant = false;
				for (Li sli : selectedTags) {
					if (li.isSameContent(sli)) {
						li.isRedundant = true;
						break;
					}
				}
			}
			TagArrayAdapter.this.clear();
			for (Li li : selectedTags) {
				if (!li.isRedundant) {
					add(li);
				}
			}
			for (Li li : recentTags) {
				if (!li.isRedundant) {
					add(li);
				}
			}
		}
		
		/**
		 * Drops entries whose isSelected flag is false (the i-- keeps the next element from being
		 * skipped after a removal), then adds clones of selected recent tags that are not already
		 * present, matched by isSameContent. Because they are clones, a later toggle on the recent
		 * row does not change the stored copy.
		 */
		public void updateSelectedTags() {
			for (int i = 0; i < selectedTags.size(); i++) {
				if (!selectedTags.get(i).isSelected) {
					selectedTags.remove(i);
					i--;
				}
			}
			for (Li li: recentTags) {
				if (li.isSelected) {
					boolean found = false;
					for  (Li sli: selectedTags) {
						if (li.isSameContent(sli)) {
							found = true;
							break;
						}
					}
					if(!found) {
						selectedTags.add((Li) li.clone());
					}
				}
			}
		}
		
		@Override
		public void setHint(CharSequence hint, Context context) {
			// An empty hint is ignored here, so the last non-empty text stays in lastHint.
			if (hint == null || hint.length() <= 0) {
				return;
			}
			lastHint = hint;
		}

		@Override
		public void onItemSelected(Li li) {
			// nothing to do
		}

		@Override
		public State startEntryMode() {
			// Recent-tag selections are committed into selectedTags before the mode switch,
			// because entry mode lists selectedTags instead of recentTags.
			updateSelectedTags();
			return new EntryModeState();
		}

		@Override
		public State stopEntryMode(Context context) {
			return this;
		}

		@Override
		public State clear() {
			return this;
		}

		@Override
		public void refresh() {
			updateRecent(tagSelectionFragment.getActivity());
		}
	}

	public class EntryModeState extends State {
		@Override
		public void updateItems() {
			for (Li li : newTags) {
				li.isRedundant = false;
				for (Li fli : foundTags) {
					if (li.isSameContent(fli)) {
						li.isRedundant = true;
						break;
					}
				}
				if (!li.isRedundant) {
					for (Li sli : selectedTags) {
						if (sli.isSelected && li.isSameContent(sli)) {
							li.isRedundant = true;
							break;
						}
					}
				}
			}
			for (Li li : foundTags) {
				li.isRedundant = false;
				for (Li sli : selectedTags) {
					if (sli.isSelected && li.isSameContent(sli)) {
						li.isRedundant = true;
						break;
					}
				}
			}
			TagArrayAdapter.this.clear();
			for (Li li : newTags) {
				if (!li.isRedundant) {
					add(li);
				}
			}
			for (Li li : foundTags) {
				if (!li.isRedundant) {
					add(li);
				}
			}
			for (Li li : selectedTags) {
				if (!li.isRedundant) {
					if (li.isSelected) {
						add(li);
					}
				}
			}
		}

		/**
		 * Works like the default version, but it harvests selections from the found and new lists.
		 */
		public void updateSelectedTags() {
			for (int i = 0; i < selectedTags.size(); i++) {
				if (!selectedTags.get(i).isSelected) {
					selectedTags.remove(i);
					i--;
				}
			}
			for (Li li: foundTags) {
				if (li.isSelected) {
					boolean found = false;
					for  (Li sli: selectedTags) {
						if (li.isSameContent(sli)) {
							found = true;
							break;
						}
					}
					if(!found) {
						selectedTags.add((Li) li.clone());
					}
				}
			}
			for (Li li: newTags) {
				if (li.isSelected) {
					boolean found = false;
					for  (Li sli: selectedTags) {
						if (li.isSameContent(sli)) {
							found = true;
							break;
						}
					}
					if(!found) {
						selectedTags.add((Li) li.clone());
					}
				}
			}
		}
		
		@Override
		public void setHint(CharSequence hint, Context context) {
			if (hint == null || hint.length() <= 0) {
				// Empty text only repaints; lastHint and the search lists keep their previous
				// values.
				TagArrayAdapter.this.notifyDataSetChanged();
			} else {
				lastHint = hint;
				updateFromHint(false, context);
			}
		}

		@Override
		public void onItemSelected(Li li) {
			if (lastHint != null && tagSelectionFragment.tagText != null) {
				// Setting the text fires the fragment's TextWatcher, which calls setHint again and
				// so runs a new search on the rewritten text.
				CharSequence searchText = tagSelectionFragment.updateHint(lastHint, li);
				tagSelectionFragment.tagText.setText(searchText);
			}
		}

		@Override
		public State startEntryMode() {
			return this;
		}

		@Override
		public State stopEntryMode(Context context) {
			// Runs one last search with onFinish set to true for the finished text, commits its
			// selections, then drops both search lists before returning to browsing.
			updateFromHint(true, context);
			updateSelectedTags();
			foundTags.clear();
			newTags.clear();
			return new DefaultState();
		}

		@Override
		public State clear() {
			return new DefaultState();
		}
		
		@Override
		public void refresh() {
			updateFromHint(false, tagSelectionFragment.getActivity());
		}
	}

	/**
	 * Holds the last non-empty text field value. Both states and updateFromHint share it, and
	 * reset does not clear it.
	 */
	private CharSequence lastHint;

	public synchronized void startEntryMode() {
		state = state.startEntryMode();
		state.updateItems();
	}

	public synchronized void stopEntryMode(Context context) {
		state = state.stopEntryMode(context);
		state.updateItems();
	}

	public synchronized void setHint(CharSequence hint, Context context) {
		state.setHint(hint, context);
	}

	/**
	 * The row is rebuilt after the state reacts; in entry mode the reaction can itself set off a
	 * search through the text field.
	 */
	public synchronized void onItemSelected(Li li) {
		state.onItemSelected(li);
		state.updateItems();
	}
	
	public synchronized void refresh() {
		state.refresh();
		state.updateItems();
	}

	/**
	 * The fragment fills two fresh lists. When a new item matches an old one that the user
	 * toggled, the new item copies that old item's selection, so the user's choice survives
	 * re-searching. Flags on old items the user never touched are not carried over.
	 */
	private void updateFromHint(boolean onFinish, Context context) {

		LinkedList<Li> newItems = new LinkedList<Li>();
		LinkedList<Li> foundItems = new LinkedList<Li>();

		tagSelectionFragment.search(lastHint, this.user, onFinish, context, foundItems, newItems);

		// carry over selections the user made on previous results
		for (Li li : foundItems) {
			for (Li li_existing : this.foundTags) {
				if (li.isSameContent(li_existing)) {
					if (li_existing.isSelectedByUser) {
						li.isSelectedByUser = true;
						li.isSelected = li_existing.isSelected;
					}
					break;
				}
			}
		}
		this.foundTags = foundItems;
		for (Li li : newItems) {
			for (Li li_existing : this.newTags) {
				if (li.isSameContent(li_existing)) {
					if (li_existing.isSelectedByUser) {
						li.isSelected = li_existing.isSelected;
						li.isSelectedByUser = true;
					}
					break;
				}
			}
		}
		this.newTags = newItems;
		
		state.updateItems();

		this.notifyDataSetChanged();
	}
	
	private UpdateRecentsTask updateRecentsTask;
	/**
	 * Fetches the user's recent tags with the fragment's getRecent in the background, then merges
	 * them into recentTags on the UI thread.
	 */
	public class UpdateRecentsTask extends
			AsyncTask<Void, Void, List<Li>> {

		private Context context;

		public UpdateRecentsTask(Context context) {
			this.context = context;
		}

		@Override
		protected List<Li> doInBackground(Void... params) {
			// Without a user there is nothing to fetch, so null is returned and onPostExecute
			// leaves the recent tags unchanged.
			if (user == null || this.isCancelled()) {
				Log.w(TagSelectionFragment.LOG_TAG,
						"updateRecent called, but no user specified.");
				return null;
			}
			return tagSelectionFragment.getRecent(user, context);
		}

		@Override
		protected void onPostExecute(List<Li> result) {
			if (result == null || this.isCancelled()) {
				return;
			}
			List<Li> recentItems = new LinkedList<Li>();
			if (Log.isLoggable(TagSelectionFragment.LOG_TAG, android.util.Log.DEBUG)) {
				Log.d(TagSelectionFragment.LOG_TAG,
						" found "
								+ result.size()
								+ " recent items.");
			}
			// An existing row with the same content is reused, so its selection flags persist
			// across reloads. Rows that are new get isSelectedByUser cleared.
			for (Li li : result) {
				Li instance = null;
				for (Li li_existing : recentTags) {
					if (li.isSameContent(li_existing)) {
						instance = li_existing;
						break;
					}
				}
				if (instance == null) {
					instance = li;
					instance.isSelected = li.isSelected;
					instance.isSelectedByUser = false;
				}
				recentItems.add(instance);
			}
			recentTags = recentItems;
			
			// This runs on the UI thread outside the adapter's monitor, and it rebuilds the rows
			// for whichever state is current.
			state.updateItems();

			if (Log.isLoggable(TagSelectionFragment.LOG_TAG, android.util.Log.DEBUG)) {
				Log.d(TagSelectionFragment.LOG_TAG,
						" recentTags now has "
								+ recentTags.size()
								+ " items.");
			}
			TagArrayAdapter.this.notifyDataSetChanged();
		}
	}
}
