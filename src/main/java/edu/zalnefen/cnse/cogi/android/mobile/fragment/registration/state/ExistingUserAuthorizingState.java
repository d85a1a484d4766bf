/*
 * Waiting state after billing info has been submitted for a user, entered from
 * CreatingNewUserState, ExistingUserOkState and ExistingUserToSState. onBillingInfoChanged decides
 * the path: success asks the form to change the subscription and moves to
 * ExistingUserSubscribingState, while failure returns to InvalidBillingInfoExistingUserState with
 * the error code. A null user from onUserLoggedIn falls back to ExistingUserInvalidPasswordState.
 * Other events return this while the request is pending.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

/**
 * The billing info form is shown but disabled, progress arrow in the billing info indicator.
 * Waiting for the billing info to be validated.
 */
public class ExistingUserAuthorizingState extends State {

    /**
     * The account the billing info belongs to; it is handed on to the subscribing or
     * invalid-billing state.
     */
    private final User user;
    private final BillingInfo billingInfo;

    public ExistingUserAuthorizingState(BillingInfo billingInfo, User user) {
        this.user = user;
        this.billingInfo = billingInfo;
    }

    /**
     * success and errorCode report on the request started by form.changeBillingInfo before this
     * state was entered; on failure, errorCode is passed through unchanged to the invalid billing
     * state.
     */
    @Override
    public State onBillingInfoChanged(boolean success, int errorCode, RegistrationForm form) {
        if (success) {
            // The subscription change starts only after billing succeeds, so a failed
            // authorization never reaches the subscribing state.
            form.changeSubscription(user);
            return new ExistingUserSubscribingState(user);
        } else {
            return new InvalidBillingInfoExistingUserState(user, errorCode);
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
        return FieldIcon.IN_PROGRESS;
    }

    @Override
    public FieldIcon getTosAndAcceptanceIcon() {
        return FieldIcon.NONE;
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
        return true;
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
    public State onCreateNewUser(User user, int errorCode, RegistrationForm form) {
        return this;
    }

    @Override
    public State onBillingInfoChange(BillingInfo info, RegistrationForm form) {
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

    /**
     * Login results can still arrive here; only a failed login, signalled by a null user, changes
     * state, and a successful one leaves authorization running.
     */
    @Override
    public State onUserLoggedIn(User user, RegistrationForm form) {
        if (user == null) {
            return new ExistingUserInvalidPasswordState();
        } else {
            return this;
        }
    }

    @Override
    public State onUsernameChange(RegistrationForm form) {
        return this;
    }
}
