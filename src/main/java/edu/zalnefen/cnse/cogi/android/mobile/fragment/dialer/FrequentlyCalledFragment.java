/*
 * Shows the dialer's frequently called list and the number that calls will be placed from, loading
 * rows from two sources on background tasks. onResume binds the service proxy, clears the adapter
 * and starts the phone task, which reads the device's frequent contacts; once the proxy reports a
 * connection and the current user has an account, the user task loads that user's frequent
 * numbers. When the user task finishes, it replaces the adapter contents and restarts the phone
 * task, so both sets end up merged by the adapter. onPause unbinds the proxy and cancels both
 * tasks, and the static displayInternationalCallsMessage flag is shared by the tasks to control
 * the international-calls notice.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.dialer;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.DialerActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.InternationalCallsAssistant;

import java.util.LinkedList;
import java.util.List;

public class FrequentlyCalledFragment extends Fragment implements CogiServiceProxy.Listener {
    public static final String LOG_TAG = FrequentlyCalledFragment.class.getSimpleName();
    /**
     * Set by either task when it skips a number it cannot show; because it is static, it is shared
     * by every instance of the fragment, and each task resets it to false when its background work
     * starts.
     */
    public static boolean displayInternationalCallsMessage = false;
    /**
     * Created once per fragment instance; it is bound in onResume and unbound in onPause, and its
     * listener is this fragment, set in onCreate.
     */
    private final CogiServiceProxy cogiServiceProxy;
    private FrequentCallsAdapter mAdapter;
    private TextView fromNumber, fromNumberTitle;
    /**
     * Static, so it holds the notice view of whichever instance last ran onCreateView; the user
     * task toggles its visibility after loading.
     */
    public static View intCallsMessageFrequently;
    private DialerActivity activity;

    public FrequentlyCalledFragment() {
        cogiServiceProxy = new CogiServiceProxy();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a DialerActivity: the cast throws ClassCastException otherwise, and the
        // click handlers below call its methods through this field.
        this.activity = (DialerActivity) activity;
    }

    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_frequently_called_list, null);

        ListView list = (ListView) contentView.findViewById(R.id.frequently_called_list);
        // The notice and the from-number text start hidden; onResume shows the number, and the
        // user task's onPostExecute shows the notice.
        intCallsMessageFrequently = contentView.findViewById(R.id.internationalCallLayoutFrequently);
        intCallsMessageFrequently.setVisibility(View.GONE);
        fromNumber = (TextView) contentView.findViewById(R.id.from_number);
        fromNumber.setVisibility(View.GONE);
        fromNumberTitle = (TextView) contentView.findViewById(R.id.from_call_title);

        View view = contentView.findViewById(R.id.callfrom);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.changeFromNumber();
            }
        });

        View searchButton = contentView.findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.findAndCallContact();
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // Positions index straight into the adapter's sorted list, so the tapped row's
                // stored number is what gets passed to the activity to start the call.
                FrequentCall item = mAdapter.getItem(position);
                if (item != null) {
                    String number = item.getPhoneNumber().getPhoneNumber();
                    Log.v(LOG_TAG, "number:" + number);

                    DialerActivity activity = (DialerActivity) getActivity();
                    activity.startCall(number);
                } else {
                    Log.w(LOG_TAG, "item is null");
                }
            }
        });

        View helpView = contentView.findViewById(R.id.dialer_help);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onClickHelp();
            }
        });

        mAdapter = new FrequentCallsAdapter(getActivity());
        list.setAdapter(mAdapter);


        return contentView;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cogiServiceProxy.setListener(this);
    }

    public void onResume() {
        super.onResume();
        cogiServiceProxy.bind(getActivity());
        // When a from-number is set, it is shown as the first matching contact's short name; with
        // no match, the label stays the unknown-contact string and the formatted number is shown
        // instead.
        if(!TextUtils.isEmpty(activity.getFromNumber())) {
            List<Contact> fromContact = Contact.findFromPhoneNumber(getActivity(),
                    activity.getFromNumber());
            String displayName = getString(R.string.unknown_contact);
            if (fromContact.size() > 0) {
                Contact contact = fromContact.get(0);
                displayName = contact.getShortDisplayName(getActivity());
                Log.v(LOG_TAG,"displayname: " + displayName);
            }

            // Choosing by string equality means that a contact whose short name is exactly the
            // unknown-contact text also shows the number.
            if (displayName.equals(getString(R.string.unknown_contact)))
                fromNumber.setText(PhoneNumberUtils.formatNumber(activity.getFromNumber()));
            else
                fromNumber.setText(displayName);
        }

        // The title and number are revealed for any non-null from-number, including an empty one,
        // for which the text set above is left unchanged.
        if(activity.getFromNumber() != null) {
            fromNumberTitle.setText(R.string.call_from);
            fromNumber.setVisibility(View.VISIBLE);
        }

        // Entries from the previous resume are dropped before the phone task adds its own.
        mAdapter.clear();
        // A phone task still running is cancelled; its onPostExecute then skips adding, so its
        // counts are not merged into the list a second time.
        if (getFrequentCallsForPhoneTask != null)
            getFrequentCallsForPhoneTask.cancel(true);
        getFrequentCallsForPhoneTask = new GetFrequentCallsForPhoneTask();
        getFrequentCallsForPhoneTask.execute();
    }

    public void onPause() {
        super.onPause();
        // Both tasks are cancelled and dropped; their onPostExecute checks isCancelled, so results
        // finishing after the pause never touch the adapter.
        cogiServiceProxy.unbind(getActivity());
        if (getFrequentCallsForUserTask !=  null) {
            getFrequentCallsForUserTask.cancel(true);
            getFrequentCallsForUserTask = null;
        }
        if (getFrequentCallsForPhoneTask != null) {
            getFrequentCallsForPhoneTask.cancel(true);
            getFrequentCallsForPhoneTask = null;
        }
    }

    private GetFrequentCallsForUserTask getFrequentCallsForUserTask;

    /**
     * Runs when the proxy connects after bind; a user without an account gets only the
     * phone-sourced rows, and a RemoteException from the service is logged with no user task
     * started.
     */
    public void onCogiServiceConnected() {
        try {
            User currentUser = cogiServiceProxy.getCurrentUser();
            if (currentUser != null && currentUser.hasAccount()) {
                if (getFrequentCallsForUserTask != null) {
                    getFrequentCallsForUserTask.cancel(true);
                }
                getFrequentCallsForUserTask = new GetFrequentCallsForUserTask();
                getFrequentCallsForUserTask.execute(currentUser);
            }
        } catch (RemoteException re) {
            Log.w(LOG_TAG, "exception encountered", re);
        }
    }

    public void onCogiServiceDisconnected() {

    }

    private GetFrequentCallsForPhoneTask getFrequentCallsForPhoneTask;

    private class GetFrequentCallsForUserTask extends AsyncTask<User, Void, List<FrequentCall>> {

        @Override
        protected List<FrequentCall> doInBackground(User... args) {
            displayInternationalCallsMessage = false;
            List<FrequentCall> frequentCalls = new LinkedList<FrequentCall>();
            if (isCancelled()) {
                return frequentCalls;
            }

            List<User.FrequentCallToNumber> frequentNumbers =
                    args[0].getFrequentPhoneNumbers(getActivity());
            for (User.FrequentCallToNumber number : frequentNumbers) {
                // Cancellation is polled before each lookup; a cancelled run returns what it has
                // so far, which onPostExecute then ignores.
                if (isCancelled()) {
                    return frequentCalls;
                }
                List<Contact> contacts =
                        Contact.findFromPhoneNumber(getActivity(), number.getPhoneNumber());
                // Only the first contact that matches the number is used; numbers with no matching
                // contact are skipped without setting the notice flag.
                if (contacts.size() > 0) {
                    Contact contact = contacts.get(0);

                    if (contact != null) {
                        if (isCancelled()) {
                            return frequentCalls;
                        }

                        List<PhoneNumber> phoneNumbers = contact.getPhoneNumbers(getActivity());

                        // The row is kept only when the contact's first phone number is exactly
                        // the same string as the frequent number; a contact reached through its
                        // second number, or through a differently formatted one, is skipped.
                        if(phoneNumbers.size() > 0 && (number.getPhoneNumber().equals(phoneNumbers.get(0).getPhoneNumber()))) {
                            FrequentCall frequentCall = new FrequentCall();

                            frequentCall.setContact(contact);
                            frequentCall.setContactName(contact.getFullDisplayName(getActivity()));
                            frequentCall.setPhoneNumber(phoneNumbers.get(0));
                            frequentCall.setDate(number.getLastCallTime());
                            frequentCall.setTimesCalled(number.getNumberCount());

                            // Numbers that isNumberUsaFormat accepts are rewritten by
                            // formatPhoneNumber on the PhoneNumber object the row holds before the
                            // row is kept; any other number is skipped and raises the
                            // international-calls notice flag.
                            if (InternationalCallsAssistant
                                    .isNumberUsaFormat(frequentCall.getPhoneNumber().getPhoneNumber())) {
                                String corrected = InternationalCallsAssistant.formatPhoneNumber(
                                        frequentCall.getPhoneNumber().getPhoneNumber(), getActivity());

                                if (corrected != null) {
                                    frequentCall.getPhoneNumber().setPhoneNumber(corrected);
                                    frequentCalls.add(frequentCall);
                                } else {
                                    Log.w(LOG_TAG,
                                            "corrected was null!(FrequentlyCalledFragment: 347(4/24/14))");
                                }
                            } else {
                                displayInternationalCallsMessage = true;
                            }
                        }
                    } else {
                        Log.v(LOG_TAG, "Contact is Null");
                    }
                }
            }

            return frequentCalls;
        }

        @Override
        protected void onPostExecute(List<FrequentCall> frequentCalls) {
            if (!isCancelled()) {
                mAdapter.clear();
                // User rows go in first; the adapter merges duplicates by number and sorts, so
                // later phone rows with a matching number add their counts to these.
                for (FrequentCall frequentCall : frequentCalls) {
                    mAdapter.add(frequentCall);
                }
                mAdapter.notifyDataSetChanged();

                if (displayInternationalCallsMessage) {
                    intCallsMessageFrequently.setVisibility(View.VISIBLE);
                } else {
                    intCallsMessageFrequently.setVisibility(View.GONE);
                }

                // The clear above also removed the phone entries, so they load again on top.
                if (getFrequentCallsForPhoneTask != null)
                    getFrequentCallsForPhoneTask.cancel(true);
                getFrequentCallsForPhoneTask = new GetFrequentCallsForPhoneTask();
                getFrequentCallsForPhoneTask.execute();
            }
        }

    }

    private class GetFrequentCallsForPhoneTask extends AsyncTask<Void, Void, List<FrequentCall>> {

        @Override
        protected List<FrequentCall> doInBackground(Void... arg0) {
            displayInternationalCallsMessage = false;
            List<FrequentCall> frequentCalls = new LinkedList<FrequentCall>();
            if (isCancelled()) {
                return frequentCalls;
            }

            // Column order here fixes the cursor indexes used below: 0 is the contact id, 1 the
            // display name, 2 the times contacted and 3 the last contact time.
            String[] projection = {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Data.TIMES_CONTACTED,
                    ContactsContract.Data.LAST_TIME_CONTACTED,
            };
            Cursor mCursor = null;
            // A SQLiteException during the query or while reading ends the work quietly; the rows
            // collected so far are still returned, and the finally block closes the cursor.
            try {

                // CONTENT_STREQUENT_URI returns starred and frequently contacted contacts; no
                // selection or sort order is given, and the adapter does the ordering by count.
                mCursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_STREQUENT_URI,
                        projection, null, null, null);
                while (mCursor.moveToNext()) {
                    if (isCancelled()) {
                        break;
                    }

                    long id = mCursor.getLong(0);
                    // Each cursor row becomes at most one FrequentCall, built from the contact's
                    // first phone number, with the times-contacted column as its count.
                    Contact contact = Contact.get(getActivity(), id);
                    if (contact != null) {
                        if (isCancelled()) {
                            break;
                        }

                        List<PhoneNumber> phoneNumbers = contact.getPhoneNumbers(getActivity());
                        if(phoneNumbers.size() > 0) {
                            FrequentCall frequentCall = new FrequentCall();

                            frequentCall.setContact(contact);
                            frequentCall.setContactName(mCursor.getString(1));
                            frequentCall.setPhoneNumber(phoneNumbers.get(0));
                            frequentCall.setDate(mCursor.getLong(3));
                            frequentCall.setTimesCalled(mCursor.getInt(2));

                            // Numbers longer than ten characters are left out and raise the notice
                            // flag, so "+15551234567" is skipped while "5551234567" is kept.
                            if (frequentCall.getPhoneNumber().getPhoneNumber().length() <= 10) {
                                frequentCalls.add(frequentCall);
                            } else {
                                displayInternationalCallsMessage = true;
                            }
                        }
                    } else {
                        Log.v(LOG_TAG, "Contact is Null, ID: " + id);
                    }
                }
            } catch(SQLiteException e) {
                //Ignore
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }

            return frequentCalls;
        }

        @Override
        protected void onPostExecute(List<FrequentCall> frequentCalls) {
            if (!isCancelled()) {
                // These rows are appended without clearing, so they merge with any user rows
                // already in the adapter; a number already listed adds its count instead of making
                // a new row.
                for (FrequentCall frequentCall : frequentCalls) {
                    mAdapter.add(frequentCall);
                }
                mAdapter .notifyDataSetChanged();
            }
        }

    }
}
