/*
 * Checked exception with no fields, thrown to report that something was not found.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

public class NotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
}
