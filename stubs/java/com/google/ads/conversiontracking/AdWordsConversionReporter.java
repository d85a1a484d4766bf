/*
 * Stand-in for Google's AdWords conversion tracking SDK (com.google.ads.conversiontracking; not served, an ad service
 * is not rebuilt). Holds only what analytics/Analytics calls and reports nothing.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {
	public static void reportWithConversionId(Context context, String conversionId, String label, String value,
			boolean isRepeatable) {
	}
}
