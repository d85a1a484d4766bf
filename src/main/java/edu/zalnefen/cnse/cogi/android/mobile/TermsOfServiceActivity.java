/*
 * Shows a web page in a plain WebView under an action bar with an Up arrow. The title and URL come
 * from string resources given by getTitleResId and getUrlResId, which subclasses override to show
 * another page; the title also names the screen in analytics on each resume.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

/**
 * Shows the terms of service page in a web view, as the terms dialog does.
 */
public class TermsOfServiceActivity extends CogiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getTitleResId());
        }

        WebView webView = new WebView(this);
        webView.loadUrl(getString(getUrlResId()));
        setContentView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, getString(getTitleResId()));
    }

    /**
     * Read in both onCreate and onResume, so an override changes the action bar title and the
     * analytics screen name together.
     */
    protected int getTitleResId() {
        return R.string.terms_of_service;
    }

    protected int getUrlResId() {
        return R.string.tos_link;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes, returning to the screen that started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
