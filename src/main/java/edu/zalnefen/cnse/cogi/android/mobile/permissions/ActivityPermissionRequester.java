/*
 * Sends permission requests through ActivityCompat for the wrapped activity, so the results arrive
 * in that activity's onRequestPermissionsResult.
 */
package edu.zalnefen.cnse.cogi.android.mobile.permissions;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class ActivityPermissionRequester extends PermissionRequester{

    Activity act;

    public ActivityPermissionRequester(Activity act) {
        this.act = act;
    }

    @Override
    public void requestPermissions(String[] pers, int requestCode) {
        ActivityCompat.requestPermissions(act, pers, requestCode);
    }
}
