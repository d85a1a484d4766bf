/*
 * Handles an install broadcast in two independent steps, each in its own try so a failure in one
 * does not stop the other. First it stores the intent's "referrer" extra as an AcquisitionSource.
 * Then it passes the same intent to the Google Ads conversion-tracking receiver. persistReferrer
 * URL-decodes the referrer, splits it into key/value pairs, puts them in a JSONObject and saves
 * it.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.AcquisitionSource;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class InstallReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = "InstallReceiver";

    @Override
    public void onReceive(Context context, Intent data) {
        if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onReceive");
        }

        try {
            persistReferrer(context, data);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to persist the refferer", e);
        }

        try {
            new com.google.ads.conversiontracking.InstallReceiver().onReceive(context, data);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to notify AdWords of installation", e);
        }
    }

    private void persistReferrer(Context context, Intent intent) {

        try {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // touching the extras unparcels them, so a malformed bundle fails here
                extras.containsKey(null);
            }
        } catch (Exception ignored) {
            // A bundle that cannot be unparcelled ends the method quietly, without reading the
            // referrer or saving anything.
            return;
        }

        final String referrer = intent.getStringExtra("referrer");
        if (referrer != null && referrer.length() != 0) {

            String decoded;
            try {
                decoded = URLDecoder.decode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported in Java, so this return is not expected in practice.
                return;
            }

            final JSONObject refferrJson = new JSONObject();
            try {
                // Example: "utm_source=ads&utm_medium=cpc" becomes
                // {"utm_source":"ads","utm_medium":"cpc"}; in "a=b=c" only b is kept for a; a part
                // without '=' is put with null, which org.json treats as removing the key.
                final String[] parts = decoded.split("&");
                for (String s : parts) {
                    String[] split = s.split("=");
                    if (split.length == 1) {
                        refferrJson.put(split[0], null);
                    } else {
                        refferrJson.put(split[0], split[1]);
                    }
                }
                // The source is built from the JSON alone, with null as the first argument.
                final AcquisitionSource source = new AcquisitionSource(null, refferrJson);
                source.save(context);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Problem parsing referrer", e);
            }
        }

    }
}
