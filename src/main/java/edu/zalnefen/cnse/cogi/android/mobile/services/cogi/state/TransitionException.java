package edu.zalnefen.cnse.cogi.android.mobile.services.cogi.state;

/**
 * TransitionException is thrown whenever an invalid state transition occurs.
 *
 */
public class TransitionException extends Exception {

    /**
     * Exception is Serializable, so a fixed serial version is declared.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     */
    public TransitionException(String message) {
        super(message);
    }
}
