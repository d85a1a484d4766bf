/*
 * Checked exception with no fields, thrown to report that no network connection exists.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

public class NoNetworkException extends Exception {
    private static final long serialVersionUID = 1L;
}
