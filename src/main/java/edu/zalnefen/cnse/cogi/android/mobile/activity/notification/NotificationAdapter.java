/*
 * ArrayAdapter that draws each Notification as a row with its message and description. Recycled
 * rows are reused through a ViewHolder kept in the row's tag, so findViewById runs only when a row
 * is first inflated.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.Notification;

class NotificationAdapter extends ArrayAdapter<Notification> {

	NotificationAdapter(Context context) {
		super(context, R.layout.menu_notification_default, R.id.text);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if (convertView == null) {
			// attachToRoot is false because the ListView adds the returned row itself.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_notification_default, parent, false);
			
			holder = new ViewHolder();
			holder.messageView = (TextView) convertView.findViewById(R.id.message);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
			
			convertView.setTag(holder);
		}
		else {
			// A recycled row always carries the holder that was stored in its tag when it was
			// inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		
		Notification notification = getItem(position);
		if (notification != null) {
			holder.messageView.setText(notification.getMessage());
			holder.descriptionView.setText(notification.getDescription());
		}
		else {
			holder.messageView.setText("");
			holder.descriptionView.setText("");
		}
		
		return convertView;
	}

	private static class ViewHolder {
		TextView messageView;
		TextView descriptionView;
	}
}
