/*
 * Presents a combined sign-up and log-in screen whose two forms sit in a ViewSwitcher, validates
 * the fields, and runs LoginTask or RegisterTask in the background. Both tasks call back into
 * onUserAuthenticated. When the launching intent names an offer the user is not on yet, that
 * method either collects payment through PaymentInfoActivity or runs ChangeSubscriptionTask before
 * reaching onUserAuthenticatedAndSubscribed. That last step waits for the bound service, switches
 * its user, hands the account bundle to the authenticator result and shows a welcome dialog that
 * leads to SnapshotActivity. The service is bound in onResume and unbound in onPause, where any
 * running task is also cancelled.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cogi.mobile.R;
import com.google.android.material.textfield.TextInputLayout;

import edu.zalnefen.cnse.cogi.android.mobile.CogiAccountAuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.ChangeSubscriptionTask;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.ForgotPasswordActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.PhoneOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.snapshot.SnapshotActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.TosDialog2;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.text.MessageFormat;

public class AuthenticatorActivity extends CogiAccountAuthenticatorActivity implements ChangeSubscriptionTask.Owner, CogiServiceProxy.Listener
{
    public static final String LOG_TAG = "AuthenticatorActivity";

    /**
     * Intent extras: the UUID of the offer the user should end up subscribed to, and an email that
     * is prefilled into both forms.
     */
    public static final String EXTRA_OFFER_UUID = "register.extra.offer",
            EXTRA_USERNAME = "register.extra.username";

    /**
     * When the launching intent carries this action, the screen opens on the log-in form, hides
     * the sign-up selector and shows a link to onboarding instead.
     */
    public static final String ACTION_LOGIN = "com.cogi.mobile.activity.account.register.login";

    private ViewSwitcher viewSwitcher;
    private TextView selectorSignUp, selectorLogIn;
    private EditText loginEmail, loginPassword, registerEmail, registerPassword;
    private TextInputLayout loginEmailLayout, loginPasswordLayout, registerEmailLayout, registerPasswordLayout;
    /**
     * Package-private so that LoginTask and RegisterTask can set error text and visibility
     * directly on these views.
     */
    TextView loginError, registerError;
    private AppCompatCheckBox acceptTos;

    /**
     * References to running tasks are kept so that onPause can cancel them;
     * onUserAuthenticatedAndSubscribed nulls the login and register references once authentication
     * has finished.
     */
    private LoginTask loginTask;
    private RegisterTask registerTask;
    private ChangeSubscriptionTask changeSubscriptionTask;

    /**
     * Bound in onResume and unbound in onPause; its connect callback is what lets a deferred
     * payment result be processed.
     */
    private final CogiServiceProxy service = new CogiServiceProxy();

    /**
     * Stays false until the first press of a submit button, so the text watchers don't flag fields
     * the user is still filling in for the first time; nothing sets it back to false.
     */
    private boolean isReadyToValidate = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before onResume binds the service, so the connection callbacks reach this activity.
        service.setListener(this);

        setContentView(R.layout.activity_authenticator);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar can return null; the title is hidden only when a bar exists.
        if (actionBar != null)
        { actionBar.setDisplayShowTitleEnabled(false); }

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                finish();
            }
        });

        viewSwitcher = findViewById(R.id.view_switcher);

        selectorSignUp = findViewById(R.id.selector_sign_up);
        selectorLogIn = findViewById(R.id.selector_log_in);

        loginEmail = findViewById(R.id.email_address_login);
        loginPassword = findViewById(R.id.password_login);
        loginEmailLayout = findViewById(R.id.email_login_layout);
        loginPasswordLayout = findViewById(R.id.password_login_layout);
        registerEmail = findViewById(R.id.email_address_register);
        registerEmailLayout = findViewById(R.id.email_register_layout);
        registerPassword = findViewById(R.id.password_register);
        registerPasswordLayout = findViewById(R.id.password_register_layout);
        loginError = findViewById(R.id.login_error);
        registerError = findViewById(R.id.register_error);

        acceptTos = findViewById(R.id.accept_tos);

        // live validation
        loginEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            { }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Each watcher re-validates only its own field, and only after a submit attempt
                // has turned validation on.
                if (isReadyToValidate)
                { validateEmail(loginEmail, loginEmailLayout); }
            }
        });

        loginPassword.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            { }

            @Override
            public void afterTextChanged(final Editable s)
            {
                if (isReadyToValidate)
                { validatePassword(loginPassword, loginPasswordLayout); }
            }
        });

        registerEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            { }

            @Override
            public void afterTextChanged(final Editable s)
            {
                if (isReadyToValidate)
                { validateEmail(registerEmail, registerEmailLayout); }
            }
        });

        registerPassword.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            { }

            @Override
            public void afterTextChanged(final Editable s)
            {
                if (isReadyToValidate)
                { validatePassword(registerPassword, registerPasswordLayout); }
            }
        });

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onClickLogin();
            }
        });

        findViewById(R.id.button_create_account).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onClickCreateAccount();
            }
        });

        selectorSignUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onSelectSignUp();
            }
        });

        selectorLogIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onSelectLogIn();
            }
        });

        findViewById(R.id.tos_link).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onClickTosLink();
            }
        });
        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                onClickForgotPassword();
            }
        });

        final View dontHaveAccount = findViewById(R.id.dont_have_account);

        if (getIntent() != null)
        {
            final Intent intent = getIntent();

            // Log-in mode: onSelectLogIn runs first so the log-in form is shown, and the sign-up
            // selector is removed so the user can't switch to it.
            if (ACTION_LOGIN.equals(intent.getAction()))
            {
                onSelectLogIn();
                selectorSignUp.setVisibility(View.GONE);
                dontHaveAccount.setVisibility(View.VISIBLE);
                dontHaveAccount.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        onClickDontHaveAccount();
                    }
                });
            }
            else
            {
                onSelectSignUp();
                selectorSignUp.setVisibility(View.VISIBLE);
                dontHaveAccount.setVisibility(View.GONE);
            }

            // The same email goes into both forms because onSelectLogIn and onSelectSignUp have
            // already copied fields between the forms; setting only one would leave the two out of
            // step.
            if (intent.hasExtra(EXTRA_USERNAME))
            {
                loginEmail.setText(intent.getStringExtra(EXTRA_USERNAME));
                registerEmail.setText(intent.getStringExtra(EXTRA_USERNAME));
            }
        }
        else
        {
            // With no intent at all, the screen falls back to sign-up mode without the onboarding
            // link.
            dontHaveAccount.setVisibility(View.GONE);
            onSelectSignUp();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Errors left over from an earlier attempt are cleared whenever the screen returns to the
        // foreground.
        loginError.setVisibility(View.GONE);
        registerError.setVisibility(View.GONE);

        service.bind(this);

        // If the proxy already reports a connection, onCogiServiceConnected is called directly, so
        // a pending payment result is processed now instead of waiting for a callback.
        if (service.isConnected())
        { onCogiServiceConnected(); }
    }

    @Override
    protected void onPause()
    {
        // Unbinding here pairs with the bind in onResume. The tasks are cancelled so their
        // onPostExecute does no work against a paused activity.
        service.unbind(this);

        if (loginTask != null)
        {
            loginTask.cancel(true);
            loginTask = null;
        }
        if (registerTask != null)
        {
            registerTask.cancel(true);
            registerTask = null;
        }
        if (changeSubscriptionTask != null)
        {
            changeSubscriptionTask.cancel(true);
            changeSubscriptionTask = null;
        }
        super.onPause();
    }

    private void onClickTosLink()
    {
        final TosDialog2 fragment = new TosDialog2();
        fragment.show(getSupportFragmentManager(), "tosdialog");
    }

    private void onClickCreateAccount()
    {
        loginError.setVisibility(View.GONE);
        registerError.setVisibility(View.GONE);

        isReadyToValidate = true;

        // The checks short-circuit. With an invalid email, the password and terms fields keep
        // their old error state until the email passes.
        if (validateEmail(registerEmail, registerEmailLayout)
                && validatePassword(registerPassword, registerPasswordLayout)
                && validateTos())
        {
            registerTask = new RegisterTask(this,
                    registerEmail.getText().toString(),
                    registerPassword.getText().toString());

            // RegisterTask reports back through onUserAuthenticated on success or through
            // registerError on failure.
            registerTask.execute();
        }
    }

    private void onClickLogin()
    {
        loginError.setVisibility(View.GONE);
        registerError.setVisibility(View.GONE);

        isReadyToValidate = true;

        if (validateEmail(loginEmail, loginEmailLayout)
                && validatePassword(loginPassword, loginPasswordLayout))
        {
            loginTask = new LoginTask(this,
                    loginEmail.getText().toString(),
                    loginPassword.getText().toString());

            // LoginTask reports back through onUserAuthenticated on success or through loginError
            // on failure.
            loginTask.execute();
        }
    }

    private void onClickForgotPassword()
    {
        final Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Whatever is in the log-in email field, even if empty or invalid, is passed on to prefill
        // the reset form.
        intent.putExtra("com.cogi.mobile.account.extra_username", loginEmail.getText().toString());
        startActivity(intent);
    }

    private void onClickDontHaveAccount()
    {
        final Intent intent = new Intent(this, PhoneOnboardingActivity.class);
        intent.setAction("com.cogi.android.activity.onboarding.action.createaccount");
        startActivity(intent);
        // Finishing means Back from onboarding does not return to this screen.
        finish();
    }

    /**
     * Copies the sign-up fields into the log-in fields so typed values survive the switch. Child 1
     * of the switcher is the log-in form; child 0 is the sign-up form.
     */
    private void onSelectLogIn()
    {
        loginPassword.setText(registerPassword.getText());
        loginEmail.setText(registerEmail.getText());

        viewSwitcher.setDisplayedChild(1);

        selectorLogIn.setTextColor(ContextCompat.getColor(this, R.color.text_white));
        selectorSignUp.setTextColor(ContextCompat.getColor(this, R.color.text_white_dim));

        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Log In");
    }

    private void onSelectSignUp()
    {
        // Mirror of onSelectLogIn: the log-in fields are copied into the sign-up form before child
        // 0 is shown.
        registerEmail.setText(loginEmail.getText());
        registerPassword.setText(loginPassword.getText());

        viewSwitcher.setDisplayedChild(0);

        selectorLogIn.setTextColor(ContextCompat.getColor(this, R.color.text_white_dim));
        selectorSignUp.setTextColor(ContextCompat.getColor(this, R.color.text_white));

        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Sign Up");
    }

    private boolean validateEmail(final EditText emailText, final TextInputLayout emailTextLayout)
    {
        boolean okay = false;

        if (emailText != null)
        {
            if (emailText.getText() != null)
            {
                final String email = emailText.getText().toString();
                okay = Patterns.EMAIL_ADDRESS.matcher(email).matches();
            }

            if (okay)
            {
                emailTextLayout.setError(null);
            }
            else
            {
                emailTextLayout.setError(getString(R.string.registration_err_username));
            }
        }

        return okay;
    }

    private boolean validatePassword(final EditText passwordText, final TextInputLayout passwordTextLayout)
    {
        boolean okay = false;

        if (passwordText != null)
        {
            if (passwordText.getText() != null)
            {
                final String password = passwordText.getText().toString();
                // Length must be 6 to 25 inclusive and contain a digit. Example: "abc123" passes;
                // "abcdef" fails for lacking a digit; "ab1" fails for being too short.
                okay = password.length() >= 6 && password.length() <= 25
                        && password.matches(".*\\d+.*"); // must contain at least one digit
            }

            if (okay)
            {
                passwordTextLayout.setError(null);
            }
            else
            {
                passwordTextLayout.setError(getString(R.string.registration_err_password));
            }
        }

        return okay;
    }

    /**
     * Sets or clears the error on the terms checkbox; sign-up is blocked while it is unchecked.
     */
    private boolean validateTos()
    {
        boolean okay;

        if (acceptTos.isChecked())
        {
            okay = true;
            acceptTos.setError(null);
        }
        else
        {
            okay = false;
            acceptTos.setError(getString(R.string.err_tos_agree));
        }

        return okay;
    }

    /**
     * Routes an authenticated user. With an offer extra that differs from the user's current
     * offer, it subscribes them, first collecting payment if the offer needs billing and the user
     * has no payment details. Otherwise it goes straight to onUserAuthenticatedAndSubscribed with
     * the offer the user holds.
     */
    void onUserAuthenticated(final User user, final String authToken, final boolean isUserNewToOffer)
    {
        if (getIntent() != null && getIntent().hasExtra(EXTRA_OFFER_UUID))
        {
            final String desiredOfferUuid = getIntent().getStringExtra(EXTRA_OFFER_UUID);
            final Subscription subscription = user.getPrimarySubscription(this);

            // Taken only when the user has a subscribed offer whose UUID differs from the
            // requested one. A user with no subscription or no offer goes to the else branch.
            if (subscription != null && subscription.getOffer() != null && !subscription.getOffer()
                    .getUuid().equals(desiredOfferUuid))
            {
                final Offer desiredOffer = Offer.KnownOffer.fromUuid(desiredOfferUuid);

                // A UUID not found among the known offers stops the flow with an unchecked
                // exception.
                if (desiredOffer == null)
                {
                    throw new RuntimeException("Desired offer, " + desiredOfferUuid + ", is not known.");
                }
                else if (desiredOffer.isBillingRequired())
                {
                    if (user.getPaymentDetails(this) == null)
                    {
                        // The message extra depends on the offer: the trial shows the
                        // cancel-anytime text, pay-as-you-go shows the monthly-transcripts text,
                        // and other offers get no message.
                        final Intent intent = new Intent(this,  PaymentInfoActivity.class);
                        if(Offer.KnownOffer.STANDARD_TRIAL.equals(desiredOffer)){
                            intent.putExtra("extra.message", getString(R.string.free_trial_cancel_anytime));
                        }else if(Offer.KnownOffer.PAYG.equals(desiredOffer)){
                            intent.putExtra("extra.message", getString(R.string.no_monthly_phone_transcripts));
                        }
                        intent.putExtra("extra.user", user);

                        // Payment info must be collected before subscribing
                        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                    }
                    else
                    {
                        // ChangeSubscriptionTask reports through onChangeSubscription or
                        // onChangeSubscriptionError on this activity.
                        changeSubscriptionTask = new ChangeSubscriptionTask(this, user, desiredOffer);
                        changeSubscriptionTask.execute();
                    }
                }
                else
                {
                    changeSubscriptionTask = new ChangeSubscriptionTask(this, user, desiredOffer);
                    changeSubscriptionTask.execute();
                }
            }
            else
            {
                // Reached when the user already holds the requested offer, or holds no offer. In
                // the second case the requested offer is looked up, and an unknown UUID throws.
                final Offer offer;

                if (subscription != null && subscription.getOffer() != null)
                { offer = subscription.getOffer(); }
                else
                {
                    offer = Offer.KnownOffer.fromUuid(desiredOfferUuid);

                    if (offer == null)
                    { throw new RuntimeException("Does not have subscribed offer"); }
                }

                onUserAuthenticatedAndSubscribed(user, authToken, offer, isUserNewToOffer);
            }
        }
        else
        { onUserAuthenticatedAndSubscribed(user, authToken, user.getPrimarySubscription(this).getOffer(), isUserNewToOffer); }
    }

    /**
     * Finishes sign-in once a subscribed offer is known. If the service is not connected, it
     * reposts itself every 500 ms on this thread's looper until it is. For example, a connection
     * made after 1.2 s lets the fourth run, at 1.5 s, proceed.
     */
    void onUserAuthenticatedAndSubscribed(final User user, final String authToken, final Offer offer, final boolean isUserNewToOffer)
    {
        // The task references are cleared because the task that got here has finished, so onPause
        // has nothing of these to cancel.
        loginTask = null;
        registerTask = null;

        // Wait until the service is connected so that changeUser can be executed
        if (!service.isConnected())
        {
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    onUserAuthenticatedAndSubscribed(user, authToken, offer, isUserNewToOffer);
                }
            }, 500L);

            return;
        }

        try
        {
            // The service must point at the new user before anything else runs; a RemoteException
            // is rethrown unchecked.
            service.changeUser(user);
        }
        catch (final RemoteException e)
        {
            throw new RuntimeException(e);
        }

        // Disable cloud sync
        SyncPreferences.CloudSyncAllowed.setIsAllowed(this, false);

        // Carries account name, account type "com.cogi" and auth token to the inherited
        // setAccountAuthenticatorResult, which answers the caller that asked for the account.
        Bundle data = new Bundle();

        data.putString(AccountManager.KEY_ACCOUNT_NAME, user.getName());
        data.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.cogi");
        data.putString(AccountManager.KEY_AUTHTOKEN, authToken);

        setAccountAuthenticatorResult(data);

        final CogiAlertDialog dialog = new CogiAlertDialog();
        String message;

        // New-to-offer users get an analytics screen named after their offer, with free-no-billing
        // and pay-as-you-go sharing one name, and a thank-you message with the offer name.
        // Returning users get a logged-in message with their user name.
        if (isUserNewToOffer)
        {
            if(Offer.KnownOffer.APP_FREE_NO_BILLING.equals(offer) || Offer.KnownOffer.PAYG.equals(offer)){
                FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Auth Welcome Register Pay-As-You-Go");
            }else if (Offer.KnownOffer.STANDARD_TRIAL.equals(offer))
            {      FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Auth Welcome Register Standard");            }
            else if (Offer.KnownOffer.PRO.equals(offer))
            {      FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Auth Welcome Register Pro");            }
            else
            { FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Auth Welcome");}

            message = MessageFormat.format(getString(R.string.thank_you_for_registering_offer), offer.getName());
        }
        else
        { message = MessageFormat.format(getString(R.string.toast_logged_in), user.getName()); FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Auth Welcome Log In");}

        dialog.setMessage(message);
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                // CLEAR_TOP removes any activities above an existing SnapshotActivity in the task.
                // finish then removes this screen, so Back does not return to it.
                final Intent intent = new Intent(AuthenticatorActivity.this, SnapshotActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });

        dialog.show(getSupportFragmentManager(), "welcome");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only a successful payment result is handled; a cancelled payment leaves the user on this
        // screen without subscribing.
        if (requestCode == REQUEST_CODE_PAYMENT && resultCode == RESULT_OK)
        {
            paymentUser = (User) data.getParcelableExtra("extra.user");
            paymentAuthToken = data.getStringExtra("extras.authtoken");
            // The result is stored before it is processed because onActivityResult runs before
            // onResume rebinds the service. If the service is not connected yet,
            // processPaymentResult does nothing and onCogiServiceConnected retries it later.
            hasPaymentResult = true;

            processPaymentResult();
        }
    }

    private User paymentUser;
    private String paymentAuthToken;
    private boolean hasPaymentResult = false;

    /**
     * Runs at most once per stored result, since the flag and values are cleared after use. It
     * re-enters onUserAuthenticated with isUserNewToOffer true, so the payment check can move on
     * to ChangeSubscriptionTask.
     */
    private synchronized void processPaymentResult()
    {
        if (hasPaymentResult && service.isConnected())
        {
            onUserAuthenticated(paymentUser, paymentAuthToken, true);
            hasPaymentResult = false;
            paymentUser = null;
            paymentAuthToken = null;
        }
    }

    @Override
    public void onChangeSubscriptionError(final String errMsg)
    {
        // The message goes to both forms because either form may be the one on screen.
        loginError.setText(errMsg);
        registerError.setText(errMsg);
        loginError.setVisibility(View.VISIBLE);
        registerError.setVisibility(View.VISIBLE);
    }

    @Override
    public void onChangeSubscription(final User user, final String authToken, final Offer offer)
    {
        loginError.setVisibility(View.GONE);
        registerError.setVisibility(View.GONE);

        // A successful subscription change always counts as new to the offer, so the registration
        // welcome is shown.
        onUserAuthenticatedAndSubscribed(user, authToken, offer, true);
    }

    @Override
    public void onCogiServiceConnected()
    { processPaymentResult(); }

    @Override
    public void onCogiServiceDisconnected()
    {  }

    @Override
    public Context getContext()
    { return AuthenticatorActivity.this; }

    /**
     * Request code that matches the payment activity's result to onActivityResult.
     */
    private static final int REQUEST_CODE_PAYMENT = 895;
}
