/*
 * Checked exception with no message, cause or extra fields.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy;

public class UserPaymentFailedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public UserPaymentFailedException(){
		super();
	}
}
