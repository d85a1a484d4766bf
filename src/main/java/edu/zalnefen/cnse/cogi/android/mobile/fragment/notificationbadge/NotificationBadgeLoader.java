/*
 * Keeps a notification count badge current. onResume registers a content observer on the
 * notifications URI and loads once, and each later change reloads. A load cancels any running
 * count task, then starts an AsyncTask that queries the count in the background and, back on the
 * main thread, writes the number and shows or hides the container. onPause unregisters the
 * observer and cancels the task, so the two calls must be paired.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.notificationbadge;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notification;

/**
 * Counts the stored notifications off the UI thread and shows the number in a badge. The container
 * is shown only while there is at least one notification. While resumed, changes to the
 * notifications table reload the count.
 */
public class NotificationBadgeLoader {

	private final Context context;
	private final TextView badgeView;
	private final View containerView;
	private CountTask task;

	/**
	 * Bound to the main looper, so onChange, and with it load and AsyncTask.execute, runs on the
	 * main thread.
	 */
	private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			load();
		}
	};

	public NotificationBadgeLoader(Context context, TextView badgeView, View containerView) {
		// The application context is kept, so the registered observer does not hold on to the
		// calling activity.
		this.context = context.getApplicationContext();
		this.badgeView = badgeView;
		this.containerView = containerView;
	}

	public void onResume() {
		// true also reports changes to URIs below the notifications URI, such as a single row.
		context.getContentResolver().registerContentObserver(CogiContract.Notification.URI, true, observer);
		load();
	}

	public void onPause() {
		context.getContentResolver().unregisterContentObserver(observer);
		if (task != null) {
			// cancel(false) lets a running query finish; the isCancelled check in onPostExecute
			// stops its late result from reaching the views.
			task.cancel(false);
			task = null;
		}
	}

	private void load() {
		// Only the newest task may update the badge; older ones are cancelled so a stale count
		// cannot overwrite a newer one.
		if (task != null) {
			task.cancel(false);
		}
		task = new CountTask();
		task.execute();
	}

	private class CountTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return Notification.getCount(context);
		}

		@Override
		protected void onPostExecute(Integer count) {
			if (isCancelled() || badgeView == null || containerView == null) {
				return;
			}
			badgeView.setText(String.valueOf(count));
			// Zero hides the whole container with GONE, so it takes no layout space, though its
			// text is still set.
			containerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
