/*
 * Sends permission requests through the wrapped fragment, so the results arrive in the fragment's
 * own onRequestPermissionsResult rather than its activity's.
 */
package edu.zalnefen.cnse.cogi.android.mobile.permissions;

import androidx.fragment.app.Fragment;

public class FragmentPermissionRequester extends PermissionRequester {

    Fragment frag;

    public FragmentPermissionRequester(Fragment frag) {
        this.frag = frag;
    }

    @Override
    public void requestPermissions(String[] perms, int requestCode) {
        frag.requestPermissions(perms, requestCode);
    }
}
