/*
 * Checks how CogiAuthenticator.getAuthToken answers for an account that AppHost.signUp created
 * with the password "secret1". Each test starts AppHost and stops it afterwards, and the
 * authenticator is built on the Robolectric application. One test shows that a client id the cloud
 * no longer knows is replaced during the log-in behind the token. The other shows that a refused
 * or missing password yields an intent for AuthenticatorActivity instead of a token.
 */
package edu.zalnefen.cnse.cogi.android.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.zalnefen.cnse.cogi.android.mobile.AppHost;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;

@RunWith(RobolectricTestRunner.class)
public class CogiAuthenticatorTest {

	private Application app;
	private Account account;
	private CogiAuthenticator authenticator;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		account = AppHost.signUp("ann@example.com", "secret1").getAccount();
		authenticator = new CogiAuthenticator(app);
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** A token comes from a fresh log-in, also after the cloud forgot the client id. */
	@Test
	public void tokenIsServedAfterClientIdRefresh() throws Exception {
		// Storing a client id the cloud does not know makes the authenticator obtain a new one
		// before the token comes back.
		SyncPreferences.ClientId.set(app, "forgotten");
		Bundle result = authenticator.getAuthToken(null, account, User.ACCOUNT_TYPE, null);
		assertEquals("ann@example.com", result.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertNotEquals("forgotten", SyncPreferences.ClientId.get(app));
		// No assertion follows: the test passes only if the cloud accepts the returned token here
		// without an exception.
		new CloudProxy(app).getUserInfo(result.getString(AccountManager.KEY_AUTHTOKEN));
	}

	/** A stored password the cloud refuses, or none at all, sends the user to the log-in screen. */
	@Test
	public void refusedOrMissingPasswordAsksToLogIn() throws Exception {
		// The password kept on the account now differs from the one the cloud holds, so the log-in
		// behind getAuthToken is refused.
		AccountManager.get(app).setPassword(account, "changed1");
		Intent login = authenticator.getAuthToken(null, account, User.ACCOUNT_TYPE, null).getParcelable(AccountManager.KEY_INTENT);
		assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(AuthenticatorActivity.ACTION_LOGIN, login.getAction());
		assertEquals("ann@example.com", login.getStringExtra(AuthenticatorActivity.EXTRA_USERNAME));

		AccountManager.get(app).clearPassword(account);
		// With no password at all, the intent carries no action, which is how the sign-up form is
		// opened, but it still names the user.
		Intent signUp = authenticator.getAuthToken(null, account, User.ACCOUNT_TYPE, null).getParcelable(AccountManager.KEY_INTENT);
		assertEquals(null, signUp.getAction());
		assertEquals("ann@example.com", signUp.getStringExtra(AuthenticatorActivity.EXTRA_USERNAME));
	}
}
