/*
 * Checked exception carrying the session token that was refused, which handlers read back through
 * getFailedUserSessionToken.
 */
package edu.zalnefen.cnse.cogi.android.mobile.services.cloud.legacy;

public class UserNotAuthorizedException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String sessionToken;
	
	public UserNotAuthorizedException(String sessionToken) {
		this.sessionToken = sessionToken;
	}
	
	public String getFailedUserSessionToken() {
		return sessionToken;
	}
}
