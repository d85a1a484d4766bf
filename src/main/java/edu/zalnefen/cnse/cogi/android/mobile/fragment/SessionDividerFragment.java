package edu.zalnefen.cnse.cogi.android.mobile.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.session.SessionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.ContactTag;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.TextTag;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.ActionDialog;

import java.util.List;

/**
 * Header showing a session's title, start time and tag state. A long press opens a contextual
 * action mode for rename and delete. The session and the action mode survive recreation through
 * saved state.
 */
public class SessionDividerFragment	
	extends Fragment
{
	/**
	 * A log tag for convenient use with logger and distinguishing messages.
	 */
	public static final String LOG_TAG = "SessionDividerFragment";
	
	private static final String KEY_STATE_ACTION_MODE = 
		"sessiondividerfragment.actionmode";
	
	private static final String KEY_STATE_SESSION = 
		"sessiondividerfragment.session";
	
	private static final String TAG_DIALOG_RENAME =
		"sessiondividerfragment.tag.rename";
	
	private static final String TAG_DIALOG_DELETE = 
		"sessiondividerfragment.tag.delete";
	
	/**
	 * Created on the thread that builds the fragment and passed to the session observer.
	 */
	private final Handler handler = new Handler();

	private final SessionObserver sessionObserver = 
		new SessionObserver(handler);
	
	
	/**
	 * A reference to the session the header is showing information for.
	 */
	private Session session;
	
	
	private TextView titleTextView;
	
	
	private TextView subtitleTextView;
	
	
	private ImageView tagButton;
	
	
	private ActionMode actionMode;
	
	
	private SessionTagUpdater tagUpdater;
	
	
	@Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The action mode is restarted here, before onCreateView, so the new view can show the
		// title as selected.
		if ( savedInstanceState != null ) {
			session = 
				savedInstanceState.getParcelable(KEY_STATE_SESSION);
			
			if ( savedInstanceState.getBoolean(KEY_STATE_ACTION_MODE, false) ) {
				actionMode = 
					((AppCompatActivity) getActivity())
						.startSupportActionMode(new ActionModeCallback());
			}
		}
		
		// Check for any existing dialog and attach self as listener
		ActionDialog renameDialog = 
			(ActionDialog)getFragmentManager()
				.findFragmentByTag(TAG_DIALOG_RENAME);
		// A rename dialog restored by tag gets a fresh handler bound to this fragment instance.
		// Without a restored action mode it has nothing to act on and is dismissed.
		if ( renameDialog != null ) {
			if ( actionMode != null ) {
				renameDialog.setOnEventHandler(
					new SessionRenameDialogOnEventHandler());
			} else {
				renameDialog.dismiss();
			}
		}

		ActionDialog deleteDialog = 
			(ActionDialog)getFragmentManager()
				.findFragmentByTag(TAG_DIALOG_DELETE);
		if ( deleteDialog != null ) {
			if ( actionMode != null ) {
				deleteDialog.setOnEventHandler(
					new SessionDeleteDialogOnEventHandler());
			} else {
				deleteDialog.dismiss();
			}
		}
	}
	
	
	@Override
	public View onCreateView (
		final LayoutInflater inflater, 
		final ViewGroup container,
		final Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_session_divider, container);
		
		titleTextView = (TextView) view.findViewById(R.id.title);
		subtitleTextView = (TextView) view.findViewById(R.id.subtitle);
		tagButton = (ImageView) view.findViewById(R.id.button_tag);
		
		if ( actionMode != null ) {
			titleTextView.setSelected(true);
		}
		
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(final View view) {
				boolean handled = true;
				// Every long press starts a new action mode and replaces the stored reference.
				actionMode = 
					((AppCompatActivity) getActivity())
						.startSupportActionMode(new ActionModeCallback());
				
				return handled;
			}
		});
		
		tagButton.setOnClickListener(
			new View.OnClickListener() {
				
				@Override
				public void onClick(final View clickedView) {
					// The host activity must be a SessionActivity.
					SessionActivity activity = 
						(SessionActivity) getActivity();
					activity.showTags();
				}
		});
		
		View shareButton = view.findViewById(R.id.button_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				if ( session != null ) {
					Intent intent = session.getShareIntent(getActivity());
					startActivity(intent);
				}
			}
		});
		
		return view;
	}
	
	
	@Override
	public void onSaveInstanceState (final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_STATE_SESSION, session);
		outState.putBoolean(KEY_STATE_ACTION_MODE, (actionMode != null));
	}
	
	
	/**
	 * Set the session to which the header should be showing information for. 
	 * 
	 * @param session The session to set.
	 */
	public void setSession (final Session session) {
		// register does nothing if the observer is already registered. update reads the text
		// views, so the view must already exist.
		this.session = session;

		if ( this.session != null ) {
			this.sessionObserver.register(this.session);
		}		
		
		update();
	}
	
	
	@Override
	public void onResume () {
		super.onResume();
		
		// Paired with onPause, so no change callbacks arrive while paused.
		if ( this.session != null ) {
			sessionObserver.register(this.session);
		}
	}
	
	
	@Override
	public void onPause () {
		super.onPause();
		
		if ( this.session != null ) {
			sessionObserver.unregister(this.session);
		}
	}
	
	
	/**
	 * Refreshes the title, subtitle and tag button from the current session.
	 */
	private void update () {
		if ( session == null ) {
			return;
		}
		
		titleTextView.setText(session.getTitle(this.getActivity()));
		subtitleTextView.setText(session.getFriendlyStartTime(this.getActivity()));
		
		titleTextView.invalidate();
		subtitleTextView.invalidate();
		
		// Cancels any earlier tag check so that an older result cannot overwrite the button after
		// this one.
		if ( tagUpdater != null ) {
			tagUpdater.cancel(true);
		}
		
		tagUpdater = new SessionTagUpdater(getActivity(), tagButton);
		tagUpdater.execute(session);
	}
	
	
	/**
	 * Marks the title as selected or not, on the UI thread.
	 * 
	 * @param selected True if the title should appear selected.
	 */
	private void appearSelected (final boolean selected) {
		// Posted to the UI thread so this can be called from any thread.
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Just to be thorough ...
				if ( titleTextView != null ) {
					titleTextView.setSelected(selected);
				}
			}
		});
	}

	
	/**
	 * Checks in the background whether the session has any tags and updates
	 * the tag button image accordingly.
	 */
	private static class SessionTagUpdater
		extends AsyncTask<Session, Void, Boolean>
	{
		private final Context context;
		private final ImageView tagButton;
		
		
		public SessionTagUpdater (
			final Context context, 
			final ImageView tagButton)
		{
			this.context = context;
			this.tagButton = tagButton;
		}
		
		
		@Override
		protected Boolean doInBackground (final Session... params) {
			Boolean result = Boolean.FALSE;
			int count = 0;
			
			Session session = params[0];
			
			// Each tag list is fetched only while the task is not cancelled. The result is true
			// when there is at least one text or contact tag.
			if ( ! isCancelled() ) {
				List<TextTag> tags = session.getTextTags(context);
				count += tags.size();
			}
			
			if ( ! isCancelled() ) {
				List<ContactTag> contactTags = session.getContactTags(context);
				count += contactTags.size();
			}
			
			if ( count > 0 ) {
				result = Boolean.TRUE;
			}
			
			return result;
		}
		
		
		@Override
		protected void onPostExecute (final Boolean hasTags) {
			if ( ! isCancelled() ) {
				if ( hasTags ) {
					this.tagButton.setImageResource(R.drawable.button_tag_active);
				} else {
					this.tagButton.setImageResource(R.drawable.button_tag);
				}
			}
		};
		
	}
	
	
	/**
	 * A Session observer implementation to receive callbacks for changes which
	 * should trigger the session title to update. 
	 */
	private class SessionObserver
		extends Session.Observer
	{
		/**
		 * Keeps register and unregister idempotent across repeated setSession, onResume and
		 * onPause calls.
		 */
		private boolean isRegistered = false;
		
		
		public SessionObserver(final Handler handler) {
			super(handler);
		}
		
		
		/**
		 * Register this observer if it isn't already registered.
		 * 
		 * @param session The session which this observer should receive 
		 * 	notifications for.
		 */
		public synchronized void register (final Session session) {
			if ( ! isRegistered ) {
				isRegistered = true;
				session.registerObserver(getActivity(), this);
			}
		}
		
		
		public void unregister (final Session session) {
			if ( isRegistered ) {
				isRegistered = false;
				session.unregisterObserver(getActivity(), this);
			}
		}
		
		
		/**
		 * @see edu.zalnefen.cnse.cogi.android.mobile.data.Session.Observer#onChange(boolean, edu.zalnefen.cnse.cogi.android.mobile.data.Session)
		 */
		@Override
		public void onChange (final boolean selfChange, final Session session) {
			update();
		}		
	}
	
	
	/**
	 * Handler which receives callbacks from a session delete dialog and performs
	 * the necessary actions to delete the selected session.
	 */
	private class SessionDeleteDialogOnEventHandler
		implements ActionDialog.OnEventHandler
	{
		@Override
		public void onCancelAction (final ActionDialog dialog, final String value) {
			if ( actionMode != null ) {
				actionMode.finish();
			}
		}
		
		@Override
		public void onActionComplete (final ActionDialog dialog, final String value) {					
			// Deleting finishes the host activity instead of finishing the action mode.
			if ( session != null ) {
				// Perform the delete action
				session.delete(getActivity());
				
				// Finish the parent activity
				getActivity().finish();
			} else if ( actionMode != null ) {
				actionMode.finish();				
			}
		}
	}
	
	
	/**
	 * Handler which receives callbacks from a session rename dialog and performs
	 * the necessary actions to rename the selected session.
	 */
	private class SessionRenameDialogOnEventHandler
		implements ActionDialog.OnEventHandler
	{
		@Override
		public void onCancelAction (final ActionDialog dialog, final String value) {
			if ( actionMode != null ) {
				actionMode.finish();
			}
		}
		
		@Override
		public void onActionComplete (final ActionDialog dialog, final String value) {					
			// The new title is saved and the header refreshed. The action mode ends whether or not
			// a session is set.
			if ( session != null ) {
				session.setTitle(value);
				session.update(getActivity());

				update();				
			}
			
			if ( actionMode != null ) {
				actionMode.finish();				
			}
		}
	}
	
	
	/**
	 * Contextual action mode offering rename and delete for the session.
	 */
	private class ActionModeCallback
		implements ActionMode.Callback
	{

		@Override
		public boolean onCreateActionMode(
			final ActionMode mode, 
			final Menu menu) 
		{
			if ( session == null ) {
				return false;
			}
			
			// Inflate the menu for the CAB
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contextual_actions_rename_delete, menu);
			
			// Requires a non-null session.
			mode.setTitle(session.getTitle(getActivity()));
			
			TextView titleView = 
				(TextView) getActivity()
					.getLayoutInflater()
				.inflate(R.layout.ab_mode_custom, null);
			
			titleView.setText(session.getTitle(getActivity()));
			mode.setCustomView(titleView);
			
			// Add rename action item listener
			MenuItem renameItem = menu.findItem(R.id.rename);
			
			renameItem.getActionView().setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						
						// Query and check for any existing dialog
						FragmentTransaction ft = 
							getFragmentManager().beginTransaction();
						// Any earlier dialog with this tag is removed first, so only one rename
						// dialog is shown.
						ActionDialog prevDialog = 
							(ActionDialog)getFragmentManager()
								.findFragmentByTag(TAG_DIALOG_RENAME);
						if ( prevDialog != null ) {
							ft.remove(prevDialog);
						}
						ft.commit();
						
						// Create and display the new dialog
						ActionDialog dialog = 
							ActionDialog.newInstance(
								session.getTitle(getActivity()),
								getString(R.string.session_rename_title), 
								ActionDialog.ActionType.RENAME);
						dialog.setOnEventHandler(
							new SessionRenameDialogOnEventHandler());
						
						// Set the interface to any orientation while
						// the dialog is showing.
						Activity parentActivity = getActivity();
						// The rename dialog allows any orientation. onDestroyActionMode puts back
						// portrait when portrait_only is set. The delete dialog leaves orientation
						// unchanged.
						parentActivity.setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						
						dialog.show(
							getFragmentManager(), 
							TAG_DIALOG_RENAME);			
					}
			});
			
			// Add delete action item listener
			MenuItem deleteItem = menu.findItem(R.id.delete);
			deleteItem.getActionView().setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {

						// Query and check for any existing dialog
						FragmentTransaction ft = 
							getFragmentManager().beginTransaction();
						ActionDialog prevDialog = 
							(ActionDialog)getFragmentManager().findFragmentByTag(TAG_DIALOG_DELETE);
						if ( prevDialog != null ) {
							ft.remove(prevDialog);
						}
						ft.commit();
						
						// Create and display the new dialog
						ActionDialog dialog = ActionDialog.newInstance(
							session.getTitle(getActivity()), getString(R.string.session_delete_title), 
							ActionDialog.ActionType.DELETE);
						dialog.setOnEventHandler(
							new SessionDeleteDialogOnEventHandler());
						
						dialog.show(
							getFragmentManager(), 
							TAG_DIALOG_DELETE);	
					}
			});
			
			appearSelected(true);
			
			return true;
		}


		@Override
		public boolean onPrepareActionMode(
			final ActionMode mode, 
			final Menu menu) 
		{
			// The menu is not changed after creation.
			return false;
		}


		@Override
		public boolean onActionItemClicked(
			final ActionMode mode, 
			final MenuItem item) 
		{
			// Actions are handled by click listeners on the items' action views, not here.
			return false;
		}


		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			appearSelected(false);
			// Clearing this makes onSaveInstanceState record the mode as inactive, and the dialog
			// handlers then skip finishing it.
			actionMode = null;
			
			// Restore interface to portrait orientation (if it was restricted
			//   to portrait).
			Resources res = getResources();
			if ( res.getBoolean(R.bool.portrait_only) ) {
				SessionDividerFragment.this.getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		
	}
	
}
