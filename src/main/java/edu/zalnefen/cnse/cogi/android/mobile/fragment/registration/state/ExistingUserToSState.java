/*
 * Holds the billing info of an existing user who tapped OK without accepting the TOS, and keeps
 * the form editable until acceptance. It mirrors ExistingUserOkState, except that OK without
 * acceptance stays here and the TOS indicator shows failure.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

/**
 * The user tapped OK without accepting the TOS. The billing info form is shown and enabled, the
 * TOS and acceptance indicator shows a failure.
 */
public class ExistingUserToSState extends ExistingUserState {

    /**
     * Not final, unlike the matching field in ExistingUserOkState, but only the constructor
     * assigns it; edits create a new state instead of changing it.
     */
    private BillingInfo billingInfo;

    public ExistingUserToSState(BillingInfo billingInfo, User user) {
        super(user);
        this.billingInfo = billingInfo;
    }

    @Override
    public State onBillingInfoChange(BillingInfo info, RegistrationForm form) {
        if (info != null) {
            if (!info.equals(billingInfo)) {
                return new ExistingUserToSState(info, user);
            } else {
                return this;
            }
        } else {
            return new InvalidBillingInfoExistingUserState(user);
        }
    }

    /**
     * Accepting the TOS submits the held billing info for the user and waits in
     * ExistingUserAuthorizingState; another OK without acceptance keeps the failure icon showing.
     */
    @Override
    public State onTapOk(boolean isTosAccepted, RegistrationForm form) {
        if (isTosAccepted) {
            form.changeBillingInfo(user, billingInfo);
            return new ExistingUserAuthorizingState(billingInfo, user);
        } else {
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
