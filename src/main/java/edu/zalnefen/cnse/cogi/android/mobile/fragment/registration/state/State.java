/*
 * Defines the contract every registration state implements. Getters tell the form how to draw each
 * field: an error resource id, a FieldIcon, and enabled or visible flags. The on* handlers each
 * return the state that should come next. Handlers receive the RegistrationForm so they can check
 * whether the input is valid and trigger side effects such as focus requests or server checks.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public abstract class State {

    /**
     * Status marker drawn beside a field; NONE is what states return for fields with no status to
     * show.
     */
    public enum FieldIcon {
        SUCCESS,
        FAIL,
        IN_PROGRESS,
        NONE
    }

    /**
     * Error getters return an Android string resource id, as with
     * R.string.registration_err_password; the states shown return -1 where no error applies.
     */
    public abstract int getBillingInfoError();
    public abstract FieldIcon getBillingInfoIcon();
    public abstract int getPasswordError();
    public abstract FieldIcon getPasswordIcon();
    public abstract FieldIcon getTosAndAcceptanceIcon();
    public abstract int getUsernameError();
    public abstract FieldIcon getUsernameIcon();
    public abstract boolean isBillingInfoEnabled();
    public abstract boolean isBillingInfoVisible(RegistrationForm form);
    public abstract boolean isPasswordEnabled();
    /**
     * Unlike the other queries this one has a default, and none of the states shown override it.
     */
    public boolean isTosVisible() {
        return true;
    }
    public abstract boolean isTosAndAcceptanceEnabled(RegistrationForm form);
    public abstract boolean isTosAndAcceptanceVisible();
    public abstract boolean isUsernameActivated();
    public abstract boolean isUsernameEnabled();

    /**
     * Transition handlers: the returned state replaces this one, and returning this means the
     * event changes nothing.
     */
    public abstract State onBillingInfoChange(BillingInfo billingInfo, RegistrationForm form);
    public abstract State onBillingInfoChanged(boolean valid, int error, RegistrationForm form);
    public abstract State onCreateNewUser(User newUser, int requestCode, RegistrationForm form);
    public abstract State onPasswordChange(RegistrationForm form);
    public abstract State onSubscriptionChanged(boolean termsOfAcceptanceAccepted, RegistrationForm form);
    public abstract State onTapOk(boolean termsOfServiceAccepted, RegistrationForm form);
    public abstract State onUserExists(Boolean exists, RegistrationForm form);
    public abstract State onUserLoggedIn(User user, RegistrationForm form);
    public abstract State onUsernameChange(RegistrationForm form);

    /**
     * Empty hook by default; none of the states shown override it.
     */
    public void onExit() {
    }

}
