/*
 * Last waiting state of the existing-user path, entered once the form has been asked to change the
 * subscription. A successful subscription is reported through form.onRegistrationComplete and the
 * state stays here. A failure returns to InvalidBillingInfoExistingUserState with
 * registration_err_subscribing. A null user from a late login result drops back to
 * ExistingUserInvalidPasswordState, and the other event handlers return this.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

/**
 * Billing info accepted, progress arrow in the TOS and acceptance indicator. Waiting for the
 * subscription to be changed.
 */
public class ExistingUserSubscribingState extends State {

    /**
     * Needed for both outcomes: completion is reported for this user, and a failure hands the user
     * to the invalid billing state.
     */
    private final User user;

    public ExistingUserSubscribingState(User user) {
        this.user = user;
    }

    @Override
    public State onSubscriptionChanged(boolean isSubscribed, RegistrationForm form) {
        if (isSubscribed) {
            form.onRegistrationComplete(user);
            // Returning this after completion keeps every input disabled and OK ignored, so the
            // registration is not submitted twice.
            return this;
        } else {
            return new InvalidBillingInfoExistingUserState(user, R.string.registration_err_subscribing);
        }
    }

    @Override
    public State onUserLoggedIn(User user, RegistrationForm form) {
        if (user == null) { // bad password
            return new ExistingUserInvalidPasswordState();
        } else {
            return this;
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

    /**
     * Unlike the states around it, visibility here depends on form.isBillingInfoRequired(), while
     * getBillingInfoIcon reports SUCCESS whenever the field is shown.
     */
    @Override
    public boolean isBillingInfoVisible(RegistrationForm form) {
        return form.isBillingInfoRequired();
    }

    @Override
    public FieldIcon getBillingInfoIcon() {
        return FieldIcon.SUCCESS;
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

    @Override
    public State onCreateNewUser(User user, int errorCode, RegistrationForm form) {
        return this;
    }

    @Override
    public State onBillingInfoChanged(boolean success, int errorCode, RegistrationForm form) {
        return this;
    }

    @Override
    public State onPasswordChange(RegistrationForm form) {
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
    public State onUsernameChange(RegistrationForm form) {
        return this;
    }
}
