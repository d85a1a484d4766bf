package edu.zalnefen.cnse.cogi.android.mobile.activity.dialer.from;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View information for the From numbers activity.
 */
class ViewInfo {
    /**
     * Views of one list row, plus the task filling them.
     */
    TextView nameView, numberView, numberTypeView;
    ImageView thumbnailView;
    ViewUpdaterTask updater;
}
