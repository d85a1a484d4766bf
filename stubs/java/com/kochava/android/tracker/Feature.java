/*
 * Stand-in for Kochava's tracker (com.kochava.android.tracker.Feature; not served, an ad/attribution service is not
 * rebuilt). Holds only what analytics/KochavaAnalytics calls and sends nothing.
 */
package com.kochava.android.tracker;

import android.content.Context;

import java.util.HashMap;

public class Feature {
	public Feature(Context context, HashMap<String, Object> datamap) {
	}

	public static void setErrorDebug(boolean debug) {
	}

	public static void enableDebug(boolean debug) {
	}

	public void event(String name, String data) {
	}
}
