/*
 * State holding both a valid username and a valid password while the existence answer is pending.
 * Username and password show IN_PROGRESS and are disabled, and every event except onUserExists
 * returns this. The answer decides the outcome: an existing user starts logging in, a new user
 * moves to billing entry, and null goes back to InvalidUsernameState.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class WaitingForUserExistenceState extends State {

    @Override public State onBillingInfoChange(BillingInfo billingInfo, RegistrationForm form) { return this; }
    @Override public final State onBillingInfoChanged(boolean valid, int error, RegistrationForm form) { return this; }
    @Override public State onCreateNewUser(User newUser, int requestCode, RegistrationForm form) { return this; }
    /**
     * Ignoring password and username edits matches both fields being disabled below.
     */
    @Override public State onPasswordChange(RegistrationForm form) { return this; }
    @Override public State onSubscriptionChanged(boolean subscriptionRequested, RegistrationForm form) { return this; }
    @Override public State onTapOk(boolean termsOfServiceAccepted, RegistrationForm form) { return this; }
    @Override public State onUserLoggedIn(User user, RegistrationForm form) { return this; }
    @Override public State onUsernameChange(RegistrationForm form) { return this; }

    /**
     * Unlike ValidUsernameState, a null answer returns InvalidUsernameState without posting the
     * server-failure dialog. true calls form.loginUser before returning LoggingInState. false
     * requests focus on the billing field and returns BillingInfoForNewUserState.
     */
    @Override
    public State onUserExists(Boolean exists, RegistrationForm form) {
        if (exists == null) {
            return new InvalidUsernameState();
        } else if (exists) {
            form.loginUser();
            return new LoggingInState();
        } else {
            form.requestBillingInfoFocus();
            return new BillingInfoForNewUserState();
        }
    }

    @Override public FieldIcon getUsernameIcon() { return FieldIcon.IN_PROGRESS; }
    @Override public FieldIcon getPasswordIcon() { return FieldIcon.IN_PROGRESS; }
    @Override public boolean isBillingInfoVisible(RegistrationForm form) { return form.isBillingInfoRequired(); }
    @Override public FieldIcon getBillingInfoIcon() { return FieldIcon.NONE; }
    @Override public boolean isTosAndAcceptanceEnabled(RegistrationForm form) { return false; }
    @Override public boolean isTosAndAcceptanceVisible() { return true; }
    @Override public FieldIcon getTosAndAcceptanceIcon() { return FieldIcon.NONE; }
    @Override public int getBillingInfoError() { return -1; }
    @Override public int getPasswordError() { return -1; }
    @Override public int getUsernameError() { return -1; }
    @Override public boolean isBillingInfoEnabled() { return false; }
    /**
     * Password is locked here, unlike in ValidUsernameState, so the entered value cannot change
     * while the answer is pending.
     */
    @Override public boolean isPasswordEnabled() { return false; }
    @Override public boolean isUsernameActivated() { return true; }
    @Override public boolean isUsernameEnabled() { return false; }

}
