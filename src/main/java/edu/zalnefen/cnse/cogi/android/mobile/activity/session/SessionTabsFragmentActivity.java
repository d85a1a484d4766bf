/*
 * Lets a host activity supply SessionTabsFragment's tab listener when the fragment attaches.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

interface SessionTabsFragmentActivity {
	SessionTabsFragmentListener getSessionTabsFragmentListener();
}
