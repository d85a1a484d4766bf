package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cogi.mobile.R;

/**
 * Adapter that presents recent calls to the user.
 */
public class RecentCallsAdapter extends ArrayAdapter<RecentCall> {
    public static final String LOG_TAG = "RecentCallsAdapter";


    public RecentCallsAdapter(Context context) {
        // The layout id passed here is not used by getView, which inflates the row itself.
        super(context, R.layout.recently_called_item);
    }

    /**
     * Sets the information for an individual list item based on the stored RecentCall
     * instance.
     * @param convertView A previously created list item view to reuse, or null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewInfo viewInfo;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)  getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.recently_called_item, parent, false);

            viewInfo = new ViewInfo();
            viewInfo.from_name = (TextView) convertView.findViewById(R.id.from_name);
            viewInfo.from_number = (TextView) convertView.findViewById(R.id.from_number);
            viewInfo.called_type = (ImageView) convertView.findViewById(R.id.called_type);
            viewInfo.number_type = (TextView) convertView.findViewById(R.id.number_type);
            viewInfo.call_date = (TextView) convertView.findViewById(R.id.call_date);
            viewInfo.contact_thumbnail = (ImageView) convertView.findViewById(R.id.contact_thumbnail);

            // The holder is stored in the view's tag so that a reused row skips the findViewById
            // lookups.
            convertView.setTag(viewInfo);
        } else { //Reusing the view of a previous list item, which means we must cancel the previous update
            viewInfo = (ViewInfo)convertView.getTag();
            // This is null only if no call was bound yet. Cancelling stops an older task from
            // writing into a row that now belongs to another item.
            if (viewInfo.call != null)
                viewInfo.call.cancelUpdate();
        }

        RecentCall call = this.getItem(position);
        viewInfo.call = call; //Keep the RecentCall so its update can be cancelled when the view is reused
        // Every bind starts a new task, but correct() and the thumbnail lookup each run once per
        // RecentCall, so rebinding a row only repaints it.
        call.updateView(viewInfo, this, this.getContext()); //Perform the asynchronous update of the image view

        return convertView;
    }

    @Override
    public void add(RecentCall call) {
        int itemCount = this.getCount();
        // Only consecutive entries with the same number are merged; a repeat with another number
        // in between is kept. "0" stands for an empty list, so the first call is always added
        // unless its number is "0". The call's number must be non-null.
        String lastNumber = (itemCount - 1) >= 0 ? this.getItem(itemCount - 1).getPhoneNumber() : "0"; //Slightly hacky invalid number
        if (!call.getPhoneNumber().equals(lastNumber)) {
            // Only this overload filters. Other ArrayAdapter methods such as addAll or insert add
            // items without the check.
            super.add(call);
        }
    }

    public static class ViewInfo{
        public TextView from_name, from_number, number_type, call_date;
        public ImageView called_type, contact_thumbnail;
        /**
         * This field is set on every bind, so after the first one it is never null.
         */
        public RecentCall call; //RecentCall whose data this view currently displays
    }



}
