/*
 * Shows the main settings screen. onCreate lays out three headed groups of rows through the base
 * class and keeps a CheckboxPrefView for each boolean setting. onResume reloads every checkbox
 * from HighlightPreferences, PersonalizationPreferences and SyncPreferences. Each row's code is
 * the ordinal of a Pref constant, and both click hooks turn the code back into a constant with
 * Pref.values() to choose an action. Plain rows open a single-choice dialog for the snapshot
 * buffer length or start AdvancedAudioPrefsActivity. Checkbox rows write the value returned by
 * toggle() to their store.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.prefs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.PersonalizationPreferences;
import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.SyncPreferences;

public class StandardPreferencesActivity extends PreferencesActivity {

    /**
     * The ordinals serve as row codes. onCreate produces them with ordinal() and the hooks decode
     * them with values(), so reordering constants keeps the two sides consistent.
     */
    private enum Pref {
        SNAPSHOT_BUFFER_LENGTH,
        HIGHLIGHT_SHOULD_COALESCE,
        AUDIO_STORAGE,
        HAPTIC_FEEDBACK,
        LOW_STORAGE,
        SESSION_NOTIFICATION,
        SYNC_WIFI,
        ADVANCED_SETTINGS,
    }

    /**
     * These are assigned in onCreate and read in onResume, which the lifecycle always runs after
     * onCreate, so none is null there.
     */
    private CheckboxPrefView highlightShouldCoalesce,
                             audioStorage,
                             hapticFeedback,
                             lowStorage,
                             sessionNotification,
                             wifiOnly;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is hidden here, though onOptionsItemSelected still handles
            // android.R.id.home if that item ever arrives.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.prefs_title);
        }

        LayoutInflater inflater = getLayoutInflater();
        // This works only because super.onCreate has already set the content view holding the
        // container.
        ViewGroup parentView = getParentView();

        inflateHeading(inflater, parentView, R.string.prefs_snapshot_settings_title);
        inflatePref(inflater, parentView, R.string.pref_snapshot_buffer_length_title,
                R.string.pref_snapshot_buffer_length_summary, Pref.SNAPSHOT_BUFFER_LENGTH.ordinal());

        highlightShouldCoalesce = inflateCheckboxPref(inflater, parentView,
                R.string.pref_highlight_should_coalesce,
                R.string.pref_highlight_should_coalesce_summary,
                Pref.HIGHLIGHT_SHOULD_COALESCE.ordinal());

        audioStorage = inflateCheckboxPref(inflater, parentView,
            R.string.pref_personalization_audio_storage,
            R.string.pref_personalization_audio_storage_summary,
            Pref.AUDIO_STORAGE.ordinal());

        // advanced settings
        inflatePref(inflater, parentView, R.string.advanced_settings, -1,
                Pref.ADVANCED_SETTINGS.ordinal());

        inflateHeading(inflater, parentView, R.string.prefs_personalization_title);

        hapticFeedback = inflateCheckboxPref(inflater, parentView,
            R.string.pref_personalization_haptic,
            R.string.pref_personalization_haptic_summary,
            Pref.HAPTIC_FEEDBACK.ordinal());

        lowStorage = inflateCheckboxPref(inflater, parentView,
            R.string.pref_notify_if_low_storage,
            R.string.pref_notify_if_low_storage_summary,
            Pref.LOW_STORAGE.ordinal());

        sessionNotification = inflateCheckboxPref(inflater, parentView,
            R.string.pref_personalization_session_notify,
            R.string.pref_personalization_session_notify_summary,
            Pref.SESSION_NOTIFICATION.ordinal());

        inflateHeading(inflater, parentView, R.string.prefs_sync_title);

        wifiOnly = inflateCheckboxPref(inflater, parentView,
            R.string.pref_sync_wifi_title,
            R.string.pref_sync_wifi_summary,
            Pref.SYNC_WIFI.ordinal());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled. Any other item returns false, marking it as not consumed,
        // and super is not called.
        switch(item.getItemId()) {
            case android.R.id.home:
                // The up target is this same activity class, used both for the recreate check and
                // for navigateUpTo.
                Intent upIntent = new Intent(this, StandardPreferencesActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up.
                    TaskStackBuilder.create(this)
                            .addNextIntent(new Intent(this, StandardPreferencesActivity.class))
                            .startActivities();
                    finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is logged on every resume, not only on creation.
        FirebaseAnalyticsWrapper.sendTrackerWithScreen(this, "Settings");
        // Values are reloaded on every resume rather than once, so coming back from another
        // screen, such as the advanced settings, shows what is stored now.
        highlightShouldCoalesce.set(HighlightPreferences.ShouldCoalesce.get(this));
        audioStorage.set(HighlightPreferences.AudioStorage.useSdCard(this));
        hapticFeedback.set(PersonalizationPreferences.HapticFeedback.get(this));
        lowStorage.set(PersonalizationPreferences.NotifyIfStorageLow
                .getShouldNotifyIfLowStorage(this));
        sessionNotification.set(PersonalizationPreferences.NotifyWhenInSession.get(this));
        wifiOnly.set(SyncPreferences.WifiOnly.get(this));
    }

    @Override
    void onClickPref(final int nextPosition) {
        // values()[code] inverts the ordinal() codes set in onCreate. A code outside 0 to 7 would
        // throw ArrayIndexOutOfBoundsException.
        Pref nextPref = Pref.values()[nextPosition];
        switch (nextPref) {
            case SNAPSHOT_BUFFER_LENGTH:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.pref_snapshot_buffer_length_dialog_title);

                // get values to match -- we store value as milliseconds, values file
                // stored seconds.
                int checked = 0;
                // The stored length is in milliseconds and the array is in seconds, so each entry
                // is scaled by 1000 before comparing. For example, an entry of "30" matches a
                // stored 30000 and checks that row. If nothing matches, checked stays 0 and the
                // first row is shown as chosen.
                long bufferPref = HighlightPreferences.BufferLength.get(this);
                String[] values = getResources().
                        getStringArray(R.array.pref_snapshot_buffer_entries_values);
                for (int i = 0; i < values.length; i++) {
                    long next = 1000 * Long.valueOf(values[i]);
                    if (bufferPref == next) {
                        checked = i;
                        break;
                    }
                }

                // Labels come from the entries array and numbers from the values array at the same
                // index, so both arrays must have the same length and order.
                dialog.setSingleChoiceItems(R.array.pref_snapshot_buffer_entries, checked,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] values = getResources().getStringArray(
                                        R.array.pref_snapshot_buffer_entries_values);
                                // The dialog's which index addresses the values array directly,
                                // relying on that alignment, and the parsed number is saved.
                                HighlightPreferences.BufferLength.set(
                                        StandardPreferencesActivity.this,
                                        Long.valueOf(values[which]));
                                // Dismissing on selection means one tap both saves and closes the
                                // dialog.
                                dialog.dismiss();
                            }
                        }
                );

                dialog.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

                dialog.create().show();

                break;
            case ADVANCED_SETTINGS:
                startActivity(new Intent(StandardPreferencesActivity.this,
                        AdvancedAudioPrefsActivity.class));
                break;
            // SNAPSHOT_BUFFER_LENGTH and ADVANCED_SETTINGS are the only codes that open anything;
            // any other code does nothing.
            default:
        }
    }

    @Override
    void onClickCheckboxPref(CheckboxPrefView view) {
        // The same ordinal-to-constant mapping as onClickPref.
        Pref pref = Pref.values()[view.getPref()];
        switch (pref) {
            case HIGHLIGHT_SHOULD_COALESCE:
                // Whatever toggle() returns is what gets saved, so the stored setting follows the
                // view's state after this toggle.
                HighlightPreferences.ShouldCoalesce.set(this, view.toggle());
                break;
            case AUDIO_STORAGE:
                HighlightPreferences.AudioStorage.set(this, view.toggle());
                break;
            case HAPTIC_FEEDBACK:
                PersonalizationPreferences.HapticFeedback.set(this, view.toggle());
                break;
            case LOW_STORAGE:
                PersonalizationPreferences.NotifyIfStorageLow
                        .saveNotifyIfLowStorage(this, view.toggle());
                break;
            case SESSION_NOTIFICATION:
                PersonalizationPreferences.NotifyWhenInSession.set(this, view.toggle());
                break;
            case SYNC_WIFI:
                SyncPreferences.WifiOnly.set(this, view.toggle());
                break;
            default:
                break;
        }
    }
}
