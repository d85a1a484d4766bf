/*
 * Checked exception with no state of its own; callers distinguish it only by type.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

public class ForbiddenException extends Exception {

    private static final long serialVersionUID = 1L;

}
