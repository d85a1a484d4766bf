/*
 * Holds the intent-extra keys and the fixed list of runtime permissions the app needs, and checks
 * through ContextCompat whether the app currently holds them.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsHelper {
    // Constants
    public static final int PERMISSIONS_ACTIVITY_REQUEST_CODE = 4414;
    public static final String CALLING_METHOD = "Calling_Method";
    public static final String ONCREATE = "OnCreate";
    public static final String ONRESUME = "OnResume";

    /**
     * PermissionsActivity requests these together in one prompt. haveAllPermissions requires every
     * entry, so adding a permission here makes that screen demand it too.
     */
    static final String[] DANGEROUS_PERMS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };


    /**
     * Stops at the first permission not granted and returns true only when all eight are granted.
     */
    public static boolean haveAllPermissions(Context context) {
        for( String permission : DANGEROUS_PERMS) {
            if(!hasPermission(permission, context)){
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
