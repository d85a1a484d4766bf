/*
 * Draws a row of dot images, one per real item of a PicsAndVideoPagerAdapter, and keeps the
 * current page's dot highlighted. setPicsAndVideoViewPager registers this object as the pager's
 * page listener and as the adapter's data observer. The indicator group and the drawables must
 * therefore be set before the adapter next reports a change. onChanged rebuilds every dot when the
 * data changes, and onPageSelected maps a pager position onto a real item and moves the highlight.
 * previouslySelectedPage is the state the two share.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.session;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import edu.zalnefen.cnse.android.util.Log;

public class PageIndicationManager extends DataSetObserver implements ViewPager.OnPageChangeListener {

    public final static String LOG_TAG = "PageIndicationManager";

    private PicsAndVideoPagerAdapter picsAndVideoPagerAdapter;
    private ViewPager viewPager;
    private ViewGroup pageIndicatorViewGroup;
    private Drawable selectedPageDrawable;
    private Drawable unselectedPageDrawable;
    /**
     * -1 means nothing has been selected yet, which makes onChanged highlight the first dot.
     */
    private int previouslySelectedPage = -1;

    public void setPageIndicatorViewGroup(ViewGroup pageIndicatorViewGroup) {
        this.pageIndicatorViewGroup = pageIndicatorViewGroup;
        // The group stays hidden until onChanged finds more than one item.
        pageIndicatorViewGroup.setVisibility(View.GONE);
    }

    public void setIndicatorDrawables(Drawable selected, Drawable unselected) {
        selectedPageDrawable = selected;
        unselectedPageDrawable = unselected;
    }

    public void setPicsAndVideoViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // The pager must already hold a PicsAndVideoPagerAdapter, or the cast fails.
        this.picsAndVideoPagerAdapter = (PicsAndVideoPagerAdapter) viewPager.getAdapter();
        viewPager.setOnPageChangeListener(this);
        viewPager.getAdapter().registerDataSetObserver(this);
    }

    @Override
    public void onChanged() {
        super.onChanged();
        pageIndicatorViewGroup.removeAllViews();

        int count = picsAndVideoPagerAdapter.getRealCount();

        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(viewPager.getContext());
            // keep the previously selected page selected, or select the first one
            if (previouslySelectedPage == -1 || previouslySelectedPage == i) {
                imageView.setImageDrawable(selectedPageDrawable);
                previouslySelectedPage = i;
            } else {
                imageView.setImageDrawable(unselectedPageDrawable);
            }

            imageView.setAdjustViewBounds(true);
            // Each dot is capped at 60 pixels wide, and adjustViewBounds keeps its aspect ratio.
            imageView.setMaxWidth(60);
            pageIndicatorViewGroup.addView(imageView);
        }

        // A single item, or none, gets no indicator.
        if (count > 1) {
            pageIndicatorViewGroup.setVisibility(View.VISIBLE);
        } else {
            pageIndicatorViewGroup.setVisibility(View.GONE);
        }
        pageIndicatorViewGroup.invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        int realPage = convertPageToRealPage(position);
        // The bounds check covers a rebuild with fewer items than the stored index.
        if (previouslySelectedPage > -1
                && pageIndicatorViewGroup.getChildCount() > previouslySelectedPage) {
            ((ImageView) pageIndicatorViewGroup.getChildAt(previouslySelectedPage)).setImageDrawable(unselectedPageDrawable);
        }
        ImageView viewGroup = (ImageView) pageIndicatorViewGroup.getChildAt(realPage);
        // getChildAt returns null for an index beyond the children, so no dot is highlighted in
        // that case.
        if (viewGroup != null) {
            viewGroup.setImageDrawable(selectedPageDrawable);
        }
        previouslySelectedPage = realPage;
    }

    private int convertPageToRealPage(int position) {
        // The pager may report more positions than there are real items, so the position is
        // reduced modulo the real count. With 3 items, position 7 maps to dot 1. A real count of
        // zero makes this throw ArithmeticException.
        int realPage = position % picsAndVideoPagerAdapter.getRealCount();
        if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
            Log.v(LOG_TAG, "page: " + position + ", real page: " + realPage);
        }
        return realPage;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
