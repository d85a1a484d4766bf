/*
 * Wraps a checkbox together with the integer code it was built with, so a click handler can tell
 * which preference the box belongs to and can flip or set its state.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.prefs;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A checkbox row built by PreferencesActivity.inflateCheckboxPref, with the code the row was
 * built with.
 */
class CheckboxPrefView {

    private final AppCompatCheckBox checkBox;
    private final int pref;

    CheckboxPrefView(AppCompatCheckBox checkBox, int pref) {
        this.checkBox = checkBox;
        this.pref = pref;
    }

    /**
     * Flips the checkbox and returns its new state.
     */
    boolean toggle() {
        // The state is read back after setting it, so the value returned is what the box now
        // shows.
        checkBox.setChecked(!checkBox.isChecked());
        return checkBox.isChecked();
    }

    void set(boolean checked) {
        checkBox.setChecked(checked);
    }

    int getPref() {
        return pref;
    }
}
