/*
 * Loads a user's subscriptions off the UI thread and returns them as the task result, or null if
 * the task was cancelled before the work starts.
 */
package edu.zalnefen.cnse.cogi.android.mobile.account;

import android.content.Context;
import android.os.AsyncTask;

import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

public class CurrentSubscriptionTask extends AsyncTask<Void, Void, Subscription[]> {

	private final User user;
	private final Context context;
	
	public CurrentSubscriptionTask(final User user, final Context context) {
		
        this.user = user;
		this.context = context;
		
		// This call runs on the thread that constructs the task, and its result is discarded;
		// doInBackground calls it again.
		user.getSubscriptions(context);
	}

	@Override
	protected final Subscription[] doInBackground(final Void... params) {
		if(! isCancelled()) {
			return user.getSubscriptions(context);
		}
		return null;
	}
}
