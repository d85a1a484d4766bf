/*
 * Variant of ValidUsernameState where the password field shows FAIL with the password error, while
 * the username check is still shown IN_PROGRESS and the username stays locked.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;

public class ValidUsernameInvalidPasswordState extends ValidUsernameState {

    @Override
    public State onPasswordChange(RegistrationForm form) {
        // Stays here until the password becomes valid, then waits only on the existence answer.
        return form.isPasswordValid() ? new WaitingForUserExistenceState() : this;
    }

    /**
     * Same branching as the parent, but the answers lead to the invalid-password variants; null
     * still posts the server-failure dialog.
     */
    @Override
    public State onUserExists(Boolean exists, RegistrationForm form) {
        if (exists == null) {
            form.postServerFailDialog();
            return new InvalidUsernameState();
        } else if (exists) {
            return new ExistingUserInvalidPasswordState();
        } else {
            return new NewUserInvalidPasswordState();
        }
    }

    @Override public FieldIcon getUsernameIcon() { return FieldIcon.IN_PROGRESS; }
    @Override public FieldIcon getPasswordIcon() { return FieldIcon.FAIL; }
    @Override public int getPasswordError() { return R.string.registration_err_password; }
    @Override public boolean isPasswordEnabled() { return true; }
    @Override public boolean isUsernameActivated() { return true; }
    @Override public boolean isUsernameEnabled() { return false; }
    /**
     * The username is disabled in this state, so edits are ignored.
     */
    @Override public State onUsernameChange(RegistrationForm form) { return this; }

}
