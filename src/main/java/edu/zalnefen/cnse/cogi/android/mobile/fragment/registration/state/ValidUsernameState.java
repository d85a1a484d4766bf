/*
 * State after a valid username has started an existence check: the username shows IN_PROGRESS and
 * is disabled, while the password stays editable. It waits for two inputs that may arrive in
 * either order: the password through onPasswordChange and the server answer through onUserExists.
 * Whichever arrives first picks the next state, and every other event returns this.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class ValidUsernameState extends State {

    @Override
    public State onPasswordChange(RegistrationForm form) {
        // A valid password moves to WaitingForUserExistenceState, still pending the answer. An
        // invalid one keeps the check pending but switches to the variant that shows the password
        // error.
        return form.isPasswordValid() ? new WaitingForUserExistenceState() : new ValidUsernameInvalidPasswordState();
    }

    @Override public State onBillingInfoChange(BillingInfo billingInfo, RegistrationForm form) { return this; }
    @Override public final State onBillingInfoChanged(boolean valid, int error, RegistrationForm form) { return this; }
    @Override public State onCreateNewUser(User newUser, int requestCode, RegistrationForm form) { return this; }
    @Override public State onSubscriptionChanged(boolean subscriptionRequested, RegistrationForm form) { return this; }
    @Override public State onUserLoggedIn(User user, RegistrationForm form) { return this; }
    @Override public State onUsernameChange(RegistrationForm form) { return this; }
    @Override public State onTapOk(boolean termsOfServiceAccepted, RegistrationForm form) { return this; }

    /**
     * Boolean rather than boolean, because null is treated as a failed check: it shows the
     * server-failure dialog and falls back to InvalidUsernameState. true picks the existing-user
     * state and false the new-user state, both still lacking a password.
     */
    @Override
    public State onUserExists(Boolean exists, RegistrationForm form) {
        if (exists == null) {
            form.postServerFailDialog();
            return new InvalidUsernameState();
        } else if (exists) {
            return new ExistingUserNoPasswordState();
        } else {
            return new NewUserNoPasswordState();
        }
    }

    @Override public FieldIcon getUsernameIcon() { return FieldIcon.IN_PROGRESS; }
    @Override public FieldIcon getPasswordIcon() { return FieldIcon.NONE; }
    @Override public boolean isBillingInfoVisible(RegistrationForm form) { return form.isBillingInfoRequired(); }
    @Override public FieldIcon getBillingInfoIcon() { return FieldIcon.NONE; }
    /**
     * Terms control is visible but not editable while the username is unresolved.
     */
    @Override public boolean isTosAndAcceptanceEnabled(RegistrationForm form) { return false;}
    @Override public boolean isTosAndAcceptanceVisible() { return true; }
    @Override public FieldIcon getTosAndAcceptanceIcon() { return FieldIcon.NONE; }
    /**
     * -1 for each error getter, since nothing here has an error message.
     */
    @Override public int getBillingInfoError() { return -1; }
    @Override public int getPasswordError() { return -1; }
    @Override public int getUsernameError() { return -1; }
    @Override public boolean isBillingInfoEnabled() { return false; }
    @Override public boolean isPasswordEnabled() { return true; }
    @Override public boolean isUsernameActivated() { return true; }
    @Override public boolean isUsernameEnabled() { return false; }

}
