/*
 * Represents a new user's form that needs no billing and is ready to submit. The billing field is
 * hidden and terms are enabled. OK either creates the user without billing or first moves to the
 * no-billing terms step.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class NoBillingOkState extends NewUserState {

    @Override
    public State onBillingInfoChange(BillingInfo billingInfo, RegistrationForm form) {
        // Billing input is ignored, consistent with the billing field being hidden in this state.
        return this;
    }

    @Override
    public State onTapOk(boolean viaKeyDown, RegistrationForm form) {
        if (viaKeyDown) {
            form.createUser();
            return new CreatingNewUserNoBillingState();
        } else {
            return new NoBillingToSState();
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
