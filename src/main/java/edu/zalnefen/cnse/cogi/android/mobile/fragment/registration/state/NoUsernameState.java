/*
 * Represents the start of registration, before a valid username is entered. The username and
 * password fields are editable with no icons or errors, billing and terms are disabled, and only a
 * username edit changes state. It is also the base of InvalidUsernameState, which inherits this
 * username handling.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class NoUsernameState extends State {
    @Override
    public State onUsernameChange(RegistrationForm form) {
        // A valid username starts the existence check and moves on. An invalid one returns focus
        // to the username field and shows the username error.
        if (form.isUsernameValid()) {
            form.checkIfUserExists();
            return new ValidUsernameState();
        } else {
            form.requestUsernameFocus();
            return new InvalidUsernameState();
        }
    }

    @Override
    public State onPasswordChange(RegistrationForm form) {
        // Password edits are ignored although the field is enabled, so no password validation
        // happens in this state.
        return this;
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
        return FieldIcon.NONE;
    }

    @Override
    public FieldIcon getPasswordIcon() {
        return FieldIcon.NONE;
    }

    @Override
    public boolean isBillingInfoVisible(RegistrationForm form) {
        // Billing visibility follows the form's requirement, while the field itself stays
        // disabled.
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
        // OK does nothing here, matching the disabled terms control.
        return this;
    }

    @Override
    public State onBillingInfoChange(BillingInfo billingInfo, RegistrationForm form) {
        return this;
    }

    @Override
    public final State onBillingInfoChanged(boolean validationSuccessful, int errorStringResId,
            RegistrationForm form) {
        // Final, so InvalidUsernameState cannot react to billing validation results either.
        return this;
    }
}
