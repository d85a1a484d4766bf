/*
 * Wraps a phone number together with its contacts phone-type code, and offers static helpers that
 * compare numbers against the device's own line through TelephonyManager. Each helper that reads
 * the line number first checks the phone-number permission through PermissionsHelper. A device
 * where no runtime prompt is needed counts as permitted. When the permission or the telephony
 * service is missing, the helpers fall back to false or null.
 */
package edu.zalnefen.cnse.cogi.android.mobile.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.permissions.PermissionsHelper;

public class PhoneNumber {
    public static final String LOG_TAG = "PhoneNumber";
    /**
     * A ContactsContract phone type code, which getTypeLabel turns into a localized label.
     */
    private final int type;
    private String phoneNumber;

    public PhoneNumber(String phoneNumber, int type) {
        this.phoneNumber = phoneNumber;
        this.type = type;
    }

    /**
     * From Lollipop on, numbers are formatted for the US region; earlier versions use the
     * platform's default formatting. When formatting yields null, the input comes back unchanged.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        String formattedPhoneNumber;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, "US");
        } else {
            formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
        }
        if (formattedPhoneNumber == null) {
            formattedPhoneNumber = phoneNumber;
        }
        return formattedPhoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public CharSequence getTypeLabel(Context context) {
        // An empty custom label means even the custom type gets the platform's standard label
        // text.
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "");
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "phone number: " + phoneNumber + ", type: " + type;

    }

    /**
     * Shows the localized local device string when the number is this device's own line, and
     * otherwise the number in the platform's default format.
     */
    public String getNewContactDisplayName(Context applicationContext) {
        if (isLocalDevicePhoneNumber(applicationContext, phoneNumber)) {
            return applicationContext.getResources().getString(R.string.local_device);
        } else {
            String formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            return formattedPhoneNumber;
        }
    }

    public static boolean isLocalDevicePhoneNumber(Context context, String phoneNumber) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Goes on only when no runtime prompt is needed or the permission is granted, and a
        // telephony service exists. A null line number also gives false. PhoneNumberUtils.compare
        // does a loose match, so formatting differences such as dashes do not prevent a match.
        if ((!PermissionsHelper.shouldAskForPermission() || PermissionsHelper.hasPermission(PermissionsHelper.getPhoneNumberPermission(), context))  && telephonyManager != null) {
            String localPhoneNumber = telephonyManager.getLine1Number();
            boolean isLocalDevicePhoneNumber;
            if (localPhoneNumber != null) {
                isLocalDevicePhoneNumber = PhoneNumberUtils.compare(localPhoneNumber, phoneNumber);
            } else {
                isLocalDevicePhoneNumber = false;
            }
            return isLocalDevicePhoneNumber;
        } else {
            return false; // no permission or no telephony service
        }
    }

    public static String getLocalPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the permission is required but missing, or when there is no telephony service;
        // otherwise the line number, which can itself be null or empty.
        return (PermissionsHelper.shouldAskForPermission() && !PermissionsHelper.hasPermission(PermissionsHelper.getPhoneNumberPermission(), context))
                || telephonyManager == null ? null : telephonyManager.getLine1Number();
    }

    /**
     * True when countryCode matches the SIM country and either the permission is missing, or the
     * line number is non-empty, does not start with 0 and the device reports telephony.
     * getSimCountryIso gives lowercase ISO codes, so pass "us", not "US". For example, with SIM
     * "us", countryCode "us" and no permission the result is true; with the permission granted but
     * an empty line number it is false. A null countryCode throws NullPointerException.
     */
    public static boolean isLocalPhoneDomestic(Context context, String countryCode) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        boolean isLocalPhoneDomestic;
        if ((PermissionsHelper.shouldAskForPermission() && !PermissionsHelper.hasPermission(PermissionsHelper.getPhoneNumberPermission(), context))
                || telephonyManager == null
                || !countryCode.equals(telephonyManager.getSimCountryIso())) {
            // Reached when any precondition fails; here a matching SIM country alone is enough for
            // true.
            if (telephonyManager != null && countryCode.equals(telephonyManager.getSimCountryIso())){
                isLocalPhoneDomestic = true;
            } else {
                isLocalPhoneDomestic = false;
            }
        } else {
            String localPhoneNumber = telephonyManager.getLine1Number();
            if (!TextUtils.isEmpty(localPhoneNumber) && !localPhoneNumber.startsWith("0") && packageManager != null) {
                isLocalPhoneDomestic = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            }else{
                isLocalPhoneDomestic = false;
            }
        }

        // Debug-only dump of the inputs. getLine1Number is wrapped because it throws
        // SecurityException without the permission.
        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)){
            if (telephonyManager != null && packageManager != null) {
                Log.d(LOG_TAG, "SIM country code: " + telephonyManager.getSimCountryIso());
                try {
                    Log.d(LOG_TAG, "phone number: " + telephonyManager.getLine1Number());
                } catch (SecurityException e) {
                    Log.d(LOG_TAG, "phone number: unknown, no permissions");
                }
                Log.d(LOG_TAG, "Network country code: " + telephonyManager.getNetworkCountryIso());
            } else {
                Log.d(LOG_TAG,  "No tMgr");
            }
            Log.d(LOG_TAG, packageManager != null
                    ? "Has telephony: " + packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                    : "No package manager.");
        }

        return isLocalPhoneDomestic;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
