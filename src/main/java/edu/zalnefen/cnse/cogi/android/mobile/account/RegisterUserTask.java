/*
 * Registers a new account off the UI thread. createUser sends the username, password, client ID
 * and acquisition-source data through CloudProxy, keeps the returned token in the inherited
 * authToken, fetches the user and sends registration analytics. Each server or network failure is
 * caught and mapped to a string resource in errMsgResId, with the user left null. A conflict can
 * fall back to the inherited login if a subclass enabled that, and an unauthorized reply triggers
 * one client-ID refresh followed by a single retry.
 */
package edu.zalnefen.cnse.cogi.android.mobile.account;

import android.content.Context;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.Analytics;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.AcquisitionSource;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.CogiAuthenticatorService;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.BadRequestException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.CloudProxy;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConflictException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.ConnectionException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.InternalServerErrorException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NetworkSignOnException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.NoNetworkException;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.UnauthorizedException;

import java.util.List;

import org.json.JSONArray;

public abstract class RegisterUserTask extends AuthenticateUserTask {

	/**
	 * Off by default, so an existing username ends as an error message unless a subclass calls the
	 * setter before the task runs.
	 */
	private boolean shouldAttemptLoginIfUserAlreadyExists = false;
	/**
	 * Set only when a conflict was resolved by logging in, so subclasses can tell a login from a
	 * fresh registration.
	 */
	protected boolean userAlreadyExists = false;

    public RegisterUserTask(final Context context, final String username, final String password) {
        super(context, username, password);
    }

	protected void setShouldAttemptLoginIfUserAlreadyExists(final boolean shouldAttemptLoginIfUserAlreadyExists) {
		this.shouldAttemptLoginIfUserAlreadyExists = shouldAttemptLoginIfUserAlreadyExists;
	}

	@Override
	protected User doInBackground(final Void... arg0) {
		if (! isCancelled()) {
			return createUser(true);
		} else {
			return null;
		}
	}

	/**
	 * The flag allows one client-ID refresh on an unauthorized reply and is forwarded to loginUser
	 * on the conflict path; the retry passes false, so the recursion stops after two attempts.
	 */
	private User createUser(final boolean attemptClientIdUpdateOnException) {
        User user = null;

        final CloudProxy proxy = new CloudProxy(context);

        try {
            // Create the new user
            // -------------------

			final List<AcquisitionSource> acquisitionSources = AcquisitionSource.getSourcesForUser(context, null);
			final JSONArray data = new JSONArray();
			for (AcquisitionSource acquisitionSource : acquisitionSources) {
				data.put(acquisitionSource.getData());
			}

            authToken = proxy.createUser(CogiAuthenticatorService.getClientId(context), username, password, data);

            // Retrieve user info
            // ------------------

            user = getUserInfo(proxy, authToken);
            // Analytics are sent only when user info came back; a null user skips them and is
            // returned as is.
            if (user != null) {
				Analytics.onRegisterNewUserWithoutCreditCard(context);
				FirebaseAnalyticsWrapper.setUserTypeSubscriptionUUID(context, user);

				Subscription subscription = user.getPrimarySubscription(context);
				// The offer UUID labels the registration event when the primary subscription has
				// an offer; otherwise the event is sent without a label.
				if (subscription != null && subscription.getOffer() != null) {
					FirebaseAnalyticsWrapper.sendTrackerWithLabel(context, FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.REGISTER_USER, subscription.getOffer().getUuid());
				} else {
					FirebaseAnalyticsWrapper.sendTracker(context, FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.REGISTER_USER);
				}
            }

        } catch (final BadRequestException e) {
            if (Log.isLoggable("LoginUserTask", Log.DEBUG)) Log.d("LoginUserTask", "Bad request registering " + username);
            errMsgResId = R.string.registration_bad_request;
        } catch (final ConflictException e) {
			// Cancellation is checked again so a cancelled task does not start another network
			// call.
			if (shouldAttemptLoginIfUserAlreadyExists && !isCancelled()) {
				userAlreadyExists = true;
				user = loginUser(attemptClientIdUpdateOnException);
			} else {
				if (Log.isLoggable("LoginUserTask", Log.DEBUG))
					Log.d("LoginUserTask", "Conflict registering " + username);
				errMsgResId = R.string.registration_user_already_exists;
			}
        } catch (final UnauthorizedException e) {
			if (Log.isLoggable("LoginUserTask", Log.DEBUG)) Log.d("LoginUserTask", "Unauthorized registering " + username + ", updateClientIfFail: " + attemptClientIdUpdateOnException);

			if (attemptClientIdUpdateOnException && !isCancelled()) {
				try {
					CogiAuthenticatorService.updateClientId(context);
				} catch (final NoNetworkException e1) {
					errMsgResId = R.string.no_network_connection;
				} catch (final NetworkSignOnException e1) {
					errMsgResId = R.string.network_sign_on;
				} catch (final ConnectionException e1) {
					errMsgResId = R.string.registration_failed;
				}
				// The retry runs whether or not the client-ID update succeeded, and any message
				// set above stays unless the retry sets another. Trace: createUser(true) gets
				// Unauthorized, refreshes the ID and calls createUser(false); a second
				// Unauthorized sets registration_failed_unauth and returns null.
				user = createUser(false);
			} else {
				errMsgResId = R.string.registration_failed_unauth;
			}
		} catch (final InternalServerErrorException e) {
            if (Log.isLoggable("LoginUserTask", Log.DEBUG)) Log.d("LoginUserTask", "Server problem registering " + username);
            errMsgResId = R.string.err_internal_server;
        } catch (final NoNetworkException e) {
            if (Log.isLoggable("LoginUserTask", Log.DEBUG)) Log.d("LoginUserTask", "No network registering " + username);
            errMsgResId = R.string.no_network_connection;
        } catch (final NetworkSignOnException e) {
            if (Log.isLoggable("LoginUserTask", Log.DEBUG)) Log.d("LoginUserTask", "Network sign-on registering " + username);
            errMsgResId = R.string.network_sign_on;
        } catch (final ConnectionException e) {
            if (Log.isLoggable("LoginUserTask", Log.DEBUG)) Log.d("LoginUserTask", "Connection exception registering " + username, e);
            errMsgResId = R.string.registration_failed;
        }

        // Null after any caught failure unless the conflict login or the retry produced a user;
        // callers read errMsgResId for the reason.
        return user;
    }
}
