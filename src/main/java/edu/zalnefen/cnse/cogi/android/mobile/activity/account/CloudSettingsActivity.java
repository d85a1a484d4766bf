/*
 * Screen for the current user's cloud subscription, showing the account name and storage use and
 * letting the user cancel the subscription after a warning. Each resume resets the storage
 * figures, hides the storage views and binds to the Cogi service. Once connected, the current user
 * is loaded and a background task gets an auth token, fetches used and available storage, then
 * redraws the views. Cancelling shows a progress dialog, gets a token through AccountManager, asks
 * the cloud proxy to switch the plan to "App_Free", then refreshes user info and closes the
 * screen. Pausing cancels any storage fetch and unbinds.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.Analytics;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UnauthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.UserInfoUpdater;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CloudSettingsActivity extends CogiFragmentActivity implements CogiServiceProxy.Listener {

    private User currentUser;

    private TextView accountNameView;
    /**
     * -1 marks an unknown figure; while either is unknown the storage views stay hidden. Both are
     * written by the background task and read on the UI thread in setupStorageView.
     */
    private double available = -1;
    private double used = -1;

    private final CogiServiceProxy cogiService = new CogiServiceProxy();
    /**
     * Non-null while a storage fetch is pending; it prevents a second fetch from starting and is
     * cancelled on pause.
     */
    private UpdateCloudStorageAsyncTask updateCloudStorageTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_settings);

        accountNameView = (TextView) findViewById(R.id.account_name);

        // Registers this activity for the connect and disconnect callbacks that follow bind().
        cogiService.setListener(this);

        findViewById(R.id.cancel_cloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancel();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset so figures from an earlier visit are not shown; the views stay hidden until a new
        // fetch finishes.
        available = -1;
        used = -1;
        setupStorageView();

        // After binding, onCogiServiceConnected receives the connection and starts the storage
        // fetch.
        cogiService.bind(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (updateCloudStorageTask != null) {
            // Cancelled and cleared so its onPostExecute does not redraw a paused screen, and so
            // the next connection after resume can start a fresh fetch.
            updateCloudStorageTask.cancel(true);
            updateCloudStorageTask = null;
        }
        cogiService.unbind(this);
    }

    /**
     * Updates the GUI to show how much cloud space the current user is using.
     * If we don't have good data, hides the storage views.
     */
    private void setupStorageView() {
        TextView cloudStorageTextView;
        ProgressBar cloudStorageBar;

        // An available figure of zero would divide by zero in the percentage below, so it also
        // hides the views.
        if (available <= 0 || used < 0) {
            findViewById(R.id.cloud_storage_text).setVisibility(View.GONE);
            findViewById(R.id.cloud_storage_bar).setVisibility(View.GONE);
        } else {
            // e.g. used 250000 and available 1000000 give round(25.0) = 25 for the bar.
            final int percent = (int) Math.round(used / available * 100.0);

            final int multiplier;
            final String units;
            // Available figures below 1,000,000 are divided by 1000 and shown with the megabyte
            // label, larger ones by 1,000,000 with the gigabyte label; e.g. used 500000 and
            // available 2500000 show 0.5 and 2.5 gigabytes.
            if (available / 1000 < 1000) {
                multiplier = 1000;
                units = getString(R.string.cogi_cloud_storage_unit_megabyte);
            } else {
                multiplier = 1000000;
                units = getString(R.string.cogi_cloud_storage_unit_gigabyte);
            }
            // Set the text, with appropriate size units
            cloudStorageTextView = (TextView) findViewById(R.id.cloud_storage_text);
            // The text resource receives the used amount, the available amount and the unit label
            // as arguments 0, 1 and 2, each number formatted with one decimal place.
            cloudStorageTextView.setText(MessageFormat.format(
                    getString(R.string.cogi_cloud_storage_text),
                    MessageFormat.format("{0,number,0.0}", used / multiplier),
                    MessageFormat.format("{0,number,0.0}", available / multiplier),
                    units));

            // Fill in percentage of storage used
            cloudStorageBar = (ProgressBar) findViewById(R.id.cloud_storage_bar);
            cloudStorageBar.setProgress(percent);

            findViewById(R.id.cloud_storage_text).setVisibility(View.VISIBLE);
            findViewById(R.id.cloud_storage_bar).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCogiServiceConnected() {
        boolean connected = cogiService.isConnected();
        try {
            if (connected) {
                // A missing current user closes the screen before any view is filled or a fetch is
                // started.
                currentUser = cogiService.getCurrentUser();
                if (currentUser == null) {
                    finish();
                    return;
                }

                if (!currentUser.hasFeature(this, "CLOUD")) {
                    finish();
                }

                accountNameView.setText(currentUser.getName());

                if (currentUser != null) {
                    // NOTE: there is a potential memory leak issue here related to referencing Activity which has
                    // been destroyed inside an async task but as long as we are careful to kill the async task
                    // when the activity is torn down, we should be ok.

                    if (updateCloudStorageTask == null) {
                        updateCloudStorageTask = new UpdateCloudStorageAsyncTask(currentUser.getAccount());
                        updateCloudStorageTask.execute();
                    }
                } else {
                    Log.w("ActivityStarter", "There is no current user.");
                }
            }
        } catch (RemoteException e) {
            // We are doomed if this happens.
        }
    }

    @Override
    public void onCogiServiceDisconnected() {

    }

    /**
     *  See how much cloud storage the current user is using and how much is available.
     *  If anything goes wrong finding that out, the values are left unchanged.
     */
    private class UpdateCloudStorageAsyncTask extends AsyncTask<Void, Void, Void> {

        private final android.accounts.Account account;

        public UpdateCloudStorageAsyncTask(final android.accounts.Account account) {
            this.account = account;
        }

        @Override
        protected Void doInBackground(Void... nil) {
            if (Log.isLoggable("ActivityStarter", Log.DEBUG))
                Log.d("ActivityStarter", "running UpdateCloudStorageAsyncTask, isCancelled: " + isCancelled());
            if (!isCancelled()) {
                // The token result is awaited below for up to 15 seconds, which blocks this
                // background thread and not the UI thread.
                AccountManagerFuture<Bundle> future = CogiAuthenticatorService.getAuthToken(CloudSettingsActivity.this, account, null);

                try {
                    Bundle result = future.getResult(15, TimeUnit.SECONDS);
                    if (Log.isLoggable("ActivityStarter", Log.DEBUG))
                        Log.d("ActivityStarter", "Got authtoken to get storage usage info.");
                    // Cancellation is checked again after the wait so a paused screen does not go
                    // on to the network call.
                    if (!isCancelled() && result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                        String apiKey = result.getString(AccountManager.KEY_AUTHTOKEN);

                        try {
                            CloudProxy cloudProxy = new CloudProxy(CloudSettingsActivity.this);
                            ArrayList<Double> storage = cloudProxy.getMediaStorageUsage(apiKey);
                            // The first element is taken as the used amount and the second as the
                            // available amount; setupStorageView reads them in onPostExecute.
                            used = storage.get(0);
                            available = storage.get(1);
                        } catch (NoNetworkException e) {
                            // Each failure is only logged, leaving used and available at -1 so the
                            // storage views stay hidden.
                            Log.w("ActivityStarter", "There is no network connection.", e);
                        } catch (NetworkSignOnException e) {
                            Log.w("ActivityStarter", "Network sign-on detected.", e);
                        } catch (UnauthorizedException e) {
                            Log.w("ActivityStarter", "User not authorized to get storage usage info.", e);

                            // Failure... invalidate the auth token.
                            CogiAuthenticatorService.invalidateAuthToken(CloudSettingsActivity.this, apiKey);
                        } catch (ConnectionException e) {
                            Log.w("ActivityStarter", "Unexpected connection exception getting storage usage info.", e);
                        }
                    }

                } catch (OperationCanceledException e) {
                    Log.w("ActivityStarter", "User cancelled authentication.", e);
                } catch (AuthenticatorException e) {
                    Log.w("ActivityStarter", "Failed to get user token.", e);
                } catch (IOException e) {
                    Log.w("ActivityStarter", "Failed to read user token.", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nil) {
            // A cancelled task leaves the views alone and does not touch the field, which onPause
            // has already cleared.
            if (!isCancelled()) {
                setupStorageView();
                updateCloudStorageTask = null;
            }
        }
    }

    private void onClickCancel() {
        final CogiAlertDialog dialog = new CogiAlertDialog();

        dialog.setTheme(R.style.Theme_Cogi_Dialog_Warning);
        //Deal with changing the theme programmatically
        dialog.setDrawable(getResources().getDrawable(R.drawable.ic_cancel_warn));
        dialog.setTitle(getString(R.string.cancel_cloud_warning_title));
        dialog.setMessage(getString(R.string.cancel_cloud_warning_message));
        dialog.setNegativeButton(getString(R.string.oops), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Only this button starts the cancellation; the negative button just closes the dialog.
        dialog.setPositiveButton(getString(R.string.cancel_subscription), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cancelCloud();
                dialog.dismiss();
            }
        });
        dialog.show(getSupportFragmentManager(), "deleteaccount");
    }

    /**
     * Created on the UI thread, so it serves as its own AccountManager callback, the handler that
     * callback runs on, and the target of the Messenger the cloud proxy replies to. Its methods
     * are synchronized on the task object, and each checks isCanceled so work stops after
     * cancel().
     */
    private class ChangeSubscriptionTask extends Handler implements AccountManagerCallback<Bundle> {

        private final User user;
        private ProgressDialog progressDialog;
        /**
         * Set only by cancel(); execute and run return early once it is true, and handleMessage
         * then skips the analytics step.
         */
        private boolean isCanceled = false;

        public ChangeSubscriptionTask(User user) {
            this.user = user;
        }

        /**
         * Shows a progress dialog the user cannot dismiss, then requests a token of type com.cogi;
         * passing the activity lets AccountManager open any sign-in prompt itself.
         */
        public synchronized void execute() {
            if (isCanceled) return;

            progressDialog = new ProgressDialog(CloudSettingsActivity.this);
            progressDialog.setMessage(getString(R.string.cancelling_subscription));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            AccountManager am = AccountManager.get(CloudSettingsActivity.this);
            if (am != null)
                am.getAuthToken(user.getAccount(),
                        "com.cogi",
                        null,
                        CloudSettingsActivity.this,
                        this,
                        this);
        }

        @Override
        public synchronized void run(AccountManagerFuture<Bundle> future) {
            if (isCanceled) return;

            String authToken;
            // Starts as an empty bundle so that, if getResult throws, the key check below fails
            // and the progress dialog is dismissed without a request being sent.
            Bundle bundle = new Bundle();
            try {
                bundle = future.getResult();
            } catch (Exception e) {
                if (Log.isLoggable("ActivityStarter", Log.ERROR)) {
                    Log.e("ActivityStarter", "acquiring auth token did not succeed", e);
                }
            }
            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

                // The reply comes back through a Messenger wrapping this handler, which routes it
                // to handleMessage on the UI thread.
                CloudServiceProxyRetrofit.getInstance(CloudSettingsActivity.this).changeSubscription("App_Free", authToken, new Messenger(this));
            } else {
                progressDialog.dismiss();
            }
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            if (!isCanceled && msg != null && msg.getData() != null) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    // The success flag defaults to false when missing; only a reported success
                    // logs the analytics event.
                    boolean wasSuccess = bundle.getBoolean("com.cogi.cloud.keySuccessFlag", false);
                    if (wasSuccess) {
                        Analytics.onRegisterNewUserWithCreditCard(CloudSettingsActivity.this);
                    }
                }
            }

            // Runs for every message, whether or not the change succeeded, refreshing the user's
            // info before the screen closes.
            UserInfoUpdater.startService(CloudSettingsActivity.this, user);
            finish();
        }

        /**
         * Marks the task cancelled, wakes any thread waiting on this object and closes the
         * activity.
         */
        public synchronized void cancel() {
            isCanceled = true;
            this.notifyAll();
            finish();
        }
    }

    private void cancelCloud() {
        // With no loaded user, confirming the dialog does nothing.
        if (currentUser != null) {
            ChangeSubscriptionTask  changeSubscriptionTask = new ChangeSubscriptionTask(currentUser);
            changeSubscriptionTask.execute();
        }
    }
}
