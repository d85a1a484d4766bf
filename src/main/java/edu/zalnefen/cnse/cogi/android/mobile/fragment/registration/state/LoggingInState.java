/*
 * Represents the form while a login request for an existing account is outstanding. Username and
 * password are locked, the password shows a progress icon, and user edits, taps and billing events
 * are ignored. The flow leaves this state only through onUserLoggedIn. That method routes to
 * failure, billing entry, subscription change or completion, depending on the user returned and on
 * what the form reports.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class LoggingInState extends State {
    @Override
    public boolean isUsernameActivated() {
        return true;
    }

    @Override
    public State onUsernameChange(RegistrationForm form) {
        // Edits are ignored, which matches both text fields being disabled while the request is
        // pending.
        return this;
    }

    @Override
    public State onPasswordChange(RegistrationForm form) {
        return this;
    }

    @Override
    public State onUserExists(Boolean userExists, RegistrationForm form) {
        return this;
    }

    @Override
    public boolean isUsernameEnabled() {
        return false;
    }

    @Override
    public FieldIcon getUsernameIcon() {
        return FieldIcon.SUCCESS;
    }

    @Override
    public FieldIcon getPasswordIcon() {
        return FieldIcon.IN_PROGRESS;
    }

    @Override
    public boolean isBillingInfoVisible(RegistrationForm form) {
        return form.isBillingInfoRequired();
    }

    @Override
    public State onSubscriptionChanged(boolean subscribe, RegistrationForm form) {
        return this;
    }

    @Override
    public FieldIcon getBillingInfoIcon() {
        return FieldIcon.NONE;
    }

    @Override
    public FieldIcon getTosAndAcceptanceIcon() {
        return FieldIcon.NONE;
    }

    @Override
    public boolean isTosAndAcceptanceVisible() {
        return true;
    }

    @Override
    public int getBillingInfoError() {
        return -1;
    }

    @Override
    public int getPasswordError() {
        return -1;
    }

    @Override
    public int getUsernameError() {
        return -1;
    }

    @Override
    public boolean isBillingInfoEnabled() {
        return false;
    }

    @Override
    public boolean isPasswordEnabled() {
        return false;
    }

    @Override
    public State onCreateNewUser(User user, int errorStringResId, RegistrationForm form) {
        return this;
    }

    @Override
    public State onUserLoggedIn(User user, RegistrationForm form) {
        // A null user counts as a failed login. Otherwise userNotAlreadyHasFeature decides whether
        // more steps are needed before completion.
        if (user == null) {
            // login failed
            return new InvalidCredentialsState();
        } else if (form.userNotAlreadyHasFeature(user)) {
            // If billing is required, focus moves to the billing field and the logged-in user is
            // carried into billing entry. Otherwise the subscription change is started for the
            // user and ExistingUserSubscribingState follows.
            if (form.isBillingInfoRequired()) {
                form.requestBillingInfoFocus();
                return new BillingInfoExistingUserState(user);
            } else {
                form.changeSubscription(user);
                return new ExistingUserSubscribingState(user);
            }
        } else {
            // successfully logged in, done
            form.onRegistrationComplete(user);
            // Staying in this state after onRegistrationComplete keeps every field locked.
            return this;
        }
    }

    @Override
    public boolean isTosAndAcceptanceEnabled(RegistrationForm form) {
        return false;
    }

    @Override
    public State onTapOk(boolean agreed, RegistrationForm form) {
        return this;
    }

    @Override
    public State onBillingInfoChange(BillingInfo billingInfo, RegistrationForm form) {
        return this;
    }

    @Override
    public final State onBillingInfoChanged(boolean validationSuccessful, int errorStringResId,
            RegistrationForm form) {
        return this;
    }
}
