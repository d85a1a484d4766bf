package edu.zalnefen.cnse.cogi.android.mobile.activity.session.transcript;

import androidx.fragment.app.Fragment;

/**
 * Transcript content view.
 */
public abstract class TranscriptContentFragment extends Fragment {
	
	/**
	 * Get the scroll position for view state restore. Subclasses should provide it in an appropriate way
	 * for their type of content.
	 */
	public abstract TranscriptScrollPosition getScrollPosition();
	
}
