/*
 * Callback through which the pics-and-video tab reports its image and video count and whether it
 * shows any contact tag images.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.sessionTabs;

public interface SessionTabFragmentPicsAndVideoListener {
    public void onChangeCountPicsAndVideo(int newCount, boolean hasContactTagImages);
}
