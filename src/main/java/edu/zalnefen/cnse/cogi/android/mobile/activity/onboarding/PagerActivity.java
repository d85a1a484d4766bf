/*
 * Abstract base for paged onboarding. The subclass supplies the fragment adapter and two
 * background images. A ViewSwitcher cross-fades between the first-page background and a shared
 * background for every later page, and a row of dots tracks the current page and jumps to a page
 * when tapped. The service proxy is bound on resume; when it connects, the activity stores the
 * current user, rebuilds pages and dots, sets sign-in visibility, and saves once any
 * AcquisitionSource parsed from a VIEW intent.
 */
package edu.zalnefen.cnse.cogi.android.mobile.activity.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.CogiFragmentActivity;
import edu.zalnefen.cnse.cogi.android.mobile.SplashActivity;
import edu.zalnefen.cnse.cogi.android.mobile.activity.account.authenticator.AuthenticatorActivity;
import edu.zalnefen.cnse.cogi.android.mobile.data.AcquisitionSource;
import edu.zalnefen.cnse.cogi.android.mobile.data.User;
import edu.zalnefen.cnse.cogi.android.mobile.services.cogi.CogiServiceProxy;

public abstract class PagerActivity extends CogiFragmentActivity implements ViewPager.OnPageChangeListener, CogiServiceProxy.Listener {

    public static final String LOG_TAG = "PagerActivity";
    /**
     * Dot size in dp; loadPageIndicators converts it to pixels, so on a display with density 2.0
     * each dot is 30 px square.
     */
    protected static final float INDICATOR_DIM_DIP = 15.0f;
    
    protected ViewPager viewPager;
    protected PagerActivityAdapter viewPagerAdapter;
    protected LinearLayout pageIndicator;
    protected ViewSwitcher background;
    private View closeButton;
    private View skipButton;
    /**
     * Records which ViewSwitcher child is showing, so the background switches only when the page
     * crosses the boundary between index 0 and the rest.
     */
    private boolean isOnSplashPage = true;
    private final CogiServiceProxy cogiService = new CogiServiceProxy();
    /**
     * Parsed from a VIEW intent; onCogiServiceConnected saves it and then clears it.
     */
    private AcquisitionSource source;

    private User currentUser;
    private View signInButton;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // Runs before setContentView; this is fine because onNewIntent only reads the intent's
        // data and sets source.
        onNewIntent(getIntent());
        
