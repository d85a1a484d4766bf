/*
 * Lets the user pick the number that calls are placed from. A tap returns the pick with RESULT_OK
 * under EXTRA_FROM_NUMBER, and Back returns RESULT_CANCELED. Each onResume clears the list, adds
 * the local device number if it passes the format check, and binds the service. Once the service
 * connects with an account-holding user, an Updater loads that account's FromNumberGroup in the
 * background and adds its contacts. The group field that Updater sets is shared by the add-contact
 * result and the delete action mode, and both do nothing while it is null.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.from;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.InternationalCallsAssistant;

import java.util.List;

public class FromNumberActivity extends CogiActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, CogiServiceProxy.Listener {
    public static final String LOG_TAG = "FromNumberActivity";
    /**
     * Intent extra key that carries the chosen number back to the caller.
     */
    public static final String EXTRA_FROM_NUMBER = "com.cogi.fromnumberpicker.fromnumber";

    /**
     * Request code for the contact picker, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_CONTACT = 6920;

    private final Updater updater;
    private final CogiServiceProxy cogiService;

    private FromNumberGroup group;
    private ListView listView;

    private FromNumberAdapter adapter;

    public FromNumberActivity() {
        cogiService = new CogiServiceProxy();
        updater = new Updater(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_from_number_picker);

        listView = (ListView) findViewById(R.id.call_from_list);
        listView.setOnItemClickListener(FromNumberActivity.this);
        listView.setOnItemLongClickListener(this);

        adapter = new FromNumberAdapter(this);
        listView.setAdapter(adapter);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.ab_from_number);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);

            // This custom back view calls onBackPressed, so it also returns RESULT_CANCELED.
            View view = actionBar.getCustomView().findViewById(R.id.back);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            view = actionBar.getCustomView().findViewById(R.id.menu_add);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch contact picker
                    Intent pickContact = new Intent(Intent.ACTION_PICK);
                    // Restricting the picker to phone data rows makes the returned URI point at a
                    // single number, which is passed to group.addContact.
                    pickContact.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(pickContact, REQUEST_CODE_ADD_CONTACT);
                }
            });
        }

        // With the listener set, each bind in onResume leads to onCogiServiceConnected, which
        // starts the group load.
        cogiService.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Dialer Call From");

        // The whole list is rebuilt on each resume: the local entry now, group contacts once the
        // service connects. Without this clear, returning to the screen would duplicate entries.
        adapter.clear();

        cogiService.bind(this);

        final FromNumberContact local = FromNumberContact.getLocal(this);
        // The local number is added only if it passes the format check. Unlike group contacts, it
        // is added without being reformatted.
        if (local != null && InternationalCallsAssistant.isNumberUsaFormat(local.getPhoneNumber()
                .getPhoneNumber())) {
            adapter.add(local);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the bind in onResume, so the service stays bound only while the activity is
        // in the foreground.
        cogiService.unbind(this);

        updater.cancel(true);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ADD_CONTACT:
                if (resultCode == RESULT_OK) {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Should add this user: " + data.getData());
                    }
                    // group stays null until an Updater's background step has run, so a pick made
                    // before then is only logged. No adapter row is added here in either case.
                    if (group != null) {
                        group.addContact(FromNumberActivity.this, data.getData());
                    } else {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "No from-number group yet to which to add.");
                        }
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Result code from picking a contact to add is " +
                                +resultCode + ", is not ok.");
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);   // There was no selection made...
        super.onBackPressed();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        final FromNumberContact fromNumber = adapter.getItem(position);
        final Intent returnIntent = new Intent();
        // With no item at the position, RESULT_OK is still returned, but without the extra.
        if (fromNumber != null) {
            returnIntent.putExtra(EXTRA_FROM_NUMBER, fromNumber.getPhoneNumber().getPhoneNumber());
        }
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int i,
                                   final long l) {
        final FromNumberContact fromNumber = adapter.getItem(i);
        startSupportActionMode(new LongClickActionModeCallback(fromNumber));
        final ViewGroup viewGroup = (ViewGroup) view;
        // Marks the pressed row as selected while the action mode is open. onDestroyActionMode
        // clears it.
        viewGroup.setSelected(true);
        viewGroup.dispatchSetSelected(true);
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onCogiServiceConnected() {
        try {
            final User currentUser = cogiService.getCurrentUser();
            if (currentUser != null && currentUser.hasAccount()) {
                // A new task is made on each connection because an AsyncTask instance can execute
                // only once.
                final Updater updater = new Updater(this);
                updater.execute(currentUser.getAccount());
            } else {
                Log.w(
                        LOG_TAG,
                        "Current user doesn't have an account, so we can't get the from-number group."
                );
            }
        } catch (RemoteException e) {
            Log.w(
                    LOG_TAG,
                    "Failed to get current user, so we can't get the From-number group either.",
                    e
            );
        }
    }

    @Override
    public void onCogiServiceDisconnected() {
    }

    /**
     * Returning true with no items shows an empty menu and consumes every selection.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Loads the account's from-number group off the UI thread. doInBackground writes the
     * activity's group field, which UI callbacks read later.
     */
    private class Updater extends AsyncTask<Account, Void, List<FromNumberContact>> {
        private final Context context;

        Updater(final Context context) {
            this.context = context;
        }

        @Override
        protected List<FromNumberContact> doInBackground(final Account... params) {
            List<FromNumberContact> contacts = null;
            if (!isCancelled()) {
                // params[0] is the account that onCogiServiceConnected passed to execute.
                group = FromNumberGroup.get(context, params[0]);
                contacts = group.getContacts(context);
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(final List<FromNumberContact> fromNumberContacts) {
            if (!isCancelled()) {
                for (FromNumberContact f : fromNumberContacts) {
                    // A contact whose number passes the check is reformatted in place, or kept raw
                    // if formatting returns null, and then added. A failing contact is removed
                    // from the group itself and triggers its own centered toast, so two failing
                    // contacts show two toasts.
                    if (InternationalCallsAssistant.isNumberUsaFormat(f.getPhoneNumber().getPhoneNumber())) {
                        String corrected = InternationalCallsAssistant.formatPhoneNumber(f
                                .getPhoneNumber()
                                .getPhoneNumber(), context);
                        if (corrected != null) {
                            f.getPhoneNumber().setPhoneNumber(corrected);
                        } else {
                            Log.w(LOG_TAG, "corrected was null!(FromNumberActivity: 362(4/24/14))");
                        }
                        adapter.add(f);
                    } else {
                        group.removeContact(context, f);
                        Toast toast = Toast.makeText(context, context.getString(R.string
                                .nointernationalcallsmessage), Toast
                                .LENGTH_LONG);
                        toast.setGravity(
                                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
                                0,
                                0
                        );
                        toast.show();
                    }
                }

                // The verbose dump lists every contact the load returned, including any just
                // removed from the group.
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "*********************** FromNumberContacts *****************************");
                    for (final FromNumberContact fromNumberContact : fromNumberContacts) {
                        Log.v(LOG_TAG, "  " + fromNumberContact.toString());
                    }
                    Log.v(LOG_TAG, "************************************************************************");
                }
            }
        }
    }

    /**
     * Runs the delete action mode for the one contact that was long-pressed.
     */
    private class LongClickActionModeCallback implements ActionMode.Callback {
        private final FromNumberContact contact;

        LongClickActionModeCallback(final FromNumberContact contact) {
            this.contact = contact;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contextual_actions_delete, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Clears the selection state set on the row in onItemLongClick.
            listView.dispatchSetSelected(false);
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returning false means the menu is not changed after onCreateActionMode has inflated
            // it.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    if (group != null && contact != null) {
                        // The row is removed from the list only if the group reports a successful
                        // removal. The mode closes either way.
                        if (group.removeContact(FromNumberActivity.this, contact)) {
                            adapter.remove(contact);
                        }
                    }
                    mode.finish();
                    return true;
            }
            return false;
        }
    }
}
