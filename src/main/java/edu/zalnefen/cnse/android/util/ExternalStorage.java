package edu.zalnefen.cnse.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility functions for accessing external storage (typically the SD card).
 * 
 */
public final class ExternalStorage {

    /**
     * State of external storage: whether it is available and whether it is writable.
     * 
     */
    public static class State {

        /**
         * Both flags stay false unless getCurrentStorageState finds the storage mounted.
         */
        private boolean isAvailable = false;
        private boolean isWritable = false;

        public boolean isAvailable() {
            return isAvailable;
        }

        public boolean isWritable() {
            return isWritable;
        }
    }

    /**
     * Get a handle to a file relative to the root of external storage. The file itself is not
     * created.
     * 
     * This is the same as calling getFile(file, appendSSGFolderName, null).
     * 
     * @param file Relative path to file from the root of external storage. For example "foo.txt" or
     *            "folder/foo.txt".
     * @param appendSSGFolderName Should External Storage be in a writable state to proceed?
     * @return File handle
     * @throws ExternalStorageNotAvailableException
     */
    public static File getFile(String file, Boolean appendSSGFolderName) throws IOException {
        // The flag is passed on as requiresWrite. A null Boolean throws on unboxing.
        return getFile(file, appendSSGFolderName, null);
    }

    /**
     * Get a handle to an external file. The file itself is not created; check to see if the file
     * exists.
     * 
     * @param file Relative path to file from the root of external storage. For example "foo.txt" or
     *            "folder/foo.txt".
     * @param requiresWrite Should External Storage be in a writable state to proceed?
     * @param folderPath Type of the public external storage folder to use, or null for the root of
     *            external storage.
     * @return File handle
     * @throws IOException
     */
    public static File getFile(String file, boolean requiresWrite, String folderPath) throws IOException {
        State state = getCurrentStorageState();
        if (!state.isAvailable()) {
            // Missing storage throws the dedicated subclass, so callers can tell it apart from the
            // read-only IOException below.
            throw new ExternalStorageNotAvailableException();
        } else if (!state.isWritable() && requiresWrite) {
            throw new IOException("External storage is currently Read-Only.");
        }
        if (folderPath != null) {
            // folderPath is a public directory type such as Environment.DIRECTORY_PICTURES, not a
            // literal path.
            return new File(Environment.getExternalStoragePublicDirectory(folderPath), file);
        }
        return new File(Environment.getExternalStorageDirectory(), file);
    }

    /**
     * Force the MediaScanner to check external storage for the requested file.
     * 
     * @param context Current context.
     * @param file File to scan.
     */
    public static void scanFile(Context context, File file) {
        // The scan result is not used, because the completion listener does nothing.
        MediaScannerConnection.scanFile(context, new String[] {
            file.toString()
        }, null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }

    /**
     * Copies a RAW resource onto the specified location in external storage. Will not overwrite the
     * file if it already exists (the assumption being that the file is already as we expect it to
     * be).
     * 
     * @param resources A resources instance.
     * @param resId Id of the resource to copy. Of the format "R.raw.name_of_resource."
     * @param directory Directory on external storage. Rooted from external storage.
     * @param filename Name of the file to write to.
     * @throws IOException
     */
    public static void copyResourceToFile(Resources resources, int resId, String directory, String filename)
            throws IOException {
        State state = getCurrentStorageState();
        if (!state.isAvailable()) {
            throw new IOException("External storage is currently unavailable.");
        } else if (!state.isWritable()) {
            throw new IOException("External storage is currently Read-Only.");
        }

        // directory is taken relative to the root of external storage.
        String fullDir = Environment.getExternalStorageDirectory().toString() + "/" + directory;

        File dir = new File(fullDir);
        if (!dir.exists()) {
            // mkdir creates only the last level, so the parent of directory must already exist.
            dir.mkdir();
        }

        File file = new File(fullDir + File.separator + filename);
        // An existing file is never overwritten, even if its content differs from the resource.
        if (!file.exists()) {
            InputStream in = resources.openRawResource(resId);
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Gets the current state of external storage.
     * 
     * @return The availability and writability of external storage.
     */
    public static State getCurrentStorageState() {
        State result = new State();
        String state = Environment.getExternalStorageState();
        // Any other state, such as removed or unmounted, leaves both flags false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result.isAvailable = true;
            result.isWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            result.isAvailable = true;
            result.isWritable = false;
        }
        return result;
    }
}
