/*
 * Shared closing onboarding page: a subclass supplies only the layout, which needs a register
 * button and may hold a see-plans button. On each resume the page asks its host activity whether
 * the flow was opened to create an account, then relabels the register button and shows or hides
 * see-plans to match. The register click reads the same flag to pick its destination.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection.PlanSelectionActivity;

public abstract class FeatureOnboardingSummaryFragment extends Fragment {

    private TextView registerButton;
    private View seePlansButton;

    /**
     * Final, so subclasses only choose the layout through getLayoutId; a layout without
     * button_register makes findViewById return null and the listener call throw.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate layout
        View view = inflater.inflate(getLayoutId(), container, false);

        // register button
        registerButton = (TextView) view.findViewById(R.id.button_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickRegister();
            }
        });

        // see plan and pricing button
        seePlansButton = view.findViewById(R.id.see_plans_and_pricing);
        // The see-plans button is optional per layout, so it gets a listener only when present;
        // onResume repeats the null check.
        if (seePlansButton != null) {
            seePlansButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickSeePlansAndPricing();
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be a FeatureOnboardingActivity or the cast throws; the flag is re-read on
        // every resume, so the label follows the activity's current state.
        if (((FeatureOnboardingActivity) getActivity()).shouldCreateAccount()) {
            registerButton.setText(R.string.create_account);
            if (seePlansButton != null) {
                seePlansButton.setVisibility(View.VISIBLE);
            }
        } else {
            registerButton.setText(R.string.see_plans_and_pricing);
            if (seePlansButton != null) {
                seePlansButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the same flag as onResume so the action matches the label: create-account opens the
     * authenticator, otherwise plan selection with the change-plan action.
     */
    private void onClickRegister() {
        if (((FeatureOnboardingActivity) getActivity()).shouldCreateAccount()) {
            startActivity(new Intent(getActivity(), AuthenticatorActivity.class));
        } else {
            Intent intent = new Intent(getActivity(), PlanSelectionActivity.class);
            intent.setAction("com.cogi.mobile.planselection.action.changeplan");
            startActivity(intent);
        }
    }

    /**
     * Opens plan selection with no action set, unlike the register branch.
     */
    private void onClickSeePlansAndPricing() {
        startActivity(new Intent(getActivity(), PlanSelectionActivity.class));
    }

    protected abstract int getLayoutId();

}
