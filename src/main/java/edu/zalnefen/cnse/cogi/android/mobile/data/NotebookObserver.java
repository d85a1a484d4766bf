/*
 * Watches one notebook's content URI and forwards each change notification to a Listener, along
 * with the id of the notebook being watched. start registers the observer and stop unregisters it;
 * both are guarded by isStarted, so repeated calls do nothing. setNotebookId re-registers under
 * the new id when the observer is running. The three methods are synchronized on the observer, so
 * switching the id does not interleave with a start or stop.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.contentprovider.CogiContract;

public class NotebookObserver extends ContentObserver {

    public static final String LOG_TAG = "NotebookObserver";

    /**
     * Starts at 0, the int default, which start accepts because it rejects only values below 0.
     */
    private int notebookId;
    private final Listener listener;
    private boolean isStarted = false;

    public interface Listener {
        void onNotebookChange(int notebookId);
    }

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public NotebookObserver(Handler handler, Listener listener) {
        super(handler);
        this.listener = listener;
    }

    public synchronized void setNotebookId(int notebookId, Context context) {
        // stop() clears isStarted, so remember whether to restart
        boolean wasStarted = this.isStarted;
        if (wasStarted)
            stop(context);

        this.notebookId = notebookId;

        if (wasStarted)
            start(context);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Reports the id current at notification time, so after setNotebookId the listener sees
        // the new id.
        this.listener.onNotebookChange(notebookId);
    }

    public synchronized void start(Context context) {
        // Negative ids are never registered, so setNotebookId(-1, ...) on a running observer
        // leaves it stopped.
        if (!this.isStarted && this.notebookId > -1) {
            this.isStarted = true;
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "Registering content observer for Notebook " + notebookId);
            // Passing false registers for this exact notebook URI only, not for URIs below it.
            context.getContentResolver().registerContentObserver(ContentUris.withAppendedId(CogiContract.Notebook.URI, this.notebookId), false, this);
        }
    }

    public synchronized void stop(Context context) {
        if (this.isStarted) {
            this.isStarted = false;
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "Unregistering content observer for Notebook " + notebookId);
            context.getContentResolver().unregisterContentObserver(this);
        }
    }
}
