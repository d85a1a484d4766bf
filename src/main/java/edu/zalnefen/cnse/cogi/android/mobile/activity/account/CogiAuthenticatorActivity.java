/*
 * Runs a sign-in screen that takes an email address and a password, checks them locally, and marks
 * each field with an accepted or a hint icon. When both pass, a background task logs in to get a
 * token, fetches the user's info, creates a local user, and returns that user's account as this
 * activity's result. Failures come back from the task as a message that the task shows in the
 * shared error line. The forgot-password and registration screens are started for a result. A
 * returned username is held in presetUsername and written into the field on the next resume, while
 * a successful registration ends this screen with the new account.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.CogiAccountAuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.InternalServerErrorException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UnauthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.UserInfoTranslator;

import org.json.JSONException;

/**
 * Extends the project's account-authenticator activity base, so setResult and finish here hand the
 * account outcome back to whoever launched the screen.
 */
public class CogiAuthenticatorActivity extends CogiAccountAuthenticatorActivity {
	public static final String LOG_TAG = "CogiAuthActivity";

	/** Extra key for a username. */
	public static final String EXTRA_USERNAME = "com.cogi.authact.username";

	/** The name and type of the account that this activity is trying to setup. */
	public static final String EXTRA_ACCOUNT = "com.cogi.authact.account";

	/** Boolean indicating if the user is a new user. */
	public static final String EXTRA_USER_IS_NEW = "com.cogi.authact.new";

	private EditText usernameView;

	private EditText passwordView;

	private Button loginButton;

	private TextView genericErrorView;

	private ImageView usernameIcon;

	private ImageView passwordIcon;

	/**
	 * Flips on every tap of the show/hide label; true selects the reveal branch on the next tap
	 * and false selects the masking branch.
	 */
	private boolean isPasswordTextShown = true;

	/**
	 * Filled only by a successful forgot-password result, applied in onResume and cleared in
	 * onPause, so it fills the username field at most once per result.
	 */
	private String presetUsername = null;

	/**
	 * The two request codes differ so onActivityResult can tell the registration result from the
	 * forgot-password result.
	 */
	private static final int REQUEST_CODE_REGISTER = 0xF41;

	private static final int REQUEST_CODE_FORGOT = 0xCB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onCreate(" + savedInstanceState + ")");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cogi_authenticator);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(getResources().getString(R.string.log_in));

