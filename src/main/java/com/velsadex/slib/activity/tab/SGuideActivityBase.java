/*
 * Abstract multi-page guide activity. Subclasses set the protected flags and return a page count
 * from onFrameworkCreate, then supply each page through createPage, which the ViewPager2 adapter
 * calls as pages are needed. onCreate builds the layout, recovers pages the fragment manager
 * restored, and init wires the header, footer, buttons and pager. Once a scroll settles, the
 * page-change callback updates the current index, the next-button label and the page. Finishing
 * the last page or skipping stores the page count as the guide step id, which check and needToShow
 * compare against a required step.
 */
package com.velsadex.slib.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SIgnoreResumeCheck;
import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextButton;

public abstract class SGuideActivityBase extends SActivityBase implements SIgnoreResumeCheck {
    private static final String TAG = "SGuideActivityBase";
    private static final boolean DEBUG = false;

    private static final String EXTRA_PAGE_NUM = "EXTRA_PAGE_NUM";

    protected static final float DEF_BUTTON_AREA_HEIGHT_DP = 145.0f;

    private ViewPager2 mViewPager;
    /**
     * Sized once in onCreate from the subclass's page count; an entry stays null until its page is
     * restored or created by the adapter.
     */
    private SPageFragmentBase[] mPageFragments;
    private int mCurPageIndex = 0;
    /**
     * -1 means no page is waiting to be selected.
     */
    private int mToSelectPageIndex = -1;
    /**
     * Stays false while init builds the pager, so selectPage only records the requested index
     * until setup ends.
     */
    private boolean mUpdateFinished = false;
    private boolean mDoNotScroll = false;

    private EventHandler mEventHandler;

