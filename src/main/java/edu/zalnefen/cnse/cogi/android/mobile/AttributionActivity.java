/*
 * Builds its screen in code: a padded TextView holding the attribution string inside a ScrollView,
 * so long notices scroll, under an action bar with a title and an Up arrow.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.cogi.mobile.R;

/**
 * Lists the third-party software and content the app uses, with their notices.
 */
public class AttributionActivity extends CogiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.attribution);
        }

        TextView text = new TextView(this);
        // Padding on all four sides equals AppCompat's action bar content inset, keeping the text
        // in line with the title.
        int padding = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_content_inset_material);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.attribution_text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(text);
        setContentView(scrollView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes, returning to whatever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
