/*
 * Represents a new user's form whose billing details were accepted and which is ready to submit.
 * Fields stay editable, and OK either creates the user or first shows the terms step, carrying the
 * stored billing details forward.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class NewUserOkState extends NewUserState {

    /**
     * Holds the billing details accepted for this user, which are handed to CreatingNewUserState
     * or NewUserToSState.
     */
    private final BillingInfo billingInfo;

    public NewUserOkState(final BillingInfo billingInfo) {
        this.billingInfo = billingInfo;
    }

    @Override
    public State onBillingInfoChange(final BillingInfo newBillingInfo,
            final RegistrationForm form) {
        // Null billing marks the field invalid. A different value replaces the stored one in a new
        // state, and an equal value keeps this instance.
        if (newBillingInfo == null) {
            return new InvalidBillingInfoNewUserState();
        } else if (!newBillingInfo.equals(billingInfo)) {
            return new NewUserOkState(newBillingInfo);
        } else {
            return this;
        }
    }

    @Override
    public State onTapOk(boolean viaKeyDown, RegistrationForm form) {
        // When viaKeyDown is true the user is created directly; otherwise NewUserToSState is
        // entered with the same billing details.
        if (viaKeyDown) {
            form.createUser();
            return new CreatingNewUserState(billingInfo);
        } else {
            return new NewUserToSState(billingInfo);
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
