/*
 * Represents a new user's terms-and-acceptance step after billing details were accepted. The terms
 * control shows a failure icon until OK arrives via a key press, which creates the user with the
 * stored billing details.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class NewUserToSState extends NewUserState {

    private final BillingInfo billingInfo;

    public NewUserToSState(final BillingInfo billingInfo) {
        this.billingInfo = billingInfo;
    }

    @Override
    public State onBillingInfoChange(BillingInfo newBillingInfo,
            RegistrationForm form) {
        // Null billing switches to the invalid-billing state. An equal value keeps this instance,
        // and a different one yields a new state that holds it.
        if (newBillingInfo == null) {
            return new InvalidBillingInfoNewUserState();
        } else if (newBillingInfo.equals(billingInfo)) {
            return this;
        } else {
            return new NewUserToSState(newBillingInfo);
        }
    }

    @Override
    public State onTapOk(boolean viaKeyDown, RegistrationForm form) {
        if (viaKeyDown) {
            form.createUser();
            return new CreatingNewUserState(billingInfo);
        } else {
            // An OK that does not come from a key press leaves the step showing its failure icon.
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
        return true;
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
