/*
 * Checked exception with a message and an optional cause. It is a separate type from
 * ConnectionException, so callers can handle the two kinds of failure on different paths.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

/**
 * The cloud rejected a request as malformed (HTTP 400), or the request could not be built. Sending
 * the same request again will not help.
 */
public class BadRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
