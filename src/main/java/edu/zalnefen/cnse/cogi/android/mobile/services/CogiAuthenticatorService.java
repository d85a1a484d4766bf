/*
 * Hosts the account authenticator behind a bound service and offers static helpers around the
 * platform AccountManager and the stored client ID. onCreate builds the CogiAuthenticator with
 * this service as its context, and onBind returns that authenticator's binder, so binding depends
 * on onCreate having run first. The static helpers request or invalidate tokens using the
 * "com.cogi" string and launch the sign-on intent that a token request can return. They also read
 * the client ID from SyncPreferences, provisioning and storing a new one through CloudProxy when
 * none is stored.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.BadRequestException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service to wrap the account authenticator.
 *
 */
public class CogiAuthenticatorService extends Service {
    public static final String LOG_TAG = "CogiAuthenticator";

    /**
     * Created in onCreate; until then onBind would have no binder to return.
     */
    private CogiAuthenticator authenticator;

    @Override
    public void onCreate() {
	super.onCreate();
	authenticator = new CogiAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
	return(authenticator.getIBinder());
    }
    
    /** Do not use this unless you're confident of what you're doing. This is used internally for
     * a call to AccountManager.getAuthToken(). */
    public static AccountManagerFuture<Bundle> getAuthToken(
	    Context context,
	    Account account,
	    AccountManagerCallback<Bundle> foregroundCallback){
	// Passes a null handler; AccountManager then runs the callback on the main thread.
	return(getAuthToken(context, account, foregroundCallback, null));
    }

    /** Do not use this unless you're confident of what you're doing. This is used internally for
     * a call to AccountManager.getAuthToken(). */
    public static AccountManagerFuture<Bundle> getAuthToken(
	    Context context,
	    Account account,
	    AccountManagerCallback<Bundle> foregroundCallback,
	    Handler handler) {
	AccountManager am = AccountManager.get(context);
	// API 14 added the overload that takes an options Bundle, and older releases only have the
	// other form. Both pass false for notifyAuthFailure, so a token that needs user sign-on comes
	// back as KEY_INTENT in the result bundle, which notifyToAuthenticate consumes.
	if(Build.VERSION.SDK_INT >= 14) {
	    return(am.getAuthToken(account, "com.cogi", null, false, foregroundCallback, handler));
	} else{
	    return(am.getAuthToken(account, "com.cogi", false, foregroundCallback, handler));
	}
    }

    public static String getClientId(Context context)
	    throws ConnectionException, NoNetworkException, NetworkSignOnException {
	String existingClientId = SyncPreferences.ClientId.get(context);
	// An empty stored value counts as missing, so it triggers a new provisioning request just as
	// null does.
	if(existingClientId != null && !existingClientId.isEmpty()){
	    return(existingClientId);
	}
	String test = updateClientId(context);
	return(test);
    }

    public static String updateClientId(Context context)
	    throws NoNetworkException, NetworkSignOnException, ConnectionException {
	if(Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "updateClientId");
	CloudProxy cp = new CloudProxy(context);
	// The client description is built best effort; a JSONException is only logged, so provisioning
	// still goes ahead with whatever fields were added.
	JSONObject clientInfo = new JSONObject();
	try {
	    clientInfo.put("platform", "Android");
	    clientInfo.put("platform_version", Build.VERSION.RELEASE);
	    clientInfo.put("device", Build.MODEL);
	} catch (JSONException e){
	    if(Log.isLoggable(LOG_TAG, Log.WARN)) {
		Log.w(LOG_TAG, "Couldn't use clienInfo", e);
	    }
	}
	String newClientId = null;
	try {
	    // Network failures from provisionClient propagate to the caller as the declared checked
	    // exceptions, while a BadRequestException is rethrown unchecked.
	    newClientId = cp.provisionClient(clientInfo);
	} catch (BadRequestException e) {
	    throw(new RuntimeException(e));
	}
	// Stored before returning, so later getClientId calls return this value without contacting the
	// network.
	SyncPreferences.ClientId.set(context, newClientId);
	if(Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "client ID updated to "+newClientId);
	return(newClientId);
    }

    public static void notifyOfNetworkSignOnDetected(Context context){
    }

    public static void notifyToAuthenticate(Context context, Bundle data) {
	// KEY_INTENT is present only when the authenticator needs user interaction; without it nothing
	// is launched.
	Object o = data.getParcelable(AccountManager.KEY_INTENT);
	if (o != null) {
	    Intent signOnIntent = (Intent) o;
	    //The sign on intent needs this flag to function properly for activity launches
	    signOnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(signOnIntent);
	}
    }

    public static void invalidateAuthToken(Context context, String authToken) {
	AccountManager am = AccountManager.get(context);
	// A missing AccountManager is logged and no token is invalidated.
	if(am!=null) {
	    am.invalidateAuthToken("com.cogi", authToken);
	    if(Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Invalidated token");
	} else {
	    if(Log.isLoggable(LOG_TAG, Log.WARN)) Log.w(LOG_TAG, "No AccountManager in invalidateAuthToken");
	}
    }
}
