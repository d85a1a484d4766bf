/*
 * Builds an advanced audio settings screen from four rows inflated through PreferencesActivity,
 * each tagged with the ordinal of a Pref entry, and routes clicks back by that code. Two rows are
 * checkboxes. Their state is reloaded from HighlightPreferences on every resume and written back
 * when tapped. The other two rows open dialogs: a single-choice list for the recording source and
 * a seek bar for MP3 quality, which save on selection or on OK. The checkbox fields are assigned
 * in onCreate and used in onResume, so onCreate must have run first.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.prefs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.preferences.HighlightPreferences;

/**
 * Advanced audio settings reached from the settings screen: the recording source, live MP3
 * encoding, keeping the WAV files and the MP3 quality.
 */
public class AdvancedAudioPrefsActivity extends PreferencesActivity {

    /** Ordinals serve as row codes. */
    private enum Pref {
        /**
         * Codes are taken from ordinal() each time the rows are built and mapped back with
         * values()[code], so the constants can be reordered freely. A code outside 0..3 would
         * throw ArrayIndexOutOfBoundsException.
         */
        AUDIO_SOURCE,
        ENCODE_LIVE,
        KEEP_WAV,
        MP3_QUALITY,
    }

    /**
     * Kept so onResume can refresh their checked state; the two dialog rows need no handle.
     */
    private CheckboxPrefView encodeLive, keepWav;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.advanced_settings);
        }

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup parentView = getParentView();

        // Rows appear in the order they are inflated, which here matches the enum order.
        inflatePref(inflater, parentView, R.string.pref_audio_source_title,
                -1, Pref.AUDIO_SOURCE.ordinal());
        encodeLive = inflateCheckboxPref(inflater, parentView, R.string.pref_encode_live_title,
                -1, Pref.ENCODE_LIVE.ordinal());
        keepWav = inflateCheckboxPref(inflater, parentView, R.string.pref_keep_wav_title,
                -1, Pref.KEEP_WAV.ordinal());
        inflatePref(inflater, parentView, R.string.pref_mp3_quality_title,
                -1, Pref.MP3_QUALITY.ordinal());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so the boxes match the stored values even if they changed while
        // this screen was in the background.
        encodeLive.set(HighlightPreferences.EncodeAudioLive.shouldEncodeLive(this));
        keepWav.set(HighlightPreferences.KeepWavFiles.shouldKeepWavFiles(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    void onClickPref(final int code) {
        // Only the dialog rows arrive here; checkbox rows are dispatched to onClickCheckboxPref,
        // hence the empty default.
        switch (Pref.values()[code]) {
            case AUDIO_SOURCE:
                // Entries and values are parallel arrays; the values are MediaRecorder.AudioSource
                // constants.
                final int[] values = getResources().getIntArray(R.array.pref_audio_source_values);
                // Finds the position of the stored source among the values, and the first entry is
                // preselected if none matches. Example: values {10, 20, 30} with 20 stored
                // preselects index 1.
                int checked = 0;
                for (int i = 0; i < values.length; i++) {
                    if (values[i] == HighlightPreferences.AudioSource.get(this)) {
                        checked = i;
                    }
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.pref_audio_source_title)
                        .setSingleChoiceItems(R.array.pref_audio_source_entries, checked, (dialog, which) -> {
                            // which is the tapped entry's index and selects the parallel value.
                            // The dialog closes on the tap itself and has no OK button.
                            HighlightPreferences.AudioSource.set(this, values[which]);
                            dialog.dismiss();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case MP3_QUALITY:
                View view = getLayoutInflater().inflate(R.layout.preference_dialog_mp3_quality, null);
                final SeekBar picker = view.findViewById(R.id.picker);
                // The bar runs opposite to the stored value (0 is the best quality), as in
                // Mp3QualityPreference.
                picker.setMax(9);
                // Example: a stored 2 shows progress 7, and leaving the bar at 7 saves 9 - 7 = 2
                // again.
                picker.setProgress(9 - HighlightPreferences.Mp3Quality.get(this));
                // The quality is saved only on OK; cancel leaves the preference unchanged.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.pref_mp3_quality_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, (dialog, which) ->
                                HighlightPreferences.Mp3Quality.set(this, 9 - picker.getProgress()))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            default:
        }
    }

    @Override
    void onClickCheckboxPref(CheckboxPrefView view) {
        // toggle flips the box first and returns the new state, which is what gets stored, so the
        // checkbox and the preference change together.
        switch (Pref.values()[view.getPref()]) {
            case ENCODE_LIVE:
                HighlightPreferences.EncodeAudioLive.setShouldEncodeLive(this, view.toggle());
                break;
            case KEEP_WAV:
                HighlightPreferences.KeepWavFiles.set(this, view.toggle());
                break;
            default:
        }
    }
}
