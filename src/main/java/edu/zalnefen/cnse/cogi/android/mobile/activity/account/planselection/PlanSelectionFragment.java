/*
 * A plan picker screen with three sections: pay-as-you-go, standard and pro. Each section is
 * either expanded to show its content or collapsed to a details button, and the RelativeLayout
 * rules linking the sections are rewritten so the sections stay stacked. onResume binds the
 * service proxy, and the connect callback loads the current user and then starts
 * SubscriptionUpdater, whose result relabels the sign-up buttons. A sign-up click does one of
 * three things: it sends a signed-out user to registration, sends a user without payment details
 * to the payment screen and finishes the change in onActivityResult, or runs
 * ChangeSubscriptionTask at once. A successful change opens the account status screen and finishes
 * the host activity.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.account.CurrentSubscriptionTask;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.ChangeSubscriptionTask;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.payment.PaymentInfoActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.status.AccountStatusActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.Offer;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

import java.util.Arrays;

/**
 * Serves as both the service proxy listener and the owner that ChangeSubscriptionTask reports its
 * success or error to.
 */
public class PlanSelectionFragment extends Fragment implements CogiServiceProxy.Listener, ChangeSubscriptionTask.Owner {

    private static final String LOG_TAG = "PlanSelectionFragment";
    private static final String ARG_SCREEN_NAME = "screenName";
    /**
     * The key reads "defaultScreen", but the value stored under it is a Plan ordinal, not a screen
     * name.
     */
    private static final String ARG_DEFAULT_PLAN = "defaultScreen";

    /**
     * Stored in arguments by ordinal and read back with values()[i], so reordering these constants
     * changes which section opens for any arguments built before the change.
     */
    public enum Plan {
        PAY_AS_YOU_GO,
        STANDARD,
        PRO
    }

    /**
     * Marks the payment screen result so onActivityResult ignores results for other requests.
     */
    private static final int REQUEST_CODE_PAYMENT = 897;

    /**
     * Its listener is set to this fragment in the constructor, so connect events reach
     * onCogiServiceConnected from the first bind.
     */
    private final CogiServiceProxy cogiService = new CogiServiceProxy();

    private TextView buttonSignUpStandard;

    private TextView buttonSignUpPro;

    private TextView buttonSignUpPayAsYouGo;

    private View buttonDetailsPayAsYouGo;

    private View buttonDetailsStandard;

    private View buttonDetailsPro;

    /**
     * Shared with the section views, so each addRule call changes the layout directly and every
     * rule stays until it is overwritten.
     */
    private android.widget.RelativeLayout.LayoutParams lpPayg;

    private android.widget.RelativeLayout.LayoutParams lpPro;

    private android.widget.RelativeLayout.LayoutParams lpStandard;

    /**
     * Holds at most one pending subscription load; a new load or onPause cancels the old one
     * first.
     */
    private SubscriptionUpdater subscriptionUpdater;

    /**
     * Holds the most recent subscription change; each new request cancels the previous task before
     * replacing it.
     */
    private ChangeSubscriptionTask changeSubscriptionTask;

    /**
     * Null while signed out or before the service connects; together with subscriptions it decides
     * whether sign-up clicks register or change plans.
     */
    private User currentUser;

    /**
     * Filled only by SubscriptionUpdater and cleared when no user is signed in; null also while a
     * load is pending.
     */
    private Subscription[] subscriptions;

    /**
     * Remembers which offer to apply after the payment screen returns, because the request itself
     * carries no offer.
     */
    private String desiredOfferUuid;

    /**
     * The trial tag on the standard section, shown only while standard is expanded and the user is
     * eligible or unknown.
     */
    private View standardTag;

    private View standardContent;

    private View paygContent;

    private View proContent;

    public PlanSelectionFragment() {
        cogiService.setListener(this);
    }