    public interface EventHandler {
        void onStepOver();
    }

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            // A zero offset means the pager rests exactly on position, so frames in the middle of
            // a swipe are ignored, as is anything before init completes.
            if (mUpdateFinished && positionOffset == 0) {
                onScrolledAtPage(position);
            }
        }

        @Override
        public void onPageSelected(int position) {
            log("onPageSelected: " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            log("onPageScrollStateChanged: " + state);
        }
    };

    /**
     * These fields are read during onCreate and init, so subclasses set them in onFrameworkCreate,
     * which runs before setContentView and init.
     */
    protected int backgroundRes = 0;
    protected boolean showHeader = true;
    protected boolean showDefButton = true;
    protected float footerHeightDp = 0;

    public abstract SPageFragmentBase createPage(int index);
    public abstract int onFrameworkCreate(Bundle savedInstanceState);

    /**
     * Starts the guide only when the stored step id is below step. For example, a stored id of 3
     * and a step of 4 launches it, but after a four-page guide has completed and stored 4, it does
     * not.
     */
    public static void check(SActivityBase activity, Class<?> cls, int step) {
        if (SConfigsBase.getGuideStepId() < step) {
            if (activity != null) {
                activity.startActivityForResult(new Intent(activity, cls), null);
            }
        }
    }

    public static boolean needToShow(int step) {
        return SConfigsBase.getGuideStepId() < step;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullscreen = true;
        passwordProtectLayResId = R.id.slib_atg_lay_password_protect;
        adNotifyBarResId = R.id.slib_atg_anb_bar;
        log("onCreate");
        int pageSize = onFrameworkCreate(savedInstanceState);
        overrideOpenTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_tab_guide);

        View activityLay = findViewById(R.id.slib_activity_tab_guide);
        if (backgroundRes != 0) {
            activityLay.setBackgroundResource(backgroundRes);
        }

        // After a recreation, the fragment manager already holds the pages the adapter will reuse,
        // so they are looked up under the adapter's tags "f0", "f1" and so on to fill the array.
        mPageFragments = new SPageFragmentBase[pageSize];
        for (int i = 0; i < pageSize; i++) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag("f" + i);
            if (restored instanceof SPageFragmentBase) {
                mPageFragments[i] = (SPageFragmentBase) restored;
            }
        }
        // init copies this 0 into the pending index and selects it once the pager is ready.
        mCurPageIndex = 0;
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the extra on every resume, so a guide opened by showPage returns to that page each
        // time. A bundle without the key selects page 0.
        parseIntentExtra();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The pager is created in init during onCreate, so the callback registered there is
        // removed here.
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The current page gets the back key first. If it does not consume the key, the
                // case falls through to the default branch and the base class handles it.
                if (disableBackKey) {
                    return true;
                }

                boolean backHandled = false;
                SFragment fragment = mPageFragments[mCurPageIndex];
                if (fragment != null) {
                    backHandled = fragment.onBackPressed();
                }

                if (backHandled) {
                    return true;
                }

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds the views in an order that lets any selectPage call made during setup only store its
     * index; the pending index is applied at the end.
     */
    private void init() {
        log("init");
        mUpdateFinished = false;
        mToSelectPageIndex = mCurPageIndex;

        View viewHeader = findViewById(R.id.slib_atg_lay_header);
        if (showHeader) {
            viewHeader.setVisibility(View.VISIBLE);
        } else {
            viewHeader.setVisibility(View.GONE);
        }

        View viewFooter = findViewById(R.id.slib_atg_lay_footer);
        // The footer is shown only for a positive height, which is converted from dp to pixels.
        if (footerHeightDp > 0) {
            viewFooter.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = viewFooter.getLayoutParams();
            params.height = SScreen.dp2Px(footerHeightDp);
            viewFooter.setLayoutParams(params);
        } else {
            viewFooter.setVisibility(View.GONE);
        }

        mViewPager = findViewById(R.id.slib_atg_vp_cont);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);
        final SGuidePagerAdapter pagerAdapter = new SGuidePagerAdapter(this);
        mViewPager.setAdapter(pagerAdapter);

        STextButton sbSkip = findViewById(R.id.slib_atg_stb_skip);
        STextButton sbButton = findViewById(R.id.slib_atg_stb_button);

        if (showDefButton) {
            sbSkip.setVisibility(View.VISIBLE);
            sbButton.setVisibility(View.VISIBLE);
        } else {
            sbSkip.setVisibility(View.GONE);
            sbButton.setVisibility(View.GONE);
        }

        sbSkip.setOnClickListener(v -> skip());
        sbButton.setOnClickListener(v -> nextStep());

        mUpdateFinished = true;
        selectPage(mToSelectPageIndex);
    }

    private void onScrolledAtPage(int index) {
        // Only the upper bound is checked, and any index up to the last page is accepted.
        if (mPageFragments == null || index >= mPageFragments.length) {
            return;
        }
        log("onScrolledAtPage " + index);

        mDoNotScroll = false;
        mCurPageIndex = index;
        TextView sbNext = findViewById(R.id.slib_atg_stb_button);
        // With 3 pages, index 2 shows the start-now label and indexes 0 and 1 show the next-step
        // label.
        sbNext.setText(index == mPageFragments.length - 1 ?
                getString(R.string.slib_start_now) : getString(R.string.slib_next_step));

        // The page can still be null if the adapter has not created it yet.
        SFragment page = mPageFragments[mCurPageIndex];
        if (page != null) {
            page.update();
        }
    }

    /**
     * Starts the guide at a given page; parseIntentExtra reads the index back on resume.
     */
    public static void showPage(SActivityBase activity, Class<?> cls, int index) {
        if (activity != null) {
            Intent intent = new Intent(activity, cls);
            intent.putExtra(EXTRA_PAGE_NUM, index);
            activity.startActivityForResult(intent, null);
        }
    }

    public void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            selectPage(bundle.getInt(EXTRA_PAGE_NUM, 0));
        }
    }

    public void scrollToPage(int index) {
        if (mPageFragments == null || index >= mPageFragments.length) {
            return;
        }

        mDoNotScroll = false;
        mViewPager.setCurrentItem(index);
    }

    /**
     * Before init finishes, this only stores the index. After that, it clears the pending index
     * and moves the pager; mCurPageIndex is updated by the callback once the scroll settles.
     */
    public void selectPage(int index) {
        if (mPageFragments == null || index < 0 || index >= mPageFragments.length) {
            return;
        }
        log("selectPage out " + index);

        if (!mUpdateFinished) {
            mToSelectPageIndex = index;
        } else {
            mToSelectPageIndex = -1;
            log("selectPage in " + index);
            mDoNotScroll = true;
            mViewPager.setCurrentItem(index);
        }
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    public void updateCurrentPage() {
        SFragment page = mPageFragments[mCurPageIndex];
        if (page != null) {
            page.update();
        }
    }

    public void setTitle(SPageFragmentBase fragment, String s) {
        log("setTitle " + s);
        // Only the fragment shown on the current page may change the title, so other pages the
        // adapter has created do not overwrite it. Before the array exists, any caller may set it.
        if (mPageFragments == null || fragment == mPageFragments[mCurPageIndex]) {
            log("setTitle IN " + s);
            TextView tvTitle = findViewById(R.id.slib_atg_tv_title);
            if (tvTitle != null) {
                tvTitle.setText(s);
            }
        }
    }

    public void setSubTitle(SPageFragmentBase fragment, String s) {
        if (mPageFragments == null || fragment == mPageFragments[mCurPageIndex]) {
            TextView tvTitle = findViewById(R.id.slib_atg_tv_sub_title);
            if (tvTitle != null) {
                tvTitle.setText(s);
            }
        }
    }

    public void setEventHandler(EventHandler h) {
        mEventHandler = h;
    }

    /**
     * Advances the index at once and then scrolls. On the last page it notifies the handler,
     * stores the page count as the step id and finishes. For example, with 3 pages at index 2, it
     * stores 3.
     */
    public void nextStep() {
        if (mCurPageIndex < mPageFragments.length - 1) {
            mCurPageIndex ++;
            selectPage(mCurPageIndex);
        } else if (mCurPageIndex == mPageFragments.length - 1) {
            if (mEventHandler != null) {
                mEventHandler.onStepOver();
            }
            SConfigsBase.setGuideStepId(mPageFragments.length);
            finish();
        }
    }

    public void previousStep() {
        if (mCurPageIndex > 0) {
            mCurPageIndex --;
            selectPage(mCurPageIndex);
        }
    }

    /**
     * Stores the same step id as completing the guide, but does not call onStepOver.
     */
    public void skip() {
        SConfigsBase.setGuideStepId(mPageFragments.length);
        finish();
    }

    /**
     * An inner class, so it fills the outer activity's page array as fragments are created; the
     * item count is fixed by the page count from onFrameworkCreate.
     */
    public class SGuidePagerAdapter extends FragmentStateAdapter {

        public SGuidePagerAdapter(SActivityBase activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position);
            SPageFragmentBase fragment = createPage(position);

            if (position >= 0 && position < mPageFragments.length) {
                // Positions outside the array still return the page but are not recorded.
                mPageFragments[position] = fragment;
            }

            return fragment;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            return mPageFragments.length;
        }
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s == null ? "null" : s);
        }
    }
}
