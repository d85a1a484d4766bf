package edu.zalnefen.cnse.cogi.android.mobile.permissions;

/**
 * A helper class to wrap activities and fragments. The API level 23 requestPermissions method is
 * implemented separately in Activity and Fragment, so this wraps those calls.
 */
public class PermissionRequester {

    /**
     * The base does nothing. A plain instance makes the retry dialog's OK button only close the
     * dialog.
     */
    public void requestPermissions(String[] perms, int requestCode) {

    }
}
