/*
 * Draws one small indicator image per real page of the pics-and-video pager and highlights the one
 * for the current page. setPageIndicatorViewGroup and setIndicatorDrawables must be called first.
 * setPicsAndVideoViewPager must come after the pager has its adapter, because it casts that
 * adapter to PicsAndVideoPagerAdapter and registers this object as both page-change listener and
 * data-set observer. onChanged rebuilds the indicators from getRealCount each time the adapter
 * notifies. onPageSelected reduces the pager's large wrapped position to a real index and moves
 * the highlight. previouslySelectedPage is shared by both paths.
 */
package edu.zalnefen.cnse.cogi.android.mobile.fragment.sessionTabs;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import edu.zalnefen.cnse.android.util.Log;

public class PageIndicationManager  extends DataSetObserver implements ViewPager.OnPageChangeListener {    
    public static final String LOG_TAG = "PageIndicationManager";
    
    private ViewGroup pageIndicatorViewGroup;
    private ViewPager viewPager;
    private Drawable selectedPageDrawable;
    private Drawable unselectedPageDrawable;
    private PicsAndVideoPagerAdapter picsAndVideoPagerAdapter;
    
    /**
     * -1 means no page has been selected yet; the next rebuild then highlights index 0.
     */
    private int previouslySelectedPage = -1;
    
    public void setPageIndicatorViewGroup(ViewGroup pageIndicatorViewGroup) {
        this.pageIndicatorViewGroup = pageIndicatorViewGroup;
        
        // Hidden until onChanged finds more than one page.
        pageIndicatorViewGroup.setVisibility(View.GONE);
    }
    
    public void setIndicatorDrawables(Drawable selectedPageDrawable, Drawable unselectedPageDrawable) {
        this.selectedPageDrawable = selectedPageDrawable;
        this.unselectedPageDrawable = unselectedPageDrawable;
    }
    
    public void setPicsAndVideoViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        
        picsAndVideoPagerAdapter = (PicsAndVideoPagerAdapter)viewPager.getAdapter();    

        viewPager.setOnPageChangeListener(this);
        // From here on, every notifyDataSetChanged on the adapter calls onChanged.
        viewPager.getAdapter().registerDataSetObserver(this);
    }

    @Override
    public void onChanged() {
        super.onChanged();

        // The indicators are rebuilt from scratch, so their count always matches the current real
        // page count.
        pageIndicatorViewGroup.removeAllViews();

        int pageCount = picsAndVideoPagerAdapter.getRealCount();
        for (int i = 0 ; i < pageCount ; i++) {
            ImageView imageViewToAdd = new ImageView(viewPager.getContext());
            // With no prior selection, index 0 is highlighted and recorded. Otherwise the stored
            // index keeps the highlight; if it is past the new page count, for example 4 with 3
            // pages, no indicator is highlighted.
            if (previouslySelectedPage == -1 || previouslySelectedPage == i) {
                imageViewToAdd.setImageDrawable(selectedPageDrawable);
                previouslySelectedPage = i;                
            } else {
                imageViewToAdd.setImageDrawable(unselectedPageDrawable);
            }
            imageViewToAdd.setAdjustViewBounds(true);
            // Caps each indicator at 60 pixels wide; adjustViewBounds keeps the drawable's aspect
            // ratio.
            imageViewToAdd.setMaxWidth(60);
            pageIndicatorViewGroup.addView(imageViewToAdd);
        }
        // A single page needs no indicator, so the row stays hidden.
        if (pageCount > 1) {
            pageIndicatorViewGroup.setVisibility(View.VISIBLE);        
        } else {
            pageIndicatorViewGroup.setVisibility(View.GONE);        
        }
        pageIndicatorViewGroup.invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int selectedPage) {
        int realSelectedPage = convertPageToRealPage(selectedPage);

        // Guards against a stored index past the current children, which can happen after a
        // rebuild with fewer pages.
        if (previouslySelectedPage > -1 && pageIndicatorViewGroup.getChildCount() > previouslySelectedPage) {
            ImageView imageViewToShowAsSelected = (ImageView)pageIndicatorViewGroup.getChildAt(previouslySelectedPage);
            imageViewToShowAsSelected.setImageDrawable(unselectedPageDrawable);
        }
        
        // getChildAt returns null for an out-of-range index, hence the null check below.
        ImageView imageViewToShowAsSelected = (ImageView)pageIndicatorViewGroup.getChildAt(realSelectedPage);
        if (imageViewToShowAsSelected != null) {
            imageViewToShowAsSelected.setImageDrawable(selectedPageDrawable);
        }
        previouslySelectedPage = realSelectedPage;
    }

    private int convertPageToRealPage(int selectedPage) {
        // Pager positions run far beyond the real page count; for example, position 502 with 4
        // real pages gives real page 2.
        int realSelectedPage = selectedPage%picsAndVideoPagerAdapter.getRealCount();

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "page: " + selectedPage + ", real page: " + realSelectedPage);
        }
        
        return realSelectedPage;
    }
}
