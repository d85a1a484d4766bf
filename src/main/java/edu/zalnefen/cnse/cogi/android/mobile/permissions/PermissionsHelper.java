/*
 * Holds the permission request codes, intent extra keys and default permission list used by the
 * permission screens, plus checks against the granted state and two dialog factories for denied
 * requests. haveAllDefaultPermissions drives PermissionsActivity's decision to ask. The retry
 * dialog asks again through a PermissionRequester. The no-asking dialog sends the user to the
 * app's system settings page, whose return arrives as SETTINGS_REQUEST.
 */
package edu.zalnefen.cnse.cogi.android.mobile.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.dialog.CogiAlertDialog;

public class PermissionsHelper {
    /**
     * The request codes are all distinct, so a result handler can tell which request or settings
     * visit a callback belongs to.
     */
    public final static int ALL_PERMISSIONS_REQUEST_CODE = 22522;
    public final static int SETTINGS_REQUEST = 22523;
    public final static int CAMERA_PERMISSION_REQUEST_CODE = 22524;
    public final static int BUTTON_PERMISSION_REQUEST_CODE = 22525;
    public final static int BUTTON_FRAGMENT_PERMISSION_REQUEST_CODE = 22526;
    public final static int DIALER_PERMISSION_REQUEST_CODE = 22527;
    public final static int PERMISSIONS_ACTIVITY_REQUEST_CODE = 4414;

    /**
     * Key of the intent extra that PermissionsActivity reads on start and returns unchanged in its
     * result.
     */
    public final static String CALLING_METHOD = "Calling_Method";
    public final static String ONCREATE = "OnCreate";
    public final static String ONRESUME = "OnResume";

    /**
     * Package-private; PermissionsActivity requests exactly this set, and
     * haveAllDefaultPermissions checks it in this order.
     */
    static final String[] DEFAULT_PERMS = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    public static boolean haveAllDefaultPermissions(Context cxt) {
        // Stops at the first missing permission. For example, with the first two granted and
        // CAMERA denied, it returns false after three checks and never looks at the contacts or
        // read-storage entries.
        for (String perm: DEFAULT_PERMS) {
            if (!hasPermission(perm, cxt)) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasPermission(String permission, Context cxt) {
        int res = ContextCompat.checkSelfPermission(cxt, permission);
        // Anything other than PERMISSION_GRANTED counts as missing.
        return res == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldAskForPermission() {
        // Runtime permission prompts exist from API 23; below that, permissions are granted at
        // install.
        return Build.VERSION.SDK_INT >= 23;
    }

    public static String getPhoneNumberPermission() {
        // On API 30 and later the narrower READ_PHONE_NUMBERS is returned; on API 29, for example,
        // READ_PHONE_STATE is returned.
        if(Build.VERSION.SDK_INT >= 30) {
            return Manifest.permission.READ_PHONE_NUMBERS;
        }

        return Manifest.permission.READ_PHONE_STATE;
    }

    public static CogiAlertDialog createdDeniedPermissionNoAsking(final Context cxt, final Activity act,
                                                                final String[] perms, final int requestCode,
                                                                final PermissionRequester pr) {

        CogiAlertDialog dialog = new CogiAlertDialog();
        dialog.setMessage(cxt.getString(R.string.permissions_setup_settings));
        // Not cancelable, so only the two buttons close the dialog.
        dialog.setCancelable(false);

        dialog.setPositiveButton(cxt.getString(R.string.permissions_setup_settings_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", act.getPackageName(), null));
                // startActivityForResult with SETTINGS_REQUEST sends the return from settings to
                // act's onActivityResult, where a handler such as PermissionsActivity's rechecks
                // the permissions.
                act.startActivityForResult(intent, SETTINGS_REQUEST);
            }
        });

        dialog.setNegativeButton(cxt.getString(R.string.button_back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public static CogiAlertDialog createDeniedPermissionRetry(Context cxt, final String[] perms, final int requestCode, final PermissionRequester pr) {

        CogiAlertDialog dialog = new CogiAlertDialog();
        dialog.setMessage(cxt.getString(R.string.permissions_setup_warning));
        dialog.setCancelable(true);

        dialog.setPositiveButton(cxt.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asks again through the wrapper, so the results go to whichever activity or
                // fragment it holds.
                pr.requestPermissions(perms, requestCode);
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(cxt.getString(R.string.button_back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
