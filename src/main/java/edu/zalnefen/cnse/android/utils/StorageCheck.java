package edu.zalnefen.cnse.android.utils;

import android.os.Build;
import android.os.StatFs;

/**
 * <p> Utility class to check data storage availability.</p>
 *
 */
public class StorageCheck {

    // Determines how much free space is considered as critically low
    private static final long LOW_STORAGE_CRITICAL_THRESHOLD = 100000000L;

    // Determine how little free space is considered as just low
    private static final long LOW_STORAGE_THRESHOLD = 300000000L;

    // Determines how much free space is considered as the bare minimum to download an asset
    private static final long DOWNLOAD_FREE_SPACE_REMAINING = 30000L;

    /**
     * Determine how much is left for a given path on a device.
     *
     * @param path Path to a given location.
     *
     * @return The number of bytes available at the path (-1 if path is null).
     *
     * @throws Exception any error finding location constituent stats.
     */
    private static long storageSpaceRemaining(final String path) throws Exception {
        long result;

        // A null path gives -1, which counts as both low and critically low, and never as enough
        // space for a non-negative asset size.
        if (path != null) {
            // Determine the number of blocks which are available w/ given stats
            final StatFs spaceStats = new StatFs(path);
            // Before API 18 only int getters exist. Each value is widened before multiplying; 4096
            // × 1,000,000 = 4,096,000,000 would overflow int.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Use int compatibility methods for free space
                result = ((long) spaceStats.getBlockSize()) *
                    ((long) spaceStats.getAvailableBlocks());
            } else {
                result = spaceStats.getBlockSizeLong() * spaceStats.getAvailableBlocksLong();
            }
        } else {
            // Return no space left
            result = -1;
        }

        return result;
    }

    /**
     * Check if a given path (on a device) is critically low in terms of storage.
     *
     * @param path Path to a given location.
     *
     * @return True if the path is critically low in terms of storage; false if the path is not or
     * if an exception was thrown.
     */
    public static boolean isStorageCriticallyLow(final String path) {
        boolean result;

        try {
            // 100000000 bytes is 100 MB. A failure reports "not critically low."
            result = storageSpaceRemaining(path) <= LOW_STORAGE_CRITICAL_THRESHOLD;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Check if a given path (on a device) has enough space for an incoming asset.
     *
     * @param path Path to a given location.
     * @param assetSizeInBytes Size of an asset download candidate.
     *
     * @return True if the path has enough storage space or an exception was thrown, false otherwise.
     */
    public static boolean enoughStorageAvailable(final String path, final long assetSizeInBytes) {
        boolean result;

        try {
            // A 5,000,000-byte asset needs 5,030,000 bytes free. A failure reports enough space,
            // so a stat error never blocks a download.
            result = storageSpaceRemaining(path) >=
                    assetSizeInBytes + DOWNLOAD_FREE_SPACE_REMAINING;
        } catch (Exception e) {
            // Assume there's enough storage.
            result = true;
        }

        return result;
    }

    /**
     * Check if a given path (on a device) is low in terms of storage.
     *
     * @param path Path to a given location (which contains application assets).
     *
     * @return True if the path is low in terms of storage; false if the path is not or
     * if an exception was thrown.
     */
    public static boolean isStorageLow(final String path) {
        boolean result;

        try {
            // 300000000 bytes is 300 MB. Anything critically low is also low. A failure reports
            // "not low."
            result = storageSpaceRemaining(path) <= LOW_STORAGE_THRESHOLD;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
}
