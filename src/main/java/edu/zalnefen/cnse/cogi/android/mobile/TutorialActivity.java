/*
 * Shows a five-page swipeable tutorial in which each page is a fragment inflated from a layout
 * resource, and caps the pager to a phone-sized box on large screens. PagerAdapter chooses each
 * page's layout, using a flag computed once in setup to pick the telephony variant of the last
 * page. Each TutorialFragment forwards taps on its page body to the activity's onClick, which
 * moves forward one page or finishes on the last page. Back moves one page backwards until it
 * reaches the first page or the page the activity was opened on. Every exit path ends in finish,
 * which applies a fade transition.
 */
package edu.zalnefen.cnse.cogi.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.cogi.mobile.R;

import edu.zalnefen.cnse.cogi.android.mobile.data.PhoneNumber;

public class TutorialActivity extends CogiFragmentActivity {
    public static final String LOG_TAG = "TutorialActivity";

    /**
     * Intent extra holding a zero-based page index, which is both the page shown first and the
     * page at which back exits instead of paging backwards.
     */
    public static final String EXTRA_STARTING_PAGE = "startingPage";

    /**
     * Upper bounds in density-independent pixels for the pager's height and width; onResume
     * converts them to pixels for the current screen.
     */
    public static final float MAX_HEIGHT_DP = 550;
    public static final float MAX_WIDTH_DP = 375;

    private PagerAdapter adapter;
    private ViewPager pager;

    /**
     * Stays 0 unless the launch intent carries EXTRA_STARTING_PAGE; onBackPressed reads it.
     */
    private int startingPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        ActionBar ab = getSupportActionBar();

        // getSupportActionBar can return null, and in that case hiding is skipped.
        if(ab!=null) {
            ab.hide();
        }

        adapter = new PagerAdapter(getSupportFragmentManager());
        // setup must run before the pager requests any page, because getItem reads the membership
        // flag that setup sets when it builds page 4.
        adapter.setup(this);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        Intent intent = getIntent();

        if(intent!=null) {
            if(intent.hasExtra(EXTRA_STARTING_PAGE)) {
                startingPage = intent.getIntExtra(EXTRA_STARTING_PAGE, 0);
                pager.setCurrentItem(startingPage);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        DisplayMetrics dm = new DisplayMetrics();

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        float scale = getResources().getDisplayMetrics().density;

        // The display size is converted to dp and compared with the limits. Example: at density
        // 2.0 on an 800x1280 px screen the size is 400x640 dp, and both values exceed the limits,
        // so height becomes (int)(550*2.0)=1100 px and width becomes (int)(375*2.0)=750 px. A
        // dimension at or below its limit is left untouched.
        float heightDP = ( dm.heightPixels / scale );
        float widthDP  = ( dm.widthPixels / scale );

        // The cast assumes the pager's parent in activity_tutorial is a FrameLayout; any other
        // parent type throws ClassCastException here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)pager.getLayoutParams();

        if(heightDP>MAX_HEIGHT_DP) {
            params.height = (int)(MAX_HEIGHT_DP*scale);
        }

        if(widthDP>MAX_WIDTH_DP) {
            params.width = (int)(MAX_WIDTH_DP*scale);
        }
    }

    @Override
    public void onBackPressed() {
        int page = pager.getCurrentItem();

        // Example: opened on page 2 and swiped to page 4, back goes to 3, then to 2, and then
        // exits. Swiped from page 2 down to page 1, back goes to 0 and then exits.
        if(page==0 || page==startingPage) {
            super.onBackPressed();
            return;
        }

        pager.setCurrentItem( (page-1), true);
    }

    /**
     * Called by each TutorialFragment when its page body is tapped. It moves forward one page, or
     * finishes on the last page, whose index is getCount()-1, that is 4.
     */
    public void onClick(View v) {
        int page = pager.getCurrentItem();

        if(page<(adapter.getCount()-1)) {
            pager.setCurrentItem( (page+1), true);
            return;
        }else{
            finish();
        }
    }

    @Override
    public void finish() {
        // Because finish is overridden here, the fade animation also applies when fragments call
        // getActivity().finish() from their close buttons.
        super.finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so getItem is
     * reached only for positions that are not already present there.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {
        private boolean supportsMembership = false;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setup(Context context) {
            // True when PhoneNumber.isLocalPhoneDomestic reports the local number as domestic for
            // "us"; it selects the telephony variant of page 4.
            supportsMembership =
                    PhoneNumber.isLocalPhoneDomestic(context, "us");
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch(position) {
                case 0:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_welcome);
                    break;
                case 1:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_1);
                    break;
                case 2:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_2);
                    break;
                case 3:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_3);
                    break;
                case 4:
                    if(supportsMembership) {
                        fragment = TutorialFragment.newInstance(R.layout.tutorial_4_telephony);
                    }else{
                        fragment = TutorialFragment.newInstance(R.layout.tutorial_4);
                    }
                    break;
                // getCount returns 5, so the pager never requests a position beyond 4; this
                // default falls back to the welcome page.
                default:
                    fragment = TutorialFragment.newInstance(R.layout.tutorial_welcome);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the highest case in getItem plus one; onClick also uses it to detect the
            // last page.
            return 5;
        }
    }

    public static class TutorialFragment extends SherlockFragment {
        private static String ARG_LAYOUT_ID = "layoutId";

        private int layoutId;

        public static TutorialFragment newInstance(int layoutId) {
            TutorialFragment f = new TutorialFragment();

            Bundle args = new Bundle();

            args.putInt(ARG_LAYOUT_ID, layoutId);

            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();

            // Without arguments, for example when the fragment is constructed directly rather than
            // through newInstance, the welcome layout is used.
            if(args!=null){
                layoutId = args.getInt(ARG_LAYOUT_ID);
            }else{
                layoutId = R.layout.tutorial_welcome;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(layoutId, container, false);

            TextView textView;

            // Only the telephony page has its text replaced, with tutorial_membership_telephony
            // converted from HTML to styled text by Html.fromHtml; every other layout keeps its
            // own text.
            switch(layoutId) {
                case R.layout.tutorial_4_telephony:
                    textView = (TextView)v.findViewById(R.id.tutorial_4_text);

                    textView.setText(Html.fromHtml(getString(R.string.tutorial_membership_telephony)));

                    break;
            }

            // This lookup is used without a null check, so every layout inflated here needs a view
            // with id close; buttonClose below is optional.
            View closeButton = v.findViewById(R.id.close);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            View doneButton = v.findViewById(R.id.buttonClose);

            if(doneButton!=null) {
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }

            // Taps on the page body go to the host's onClick, and the cast requires the fragment
            // to be hosted by a TutorialActivity.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TutorialActivity activity = (TutorialActivity)getActivity();

                    activity.onClick(v);
                }
            });

            return v;
        }
    }
}
