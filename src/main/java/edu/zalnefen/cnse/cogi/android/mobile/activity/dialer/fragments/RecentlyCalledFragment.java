/*
 * Shows the numbers the user has dialed and starts a new call through the hosting DialerActivity
 * when one is tapped. Each onResume refreshes a "call from" header from the activity's chosen from
 * number and starts a GetRecentCallsTask that reads all calls off the UI thread. The task's
 * onPostExecute then replaces the adapter's contents. The static displayInternationalCallsMessage
 * flag carries the background scan's result to the UI thread, where it decides whether the
 * international-calls banner is shown. onAttach must run before onCreateView because it creates
 * the adapter that the list binds to.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Contact;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.InternationalCallsAssistant;

import java.util.LinkedList;
import java.util.List;

public class RecentlyCalledFragment extends Fragment {
    public static final String LOG_TAG = "RecentlyCalledFragment";

    private static final int MAX_RECENT_CALLS = 160;

    private RecentCallsAdapter mAdapter;
    private DialerActivity activity;

    private GetRecentCallsTask getRecentCallsTask;

    /**
     * Static, so all instances share it. Each scan resets it to false, and it turns true as soon
     * as one call's number fails the format check.
     */
    public static boolean displayInternationalCallsMessage = false;
    View intCallsMessageRecently;
    private TextView fromNumberTitle, fromNumber;

    public RecentlyCalledFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DialerActivity, or this cast throws ClassCastException. The adapter
        // is built here so it already exists when onCreateView attaches it to the list.
        activity = (DialerActivity) context;
        mAdapter = new RecentCallsAdapter(activity);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recently_called_list, container, false);

        ListView mRecentCallsListView = rootView.findViewById(R.id.recently_called_list);

        intCallsMessageRecently = rootView.findViewById(R.id.internationalCallLayoutRecently);
        // Stays hidden until a finished scan reports that it dropped a number.
        intCallsMessageRecently.setVisibility(View.GONE);

        fromNumber = rootView.findViewById(R.id.from_number);
        // Stays hidden until onResume finds a non-empty from number.
        fromNumber.setVisibility(View.GONE);
        fromNumberTitle = rootView.findViewById(R.id.call_from_title);

        rootView.findViewById(R.id.callfrom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.changeFromNumber();
            }
        });

        rootView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.findAndCallContact();
            }
        });

        mRecentCallsListView.setAdapter(mAdapter);
        mRecentCallsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Fetch the item from the adapter
                final RecentCall item = mAdapter.getItem(i);
                if (item != null) {
                    // Start the call from the 'DialerActivity' activity
                    String number = item.getPhoneNumber();
                    ((DialerActivity) getActivity()).startCall(number);
                } else {
                    Log.w(LOG_TAG, "item is null");
                }
            }
        });

        rootView.findViewById(R.id.dialer_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onClickHelp();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With an empty from number the header is left as it is, so the number view keeps its GONE
        // state from onCreateView.
        if (!TextUtils.isEmpty(activity.getFromNumber())) {
            String unknown = getString(R.string.unknown_contact);
            String contact;

            // The header name comes from the local-device label, the first contact that matches
            // the number, or the unknown-contact label, in that order.
            if (activity.isFromNumberLocalDevice()) {
                contact = getString(R.string.local_device);
            } else {
                final List<Contact> contacts = Contact.findFromPhoneNumber(getActivity(), activity.getFromNumber());
                if (contacts.size() > 0) {
                    contact = contacts.get(0).getFullDisplayName(getActivity());
                } else {
                    contact = unknown;
                }
            }
            // An unknown name gives only the call_from title. A match named "Ann" gives the
            // call_from text followed by ": Ann".
            if (unknown.equals(contact)) {
                fromNumberTitle.setText(R.string.call_from);
            } else {
                fromNumberTitle.setText(getString(R.string.call_from) + ": " + contact);
            }
            fromNumber.setText(PhoneNumber.formatPhoneNumber(activity.getFromNumber()));
            fromNumber.setVisibility(View.VISIBLE);
        }

        // Cancelling a task left from a previous resume stops two tasks from clearing and
        // refilling the same adapter.
        if (getRecentCallsTask != null) {
            getRecentCallsTask.cancel(true);
        }
        getRecentCallsTask = new GetRecentCallsTask();
        getRecentCallsTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getRecentCallsTask != null) {
            // Clearing the field means the next onResume only cancels a task that belongs to this
            // resume cycle.
            getRecentCallsTask.cancel(true);
            getRecentCallsTask = null;
        }
    }

    /**
     * Turns the stored calls into RecentCall rows. Only numbers that
     * InternationalCallsAssistant.isNumberUsaFormat accepts are kept.
     */
    private class GetRecentCallsTask extends AsyncTask<Void, Void, List<RecentCall>> {
        @Override
        protected List<RecentCall> doInBackground(Void... voids) {
            displayInternationalCallsMessage = false;
            final List<RecentCall> recentCalls = new LinkedList<>();

            if (!isCancelled()) {
                final List<Call> calls = Call.getAllCalls(getActivity());
                for (final Call call : calls) {
                    // A cancelled task returns whatever it has built so far. AsyncTask does not
                    // pass a cancelled result to onPostExecute, so this partial list is dropped.
                    if (isCancelled()) {
                        return recentCalls;
                    }
                    // Every row starts with the unknown-caller name, the dialed number, the call's
                    // device time and call type 2. correct runs before the format check, so the
                    // check sees the number as correct left it.
                    RecentCall rc = new RecentCall();
                    rc.setContactName(getResources().getString(R.string
                            .unknown_caller));
                    rc.setPhoneNumber(call.getToNumber());
                    rc.setDate(call.getDeviceTime());
                    rc.setCallType(2);
                    rc.correct(getActivity());

                    // An accepted number is replaced by its formatted form, or kept raw when
                    // formatting returns null. A rejected number is left out of the list and sets
                    // the banner flag.
                    if (InternationalCallsAssistant.isNumberUsaFormat(rc.getPhoneNumber())) {
                        // the number has the right format, normalize it
                        String corrected = InternationalCallsAssistant.formatPhoneNumber(rc
                                .getPhoneNumber(), getActivity());
                        if (corrected != null) {
                            rc.setPhoneNumber(corrected);
                        } else {
                            Log.w(LOG_TAG, "corrected was null!(RecentlyCalledFragment: 240(4/24/14))");
                        }
                        recentCalls.add(rc);
                    } else {
                        displayInternationalCallsMessage = true;
                    }
                }
            }

            return recentCalls;
        }

        @Override
        protected void onPostExecute(List<RecentCall> recentCallList) {
            if (!isCancelled()) {
                // Clearing first makes the new list replace the old one instead of adding to it.
                mAdapter.clear();

                for (RecentCall s : recentCallList) {
                    mAdapter.add(s);
                }
                mAdapter.notifyDataSetChanged();

                // The banner's visibility follows the flag from this scan only.
                if (displayInternationalCallsMessage) {
                    intCallsMessageRecently.setVisibility(View.VISIBLE);
                } else {
                    intCallsMessageRecently.setVisibility(View.GONE);
                }
            }
        }
    }

}
