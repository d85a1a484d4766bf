package edu.zalnefen.cnse.cogi.android.mobile.activity.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.CogiActivity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;

/**
 * Password reset. The app's cloud API has no reset call, so the cloud web app, where the user
 * resets the password, is shown in a web view. It sets no result.
 */
public class ForgotPasswordActivity extends CogiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.forgot_password);
        }

        WebView webView = new WebView(this);
        // Links stay inside this screen.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(SyncPreferences.CloudServer.getWebAppUrl(this));
        setContentView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Forgot Password");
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
