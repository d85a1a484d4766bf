/*
 * Crash-reporting listener that tells the HockeyApp crash manager to upload crash reports
 * automatically.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import net.hockeyapp.android.CrashManagerListener;

public class CogiCrashManagerListener extends CrashManagerListener {

    @Override
    public boolean shouldAutoUploadCrashes() {
        return true;
    }

}