		// note any fields
		usernameView = (EditText) findViewById(R.id.username);
		passwordView = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.submit);
		genericErrorView = (TextView) findViewById(R.id.error_message);
		genericErrorView.setVisibility(View.GONE);

		// validateForm returns false only when both fields pass, so the first branch signs in, and
		// the else branch explains which fields failed.
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts false on every click; the username branch sets it so a failing password
				// then shows the combined message. With both fields empty, the text becomes the
				// email message and then the combined one; with only the password empty, the
				// password message is shown.
				boolean multi = false;
				if (!validateForm())
				{
					onClickSignIn();
					genericErrorView.setVisibility(View.GONE);
				}
				else
				{
					boolean userCheck = validateUsername();
					boolean passCheck = validatePassword();
					if(userCheck){
						if(multi){
							genericErrorView.setText(getResources().getString(R.string.multi_required));
						}
						else{
							genericErrorView.setText(getResources().getString(R.string.email_address_required));
							multi = true;
						}
						usernameIcon.setImageResource(R.drawable.ic_email);
					}
					else{
						usernameIcon.setImageResource(R.drawable.ic_accepted);
					}

					if(passCheck){
						if(multi){
							genericErrorView.setText(getResources().getString(R.string.multi_required));
						}
						else{
							genericErrorView.setText(getResources().getString(R.string.password_required));
						}

						passwordIcon.setImageResource(R.drawable.ic_password);
					}
					else{
						passwordIcon.setImageResource(R.drawable.ic_accepted);
					}
					// Shown after both checks so the last message set above is the one the user
					// sees.
					genericErrorView.setVisibility(View.VISIBLE);
				}
			}
		});

		final TextView hideShow = (TextView) this.findViewById(R.id.show_password);
		hideShow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)){
					Log.d(LOG_TAG, "The password field is empty. Do NOT toggle hidden characters");
				}

				if(isPasswordTextShown){
					hideShow.setText(R.string.hide);
					// The visible-password variation shows the characters while keeping the field
					// a single text line; the masked variation is restored in the other branch.
					passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					isPasswordTextShown = false;
				}
				else{
					hideShow.setText(R.string.show);
					passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					isPasswordTextShown = true;
				}

				// adjust cursor for user
				final String password = passwordView.getText().toString();
				if(!TextUtils.isEmpty(password)){
					// Only moves the cursor when there is text, placing it after the last
					// character so typing continues at the end after the input type changes.
					passwordView.setSelection(passwordView.length());
				}
			}
		});

		usernameIcon = (ImageView) findViewById(R.id.username_icon);
		// Runs on both gaining and losing focus, so the icon reflects the current text each time
		// the user enters or leaves the field.
		usernameView.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!validateUsername()) {
					usernameIcon.setImageResource(R.drawable.ic_accepted);
				}
				else {
					usernameIcon.setImageResource(R.drawable.ic_email);
				}
			}
		});

		usernameView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit to the username hides a previous error, whether it came from local
				// checks or from the server.
				genericErrorView.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		passwordIcon = (ImageView) findViewById(R.id.password_icon);
		passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!validatePassword())
                {
                   passwordIcon.setImageResource(R.drawable.ic_accepted);
                }
                else {
                    passwordIcon.setImageResource(R.drawable.ic_password);
                }
            }
        });

		passwordView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				genericErrorView.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		findViewById(R.id.forgot_password).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								CogiAuthenticatorActivity.this,
								ForgotPasswordActivity.class);
						// The current username goes out under the same extra key that
						// onActivityResult reads back from the forgot-password result.
						if (usernameView.getText() != null) {
							intent.putExtra(
									"com.cogi.mobile.account.extra_username",
									usernameView.getText().toString());
						}
						startActivityForResult(intent, REQUEST_CODE_FORGOT);
					}
				});

		findViewById(R.id.register_account).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								CogiAuthenticatorActivity.this,
								RegisterUserActivity.class);
						startActivityForResult(intent, REQUEST_CODE_REGISTER);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because onActivityResult runs before onResume, a username returned from the
		// forgot-password screen is already in presetUsername here.
		if (usernameView != null) {
			if (!TextUtils.isEmpty(presetUsername)) {
				usernameView.setText(presetUsername);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing here stops a later resume from overwriting whatever the user has typed since.
		presetUsername = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_FORGOT:
			Log.d(LOG_TAG, "Request_code_forgot");
			switch (resultCode) {
			case Activity.RESULT_OK:
				Log.d(LOG_TAG, "resultCode OK");
				if (data != null
						&& data.hasExtra("com.cogi.mobile.account.extra_username")) {
					Log.d(LOG_TAG, "has username.");
					presetUsername = data
							.getStringExtra("com.cogi.mobile.account.extra_username");
				}
				break;
			default:
				break;
			}
			break;
		case REQUEST_CODE_REGISTER:
			switch (resultCode) {
			// Registration success builds a fresh result intent, copies the account when the
			// registration screen returned one, flags the user as new and closes this screen; any
			// other result code keeps the login form open.
			case Activity.RESULT_OK:
				// New user - notify of success
				Intent intent = new Intent();
				if (data != null
						&& data.hasExtra("com.cogi.regact.account")) {
					intent.putExtra(
							EXTRA_ACCOUNT,
							(Parcelable) data
									.getParcelableExtra("com.cogi.regact.account"));
				}
				intent.putExtra(EXTRA_USER_IS_NEW, true);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			Intent parentActivityIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, parentActivityIntent)) {
				// This activity is NOT part of this app's task, so create a new
				// task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this)
				// Add all of this activity's parents to the back stack
						.addNextIntentWithParentStack(parentActivityIntent)
						// Navigate up to the closest parent
						.startActivities();
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				NavUtils.navigateUpTo(this, parentActivityIntent);
			}
			result = true;
			break;
		default:
			// Unhandled items return false so normal menu processing can continue.
			Log.w(LOG_TAG, "option selected, " + item.getItemId() + ":"
					+ item.getTitle() + ", not supported.");
			break;
		}
		return result;
	}

	/**
	 * Click on sign in button during authentication.
	 */
	private void onClickSignIn() {
		// The text is read here on the UI thread and handed to the task, which keeps its own final
		// copies.
		String username = usernameView.getText().toString();
		String password = passwordView.getText().toString();
		// Re-checked so the task starts only when both fields pass, even if this method is reached
		// some other way.
		if (!validateForm()) {
			AuthenticationTask authenticationTask = new AuthenticationTask(
					username, password);
			authenticationTask.execute();
		}
	}

	/**
	 * Checks for validating username and password fields.
	 * @return One of the two fields are invalid
	 */
	private boolean validateForm() {
		// Returns true when either field fails; the short-circuit skips the password check once
		// the username fails, which is harmless because neither check has side effects.
		return (validateUsername() || validatePassword());
	}

	/**
	 * Checks whether the password field is empty.
	 * @return true if the password is missing
	 */
	private boolean validatePassword() {
		final String password = passwordView.getText().toString();

		// Only an empty string fails, so a password made only of spaces counts as present.
		if (password == null || password.isEmpty()) {
			return true;
		} else  {
			return false;
		}
	}

	/**
	 * Checks if the proper format of username was entered.
	 * @return true if the value is not a valid email address
	 */
	private boolean validateUsername() {
		final String username = usernameView.getText().toString();

		if (username == null || !Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
			return true;
		} else  {
			//valid email
			return false;
		}
	}

	/**
	 * Update the internal data store.
	 * @param username Username
	 * @param password Password
	 * @param authToken Cloud authentication token
	 */
	private void onAuthenticationSuccess(String username, String password,
			String authToken, UserInfoTranslator userInfo) throws JSONException {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "onAuthenticationSuccess(" + username + ")");
		}
		// Called from the task's doInBackground after user info has parsed. It stores the new
		// user, then puts its account into the launching intent as the RESULT_OK payload.
		User user = User.createNew(this, username, password, userInfo);
		Intent intent = getIntent();
		intent.putExtra(EXTRA_ACCOUNT, user.getAccount());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Background task to use in logging user into the Cloud.
	 */
	private class AuthenticationTask extends AsyncTask<Void, Void, String> {

		/**
		 * Stays null when the task was already cancelled in onPreExecute, which is why
		 * onPostExecute checks it before dismissing.
		 */
		private ProgressDialog waitingDialog;

		private final String username;

		private final String password;

		public AuthenticationTask(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			if (!isCancelled()) {
				waitingDialog = ProgressDialog.show(
						CogiAuthenticatorActivity.this, "",
						getResources().getString(R.string.signing_in));
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// A null result means success; each caught failure below replaces it with a
			// user-facing message.
			String errorString = null;
			try {
				// try getting token.
				String authToken = CogiAuthenticator.login(
						CogiAuthenticatorActivity.this, username, password);
				try {
					// get features for the user.
					CloudProxy cloudProxy = new CloudProxy(
							CogiAuthenticatorActivity.this);
					UserInfoTranslator getInfoResult = cloudProxy
							.getUserInfo(authToken);
					// Parsed first, so a JSON failure leaves no account behind. The stored user
					// info holds the features and the minimum transcription rate.
					getInfoResult.getAllFeatures();
					onAuthenticationSuccess(username, password, authToken,
							getInfoResult);
				} catch (JSONException e) {
					if (Log.isLoggable(LOG_TAG, Log.WARN)) {
						Log.w(LOG_TAG, "Failed getting features for user on login.");
					}
					// put generic error message.
					errorString = getString(R.string.authentication_failed);
				}
			} catch (NoNetworkException e) {
				// Each network failure type maps to its own message, so the user can tell no
				// connection from a network sign-on page.
				errorString = getString(R.string.no_network_connection);
			} catch (NetworkSignOnException e) {
				errorString = getString(R.string.network_sign_on);
			} catch (ConnectionException e) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.w(LOG_TAG, "Unexpected error logging in", e);
				}
				errorString = getString(R.string.authentication_failed);
			} catch (UnauthorizedException e) {
				// Rejected credentials are reported with the invalid-credentials text rather than
				// the generic failure.
				errorString = getString(R.string.registration_err_invalid_credentials);
			} catch (InternalServerErrorException e) {
				errorString = getString(R.string.err_internal_server);
			}
			return errorString;
		}

		@Override
		protected void onPostExecute(String errorString) {
			// The dialog is dismissed even when the task was cancelled, so it never outlives the
			// task.
			if (waitingDialog != null) {
				waitingDialog.dismiss();
			}
			// On success the error line is hidden; the activity has normally already finished with
			// its result by then.
			if (!isCancelled()) {
				if (errorString != null) {
					genericErrorView.setText(errorString);
					genericErrorView.setVisibility(View.VISIBLE);
				} else {
					genericErrorView.setVisibility(View.GONE);
				}
			}
		}
	}
}
