/*
 * New-user counterpart of BillingInfoExistingUserState: billing info is visible and editable, the
 * TOS controls are disabled, and OK is ignored. A non-null BillingInfo leads to NewUserOkState
 * holding that info, and null leads to InvalidBillingInfoNewUserState. No User is carried, because
 * this state holds none.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class BillingInfoForNewUserState extends NewUserState {

    @Override
    public State onBillingInfoChange(BillingInfo info, RegistrationForm form) {
        // Only null is rejected; the next state receives this same info object.
        if (info != null) {
            return new NewUserOkState(info);
        } else {
            return new InvalidBillingInfoNewUserState();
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
    public boolean isBillingInfoEnabled() {
        return true;
    }

    @Override
    public boolean isBillingInfoVisible(RegistrationForm form) {
        return true;
    }

    @Override
    public boolean isTosAndAcceptanceEnabled(RegistrationForm form) {
        return false;
    }

    @Override
    public State onTapOk(boolean isBillingInfoFilled, RegistrationForm form) {
        return this;
    }
}
