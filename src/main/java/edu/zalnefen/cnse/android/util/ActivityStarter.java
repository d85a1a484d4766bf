package edu.zalnefen.cnse.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * A simple interface for starting activities and listening for the results.
 * 
 */
public interface ActivityStarter {
    /**
     * A listener for results from starting an activity.
     * 
     * 
     */
    interface ResultReceiver {
        void onResult(int requestId, int resultCode, Intent data);
    }

    /**
     * Starts the activity, and its result is handed to receiver.onResult.
     */
    int startActivityForResult(Intent intent, ResultReceiver receiver);

    Context getContext();

    Handler getHandler();
}
