/*
 * Extends NoUsernameState by marking the username as failed and exposing an error string. The
 * no-argument constructor uses the generic username error; the other lets callers supply a
 * specific one.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import com.cogi.mobile.R;

public class InvalidUsernameState extends NoUsernameState {

    private final int usernameErrorResId;

    public InvalidUsernameState() {
        usernameErrorResId = R.string.registration_err_username;
    }

    public InvalidUsernameState(int usernameErrorResId) {
        this.usernameErrorResId = usernameErrorResId;
    }

    @Override
    public FieldIcon getUsernameIcon() {
        return FieldIcon.FAIL;
    }

    @Override
    public int getUsernameError() {
        return usernameErrorResId;
    }
}
