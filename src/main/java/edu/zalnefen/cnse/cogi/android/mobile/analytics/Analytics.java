package edu.zalnefen.cnse.cogi.android.mobile.analytics;

import android.content.Context;

import com.facebook.appevents.AppEventsConstants;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Call;
import edu.zalnefen.cnse.cogi.android.mobile.data.Subscription;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;

/**
 * Wrapper for Facebook, AdWords and Firebase analytics
 *
 * Can send to multiple analytics services at once with a single analytics call.
 */
public class Analytics {
    /* Log prefix */
    private static final String LOG_TAG = "Analytics";


    /**
     * When a new user registers without a credit card
     */
    public static void onRegisterNewUserWithoutCreditCard(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onRegisterNewUserWithoutCreditCard");
        }

        FacebookAnalytics.getInstance(context).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);

        // Only registration without a credit card is reported to AdWords. The value is "0" and the
        // final false marks the conversion as not repeatable.
        AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(),
                AdWordsAnalytics.CONVERSION_ID, AdWordsAnalytics.CONVERSION_LABEL_REGISTER,
                "0", false);
    }


    /**
     * When a new user registers with a credit card
     */
    public static void onRegisterNewUserWithCreditCard(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onRegisterNewUserWithCreditCard");
        }

        // Registration with a card goes to Facebook only, as the payment-info event.
        FacebookAnalytics.getInstance(context).logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO);
    }

    /**
     * When a user has completed 10 sessions
     */
    public static void onUserStopped10thSession(Context context) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onUserStopped10thSession");
        }

        FacebookAnalytics.getInstance(context).logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL);
    }

    /**
     * Call this when the user has ended a phone call and the amount of the call is known.
     *
     * @param currentCall
     *            The call
     * @param user
     *            The user
     */
    public static void onEndPhoneCall(Context context, Call currentCall, User user) {
        /* Get rate */
        Subscription sub = user.getPrimarySubscription(context);
        // Double.NaN stands for "no rate" so that a missing subscription and a NaN base rate both
        // take the same fallback below.
        double rate;
        if (sub != null) {
            rate = sub.getOffer().getBaseCallRate();
        } else {
            rate = Double.NaN;
        }
        if (Double.isNaN(rate)) {
            // The fallback is 0.05 per minute. The amount below divides seconds by 60, so the rate
            // is per minute.
            rate = 5.00 / 100;
        }

        /* Get duration */
        double duration = (currentCall.getDeviceEndTime() - currentCall.getDeviceTime()) / 1000.0;

        /* Get amount */
        double amount = duration * rate / 60.00;

        String label;
        // The first match wins, so a joined unmanaged call is labelled JOIN even if it is also on
        // the local device. A null or empty to-number falls through to MEETING.
        if (currentCall.isJoinedUnmanagedCall(context)) {
            label = "JOIN";
        } else if (currentCall.isOnLocalDevice(context)) {
            label = "PLACE_CALL";
        } else if (currentCall.getToNumber() != null && !"".equals(currentCall.getToNumber())) {
            label = "REMOTE";
        } else {
            label = "MEETING";
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onEndPhoneCall, type: " + label + ", $" + amount);
        }

        // This sends the duration from getDuration(), not the device times used for the amount, so
        // the two values can disagree.
        FacebookAnalytics.getInstance(context).logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART);

        /* End call with duration in seconds and call type as label */
        FirebaseAnalyticsWrapper.sendTrackerWithAmountAndLabel(context, FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.END_CALL_DURATION, currentCall.getDuration() / 1000, label);
        /* End call with amount in cents and call type as label */
        FirebaseAnalyticsWrapper.sendTrackerWithAmountAndLabel(context, FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.END_CALL, Math.round(amount * 100.0), label);
    }

    /**
     * Call this when the user has ordered a transcript
     *
     * @param totalCostOfTranscript
     *            The cost of the transcript
     */
    public static void onOrderTranscript(Context context, double totalCostOfTranscript) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onOrderTranscript, $" + totalCostOfTranscript);
        }

        FacebookAnalytics.getInstance(context).logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT);

        FirebaseAnalyticsWrapper.sendTrackerWithAmount(context, FirebaseAnalyticsWrapper.AnalyticsCategory.APP, FirebaseAnalyticsWrapper.AnalyticsAction.ORDER_TRANSCRIPT, Math.round(totalCostOfTranscript * 100.0));

    }
}
