/*
 * Represents the form after a login attempt for an existing account failed. Both username and
 * password show failure icons, the password error names invalid credentials, and the billing and
 * terms controls are disabled. Only edits to the username or password move the flow on. Every
 * other event, including late existence, login, creation and billing callbacks, returns this same
 * state.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class InvalidCredentialsState extends State {
    @Override
    public State onUsernameChange(RegistrationForm form) {
        // A valid username starts a fresh existence check and then waits for its answer; an
        // invalid one drops back to the username-error state.
        if (form.isUsernameValid()) {
            form.checkIfUserExists();
            return new WaitingForUserExistenceState();
        } else {
            return new InvalidUsernameState();
        }
    }

    @Override
    public State onPasswordChange(RegistrationForm form) {
        // A valid password triggers another login attempt at once, so LoggingInState must expect
        // onUserLoggedIn from this call. An invalid password shows a password error while the
        // username stays accepted.
        if (form.isPasswordValid()) {
            form.loginUser();
            return new LoggingInState();
        } else {
            return new ValidUsernameInvalidPasswordState();
        }
    }

    @Override
    public State onUserExists(Boolean userExists, RegistrationForm form) {
        return this;
    }

    @Override
    public boolean isUsernameActivated() {
        return true;
    }

    @Override
    public boolean isUsernameEnabled() {
        return true;
    }

    @Override
    public FieldIcon getUsernameIcon() {
        return FieldIcon.FAIL;
    }

    @Override
    public FieldIcon getPasswordIcon() {
        return FieldIcon.FAIL;
    }

    @Override
    public boolean isBillingInfoVisible(RegistrationForm form) {
        // Billing visibility follows the form's requirement, even though the field is disabled in
        // this state.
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
        // The credentials error is attached to the password field only. getUsernameError returns
        // -1 even though the username icon also shows failure.
        return R.string.registration_err_invalid_credentials;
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
        return true;
    }

    @Override
    public State onCreateNewUser(User user, int errorStringResId, RegistrationForm form) {
        return this;
    }

    @Override
    public State onUserLoggedIn(User user, RegistrationForm form) {
        return this;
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
