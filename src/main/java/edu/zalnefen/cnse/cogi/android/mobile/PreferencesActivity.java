/*
 * Shows the main preference screen, loaded from XML and titled in the action bar, and handles the
 * action bar home item. When NavUtils says the up target needs a new task, it starts a task
 * holding this preferences activity and finishes itself; otherwise it navigates up to that intent.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cogi.mobile.R;

/**
 * This class handles Preference screen in the Cogi UI.
 */
public class PreferencesActivity extends CogiPreferenceActivity {
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setTitle(R.string.prefs_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is consumed; any other item falls to the default branch and returns
        // false, marking it unhandled.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, PreferencesActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            .addNextIntent(new Intent(this, PreferencesActivity.class))
                            .startActivities();
                    // Finishing keeps this instance from staying behind the newly started task.
                    finish();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled;
    }

}
