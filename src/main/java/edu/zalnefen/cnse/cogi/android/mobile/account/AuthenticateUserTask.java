/*
 * Signs a user in against the cloud service and builds the local user from the server's profile.
 * loginUser sends the client ID, the user's acquisition sources as a JSON array, and the
 * credentials. It keeps the returned token in authToken and hands it to getUserInfo, which fetches
 * the profile, creates the User and runs UserInfoUpdater. Each failure is turned into a string
 * resource ID in errMsgResId, and the caller gets null. A forbidden response renews the client ID
 * and retries once.
 */
package edu.zalnefen.cnse.cogi.android.mobile.account;

import android.content.Context;
import android.os.AsyncTask;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.AcquisitionSource;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ForbiddenException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.InternalServerErrorException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UnauthorizedException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.data.UserInfoTranslator;
import edu.zalnefen.cnse.cogi.android.mobile.services.sync.legacy.UserInfoUpdater;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Background task that logs a user in with the cloud service using a username and password combination. Info about
 * the user is then fetched from the server and the user is created locally. The authentication token is kept in
 * {@code authToken}; on failure the resource ID of an error message is kept in {@code errMsgResId}.
 */
abstract class AuthenticateUserTask extends AsyncTask<Void, Void, User>
{
    protected static final String LOG_TAG = "LoginUserTask";

    protected final String username;
    protected final String password;
    protected final Context context;
    /**
     * Stays 0 until a failure sets it; a later failure, such as one in the retry, overwrites it.
     */
    protected int errMsgResId;
    /**
     * Set as soon as login returns, even if the profile fetch later fails.
     */
    protected String authToken;

    AuthenticateUserTask(final Context context, final String username, final String password)
    {
        this.username = username;
        this.password = password;
        this.context = context;
    }

    /**
     * Logs in with the server and fetches the user's info. Makes one recursive call to login if the client ID is
     * rejected.
     *
     * @param updateClientIfFail if true and a forbidden error is returned, the client ID will be renewed and
     *                           login attempted again. Otherwise, the login fails and the method returns
     *                           {@code null}.
     */
    User loginUser(final boolean updateClientIfFail)
    {
        // Each call builds its own proxy, so the retry uses a fresh one.
        final CloudProxy proxy = new CloudProxy(context);
        User user = null;
        try
        {
            final String clientId = CogiAuthenticatorService.getClientId(context);
            // Each source's data becomes one element of the JSON array sent with the login.
            final List<AcquisitionSource> acquisitionSources = AcquisitionSource.getSourcesForUser(context, null);
            final JSONArray sources = new JSONArray();
            for (AcquisitionSource source : acquisitionSources)
            {
                sources.put(source.getData());
            }
            final String token = proxy.login(clientId, username, password, sources);
            authToken = token;
            user = getUserInfo(proxy, token);
            // Sent whenever login returned a token, whether or not getUserInfo produced a user,
            // since getUserInfo handles most of its errors itself.
            FirebaseAnalyticsWrapper.sendTrackerWithoutLabel(context,
                FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.LOG_IN);
        }
        catch (final UnauthorizedException e)
        {
            errMsgResId = R.string.registration_err_invalid_credentials;
        }
        catch (final ForbiddenException e)
        {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            {
                Log.d(LOG_TAG, "Unauthorized registering " + username + ", updateClientIfFail: " +
                    updateClientIfFail);
            }
            // A cancelled task skips the renewal and takes the unauthorised message.
            if (updateClientIfFail && !isCancelled())
            {
                try
                {
                    // If renewal fails, its error message is set here, but the retry below still
                    // runs.
                    CogiAuthenticatorService.updateClientId(context);
                }
                catch (final NoNetworkException e1)
                {
                    errMsgResId = R.string.no_network_connection;
                }
                catch (final NetworkSignOnException e1)
                {
                    errMsgResId = R.string.network_sign_on;
                }
                catch (final ConnectionException e1)
                {
                    errMsgResId = R.string.registration_failed;
                }

                // Passing false caps this at one retry; its user and any error message replace
                // those from the first attempt.
                user = loginUser(false);
            }
            else
            {
                errMsgResId = R.string.registration_failed_unauth;
            }
        }
        catch (final InternalServerErrorException e)
        {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            {
                Log.d(LOG_TAG, "Server problem registering " + username);
            }
            errMsgResId = R.string.err_internal_server;
        }
        catch (final NoNetworkException e)
        {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            {
                Log.d(LOG_TAG, "No network registering " + username);
            }
            errMsgResId = R.string.no_network_connection;
        }
        catch (final NetworkSignOnException e)
        {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            {
                Log.d(LOG_TAG, "Network sign-on registering " + username);
            }
            errMsgResId = R.string.network_sign_on;
        }
        catch (final ConnectionException e)
        {
            if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
            {
                Log.d(LOG_TAG, "Connection exception registering " + username, e);
            }
            // Also reached when getUserInfo wraps an unauthorised profile request in a
            // ConnectionException.
            errMsgResId = R.string.authentication_failed;
        }
        // Null on every failure path; errMsgResId then holds the reason, except when getUserInfo
        // returned null without setting one.
        return user;
    }

    /**
     * Gets the user info from the server using the proxy. If successful, creates the local user and updates it with
     * the user's info.
     */
    User getUserInfo(final CloudProxy proxy, final String authToken) throws ConnectionException
    {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
        {
            Log.d(LOG_TAG, "getUserInfo with " + (authToken != null ? "token" : "null token"));
        }
        User user = null;
        // A cancelled task or a null token returns null without setting an error message.
        if (!isCancelled() && authToken != null)
        {
            try
            {
                final UserInfoTranslator userInfo = proxy.getUserInfo(authToken);
                if (userInfo != null)
                {
                    // The local user is created with the entered username and password together
                    // with the server's profile data.
                    user = User.createNew(context, username, password, userInfo);
                }
                else
                {
                    errMsgResId = R.string.registration_failed;
                }
            }
            catch (final NoNetworkException e)
            {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
                {
                    Log.d(LOG_TAG, "No network updating user info for " + username);
                }
                errMsgResId = R.string.no_network_connection;
            }
            catch (final NetworkSignOnException e)
            {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
                {
                    Log.d(LOG_TAG, "Network sign-on updating user info for " + username);
                }
                errMsgResId = R.string.network_sign_on;
            }
            catch (final UnauthorizedException e)
            {
                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN))
                {
                    Log.w(LOG_TAG, "Unauthorized updating user info for " + username);
                }
                // Rethrown instead of stored, so loginUser's ConnectionException handler reports
                // an authentication failure.
                throw new ConnectionException(e);
            }
            catch (final ConnectionException e)
            {
                if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG))
                {
                    Log.d(LOG_TAG, "ConnectionException updating user info for " + username, e);
                }
                errMsgResId = R.string.registration_failed;
            }
            catch (final JSONException e)
            {
                errMsgResId = R.string.registration_failed;
            }

            // A user created just before cancellation is still returned, but without this update.
            if (!isCancelled() && user != null)
            {
                UserInfoUpdater.updateUserInfo(context, user);
            }
        }
        return user;
    }
}
