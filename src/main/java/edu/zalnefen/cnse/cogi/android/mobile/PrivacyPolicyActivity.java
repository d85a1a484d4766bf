package edu.zalnefen.cnse.cogi.android.mobile;

import com.cogi.mobile.R;

/**
 * Shows the privacy policy page in a web view.
 */
public class PrivacyPolicyActivity extends TermsOfServiceActivity {

    @Override
    protected int getTitleResId() {
        return R.string.privacy_policy;
    }

    @Override
    protected int getUrlResId() {
        return R.string.privacy_policy_link;
    }
}
