/*
 * State for a known user whose password was rejected, showing a failed password icon and the
 * registration_err_password message. Each password change is checked again: a valid one starts a
 * login through the form and moves to LoggingInState, and an invalid one stays here.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;

public class ExistingUserInvalidPasswordState extends UserExistenceDeterminedState {

    @Override
    public State onPasswordChange(RegistrationForm form) {
        if (form.isPasswordValid()) {
            form.loginUser();
            return new LoggingInState();
        } else {
            return this;
        }
    }

    @Override
    public FieldIcon getPasswordIcon() {
        return FieldIcon.FAIL;
    }

    @Override
    public int getPasswordError() {
        return R.string.registration_err_password;
    }

    @Override
    public boolean isTosAndAcceptanceVisible() {
        return true;
    }
}
