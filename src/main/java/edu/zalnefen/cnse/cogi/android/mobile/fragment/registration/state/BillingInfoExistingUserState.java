/*
 * Existing-user state in which the billing info form is open and editable while the TOS controls
 * stay disabled. Non-null billing info moves to ExistingUserOkState with the same user carried
 * along, and null moves to InvalidBillingInfoExistingUserState; tapping OK does nothing here.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class BillingInfoExistingUserState extends ExistingUserState {

    public BillingInfoExistingUserState(User user) {
        super(user);
    }

    @Override
    public State onBillingInfoChange(BillingInfo info, RegistrationForm form) {
        // Null is the only rejected value; any non-null info is handed to the next state as-is,
        // with no further check here.
        if (info != null) {
            return new ExistingUserOkState(info, user);
        } else {
            return new InvalidBillingInfoExistingUserState(user);
        }
    }

    @Override
    public FieldIcon getBillingInfoIcon() {
        return FieldIcon.NONE;
    }

    @Override
    public FieldIcon getTosAndAcceptanceIcon() {
        return FieldIcon.NONE;
    }

    @Override
    public int getBillingInfoError() {
        return -1;
    }

    @Override
    public boolean isBillingInfoEnabled() {
        return true;
    }

    @Override
    public boolean isTosAndAcceptanceEnabled(RegistrationForm form) {
        return false;
    }

    /**
     * OK is ignored, so this state can only be left through onBillingInfoChange.
     */
    @Override
    public State onTapOk(boolean isBillingInfoFilled, RegistrationForm form) {
        return this;
    }
}
