package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Base for tasks that act on one user's cloud data. Subclasses get the user, the context and a
 * shared way to fetch the auth token.
 */
abstract class UserDataTask<V> implements Callable<V> {
    protected final User user;
    protected final Context context;
    private final String logTag;

    /**
     * Constructor
     * @param context context
     * @param user the user whose data we're pulling
     */
    UserDataTask(Context context, User user, String logTag) {
        this.context = context;
        this.user = user;
        this.logTag = logTag;
    }

    /**
     * Get an auth token for the cloud storage for the given account.
     * @return a valid token from the Accounts manager, or null if no token could be obtained
     */
    protected String getAuthToken() {
        String token = null;
        try {
            token = user.getAuthToken(context, 10);
        } catch (OperationCanceledException e) {
            if (Log.isLoggable(logTag, Log.WARN)) {
                Log.w(logTag, "Canceled getting auth token in " + getClass().getSimpleName() + " for user, " + user.getName());
            }
        } catch (AuthenticatorException e) {
            if (Log.isLoggable(logTag, Log.WARN)) {
                Log.w(logTag, "AuthenticatorException getting auth token in " + getClass().getSimpleName() + " for user, " + user.getName(), e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(logTag, Log.WARN)) {
                Log.w(logTag, "IOException getting auth token in " + getClass().getSimpleName() + " for user, " + user.getName(), e);
            }
        } catch(UserNotLoggedInException e) {
            e.requestLogin(context);
        }
        return token;
    }
}
