/*
 * Checked exception that can be built from a message, a cause, or both. The cause-only form takes
 * its message from the cause's toString, as Exception does.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

/**
 * The cloud could not be reached or answered in a way the client does not understand (I/O
 * failure, unexpected response code, unreadable body). The operation may be retried later.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
