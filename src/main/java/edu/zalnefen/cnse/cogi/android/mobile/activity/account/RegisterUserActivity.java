/*
 * Drives the sign-up screen: it checks the email, password and terms checkbox as the user types,
 * and on a valid submit registers the account with the cloud. RegistrationHandler sends the
 * registration and receives the reply on the main thread through a Messenger. On success, a local
 * User is created and a ChangeOfferHandler on a separate "ChangeOffer" HandlerThread logs in and
 * requests the free subscription. When that reply arrives, the activity returns the new Account to
 * its caller. A separate link hands off to CogiAuthenticatorActivity for users who already have an
 * account, and forwards the Account that activity returns.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.appcompat.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.Analytics;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.TosDialog2;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.UserInfoTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.CloudServiceProxyRetrofit;

import java.util.ArrayList;

import org.json.JSONException;

public class RegisterUserActivity extends CogiFragmentActivity {

    public static final String LOG_TAG = "RegisterUserActivity";

    /**
     * Result extra holding the Android Account. It is set after the offer change, or copied from
     * the authenticator's result when an existing user signs in.
     */
    public static final String EXTRA_ACCOUNT = "com.cogi.regact.account";
    /**
     * Set to true only on the sign-in path through CogiAuthenticatorActivity, never after a new
     * registration.
     */
    public static final String EXTRA_USER_ALREADY_EXISTS = "com.cogi.regact.account.exists";

    /**
     * Tags the authenticator launch so onActivityResult can pick out its reply.
     */
    private static final int REQUEST_CODE_AUTHENTICATOR = 3904;

    /**
     * Compared with each server error's "keyErrorParam" value to decide which field the error
     * belongs to.
     */
    private static final String RESPONSE_ERROR_EMAIL = "email";
    private static final String RESPONSE_ERROR_PARAM_PASSWORD = "password";
    private EditText usernameView;
    private EditText passwordView;
    private CheckBox tosCheck;
    private TextView genericErrorView;
    private TextView tosCheckLabelLabel;
    private ProgressDialog waitingDialog;

    private ImageView usernameIcon;
    private ImageView passwordIcon;
    /**
     * Flipped on every show/hide tap. While true, the next tap switches the field to
     * visible-password input and the label to "hide".
     */
    private boolean isPasswordTextShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //-- Set up the action bar.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getString(R.string.create_an_account));

        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_register_user);
        usernameView = (EditText) findViewById(R.id.username);
        passwordView = (EditText) findViewById(R.id.password);
        genericErrorView = (TextView) findViewById(R.id.error_message);
        genericErrorView.setVisibility(View.GONE);

        usernameIcon = (ImageView)findViewById(R.id.username_icon);
        passwordIcon = (ImageView)findViewById(R.id.password_icon);

        tosCheck = (CheckBox) findViewById(R.id.tos_check);
        tosCheckLabelLabel = (TextView)findViewById(R.id.tos_check_label_label);

        // Sends users with an existing account to the sign-in screen; its result is handled in
        // onActivityResult.
        findViewById(R.id.already_have_account).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent intent = new Intent(RegisterUserActivity.this, CogiAuthenticatorActivity.class);
                startActivityForResult(intent, REQUEST_CODE_AUTHENTICATOR);
            }
        });

        final Button submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Local to each click, so it starts false on every submit. It lets the password
                // check know the email check already wrote an error.
                boolean multi = false;
                // validateForm returns true when the form is invalid, so this branch runs only for
                // a fully valid form.
                if(!validateForm()) {
                    onClickSubmit();
                    genericErrorView.setVisibility(View.GONE);
                }else{
                    // Both checks return true when the field is invalid. tosValidate is true when
                    // the terms box is not ticked.
                    boolean userCheck = validateUsername();
                    boolean passCheck = validatePassword();
                    boolean tosValidate = false;
                    if (tosCheck.isChecked() == false) {
                        tosValidate = true;
                    }
                    // Example: an empty email and an empty password. The email branch writes the
                    // email message and sets multi. The password branch then replaces it with the
                    // combined "multi" message.
                    if (userCheck == true) {
                        if (multi == true) {
                            genericErrorView.setText(getResources().getString(R.string.multi_required));
                        }else {
                            genericErrorView.setText(getResources().getString(R.string.email_address_required));
                            multi = true;
                        }
                        usernameIcon.setImageResource(R.drawable.ic_email);
                    }else{
                        usernameIcon.setImageResource(R.drawable.ic_accepted);
                    }

                    if (passCheck == true) {
                        if (multi == true) {
                            genericErrorView.setText(getResources().getString(R.string.multi_required));
                        }else {
                            genericErrorView.setText(getResources().getString(R.string.password_required));
                        }
                        passwordIcon.setImageResource(R.drawable.ic_password);
                    }else{
                        passwordIcon.setImageResource(R.drawable.ic_accepted);
                    }

                    // The terms message is shown only when both fields pass, so field errors take
                    // priority over the unticked box.
                    if (!passCheck && !userCheck && tosValidate) {
                        genericErrorView.setText(getResources().getString(R.string.err_tos_agree));
                    }

                    // The terms box is enabled only when both fields are valid, the same rule the
                    // focus and text listeners follow.
                    if (!passCheck && !userCheck) {
                        tosCheck.setEnabled(true);
                        tosCheckLabelLabel.setEnabled(true);
                    } else {
                        tosCheck.setEnabled(false);
                        tosCheckLabelLabel.setEnabled(false);
                    }


                    // Shown only on the invalid path; any change to either field hides it again.
                    genericErrorView.setVisibility(View.VISIBLE);
                }
            }

        });

        final TextView hideShow = (TextView)findViewById(R.id.show_password);
        hideShow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    Log.d(LOG_TAG, "The password field is empty. Do NOT toggle hidden characters");
                }

                    // Changing the input type swaps between masked and plain characters without
                    // clearing the text.
                    if (isPasswordTextShown) {
                        hideShow.setText(R.string.hide);
                        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        isPasswordTextShown = false;
                    } else {
                        hideShow.setText(R.string.show);
                        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        isPasswordTextShown = true;
                    }
                String password = passwordView.getText().toString();
                // Moves the cursor to the end after the input type change, and only when there is
                // text to place it in.
                if (!TextUtils.isEmpty(password)) {
                    passwordView.setSelection(passwordView.length());
                }
            }
        });


        // Each time the email field gains or loses focus, its icon is set, and the terms box is
        // enabled only if the password is also filled.
        usernameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(validateUsername() == false) {
                    usernameIcon.setImageResource(R.drawable.ic_accepted);
                    if(validatePassword() == false) {
                        tosCheck.setEnabled(true);
                        tosCheckLabelLabel.setEnabled(true);
                    }else{
                        tosCheck.setEnabled(false);
                        tosCheckLabelLabel.setEnabled(false);
                    }
                }else{
                    usernameIcon.setImageResource(R.drawable.ic_email);
                    tosCheck.setEnabled(false);
                    tosCheckLabelLabel.setEnabled(false);
                }
            }
        });

        usernameView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

                genericErrorView.setVisibility(View.GONE);
                //-- If Username or Password do not validate mark icons accordingly.
                if(validatePassword() == false) {
                    if (validateUsername() == false) {
                        usernameIcon.setImageResource(R.drawable.ic_accepted);
                        tosCheck.setEnabled(true);
                        tosCheckLabelLabel.setEnabled(true);
                    }else{
                        usernameIcon.setImageResource(R.drawable.ic_email);
                        tosCheck.setEnabled(false);
                        tosCheckLabelLabel.setEnabled(false);
                    }
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Mirrors the email focus rule: icon from the password check, terms box enabled only when
        // the email is valid too.
        passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(validatePassword() == false) {
                    passwordIcon.setImageResource(R.drawable.ic_accepted);
                    if(validateUsername() == false) {
                        tosCheck.setEnabled(true);
                        tosCheckLabelLabel.setEnabled(true);
                    }else{
                        tosCheck.setEnabled(false);
                        tosCheckLabelLabel.setEnabled(false);
                    }
                }else{
                    passwordIcon.setImageResource(R.drawable.ic_password);
                    tosCheck.setEnabled(false);
                    tosCheckLabelLabel.setEnabled(false);
                }
            }
        });

        passwordView.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the password hides the error text left by a submit or a server
                // reply.
                genericErrorView.setVisibility(View.GONE);

                if(validatePassword() == false) {
                    passwordIcon.setImageResource(R.drawable.ic_accepted);
                    if(validateUsername() == false) {
                        tosCheck.setEnabled(true);
                        tosCheckLabelLabel.setEnabled(true);
                    }else{
                        tosCheck.setEnabled(false);
                        tosCheckLabelLabel.setEnabled(false);
                    }
                }else{
                    passwordIcon.setImageResource(R.drawable.ic_password);
                    tosCheck.setEnabled(false);
                    tosCheckLabelLabel.setEnabled(false);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Tapping the terms label opens the terms dialog; ticking the box is done separately on
        // tosCheck.
        findViewById(R.id.tos_check_label).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                TosDialog2 dialog = new TosDialog2();
                dialog.show(getSupportFragmentManager(), "tosdialog");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // If the parent is not in this task, the parent and its ancestors are rebuilt as a
                // new back stack instead of navigating up within the current one.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                result = true;
                break;

            default:
                // Unhandled items return false so the framework can offer them to other handlers.
                Log.w(LOG_TAG, "option selected, " + item.getItemId() + ":" + item.getTitle() + ", not supported.");
        }

        return result;
    }

    @Override
    protected synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        }

        switch (requestCode) {
            case REQUEST_CODE_AUTHENTICATOR:{
                switch (resultCode) {
                    case RESULT_OK: {
                        Intent intent = new Intent();


                        if (data != null) {
                            // The key is the authenticator activity's extra name; the Account is
                            // copied only when that reply includes it.
                            if (data.hasExtra("com.cogi.authact.account")) {
                                intent.putExtra(EXTRA_ACCOUNT, (Parcelable) data.getParcelableExtra("com.cogi.authact.account"));
                            }
                        }
                        // The caller receives RESULT_OK with this flag, whether or not an Account
                        // was copied.
                        intent.putExtra(EXTRA_USER_ALREADY_EXISTS, true);

                        setResult(RESULT_OK, intent);
                        finish();

                    }break;

                }
            }break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The thread exists only after a successful registration, so it may still be null here.
        // quitSafely lets already-queued messages run before the looper stops.
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    private void onClickSubmit() {

        // Checks the form again, so this method only starts a network call when email, password
        // and terms are all valid.
        if(!validateForm()) {


            String username = usernameView.getText().toString();
            String password = passwordView.getText().toString();
            // The dialog stays up until a failed registration reply, onChangeOffer or
            // onChangeOfferFail dismisses it.
            waitingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.registering_user));
            // Built here on the main thread, so its replies are delivered on the main thread and
            // can update the views.
            RegistrationHandler handler = new RegistrationHandler(username, password);

            //... this starts the network operation. This operation will return on the RegistrationHandler.handleMessage(...) call back method.
            handler.attemptRegistration();
        }else{
            if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)){
                Log.v(LOG_TAG, "Form didn't validate.");
            }
        }
    }

    /**
     * This method should be called once the registration has been successfully authenticated.
     *
     * @param username The name of the user that was successfully authenticated.
     * @param password The password that was successfully authenticated.
     */
    private void onRegistrationSuccess(String username, String password) {
        if(Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onRegistrationSuccess(" + username + ")");
        }

        // The local user and account are created before the plan change. The ChangeOfferHandler
        // below needs that account.
        // A new account has no user info yet; it is fetched when a feature is first asked for.
        User user;
        try {
            // A JSONException here ends the flow through onChangeOfferFail with a null account. No
            // offer change is attempted in that case.
            user = User.createNew(this, username, password, new UserInfoTranslator(null));
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Failed to create the local user.", e);
            onChangeOfferFail(null);
            return;
        }

        // Created only after the server accepts the registration. onDestroy() quits it, so it is
        // never started before then.
        handlerThread = new HandlerThread("ChangeOffer");
        handlerThread.start();
        // The handler uses the background thread's looper, so the login and subscription calls in
        // changeOffer run off the main thread.
        ChangeOfferHandler changeOfferHandler = new ChangeOfferHandler(user.getAccount(), handlerThread.getLooper());
        changeOfferHandler.changeOffer(username, password);

        // -- Let's track the user and registration
        Analytics.onRegisterNewUserWithoutCreditCard(this);
    }

    /**
     * After we need to change the offer, so the user is started with the right plan, this method should
     * be called when the offer has been changed.
     *
     * @param account The account that the offer was changed for.
     */
    private void onChangeOffer(final Account account) {
        // Reuses the launching intent as the result, so extras the caller passed in are returned
        // along with the Account.
        final Intent intent = getIntent();
        intent.putExtra(EXTRA_ACCOUNT, account);

        // setResult must come before finish so the caller receives RESULT_OK and the Account.
        setResult(RESULT_OK, intent);
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }

        //-- Let's track that a new user was created.
        Analytics.onRegisterNewUserWithoutCreditCard(this);

        finish();
    }

    /**
     * If the offer change fails, this method should be called. It closes the waiting dialog and
     * finishes the activity.
     *
     * @param account The account that was to be changed.
     */
    private void onChangeOfferFail(final Account account) {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }

        finish();
    }

    /**
     * Set in onRegistrationSuccess and quit in onDestroy.
     */
    private HandlerThread handlerThread;

    /**
     * Validate Form will verify that the email is valid, there is something in the password and required the agreement to agree to ToS
     *
     * @return true if the form does NOT validate. (Opposite of others functions!)
     */
    private boolean validateForm() {
        // Returns true if any part fails. Example: a valid email and password with the box
        // unticked gives false || false || true = true.
        return (validateUsername() || validatePassword() || !tosCheck.isChecked());
    }

    private boolean validateUsername() {
        String username = usernameView.getText().toString();
        return (username == null || !Patterns.EMAIL_ADDRESS.matcher(username).matches());
    }

    private boolean validatePassword() {
        String password = passwordView.getText().toString();
        // True means invalid; any non-empty password, even a single space, passes.
        return (password == null || password.isEmpty());
    }

    /**
     * Runs the offer change on the "ChangeOffer" looper, and receives the subscription reply there
     * through the same Messenger.
     */
    private class ChangeOfferHandler extends Handler {

        private final Account account;

        public ChangeOfferHandler(Account account, Looper looper) {
            super(looper);
            this.account = account;
        }

        public void changeOffer(final String username,
                                final String password) {
            // Posting moves the blocking login and subscription request onto the HandlerThread. It
            // is queued in order with the reply message that will later reach handleMessage.
            post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Log.i(LOG_TAG, "Changing offer for user");
                            // Logs in with the new credentials to get a token, then asks for the
                            // free plan. The reply is sent to this handler's Messenger.
                            String authToken = CogiAuthenticator.login(RegisterUserActivity.this, username, password);
                            CloudServiceProxyRetrofit.getInstance(RegisterUserActivity.this)
                                    .changeSubscription("App_Free_No_Card", authToken, new Messenger(ChangeOfferHandler.this));
                        }catch (Exception e) {
                            Log.w(LOG_TAG, "Failed to change offer.", e);
                            onChangeOfferFail(account);
                        }

                    }
            });
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(LOG_TAG, "Offer changed for user");
            onChangeOffer(account);
        }
    }

    /**
     * Handles registration of user and callback calls from the CloudServiceProxyRetrofit.
     */
    private class RegistrationHandler extends Handler {


        private final String username;
        private final String password;

        /**
         * No Looper is passed, so the handler binds to the creating thread's looper. That is the
         * main thread, since onClickSubmit creates it.
         */
        public RegistrationHandler(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * Attempts to register a user against the cloud, providing provided user name and password.
         */
        public void attemptRegistration() {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "attemptRegistration()");
            }

            CloudServiceProxyRetrofit cloudProxy = CloudServiceProxyRetrofit.getInstance(RegisterUserActivity.this);
            // The cloud proxy replies by sending a Message to this handler through the Messenger.
            cloudProxy.register(username, password, new Messenger(this));
        }

        /**
         * This handles the result of the CloudServiceProxyRetrofit.register(...) call.
         *
         * @param msg This should contain a bundle with either an error list
         * or a success flag indicating successful registration. Other bundle items will be ignored.
         * If the message does not contain the bundle the message data (Bundle) will not be
         * decoded and the call returns.
         */
        @Override
        public void handleMessage(Message msg) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                Log.d(LOG_TAG, "handleMessage(" + msg + ")");
            }

            // A null message does nothing: the waiting dialog stays open and no error is shown.
            if (msg != null) {
                Bundle data = msg.getData();
                if (data != null) {
                    // A reply without the flag counts as a failure.
                    boolean successFlag = data.getBoolean("com.cogi.cloud.keySuccessFlag", false);
                    if(successFlag) {
                        if(Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
                            Log.i(LOG_TAG, "User, " + username + " successfully registered.");
                        }

                        //-- Successful registration.
                        onRegistrationSuccess(username, password);

                    }else{

                        //-- Close the waiting dialog so the error can be seen.
                        if (waitingDialog != null) {
                            waitingDialog.dismiss();
                        }

                        boolean knownError = false;
                        // Each entry is a Bundle naming the failing field and an optional server
                        // message.
                        ArrayList<Bundle> errors = data.getParcelableArrayList("com.cogi.cloud.keyErrorList");
                        if(errors != null && errors.size() > 0 ) {
                            for(Bundle error : errors) {
                                String errorParam = error.getString("com.cogi.cloud.keyErrorParam");
                                String responseMessage = error.getString("com.cogi.cloud.keyResponseMessage");

                                // The first error that names the password or email field is shown
                                // and the loop stops. Errors for other fields are skipped and fall
                                // through to the network check.
                                if (RESPONSE_ERROR_PARAM_PASSWORD.equals(errorParam)) {
                                    knownError = true;
                                    if (! TextUtils.isEmpty(responseMessage)) {
                                        genericErrorView.setText(responseMessage);
                                    } else {
                                        genericErrorView.setText(getString(R.string.password_required));
                                    }

                                    genericErrorView.setVisibility(View.VISIBLE);

                                    break;
                                } else if (RESPONSE_ERROR_EMAIL.equals(errorParam)) {
                                    knownError = true;
                                    if (! TextUtils.isEmpty(responseMessage)) {
                                        genericErrorView.setText(responseMessage);
                                    } else {
                                        // The username turns red only when the server gave no
                                        // message of its own. The color is not reset anywhere in
                                        // this activity.
                                        usernameView.setTextColor(Color.RED);
                                        genericErrorView.setText(getString(R.string.email_address_required));
                                    }

                                    genericErrorView.setVisibility(View.VISIBLE);

                                    break;
                                }
                            }
                        }

                        // With no field-specific error, the network state decides the message: no
                        // active network, or a network that is not connected, means no connection.
                        if(! knownError) {
                            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            if(cm != null) {
                                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                if(activeNetwork == null ||
                                        !activeNetwork.isConnected()) {
                                    knownError = true;
                                    genericErrorView.setText(R.string.no_network_connection);
                                    genericErrorView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Also reached when the connectivity service is unavailable, in which
                            // case the network check is skipped.
                            if(! knownError) { //-- Could not determine the un-happiness, giving generic error.
                                genericErrorView.setText(R.string.registration_failed);
                                genericErrorView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Every failure reply is logged with its full bundle, whichever message
                        // was shown.
                        Log.w(LOG_TAG, "Failed registering: " + data);
                    }
                }else{
                    // A reply with no data leaves the waiting dialog open, since it is only
                    // dismissed in the branch above.
                    Log.e(LOG_TAG, CloudServiceProxyRetrofit.class.getSimpleName() + ".register(...) callback returned message with no data to " + RegisterUserActivity.class.getSimpleName() + "." + RegistrationHandler.class.getSimpleName());
                }
            }
        }
    }

}
