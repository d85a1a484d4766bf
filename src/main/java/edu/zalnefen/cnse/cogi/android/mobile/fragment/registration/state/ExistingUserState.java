/*
 * Shared base for states in which an existing user's identity is settled. Username and password
 * show success and are locked, billing info and TOS are visible, and no username or password error
 * is shown. The event handlers defined here all return this; the subclasses shown supply
 * onBillingInfoChange and onTapOk along with the billing and TOS getters.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;

public abstract class ExistingUserState extends State {

    /**
     * Set once and passed to every state the subclasses shown create, so the user follows the flow
     * through authorization and subscribing.
     */
    protected final User user;

    protected ExistingUserState(User user) {
        this.user = user;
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
    public int getPasswordError() {
        return -1;
    }

    @Override
    public int getUsernameError() {
        return -1;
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

    /**
     * Final, so no existing-user subclass can react to a billing result; those results are handled
     * in ExistingUserAuthorizingState instead.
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
    public State onSubscriptionChanged(boolean isSubscribed, RegistrationForm form) {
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
