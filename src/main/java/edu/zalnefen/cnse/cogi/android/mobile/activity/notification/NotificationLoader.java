/*
 * AsyncTask that reads every notification through Notification.getAll off the main thread. On the
 * main thread it then replaces the contents of the creating activity's adapter.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.notification;

import android.os.AsyncTask;

import edu.zalnefen.cnse.cogi.android.mobile.data.Notification;

import java.util.List;

class NotificationLoader extends AsyncTask<Void, Void, List<Notification>> {

	private final NotificationActivity activity;
	
	NotificationLoader(NotificationActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected List<Notification> doInBackground(Void... params) {
		if (!isCancelled()) {
			return Notification.getAll(activity);
		}
		else {
			return null;
		}
	}

	@Override
	protected void onPostExecute(List<Notification> notifications) {
		// A cancelled task or a null result leaves the list as it was.
		if (isCancelled() || notifications == null) {
			return;
		}
		
		// Clearing first makes each reload replace the list instead of appending a second copy.
		activity.adapter.clear();
		for (Notification notification : notifications) {
			activity.adapter.add(notification);
		}
		activity.adapter.notifyDataSetChanged();
	}
}
