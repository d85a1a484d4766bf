/*
 * Shows FromNumberContact entries as rows built from adapter_from_number. Rows are recycled with a
 * ViewInfo holder kept in each view's tag, and each row is filled asynchronously by a
 * ViewUpdaterTask.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.from;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cogi.mobile.R;

class FromNumberAdapter extends ArrayAdapter<FromNumberContact> {

    FromNumberAdapter(final Context context) {
        // getView always inflates its own layout, so the layout passed here is not the one the
        // rows use.
        super(context, R.layout.text_view);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewInfo viewInfo;
        if (null == convertView) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_from_number, parent, false);

            viewInfo = new ViewInfo();
            viewInfo.thumbnailView = (ImageView) convertView.findViewById(R.id.contact_thumbnail);
            viewInfo.nameView = (TextView) convertView.findViewById(R.id.from_name);
            viewInfo.numberView = (TextView) convertView.findViewById(R.id.from_number);
            viewInfo.numberTypeView = (TextView) convertView.findViewById(R.id.number_type);
            convertView.setTag(viewInfo);
        } else {
            viewInfo = (ViewInfo) convertView.getTag();
            // A recycled row may still have a task running for its previous position. Cancelling
            // it stops that older contact from being written into the reused view.
            if (viewInfo.updater != null) {
                viewInfo.updater.cancel(true);
            }
        }

        // A fresh task is stored in the holder on every bind, so the next recycle of this view can
        // cancel it.
        viewInfo.updater = new ViewUpdaterTask(getContext(), viewInfo, getItem(position));
        viewInfo.updater.execute();

        return convertView;
    }
}