    /**
     * Builds a fragment without a default plan, so onCreateView expands the standard section.
     */
    public static PlanSelectionFragment newInstance(String screenName) {
        PlanSelectionFragment fragment = new PlanSelectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SCREEN_NAME, screenName);
        fragment.setArguments(args);
        return fragment;
    }

    public static PlanSelectionFragment newInstance(String screenName, Plan defaultPlan) {
        PlanSelectionFragment fragment = new PlanSelectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SCREEN_NAME, screenName);
        args.putInt(ARG_DEFAULT_PLAN, defaultPlan.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Used for analytics when the caller passed no screen name.
        String screenName = "Plan Picker";
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_SCREEN_NAME)) {
            screenName = args.getString(ARG_SCREEN_NAME);
        }
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(getActivity(), screenName);

        // Rebinding on each resume matches the unbind in onPause; the direct call below covers a
        // proxy that already reports a connection, so the user still loads.
        cogiService.bind(getActivity());
        if (cogiService.isConnected()) {
            onCogiServiceConnected();
        }
    }

    @Override
    public void onPause() {
        // Cancelling both tasks keeps their results from reaching a paused fragment;
        // SubscriptionUpdater drops cancelled results in onPostExecute.
        if (changeSubscriptionTask != null) {
            changeSubscriptionTask.cancel(true);
            changeSubscriptionTask = null;
        }
        if (subscriptionUpdater != null) {
            subscriptionUpdater.cancel(true);
            subscriptionUpdater = null;
        }
        cogiService.unbind(getActivity());
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan_selection, container, false);

        buttonSignUpStandard = (TextView) view.findViewById(R.id.sign_up_standard);
        buttonSignUpStandard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickSignUpStandard();
            }
        });

        buttonSignUpPro = (TextView) view.findViewById(R.id.sign_up_pro);
        buttonSignUpPro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickSignUpPro();
            }
        });

        buttonSignUpPayAsYouGo = (TextView) view.findViewById(R.id.sign_up_pay_as_you_go);
        buttonSignUpPayAsYouGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickSignUpPayAsYouGo();
            }
        });

        buttonDetailsPayAsYouGo = view.findViewById(R.id.button_details_pay_as_you_go);
        buttonDetailsPayAsYouGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickShowPayAsYouGo();
            }
        });

        buttonDetailsPro = view.findViewById(R.id.button_details_pro);
        buttonDetailsPro.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickShowPro();
            }
        });

        buttonDetailsStandard = view.findViewById(R.id.button_details_standard);
        buttonDetailsStandard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickShowStandard();
            }
        });

        // These views are read by the update methods below, so onCreateView must run before any of
        // them; the default-plan switch at the end relies on this.
        standardTag = view.findViewById(R.id.standard_tag);
        standardContent = view.findViewById(R.id.standard_content);
        paygContent = view.findViewById(R.id.pay_as_you_go_content);
        proContent = view.findViewById(R.id.pro_content);

        // The casts assume each section sits directly inside a RelativeLayout in
        // fragment_plan_selection.
        lpStandard = (android.widget.RelativeLayout.LayoutParams) view.findViewById(
                R.id.section_standard).getLayoutParams();
        lpPro = (android.widget.RelativeLayout.LayoutParams) view.findViewById(
                R.id.section_pro).getLayoutParams();
        lpPayg = (android.widget.RelativeLayout.LayoutParams) view.findViewById(
                R.id.section_pay_as_you_go).getLayoutParams();

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_DEFAULT_PLAN)) {
            // An ordinal outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
            Plan defaultPlan = Plan.values()[args.getInt(ARG_DEFAULT_PLAN)];
            switch (defaultPlan) {
                case PAY_AS_YOU_GO:
                    onClickShowPayAsYouGo();
                    break;
                case STANDARD:
                    onClickShowStandard();
                    break;
                case PRO:
                    onClickShowPro();
                    break;
            }
        } else {
            onClickShowStandard();
        }
        return view;
    }

    /**
     * Collapses the other two sections and builds the chain upward from pro: standard above pro,
     * and pay-as-you-go above standard.
     */
    void onClickShowPayAsYouGo() {
        updatePayAsYouGoDisplay(true);
        updateProDisplay(false);
        updateStandardDisplay(false);
        // An anchor of 0 removes a rule, and it must come first: leaving standard below
        // pay-as-you-go while pay-as-you-go is placed above standard would form a circular
        // RelativeLayout dependency.
        lpStandard.addRule(RelativeLayout.BELOW, 0);
        lpPro.addRule(RelativeLayout.BELOW, 0);
        lpStandard.addRule(RelativeLayout.ABOVE, R.id.section_pro);
        lpPayg.addRule(RelativeLayout.ABOVE, R.id.section_standard);
    }

    /**
     * Anchors standard on both sides, below pay-as-you-go and above pro, after removing the
     * opposite rules on those two sections so no pair points at each other.
     */
    void onClickShowStandard() {
        updatePayAsYouGoDisplay(false);
        updateProDisplay(false);
        updateStandardDisplay(true);
        lpPayg.addRule(RelativeLayout.ABOVE, 0);
        lpPro.addRule(RelativeLayout.BELOW, 0);
        lpStandard.addRule(RelativeLayout.ABOVE, R.id.section_pro);
        lpStandard.addRule(RelativeLayout.BELOW, R.id.section_pay_as_you_go);
    }

    /**
     * Builds the chain downward from pay-as-you-go: standard below it, then pro below standard,
     * after removing the ABOVE rules left by the other two modes.
     */
    void onClickShowPro() {
        updatePayAsYouGoDisplay(false);
        updateProDisplay(true);
        updateStandardDisplay(false);
        lpPayg.addRule(RelativeLayout.ABOVE, 0);
        lpStandard.addRule(RelativeLayout.ABOVE, 0);
        lpStandard.addRule(RelativeLayout.BELOW, R.id.section_pay_as_you_go);
        lpPro.addRule(RelativeLayout.BELOW, R.id.section_standard);
    }

    /**
     * Swaps between the collapsed details button and the expanded content, so only one of the two
     * is ever visible.
     */
    void updateProDisplay(boolean showContent) {
        if (showContent) {
            buttonDetailsPro.setVisibility(View.GONE);
            proContent.setVisibility(View.VISIBLE);
        } else {
            buttonDetailsPro.setVisibility(View.VISIBLE);
            proContent.setVisibility(View.GONE);
        }
    }

    void updatePayAsYouGoDisplay(boolean showContent) {
        if (showContent) {
            buttonDetailsPayAsYouGo.setVisibility(View.GONE);
            paygContent.setVisibility(View.VISIBLE);
        } else {
            buttonDetailsPayAsYouGo.setVisibility(View.VISIBLE);
            paygContent.setVisibility(View.GONE);
        }
    }

    /**
     * When expanded, the trial tag shows by default for an unknown user or subscription list and
     * is hidden only once the user is known to be ineligible.
     */
    void updateStandardDisplay(boolean showContent) {
        if (showContent) {
            standardContent.setVisibility(View.VISIBLE);
            buttonDetailsStandard.setVisibility(View.GONE);
            if (currentUser == null || subscriptions == null) {
                standardTag.setVisibility(View.VISIBLE);
            } else {
                // show the trial tag only if the user is eligible for the trial
                if (currentUser.canChangeOfferTo(Offer.KnownOffer.STANDARD_TRIAL, subscriptions)) {
                    standardTag.setVisibility(View.VISIBLE);
                } else {
                    standardTag.setVisibility(View.GONE);
                }
            }
        } else {
            standardTag.setVisibility(View.GONE);
            standardContent.setVisibility(View.GONE);
            buttonDetailsStandard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a signed-in user with at least one loaded subscription; otherwise the click goes to
     * registration carrying the trial offer's UUID.
     */
    void onClickSignUpStandard() {
        if (currentUser != null && subscriptions != null && subscriptions.length >= 1) {
            Offer desiredOffer = Offer.KnownOffer.STANDARD;
            // Eligible users get the trial offer rather than the paid standard offer, and the
            // payment screen then shows the cancel-anytime message.
            if (currentUser.canChangeOfferTo(Offer.KnownOffer.STANDARD_TRIAL, subscriptions)) {
                desiredOffer = Offer.KnownOffer.STANDARD_TRIAL;
            }

            // Without payment details the offer UUID is stored and the change waits for a
            // RESULT_OK in onActivityResult.
            if (currentUser.getPaymentDetails(getActivity()) == null) {
                desiredOfferUuid = desiredOffer.getUuid();
                Intent intent = new Intent(getActivity(), PaymentInfoActivity.class);
                intent.putExtra("extra.user", currentUser);
                if (Offer.KnownOffer.STANDARD_TRIAL.equals(desiredOffer)) {
                    intent.putExtra("extra.message", getString(
                            R.string.free_trial_cancel_anytime));
                }
                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
            } else {
                // Only one change may run at a time, so any earlier task is cancelled before it is
                // replaced.
                if (changeSubscriptionTask != null) {
                    changeSubscriptionTask.cancel(true);
                }
                changeSubscriptionTask = new ChangeSubscriptionTask(this, currentUser, desiredOffer);
                changeSubscriptionTask.execute();
            }
        } else {
            Intent intent = new Intent(getActivity(), AuthenticatorActivity.class);
            intent.putExtra("register.extra.offer",
                    Offer.KnownOffer.STANDARD_TRIAL.getUuid());
            startActivity(intent);
        }
    }

    /**
     * Works like the standard click but has no trial branch and no extra message on the payment
     * screen.
     */
    void onClickSignUpPro() {
        if (currentUser != null && subscriptions != null && subscriptions.length >= 1) {
            Offer desiredOffer = Offer.KnownOffer.PRO;
            if (currentUser.getPaymentDetails(getActivity()) == null) {
                desiredOfferUuid = desiredOffer.getUuid();
                Intent intent = new Intent(getActivity(), PaymentInfoActivity.class);
                intent.putExtra("extra.user", currentUser);
                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
            } else {
                if (changeSubscriptionTask != null) {
                    changeSubscriptionTask.cancel(true);
                }
                changeSubscriptionTask = new ChangeSubscriptionTask(this, currentUser, desiredOffer);
                changeSubscriptionTask.execute();
            }
        } else {
            Intent intent = new Intent(getActivity(), AuthenticatorActivity.class);
            intent.putExtra("register.extra.offer",
                    Offer.KnownOffer.PRO.getUuid());
            startActivity(intent);
        }
    }

    /**
     * Works like the pro click, but the payment screen gets a message and a signed-out user's
     * registration carries the PAYG UUID.
     */
    void onClickSignUpPayAsYouGo() {
        if (currentUser != null && subscriptions != null && subscriptions.length >= 1) {
            Offer desiredOffer = Offer.KnownOffer.PAYG;
            if (currentUser.getPaymentDetails(getActivity()) == null) {
                desiredOfferUuid = desiredOffer.getUuid();
                Intent intent = new Intent(getActivity(), PaymentInfoActivity.class);
                intent.putExtra("extra.user", currentUser);
                intent.putExtra("extra.message", getString(
                        R.string.no_monthly_phone_transcripts));
                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
            } else {
                if (changeSubscriptionTask != null) {
                    changeSubscriptionTask.cancel(true);
                }
                changeSubscriptionTask = new ChangeSubscriptionTask(this, currentUser, desiredOffer);
                changeSubscriptionTask.execute();
            }
        } else {
            Intent intent = new Intent(getActivity(), AuthenticatorActivity.class);
            intent.putExtra("register.extra.offer",
                    Offer.KnownOffer.PAYG.getUuid());
            startActivity(intent);
        }
    }

    /**
     * Resets all three buttons to clickable sign-up labels when there is no user, no subscription
     * list or no primary subscription; otherwise it labels each button against the user's current
     * offer.
     */
    void updatedBasedOnCurrentUser() {
        if (subscriptions == null || currentUser == null) {
            buttonSignUpPayAsYouGo.setText(R.string.create_account);
            buttonSignUpStandard.setText(R.string.sign_up);
            buttonSignUpPro.setText(R.string.sign_up);
            buttonSignUpPayAsYouGo.setBackgroundResource(R.drawable.button_curved_outline_highlighted);
            buttonSignUpPayAsYouGo.setClickable(true);
            buttonSignUpStandard.setBackgroundResource(R.drawable.button_curved_outline_highlighted);
            buttonSignUpStandard.setClickable(true);
            buttonSignUpPro.setBackgroundResource(R.drawable.button_curved_outline_highlighted);
            buttonSignUpPro.setClickable(true);
            return;
        }
        Subscription primarySubscription = currentUser.getPrimarySubscription(subscriptions);
        if (primarySubscription == null) {
            buttonSignUpPayAsYouGo.setText(R.string.create_account);
            buttonSignUpStandard.setText(R.string.sign_up);
            buttonSignUpPro.setText(R.string.sign_up);
            buttonSignUpPayAsYouGo.setBackgroundResource(R.drawable.button_curved_outline_highlighted);
            buttonSignUpPayAsYouGo.setClickable(true);
            buttonSignUpStandard.setBackgroundResource(R.drawable.button_curved_outline_highlighted);
            buttonSignUpStandard.setClickable(true);
            buttonSignUpPro.setBackgroundResource(R.drawable.button_curved_outline_highlighted);
            buttonSignUpPro.setClickable(true);
            return;
        }

        Offer userOffer = primarySubscription.getOffer();
        // Each array lists every offer that counts as that plan, and its first element is the
        // reference for the upgrade or downgrade comparison.
        updateSignUpButton(buttonSignUpPayAsYouGo, userOffer,
                new Offer[]{ Offer.KnownOffer.PAYG });
        updateSignUpButton(buttonSignUpStandard,
                userOffer,
                new Offer[]{ Offer.KnownOffer.STANDARD_TRIAL,
                        Offer.KnownOffer.STANDARD,
                        Offer.KnownOffer.STANDARD_IAP,
                        Offer.KnownOffer.STANDARD_IAP_NO_BILLING });
        updateSignUpButton(buttonSignUpPro,
                userOffer,
                new Offer[]{
                        Offer.KnownOffer.PRO,
                        Offer.KnownOffer.PRO_IAP,
                        Offer.KnownOffer.PRO_IAP_NO_BILLING });

        // Hide the standard trial tag if the user is not eligible
        if (!currentUser.canChangeOfferTo(Offer.KnownOffer.STANDARD_TRIAL, subscriptions)) {
            standardTag.setVisibility(View.GONE);
        }

        // Show the pro plan if the user is on a standard, trial or iap offer
        if (Offer.KnownOffer.STANDARD_IAP_NO_BILLING.equals(userOffer) ||
                Offer.KnownOffer.STANDARD_IAP.equals(userOffer) ||
                Offer.KnownOffer.STANDARD.equals(userOffer) ||
                Offer.KnownOffer.STANDARD_TRIAL.equals(userOffer) ||
                Offer.KnownOffer.PRO_IAP.equals(userOffer) ||
                Offer.KnownOffer.STANDARD_IAP.equals(userOffer)) {
            onClickShowPro();
        }
    }

    /**
     * Marks the button as current and disables it when the user's offer is in desired; otherwise
     * labels it by comparing cloud storage with desired[0]. desired must be non-empty, and offer
     * must be non-null in that branch because getCloudMb is called on it.
     */
    private static void updateSignUpButton(TextView button, Offer offer, Offer[] desired) {
        if (Arrays.asList(desired).contains(offer)) {
            button.setText(R.string.current);
            button.setBackgroundResource(R.drawable.button_curved_outline_dark_disabled);
            button.setClickable(false);
        } else {
            // The comparison uses <=, so equal storage counts as an upgrade: an offer of 500
            // against a desired[0] of 1000 gives upgrade, 1000 against 1000 also gives upgrade,
            // and 2000 against 1000 gives downgrade.
            if (offer.getCloudMb() <= desired[0].getCloudMb()) {
                // upgrade
                button.setText(R.string.upgrade);
            } else {
                // downgrade
                button.setText(R.string.downgrade);
            }
            button.setBackgroundResource(R.drawable.button_curved_outline_highlighted);
            button.setClickable(true);
        }
    }

    @Override
    public void onCogiServiceConnected() {
        // Called from the proxy callback or directly from onResume; any pending subscription load
        // is cancelled so that only the newest user's result is applied.
        try {
            currentUser = cogiService.getCurrentUser();
            if (this.subscriptionUpdater != null) {
                this.subscriptionUpdater.cancel(true);
            }
            if (currentUser != null) {
                this.subscriptionUpdater = new SubscriptionUpdater(currentUser, getActivity());
                this.subscriptionUpdater.execute();
            } else {
                // With nobody signed in, the stale subscription list is cleared and the buttons
                // reset at once without a background load.
                subscriptions = null;
                updatedBasedOnCurrentUser();
            }
        } catch (RemoteException e) {
            // On failure currentUser keeps its previous value, and the buttons keep their last
            // labels.
            Log.w(LOG_TAG, "Failed to get current user", e);
        }
    }

    @Override
    public void onCogiServiceDisconnected() {
    }

    @Override
    public void onChangeSubscriptionError(String error) {
        CogiAlertDialog dialog = new CogiAlertDialog();
        dialog.setMessage(error);
        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The tag "regerr" names this dialog in the fragment manager.
        dialog.show(getFragmentManager(), "regerr");
    }

    @Override
    public void onChangeSubscription(User user, String s, Offer offer) {
        String screenName = null;

        // Maps the new offer to an analytics screen name for the status screen; offers not listed,
        // such as the IAP variants, pass a null name.
        String offerUuid = offer.getUuid();
        if (Offer.KnownOffer.APP_FREE_NO_BILLING.getUuid().equals(offerUuid) ||
                Offer.KnownOffer.PAYG.getUuid().equals(offerUuid)) {
            screenName = "Auth Welcome Register Pay-As-You-Go";
        } else if (Offer.KnownOffer.STANDARD.getUuid().equals(offerUuid) ||
                Offer.KnownOffer.STANDARD_TRIAL.getUuid().equals(offerUuid)) {
            screenName = "Auth Welcome Register Standard";
        } else if (Offer.KnownOffer.PRO.getUuid().equals(offerUuid)) {
            screenName = "Auth Welcome Register Pro";
        }

        Intent intent = new Intent(getActivity(), AccountStatusActivity.class);
        // CLEAR_TOP reuses an existing account status activity in the back stack, clearing the
        // activities above it, and finishing the host removes the picker.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.cogi.mobile.accountstatusactivity.extrascreenname", screenName);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
            Log.d(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", ...)");
        }

        if (requestCode == REQUEST_CODE_PAYMENT) {
            // Applies the change only when payment details were saved and a sign-up click recorded
            // an offer, using whatever currentUser holds at that moment.
            if (resultCode == Activity.RESULT_OK && desiredOfferUuid != null) {
                if (changeSubscriptionTask != null) {
                    changeSubscriptionTask.cancel(true);
                }
                // A null result means the stored UUID matches no known offer, so nothing runs and
                // a warning is logged.
                Offer desiredOffer = Offer.KnownOffer.fromUuid(desiredOfferUuid);
                if (desiredOffer != null) {
                    changeSubscriptionTask = new ChangeSubscriptionTask(this, currentUser, desiredOffer);
                    changeSubscriptionTask.execute();
                } else if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                    Log.w(LOG_TAG, "Couldn't find desired offer, " + desiredOfferUuid);
                }
            } else {
                if (Log.isLoggable(LOG_TAG, android.util.Log.WARN)) {
                    Log.w(LOG_TAG, "Did not change payment info, or no desired offer.  desiredOffer: " + desiredOfferUuid);
                }
            }
        }
    }

    /**
     * An inner class, so its result goes straight into the fragment's subscriptions field and
     * triggers the button refresh.
     */
    class SubscriptionUpdater extends CurrentSubscriptionTask {

        SubscriptionUpdater(User user, Context context) {
            super(user, context);
        }

        @Override
        protected void onPostExecute(Subscription[] subscriptions) {
            // A cancelled load, whether replaced or stopped by onPause, must not overwrite newer
            // state or touch the views.
            if (!isCancelled()) {
                PlanSelectionFragment.this.subscriptions = subscriptions;
                updatedBasedOnCurrentUser();
            }
        }
    }
}
