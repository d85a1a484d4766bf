/*
 * Shows sessions in a single-choice list, passes taps to the hosting activity, and on long press
 * opens a contextual action mode with rename, delete and details actions. The fields
 * selectedSession, actionMode and sessionArrayAdapter are shared by the list listeners, the action
 * mode callback and the two dialog handlers. onCreateView must run before setSessions or the
 * describe methods, since they use the views it finds. An action mode that was open before
 * recreation is started again only by the first setSessions call, once the adapter exists. Rename
 * and delete open an ActionDialog whose handler applies the change and then finishes the action
 * mode.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionDetailsActivity;
import edu.zalnefen.cnse.cogi.android.mobile.adapters.SessionArrayAdapter;
import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.ActionDialog;

import java.util.List;

public class SessionListFragment extends SherlockFragment {
	public static final String LOG_TAG = "SessionListFragment";

	

	/**
	 * Interface to be implemented by any Activity that holds a SessionListFragment
	 *
	 */
	public interface OnSessionSelectedListener extends SessionArrayAdapter.OnPlayAllListener {
		/**
		 * Called by the item click listener with the tapped session, but only when no action mode
		 * is open; the parent interface supplies the play-all callback that setSessions hands to
		 * the adapter.
		 */
		public void onSelectSession(Session session);
	}

	/**
	 * Saved-state keys for the long-pressed session and for whether the action mode was open.
	 */
	private static final String KEY_SELECTED_SESSION = "sessionlistfragment.selectedsession";
	private static final String KEY_IN_ACTION_MODE = "sessionlistfragment.actionmode";
	/**
	 * Fragment tags used to find these dialogs again, both to replace them and to reconnect them
	 * in onCreate.
	 */
	private static final String TAG_ACTION_RENAME = "dialog.tag.action.rename";
	private static final String TAG_ACTION_DELETE = "dialog.tag.action.delete";

	/**
	 * Non-null while the contextual mode is open; every path in this class that finishes the mode
	 * also sets it to null.
	 */
	private com.actionbarsherlock.view.ActionMode actionMode;
	private OnSessionSelectedListener listener;
	private ListView listView;
	private TextView description;
	private TextView noResultsView;
	private SessionArrayAdapter sessionArrayAdapter;
	/**
	 * Session chosen by the last long press; the action mode callback and both dialog handlers
	 * read it, and it is saved across recreation.
	 */
	private Session selectedSession;
	/**
	 * Set in onCreate from saved state and cleared by the first setSessions call, which starts the
	 * mode then because onPrepareActionMode needs the adapter to find the session's position.
	 */
	private boolean shouldStartActionMode = false;

	/**
	 * Removes any earlier dialog with this tag in its own committed transaction, so showing a new
	 * one does not leave two with the same tag.
	 */
	private void removeDialog(String tag) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ActionDialog prev = (ActionDialog) getFragmentManager().findFragmentByTag(tag);
		if(prev != null) {
			ft.remove(prev);
		}
		ft.commit();
	}

	private void showEditSessionTitleDialog() {
		if(selectedSession != null) {
			removeDialog(TAG_ACTION_RENAME);
			ActionDialog dialog = ActionDialog.newInstance(selectedSession.getTitle(getActivity()),
					getResources().getString(R.string.session_rename_title), ActionDialog.ActionType.RENAME);
			dialog.setOnEventHandler(new SessionRenameHandler());
			// Lets orientation follow the sensor while renaming; onDestroyActionMode locks it back
			// to portrait when portrait_only is set.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			dialog.show(getActivity().getSupportFragmentManager(), TAG_ACTION_RENAME);
		}else {
			Log.w(LOG_TAG, "showEditSessionTitleDialog, but selectedSession is null.");
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onCreate");
		}
		if(savedInstanceState != null) {
			selectedSession = savedInstanceState.getParcelable(KEY_SELECTED_SESSION);
			// The actionMode == null check only defers a restart when no mode is already running
			// on this instance.
			if(savedInstanceState.getBoolean(KEY_IN_ACTION_MODE) && actionMode == null) {
				if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "onCreate, needs to start actionMode, selectedSession: " + selectedSession);
				}
				shouldStartActionMode = true;
			}
		}
		// A dialog that survived recreation gets a new handler bound to this instance. It is
		// dismissed instead when no action mode will be restored, because both handlers only act
		// while actionMode is non-null.
		ActionDialog actionDialog = (ActionDialog)getFragmentManager().findFragmentByTag(TAG_ACTION_DELETE);
		if(actionDialog != null) {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onCreate, has delete action dialog");
			}
			if(!shouldStartActionMode) {
				actionDialog.dismiss();
			} else {
				actionDialog.setOnEventHandler(new SessionDeleteHandler());
			}
		}
		actionDialog = (ActionDialog)getFragmentManager().findFragmentByTag(TAG_ACTION_RENAME);
		if(actionDialog != null) {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onCreate, has rename action dialog");
			}
			if(!shouldStartActionMode) {
				actionDialog.dismiss();
			} else {
				actionDialog.setOnEventHandler(new SessionRenameHandler());
			}
		}
	}
	
	public void clearSelection() {
		if(listView != null) {
			listView.clearChoices();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onSaveInstanceState, actionMode: " + actionMode + ", selectedSession: " + selectedSession);
		}
		outState.putBoolean(KEY_IN_ACTION_MODE, actionMode != null);
		outState.putParcelable(KEY_SELECTED_SESSION, selectedSession);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// If the activity does not implement the interface, listener stays null: taps are not
			// forwarded, and setSessions hands null to the adapter as its play-all listener.
			listener = (OnSessionSelectedListener) getActivity();
		} catch (ClassCastException e) {
			Log.w(LOG_TAG, "Activity, " + getActivity().getClass().getName() + ", does not implement OnSessionSelectedListener");
		}
		
		View view = inflater.inflate(R.layout.fragment_session_list, container, false);
		listView = (ListView)view.findViewById(R.id.list);
		description = (TextView)view.findViewById(R.id.description);
		noResultsView = (TextView)view.findViewById(R.id.no_results);
		
		// Single choice lets onPrepareActionMode mark exactly one row as checked.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "onItemClick(parent, " + view + ", " + position + ", " + id + ")");
				}
				Object selectedItem = sessionArrayAdapter.getItem(position);
				// While the action mode is open, a tap only closes it and does not open the tapped
				// session.
				if(actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}else if(selectedItem instanceof Session && sessionArrayAdapter != null) {
					Session selectedSession = (Session)selectedItem;
					if(listener != null) {
						listener.onSelectSession(selectedSession);
					}
				}				
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public synchronized boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "onItemLongClick(parent, " + view + ", " + position + ", " + id + ")");
				}
				boolean handled = false;
				Object selectedItem = sessionArrayAdapter.getItem(position);

				// Returns true only when a new action mode was started for a Session row.
				if(actionMode == null && selectedItem instanceof Session) {
					selectedSession = (Session)sessionArrayAdapter.getItem(position);
					actionMode = getSherlockActivity().startActionMode(new SessionActionModeCallback());

					handled = true;
				}else {
					if(Log.isLoggable(LOG_TAG, Log.INFO)) {
						Log.i(LOG_TAG, "selectedItem is not a session, or there is an active actionMode.");
					}
				}
				
				return handled;
			}

		});
		return view;
	}

	public void setSessions(List<Session> sessions) {
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "setSessions(" + sessions.size() + " sessions), sessionArrayAdapter: " + sessionArrayAdapter);
		}
		// The first call builds the adapter and starts any action mode deferred from onCreate;
		// later calls reuse the adapter.
		if(sessionArrayAdapter == null) {
			sessionArrayAdapter = new SessionArrayAdapter(getActivity(), sessions);
			sessionArrayAdapter.setOnPlayAllListener(listener);
			listView.setAdapter(sessionArrayAdapter);
			listView.setVisibility(View.VISIBLE);
			noResultsView.setVisibility(View.GONE);
			if(shouldStartActionMode) {
				shouldStartActionMode = false;
				actionMode = getSherlockActivity().startActionMode(new SessionActionModeCallback());
			}
		}else {
			// In search mode an empty result hides the list and shows the no-results view, leaving
			// the adapter's previous rows in place; for example, 0 matches gives a hidden list and
			// a visible no-results view. Outside search mode an empty list is passed to refresh
			// and shown.
			if(sessionArrayAdapter.isSearchResultsMode() && sessions.size() <= 0) {
				listView.setVisibility(View.GONE);
				noResultsView.setVisibility(View.VISIBLE);
			}else {
				sessionArrayAdapter.refresh(sessions);
				listView.setVisibility(View.VISIBLE);
				noResultsView.setVisibility(View.GONE);
			}
		}
	}
	
	public void showDescription() {
		description.setVisibility(View.VISIBLE);
	}
	
	public void hideDescription() {
		description.setVisibility(View.GONE);
	}

	public void setDescription(CharSequence text) {
		description.setText(text);
	}

	public SessionArrayAdapter getSessionArrayAdapter() {
		return sessionArrayAdapter;
	}
	
	/**
	 * Drives the contextual bar for selectedSession: it checks its row, builds the menu and cleans
	 * up when the mode closes.
	 */
	private class SessionActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int position = sessionArrayAdapter.getPosition(selectedSession);
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onPrepareActionmode, position: " + position);
			}
			// Clearing first guarantees the checked row is the selected session's, not one left
			// from an earlier tap.
			clearSelection();
			listView.setItemChecked(position, true);
			return true;
		}
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onCreateActionMode");
			}
			MenuInflater inflater = mode.getMenuInflater();

			// Demo mode selects a different menu resource for the same actions.
			if(CogiPreferences.Demo.DemoMode.get(getActivity())) {
				inflater.inflate(R.menu.contextual_actions_rename_delete_demo, menu);
			} else {
				inflater.inflate(R.menu.contextual_actions_rename_delete, menu);
			}

			// Shows the selected session's title as the bar's custom view.
			TextView titleView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.ab_mode_custom, null);
			titleView.setText(selectedSession.getTitle(getActivity()));
			mode.setCustomView(titleView);
			
			MenuItem renameItem = menu.findItem(R.id.rename);
			// Rename and delete are handled by listeners on their action views;
			// onActionItemClicked only handles details.
			renameItem.getActionView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(selectedSession != null) {
						showEditSessionTitleDialog();
					}else {
						if(actionMode != null) {
							actionMode.finish();
							actionMode = null;
						}
						Log.w(LOG_TAG, "onActionItemClicked rename, but no selectedSession");
					}					
				}
			});
			MenuItem deleteItem = menu.findItem(R.id.delete);
			deleteItem.getActionView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(selectedSession != null) {
						removeDialog(TAG_ACTION_DELETE);
						ActionDialog dialog = ActionDialog.newInstance(selectedSession.getTitle(getActivity()),
								getResources().getString(R.string.session_delete_title), ActionDialog.ActionType.DELETE);
						dialog.setOnEventHandler(new SessionDeleteHandler());

						dialog.show(getActivity().getSupportFragmentManager(), TAG_ACTION_DELETE);
					}else {
						if(actionMode != null) {
							actionMode.finish();
							actionMode = null;
						}
						Log.w(LOG_TAG, "onActionItemClicked delete, but no selectedSession");
					}
				}
			});
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onDestroyActionMode");
			}
			// Also nulls the field here, which covers a mode closed outside this class's own
			// finish calls.
			actionMode = null;
			if(sessionArrayAdapter != null) {
				// Redraws the rows so the list no longer shows the mode's selection.
				sessionArrayAdapter.notifyDataSetChanged();
			}
			clearSelection();
			// Undoes the sensor orientation set by showEditSessionTitleDialog on portrait-only
			// configurations.
			if(getResources().getBoolean(R.bool.portrait_only)) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		@Override
		public boolean onActionItemClicked(com.actionbarsherlock.view.ActionMode mode, MenuItem item) {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onActionItemClicked");
			}
			switch(item.getItemId()) {
			case R.id.details:
				if(selectedSession != null) {
					Intent intent = new Intent(getActivity(), SessionDetailsActivity.class);
					// Passes the parcelable session to the details screen under this extra key.
					intent.putExtra("com.cogi.activity.session.extra.session", selectedSession);
					startActivity(intent);
				}else {
					if(actionMode != null) {
						actionMode.finish();
						actionMode = null;
					}
					Log.w(LOG_TAG, "onActionItemClicked details, but no selectedSession");
				}
			}

			// Returns false for every item, details included.
			return false;
		}
	}

	private class SessionDeleteHandler implements ActionDialog.OnEventHandler {
		@Override
		public void onCancelAction(final ActionDialog dialog, String value) {
			if(actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
		}
		@Override
		public void onActionComplete(ActionDialog dialog, String value) {

				Log.w(LOG_TAG, "selected session should be deleted: " + String.valueOf(selectedSession));
			// Deletion happens only while the action mode is open: the session is deleted through
			// the activity, removed from the adapter, and then the mode is closed.
			if(actionMode != null) {
				if(selectedSession != null) {
					selectedSession.delete(getSherlockActivity());
					sessionArrayAdapter.remove(selectedSession);
				}else {
					Log.w(LOG_TAG, "selectedSession is null onActionComplete to " + value);
				}
				sessionArrayAdapter.notifyDataSetChanged();
				actionMode.finish();
				actionMode = null;
			}			
		}
	}

	private class SessionRenameHandler implements ActionDialog.OnEventHandler {
		@Override
		public void onCancelAction(ActionDialog dialog, String value) {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onCancelAction(..., " + value + ")");
			}
			if(actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
		}
		@Override
		public void onActionComplete(ActionDialog dialog, String value) {
			if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "selected session should be renamed: " + String.valueOf(selectedSession));
			}
			// Renaming happens only while the action mode is open: the title is set and saved
			// through update, the list redraws to show it, and the mode is closed.
			if(actionMode != null) {
				if(selectedSession != null) {
					selectedSession.setTitle(value);
					selectedSession.update(getActivity());
				}else {
					Log.w(LOG_TAG, "selectedSession is null onActionComplete to " + value);
				}
				sessionArrayAdapter.notifyDataSetChanged();
				actionMode.finish();
				actionMode = null;
			}
		}
	}
}
