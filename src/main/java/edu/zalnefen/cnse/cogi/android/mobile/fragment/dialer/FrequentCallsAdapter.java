/*
 * Backs the frequent-calls ListView with its own list of FrequentCall rows, merging entries that
 * dial the same number and keeping the list sorted by call count. getView inflates or reuses a
 * row, caches its views in a ViewInfo tag and lets the FrequentCall fill them. The fragment calls
 * clear and add from its loader tasks' onPostExecute, then calls notifyDataSetChanged.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.dialer;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Rows come from frequentCalls, not the ArrayAdapter's own storage. getCount and getItem are
 * overridden to read only this list, which add() fills and clear() empties.
 */
public class FrequentCallsAdapter extends ArrayAdapter<FrequentCall> {
    public static final String LOG_TAG = FrequentCallsAdapter.class.getSimpleName();
    private final List<FrequentCall> frequentCalls = new LinkedList<FrequentCall>();


    public FrequentCallsAdapter(Context context) {
        super(context, R.layout.recently_called_item);
    }

    /**
     * Reuses the ViewInfo stored as the row's tag when the list recycles a row, so findViewById
     * runs only when a new row is inflated.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        FrequentCallsAdapter.ViewInfo viewInfo;

        if (row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(R.layout.frequently_called_item, parent, false);
            viewInfo = new ViewInfo();
            viewInfo.from_name = (TextView) row.findViewById(R.id.from_name);
            viewInfo.from_number = (TextView) row.findViewById(R.id.from_number);
            viewInfo.call_date = (TextView) row.findViewById(R.id.date);
            viewInfo.number_type = (TextView) row.findViewById(R.id.number_type);
            viewInfo.thumbnail = (ImageView) row.findViewById(R.id.contact_thumbnail);
            row.setTag(viewInfo);
        } else {
            viewInfo = (FrequentCallsAdapter.ViewInfo) row.getTag();
        }

        FrequentCall item = getItem(position);
        item.updateView(viewInfo, getContext());
        return row;
    }

    @Override
    public void add(FrequentCall frequentCall) {
        boolean inList = false;
        String phoneNumberToAdd = frequentCall.getPhoneNumber().getPhoneNumber();


        // Numbers that Call.isCogiNumber accepts are rejected and only logged; every other number
        // either merges into an existing row or is appended.
        if (!Call.isCogiNumber(phoneNumberToAdd)) {


            //This checks to see if the frequentCall is already in the list.
            //If it is already in the list, add to the number of times called
            for (FrequentCall fCall : frequentCalls) {
                String thisNumber = fCall.getPhoneNumber().getPhoneNumber();

                // PhoneNumberUtils.compare matches numbers written in different formats, so a
                // match adds the counts: an existing 3 plus an incoming 4 leaves one row with 7,
                // and the incoming object is dropped.
                if (PhoneNumberUtils.compare(phoneNumberToAdd, thisNumber)) {
                    int totalTimesCalled = fCall.getTimesCalled() + frequentCall.getTimesCalled();
                    fCall.setTimesCalled(totalTimesCalled);
                    inList = true;
                    break;
                }
            }
            if (!inList) {
                // Only new rows face the length limit: a ten-character "5551234567" is added,
                // while the twelve-character "+15551234567" is dropped without a log; merged
                // counts skip this check.
                if (frequentCall.getPhoneNumber().getPhoneNumber().length() <= 10)
                    frequentCalls.add(frequentCall);
            }

            // Re-sorting after every add keeps the highest counts first, including a row whose
            // count just grew through a merge.
            Collections.sort(frequentCalls, FrequentCall.COMPARATOR);
        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "FrequentCall, " + frequentCall + ", won't be added to " +
                    getClass().getSimpleName() + ", as it is a Cogi number.");
        }
    }

    @Override
    public void clear() {
        frequentCalls.clear();
        super.clear();
    }

    public int getCount() {
        return frequentCalls.size();
    }

    public FrequentCall getItem(int position) {
        return frequentCalls.get(position);
    }

    /**
     * Holds the row's child views, found once at inflation, so rebinding a recycled row only sets
     * text and images.
     */
    public static class ViewInfo {
        public TextView from_name;
        public TextView from_number;
        public TextView call_date;
        public TextView number_type;
        public ImageView thumbnail;
    }
}
