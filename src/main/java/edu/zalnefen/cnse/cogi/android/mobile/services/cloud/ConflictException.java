package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

/**
 * Thrown when a conflict is encountered between data in the cloud and local data.
 */
public class ConflictException extends Exception {

    /**
     * Change only if the serialized form of this exception changes.
     */
    private static final long serialVersionUID = 1L;
}
