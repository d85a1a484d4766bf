/*
 * Builds the About screen from an XML preference resource, shows the installed version name and
 * links three preferences to the attribution, terms and privacy screens. The version row is also a
 * hidden entry point: ten taps within one ten-second window open a numeric code prompt, and a
 * matching code starts a settings screen for result. When that screen returns, this activity
 * finishes and sets CogiApplication.RESULT_CLOSE_ALL as its own result, which passes the close
 * request back to whatever started it. The action bar's Up button is handled in
 * onOptionsItemSelected.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.text.InputType;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.activity.prefs.Preferences1337Activity;
import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class AboutCogiActivity extends CogiPreferenceActivity {

    private static final String LOG_TAG = "AboutCogiActivity";

    /**
     * Request code for the hidden settings screen; onActivityResult matches on it to tell that the
     * return came from that launch.
     */
    private static final int REQUEST_CODE_1337 = 1337;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call below, or those lookups
        // find nothing.
        addPreferencesFromResource(R.xml.preferences_about);

        // A NameNotFoundException skips only the version summary and the tap counter; the link
        // rows below are still set up.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Preference aboutCogiPref = findPreference("pref_about_version");
            aboutCogiPref.setSummary(packageInfo.versionName);
            // Attaches the tap counter to the version row, replacing any other click listener on
            // it.
            setupMultipleTimedClickListener(aboutCogiPref);
        } catch (PackageManager.NameNotFoundException e) {
            if (Log.isLoggable(LOG_TAG, android.util.Log.ERROR)) {
                Log.e(LOG_TAG, "Failed to init the 'about' pref", e);
            }
        }

        // Each link row starts its screen and returns true so the click counts as handled.
        findPreference("pref_about_attr").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent cogiAttributionIntent = new Intent(AboutCogiActivity.this, AttributionActivity.class);
                startActivity(cogiAttributionIntent);
                return true;
            }
        });

        findPreference("pref_about_tos").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent tosIntent = new Intent(AboutCogiActivity.this, TermsOfServiceActivity.class);
                startActivity(tosIntent);
                return true;
            }
        });

        findPreference("pref_about_privacy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent privacyIntent = new Intent(AboutCogiActivity.this, PrivacyPolicyActivity.class);
                startActivity(privacyIntent);
                return true;
            }
        });

        // Shows the Up arrow, which onOptionsItemSelected handles through android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.about_cogi);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "About Cogi");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the hidden settings launch closes this screen, whatever resultCode it
        // carried; other request codes are ignored here.
        if (requestCode == REQUEST_CODE_1337) {
            setResult(CogiApplication.RESULT_CLOSE_ALL);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent upIntent = new Intent(this, AboutCogiActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this).addNextIntent(new Intent(this, AboutCogiActivity.class)).startActivities();
                    finish();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
        }
        // Items other than Home are reported as not handled.
        return false;
    }

    /**
     * Counts taps in two fields of the anonymous listener, so the count lasts as long as the
     * listener does. The first tap of a window schedules a Timer task that zeroes the count and
     * clears the timer ten seconds later, so the window is fixed from the first tap rather than
     * sliding. For example, ten taps between 0 s and 9 s open the dialog, but ten taps spread from
     * 0 s to 12 s are split by the reset at 10 s.
     */
    private void setupMultipleTimedClickListener(Preference preference) {
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public int numPreferenceClicks;
            public Timer clickResetTimer;
            @Override
            public boolean onPreferenceClick(Preference preference) {
                numPreferenceClicks++;
                if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                    Log.v(LOG_TAG, "preference clicked: " + numPreferenceClicks);
                }
                // The test is equality, not at-least, so the dialog opens once per window; the
                // eleventh and later taps only keep counting until the reset.
                if (numPreferenceClicks == 10) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutCogiActivity.this);
                    builder.setTitle(R.string.dev_title);
                    builder.setMessage(R.string.dev_description);
                    final EditText input = new EditText(AboutCogiActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    builder.setView(input);
                    // Asks for the soft keyboard 250 ms later on the current thread's looper,
                    // after builder.show() below has put the field on screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.showSoftInput(input, 0);
                        }
                    }, 250);
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String code = input.getText().toString();
                            // Only an exact match of the typed text starts the settings screen;
                            // anything else, including an empty field, shows the incorrect-code
                            // toast.
                            if (code.equals("1337")) {
                                Intent intent = new Intent();
                                intent.setClass(AboutCogiActivity.this, Preferences1337Activity.class);
                                startActivityForResult(intent, REQUEST_CODE_1337);
                            } else {
                                Toast.makeText(AboutCogiActivity.this, R.string.dev_incorrect, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // noop
                        }
                    });
                    builder.show();
                }
                // Only the first tap after a reset starts a timer; later taps in the window leave
                // it running.
                if (clickResetTimer == null) {
                    clickResetTimer = new Timer();
                    clickResetTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            numPreferenceClicks = 0;
                            clickResetTimer.cancel();
                            clickResetTimer = null;
                        }
                    }, 10000);
                }
                return true;
            }
        });
    }

}
