/*
 * Tutorial page that inflates whatever layout resource its arguments carry and reports a matching
 * analytics screen for known layouts. newInstance stores the layout id in the arguments bundle.
 * onCreate reads it back before onCreateView inflates it.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.analytics.FirebaseAnalyticsWrapper;

/**
 * Displays a fragment of the tutorial for the first-time user.
 */

public class TutorialFragment extends Fragment {

    /**
     * Argument key shared with TutorialLastPageFragment, which puts its own layout id under it.
     */
    protected static String ARG_LAYOUT_ID = "layoutId";
    private int layoutId;

    public static TutorialFragment newInstance(int layout) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layout);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor, as the framework needs when recreating fragments;
     * newInstance is the way to pass a layout.
     */
    public TutorialFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            layoutId = args.getInt(ARG_LAYOUT_ID);
        } else {
            layoutId = R.layout.tutorial_welcome;
        }

        // Any other layout, such as the last-page layout, sends no screen here;
        // TutorialLastPageFragment reports its own.
        switch (layoutId) {
            case R.layout.tutorial_welcome:
                FirebaseAnalyticsWrapper.sendTrackerWithScreen(getActivity(),
                        "Tutorial Top");
                break;

            case R.layout.tutorial_1:
                FirebaseAnalyticsWrapper.sendTrackerWithScreen(getActivity(),
                        "Tutorial Record Highlights");
                break;

            case R.layout.tutorial_2:
                FirebaseAnalyticsWrapper.sendTrackerWithScreen(getActivity(),
                        "Tutorial Review Transcript and Share");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }
}
