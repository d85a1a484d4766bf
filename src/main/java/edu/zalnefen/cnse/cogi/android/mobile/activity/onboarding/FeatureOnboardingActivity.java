package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base class for all onboarding flows that are tied to a specific feature.
 * <p/>
 * Subclasses share the pager flow but supply their own pages and background assets.
 */
public abstract class FeatureOnboardingActivity extends PagerVideoActivity {

    private boolean shouldCreateAccount = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate does not deliver the launch intent to onNewIntent, so it is passed through here
        // to run the same action check.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The flag only turns on. A later intent without this action leaves it set.
        if (intent != null && "com.cogi.android.activity.onboarding.action.createaccount".equals(intent.getAction())) {
            shouldCreateAccount = true;
        }
    }

    public boolean shouldCreateAccount() {
        return shouldCreateAccount;
    }
}
