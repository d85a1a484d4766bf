/*
 * Builds a new Preferences handle on each call from the fixed name "com.cogi.mobile.prefs" and the
 * package name with ".prefs" appended.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data.preferences;

import android.content.Context;

import edu.zalnefen.ssg.android.utils.prefs.Preferences;

public class CogiPreferences {

    public static Preferences getPreferences(final Context context) {
        String name = "com.cogi.mobile.prefs";
        String modeOverridePackage = context.getPackageName() + ".prefs";
        return new Preferences(context, name, modeOverridePackage);
    }
}