        cogiService.setListener(this);
        setContentView(R.layout.activity_pager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickClose();
            }
        });
        
        skipButton = findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickClose();
            }
        });

        // Close shows by default; subclasses swap it for Skip with showSkipInsteadOfClose.
        skipButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        
        this.viewPager = findViewById(R.id.pager);
        this.background = (ViewSwitcher) findViewById(R.id.background);
        background.setInAnimation(this, R.anim.background_fade_in);
        background.setOutAnimation(this, R.anim.background_fade_out);
        
        // The adapter must exist before loadPageIndicators runs below, because that method creates
        // one dot per page.
        this.viewPagerAdapter = createAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        
        pageIndicator = (LinearLayout) findViewById(R.id.page_indicator);
        // Hidden here; loadPageIndicators shows it again when there is at least one page.
        pageIndicator.setVisibility(View.GONE);

        signInButton = findViewById(R.id.button_sign_in);
        // Stays hidden until the service reports the user's state.
        signInButton.setVisibility(View.GONE);
        signInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PagerActivity.this, AuthenticatorActivity.class);
				intent.setAction("com.cogi.mobile.activity.account.register.login");
				startActivity(intent);
			}
		});
        loadPageIndicators();
    }
    
    /**
     * Subclasses override this to show sign-in to users who have no account; with the default
     * false, the button never appears.
     */
    protected boolean shouldShowSignInButton() {
    	return false;
    }

    protected abstract PagerActivityAdapter createAdapter(FragmentManager supportFragmentManager);
    
    protected void showSkipInsteadOfClose() {
    	// The buttons are null until onCreate assigns them, so an earlier call does nothing.
    	if (skipButton == null || closeButton == null) {
    		return;
    	}
    	skipButton.setVisibility(View.VISIBLE);
    	closeButton.setVisibility(View.GONE);
    }
    
    protected void showCloseInsteadOfSkip() {
    	if (skipButton == null || closeButton == null) {
    		return;
    	}
    	skipButton.setVisibility(View.GONE);
    	closeButton.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// Only VIEW intents set the source; any other intent leaves the previous value in place.
    	if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
    		source = AcquisitionSource.parseFromUri(intent.getData());
    	}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        // Each resume registers a new pre-draw listener, because sizes are known only after
        // layout.
        loadBackgrounds();
		cogiService.bind(this);
		if (cogiService.isConnected()) {
			onCogiServiceConnected();
		}
	}

    private void loadBackgrounds() {
        final ImageView firstBackground = (ImageView) background.getCurrentView();
        final ImageView secondBackground = (ImageView) background.getNextView();

        firstBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removed first so the listener runs at most once per registration. With zero
                // width it returns false, which cancels this drawing pass without loading images.
                firstBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                int height = firstBackground.getHeight();
                int width = firstBackground.getWidth();

                if (width == 0)
                    return false;

                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "loading backgrounds, " + "(" + width + " x " + height + ")");
                }
                
                loadBackground(getFirstPageBackgroundResId(), firstBackground);
                loadBackground(getSubsequentPageBackgroundResId(), secondBackground);
                
                // Pins both images and the switcher to the measured size, so swapping images
                // cannot resize the layout. Example: a 1080 x 1920 first view fixes all three at
                // 1080 x 1920.
                ViewGroup.LayoutParams layoutParams = firstBackground.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = width;
                
                layoutParams = secondBackground.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = width;
                
                // The switcher's parent must be a RelativeLayout, or this cast throws.
                RelativeLayout.LayoutParams backgroundLayoutParams = (RelativeLayout.LayoutParams) background.getLayoutParams();
                backgroundLayoutParams.height = height;
                backgroundLayoutParams.width = width;
                
                return false;
            }
        });
    }
    
    private void loadBackground(int resId, ImageView imageView) {
    	imageView.setImageResource(resId);
        imageView.invalidate();
    }

    
    protected abstract int getFirstPageBackgroundResId();
    
    protected abstract int getSubsequentPageBackgroundResId();
	
	@Override
	protected void onPause() {
		// Unbinds before calling the superclass, so no service callback arrives after the pause.
		cogiService.unbind(this);
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
	    // Back leaves only from the first page; elsewhere it steps back one page, for example from
	    // index 2 to index 1.
	    if (viewPager.getCurrentItem() == 0) {
	        super.onBackPressed();
	    }
	    else {
	        viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
	    }
	}
	
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        
        // Example: moving from 0 to 1 calls showNext, 1 to 2 changes nothing, and 2 to 0 calls
        // showPrevious.
        if (position > 0) {
            // change to the other background if necessary
            if (isOnSplashPage) {
                background.showNext();
            }
            isOnSplashPage = false;
        }
        else {
            if (!isOnSplashPage) {
                background.showPrevious();
            }
            isOnSplashPage = true;
        }
        
        // Assumes the indicator has one ImageView per page, as loadPageIndicators builds it.
        for (int i = 0; i < viewPagerAdapter.getCount(); ++i) {
            ImageView imageView = (ImageView) pageIndicator.getChildAt(i);
            if (i == position) {
                imageView.setImageResource(R.drawable.ic_tutorial_paging_selected);
            }
            else {
                imageView.setImageResource(R.drawable.ic_tutorial_paging);
            }
        }
        
        pageIndicator.setVisibility(View.VISIBLE);
    }
    
    protected void loadPageIndicators() {
        // Converts the dp size to pixels for this display.
        int indicatorSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_DIM_DIP, getResources().getDisplayMetrics());
        
        // Clearing first keeps a reload, such as the one after the service connects, from adding a
        // second row of dots.
        pageIndicator.removeAllViews();
        for (int i = 0; i < viewPagerAdapter.getCount(); ++i) {
            // A final copy of the index, captured by each dot's click listener.
            final int viewIndex = i;
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.ic_tutorial_paging);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PagerActivity.this.viewPager.setCurrentItem(viewIndex);
                }
            });
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
            pageIndicator.addView(imageView, params);
        }
        
        // With zero pages there is no child 0, so the indicator stays hidden.
        if (viewPagerAdapter.getCount() > 0) {
            ((ImageView) pageIndicator.getChildAt(0)).setImageResource(R.drawable.ic_tutorial_paging_selected);
            pageIndicator.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Advances one page and does nothing on the last page: with three pages, index 2 gives
     * nextIndex 3, which is not below 3.
     */
    public void onClickPage(View view) {
        if (viewPagerAdapter != null && viewPager != null) {
            int nextIndex = viewPager.getCurrentItem() + 1;
            if (nextIndex < viewPagerAdapter.getCount()) {
                viewPager.setCurrentItem(nextIndex);
            }
        }
    }
    
	@Override
	public void onCogiServiceConnected() {
		try {
			// If this throws RemoteException, every step below is skipped and the UI stays as it
			// was.
			currentUser = cogiService.getCurrentUser();
			if (viewPagerAdapter != null) {
				// Rebuilds the pages now that isUserLoggedIn reflects the user just fetched.
				viewPagerAdapter.notifyDataSetChanged();
			}
			loadPageIndicators();
			
			if (currentUser != null && currentUser.hasAccount()) {
				
				signInButton.setVisibility(View.GONE);
			}
			else {
				if (shouldShowSignInButton()) {
					signInButton.setVisibility(View.VISIBLE);
				}
				else {
					signInButton.setVisibility(View.GONE);
				}
			}
			
			// The source is saved once, with the account name attached only for a user with an
			// account. It is then cleared, so a later reconnect cannot save it again.
			if (this.source != null) {
				if (currentUser != null && currentUser.hasAccount()) {
					this.source.setUsername(currentUser.getAccount().name);
				}
				this.source.save(this);
				this.source = null;
			}
		}
		catch (RemoteException ex) {
		}
	}

	@Override
	public void onCogiServiceDisconnected() {
	}
	
	protected boolean isUserLoggedIn() {
		// False until the service has connected and returned a user with an account.
		return currentUser != null && currentUser.hasAccount();
	}

    protected void onClickClose() {
    	// When this is the only activity in its task, the splash screen is started first, so
    	// closing does not leave the app.
    	if (isTaskRoot()) {
    		startActivity(new Intent(this, SplashActivity.class));
    	}
    	finish();
    }
    
    /**
     * Subclasses return an instance of this from createAdapter; it adds nothing beyond
     * FragmentPagerAdapter's constructor.
     */
    public abstract static class PagerActivityAdapter extends FragmentPagerAdapter {
        
        public PagerActivityAdapter(FragmentManager fm) {
            super(fm);
        }
    }
}
