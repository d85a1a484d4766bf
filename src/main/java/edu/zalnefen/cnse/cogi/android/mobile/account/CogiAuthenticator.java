/*
 * Android account authenticator for the "com.cogi" account type, plus static helpers that keep
 * per-account data in AccountManager user data and a login that handles client-ID refreshes.
 * getAuthToken runs a fresh login each time it is called: it reads the stored password and calls
 * login, which posts the credentials and acquisition-source data through CloudProxy. If login gets
 * a ForbiddenException, it refreshes the client ID and retries once. When no password is stored or
 * the server rejects it, the caller gets an intent for AuthenticatorActivity instead of a token.
 * Each getter/setter pair uses one user-data key, so a setter's string or JSON format must match
 * what its getter parses.
 */
package edu.zalnefen.cnse.cogi.android.mobile.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AcquisitionSource;
import edu.zalnefen.cnse.cogi.android.mobile.data.PaymentDetails;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ForbiddenException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.InternalServerErrorException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UnauthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.UserInfoTranslator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CogiAuthenticator extends AbstractAccountAuthenticator {

	public static final String LOG_TAG = "CogiAuthenticator";

	/**
	 * Both constants hold the same string, so getAuthToken's check against ACCOUNT_TYPE accepts
	 * exactly the token type AUTH_TOKEN_TYPE names.
	 */
	public static final String ACCOUNT_TYPE = "com.cogi";
	public static final String AUTH_TOKEN_TYPE = "com.cogi";

	/**
	 * Used to build the AuthenticatorActivity intents and to reach AccountManager and CloudProxy.
	 */
	private final Context context;
	
	/**
	 * Keys under which the static helpers store per-account strings in AccountManager user data;
	 * each key is written by one setter and read by one getter.
	 */
	private static final String DATA_SUBSCRIPTION_INFO = "subscription_info";
	private static final String DATA_CALL_TOS = "call_tos";
	private static final String DATA_PAYMENT_FAILED = "payment_failed";
	private static final String DATA_PAYMENT_DETAILS = "pmt_details";
	private static final String DATA_SYNC_STATUS = "sync_status";

	public CogiAuthenticator(final Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public String getAuthTokenLabel(final String authTokenType) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "getAuthTokenLabel(...)");
		// No display label is supplied for any token type.
		return null;
	}

	@Override
	public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "editProperties(...)");
		// Editing authenticator properties is not supported; callers receive this exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, final Bundle options) throws NetworkErrorException {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "confirmCredentials(...)");
		// Returns no bundle; nothing here checks the credentials.
		return null;
	}

	@Override
	public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] features) throws NetworkErrorException {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "hasFeatures(...)");
		final Bundle result = new Bundle();
		// Reports that the account lacks the requested features, whatever the array holds.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) throws NetworkErrorException {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "updateCredentials(...)");
		// Returns no bundle; credentials are not updated here.
		return null;
	}

	@Override
	public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final Bundle options) throws NetworkErrorException {

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "addAccount(...)");

		// The account is not created here; AccountManager starts this activity, and the response
		// object travels in the intent for the activity to use.
		final Intent intent = new Intent(context, AuthenticatorActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);

		return bundle;
	}

	@Override
	public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) throws NetworkErrorException {

		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "getAuthToken(...)");

		// Any token type other than "com.cogi" gets an error bundle rather than an exception.
		if (!ACCOUNT_TYPE.equals(authTokenType)) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}

		final AccountManager am = AccountManager.get(context);
		// Null when the account was stored without a password, which sends control past the try
		// block to the credentials intent at the end.
		final String password = am.getPassword(account);
		if (password != null) {
			try {
				
				// The public login uses the current client ID and may retry once with a refreshed
				// one.
				final String authToken = CogiAuthenticator.login(context, account.name, password);
				
				final Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
				result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
				return result;
			} catch (final NoNetworkException e) {
				// No-network, sign-on, connection and server failures are all rethrown as
				// NetworkErrorException, so AccountManager sees a network error rather than a
				// request for credentials.
				throw new NetworkErrorException(e);
			} catch (final NetworkSignOnException e) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "NetworkSignOnException for accout, " + account.name);
				throw new NetworkErrorException(e);
			} catch (final ConnectionException e) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Connection exception getting auth token for accout, " + account.name, e);
				throw new NetworkErrorException(e);
			} catch (final UnauthorizedException e) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Account, " + account.name + " and stored password don't match.");

				// The username was okay, but the password wasn't.
				// Return an intent to log in again.
				final Intent intent = new Intent(context, AuthenticatorActivity.class);
				// This intent differs from the no-password intent below only by this action; the
				// stored password is left unchanged.
				intent.setAction("com.cogi.mobile.activity.account.register.login");
				intent.putExtra("register.extra.username", account.name);
				intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				final Bundle bundle = new Bundle();
				bundle.putParcelable(AccountManager.KEY_INTENT, intent);
				return bundle;
			} catch (final InternalServerErrorException e) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "InternalServerErrorException getting auth token for accout, " + account.name, e);
				throw new NetworkErrorException(e);
			}
		} else {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Account, " + account.name + ", doesn't have a password.");
		}

		// No password stored for the account.
		// Return an intent to get credentials.
		// ----------------------------------
		
		final Intent intent = new Intent(context, AuthenticatorActivity.class);
		// Same extras as the rejected-password intent, but no action is set.
		intent.putExtra("register.extra.username", account.name);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	public static void setUserInfo(final Account account, final AccountManager accountManager, final UserInfoTranslator userInfo) {
		// If the translator has no JSON, the previously stored subscription info is kept, not
		// cleared.
		final JSONObject json = userInfo.getJson();
		if(json != null) {
			accountManager.setUserData(account, DATA_SUBSCRIPTION_INFO, json.toString());
		}
	}

	public static UserInfoTranslator getUserInfo(final Account account, final AccountManager accountManager) {
		final String json = accountManager.getUserData(account, DATA_SUBSCRIPTION_INFO);
		if(json != null && json.length() > 0) {
			try {
				// A stored value that is valid JSON but not an object, such as "[1]", fails this
				// cast; the broad catch turns that, and any parse error, into a warning and a null
				// result.
				final JSONObject jsonObject = (JSONObject)new JSONTokener(json).nextValue();
				return new UserInfoTranslator(jsonObject);
			} catch (final Exception e) {
				Log.w(LOG_TAG, "Couldn't parse subscription info, '" + json + "' for account, " + account.name);
			}
		}
		return null;
	}
	
	public static boolean hasAcceptedCallsToS(final Account account, final AccountManager accountManager) {
		final String value = accountManager.getUserData(account, DATA_CALL_TOS);
		// Missing or empty data counts as not accepted; otherwise parseBoolean gives true only for
		// "true" in any letter case, so "yes" reads as false.
		if (!TextUtils.isEmpty(value)) {
			return Boolean.parseBoolean(value);
		} else {
			return false;
		}
	}

	public static void setHasAcceptedCallsToS(final Account account, final AccountManager accountManager, final boolean hasAccepted) {
		accountManager.setUserData(account, DATA_CALL_TOS, Boolean.toString(hasAccepted));
	}

	public static void setHasInvalidCreditCard(final Account account, final AccountManager accountManager, final boolean hasInvalidCreditCard) {
        accountManager.setUserData(account, DATA_PAYMENT_FAILED, Boolean.toString(hasInvalidCreditCard));
	}

	public static boolean hasInvalidCreditCard(final Account account, final AccountManager accountManager) {
		final String value = accountManager.getUserData(account, DATA_PAYMENT_FAILED);
		// Same reading rule as hasAcceptedCallsToS: absent or empty means false.
		if (!TextUtils.isEmpty(value)) {
			return Boolean.parseBoolean(value);
		} else {
			return false;
		}
	}

	public static PaymentDetails getPaymentDetails(final Account account, final AccountManager accountManager) {
		final String json = accountManager.getUserData(account, DATA_PAYMENT_DETAILS);
		if (!TextUtils.isEmpty(json)) {
			try {
				// A malformed stored value is logged and yields null, the same result as no
				// details at all.
				return PaymentDetails.unmarshal(json);
			} catch (JSONException e) {
				Log.w(LOG_TAG, "Could not unmarshal payment details for user, " + account.name + ", json: " + json, e);
			}
		}
		return null;
	}

	public static void setPaymentDetails(final Account account, final AccountManager accountManager, final PaymentDetails paymentDetails) {
		try {
			if (paymentDetails != null) {
				accountManager.setUserData(account, DATA_PAYMENT_DETAILS, paymentDetails.marshal());
			} else {
				// A null clears the details by storing an empty string, which getPaymentDetails
				// reads back as null.
				accountManager.setUserData(account, DATA_PAYMENT_DETAILS, "");
			}
		} catch (JSONException e) {
			Log.w(LOG_TAG, "Could not marshal payment details for user, " + account.name + ", details: " + paymentDetails, e);
		}
	}

	public static SyncStatus getSyncStatus(final Account account, final AccountManager accountManager) {
		// Starts from a default status, so callers get a default object when nothing is stored or
		// the JSON fails to parse.
		SyncStatus status = new SyncStatus();

		final String json = accountManager.getUserData(account, DATA_SYNC_STATUS);
		if (json != null && ! json.isEmpty()) {
			try {
				final JSONObject jsonObj = (JSONObject)new JSONTokener(json).nextValue();
				status = SyncStatus.parseJSON(jsonObj);
			} catch (final JSONException e) {
				Log.w(LOG_TAG, "Could not parse DATA_SYNC_STATUS data, '" + json + "'", e);
			}
		}

		return status;
	}

	public static void setSyncStatus(final Account account, final AccountManager accountManager, final SyncStatus status) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Setting features for user, " + account.name);

		try {
			accountManager.setUserData(account, DATA_SYNC_STATUS, status.toJSON().toString());
		} catch (final JSONException e) {
			Log.w(LOG_TAG, "Could not persist sync status data for user, " + account.name + ": " + e.getMessage(), e);
			// On a serialization failure the stored value is emptied, so getSyncStatus returns a
			// default status rather than an older one.
			accountManager.setUserData(account, DATA_SYNC_STATUS, "");
		}
	}
	
	public static String login(final Context context, final String username, final String password) throws NoNetworkException, NetworkSignOnException, ConnectionException, UnauthorizedException, InternalServerErrorException {
		// Looks up the current client ID and allows one client-ID refresh and retry.
		return login(context, CogiAuthenticatorService.getClientId(context), username, password, true);
	}

	private static String login(final Context context, final String clientId, final String username, final String password, final boolean attemptUpdateClientIdIfFail) throws ConnectionException, UnauthorizedException, InternalServerErrorException, NoNetworkException, NetworkSignOnException {
		
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "login(..., " + username + ", ...)");
		
		final CloudProxy proxy = new CloudProxy(context);
		try {
			// The data of each acquisition source is collected into one JSON array and sent with
			// the credentials.
			final List<AcquisitionSource> acquisitionSources = AcquisitionSource.getSourcesForUser(context, null);
			final JSONArray data = new JSONArray();
			for (AcquisitionSource acquisitionSource : acquisitionSources) {
				data.put(acquisitionSource.getData());
			}
			
			return proxy.login(clientId, username, password, data);
		} catch (final ForbiddenException e) {
			// A forbidden exception indicates that the client ID we used should be upgraded. 
			// Throw a connection exception if we didn't already try upgrading it.
			if (!attemptUpdateClientIdIfFail) {
				throw new ConnectionException(e);
			} else {
				// Example: a first Forbidden response with the flag true refreshes the client ID
				// and calls login again with the flag false. If that call is also Forbidden, the
				// ConnectionException above ends the recursion, so at most two login requests are
				// made.
				final String updatedClientId = CogiAuthenticatorService.updateClientId(context);
				return login(context, updatedClientId, username, password, false);
			}
		}
	}
}
