/*
 * Shows a dialog with a seek bar for the highlight MP3 quality and stores the choice through
 * CogiPreferences. The bar runs opposite to the stored number: binding sets progress to 9 minus
 * the stored quality, and a confirmed close stores 9 minus the progress. The starting value is
 * either read from the persisted int, with 6 as the default, or taken from the given default and
 * written out.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.CogiPreferences;

public class Mp3QualityPreference extends DialogPreference {

    public static final String LOG_TAG = "Mp3QualityPreference";

    private int quality;
    /**
     * Assigned only in onBindDialogView, so onDialogClosed depends on the dialog view having been
     * bound first.
     */
    private SeekBar picker;

    public Mp3QualityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_dialog_mp3_quality);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onDialogClosed(" + positiveResult + ")");

        if (positiveResult) {
            // Turns the bar position back into a quality; e.g. progress 3 gives 9 - 3 = 6, and
            // progress 0 gives 9.
            quality = 9 - picker.getProgress();

            if (Log.isLoggable(LOG_TAG, Log.INFO)) Log.i(LOG_TAG, "Updating MP3 quality to " + quality);
            CogiPreferences.Highlight.Mp3Quality.set(getContext(), quality);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onSetInitialValue(" + restorePersistedValue + ", " + defaultValue + ")");

        if (restorePersistedValue) {
            quality = getPersistedInt(6);
        } else {
            // defaultValue must be an Integer here, since a null or another type fails on this
            // cast or unboxing.
            quality = (Integer) defaultValue;
            CogiPreferences.Highlight.Mp3Quality.set(getContext(), quality);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        picker = (SeekBar) view.findViewById(R.id.picker);
        picker.setProgress(9 - CogiPreferences.Highlight.Mp3Quality.get(getContext()));
    }
}
