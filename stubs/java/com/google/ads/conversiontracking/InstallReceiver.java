/*
 * Stand-in for Google's AdWords conversion tracking SDK (com.google.ads.conversiontracking; not served, an ad service
 * is not rebuilt). The app's own InstallReceiver hands the install referrer broadcast on to it; it reports nothing.
 */
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
