/*
 * Holds the billing info last accepted for an existing user and decides on OK whether it can be
 * submitted. An edit replaces the held info by creating a fresh ExistingUserOkState, and null info
 * leads to InvalidBillingInfoExistingUserState. OK branches on TOS acceptance, either submitting
 * the info or moving to ExistingUserToSState.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

/**
 * Existing user with valid billing info entered. The billing info form is shown and enabled,
 * waiting for the user to tap OK.
 */
public class ExistingUserOkState extends ExistingUserState {

    private final BillingInfo billingInfo;

    public ExistingUserOkState(BillingInfo billingInfo, User user) {
        super(user);
        this.billingInfo = billingInfo;
    }

    @Override
    public State onBillingInfoChange(BillingInfo info, RegistrationForm form) {
        if (info != null) {
            // equals keeps this same instance when the value is unchanged, so repeated identical
            // callbacks create no new states.
            if (!info.equals(billingInfo)) {
                return new ExistingUserOkState(info, user);
            } else {
                return this;
            }
        } else {
            return new InvalidBillingInfoExistingUserState(user);
        }
    }

    /**
     * Other states name this flag isBillingInfoFilled, but here it is read as TOS acceptance;
     * without acceptance the billing info is carried into ExistingUserToSState, so nothing has to
     * be entered again.
     */
    @Override
    public State onTapOk(boolean isTosAccepted, RegistrationForm form) {
        if (isTosAccepted) {
            form.changeBillingInfo(user, billingInfo);
            return new ExistingUserAuthorizingState(billingInfo, user);
        } else {
            return new ExistingUserToSState(billingInfo, user);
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
        return true;
    }
}
