package edu.zalnefen.cnse.cogi.android.mobile.services.cloud;

/**
 * Indicates that the user needs to upgrade their account, most likely in order to increase their storage quota
 */
public class PaymentRequiredException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * MediaPusher posts an out-of-storage notification and increases sync throttling on catching
	 * this.
	 */
	public PaymentRequiredException(final String detailMessage, final Throwable cause) {
		super(detailMessage, cause);
	}

	public PaymentRequiredException() {
	}

	public PaymentRequiredException(String detailMessage) {
		super(detailMessage);
	}
}
