/*
 * Represents the terms-and-acceptance step for a new user without billing. The billing field stays
 * hidden, the terms control shows a failure icon, and billing changes are ignored. Only an OK via
 * key press creates the user.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class NoBillingToSState extends NewUserState {

    @Override
    public State onBillingInfoChange(BillingInfo billingInfo, RegistrationForm form) {
        return this;
    }

    @Override
    public State onTapOk(boolean viaKeyDown, RegistrationForm form) {
        if (viaKeyDown) {
            form.createUser();
            return new CreatingNewUserNoBillingState();
        } else {
            // Any other OK keeps this state, so the failure icon stays until a key-press OK
            // arrives.
            return this;
        }
    }

    @Override
    public FieldIcon getBillingInfoIcon() {
        return FieldIcon.NONE;
    }

    @Override
    public FieldIcon getTosAndAcceptanceIcon() {
        return FieldIcon.FAIL;
    }

    @Override
    public boolean isBillingInfoVisible(RegistrationForm form) {
        return false;
    }

    @Override
    public boolean isBillingInfoEnabled() {
        return true;
    }

    @Override
    public boolean isTosAndAcceptanceEnabled(RegistrationForm form) {
        return true;
    }
}
