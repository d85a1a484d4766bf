/*
 * Represents a new user's form before any password is entered. No password icon or error is shown,
 * and the first password edit chooses the next state.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;

public class NewUserNoPasswordState extends UserExistenceDeterminedState {

    @Override
    public State onPasswordChange(RegistrationForm form) {
        // A valid password goes to billing entry when the form requires billing, and to
        // NoBillingOkState otherwise. An invalid one moves to NewUserInvalidPasswordState without
        // requesting focus.
        if (form.isPasswordValid()) {
            if (form.isBillingInfoRequired()) {
                form.requestBillingInfoFocus();
                return new BillingInfoForNewUserState();
            } else {
                return new NoBillingOkState();
            }
        } else {
            return new NewUserInvalidPasswordState();
        }
    }

    @Override
    public FieldIcon getPasswordIcon() {
        return FieldIcon.NONE;
    }

    @Override
    public int getPasswordError() {
        return -1;
    }

    @Override
    public boolean isTosAndAcceptanceVisible() {
        return true;
    }
}
