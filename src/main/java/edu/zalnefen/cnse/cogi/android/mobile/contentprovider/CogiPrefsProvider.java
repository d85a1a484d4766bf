/*
 * Supplies PreferencesProvider with this app's authority, com.cogi.mobile.prefs.
 */
package edu.zalnefen.cnse.cogi.android.mobile.contentprovider;

import edu.zalnefen.ssg.android.utils.prefs.PreferencesProvider;

public class CogiPrefsProvider extends PreferencesProvider {

  public static final String AUTHORITY = "com.cogi.mobile.prefs";

  @Override
  public String getAuthority() {
    return AUTHORITY;
  }

}
