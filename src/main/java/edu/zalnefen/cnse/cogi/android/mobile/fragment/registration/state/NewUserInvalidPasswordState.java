/*
 * Represents a new user's form whose password failed validation. The password field shows a
 * failure icon and an error string chosen at construction, with the generic password error as the
 * default. The next password edit either advances toward billing or account creation, or keeps
 * this state.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;

public class NewUserInvalidPasswordState extends UserExistenceDeterminedState {

    private final int passwordErrorResId;

    public NewUserInvalidPasswordState() {
        this.passwordErrorResId = R.string.registration_err_password;
    }

    public NewUserInvalidPasswordState(int passwordErrorResId) {
        this.passwordErrorResId = passwordErrorResId;
    }

    @Override
    public State onPasswordChange(RegistrationForm form) {
        if (form.isPasswordValid()) {
            if (form.isBillingInfoRequired()) {
                form.requestBillingInfoFocus();
                return new BillingInfoForNewUserState();
            } else {
                return new NoBillingOkState();
            }
        } else {
            // After another invalid password, focus returns to the password field and the same
            // error stays in place.
            form.requestPasswordFocus();
            return this;
        }
    }

    @Override
    public FieldIcon getPasswordIcon() {
        return FieldIcon.FAIL;
    }

    @Override
    public int getPasswordError() {
        return passwordErrorResId;
    }

    @Override
    public boolean isTosAndAcceptanceVisible() {
        return true;
    }
}
