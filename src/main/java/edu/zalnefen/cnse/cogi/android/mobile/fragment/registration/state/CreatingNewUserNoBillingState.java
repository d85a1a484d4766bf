/*
 * Waiting state while a new user account is created without billing info. Username and password
 * show success, every input is disabled, billing info is hidden, and the TOS indicator shows
 * progress. Only onCreateNewUser moves on: a returned User makes the form change the subscription
 * and leads to ExistingUserSubscribingState, while a null User refocuses the password field and
 * passes errorCode to NewUserInvalidPasswordState. Every other event handler here returns this, so
 * input arriving during creation is dropped.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

/**
 * Package-private, so only code in this package can create it.
 */
class CreatingNewUserNoBillingState extends State {

    @Override
    public State onCreateNewUser(User user, int errorCode, RegistrationForm form) {
        // Unlike CreatingNewUserState, no billing info is sent; the form goes straight to changing
        // the subscription for the new user.
        if (user != null) {
            form.changeSubscription(user);
            return new ExistingUserSubscribingState(user);
        } else {
            // A null user means creation failed; focus returns to the password field, and
            // errorCode is passed on to the next state.
            form.requestPasswordFocus();
            return new NewUserInvalidPasswordState(errorCode);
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
    public FieldIcon getBillingInfoIcon() {
        return FieldIcon.NONE;
    }

    @Override
    public FieldIcon getTosAndAcceptanceIcon() {
        return FieldIcon.IN_PROGRESS;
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
    public boolean isBillingInfoVisible(RegistrationForm form) {
        return false;
    }

    @Override
    public boolean isPasswordEnabled() {
        return false;
    }

    @Override
    public boolean isTosAndAcceptanceEnabled(RegistrationForm form) {
        return false;
    }

    @Override
    public boolean isTosAndAcceptanceVisible() {
        return true;
    }

    @Override
    public boolean isUsernameActivated() {
        return true;
    }

    @Override
    public boolean isUsernameEnabled() {
        return false;
    }

    @Override
    public State onBillingInfoChange(BillingInfo info, RegistrationForm form) {
        return this;
    }

    /**
     * Declared final, so no subclass can react to billing results while creation is pending.
     */
    @Override
    public final State onBillingInfoChanged(boolean success, int errorCode, RegistrationForm form) {
        return this;
    }

    @Override
    public State onPasswordChange(RegistrationForm form) {
        return this;
    }

    @Override
    public State onSubscriptionChanged(boolean subscribed, RegistrationForm form) {
        return this;
    }

    @Override
    public State onTapOk(boolean isBillingInfoFilled, RegistrationForm form) {
        return this;
    }

    @Override
    public State onUserExists(Boolean exists, RegistrationForm form) {
        return this;
    }

    @Override
    public State onUserLoggedIn(User user, RegistrationForm form) {
        return this;
    }

    @Override
    public State onUsernameChange(RegistrationForm form) {
        return this;
    }
}
