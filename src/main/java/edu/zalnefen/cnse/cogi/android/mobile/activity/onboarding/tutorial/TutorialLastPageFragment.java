/*
 * Last tutorial page. It wires three feature links and a register button, and tracks whether the
 * current user has an account. That flag is filled in by a service proxy, which is bound in
 * onResume and unbound in onPause; onPause also resets the flag to false. Until the service
 * reports a user with an account, feature links open with the create-account action and register
 * goes to the authenticator; after that, register goes to plan selection.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection.PlanSelectionActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.cloud.CloudFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature.PhoneFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.feature.ScribeFeatureOnboardingActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

/**
 * Displays the last page of the tutorial with information about Premium.
 */
public class TutorialLastPageFragment extends TutorialFragment
        implements CogiServiceProxy.Listener {

    /**
     * One proxy per fragment instance; its listener is set in onCreate, before the first bind in
     * onResume.
     */
    private final CogiServiceProxy cogiServiceProxy = new CogiServiceProxy();

    /**
     * True only after onCogiServiceConnected found a user with an account, and only until the next
     * pause.
     */
    private boolean hasRegisteredUser = false;

    public static TutorialFragment newInstance() {
        TutorialLastPageFragment fragment = new TutorialLastPageFragment();
        Bundle args = new Bundle();
        // Fixes the layout so the inherited onCreate and onCreateView use it; this id matches no
        // analytics case in TutorialFragment, so only onCreate here reports a screen.
        args.putInt(ARG_LAYOUT_ID, R.layout.tutorial_last);
        fragment.setArguments(args);
        return fragment;
    }

    public TutorialLastPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cogiServiceProxy.setListener(this);

        FirebaseAnalyticsWrapper.sendTrackerWithScreen(getActivity(), "Tutorial Premium");
    }

    @Override
    public void onResume() {
        super.onResume();
        cogiServiceProxy.bind(getActivity());

        // Handles the already-connected case by calling the callback directly, so the flag is
        // recomputed on every resume.
        if (cogiServiceProxy.isConnected()) {
            onCogiServiceConnected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cogiServiceProxy.unbind(getActivity());
        // Cleared on pause so an old account state is not carried over; the next resume computes
        // it again.
        hasRegisteredUser = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        if (root != null) {
            root.findViewById(R.id.learn_more_cloud_wrapper)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent cloudOnboardingIntent = new Intent(
                                    getActivity(), CloudFeatureOnboardingActivity.class);

                            // The flag is read when the link is clicked, not when the listener is
                            // made, so it reflects the latest service answer.
                            if (!hasRegisteredUser) {
                                cloudOnboardingIntent.setAction(
                                        "com.cogi.android.activity.onboarding.action.createaccount");
                            }

                            startActivity(cloudOnboardingIntent);
                        }
                    });

            View phoneView = root.findViewById(R.id.explore_phone);
            // The phone and scribe links are wired only if present in the layout, while the cloud
            // link and register button are looked up without a null check.
            if (phoneView != null) {
                phoneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent phoneOnboardingIntent = new Intent(
                                getActivity(), PhoneFeatureOnboardingActivity.class);

                        if (!hasRegisteredUser) {
                            phoneOnboardingIntent.setAction(
                                    "com.cogi.android.activity.onboarding.action.createaccount");
                        }
                        startActivity(phoneOnboardingIntent);
                    }
                });
            }

            View coStudentView = root.findViewById(R.id.learn_more_scribe_wrapper);
            if (coStudentView != null) {
                coStudentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent coStudentIntent = new Intent(
                                getActivity(), ScribeFeatureOnboardingActivity.class);

                        if (!hasRegisteredUser) {
                            coStudentIntent.setAction(
                                    "com.cogi.android.activity.onboarding.action.createaccount");
                        }
                        startActivity(coStudentIntent);
                    }
                });
            }

            root.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users with an account go to plan selection; anyone else, including before
                    // the service connects, goes to the authenticator.
                    if (hasRegisteredUser) {
                        Intent planSelectionIntent = new Intent(getActivity(),
                                PlanSelectionActivity.class);
                        startActivity(planSelectionIntent);
                    } else {
                        Intent authenticatorIntent = new Intent(getActivity(),
                                AuthenticatorActivity.class);
                        startActivity(authenticatorIntent);
                    }
                }
            });
        }

        return root;
    }

    @Override
    public void onCogiServiceConnected() {
        try {
            User currentUser = cogiServiceProxy.getCurrentUser();
            // A null user, or one without an account, counts as not registered.
            hasRegisteredUser = (currentUser != null && currentUser.hasAccount());
        } catch (RemoteException e) {
            // Ignore exception.
        }
    }

    @Override
    public void onCogiServiceDisconnected() {
    }
}
