/*
 * Shows the user's sessions in a single-choice ListView backed by a SessionArrayAdapter. A tap is
 * passed to the host activity, and a long press opens a contextual action mode with rename, delete
 * and details actions. The host must call setSessions after onCreateView, because the adapter is
 * created there on first use and needs the list view. While the fragment is resumed, it binds a
 * service proxy and watches connectivity, and both feed cloud and Wi-Fi-only flags to the adapter.
 * The selected session and whether action mode was open are saved with instance state and replayed
 * when the adapter is first built.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.notebook;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.android.utils.NetworkMonitor;
import edu.zalnefen.cnse.cogi.android.mobile.activity.sessiondetails.SessionDetailsActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.DemoPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.ActionDialog;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.List;

public class SessionListFragment extends Fragment
        implements NetworkMonitor.Listener, CogiServiceProxy.Listener {

    public static final String LOG_TAG = "SessionListFragment";

    /**
     * Dialog tags let removeDialog find and drop an earlier dialog of the same kind before a new
     * one is shown under that tag.
     */
    private static final String TAG_ACTION_DELETE = "dialog.tag.action.delete";

    private static final String TAG_ACTION_RENAME = "dialog.tag.action.rename";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_IN_ACTION_MODE = "sessionlistfragment.actionmode";
    private static final String KEY_SELECTED_SESSION =
            "sessionlistfragment.selectedsession";

    private ListView listView;
    private SessionArrayAdapter sessionArrayAdapter;
    private OnSessionSelectedListener listener;
    private ActionMode actionMode;
    /**
     * Set in onCreate when restored state shows action mode was open. It is consumed once, in
     * setSessions, when the adapter is first created, because the mode cannot be prepared before
     * the adapter exists.
     */
    private boolean shouldStartActionMode = false;
    /**
     * The session the action mode works on. It is assigned on long press or restored from the
     * bundle, and it is read by the rename, delete and details handlers.
     */
    private Session selectedSession;
    private TextView noResultsView;

    /**
     * The listener is set in onCreate, the proxy is bound in onResume and unbound in onPause.
     */
    private CogiServiceProxy cogiService = new CogiServiceProxy();

    private final NetworkMonitor networkMonitor = new NetworkMonitor();
    /**
     * These flags are cached here so that an adapter created later in setSessions starts with the
     * latest values. onCogiServiceConnected and onConnectivityAction update them.
     */
    private boolean currentUserHasCloud = false;
    private boolean isCloudSyncAllowed = false;
    private boolean isWifiOnlyDisablingSync = false;

    /**
     * Looks up any fragment with the given tag in the activity's support fragment manager and
     * removes it if found. The commit allows state loss, so it does not throw when called after
     * the activity has saved its state.
     */
    private void removeDialog(String tag) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        AppCompatDialogFragment prev = (AppCompatDialogFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Opens a rename dialog prefilled with the selected session's current title, and hands the
     * result to SessionRenameHandler. With no selected session it only logs.
     */
    private void showEditSessionTitleDialog() {
        if (selectedSession != null) {
            removeDialog(TAG_ACTION_RENAME);

            // Create and show the dialog.
            ActionDialog dialog = ActionDialog.newInstance(selectedSession.getTitle(getActivity()),
                    getResources().getString(R.string.session_rename_title),
                    ActionDialog.ActionType.RENAME);
            dialog.setOnEventHandler(new SessionRenameHandler());

            // Let the sensor decide the orientation while the dialog is displayed.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            dialog.show(getFragmentManager(), TAG_ACTION_RENAME);
        } else {
            Log.w(LOG_TAG, "showEditSessionTitleDialog, but selectedSession is null.");
        }
    }

    /**
     * Both outcomes close the action mode. Only completion saves the new title.
     */
    private class SessionRenameHandler implements ActionDialog.OnEventHandler {
        @Override
        public void onCancelAction(ActionDialog dialog, String input) {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onCancelAction(..., " + input + ")");
            }
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }

        @Override
        public void onActionComplete(ActionDialog dialog, String input) {
            if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "selected session should be renamed: "
                        + String.valueOf(selectedSession));
            }
            // The title is saved only while an action mode is still open. If the mode has already
            // ended, the input is dropped.
            if (actionMode != null) {
                if (selectedSession != null) {
                    selectedSession.setAndSaveTitle(input, getActivity());
                } else {
                    Log.w(LOG_TAG, "selectedSession is null onActionComplete to " + input);
                }
                // Redraws the rows so the renamed title appears in the list.
                sessionArrayAdapter.notifyDataSetChanged();
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    /**
     * Drives the contextual bar for selectedSession. onDestroyActionMode is the one place that
     * resets the fragment's actionMode field and the list check state no matter how the mode
     * ended.
     */
    private class SessionActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Re-checks the selected session's row after clearing any other check, so the
            // highlighted row matches the session the bar acts on.
            int position = sessionArrayAdapter.getPosition(selectedSession);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onPrepareActionmode, position: " + position);
            }
            clearSelection();
            listView.setItemChecked(position, true);
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onCreateActionMode");
            }

            MenuInflater inflater = actionMode.getMenuInflater();
            // Demo mode inflates a different menu resource for the same rename and delete actions.
            if (DemoPreferences.DemoMode.get(getActivity())) {
                inflater.inflate(R.menu.contextual_actions_rename_delete_demo, menu);
            } else {
                inflater.inflate(R.menu.contextual_actions_rename_delete, menu);
            }

            // The bar's custom title view shows the selected session's title. The long-press
            // handler assigns that session just before it starts the mode.
            TextView title = (TextView) View.inflate(getActivity(),
                    R.layout.ab_mode_custom, null);
            title.setText(selectedSession.getTitle(getActivity()));
            actionMode.setCustomView(title);

            // Rename and delete are action-view items, so their clicks are wired on the item views
            // here. onActionItemClicked handles only the details item.
            MenuItem rename = menu.findItem(R.id.rename);
            View renameView = MenuItemCompat.getActionView(rename);
            renameView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectedSession != null) {
                        showEditSessionTitleDialog();
                    } else {
                        // With no session to rename, the mode is closed instead of opening a
                        // dialog.
                        if (SessionListFragment.this.actionMode != null) {
                            SessionListFragment.this.actionMode.finish();
                            SessionListFragment.this.actionMode = null;
                        }
                        Log.w(LOG_TAG, "onActionItemClicked rename, but no selectedSession");
                    }
                }
            });

            MenuItem delete = menu.findItem(R.id.delete);
            View deleteView = MenuItemCompat.getActionView(delete);

            deleteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickDeleteSelectedSession();
                }
            });

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onDestroyActionMode");
            }

            // Clearing the field lets the tap handler and long-press handler see that no mode is
            // active. The next long press can then start a new one.
            SessionListFragment.this.actionMode = null;

            if (sessionArrayAdapter != null) {
                sessionArrayAdapter.notifyDataSetChanged();
            }

            clearSelection();

            // Restore the portrait lock on portrait-only layouts.
            boolean portraitOnly = getResources().getBoolean(R.bool.portrait_only);
            if (portraitOnly) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem actionItem) {

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "onActionItemClicked");
            }

            int itemId = actionItem.getItemId();
            // Details opens SessionDetailsActivity with the session as a parcelable extra, and
            // leaves the action mode open. With no session it closes the mode instead.
            if (itemId == R.id.details) {
                if (selectedSession != null) {
                    Intent intent = new Intent(getActivity(), SessionDetailsActivity.class);
                    intent.putExtra("com.cogi.activity.session.extra.session", selectedSession);
                    SessionListFragment.this.startActivity(intent);
                } else {
                    if (SessionListFragment.this.actionMode != null) {
                        SessionListFragment.this.actionMode.finish();
                        SessionListFragment.this.actionMode = null;
                    }
                    Log.w(LOG_TAG, "onActionItemClicked details, but no selectedSession");
                }
            }
            // Returns false for every item, including details.
            return false;
        }

    }

    /**
     * The host activity is expected to implement this interface. It extends the play-all listener
     * so onCreateView can cast the activity once and setSessions can pass the same object to the
     * adapter.
     */
    interface OnSessionSelectedListener extends SessionArrayAdapter.OnPlayAllListener {
        /**
         * Notify the container activity that the session list item has
         * been selected.
         *
         * @param session       The selected session.
         * @param shouldPlay    If the caller wants playback to resume immediately.
         * @param imageNoteCount
         */
        void onSelectSession(Session session, boolean shouldPlay,
                             int imageNoteCount, boolean hasTranscriptOrAsr);
    }

    /**
     * Registers for proxy callbacks, then restores the selection. A saved open action mode is only
     * recorded in shouldStartActionMode, because the list has no adapter yet at this point.
     */
    @Override
    public final void onCreate(Bundle inState) {
        super.onCreate(inState);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreate");
        }

        cogiService.setListener(this);

        if(inState != null) {
            selectedSession = inState.getParcelable(KEY_SELECTED_SESSION);
            boolean shouldStartActionMode = inState.getBoolean(KEY_IN_ACTION_MODE);
            if(shouldStartActionMode && actionMode == null) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onCreate, needs to start actionMode, selectedSession: "
                            + selectedSession);
                }

                this.shouldStartActionMode = true;
            }
        }
    }

    /**
     * Starts the network monitor and binds the service. If the proxy already reports a connection,
     * the connected handler runs at once so the flags refresh without waiting for a callback.
     */
    @Override
    public void onResume() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onResume");
        }

        super.onResume();

        networkMonitor.start(getContext(), this);

        cogiService.bind(getContext());
        if(cogiService.isConnected()) {
            onCogiServiceConnected();
        }
    }

    /**
     * Undoes onResume: unbinds the proxy and stops the monitor. It also stops the adapter's
     * observers, if an adapter exists, before the superclass call.
     */
    @Override
    public void onPause() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onPause");
        }
        cogiService.unbind(getContext());
        networkMonitor.stop();

        if(sessionArrayAdapter != null) {
            sessionArrayAdapter.stopObservers();
        }
        super.onPause();
    }

    /**
     * Recomputes whether the Wi-Fi-only setting is blocking sync on the current network, caches
     * the result, and refreshes the adapter with it if one exists.
     */
    @Override
    public void onConnectivityAction() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onConnectivityAction");
        }

        isWifiOnlyDisablingSync = SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(getContext());

        if(sessionArrayAdapter != null) {
            sessionArrayAdapter.setIsWifiOnlyDisablingSync(isWifiOnlyDisablingSync);
            sessionArrayAdapter.refresh();
        }
    }

    /**
     * Unchecks every row. It does nothing before onCreateView has set listView.
     */
    public void clearSelection() {
        if(listView != null) {
            listView.clearChoices();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onSaveInstanceState, actionMode: " + actionMode
                    + ", selectedSession: " + selectedSession);
        }

        // Saves whether a mode is active, not the mode itself. The selected session is saved even
        // when it is null, and onCreate then reads back null.
        outState.putBoolean(KEY_IN_ACTION_MODE, actionMode != null);
        outState.putParcelable(KEY_SELECTED_SESSION, selectedSession);
    }

    /**
     * Takes the listener from the host activity. If the cast fails, listener stays null and taps
     * are not forwarded, but long press and action mode still work.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        try {
            listener = (OnSessionSelectedListener) getActivity();
        } catch (ClassCastException cce) {
            Log.w(LOG_TAG, "Activity, " + getActivity().getClass().getName()
                    + ", does not implement OnSessionSelectedListener");
        }

        View v = inflater.inflate(R.layout.fragment_session_list, container);
        listView = (ListView) v.findViewById(android.R.id.list);
        noResultsView = (TextView) v.findViewById(R.id.no_results);

        // Single choice mode lets the action mode callbacks check exactly one row.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item,
                    int position, long id) {
                if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onItemClick(parent, " + item + ", " + position
                            + ", " + id + ")");
                }

                // While an action mode is open, a tap only ends it. Otherwise a session row is
                // reported to the listener with shouldPlay false, and a non-session row is
                // ignored.
                ListItem selectedItem = sessionArrayAdapter.getItem(position);

                if(actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

                else if(selectedItem != null && selectedItem.isSession()
                        && sessionArrayAdapter != null) {
                    // The cast holds because isSession returns true here, as SessionListItem does.
                    SessionListItem sessionItem = (SessionListItem)selectedItem;

                    // Trigger listener event.
                    if(listener != null) {
                        listener.onSelectSession(sessionItem.getSession(), false,
                                sessionItem.getImageNoteCount(),
                                sessionItem.hasTranscriptOrAsr());
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // Starts action mode only when none is active and the row holds a session. It records
            // selectedSession first because onCreateActionMode reads its title. Returning true
            // consumes the press; returning false leaves it unhandled.
            @Override
            public synchronized boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {

                if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onItemLongClick(parent, " + view + ", "
                            + position + ", " + id + ")");
                }

                ListItem selectedItem
                        = sessionArrayAdapter.getItem(position);

                if (actionMode == null && selectedItem != null
                        && selectedItem.isSession()) {
                    selectedSession = sessionArrayAdapter.getSessionAtPosition(position);
                    actionMode = ((AppCompatActivity) getActivity())
                            .startSupportActionMode(
                                    new SessionActionModeCallback());
                    return true;
                } else {
                    if(Log.isLoggable(LOG_TAG, Log.INFO)) {
                        Log.i(LOG_TAG, "selectedItem is not a session,"
                                + " or there is an active actionMode.");
                    }
                }

                return false;
            }
        });
        return v;
    }

    /**
     * Handles three cases. The first call builds the adapter with the cached flags and shows the
     * list, even if the list is empty. A later empty list in search-results mode hides the list
     * and shows the no-results view without refreshing the adapter. Any other call refreshes the
     * adapter and shows the list. For example, a first call with 0 items shows an empty list,
     * while a later search with 0 results shows the message.
     */
    public void setSessions(List<SessionListItem> sessionItems) {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "setSessions(" + sessionItems.size() + " sessions), sessionArrayAdapter: "
                    + sessionArrayAdapter);
        }

        if(sessionArrayAdapter == null) {
            sessionArrayAdapter = new SessionArrayAdapter(getActivity(), sessionItems, null);
            sessionArrayAdapter.setOnPlayAllListener(listener);
            sessionArrayAdapter.setUserHasCloud(currentUserHasCloud);
            sessionArrayAdapter.setIsCloudSyncAllowed(isCloudSyncAllowed);
            sessionArrayAdapter.setIsWifiOnlyDisablingSync(isWifiOnlyDisablingSync);
            listView.setAdapter(sessionArrayAdapter);
            listView.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);

            // Replays an action mode that was open before recreation, now that the adapter can
            // report the selected row's position.
            if(shouldStartActionMode) {
                shouldStartActionMode = false;
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(
                        new SessionActionModeCallback());
            }
        }

        // If the session list is empty and the user is performing a session query,
        // show a "no results"-type informative message.
        else if (sessionArrayAdapter.isSearchResultsMode() && sessionItems.size() <= 0) {
            listView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
        }

        else {
            sessionArrayAdapter.refresh(sessionItems);
            listView.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);
        }
    }

    public SessionArrayAdapter getSessionArrayAdapter() {
        return sessionArrayAdapter;
    }

    /**
     * Asks the service for the session in progress. If its id equals the selected session's id, an
     * information dialog refuses the delete. Otherwise a confirmation dialog names the session.
     * Both dialogs close the action mode when dismissed. If the service call throws
     * RemoteException, only a warning is logged and the mode stays open.
     */
    void onClickDeleteSelectedSession() {
        if (selectedSession != null) {
            // Drops any earlier delete dialog so the new one can be shown under the same tag.
            removeDialog(TAG_ACTION_DELETE);

            try {
                Session currentSession = cogiService.getCurrentSession();

                // If the selected session is currently active...
                if(currentSession != null
                        &&  currentSession.getId() == selectedSession.getId()) {
                    CogiAlertDialog alertDialog = new CogiAlertDialog();
                    alertDialog.setTitle(getString(R.string.session_delete_title_active));
                    alertDialog.setMessage(getString(R.string.can_not_delete_current_session));
                    alertDialog.setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

                    // Ends the action mode however the dialog closes, whether by OK or by
                    // dismissal.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if(actionMode != null) {
                                actionMode.finish();
                                actionMode = null;
                            }
                        }
                    });

                    alertDialog.show(getFragmentManager(), TAG_ACTION_DELETE);
                }

                // Otherwise, if the selected session is inactive...
                else {
                    CogiAlertDialog alertDialog = new CogiAlertDialog();
                    alertDialog.setTitle(getString(R.string.session_delete_title));
                    alertDialog.setMessage(selectedSession.getTitle(getActivity()));

                    alertDialog.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.w(LOG_TAG, "selected session should be deleted: "
                                        + String.valueOf(selectedSession));
                                // selectedSession is checked again because the dialog can outlive
                                // the state seen when it opened. On confirm, it records an
                                // analytics event, deletes the session's stored data, removes it
                                // from the adapter and resets the sync throttle state.
                                if (selectedSession != null) {
                                    FirebaseAnalyticsWrapper.sendTrackerWithLabel(getActivity(),
                                            FirebaseAnalyticsWrapper.AnalyticsCategory.SESSION,
                                            FirebaseAnalyticsWrapper.AnalyticsAction.DELETE_SESSION,
                                            "List");

                                    selectedSession.delete(getActivity());
                                    sessionArrayAdapter.remove(selectedSession);
                                    SyncPreferences.SyncThrottleState.reset(getContext());
                                } else {
                                    Log.w(LOG_TAG, "selectedSession is null on click ok "
                                            + "to delete");
                                }
                                sessionArrayAdapter.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });

                    // Cancel only dismisses. The dismiss listener below then closes the action
                    // mode.
                    alertDialog.setNegativeButton(getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if(actionMode != null) {
                                actionMode.finish();
                                actionMode = null;
                            }
                        }
                    });

                    alertDialog.show(getFragmentManager(), TAG_ACTION_DELETE);
                }

            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Couldn't get current session in order to see " +
                        "if it's ok to delete a session.");
            }

        } else {
            // With nothing selected, the mode is closed without a dialog.
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            Log.w(LOG_TAG, "onActionItemClicked delete, but no selectedSession");
        }
    }

    /**
     * Disconnection is ignored, so the flags keep their last values.
     */
    @Override
    public void onCogiServiceDisconnected() {
    }

    /**
     * Reads both sync preferences first, then the current user's CLOUD feature, and pushes all
     * three values to the adapter if it exists. With no user, the cloud flag is cleared but the
     * adapter is not updated. A RemoteException is swallowed after the preferences are read, so
     * those two flags keep their new values.
     */
    @Override
    public void onCogiServiceConnected() {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCogiServiceConnected");
        }

        try {
            isCloudSyncAllowed = SyncPreferences.CloudSyncAllowed.isAllowed(getContext());
            isWifiOnlyDisablingSync = SyncPreferences.WifiOnly.wifiDisabledWifiSyncOnly(getContext());

            // Update the session array adapter to reflect user features
            User currentUser = cogiService.getCurrentUser();

            if(currentUser != null) {
                boolean featureCloudPresent = currentUser.hasFeature(getContext(),
                        "CLOUD");
                currentUserHasCloud = featureCloudPresent;

                if (sessionArrayAdapter != null) {
                    sessionArrayAdapter.setUserHasCloud(featureCloudPresent);
                    sessionArrayAdapter.setIsCloudSyncAllowed(isCloudSyncAllowed);
                    sessionArrayAdapter.setIsWifiOnlyDisablingSync(isWifiOnlyDisablingSync);
                    sessionArrayAdapter.refresh();
                }
            } else {
                currentUserHasCloud = false;
            }
        } catch(RemoteException ex) {
        }
    }
}
