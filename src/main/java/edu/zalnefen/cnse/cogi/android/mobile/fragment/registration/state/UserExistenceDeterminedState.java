/*
 * Shared base for states where the username is settled: the username shows SUCCESS, the password
 * stays editable, and billing stays disabled with no icon. Most events are ignored by returning
 * this. Editing the username revalidates it and may restart the existence check. Tapping OK with a
 * valid password hands off to the subclass's onPasswordChange and then to the resulting state's
 * onTapOk. Subclasses must supply onPasswordChange, the password icon and error, and
 * isTosAndAcceptanceVisible.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public abstract class UserExistenceDeterminedState extends State {

    @Override
    public State onBillingInfoChange(BillingInfo billingInfo, RegistrationForm form) {
        return this;
    }

    /**
     * final, so no subclass can react to billing validation results; the result is always
     * discarded here.
     */
    @Override
    public final State onBillingInfoChanged(final boolean valid, int error, RegistrationForm form) {
        return this;
    }

    @Override public State onCreateNewUser(User newUser, int requestCode, RegistrationForm form) { return this; }

    @Override public State onSubscriptionChanged(boolean subscriptionRequested, RegistrationForm form) { return this; }

    @Override public State onUserExists(Boolean exists, RegistrationForm form) { return this; }

    @Override public State onUserLoggedIn(User user, RegistrationForm form) { return this; }

    /**
     * final, so every subclass restarts the username flow the same way. A valid name fires
     * form.checkIfUserExists and moves to ValidUsernameState, whose onUserExists takes the answer;
     * an invalid name refocuses the username field.
     */
    @Override public final State onUsernameChange(RegistrationForm form) {
        if (form.isUsernameValid()) {
            form.checkIfUserExists();
            return new ValidUsernameState();
        } else {
            form.requestUsernameFocus();
            return new InvalidUsernameState();
        }
    }

    /**
     * One tap both commits the password and proceeds. The tap moves to whatever onPasswordChange
     * picks, then asks that new state to handle it. For example, if onPasswordChange returned
     * WaitingForUserExistenceState, its onTapOk returns itself. An invalid password makes the tap
     * a no-op.
     */
    @Override public final State onTapOk(boolean termsOfServiceAccepted, RegistrationForm form) {
        return form.isPasswordValid() ? onPasswordChange(form).onTapOk(termsOfServiceAccepted, form) : this;
    }

    @Override public FieldIcon getUsernameIcon() { return FieldIcon.SUCCESS; }

    @Override public final boolean isBillingInfoVisible(RegistrationForm form) { return form.isBillingInfoRequired(); }

    @Override public final FieldIcon getBillingInfoIcon() { return FieldIcon.NONE; }

    /**
     * Terms acceptance is editable only when the form needs no billing info.
     */
    @Override public boolean isTosAndAcceptanceEnabled(RegistrationForm form) {
        return !form.isBillingInfoRequired();
    }

    @Override public FieldIcon getTosAndAcceptanceIcon() { return FieldIcon.NONE; }

    @Override public int getBillingInfoError() { return -1; }
    @Override public int getUsernameError() { return -1; }
    @Override public boolean isBillingInfoEnabled() { return false; }
    @Override public boolean isPasswordEnabled() { return true; }
    @Override public boolean isUsernameActivated() { return true; }
    @Override public boolean isUsernameEnabled() { return true; }

}
