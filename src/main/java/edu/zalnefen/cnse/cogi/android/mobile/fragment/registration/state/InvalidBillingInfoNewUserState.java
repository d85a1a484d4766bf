/*
 * Represents a new user's form after the billing details were rejected. The billing field is
 * shown, editable and marked as failed, while terms-and-acceptance is disabled and OK is ignored.
 * Username and password handling are inherited from NewUserState.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class InvalidBillingInfoNewUserState extends NewUserState {

    @Override
    public State onBillingInfoChange(final BillingInfo billingInfo, final RegistrationForm form) {
        // Any non-null BillingInfo leads to NewUserOkState, even one equal to the rejected value;
        // null keeps this state.
        if (billingInfo != null) {
            return new NewUserOkState(billingInfo);
        } else {
            return this;
        }
    }

    @Override
    public FieldIcon getBillingInfoIcon() {
        return FieldIcon.FAIL;
    }

    @Override
    public FieldIcon getTosAndAcceptanceIcon() {
        return FieldIcon.NONE;
    }

    @Override
    public boolean isBillingInfoVisible(final RegistrationForm form) {
        return true;
    }

    @Override
    public boolean isBillingInfoEnabled() {
        return true;
    }

    @Override
    public boolean isTosAndAcceptanceEnabled(RegistrationForm form) {
        return false;
    }

    @Override
    public State onTapOk(boolean agreed, RegistrationForm form) {
        return this;
    }
}
