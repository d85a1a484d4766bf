/*
 * Keeps the frequent-calls rows in its own LinkedList, overriding add, clear, getCount and getItem
 * to work on it, and builds rows with a view holder that each entry fills through
 * FrequentCall.updateView. Every add skips numbers the Call number check flags, folds a number
 * already listed into that row by summing call counts, and re-sorts by count. Entries from both of
 * the fragment's loader tasks therefore collapse into one ranked list.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.fragments;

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

public class FrequentCallsAdapter extends ArrayAdapter<FrequentCall>
{
    public static final String LOG_TAG = "FrequentCallsAdapter";
    /**
     * Backing store for every row; getCount and getItem read only this list, which add keeps
     * sorted by call count.
     */
    private final List<FrequentCall> frequentCalls = new LinkedList<FrequentCall>();

    public FrequentCallsAdapter(final Context context)
    {
        super(context, R.layout.recently_called_item);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        ViewInfo viewHolder;
        // With no row to recycle, a new row is inflated and its child views are looked up once and
        // stored as the tag; recycled rows reuse that tag and skip the lookups.
        if (convertView == null)
        {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.frequently_called_item, parent, false);

            viewHolder = new ViewInfo();
            viewHolder.from_name = (TextView) convertView.findViewById(R.id.from_name);
            viewHolder.from_number = (TextView) convertView.findViewById(R.id.from_number);
            viewHolder.call_date = (TextView) convertView.findViewById(R.id.date);
            viewHolder.number_type = (TextView) convertView.findViewById(R.id.number_type);
            viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.contact_thumbnail);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewInfo) convertView.getTag();
        }

        getItem(position).updateView(viewHolder, getContext());

        return convertView;
    }

    public static class ViewInfo
    {
        public TextView from_name;
        public TextView from_number;
        public TextView call_date;
        public TextView number_type;
        public ImageView thumbnail;
    }

    @Override
    public void add(final FrequentCall frequentCall)
    {
		/* Hide Cogi numbers from frequent calls list */
        final String calledNumber = frequentCall.getPhoneNumber().getPhoneNumber();
        final boolean calledNumberIsCogi = Call.isCogiNumber(calledNumber);
        if (!calledNumberIsCogi)
        {
            boolean isNumberAlreadyAdded = false;
            for (final FrequentCall existingFrequentCall : frequentCalls)
            {
                final String existingNumber = existingFrequentCall.getPhoneNumber().getPhoneNumber();
                // PhoneNumberUtils.compare matches numbers written with different separators, so
                // "555-123-4567" and "5551234567" fold into one entry.
                if (PhoneNumberUtils.compare(calledNumber, existingNumber))
                {
                    final int currentTimesCalled = existingFrequentCall.getTimesCalled();
                    // An existing count of 3 plus an incoming 2 gives 5; the incoming object is
                    // dropped rather than kept as a second row.
                    existingFrequentCall.setTimesCalled(currentTimesCalled + frequentCall.getTimesCalled());
                    isNumberAlreadyAdded = true;
                    break;
                }
            }
            // Also don't include numbers longer than 10 characters
            if (!isNumberAlreadyAdded && (frequentCall.getPhoneNumber().getPhoneNumber().length() <= 10))
            {
                // The ten-character limit applies only to new rows: "5551234567" (10) is added
                // while "+15551234567" (12) is not, yet a long number matching an existing row
                // still adds its count above.
                frequentCalls.add(frequentCall);
            }
            // Sorting after every add keeps the order right even when a merge raises a count;
            // Collections.sort is stable, so equal counts keep their insertion order.
            Collections.sort(frequentCalls, FrequentCall.COMPARATOR);
        }
        else
        {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            {
                Log.d(LOG_TAG, "FrequentCall, " + frequentCall + ", won't be added to "
                        + this.getClass().getSimpleName() + ", as it is a Cogi number.");
            }
        }
    }

    @Override
    public void clear()
    {
        frequentCalls.clear();
        super.clear();
    }

    @Override
    public int getCount()
    {
        return frequentCalls.size();
    }

    @Override
    public FrequentCall getItem(final int position)
    {
        return frequentCalls.get(position);
    }

}
