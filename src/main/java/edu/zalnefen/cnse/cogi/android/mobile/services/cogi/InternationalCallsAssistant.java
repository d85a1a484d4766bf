package edu.zalnefen.cnse.cogi.android.mobile.services.cogi;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;

/**
 *  Helpers for bringing phone numbers into the 10-digit US format, dropping the "1" and "01"
 *  prefixes and adding the device's area code to 7-digit numbers.
 */

public class InternationalCallsAssistant {

    private static final String LOG_TAG = "IntrnlCallAssistnt";
    private static final String US_CODE_A = "1";
    private static final String US_CODE_B = "01";

    /**
     * After stripping non-digits, these count as US format: up to 10 digits, up to 11 starting
     * with "1", or up to 12 starting with "01". Example: "+1 (701) 555-0100" becomes 17015550100,
     * 11 digits starting with 1, so true.
     */
    public static boolean isNumberUsaFormat(String number) {
        if (number != null) {

            //Strip all non-digit characters
            String strippedNumber = number.replaceAll("\\D", "");

            //Strip the '-' char.
            strippedNumber = strippedNumber.replaceAll("-", "");

            //Become "+1234567" to "1234567"
            if (strippedNumber.startsWith("+")) {
                strippedNumber = strippedNumber.substring(1);
            }

            //Numbers of up to 10 digits
            if (strippedNumber.length() <= 10) {
                // This includes a string with no digits at all.
                return true;
            } else if (strippedNumber.startsWith("1") && strippedNumber.length() <= 11) {
                //Numbers with the "1" prefix
                return true;
            } else if (strippedNumber.startsWith("01") && strippedNumber.length() <= 12)  {
                //Numbers with the "01" prefix
                return true;
            } else {
                // Example: 13 digits, or 12 digits not starting with "01".
                return false;
            }
        }
        // Null input is never US format.
        return false;
    }

    /**
     * @param number Phone number to format.
     * @param context Needed to get the current area code.
     * @return The 10-digit number without the "1" or "01" prefix, the number as-is for other
     *         lengths of up to 10 digits, or null if it can't be formatted.
     */
    public static String formatPhoneNumber(String number, Context context) {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Original:  "+number);
        }

        // extractNetworkPortion drops everything from the first pause or wait character on, and
        // then every non-digit is removed.
        if (number != null) {
            //Format the number, keep its network portion and strip all non-digit characters
            number = PhoneNumberUtils.extractNetworkPortion(PhoneNumberUtils.formatNumber(number))
                    .replaceAll("\\D", "");

            //Strip the '+' char.
            if (number.startsWith("+")) {
                number = number.replace("+", "");
            }


            // A 7-digit number gets the first three digits of the device's 10-digit number.
            // Example: device 7015550100 and number 5551234 give 7015551234.
            if (number.length() == 7) {
                //Number has no area code.
                String localPhoneNumber = PhoneNumber.getLocalPhoneNumber(context);

                if (localPhoneNumber != null) {
                    localPhoneNumber = PhoneNumberUtils.extractNetworkPortion(localPhoneNumber)
                            .replaceAll("\\D", "");
                    if (localPhoneNumber.length() == 11 && localPhoneNumber.startsWith(US_CODE_A)) {
                        localPhoneNumber = localPhoneNumber.substring(1);
                    } else if (localPhoneNumber.length() == 12 && localPhoneNumber.startsWith(US_CODE_B)) {
                        localPhoneNumber = localPhoneNumber.substring(2);
                    }

                    // Non-digits and a "1" or "01" prefix are removed from the device number, so a
                    // stored "+1" prefix still leaves 10 digits.
                    if (localPhoneNumber.length() == 10) {
                        //Number is concatenated to area code.
                        number = localPhoneNumber.substring(0, 3) + number;
                    } else {
                        //Device's number is too short or too long to take the area code from it.
                        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                            Log.w(LOG_TAG, "Device's phone number, "+localPhoneNumber
                                    +", isn't 10 digits, so not sure how to get " +
                                    "area code from that to format number, "+number+".");
                        }
                        number = null;
                    }
                } else {
                    //No local number, so can't correctly format the original number.
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Can't find the area code for number, "+ number);
                    }
                    number = null;
                }

            } else if (number.length() > 10) {

                // Example: 17015550100 becomes 7015550100. In the next branch, 017015550100 loses
                // "01".
                if (number.length() == 11 && number.startsWith("1")) {
                    number = number.substring(1);
                } else if (number.length() == 12 && number.startsWith("01")) {
                    number = number.substring(2);
                } else {
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Phone number, "+ number+ " is too long.");
                    }

                    // Any other number longer than 10 digits can't be reduced to 10, so it yields
                    // null.
                    number = null;
                }
            }

            // This check only logs. The number is returned either way.
            if (number != null && !PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "Phone number, "+ number+ " is not a global phone number.");
                }
            }
        }

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Corrected: "+number);
        }

        //Number is returned as-is for other lengths
        return number;
    }

}
