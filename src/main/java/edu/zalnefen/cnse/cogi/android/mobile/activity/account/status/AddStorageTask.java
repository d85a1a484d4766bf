/*
 * Runs the inherited subscribe flow for an additional-storage offer while the activity's storage
 * details are swapped for a progress view. onPreExecute shows the progress text and view.
 * onPostExecute checks the outcome and reports any failure as a long toast. It then cancels,
 * replaces and restarts the activity's subscription-info and storage-usage tasks so the screen
 * reloads, and finally restores the details view.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.status;

import android.view.View;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.SubscribeTask;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

class AddStorageTask extends SubscribeTask {

    /**
     * Typed as AccountStatusActivity so this task can reach that activity's views and task fields,
     * not just a plain context.
     */
    private AccountStatusActivity accountStatusActivity;

    AddStorageTask(AccountStatusActivity accountStatusActivity, User user, Offer offer) {
        super(accountStatusActivity, user, offer);
        this.accountStatusActivity = accountStatusActivity;

    }

    @Override
    protected void onPreExecute() {
        if (!isCancelled()) {
            accountStatusActivity.storageDetailsInProgressTextView
                    .setText(R.string.getting_more_storage);
            accountStatusActivity.storageDetailsView.setVisibility(View.GONE);
            accountStatusActivity.storageDetailsInProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute() {
        if (!isCancelled()) {
            try {
                // Any exception from isSuccess is caught below, logged, and its message shown as a
                // long toast.
                isSuccess();

            } catch (Exception e) {
                Log.w("AccountStatus", "Problem adding storage subscription", e);
                Toast.makeText(accountStatusActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                // Runs whether or not the check threw. Any earlier subscription-info task is
                // cancelled before its replacement starts, so a stale task skips its UI update.
                if (accountStatusActivity.getSubscriptionInfoTask != null) {
                    accountStatusActivity.getSubscriptionInfoTask.cancel(true);
                }
                accountStatusActivity.getSubscriptionInfoTask =
                        new GetSubscriptionInfoTask(accountStatusActivity, accountStatusActivity.currentUser);
                accountStatusActivity.getSubscriptionInfoTask.execute();

                // Storage usage is replaced the same way, so the storage view is rebuilt from
                // freshly fetched figures.
                if (accountStatusActivity.getCloudStorageUseTask != null) {
                    accountStatusActivity.getCloudStorageUseTask.cancel(true);
                }
                accountStatusActivity.getCloudStorageUseTask =
                        new GetCloudStorageUseTask(accountStatusActivity, accountStatusActivity.currentUser);
                accountStatusActivity.getCloudStorageUseTask .execute();
            }


            // The details view is restored only after both refresh tasks have started; their
            // results fill it in later.
            accountStatusActivity.storageDetailsView.setVisibility(View.VISIBLE);
            accountStatusActivity.storageDetailsInProgressView.setVisibility(View.GONE);
        }
    }
}
