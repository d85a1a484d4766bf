/*
 * Runs CogiApplication under Robolectric with the advertising-id service refused.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import org.robolectric.Shadows;

/**
 * CogiApplication as Robolectric hosts it (robolectric.properties names it). This host has no
 * Google Play services: as on a device without them, their advertising-id service cannot be bound.
 * Robolectric would otherwise accept the binding and never connect it, so the Facebook SDK that
 * CogiApplication starts would hold a background thread of the app forever.
 */
public class HostedCogiApplication extends CogiApplication {

	@Override
	public void onCreate() {
		// Must come before super.onCreate, which starts the SDK that tries to bind this action.
		Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		super.onCreate();
	}
}
