/*
 * Lists RecentCall entries in rows of the recently_called_item layout, keeping each row's views in
 * a ViewInfo stored as the view's tag. Binding a row cancels the update of the entry that last
 * used the recycled view, then starts the new entry's own background update, which may later
 * remove that entry from this adapter. Adding skips an entry whose number equals that of the
 * current last entry.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.dialer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cogi.mobile.R;

public class RecentCallsAdapter extends ArrayAdapter<RecentCall> {

    public final static String LOG_TAG = "RecentCallsAdapter";

    /**
     * View holder for one row; call records which entry the row currently shows, so that entry's
     * task can be cancelled when the view is reused.
     */
    public static class ViewInfo {
        public TextView from_name;
        public TextView from_number;
        public ImageView called_type;
        public TextView number_type;
        public TextView call_date;
        public ImageView contact_thumbnail;
        public RecentCall call;
    }

    public RecentCallsAdapter(Context context) {
        super(context, R.layout.recently_called_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewInfo viewInfo;

        // New rows inflate the layout and look up their views once; recycled rows read them back
        // from the tag.
        if (v == null) {
            final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(R.layout.recently_called_item, parent, false);
            viewInfo = new ViewInfo();
            viewInfo.from_name = (TextView) v.findViewById(R.id.from_name);
            viewInfo.from_number = (TextView) v.findViewById(R.id.from_number);
            viewInfo.called_type = (ImageView) v.findViewById(R.id.called_type);
            viewInfo.number_type = (TextView) v.findViewById(R.id.number_type);
            viewInfo.call_date = (TextView) v.findViewById(R.id.call_date);
            viewInfo.contact_thumbnail = (ImageView) v.findViewById(R.id.contact_thumbnail);
            v.setTag(viewInfo);
        } else {
            viewInfo = (ViewInfo) v.getTag();
            if (viewInfo.call != null) {
                // Stops the previous entry's task so it cannot paint over this row after it has
                // been rebound.
                viewInfo.call.cancelUpdate();
            }
        }

        final RecentCall call = getItem(position);

        viewInfo.call = call;

        // Returns at once; the entry's task fills the row, first on the main thread and again
        // after the background lookups.
        call.updateView(viewInfo, this, getContext());

        return v;
    }

    /**
     * Collapses only consecutive duplicates: adding numbers A, A, B, A keeps A, B, A.
     */
    @Override
    public void add(final RecentCall call) {
        String currentNumber = call.getPhoneNumber();
        String lastNumber = "0";

        final int lastItem = getCount() - 1;
        if (lastItem >= 0) {
            RecentCall lastCall = getItem(getCount() - 1);
            lastNumber = lastCall.getPhoneNumber();
        }

        // Exact string equality, so the same number written with different formatting counts as a
        // different number.
        if (!currentNumber.equals(lastNumber)) {
            super.add(call);
        }
    }
}
