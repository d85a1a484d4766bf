package edu.zalnefen.cnse.cogi.android.mobile.analytics;

/**
 * Conversion ID and label used when Analytics reports a new registration to AdWords.
 */
public interface AdWordsAnalytics {

    /**
     *  Google AdWords conversion tracking
     */
    String CONVERSION_ID = "YOUR_ADWORDS_CONVERSION_ID";

    /**
     * Conversion label for new user registration
     */
    String CONVERSION_LABEL_REGISTER = "YOUR_ADWORDS_CONVERSION_LABEL";
}
