/*
 * Callbacks SessionTabsFragment makes when one of its three tabs is shown.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

public interface SessionTabsFragmentListener {
	void onPicsAndVideoShown(PicsAndVideoFragment picsAndVideoFragment);
	void onNotesShown();
	void onTranscriptionShown();
}
