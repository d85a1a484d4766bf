/*
 * Callback that receives the Preferences object after observed preference data changes.
 */
package edu.zalnefen.ssg.android.utils.prefs;

public interface PreferenceChangeListener {
    public abstract void onPreferencesChanged(Preferences p);
}
