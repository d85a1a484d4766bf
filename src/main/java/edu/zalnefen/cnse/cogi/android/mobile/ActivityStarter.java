/*
 * Lets a caller start an activity for result and get the result back through its own handler
 * instead of through the activity's onActivityResult. Impl keeps a map from request code to
 * handler, and the owning activity must forward its onActivityResult calls into Impl for any
 * handler to fire.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.app.Activity;
import android.content.Intent;

import edu.zalnefen.cnse.android.util.Log;

import java.util.Hashtable;
import java.util.Map;

public interface ActivityStarter {

    static final String LOG_TAG = "ActivityStarter";

    void startActivityForResult(Intent i, int requestCode, ActivityStarterHandler handler);

    public interface ActivityStarterHandler {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static class Impl implements ActivityStarter {

        private final Activity activity;

        /**
         * One handler per request code: starting again with a code that is still pending replaces
         * the earlier handler.
         */
        private final Map<Integer, ActivityStarterHandler> requests = new Hashtable<Integer, ActivityStarterHandler>();

        public Impl(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void startActivityForResult(Intent i, int requestCode,
                ActivityStarterHandler handler) {
            requests.put(requestCode, handler);
            activity.startActivityForResult(i, requestCode);

        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Removing makes each handler one-shot; a code with no pending handler only logs a
            // warning.
            ActivityStarterHandler handler = requests.remove(requestCode);
            if (handler != null) {
                handler.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.w(LOG_TAG, "No handler for requestCode " + requestCode);
            }

        }

    }

}
