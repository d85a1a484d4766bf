/*
 * Checked exception with no state; AcquisitionSourcePusher catches it and only logs a warning,
 * keeping its sources.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

public class InternalServerErrorException extends Exception {

    private static final long serialVersionUID = 1L;
}
