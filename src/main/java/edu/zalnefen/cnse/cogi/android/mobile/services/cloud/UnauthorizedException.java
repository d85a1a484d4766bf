package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

/**
 * Exception thrown to indicate that connecting through HTTP failed because
 * an authentication token was invalid, missing, or the user lacked appropriate
 * permission to make the call.
 */
public class UnauthorizedException extends Exception {
    /**
     * Fixed so that serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 1L;
}
