/*
 * Existing-user state for a user whose billing is already on record, so OK skips billing
 * submission entirely. Editing the billing info replaces this state with ExistingUserOkState, or
 * with InvalidBillingInfoExistingUserState for null, after which the usual submit-and-authorize
 * path applies.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.state;

import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.fragment.registration.RegistrationForm;
import edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy.BillingInfo;

/**
 * Existing user whose billing info is already known. The billing info form is enabled and the TOS
 * are hidden; tapping OK goes straight to subscribing.
 */
public class ExistingUserHasBillingInfoState extends ExistingUserState {

    public ExistingUserHasBillingInfoState(User user) {
        super(user);
    }

    @Override
    public State onBillingInfoChange(BillingInfo info, RegistrationForm form) {
        if (info != null) {
            return new ExistingUserOkState(info, user);
        } else {
            return new InvalidBillingInfoExistingUserState(user);
        }
    }

    /**
     * isBillingInfoFilled is ignored: OK always starts the subscription change for the user, and
     * the subscribing state waits for its result.
     */
    @Override
    public State onTapOk(boolean isBillingInfoFilled, RegistrationForm form) {
        form.changeSubscription(user);
        return new ExistingUserSubscribingState(user);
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

    /**
     * Only the TOS text is hidden; isTosAndAcceptanceEnabled still returns true here.
     */
    @Override
    public boolean isTosVisible() {
        return false;
    }
}
