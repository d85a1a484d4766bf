/*
 * Callbacks from SessionTabsFragment, each receiving the child fragment whose pane just became
 * visible.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.sessionTabs;

public interface SessionTabsFragmentListener {
	public void onPicsAndVideoShown(SessionTabFragmentPicsAndVideo picsAndVideoFragment);
	public void onNotesShown(SessionTabFragmentNotes notesFragment);
	public void onTranscriptionShown(SessionTabFragmentTranscription transcriptionFragment);
}
