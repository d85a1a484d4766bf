/*
 * Stand-in for Google's AdWords conversion tracking SDK (com.google.ads.conversiontracking; not served, an ad service
 * is not rebuilt). Holds only what activity/snapshot/SnapshotActivity calls and reports nothing.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsAutomatedUsageReporter {
	public static void enableAutomatedUsageReporting(Context context, String conversionId) {
	}
}
