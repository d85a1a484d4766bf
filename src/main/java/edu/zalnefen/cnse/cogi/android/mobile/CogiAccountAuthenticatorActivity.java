package edu.zalnefen.cnse.cogi.android.mobile;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

/**
 * Base for activities that an account authenticator starts through AccountManager.KEY_INTENT. It
 * reads the AccountAuthenticatorResponse from the intent, and when the activity finishes it hands
 * the response the result set with setAccountAuthenticatorResult, or reports a cancel if none was
 * set. Built on CogiActivity so the screens keep the support action bar and fragment manager.
 */
public abstract class CogiAccountAuthenticatorActivity extends CogiActivity {

    private AccountAuthenticatorResponse accountAuthenticatorResponse;

    private Bundle resultBundle;

    /**
     * Sets the result that is sent to the authenticator response when this activity finishes.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountAuthenticatorResponse = getIntent() == null ? null
                : getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onRequestContinued();
        }
    }

    /**
     * Delivers the result, or a cancel, to the waiting AccountManager caller once.
     */
    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
