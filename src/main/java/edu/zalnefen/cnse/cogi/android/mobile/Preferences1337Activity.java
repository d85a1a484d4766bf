/*
 * Builds a developer tools preference screen from an XML resource and attaches two click actions
 * to it. One deletes the transcription attachments through the content resolver, and the other
 * clears the calls terms-of-service acceptance on each account of type "com.cogi". Both report
 * their count in a long toast and return true to mark the click handled. Each resume refreshes the
 * current-user account preference. Pressing back starts the snapshot screen instead of using the
 * default back behavior.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.account.AccountPreference;
import edu.zalnefen.cnse.cogi.android.mobile.account.CogiAuthenticator;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

/**
 * This class handles the developer tools preference screen in the Cogi UI.
 */
public class Preferences1337Activity extends CogiPreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences1337);

        Preference deletePref =
                findPreference("pref_tools_delete_transcriptions");

        deletePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ContentResolver contentResolver = getContentResolver();
                // The selection "purpose=?" is bound to "transcription", so only attachment rows
                // with that purpose are removed. The returned row count goes into the toast, and
                // is 0 when nothing matches.
                int rowCount = contentResolver.delete(CogiContract.ATTACHMENT.uri,
                        "purpose=?",
                        new String[] {"transcription"});

                Toast.makeText(Preferences1337Activity.this,
                        "Deleted " + rowCount + " transcriptions.", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        final Preference resetCallTosPref =
                findPreference("pref_tools_reset_call_tos");

        resetCallTosPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AccountManager am = AccountManager.get(Preferences1337Activity.this);
                // With no accounts of this type the loop body never runs, and the toast reports 0
                // accounts.
                Account[] accounts = am.getAccountsByType("com.cogi");

                // Reset the call ToS acceptance on all Cogi accounts
                for (Account account : accounts) {
                    CogiAuthenticator.setHasAcceptedCallsToS(account, am, false);
                }
                Toast.makeText(Preferences1337Activity.this,
                        "Reset Call ToS for " + accounts.length + " accounts",
                        Toast.LENGTH_LONG).show();
               return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // force the pref_state_current_user to refresh.
        AccountPreference accountPref =
                (AccountPreference) findPreference("pref_state_current_user");
        // findPreference yields null when the key is not in the loaded preference XML, so the
        // refresh is skipped in that case.
        if (accountPref != null) {
            accountPref.update();
        }
    }
    /**
     * Override the method that is called when back button is pressed.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this activity is not finished here; back only
        // starts the snapshot screen.
        Intent intent = new Intent(this, SnapshotActivity.class);
        startActivity(intent);
    }
}
