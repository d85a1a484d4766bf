/*
 * Base activity that sets its orientation from a boolean resource, forwards result routing to an
 * ActivityStarter.Impl, and reports each resume and pause to CogiApplication, which tracks
 * visibility and broadcasts audio buffer requests. Subclasses tune this by overriding
 * isPortraitOnly, shouldBufferOnResume and bufferingRequiredOnPause.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cogi.mobile.R;

public abstract class CogiActivity extends AppCompatActivity implements ActivityStarter {

    private final ActivityStarter.Impl starter = new ActivityStarter.Impl(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate runs.
        if (isPortraitOnly()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        super.onCreate(savedInstanceState);

    }

    @Override
    public void startActivityForResult(Intent i, int requestCode, ActivityStarterHandler handler) {
        starter.startActivityForResult(i, requestCode, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first, then the request code is matched to any handler registered through the
        // handler form of startActivityForResult.
        starter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CogiApplication.onActivityResume(this, shouldBufferOnResume());
    }

    @Override
    protected void onPause() {
        super.onPause();
        CogiApplication.onActivityPause(this, bufferingRequiredOnPause());
    }

    protected boolean isPortraitOnly() {
        return getResources().getBoolean(R.bool.portrait_only);
    }

    protected boolean bufferingRequiredOnPause() {
        return false;
    }

    /**
     * With these defaults, resume sends a buffer broadcast and pause sends one with required set
     * to false.
     */
    protected boolean shouldBufferOnResume() {
        return true;
    }

}
