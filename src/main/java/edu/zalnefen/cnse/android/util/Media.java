package edu.zalnefen.cnse.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility functions for media access.
 * 
 */
public class Media {

    public static final String LOG_TAG = "MediaUtils";
    /**
     * Must match the authority of the FileProvider declared in the manifest, or getUriForFile
     * fails.
     */
    public static final String AUTHORITY = "edu.zalnefen.cnse.android.util";

    /**
     * Possible media types.
     * 
     */
    public enum Type {
        IMAGE, VIDEO
    }

    /**
     * Gets a suitable file for writing media. This will create the folder if it does not already
     * exist.
     * 
     * @param type Type of media file requested.
     * @param albumFolder Folder to put the file in (inside Environment.DIRECTORY_PICTURES).
     * @param name Name of the media file.
     * @return the uri to the Media File.
     * @see #getMediaUri(Type, String, String)
     */
    public static Uri getOutputMediaFile(Type type, String albumFolder, String name) {
        return getMediaUri(type, albumFolder, name);
    }

    public static Uri getMediaUri(Type type, String albumFolder, String name) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Environment storage available: " + Environment.getExternalStorageState());
        }

        // The album folder is created under the public Pictures directory if it is missing. If
        // that fails, getMediaFile returns null and so does this method.
        File mediaStorageFolder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumFolder);

        File mediaFile = getMediaFile(type, mediaStorageFolder, name);
        if (mediaFile != null) {
            return Uri.fromFile(mediaFile);
        } else {
            return null;
        }
    }

    /**
     * Gets a suitable file for writing media. This will create the folder if it does not already
     * exist.
     * 
     * @param type Type of media file requested.
     * @param albumFolder Folder to put the file in (inside Environment.DIRECTORY_PICTURES).
     * @param name Name of the media file.
     * @return the content uri to the Media File, or null if the folder could not be created.
     */
    public static Uri getMediaContentUri(Context context, Type type, String albumFolder, String name) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Environment storage available: " + Environment.getExternalStorageState());
        }

        File mediaStorageFolder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumFolder);

        File mediaFile = getMediaFile(type, mediaStorageFolder, name);
        if (mediaFile != null) {
            // The file must lie under a path configured for that provider, or getUriForFile throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(context, AUTHORITY, mediaFile);
        } else {
            return null;
        }
    }

    /** Returns true if directory is already created or is successfully created. */
    private static boolean createDirIfNotExist(File mediaStorageDir) {
        boolean created = false;
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // mkdirs also creates missing parents. It returns false when the folder could not be
            // created.
            created = mediaStorageDir.mkdirs();
        } else {
            created = true;
        }
        return created;
    }

    private static File getMediaFile(Type type, File mediaStorageDir, String name) {
        File mediaFile = null;
        if (createDirIfNotExist(mediaStorageDir)) {
            // IMAGE and VIDEO give the same path. name is used as given, with its extension.
            switch (type) {
                case IMAGE:
                    // Create a media file name
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator + name);
                    break;
                case VIDEO:
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator + name);
                    break;
                default:
                    mediaFile = null;
                    break;
            }
        }
        return mediaFile;
    }

    private static void closeQuietly(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Couldn't close stream", e);
        }
    }

    /** Gets the image as a bitmap. If there was a problem, this will be null. */
    public static Bitmap getFullSizedBitmap(Context context, Uri path) {
        Bitmap bitmap = null;

        String filePath = null;
        String scheme = path.getScheme();
        // Only file and content URIs are accepted. filePath serves only as a non-null flag,
        // because the stream is opened from the URI itself.
        if ("file".equals(scheme) || "content".equals(scheme)) {
            filePath = path.getSchemeSpecificPart();
        }

        if (filePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                InputStream is = context.getContentResolver().openInputStream(path);
                options.inJustDecodeBounds = false;
                // decodeStream returns null when the data is not a decodable image.
                bitmap = BitmapFactory.decodeStream(is, null, options);
                closeQuietly(is);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "File not found", e);
                bitmap = null;
            }
        } else {
            Log.w(LOG_TAG, "Couldn't decode path from " + path.toString() + " in Media.getScaledBitmap");
        }

        return bitmap;
    }

    /**
     * Gets the MIME type for a given Uri.
     */
    public static String getUriMIMEType(Context context, Uri uri) {
        String mimeType = null;
        // A content URI asks its provider. Any other scheme is guessed from the extension in the
        // URI string, which gives null when the extension is unknown or missing.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver contentResolver = context.getContentResolver();
            mimeType = contentResolver.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Read the uri of an image and fit it to the request bounds (scaled while maintaining aspect
     * ratio). If the image is smaller than both requested dimensions, it will not be scaled up.
     * 
     * If any error occurs or if there is an problem with the uri, this will return null.
     * 
     * @see Bitmap#createScaledBitmap(Bitmap, int, int, boolean) to create a bitmap from the result.
     */
    public static Bitmap getScaledBitmap(Context context, Uri path, int requestedWidth, int requestedHeight) {
        Bitmap bitmap = null;

        String filePath = null;
        String scheme = path.getScheme();
        if ("file".equals(scheme) || "content".equals(scheme)) {
            filePath = path.getSchemeSpecificPart();
        }

        if (filePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                InputStream is = context.getContentResolver().openInputStream(path);
                // The first pass fills only outWidth and outHeight and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                closeQuietly(is);
                // If the bounds pass yields a zero size, a full decode runs just to fill the
                // dimensions, and its bitmap is discarded.
                if (options.outHeight == 0 || options.outWidth == 0) {
                    is = context.getContentResolver().openInputStream(path);
                    options.inJustDecodeBounds = false;
                    BitmapFactory.decodeStream(is, null, options);
                    closeQuietly(is);
                }

                int h = options.outHeight;
                int w = options.outWidth;

                options.inSampleSize = 1;
                is = context.getContentResolver().openInputStream(path);
                // Images within both bounds decode at full size and are never scaled up.
                if (h > requestedHeight || w > requestedWidth) {
                    // The ratios are rounded and the larger wins. For example, 4000x3000 into
                    // 1000x1000 gives 3 and 4, so sample 4 and about 1000x750. Rounding to nearest
                    // can leave a side over the bound: a width of 1400 for 1000 rounds to 1.
                    int heightRatio = Math.round((float) h / (float) requestedHeight);
                    int widthRatio = Math.round((float) w / (float) requestedWidth);
                    // The decoder rounds inSampleSize down to a power of two, so a value of 3 acts
                    // as 2.
                    options.inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
                }

                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(is, null, options);
                closeQuietly(is);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "File not found", e);
                bitmap = null;
            }
        } else {
            Log.w(LOG_TAG, "Couldn't decode path from " + path.toString() + " in Media.getScaledBitmap");
        }

        return bitmap;
    }

    /**
     * Read the uri of an image and scale it down so that it still fills the requested bounds. The
     * ratios are rounded down and the smaller one is used, so one dimension may exceed the bounds
     * (the image can then be scaled down to fill the bounding box).
     * 
     * @see Bitmap#createScaledBitmap(Bitmap, int, int, boolean) to create a bitmap from the result.
     */
    public static Bitmap getScaledBitmapToFill(Context context, Uri path, int requestedWidth, int requestedHeight) {
        Bitmap bitmap = null;

        String filePath = null;
        String scheme = path.getScheme();
        if ("file".equals(scheme) || "content".equals(scheme)) {
            filePath = path.getSchemeSpecificPart();
        }

        if (filePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                InputStream is = context.getContentResolver().openInputStream(path);
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                closeQuietly(is);
                if (options.outHeight == 0 || options.outWidth == 0) {
                    is = context.getContentResolver().openInputStream(path);
                    options.inJustDecodeBounds = false;
                    BitmapFactory.decodeStream(is, null, options);
                    closeQuietly(is);
                }

                int h = options.outHeight;
                int w = options.outWidth;

                options.inSampleSize = 1;
                if (h > requestedHeight || w > requestedWidth) {
                    // The ratios are floored and the smaller wins, so both sides stay at or above
                    // the request. For example, 4000x3000 into 1000x1000 gives 3 and 4, so 3,
                    // which the decoder applies as 2 and yields 2000x1500.
                    int heightRatio = (int) Math.floor((double) h / (double) requestedHeight);
                    int widthRatio = (int) Math.floor((double) w / (double) requestedWidth);
                    // A side already below its request floors to ratio 0. The decoder treats any
                    // sample size under 1 as 1.
                    options.inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
                }

                // The previous stream was consumed while reading the bounds.
                is = context.getContentResolver().openInputStream(path);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(is, null, options);
                closeQuietly(is);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "File not found", e);
                bitmap = null;
            }
        } else {
            Log.w(LOG_TAG, "Couldn't decode path from " + path.toString() + " in Media.getScaledBitmapToFill");
        }

        return bitmap;
    }

}
