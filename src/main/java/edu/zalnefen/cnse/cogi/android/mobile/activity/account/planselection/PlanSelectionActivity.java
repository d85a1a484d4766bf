package edu.zalnefen.cnse.cogi.android.mobile.activity.account.planselection;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.CogiActivity;

/**
 * Hosts PlanSelectionFragment. Started with ACTION_CHANGE_PLAN when the user is asked to pick
 * another plan; the action only changes the analytics screen name. Results of the fragment's
 * payment request reach it through the activity's fragment dispatch.
 */
public class PlanSelectionActivity extends CogiActivity {

    public static final String ACTION_CHANGE_PLAN = "com.cogi.mobile.planselection.action.changeplan";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.see_plans_and_pricing);
        }

        // A recreated activity keeps the fragment the manager restored.
        if (savedInstanceState == null) {
            String screenName = ACTION_CHANGE_PLAN.equals(getIntent().getAction())
                    ? "Change Plan" : "Plan Picker";
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, PlanSelectionFragment.newInstance(screenName))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
