/*
 * Abstract base for onboarding screens; the subclass supplies only the layout, which must contain
 * every view id looked up in onCreate. onCreate wires close, sign-in, a call-to-action and three
 * feature-tour buttons, then applies the launch intent through onNewIntent. The call-to-action
 * opens account creation or plan selection, depending on whether the intent carried
 * ACTION_CREATE_ACCOUNT and whether the service reports a user with an account. The service proxy
 * is bound in onResume and unbound in onPause, and its connect callback refreshes
 * hasRegisteredUser and the sign-in button.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.CogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection.PlanSelectionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature.PhoneFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature.ScribeFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

public abstract class OnboardingActivity extends CogiActivity implements CogiServiceProxy.Listener {

	private TextView callToActionView;
	
	private final CogiServiceProxy cogiServiceProxy = new CogiServiceProxy();
	
	/**
	 * Set only by onCogiServiceConnected and reset to false in onPause, so between a pause and the
	 * next connect the user counts as unregistered.
	 */
	private boolean hasRegisteredUser;
	
	/**
	 * Only ever assigned ACTION_CREATE_ACCOUNT; once set, a later intent without that action does
	 * not clear it.
	 */
	private String intentAction;
	
	private View signInButton;
	
	/**
	 * Same string that NotificationActivity sends when it opens phone onboarding for a user who is
	 * not logged in.
	 */
	public static final String ACTION_CREATE_ACCOUNT = "com.cogi.android.activity.onboarding.action.createaccount";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener must be set before onResume binds, or the connect callback would have no
		// receiver.
		cogiServiceProxy.setListener(this);
		setContentView(getLayoutResource());
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
		}
		
		View closeButton = findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		signInButton = findViewById(R.id.button_sign_in);
		signInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OnboardingActivity.this, AuthenticatorActivity.class);
				intent.setAction("com.cogi.mobile.activity.account.register.login");
				startActivity(intent);
			}
		});
		
		callToActionView = (TextView) findViewById(R.id.button_create_account);
		callToActionView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickCallToAction();
			}
		});
		
		View learnMoreCloud = findViewById(R.id.learn_more_cloud_wrapper);
		learnMoreCloud.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OnboardingActivity.this, CloudFeatureOnboardingActivity.class);
				// Passes the create-account action on to the feature tour, so that screen sees the
				// same flow.
				if (intentAction != null) {
					intent.setAction(intentAction);
				}
				startActivity(intent);
			}
		});
		
		View explorePhone = findViewById(R.id.explore_phone);
		explorePhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(OnboardingActivity.this, PhoneFeatureOnboardingActivity.class);
				if (intentAction != null) {
					intent.setAction(intentAction);
				}
				startActivity(intent);
			}
		});
		
		View learnMoreScribe = findViewById(R.id.learn_more_scribe_wrapper);
		learnMoreScribe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OnboardingActivity.this, ScribeFeatureOnboardingActivity.class);
				if (intentAction != null) {
					intent.setAction(intentAction);
				}
				startActivity(intent);
			}
		});
		
		// Android calls onNewIntent only for later intents, so the launch intent is applied here
		// by hand. This must come after callToActionView is assigned, because onNewIntent sets its
		// text.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Example: a launch with ACTION_CREATE_ACCOUNT shows "create account"; any other intent,
		// or none, shows "see plans and pricing".
		if (intent != null && ACTION_CREATE_ACCOUNT.equals(intent.getAction())) {
			intentAction = ACTION_CREATE_ACCOUNT;
			callToActionView.setText(R.string.create_account);
		}
		else {
			callToActionView.setText(R.string.see_plans_and_pricing);
		}
	}
	
	private void onClickCallToAction() {
		// No account and the create-account flow opens AuthenticatorActivity with no action.
		// Otherwise plan selection opens, with the change-plan action added only when the user has
		// no account.
		if (!hasRegisteredUser && ACTION_CREATE_ACCOUNT.equals(intentAction)) {
			startActivity(new Intent(this, AuthenticatorActivity.class));
		}
		else {
			Intent intent = new Intent(this, PlanSelectionActivity.class);
			if (!hasRegisteredUser) {
				intent.setAction("com.cogi.mobile.planselection.action.changeplan");
			}
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		cogiServiceProxy.bind(this);
		// Covers a proxy that is already connected, so the UI is refreshed without waiting for a
		// callback.
		if (cogiServiceProxy.isConnected()) {
			onCogiServiceConnected();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		cogiServiceProxy.unbind(this);
		hasRegisteredUser = false;
	}

	protected abstract int getLayoutResource();

	boolean shouldFinish = false;
	
	@Override
	protected void onStop() {
		super.onStop();
		if (shouldFinish) {
			// shouldFinish is package-private and false by default; when it is true, the activity
			// finishes as soon as it is no longer visible.
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always finishes this activity instead of using the default Back handling.
		finish();
	}

	@Override
	public void onCogiServiceDisconnected() {
	}

	@Override
	public void onCogiServiceConnected() {
		try {
			User user = cogiServiceProxy.getCurrentUser();
			// A user object without an account counts the same as no user.
			if (user != null && user.hasAccount()) {
				hasRegisteredUser = true;
				signInButton.setVisibility(View.GONE);
				// A registered user always sees the plans label, even in the create-account flow.
				callToActionView.setText(R.string.see_plans_and_pricing);
			}
			else {
				hasRegisteredUser = false;
				signInButton.setVisibility(View.VISIBLE);
			}
		}
		catch (RemoteException ex) {
		}
	}
}
