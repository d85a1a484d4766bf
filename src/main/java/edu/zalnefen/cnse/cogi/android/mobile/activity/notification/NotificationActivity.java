/*
 * Shows the user's notifications in a list and turns a tap on one into a follow-up screen.
 * onCreate connects the ListView to a NotificationAdapter and makes this activity the click
 * listener. Each onResume starts a fresh NotificationLoader that fills the adapter in the
 * background, and onPause cancels it, so no load runs while the activity is not in front. A tap is
 * dispatched on the notification's UUID: one value opens CloudFirstUseActivity, another opens the
 * create-account onboarding, and any other does nothing.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.CogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PhoneOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudFirstUseActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.Notification;

public class NotificationActivity extends CogiActivity implements AdapterView.OnItemClickListener {

	/**
	 * Package-private so NotificationLoader can clear and refill it directly from onPostExecute.
	 */
	NotificationAdapter adapter;
	
	/**
	 * The load currently in flight; it is null after onPause and is replaced on every onResume.
	 */
	NotificationLoader loader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_notification);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		ListView list = (ListView) findViewById(R.id.list);
		adapter = new NotificationAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If a previous load is still set, cancel it so that only one task can write into the
		// adapter.
		if (loader != null) {
			loader.cancel(true);
		}
		// An AsyncTask can execute only once, so every resume needs a new instance.
		loader = new NotificationLoader(this);
		loader.execute();
	}
	
	@Override
	public void onPause() {
		if (loader != null) {
			// The loader checks isCancelled in onPostExecute, so cancelling here keeps a late
			// result out of a paused activity's list.
			loader.cancel(true);
			loader = null;
		}
		super.onPause();
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // NavUtils returns null when no parent activity is declared, so Up just closes this
            // screen.
            if (upIntent == null) {
               finish();
            } else {
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create
                    // a new task when navigating up, with a synthesized back
                    // stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
            }
            // The Up press is consumed in every branch; other items go to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Notification notification = adapter.getItem(position);
		// Taps on a position that has no item are ignored.
		if (notification == null) {
			return;
		}
		
		switch (notification.getUuid()) {
		case "5f20ef39-98c2-4a29-9d76-8068259a1e3b":
			onClickSyncDisabledNotification();
			break;

		case "0d7df167-aef0-40d7-80b3-116a1548cc71":
			onClickNotLoggedInNotification();
			break;
		}
		
	}
	
	/**
	 * The action string equals OnboardingActivity.ACTION_CREATE_ACCOUNT, the value that switches
	 * that screen's call-to-action to account creation. The activity then finishes, so Back does
	 * not return to the notification list.
	 */
	private void onClickNotLoggedInNotification() {
		Intent intent = new Intent(this, PhoneOnboardingActivity.class);
		intent.setAction("com.cogi.android.activity.onboarding.action.createaccount");
		startActivity(intent);
		finish();
	}
	
	/**
	 * This activity stays open, so Back returns to the list. The 0 exit animation leaves this
	 * screen still while the new one slides up.
	 */
	private void onClickSyncDisabledNotification() {
		Intent intent = new Intent(this, CloudFirstUseActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up_in, 0);
	}
}
