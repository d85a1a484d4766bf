package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

/**
 * Indicates that an account hasn't signed onto the network and needs to do so to get access to the Internet.
 */
public class NetworkSignOnException extends Exception {
    /**
     * Has no message or cause. Callers react only to its type.
     */
    private static final long serialVersionUID = 1L;
}
