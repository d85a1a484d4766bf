package edu.zalnefen.cnse.android.util;

import java.io.IOException;

/**
 * Thrown when an attempt is made to get external storage, but it is not available.
 * 
 */
public class ExternalStorageNotAvailableException extends IOException {

    /**
     * Extends IOException, so every IOException handler also catches it.
     */
    private static final long serialVersionUID = 1L;

}
