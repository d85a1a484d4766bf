/*
 * Writes content-provider query arguments to the log under one tag fixed at construction, through
 * the app's Log wrapper, so nothing appears when that wrapper has logging disabled.
 */
package edu.zalnefen.cnse.android.dbutil;

import android.net.Uri;

import edu.zalnefen.cnse.android.util.Log;

/**
 * Simple debugging output for content providers.
 * 
 */
public class Logger {

    private String LOG_TAG;

    public Logger(String logTag) {
        LOG_TAG = logTag;
    }

    public void printArgs(String[] args) {
        if (args != null) {
            StringBuilder builder = new StringBuilder();
            // Empty before the first item and ", " after it, so {"a", "b"} logs "a, b"; a null
            // array logs nothing.
            String delimiter = "";
            for (String arg : args) {
                builder.append(delimiter);
                builder.append(arg);
                delimiter = ", ";
            }
            Log.d(LOG_TAG, builder.toString());
        }
    }

    public void printQueryArgs(Uri uri, String[] qprojection, String qselection, String[] qselectionArgs,
            String qorder) {
        Log.i(LOG_TAG, "\nquery()");
        Log.d(LOG_TAG, "uri: " + uri);
        Log.d(LOG_TAG, "projection: " + qprojection);
        Log.d(LOG_TAG, "selection: " + qselection);
        printArgs(qselectionArgs);
        Log.d(LOG_TAG, "order: " + qorder + "\n");
    }
}
