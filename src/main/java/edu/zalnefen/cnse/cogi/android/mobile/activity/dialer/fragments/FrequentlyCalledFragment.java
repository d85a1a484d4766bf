/*
 * Shows the dialer's frequently-called list, built from two sources: the device's starred and
 * frequent contacts, and, once the service proxy connects and the current user has an account,
 * that user's own frequent numbers. onResume binds the proxy, fills the caller-number header,
 * clears the adapter and starts the phone task. The user task replaces the adapter contents and
 * then restarts the phone task, so both sources merge by number through the adapter's add. onPause
 * unbinds and cancels both tasks. Numbers dropped for length or format set a static flag that the
 * user task uses to show or hide a notice view.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

/**
 * Screen for viewing calls from contacts.
 */
public class FrequentlyCalledFragment extends Fragment implements CogiServiceProxy.Listener
{
    public static final String LOG_TAG = "FrequentlyCalledFragment";

    /**
     * Reset to false when either task starts and set whenever that task drops a number; only the
     * user task's onPostExecute reads it.
     */
    public static boolean displayInternationalCallsMessage;
    /**
     * Static reference to the notice view of the most recently created view; hidden in
     * onCreateView and shown or hidden when the user task finishes.
     */
    public static View intCallsMessageFrequently;

    private DialerActivity activity;
    private TextView fromNumber;
    private TextView fromNumberTitle;
    private FrequentCallsAdapter mAdapter;
    /**
     * Kept so a newer run can cancel an older one; onPause cancels and nulls both.
     */
    private GetFrequentCallsForPhoneTask getFrequentCallsForPhoneTask;
    private GetFrequentCallsForUserTask getFrequentCallsForUserTask;
    private final CogiServiceProxy cogiServiceProxy = new CogiServiceProxy();

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        // The host must be a DialerActivity; the cast throws otherwise, and the click handlers
        // below call into it.
        this.activity = (DialerActivity) activity;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_frequently_called_list, null);

        final ListView listView = (ListView) view.findViewById(R.id.frequently_called_list);
        intCallsMessageFrequently = view.findViewById(R.id.internationalCallLayoutFrequently);
        intCallsMessageFrequently.setVisibility(View.GONE);


        // Phone number shown above the list, hidden until one is set
        fromNumber = (TextView) view.findViewById(R.id.from_number);
        fromNumber.setVisibility(View.GONE);
        fromNumberTitle = (TextView) view.findViewById(R.id.from_call_title);

        // The caller-number, search and help controls each hand off to the host activity; this
        // fragment keeps no state for them.
        view.findViewById(R.id.callfrom).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                activity.changeFromNumber();
            }
        });

        final View searchButton = view.findViewById(R.id.search);
        searchButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View view)
            {
                activity.findAndCallContact();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id)
            {
                final FrequentCall call = mAdapter.getItem(position);

                if (null != call)
                {
                    // The row's number is the contact's first phone number chosen by the loader
                    // task, dialed through the host activity.
                    final String number = call.getPhoneNumber().getPhoneNumber();
                    Log.v(LOG_TAG, "number:" + number);
                    ((DialerActivity) getActivity()).startCall(number);

                }
                else
                {
                    Log.w(LOG_TAG, "item is null");
                }
            }
        });

        final View helpButton = view.findViewById(R.id.dialer_help);
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                activity.onClickHelp();
            }
        });

        // The adapter is created here, so onResume and both tasks, which all use mAdapter, depend
        // on onCreateView having run first.
        mAdapter = new FrequentCallsAdapter(getActivity());
        listView.setAdapter(mAdapter);


        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The listener is set here, before onResume binds the proxy, so the connection callback
        // reaches this fragment.
        super.onCreate(savedInstanceState);

        // Start listening for Cogi Service connection.
        cogiServiceProxy.setListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Connect to Cogi Service.
        cogiServiceProxy.bind(getActivity());

        // See if we need to display local number on screen
        if (!TextUtils.isEmpty(activity.getFromNumber()))
        {
            // The header name starts as the unknown-contact text, becomes the local-device text
            // when the caller number is this device, and otherwise takes the first contact
            // matching the number, if any.
            String fromContactName = getString(R.string.unknown_contact);

            if (activity.isFromNumberLocalDevice())
            {
                fromContactName = getString(R.string.local_device);
            }
            else
            {
                // See if number matches a contact
                final List<Contact> matches =
                        Contact.findFromPhoneNumber(getActivity(), activity.getFromNumber());

                if (matches.size() > 0)
                {
                    final Contact contact = matches.get(0);
                    fromContactName = contact.getFullDisplayName(getActivity());
                }
            }

            final String unknownContactNumber = getString(R.string.unknown_contact);
            // With no name found the title is just the call-from text; otherwise the name follows
            // it after a colon.
            if (unknownContactNumber.equals(fromContactName))
            {
                fromNumberTitle.setText(R.string.call_from);
            }
            else
            {
                fromNumberTitle.setText(getString(R.string.call_from) + ": " + fromContactName);
            }
            fromNumber.setText(PhoneNumber.formatPhoneNumber(activity.getFromNumber()));
            fromNumber.setVisibility(View.VISIBLE);
        }

        // Get and display the call list, dropping the entries of the previous resume.
        mAdapter.clear();
        // An older phone run is cancelled so its results are not added to the freshly cleared
        // adapter, where a repeated number would sum its count a second time.
        if (null != getFrequentCallsForPhoneTask)
        {
            getFrequentCallsForPhoneTask.cancel(true);
        }
        getFrequentCallsForPhoneTask = new GetFrequentCallsForPhoneTask();
        getFrequentCallsForPhoneTask.execute();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Disconnect from Cogi Service.
        cogiServiceProxy.unbind(getActivity());

        // Cancelling both tasks stops their background loops at the next isCancelled check and
        // keeps results from a paused screen out of the adapter.
        if (null != getFrequentCallsForUserTask)
        {
            getFrequentCallsForUserTask.cancel(true);
            getFrequentCallsForUserTask = null;
        }
        if (null != getFrequentCallsForPhoneTask)
        {
            getFrequentCallsForPhoneTask.cancel(true);
            getFrequentCallsForPhoneTask = null;
        }
    }

    @Override
    public void onCogiServiceDisconnected()
    {
        // no-op
    }

    @Override
    public void onCogiServiceConnected()
    {
        try
        {
            final User currentUser = cogiServiceProxy.getCurrentUser();
            // A null user, or one without an account, leaves only the device contacts in the list.
            if (currentUser != null && currentUser.hasAccount())
            {
                // A previous user task is cancelled so a reconnect does not run two loads at once.
                if (null != getFrequentCallsForUserTask)
                {
                    getFrequentCallsForUserTask.cancel(true);
                }
                getFrequentCallsForUserTask = new GetFrequentCallsForUserTask();
                getFrequentCallsForUserTask.execute(currentUser);
            }
        }
        catch (final RemoteException e)
        {
            // A failed remote call is only logged; the list keeps whatever the phone task shows.
            Log.w(LOG_TAG, "exception encountered", e);
        }
    }

    /**
     * Asynchronous task for obtaining the frequently called phone numbers from the local frequent contacts.
     */
    private class GetFrequentCallsForPhoneTask extends AsyncTask<Void, Void, List<FrequentCall>>
    {
        @Override
        protected List<FrequentCall> doInBackground(final Void... params)
        {
            displayInternationalCallsMessage = false;
            final List<FrequentCall> result = new LinkedList<FrequentCall>();

            if (!isCancelled())
            {
                // Column order matters: the loop reads by index, 0 for the ID, 1 for the name, 2
                // for the contact count and 3 for the last-contact time.
                final String[] projection =
                        {
                                ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.Contacts.TIMES_CONTACTED,
                                ContactsContract.Contacts.LAST_TIME_CONTACTED
                        };

                Cursor contacts = null;
                try
                {
                    // The strequent URI returns starred contacts together with the most frequently
                    // contacted ones.
                    contacts = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_STREQUENT_URI, projection, null, null, null);
                    while (contacts.moveToNext())
                    {
                        // Cancellation is checked on every row and again before the phone lookup,
                        // so a cancelled run stops early and its partial list is not added.
                        if (isCancelled())
                        {
                            break;
                        }

                        final long id = contacts.getLong(0);
                        final Contact contact = Contact.get(getActivity(), id);
                        if (contact != null)
                        {
                            if (isCancelled())
                            {
                                break;
                            }

                            // Only the contact's first phone number becomes the entry; a contact
                            // with no numbers is skipped.
                            final List<PhoneNumber> phoneNumbers = contact.getPhoneNumbers(getActivity());
                            if (phoneNumbers.size() > 0)
                            {
                                final FrequentCall call = new FrequentCall();
                                call.setContact(contact);
                                call.setContactName(contacts.getString(1));
                                call.setPhoneNumber(phoneNumbers.get(0));
                                // The time and count are the contact row's totals, not figures for
                                // the one number chosen above.
                                call.setDate(contacts.getLong(3));
                                call.setTimesCalled(contacts.getInt(2));

                                // strip any foreign calls from list
                                if (call.getPhoneNumber().getPhoneNumber().length() <= 10)
                                {
                                    result.add(call);
                                }
                                else
                                {
                                    // A number over ten characters, such as "+15551234567" with
                                    // 12, is left out and only raises the notice flag.
                                    displayInternationalCallsMessage = true;
                                }
                            }
                        }
                        else
                        {
                            Log.v(LOG_TAG, "Contact is Null, ID: " + id);
                        }

                    }
                }
                catch (final SQLiteException ignored)
                {
                    // Return the calls gathered so far.
                    return result;
                }
                finally
                {
                    // Runs on every exit, including the early return from the catch, so the
                    // partial result still comes back with the cursor closed.
                    if (contacts != null)
                    {
                        contacts.close();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final List<FrequentCall> result)
        {
            if (!isCancelled())
            {
                for (final FrequentCall call : result)
                {
                    // Each entry goes through the adapter's add, which filters, merges by number
                    // and re-sorts, so a contact already listed by the user task gains its count
                    // instead of appearing twice.
                    mAdapter.add(call);
                }
                // The overridden add does not notify the list view, so one refresh follows the
                // whole batch.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asynchronous task for obtaining the frequently called phone numbers of the current Cogi user.
     */
    private class GetFrequentCallsForUserTask extends AsyncTask<User, Void, List<FrequentCall>>
    {
        @Override
        protected List<FrequentCall> doInBackground(final User... params)
        {
            displayInternationalCallsMessage = false;
            final List<FrequentCall> result = new LinkedList<FrequentCall>();

            if (!isCancelled())
            {
                // Only the first argument is read; the fetched list gives each frequent number
                // with its own count and last call time.
                final User cogiUser = params[0];
                final List<User.FrequentCallToNumber> frequentlyCalled = cogiUser.getFrequentPhoneNumbers(getActivity());
                for (final User.FrequentCallToNumber number : frequentlyCalled)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    // find contact info for given phone numbers
                    final List<Contact> matches = Contact.findFromPhoneNumber(getActivity(), number.getPhoneNumber());
                    // The first contact matching the number supplies the name and picture; a
                    // number with no matching contact is left out.
                    if (matches.size() > 0)
                    {
                        final Contact contact = matches.get(0);
                        if (contact != null)
                        {
                            if (isCancelled())
                            {
                                break;
                            }

                            final List<PhoneNumber> phoneNumbers = contact.getPhoneNumbers(getActivity());
                            if (phoneNumbers.size() > 0)
                            {
                                // The user's number must equal the contact's first number as plain
                                // strings; a match on another of the contact's numbers, or the
                                // same number written differently, skips the entry.
                                if (number.getPhoneNumber().equals(phoneNumbers.get(0).getPhoneNumber()))
                                {
                                    final FrequentCall call = new FrequentCall();
                                    call.setContact(contact);
                                    call.setContactName(contact.getFullDisplayName(getActivity()));
                                    call.setPhoneNumber(phoneNumbers.get(0));
                                    // Time and count come from the user's record for this number,
                                    // unlike the phone task, which uses contact totals.
                                    call.setDate(number.getLastCallTime());
                                    call.setTimesCalled(number.getNumberCount());

                                    // A USA-format number is rewritten into the entry's
                                    // PhoneNumber object before being kept; a null rewrite drops
                                    // the entry with a warning, and any other format is dropped
                                    // and raises the notice flag.
                                    if (InternationalCallsAssistant.isNumberUsaFormat(call.getPhoneNumber().getPhoneNumber()))
                                    {
                                        // make sure number is formatted correctly
                                        final String corrected =
                                                InternationalCallsAssistant.formatPhoneNumber(call.getPhoneNumber().getPhoneNumber(), getActivity());
                                        if (corrected != null)
                                        {
                                            call.getPhoneNumber().setPhoneNumber(corrected);
                                            result.add(call);
                                        }
                                        else
                                        {
                                            Log.w(LOG_TAG, "corrected was null!(FrequentlyCalledFragment: 347(4/24/14))");
                                        }
                                    }
                                    else
                                    {
                                        displayInternationalCallsMessage = true;
                                    }
                                }
                            }
                        }
                        else
                        {
                            Log.v(LOG_TAG, "Contact is Null");
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final List<FrequentCall> result)
        {
            if (!isCancelled())
            {
                // Clearing first removes any phone-task rows already shown, so the user entries
                // start from an empty, freshly sorted list.
                mAdapter.clear();
                for (final FrequentCall call : result)
                {
                    mAdapter.add(call);
                }
                mAdapter.notifyDataSetChanged();

                if (displayInternationalCallsMessage)
                {
                    intCallsMessageFrequently.setVisibility(View.VISIBLE);
                }
                else
                {
                    intCallsMessageFrequently.setVisibility(View.GONE);
                }

                // The clear above also removed the phone entries, so they load again on top.
                if (null != getFrequentCallsForPhoneTask)
                {
                    // Cancelling first keeps an earlier phone run from adding its rows as well;
                    // the new run's entries then merge by number into the user entries, summing
                    // their counts.
                    getFrequentCallsForPhoneTask.cancel(true);
                }
                getFrequentCallsForPhoneTask = new GetFrequentCallsForPhoneTask();
                getFrequentCallsForPhoneTask.execute();
            }
        }
    }
}
