/*
 * Represents the form for a logged-in existing user whose billing details were rejected. The
 * billing field stays editable and shows a failure icon, terms-and-acceptance is disabled, and
 * tapping OK does nothing. Only a non-null billing entry moves the flow on, to ExistingUserOkState
 * with the same user. The error string shown comes from the resource id given at construction.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

public class InvalidBillingInfoExistingUserState extends ExistingUserState {

    private final int billingErrorStringResId;

    protected InvalidBillingInfoExistingUserState(final User user) {
        super(user);
        // Uses the same -1 that states with no billing error return from getBillingInfoError.
        billingErrorStringResId = -1;
    }

    protected InvalidBillingInfoExistingUserState(final User user, int billingErrorStringResId) {
        super(user);
        this.billingErrorStringResId = billingErrorStringResId;
    }

    @Override
    public State onBillingInfoChange(final BillingInfo billingInfo, final RegistrationForm form) {
        // A null entry keeps this state, so the failure icon stays until a non-null BillingInfo
        // arrives.
        if (billingInfo != null) {
            return new ExistingUserOkState(billingInfo, user);
        } else {
            return this;
        }
    }

    @Override
    public FieldIcon getBillingInfoIcon() {
        return FieldIcon.FAIL;
    }

    @Override
    public int getBillingInfoError() {
        return billingErrorStringResId;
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
    public boolean isTosAndAcceptanceEnabled(final RegistrationForm form) {
        return false;
    }

    @Override
    public State onTapOk(boolean agreed, RegistrationForm form) {
        return this;
    }
}
