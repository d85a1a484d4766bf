/*
 * Supplies shared behaviour for the states of a new-user registration. Username and password
 * fields stay editable with success icons and no errors, and terms are visible. Callbacks for
 * existence, login, creation, subscription and billing validation leave the state unchanged.
 * Subclasses add their own billing-change and OK handling.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;

public abstract class NewUserState extends State {

    @Override
    public boolean isUsernameActivated() {
        return true;
    }

    @Override
    public State onUsernameChange(RegistrationForm form) {
        // Editing the username restarts the existence check, which drops any password or billing
        // progress. The next state is ValidUsernameState, whatever the earlier state was.
        if (form.isUsernameValid()) {
            form.checkIfUserExists();
            return new ValidUsernameState();
        } else {
            return new InvalidUsernameState();
        }
    }

    @Override
    public State onPasswordChange(RegistrationForm form) {
        // A password that is still valid keeps the current subclass state, so any billing details
        // it holds are preserved.
        if (form.isPasswordValid()) {
            return this;
        } else {
            return new NewUserInvalidPasswordState();
        }
    }

    @Override
    public FieldIcon getUsernameIcon() {
        return FieldIcon.SUCCESS;
    }

    @Override
    public FieldIcon getPasswordIcon() {
        return FieldIcon.SUCCESS;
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
    public boolean isPasswordEnabled() {
        return true;
    }

    @Override
    public boolean isTosAndAcceptanceVisible() {
        return true;
    }

    @Override
    public boolean isUsernameEnabled() {
        return true;
    }

    @Override
    public State onUserExists(Boolean alreadyExists, RegistrationForm form) {
        return this;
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
    public State onSubscriptionChanged(boolean subscribe, RegistrationForm form) {
        return this;
    }

    /**
     * Final, so no new-user state reacts to billing validation results.
     */
    @Override
    public final State onBillingInfoChanged(boolean validationSuccessful, int errorStringResId,
            RegistrationForm form) {
        return this;
    }
}
