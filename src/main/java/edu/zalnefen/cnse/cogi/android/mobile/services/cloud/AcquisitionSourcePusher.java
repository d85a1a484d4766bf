/*
 * Pushes all locally stored acquisition sources of one user to the cloud in a single batch, as a
 * Callable queued by CloudSynchronizer. call loads the sources, gets an auth token, packs each
 * source's JSON data into one JSONArray and sends it through CloudProxy. It deletes the local rows
 * only after that upload returns. Exceptions are handled inside call, which returns null on every
 * path, so its Future carries no exception from it.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import edu.zalnefen.cnse.cogi.android.mobile.account.UserNotLoggedInException;
import edu.zalnefen.cnse.cogi.android.mobile.data.AcquisitionSource;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

class AcquisitionSourcePusher implements Callable<Void> {

    /**
     * The tag is used both for output and for the Log.isLoggable checks, so this class's logging
     * can be switched on per level by tag.
     */
    public static final String LOG_TAG = "AcqSourcePusher";

    private Context context;

    private final User user;

    AcquisitionSourcePusher(Context context, User user) {
        this.context = context;
        this.user = user;
    }

    @Override
    public Void call() {
        List<AcquisitionSource> sources = AcquisitionSource.getSourcesForUser(this.context,
                this.user.getName());

        // An empty list ends the call before any auth token is requested, so a user with nothing
        // to push causes no account or network work.
        if (sources.size() < 1) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "No acquisition sources to push for " + this.user.getName());
            }
            return null;
        }

        try {
            // The token is fetched before anything is built, so a login or authenticator failure
            // skips the upload and leaves the sources stored.
            final String authToken = this.user.getAuthToken(this.context, 10L);

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Pushing AcquisitionSources for " + this.user.getName() + ":");
            }
            JSONArray dataArray = new JSONArray();
            for (AcquisitionSource source : sources) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "    " + source.getData().toString());
                }
                // Each source adds its getData() value as one array element; three stored sources
                // become a three-element array sent in one request.
                dataArray.put(source.getData());
            }

            CloudProxy cloudProxy = new CloudProxy(context);
            try {
                cloudProxy.addAcquisitionSources(authToken, dataArray);
                // Deletion runs only after addAcquisitionSources returns normally, so any failure
                // caught below keeps the rows for the next synchronize pass.
                for (AcquisitionSource source : sources) {
                    source.delete(this.context);
                }
            } catch (BadRequestException | ConnectionException | NoNetworkException
                    | InternalServerErrorException e) {
                // These failures are only logged, with the array that was being sent; the sources
                // stay local.
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Couldn't push acquisition sources for " + this.user.getName()
                            + ": " + dataArray, e);
                }

            } catch (NetworkSignOnException e) {
                // The sources are kept and the authenticator service is told that a network
                // sign-on page was detected.
                CogiAuthenticatorService.notifyOfNetworkSignOnDetected(this.context);
            } catch (UnauthorizedException e) {
                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                    Log.i(LOG_TAG, "Unauthorized when attempting to push auth.  Will invalidate"
                            + " token.");
                }
                // Invalidating the rejected token makes the next getAuthToken call obtain a new
                // one rather than reuse it.
                CogiAuthenticatorService.invalidateAuthToken(this.context, authToken);
            }
        } catch (UserNotLoggedInException e) {
            // Asks the user to log in; nothing is pushed in this pass.
            e.requestLogin(this.context);
        } catch (OperationCanceledException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "User, " + this.user.getName() + ", cancelled attempt to get auth token when "
                        + "synchronizing acquisition sources");
            }
        } catch (AuthenticatorException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "AuthenticatorException when getting auth token to "
                        + "synchronize acquisition sources, for user, " + this.user.getName(), e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "IOException when getting auth token to "
                        + "synchronize acquisition sources for user, " + this.user.getName(), e);
            }
        } catch (Exception e) {
            // Catch-all for anything else, such as a runtime failure while building CloudProxy or
            // deleting a source, so the task still ends normally.
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Unexpected exception synchronizing aquisition sources for user, " + this.user.getName(), e);
            }
        }

        return null;
    }
}
