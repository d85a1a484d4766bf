/*
 * Waiting state while a new user account is created with billing info already collected; the info
 * is held until the account exists. All inputs are disabled, billing info stays visible, and the
 * TOS indicator shows progress. When onCreateNewUser delivers a User, the stored billing info is
 * submitted through the form for that user and the flow continues in ExistingUserAuthorizingState.
 * A null User refocuses the password and leads to NewUserInvalidPasswordState with the error code,
 * and other events return this.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class CreatingNewUserState extends State {

    /**
     * Billing info entered before the account existed; it can only be submitted once
     * onCreateNewUser supplies a User, and it is passed on unchanged.
     */
    private final BillingInfo billingInfo;

    public CreatingNewUserState(BillingInfo billingInfo) {
        this.billingInfo = billingInfo;
    }

    @Override
    public State onCreateNewUser(User user, int errorCode, RegistrationForm form) {
        // Order matters: the billing request is started before the authorizing state is returned,
        // and that state waits for onBillingInfoChanged to report the result.
        if (user != null) {
            form.changeBillingInfo(user, billingInfo);
            return new ExistingUserAuthorizingState(billingInfo, user);
        } else {
            // A null User signals failed creation; the held billing info is not passed on to
            // NewUserInvalidPasswordState.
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
    public State onBillingInfoChange(BillingInfo info, RegistrationForm form) {
        return this;
    }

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
