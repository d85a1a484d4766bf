package edu.zalnefen.cnse.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Class to aid in monitoring network changes.
 * This makes calls to a user-defined listener.
 */
public class NetworkMonitor extends BroadcastReceiver {

    public interface Listener {
        /** Called when a network state change occurs. */
        public void onConnectivityAction();
    }

    /** Used to register a broadcast receiver to monitor current network state. */
    private Context context;

    /** Listener that will be informed of changes in network status. */
    private Listener listener;

    public NetworkMonitor() { }

    /**
     * Starts up the monitoring of the network.
     * @param context Context that will be used to register for network broadcast receiver.
     * @param listener Instance to notify of network changes.
     */
    public synchronized void start(final Context context,
                                   final NetworkMonitor.Listener listener) {
        // A second start() while running is ignored, including the listener it passes.
        if (this.context == null) {
            // Save context for stop().
            this.context = context;

            // Save the listener used to notify of network changes.
            this.listener = listener;

            // The context is kept because unregistering must use the same context that registered.
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Stops any monitoring of network state changes.
     */
    public synchronized void stop() {
        if (context != null) {
            // Clearing the context lets start() register again later; the old listener stays until
            // the next start().
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Any other action that reaches this receiver is ignored.
        if ((intent != null) && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Reading the field once means the null check and the call use the same reference.
            final Listener listener = this.listener;
            if (listener != null) {
                listener.onConnectivityAction();
            }
        }
    }
}
