/*
 * Starting point for a known user before any password is entered, with no icon or error on the
 * password field. The first password change either starts a login through the form and moves to
 * LoggingInState or, if the form reports the password invalid, moves to
 * ExistingUserInvalidPasswordState so the error appears.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;

/**
 * User exists, no password entered yet
 */
public class ExistingUserNoPasswordState extends UserExistenceDeterminedState {

    @Override
    public State onPasswordChange(RegistrationForm form) {
        if (form.isPasswordValid()) {
            form.loginUser();
            return new LoggingInState();
        } else {
            return new ExistingUserInvalidPasswordState();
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
