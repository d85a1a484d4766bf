/*
 * Drives the membership screen: it shows the signed-in user's name, the summary of the saved card
 * and the subscription state, and it lets the user add or edit a card, subscribe after accepting
 * terms, cancel a subscription or log out. The activity binds its service proxy on resume and
 * unbinds it on pause. When the proxy reports a connection, the activity reads the current user,
 * draws the view from the payment details cached on the account, and starts a background refresh
 * of billing info that writes fresh details back to the account and redraws. A subscription change
 * runs on a HandlerThread that gets an auth token, asks the cloud for the change and receives the
 * reply on the main looper. It then starts a second task that renews the token before redrawing.
 * All visibility decisions go through setupViewForCurrentUser, which closes the screen when there
 * is no user with an account.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import androidx.appcompat.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.Analytics;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.TosDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UnauthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.PaymentDetailsTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Acts as the listener for both the service proxy connection callbacks and the terms-of-service
 * dialog, so it receives both the connect event and the terms acceptance that starts a
 * subscription.
 */
public class UserDetailsActivity extends CogiFragmentActivity 
        implements CogiServiceProxy.Listener, TosDialog.TosDialogListener
{
    private static final String LOG_TAG = "UserDetailsActivity";
    /**
     * Request code sent with the card-entry screen when it is launched from addCard, so its result
     * can be told apart from other results.
     */
    private static final int REQUEST_ADD_CARD = 7023;

    private TextView userEmailView;
    /**
     * Holds the one billing refresh in flight, or null. onPause cancels the task and clears the
     * field, so the next connection starts a new refresh instead of reusing a cancelled one.
     */
    private UpdateBillingInfoAsyncTask updateBillingInfoTask;
    /**
     * Lives as long as the activity. It is bound in onResume and unbound in onPause, and its
     * listener is set once in onCreate.
     */
    private final CogiServiceProxy service = new CogiServiceProxy();
    /**
     * Stays null until onCogiServiceConnected reads it from the service. setupViewForCurrentUser
     * treats null as a reason to finish.
     */
    private User currentUser;
    private EditText creditCard;
    private View paymentInfo;
    private View addCardButton;
    private View subscribeButton;
    private View subscriptionStatus;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details); 
        userEmailView = (TextView)findViewById(R.id.email_display);
        
        ActionBar ab = getSupportActionBar();
        // The Up arrow reaches onOptionsItemSelected as android.R.id.home and is handled like
        // Back.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getString(R.string.cogi_membership));
        
        // Set before the first bind in onResume, so the first connection callback already reaches
        // this activity.
        service.setListener(this);
        findViewById(R.id.update).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                editCard();
            }
        });
        
        findViewById(R.id.log_out).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logOut();
            }
        });
        paymentInfo = findViewById(R.id.payment_info);
        creditCard = (EditText) findViewById(R.id.credit_card);
        addCardButton = findViewById(R.id.add_card_button);
        addCardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addCard();
            }
        });
        subscribeButton = findViewById(R.id.subscribe_button);
        subscribeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickSubscribe();
            }
        });
        subscriptionStatus = findViewById(R.id.subscription_status);
        findViewById(R.id.cancel_subscription).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickUnsubscribe();
            }
        });
    }

    @Override
    protected void onResume() 
    {
        // Checks the level first so the debug string is built only when debug logging is on.
        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
        {
            Log.d(LOG_TAG,"onResume()");
        }
        super.onResume();
        // Paired with the unbind in onPause, so the activity is bound only while it is in the
        // foreground.
        service.bind(this);
    }
    
    @Override
    protected void onPause()
    {
        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
        {
            Log.d(LOG_TAG,"onPause()");
        }
        service.unbind(this);
        if(updateBillingInfoTask != null)
        {
            // With cancel(true) the background thread may be interrupted, and onPostExecute will
            // not run for a cancelled task. A late result therefore cannot redraw views while the
            // activity is paused.
            updateBillingInfoTask.cancel(true);
            updateBillingInfoTask = null;
        }
        super.onPause();
    }
    
    /**
     * Sets visibility from two inputs: whether cached payment details exist and whether the user
     * has the PHONE feature. With a card and no PHONE, the card summary and Subscribe are shown
     * and the status is hidden. With a card and PHONE, the summary and status are shown and
     * Subscribe is hidden. With no card, only Add Card shows, plus the status if PHONE is set.
     */
    private void setupViewForCurrentUser()
    {
      
        if(currentUser != null  && currentUser.hasAccount())
        {
            userEmailView.setText(currentUser.getName());
            AccountManager am = AccountManager.get(this);
            // Reads the details that the billing refresh stores with setPaymentDetails. On the
            // first draw this may be stale until that refresh finishes and calls this method
            // again.
            PaymentDetails pmtDetails = CogiAuthenticator.getPaymentDetails(currentUser.getAccount(), am);
            if (pmtDetails != null)
            {
                addCardButton.setVisibility(View.GONE);
                paymentInfo.setVisibility(View.VISIBLE);
                creditCard.setText(pmtDetails.getCardSummary());
            }
            else
            {
                addCardButton.setVisibility(View.VISIBLE); 
                paymentInfo.setVisibility(View.GONE); 
                // Without a card, Subscribe stays hidden, because the PHONE branch below only
                // shows it again when pmtDetails is non-null.
                subscribeButton.setVisibility(View.GONE);
            }
            
            // The feature check runs after the card branch and can override its subscribe
            // visibility, so keep this order when you edit.
            if (currentUser.hasFeature(this, "PHONE"))
            {
                subscriptionStatus.setVisibility(View.VISIBLE);
                subscribeButton.setVisibility(View.GONE);
            }
            else 
            {
                if (pmtDetails != null)
                {
                    subscribeButton.setVisibility(View.VISIBLE);
                }
                
                subscriptionStatus.setVisibility(View.GONE);
            }
        }
        else
        {
            // Covers a missing user, a user without an account, and a failed lookup on the first
            // connection that left currentUser null.
            finish();
        }
    }
    
    /**
     * Logging out is refused while a session is active. A RemoteException is treated as no
     * session, so the user is then offered the normal confirmation.
     */
    private void logOut()
    {
        CogiAlertDialog dialog = new CogiAlertDialog();
        Session currentSession = null;
        try
        {
            currentSession = service.getCurrentSession();
        }
        catch(RemoteException e1)
        {
            // do nothing, currentSession will be null.
        }
        // An active session gets an information dialog with only an OK button. It does not log
        // out.
        if(currentSession != null)
        {
            dialog.setTitle(getString(R.string.log_out));
            dialog.setMessage(getString(R.string.stop_session_before_logout));
            dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();                    
                }
            });
        }
        else
        {
            dialog.setTitle(getString(R.string.log_out));
            dialog.setMessage(getString(R.string.confirm_log_out));
            dialog.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        // Switches the service to a user with no account before opening the user
                        // selector. If that switch throws, the dialog stays open and the activity
                        // is not finished.
                        service.changeUser(new User(null));
                        Intent intent = new Intent(UserDetailsActivity.this,CurrentUserSelectorActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                        // Finishing this screen keeps Back from returning to an account that has
                        // just been cleared.
                        finish();
                    }
                    catch(RemoteException e)
                    {
                        Log.w(LOG_TAG,"Failed to change user to user with null account",e);
                    }
                }
            });
            dialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        }
        // Both branches share one dialog tag, because only one of the two dialogs is built per
        // call.
        dialog.show(getSupportFragmentManager(), "confirmlogout");
    }
    
    private void addCard()
    {
        // A phone that is not domestic to "us" gets a warning first. Pressing OK still opens card
        // entry, so the warning informs the user but does not block.
        if (!PhoneNumber.isLocalPhoneDomestic(this, "us"))
        {
            CogiAlertDialog dialog = new CogiAlertDialog();
            dialog.setMessage(getString(R.string.no_domestic_voice_plan_transcriptonly));
            dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    Intent intent = new Intent(UserDetailsActivity.this, PaymentInfoActivity.class);
                    startActivityForResult(intent,REQUEST_ADD_CARD);
                }
            });
            dialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            dialog.show(getSupportFragmentManager(), "nodomesticphoneplan");
        }
        else
        {
            Intent intent = new Intent(UserDetailsActivity.this, PaymentInfoActivity.class);
            startActivityForResult(intent,REQUEST_ADD_CARD);
        }
    }

    /**
     * Opens card entry with the cached payment details in the "payment_details" extra. With no
     * user, no account or no AccountManager, it opens the same screen without that extra. It uses
     * startActivity, so no result comes back here.
     */
    private void editCard()
    {
        Intent intent = new Intent(UserDetailsActivity.this,PaymentInfoActivity.class);
        if(currentUser != null)
        {
            Account account = currentUser.getAccount();
            if(account != null)
            {
                AccountManager am = AccountManager.get(this);
                if(am != null)
                {
                    intent.putExtra("payment_details", CogiAuthenticator.getPaymentDetails(account, am));
                }
            }
        }
        startActivity(intent);
    }
    
    /**
     * Subscribing always passes through the terms dialog. The actual change starts only in
     * onAcceptTos, which the dialog calls through the listener set here.
     */
    private void onClickSubscribe()
    {
        TosDialog dialog = new TosDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "tosdialog");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Unknown item ids return false, so other handlers may still process them.
        boolean success = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                Log.w(LOG_TAG, "option selected, " + item.getItemId() + ":"+item.getTitle()+", not supported.");
                success = false;
        }
        return success;
    }
    
    /**
     * The positive button sends the offer "App_Free" through ChangeSubscriptionTask with the
     * unsubscribing progress text. The negative button only dismisses.
     */
    public void onClickUnsubscribe()
    {
        CogiAlertDialog dialog = new CogiAlertDialog();
        dialog.setNegativeButton(getString(R.string.keep_subscription),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        dialog.setPositiveButton(getString(R.string.cancel_subscription),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Uses the account of the user read on the last connection.
                    ChangeSubscriptionTask task = 
                        new ChangeSubscriptionTask(
                            currentUser.getAccount(),
                            "App_Free",
                            getString(R.string.unsubscribing));
                    // start() shows the progress dialog and begins the token request. The rest
                    // happens in the task's callbacks.
                    task.start();
                    dialog.dismiss();
                }
            });
        dialog.setTitle(getString(R.string.confirm_cancelation_title));
        dialog.setMessage(getString(R.string.confirm_cancelation_msg));
        dialog.show(getSupportFragmentManager(), "canceldialog");
    }
    
    @Override
    public void finish()
    {
        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
        {
            Log.d(LOG_TAG,"finish()");
        }
        super.finish();
    }
    
    /**
     * Draws the view at once from cached data, then again when the billing refresh posts its
     * result. The user sees the stored card first and then any update.
     */
    @Override
    public void onCogiServiceConnected()
    {
        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
        {
            Log.d(LOG_TAG,"onConnected()");
        }
        try
        {
            currentUser = service.getCurrentUser();
            if(currentUser != null)
            {
                // onPause clears the field, so a resume after a cancelled refresh runs it again.
                if(updateBillingInfoTask == null)
                {
                    updateBillingInfoTask = new UpdateBillingInfoAsyncTask(currentUser.getAccount());
                    updateBillingInfoTask.execute();
                }
            }
            else
            {
                Log.w(LOG_TAG,"There is no current user.");
            }
        }
        catch(RemoteException e)
        {
            Log.w(LOG_TAG,"Connection error in UserDetailsActivity",e);
        }
        
        // Runs even after a RemoteException or a missing user. If currentUser is still null, this
        // closes the screen.
        setupViewForCurrentUser();
    }

    @Override
    public void onCogiServiceDisconnected()
    {
        
    }
    
    /**
     * Fetches an auth token, pulls billing info from the cloud and stores the first entry on the
     * account. Each failure is logged and swallowed, so onPostExecute always redraws unless the
     * task was cancelled.
     */
    private class UpdateBillingInfoAsyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Fixed when the task is built, so a later change of currentUser does not affect a refresh
         * that is running.
         */
        private final Account account;
        
        public UpdateBillingInfoAsyncTask(Account account)
        {
            this.account = account;
        }
        
        @Override
        protected Void doInBackground(Void... params)
        {
            if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            {
                Log.d(LOG_TAG,"running UpdateBillingInfoAsyncTask, isCancelled: "+isCancelled());
            }
            // Checks for cancellation before starting the token request, which can take a while.
            if(!isCancelled())
            {
                AccountManager am = AccountManager.get(UserDetailsActivity.this);
                AccountManagerFuture<Bundle> authTokenFuture = CogiAuthenticatorService.getAuthToken(UserDetailsActivity.this, account, null);
                try
                {
                    // Blocks this background thread for at most 15 seconds while it waits for the
                    // token.
                    Bundle result = authTokenFuture.getResult(15, TimeUnit.SECONDS);
                    if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
                    {
                        Log.d(LOG_TAG,"Got authtoken to get billing info.");
                    }
                    // Checks again after the wait, so a task cancelled during the token request
                    // makes no network call.
                    if(!isCancelled())
                    {
                        // A result without a token, for example one that asks for login, is
                        // ignored here. No prompt is shown from this task.
                        if(result.containsKey(AccountManager.KEY_AUTHTOKEN))
                        {
                            String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
                            try
                            {
                                CloudProxy cloudProxy = new CloudProxy(UserDetailsActivity.this);
                                PaymentDetailsTranslator[] billingInfos = cloudProxy.getBillingInfo(authToken);
                                // Only the first entry is stored. An empty array leaves the cached
                                // details on the account unchanged.
                                if(billingInfos.length > 0)
                                {
                                    PaymentDetails pd = billingInfos[0].getBillingInfo();
                                    if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
                                    {
                                        Log.d(LOG_TAG,"got PaymentDetails: "+pd);
                                    }
                                    CogiAuthenticator.setPaymentDetails(account, am, pd);
                                }
                                else
                                {
                                    if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
                                    {
                                        Log.d(LOG_TAG,"no payment details for user.");
                                    }
                                }
                            }
                            catch(JSONException e)
                            {
                                Log.w(LOG_TAG,"Failed to parse billing info for user, "+e.getMessage(),e);
                            }
                            catch(NoNetworkException e)
                            {
                                Log.w(LOG_TAG,"There is no network connection.",e);
                            }
                            catch(NetworkSignOnException e)
                            {
                                Log.w(LOG_TAG,"Network sign-on detected.",e);
                            }
                            catch(UnauthorizedException e)
                            {
                                Log.w(LOG_TAG,"User not authorized to get billing info.",e);
                                // Invalidating the rejected token makes the next request fetch a
                                // new one instead of reusing the cached token.
                                CogiAuthenticatorService.invalidateAuthToken(UserDetailsActivity.this, authToken);
                            }
                            catch(ConnectionException e)
                            {
                                Log.w(LOG_TAG,"Unexpected connection exception getting billing info.",e);
                            }
                        }
                    }
                }
                catch(OperationCanceledException e)
                {
                    Log.w(LOG_TAG,"User cancelled authentication.",e);
                }
                catch(AuthenticatorException e)
                {
                    Log.w(LOG_TAG,"Failed to get user token.",e);
                }
                catch(IOException e)
                {
                    Log.w(LOG_TAG,"Failed to read user token.",e);
                }
            }
            // The task returns nothing. onPostExecute rereads state from the account, so success
            // needs no separate signal.
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            // Prevents a redraw after onPause has cancelled the task.
            if(!isCancelled())
            {
                setupViewForCurrentUser();
            }
        }
    }

    /**
     * Called by TosDialog after the user accepts the terms. It starts the change with the
     * subscribing progress text.
     */
    @Override
    public void onAcceptTos()
    {
        ChangeSubscriptionTask task = 
            new ChangeSubscriptionTask(
                currentUser.getAccount(),
                "App_Free",
                getString(R.string.subscribing));
        task.start();
    }    

    /**
     * A one-shot worker: its looper receives the AccountManager token callback, and the progress
     * dialog stays up from start() until cancel() dismisses it and quits the looper.
     */
    private class ChangeSubscriptionTask extends HandlerThread 
            implements AccountManagerCallback<Bundle>
    {
        /**
         * Only the thread name. UpdateUserFeaturesTask uses the same string.
         */
        public static final String THREAD_NAME = "subscribeTsk";
        private Dialog dialog;
        private final Account account;
        private final String offer;
        private final String progressText;
        /**
         * Set by cancel and read in run and in the cloud reply handler, so later callbacks become
         * no-ops once the task has ended.
         */
        private boolean isCancelled = false;
        
        public ChangeSubscriptionTask(Account account, String offer, String progressText)
        {
            super(THREAD_NAME);
            this.account = account;
            this.offer = offer;
            this.progressText = progressText;
        }
        
        @Override
        public synchronized void start()
        {
            // The dialog is created before the thread starts, so it is shown on the caller's
            // thread, which here is the UI thread.
            dialog = ProgressDialog.show(UserDetailsActivity.this,"",progressText);
            isCancelled = false;
            AccountManager am = AccountManager.get(UserDetailsActivity.this);
            if(am != null)
            {
                // The thread must be started before getLooper(). HandlerThread.getLooper() returns
                // null for a thread that is not alive, and otherwise waits until the looper
                // exists.
                super.start();
                // Passing a Handler on this thread's looper makes AccountManager run the
                // run(AccountManagerFuture) callback on this worker thread instead of the main
                // thread.
                am.getAuthToken(account, "com.cogi", null, UserDetailsActivity.this, this, new Handler(getLooper()));
            }
        }
        
        /**
         * Ends the task: later callbacks skip their work, the progress dialog closes and the
         * thread's looper stops.
         */
        public synchronized void cancel()
        {
            isCancelled = true;
            dialog.dismiss();        
            quit();
        }
        
        /**
         * Runs on this HandlerThread once the token request finishes.
         */
        @Override
        public synchronized void run(AccountManagerFuture<Bundle> future)
        {
            if(!isCancelled)
            {
                // Starts with an empty bundle, so a failed getResult falls through to the no-token
                // branch. With no login intent either, that branch cancels the task.
                Bundle bundle = new Bundle();
                try
                {
                    bundle = future.getResult();
                }
                catch(Exception e)
                {
                    if(Log.isLoggable(LOG_TAG, android.util.Log.ERROR))
                    {
                        Log.e(LOG_TAG, "acquiring auth token did not succeed", e);
                    }
                }
                if(bundle.containsKey(AccountManager.KEY_AUTHTOKEN))
                {
                    String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // The reply Messenger wraps a handler on the main looper, so
                    // CloudResultHandler runs on the UI thread and may start the follow-up task
                    // and touch dialogs.
                    CloudServiceProxyRetrofit.getInstance(UserDetailsActivity.this).changeSubscription(offer, authToken, new Messenger(new Handler(Looper.getMainLooper(), new CloudResultHandler())));
                }
                else
                {
                    // auth token not in bundle, prompt for authorization
                    Intent authenticateToCogiIntent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
                    if(authenticateToCogiIntent != null)
                    {
                        // The login screen from AccountManager is started with the NEW_TASK flag.
                        authenticateToCogiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(authenticateToCogiIntent);
                    }
                    else
                    {
                        // With neither a token nor a login intent, nothing can continue, so the
                        // dialog is closed and the thread is stopped.
                        cancel();
                    }
                }
            }
        }
        
        /**
         * Handles the single reply from changeSubscription on the main looper.
         */
        private class CloudResultHandler implements Handler.Callback
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                synchronized(UserDetailsActivity.this)
                {
                    // Ignores a reply that arrives after the task was cancelled.
                    if(!isCancelled)
                    {
                        if(msg != null && msg.getData() != null)
                        {
                            // A missing flag defaults to false and counts as a failure.
                            if(msg.getData().getBoolean("com.cogi.cloud.keySuccessFlag",false))
                            {
                                onChangeSubscriptionSuccess();
                            }
                            else
                            {
                                onChangeSubscriptionFail();
                            }
                            // Success and failure each start UpdateUserFeaturesTask with its own
                            // dialog first. Only then is this task's dialog dismissed and its
                            // thread stopped.
                            cancel();
                        }
                        else
                        {
                            Log.w(LOG_TAG,"msg or msg data null in CloudResultHandler.handleMessage");
                            cancel();
                        }
                    }
                    // Returning true marks the message as handled in every case, including when it
                    // was ignored.
                    return true;
                }
            }
        }
    }
    
    /**
     * Runs for every successful change, whether it came from onAcceptTos or onClickUnsubscribe, so
     * the analytics event is recorded for both.
     */
    private void onChangeSubscriptionSuccess()
    {
        Log.d(LOG_TAG,"onChangeSubscriptionSuccess"); 
        Analytics.onRegisterNewUserWithCreditCard(this); 
        updateFeatures();
    }
    
    /**
     * A failure still refreshes the features, so the view follows the account's current state
     * instead of assuming nothing changed.
     */
    private void onChangeSubscriptionFail()
    {
        Log.d(LOG_TAG,"onChangeSubscriptionFail");
        
        updateFeatures();
    }
    
    /**
     * Uses the account of the current user at call time and starts a task that shows its own
     * progress dialog.
     */
    private void updateFeatures()
    {
        UpdateUserFeaturesTask task = 
                new UpdateUserFeaturesTask(currentUser.getAccount());
        task.start();
    }
    
    private void onFeaturesUpdated()
    {
        setupViewForCurrentUser();
    }
    
    /**
     * Gets an auth token twice: the first one may be cached, so it is invalidated and requested
     * again. When the second token arrives, onFeaturesUpdated redraws the view and the task ends.
     */
    private class UpdateUserFeaturesTask extends HandlerThread 
    implements AccountManagerCallback<Bundle>
    {
        public static final String THREAD_NAME = "subscribeTsk";
        private Dialog dialog;
        private final Account account;
        private boolean isCancelled = false;
        /**
         * False on the first callback and true after the single invalidation, which limits a run
         * to two token requests before it redraws.
         */
        private boolean isInvalidated = false;
        
        public UpdateUserFeaturesTask(Account account)
        {
            super(THREAD_NAME);
            this.account = account;
        }
        
        @Override
        public synchronized void start()
        {
            dialog = ProgressDialog.show(
                UserDetailsActivity.this, "", 
                (UserDetailsActivity.this).getResources().getString(R.string.getting_permissions));
            isCancelled = false;
            AccountManager am = AccountManager.get(UserDetailsActivity.this);
            if(am != null) 
            {
                super.start();   
                // With a null handler, AccountManager delivers the callback on the main thread.
                // run and onFeaturesUpdated therefore touch views on the UI thread, not on this
                // task's looper.
                am.getAuthToken(account, "com.cogi", 
                                null, UserDetailsActivity.this, this, null);
            }
        }
        
        public synchronized void cancel()
        {
            isCancelled = true;
            dialog.dismiss();
            quit();
        }
        
        @Override
        public synchronized void run(AccountManagerFuture<Bundle> future)
        {
            if(!isCancelled)
            {
                // An empty default sends a failed getResult into the no-token branch, which
                // cancels the task.
                Bundle bundle = new Bundle();
                try
                {
                    bundle = future.getResult();
                }
                catch(Exception e)
                {
                    if(Log.isLoggable(LOG_TAG, android.util.Log.ERROR))
                    {
                        Log.e(LOG_TAG, "acquiring auth token did not succeed", e);
                    }
                }
                if(bundle.containsKey(AccountManager.KEY_AUTHTOKEN))
                {
                    // may still have invalid auth token
                    if(isInvalidated)
                    {
                        // we're OK
                        onFeaturesUpdated();
                        // Ends the task only after the redraw on the path that succeeded.
                        cancel();
                    }
                    else
                    {
                        // possibly a cached auth token, invalidate and re-acquire auth token.
                        isInvalidated = true;      
                        AccountManager am = AccountManager.get(UserDetailsActivity.this);
                        // Drops the possibly cached token, so the repeated request below must
                        // return a newly issued one.
                        am.invalidateAuthToken("com.cogi", 
                                               bundle.getString(AccountManager.KEY_AUTHTOKEN) );
                        // Reuses this task as the callback, so run is entered again with
                        // isInvalidated already true.
                        am.getAuthToken(account, "com.cogi", 
                                        null, UserDetailsActivity.this, this, null);
                    }
                }
                else
                {
                    // auth token not in bundle, prompt for authorization
                    Intent authenticateToCogiIntent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
                    if(authenticateToCogiIntent != null)
                    {
                        authenticateToCogiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(authenticateToCogiIntent);
                    }
                    // Cancels whether or not a login screen was opened, so this task never waits
                    // for the user to log in.
                    cancel();
                }
            }
        } 
    }
}
