/*
 * Base activity that hosts a ViewPager2 of page fragments under a configurable header and tab
 * navigation bar, in one of three layouts. A subclass returns the page list from
 * onFrameworkCreate, where it may also set the protected style flags, and builds each page in
 * createPage. onCreate then inflates the layout that matches tabStyle and runs init, which wires
 * up the adapter, header, top buttons and nav. When a scroll settles on a new page, the
 * page-change callback calls onScrolledAtPage, which updates mCurPageIndex and redraws the header
 * and nav. Header and nav clicks are routed back to the current page fragment through getCurTab.
 */
package com.velsadex.slib.activity.tab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextView;

import java.util.ArrayList;
import java.util.List;

public abstract class STabsActivityBase extends SActivityBase {
    private static final String TAG = "STabsActivityBase";
    private static final boolean DEBUG = false;

    /**
     * Page-count bounds. TAB_PAGE_MAX caps how many nav slots the all-top and centre-top loops
     * fill, even when the layout has more children.
     */
    protected static final int TAB_PAGE_MIN = 2;
    protected static final int TAB_PAGE_MAX = 6;
    /**
     * Pages kept alive on each side of the visible page are this value minus one (so 1), which
     * init passes to setOffscreenPageLimit.
     */
    private static final int BUFFERED_PAGE_MAX_SIZE = 2;

    /**
     * Selected all-top icons use the major size with no top margin. Unselected ones use the minor
     * size plus this margin, so 24 + 6 = 30dp of height against 36dp.
     */
    private static final int TOP_ICON_MAJOR_SIZE_IN_DP = 36;
    private static final int TOP_ICON_MINOR_SIZE_IN_DP = 24;
    private static final int TOP_ICON_MARGIN_SIZE_IN_DP = 6;
    /**
     * A URL top button is 34dp with 7dp margins on every side, giving 34 + 2*7 = 48dp, the same
     * footprint as a resource button sized to ICON_HEIGHT_IN_DP.
     */
    private static final int URL_MARGIN_IN_DP = 7;
    private static final int URL_HEIGHT_IN_DP = 34;
    private static final int ICON_HEIGHT_IN_DP = 48;

    /**
     * In the all-top style, scrollPage scales the current nav item between 0.7 and 1.0 while
     * dragging. navPopUp then bumps it from 1.0 to 1.2 and back.
     */
    private static final float ALL_TOP_BASE_SCALE = 0.7f;
    private static final float NAV_POP_UP_SCALE = 1.2f;
    private static final int NAV_ANIM_DURATION = 200;

    protected static final int TAB_STYLE_NORMAL = 0;
    /**
     * Alias of TAB_STYLE_NORMAL, so both names select the same bottom-tab layout and branches.
     */
    protected static final int TAB_STYLE_BOTTOM_TAB = TAB_STYLE_NORMAL;
    protected static final int TAB_STYLE_ALL_TOP = 1;
    protected static final int TAB_STYLE_CENTER_TOP = 2;

    private ViewPager2 mViewPager;
    private STabPageInfo[] mTabPageInfoList;

    /**
     * Style flags a subclass sets in onFrameworkCreate. They must be set there, because onCreate
     * reads tabStyle to choose the layout right after that call, and init reads the rest.
     */
    protected int tabStyle = TAB_STYLE_NORMAL;
    protected boolean showTabIcons = true;
    protected boolean showHeader = true;
    protected boolean centerHeader = false;
    protected boolean boldTitle = false;
    protected boolean gradientHeader = false;

    protected int centerButtonResId = 0;
    protected int homePageIndex = 0;
    protected int tabIconWidthDp = 18;

    /**
     * The red-dot anchor. A non-negative faqRedDotPageIndex places the dot on that page's tab icon
     * in the normal style. Otherwise faqRedDotButtonIndex picks a header button: 0 for the left
     * button, any other non-negative value for the right one. The offsets are in dp.
     */
    protected int faqRedDotPageIndex = -1;
    protected int faqRedDotButtonIndex = -1;
    protected float faqRedDotButtonOffsetDpX = -16;
    protected float faqRedDotButtonOffsetDpY = 9;

    private boolean mIsRtl;
    private int mCurPageIndex = 0;
    /**
     * A page requested through selectPage before init finished. -1 means none is pending.
     */
    private int mToSelectPageIndex = -1;
    /**
     * False while init is building the pager and views. It makes the scroll callbacks ignore
     * events and makes selectPage defer.
     */
    private boolean mUpdateFinished = false;
    /**
     * Set when the page change comes from a tab click or selectPage, so scrollPage does not
     * animate nav scaling during that programmatic transition. onScrolledAtPage and scrollToPage
     * clear it.
     */
    private boolean mDoNotScroll = false;

    private static void log(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    /**
     * Filled by STabPagerAdapter.createFragment, indexed by page. A slot stays null until the
     * adapter creates that page.
     */
    private SPageFragmentBase[] mPageFragments;

    private SPageFragmentBase getCurTab() {
        return getTab(mCurPageIndex);
    }

    /**
     * Returns null for an index out of range. If the cached slot is empty, it searches the
     * fragment manager for a page fragment whose name() equals the page info's name. This covers
     * page fragments that exist in the fragment manager without having been recorded by
     * createFragment. A null or empty name skips the search.
     */
    private SPageFragmentBase getTab(int tabIndex) {
        if (mPageFragments!= null && tabIndex >=0 && tabIndex < mPageFragments.length) {
            String name = "";
            if (tabIndex < mTabPageInfoList.length) {
                name = mTabPageInfoList[tabIndex].name;
            }
            SPageFragmentBase frg = mPageFragments[tabIndex];
            if (frg == null && name != null && !name.isEmpty()) {
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    if (f instanceof SPageFragmentBase) {
                        SPageFragmentBase pfb = (SPageFragmentBase)f;
                        if (name.equals(pfb.name())) {
                            return pfb;
                        }
                    }
                }
            }
            return frg;
        }
        return null;
    }

    private int getTabCount() {
        return mPageFragments == null ? 0 : mPageFragments.length;
    }

    /**
     * Requires mTabPageInfoList, mPageFragments and the content view to be set, which onCreate
     * does first. The page to select is captured before the views are built, because updateTitle
     * may clamp mCurPageIndex. Selection runs only after mUpdateFinished is true, so it goes
     * straight to the pager instead of being deferred again.
     */
    private void init() {
        log("init");

        mUpdateFinished = false;
        mToSelectPageIndex = mCurPageIndex;

        mViewPager = findViewById(R.id.slib_avt_vp_cont);
        mViewPager.setOffscreenPageLimit(BUFFERED_PAGE_MAX_SIZE - 1);
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);

        STabPagerAdapter pagerAdapter = new STabPagerAdapter(this);
        mViewPager.setAdapter(pagerAdapter);

        // Order matters here. updateTitle clamps the index and hides the left button and its gap,
        // and updateTopButton then shows the left button again if the page configures one.
        updateTitle();
        updateTopButton();
        setupNav();
        scrollPageReset();

        mUpdateFinished = true;
        selectPage(mToSelectPageIndex);
    }

    private SHandler mHandler;
    /**
     * Drives all page-change handling. An offset of exactly 0 means the pager rests on a page, and
     * every other offset is an in-progress drag or smooth scroll.
     */
    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);

            if (!mUpdateFinished)
                return;

            // Settled on a page different from the current one: commit the change, then post the
            // nav pop-up 30ms later. mHandler is created lazily, and onPause clears it so pending
            // pop-ups die with the pause.
            if (positionOffset == 0) {
                if (position != mCurPageIndex) {
                    log("onScrolledAtPage at " + position);
                    onScrolledAtPage(position);
                    if (mHandler == null)
                        mHandler = new SHandler();
                    mHandler.postDelayed(mAnimRunnable, 30);

                }
                return;
            }

            if (!mDoNotScroll) {
                scrollPage(position, positionOffset);
            }

            // Posting defers the fragment notification until after the callback returns. getCurTab
            // is evaluated when the runnable runs, so it sees the page current at that moment.
            new SHandler().post(() -> {
                SPageFragmentBase pageFragment = getCurTab();
                if (pageFragment != null) {
                    pageFragment.onPageScroll(positionOffset);
                }
            });
        }

        @Override
        public void onPageSelected(int position) {
            log("onPageSelected: " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            log("onPageScrollStateChanged: " + state);
            // scrollPageReset is called when scrolling goes idle and once in init.
            if (mUpdateFinished && state == ViewPager2.SCROLL_STATE_IDLE) {
                scrollPageReset();
            }
        }
    };

    public abstract STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState);
    public abstract SPageFragmentBase createPage(int position);

    /**
     * Configures one header image button and returns it only if it will be shown. A resource id
     * wins over a URL. With neither, the button is hidden and its click listener is cleared, and
     * null is returned so the caller attaches no listener.
     */
    private ImageView prepareTopButton(int buttonId, int resId, String url) {
        ImageView topBtn = findViewById(buttonId);
        if (topBtn == null)
            return null;

        if (resId != 0) {
            topBtn.setVisibility(View.VISIBLE);
            topBtn.setScaleType(ImageView.ScaleType.CENTER);
            topBtn.setImageResource(resId);

            // Assumes the button's layout params are MarginLayoutParams. A resource icon fills the
            // full 48dp square with no margins.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topBtn.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.width = SScreen.dp2Px(ICON_HEIGHT_IN_DP);
            layoutParams.height = layoutParams.width;
            topBtn.setLayoutParams(layoutParams);
            return topBtn;
        }

        if (url != null && !url.isEmpty()) {
            topBtn.setVisibility(View.VISIBLE);
            topBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);

            int margin = SScreen.dp2Px(URL_MARGIN_IN_DP);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topBtn.getLayoutParams();
            layoutParams.topMargin = margin;
            layoutParams.bottomMargin = margin;
            layoutParams.rightMargin = margin;
            layoutParams.leftMargin = margin;
            layoutParams.width = SScreen.dp2Px(URL_HEIGHT_IN_DP);
            layoutParams.height = layoutParams.width;
            topBtn.setLayoutParams(layoutParams);

            try {
                // Half of the 34dp side as corner radius makes the loaded image round. Load
                // failures thrown here are only logged, and the button stays visible.
                int radius = SScreen.dp2Px(URL_HEIGHT_IN_DP) / 2;
                Glide.with(this)
                        .load(url)
                        .transform(new RoundedCorners(radius))
                        .into(topBtn);
            } catch (Exception e) {
                log("Exception: " + e);
            }
            return topBtn;
        }

        // In the centre-top style, or the normal style with a centred header, the empty button
        // becomes INVISIBLE and keeps its layout space. In every other case it is GONE and frees
        // its space.
        if (tabStyle != TAB_STYLE_CENTER_TOP && (tabStyle != TAB_STYLE_NORMAL || !centerHeader)) {
            topBtn.setVisibility(View.GONE);
        } else {
            topBtn.setVisibility(View.INVISIBLE);
        }
        topBtn.setOnClickListener(null);
        return null;
    }

    /**
     * Both listeners look up the current tab at click time, so they stay correct after a page
     * change even if this method is not rerun.
     */
    private void updateTopButton() {
        STabPageInfo pageInfo = mTabPageInfoList[mCurPageIndex];

        View v = prepareTopButton(R.id.slib_avt_sib_button,
                pageInfo.pageTopBtnResId,
                pageInfo.pageTopBtnUrl);
        if (v != null) {
            v.setOnClickListener(view -> {
                SPageFragmentBase pageFragment = getCurTab();
                if (pageFragment != null) {
                    pageFragment.onTopBtnClick();
                }
            });
        }

        v = prepareTopButton(R.id.slib_avt_sib_button_left,
                pageInfo.pageTopBtnLeftResId,
                pageInfo.pageTopBtnLeftUrl);
        if (v != null) {
            v.setOnClickListener(view -> {
                SPageFragmentBase pageFragment = getCurTab();
                if (pageFragment != null) {
                    pageFragment.onTopBtnLeftClick();
                }
            });
        }
    }

    /**
     * Does nothing if the layout has no header. If mCurPageIndex is past the end of the page list,
     * it is clamped to the last page here, and the rest of the class then indexes with that
     * clamped value. Title text falls back from the literal title to titleResId to an empty
     * string.
     */
    private void updateTitle() {
        log("updateTitle: " + mCurPageIndex);

        View headerLay = findViewById(R.id.slib_avt_lay_title);
        if (headerLay == null)
            return;

        if (!showHeader) {
            headerLay.setVisibility(View.GONE);
            return;
        }

        headerLay.setVisibility(View.VISIBLE);

        if (mTabPageInfoList == null || mTabPageInfoList.length == 0)
            return;

        if (mCurPageIndex >= mTabPageInfoList.length) {
            mCurPageIndex = mTabPageInfoList.length - 1;
        }

        STabPageInfo tabPageInfo = mTabPageInfoList[mCurPageIndex];

        STextView title = findViewById(R.id.slib_avt_stv_title);
        String strTitle = tabPageInfo.title;
        if (strTitle == null) {
            if (tabPageInfo.titleResId != 0) {
                strTitle = getString(tabPageInfo.titleResId);
            } else {
                strTitle = "";
            }
        }
        title.setBold(boldTitle);
        title.setText(strTitle);
        title.setOnClickListener(view -> {
            SPageFragmentBase pageFragment = getCurTab();
            if (pageFragment != null) {
                pageFragment.onTitleBtnClick();
            }
        });

        // Resets the left header button and its gap. INVISIBLE keeps space for a centred header,
        // and GONE collapses it. updateTopButton may make the button visible again afterwards. The
        // gap view is assumed present whenever the button is.
        View button = findViewById(R.id.slib_avt_sib_button_left);
        View space = findViewById(R.id.slib_avt_v_gap_left);
        if (button != null) {
            if (centerHeader) {
                button.setVisibility(View.INVISIBLE);
                space.setVisibility(View.INVISIBLE);
            } else {
                button.setVisibility(View.GONE);
                space.setVisibility(View.GONE);
            }
        }

        if (tabPageInfo.titleDrawableLeftResId != 0 || tabPageInfo.titleDrawableRightResId != 0) {
            title.setDrawables(tabPageInfo.titleDrawableLeftResId, tabPageInfo.titleDrawableRightResId);
        } else {
            title.setDrawables(0, 0);
        }

        View statusLay = findViewById(R.id.slib_avt_lay_status_bar);
        if (gradientHeader) {
            statusLay.setBackgroundResource(R.drawable.xml_tab_header_bg);
            headerLay.setBackgroundResource(R.drawable.xml_tab_header_bg);
        } else {
            // Without a gradient, the status bar and header both take the current page's title
            // colour, so a page change in the normal style recolours them.
            int headerBgColor1 = ContextCompat.getColor(this, tabPageInfo.titleColorResId);
            statusLay.setBackgroundColor(headerBgColor1);
            headerLay.setBackgroundColor(headerBgColor1);
        }
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    public void onCenterButtonClicked(int curPage) {
        log("onCenterButtonClicked " + curPage);
    }

    /**
     * Marks the coming transition as programmatic so nav items are not scaled while the pager
     * scrolls. The page change itself is committed later, in onPageScrolled.
     */
    private void onTabItemClick(int newPageIndex) {
        mDoNotScroll = true;
        mViewPager.setCurrentItem(newPageIndex);
    }

    /**
     * Only the all-top style reacts. The scale tracks how close the current page is. If position
     * is the current page, the current page is leaving: offset 0.25 gives 0.7 + 0.75*0.3 = 0.925.
     * Otherwise the pager sits before it, so the offset is how far the current page is visible:
     * 0.25 gives 0.7 + 0.25*0.3 = 0.775.
     */
    private void scrollPage(int position, float positionOffset) {
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            ViewGroup navLay = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= navLay.getChildCount())
                return;

            LinearLayout item = (LinearLayout) navLay.getChildAt(mCurPageIndex);
            float scale = ALL_TOP_BASE_SCALE;
            if (position == mCurPageIndex)
                scale += (1 - positionOffset) * (1 - ALL_TOP_BASE_SCALE);
            else
                scale += positionOffset * (1 - ALL_TOP_BASE_SCALE);

            item.setScaleX(scale);
            item.setScaleY(scale);
        }
    }

    private void scrollPageReset() {
    }

    private AnimatorSet mAnimatorSet;

    /**
     * Kept as a single field so onPause can remove exactly the runnable that onPageScrolled
     * posted.
     */
    private final Runnable mAnimRunnable = this::navPopUp;

    /**
     * Cancels any running pop-up, then scales the current all-top nav item from 1.0 to 1.2 over
     * 200ms. When that ends, navResume shrinks it back.
     */
    private void navPopUp() {
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            ViewGroup navLay = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= navLay.getChildCount())
                return;

            LinearLayout item = (LinearLayout) navLay.getChildAt(mCurPageIndex);

            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }

            mAnimatorSet = new AnimatorSet();

            List<Animator> animList = new ArrayList<>();

            ObjectAnimator animXGrow = new ObjectAnimator();
            animXGrow.setTarget(item);
            animXGrow.setPropertyName("scaleX");
            animXGrow.setFloatValues(1F, NAV_POP_UP_SCALE);
            animList.add(animXGrow);

            ObjectAnimator animYGrow = new ObjectAnimator();
            animYGrow.setTarget(item);
            animYGrow.setPropertyName("scaleY");
            animYGrow.setFloatValues(1F, NAV_POP_UP_SCALE);
            animList.add(animYGrow);

            mAnimatorSet.setInterpolator(new LinearInterpolator());
            mAnimatorSet.setDuration(NAV_ANIM_DURATION);
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    navResume();
                }
            });
            mAnimatorSet.playTogether(animList);
            mAnimatorSet.start();
        }
    }

    /**
     * The null check stops a second phase from starting once the set has been cleared. The shrink
     * from 1.2 to 1.0 takes half the grow time (100ms), and its end listener clears mAnimatorSet
     * so the next pop-up starts fresh.
     */
    private void navResume() {
        if (mAnimatorSet == null)
            return;

        if (tabStyle == TAB_STYLE_ALL_TOP) {
            ViewGroup navLay = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= navLay.getChildCount())
                return;

            LinearLayout item = (LinearLayout) navLay.getChildAt(mCurPageIndex);

            mAnimatorSet = new AnimatorSet();
            List<Animator> animList = new ArrayList<>();

            ObjectAnimator animXResume = new ObjectAnimator();
            animXResume.setTarget(item);
            animXResume.setPropertyName("scaleX");
            animXResume.setFloatValues(NAV_POP_UP_SCALE, 1F);
            animList.add(animXResume);

            ObjectAnimator animYResume = new ObjectAnimator();
            animYResume.setTarget(item);
            animYResume.setPropertyName("scaleY");
            animYResume.setFloatValues(NAV_POP_UP_SCALE, 1F);
            animList.add(animYResume);

            mAnimatorSet.setInterpolator(new LinearInterpolator());
            mAnimatorSet.setDuration(NAV_ANIM_DURATION / 2);
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    mAnimatorSet = null;
                }
            });
            mAnimatorSet.playTogether(animList);
            mAnimatorSet.start();
        }
    }

    /**
     * Ignores indexes beyond the page list. The red-dot refresh runs before the index changes.
     * Only the normal style redraws the title per page. The other styles keep the header set up in
     * init but still refresh the top buttons and nav.
     */
    private void onScrolledAtPage(int newPageIndex) {
        if (mTabPageInfoList != null && newPageIndex < mTabPageInfoList.length) {
            log("onScrolledAtPage");

            onRdmUpdate();

            mDoNotScroll = false;
            mCurPageIndex = newPageIndex;

            if (tabStyle == TAB_STYLE_NORMAL) {
                updateTitle();
            }

            updateTopButton();
            updateNav();
        }
    }

    /**
     * Styles one nav slot as selected (index equals mCurPageIndex) or not, using the page's
     * highlight or dimmed icon. A zero icon resource hides the icon. Icon size changes are applied
     * only in the all-top style, because only that branch modified the layout params.
     */
    private void setupTabItems(ImageView tabIcon, TextView tabText, STabPageInfo tabPageInfo, int index) {
        ViewGroup.MarginLayoutParams iconLayParms = (ViewGroup.MarginLayoutParams) tabIcon.getLayoutParams();

        log("mCurPageIndex " + mCurPageIndex);
        log("mCurPageIndex i " + index);
        if (index == mCurPageIndex) {
            if (tabStyle == TAB_STYLE_ALL_TOP) {
                iconLayParms.width = SScreen.dp2Px(TOP_ICON_MAJOR_SIZE_IN_DP);
                iconLayParms.height = SScreen.dp2Px(TOP_ICON_MAJOR_SIZE_IN_DP);
                iconLayParms.topMargin = SScreen.dp2Px(0);
                tabText.setVisibility(View.VISIBLE);
            } else if (tabStyle == TAB_STYLE_CENTER_TOP) {
                tabText.setVisibility(View.VISIBLE);
                tabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            }

            if (tabPageInfo.pageHiIconResId == 0) {
                tabIcon.setVisibility(View.GONE);
            } else {
                tabIcon.setVisibility(View.VISIBLE);
                tabIcon.setImageResource(tabPageInfo.pageHiIconResId);
            }

            // If the colorTabHighlight resource resolves to 0 (fully transparent), the page's
            // title colour is used instead.
            int tabHighlightColor = ContextCompat.getColor(this, R.color.colorTabHighlight);
            if (tabHighlightColor == 0)
                tabHighlightColor = ContextCompat.getColor(this, tabPageInfo.titleColorResId);
            tabText.setTextColor(tabHighlightColor);
        } else {
            if (tabStyle == TAB_STYLE_ALL_TOP) {
                iconLayParms.width = SScreen.dp2Px(TOP_ICON_MINOR_SIZE_IN_DP);
                iconLayParms.height = SScreen.dp2Px(TOP_ICON_MINOR_SIZE_IN_DP);
                iconLayParms.topMargin = SScreen.dp2Px(TOP_ICON_MARGIN_SIZE_IN_DP);
                tabText.setVisibility(View.GONE);
            } else if (tabStyle == TAB_STYLE_CENTER_TOP) {
                tabText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                tabText.setVisibility(View.VISIBLE);
            }

            if (tabPageInfo.pageBgIconResId == 0) {
                tabIcon.setVisibility(View.GONE);
            } else {
                tabIcon.setVisibility(View.VISIBLE);
                tabIcon.setImageResource(tabPageInfo.pageBgIconResId);
            }

            tabText.setTextColor(ContextCompat.getColor(this, R.color.colorTabDimmed));
        }

        if (tabStyle == TAB_STYLE_ALL_TOP)
            tabIcon.setLayoutParams(iconLayParms);

        tabText.setText(getString(tabPageInfo.tabNameResId));
        tabIcon.setAlpha(1F);
        tabText.setAlpha(1F);
    }

    /**
     * Builds the nav bar once, from init. In the normal style the layout's children are slots: 0
     * to 2 before the centre button, 3 for the centre button, 4 onward after it. Pages are split
     * between the two halves. In the centre-top style, two leading children are skipped and each
     * tab then takes three consecutive children (container, icon, text). For example, 20 children
     * give (20 - 2)/3 = 6 tabs.
     */
    private void setupNav() {
        if (mTabPageInfoList == null || mTabPageInfoList.length == 0)
            return;

        LinearLayout navLay = findViewById(R.id.slib_avt_lay_nav);
        final LinearLayout lineLay = findViewById(R.id.slib_avt_lay_line);

        if (showTabIcons) {
            navLay.setVisibility(View.VISIBLE);
            if (lineLay != null)
                lineLay.setVisibility(View.VISIBLE);

            if (tabStyle == TAB_STYLE_NORMAL) {
                ImageView sibCenter = findViewById(R.id.slib_avt_sib_center);
                if (centerButtonResId == 0) {
                    sibCenter.setVisibility(View.GONE);
                } else {
                    sibCenter.setImageResource(centerButtonResId);
                    sibCenter.setVisibility(View.VISIBLE);
                }

                sibCenter.setOnClickListener(v -> onCenterButtonClicked(mCurPageIndex));
            }

            int offset = 0;
            int plus = 1;
            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                offset = 2;
                plus = 3;
            }

            // Example for the normal style with 5 pages. Left slots 0 to 2 are visible because i
            // <= (5-1)/2 = 2, and show pages 0 to 2. Right slot 4 shows page (5+1)/2 + 4 - 4 = 3,
            // and slot 5 shows page 4. Slots up to 3 + 5/2 = 5 are visible, so slot 6 and later
            // are hidden.
            for (int i = 0; i < (navLay.getChildCount() - offset)/plus; i++) {
                final int index;
                if (tabStyle == TAB_STYLE_CENTER_TOP) {
                    if (i >= TAB_PAGE_MAX)
                        break;

                    index = i;
                } else if (tabStyle == TAB_STYLE_NORMAL && i > 3) {
                    // slots after the center button map to the second half of the pages
                    index = (mTabPageInfoList.length + 1) / 2 + i - 4;
                } else {
                    index = i;
                }

                boolean visible = true;
                if (tabStyle == TAB_STYLE_NORMAL) {
                    if (i == 3) {
                        // Here index equals i, so this is always child 3, the centre-button slot.
                        // It is shown only when a centre button resource is configured, and it
                        // never gets a page.
                        LinearLayout tabItem = (LinearLayout)navLay.getChildAt(index);
                        if (centerButtonResId == 0) {
                            tabItem.setVisibility(View.GONE);
                        } else {
                            tabItem.setVisibility(View.VISIBLE);
                        }
                        continue;
                    }

                    visible = false;
                    if (i >= 3) {
                        if (i <= 3 + mTabPageInfoList.length / 2) {
                            visible = true;
                        }
                    } else {
                        if (i <= (mTabPageInfoList.length - 1) / 2) {
                            visible = true;
                        }
                    }
                } else if (tabStyle == TAB_STYLE_ALL_TOP) {
                    if (i >= TAB_PAGE_MAX)
                        break;
                    if (i >= mTabPageInfoList.length)
                        visible = false;
                } else {
                    if (i >= mTabPageInfoList.length)
                        visible = false;
                }

                log("== i " + i);
                log("== index " + index);
                log("== visible " + visible);

                if (tabStyle == TAB_STYLE_CENTER_TOP) {
                    // Child positions for tab i are 2 + 3i, then +1 and +2. Tab 1, for example,
                    // uses children 5, 6 and 7.
                    View tabItemLay = navLay.getChildAt((offset + i * plus));
                    ImageView tabIcon = (ImageView)navLay.getChildAt((offset + i * plus) + 1);
                    TextView tabText = (TextView)navLay.getChildAt((offset + i * plus) + 2);

                    if (visible) {
                        setupTabItems(tabIcon, tabText, mTabPageInfoList[i], i);
                        tabItemLay.setVisibility(View.VISIBLE);

                        tabIcon.setVisibility(View.VISIBLE);
                        tabText.setVisibility(View.VISIBLE);

                        // Each listener captures its own final index, so clicks select the page
                        // that slot was built for.
                        tabIcon.setOnClickListener(v -> onTabItemClick(index));
                        tabText.setOnClickListener(v -> onTabItemClick(index));
                    } else {
                        tabItemLay.setVisibility(View.GONE);

                        tabIcon.setVisibility(View.GONE);
                        tabText.setVisibility(View.GONE);
                    }
                } else {
                    LinearLayout tabItem = (LinearLayout)navLay.getChildAt(i);

                    if (visible) {
                        setupTabItems((ImageView) tabItem.getChildAt(0), (TextView) tabItem.getChildAt(1), mTabPageInfoList[index], index);

                        tabItem.setVisibility(View.VISIBLE);
                        tabItem.setOnClickListener(v -> onTabItemClick(index));
                    } else {
                        tabItem.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            navLay.setVisibility(View.GONE);

            if (lineLay != null)
                lineLay.setVisibility(View.GONE);
        }
    }

    /**
     * Restyles the nav after each page change using the same slot-to-page mapping as setupNav. For
     * the normal and all-top styles it only restyles visible slots and leaves the visibility that
     * setupNav set. It also resets each item to scale 1 with a bottom-left pivot, undoing any
     * scaling scrollPage left behind.
     */
    private void updateNav() {
        if (!showTabIcons || mTabPageInfoList == null || mTabPageInfoList.length == 0)
            return;

        log("updateNav: " + mCurPageIndex);

        ViewGroup navLay = findViewById(R.id.slib_avt_lay_nav);

        int offset = 0;
        int plus = 1;
        if (tabStyle == TAB_STYLE_CENTER_TOP) {
            offset = 2;
            plus = 3;
        }

        for (int i = 0; i < (navLay.getChildCount() - offset)/plus; i++) {
            final int index;
            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                if (i >= TAB_PAGE_MAX)
                    break;

                index = i;
            } else if (tabStyle == TAB_STYLE_NORMAL && i > 3) {
                // slots after the center button map to the second half of the pages
                index = (mTabPageInfoList.length + 1) / 2 + i - 4;
            } else {
                index = i;
            }

            boolean visible = true;
            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                if (i >= mTabPageInfoList.length)
                    visible = false;
            } else {
                LinearLayout tabItem = (LinearLayout) navLay.getChildAt(i);
                tabItem.setPivotX(0);
                tabItem.setPivotY(tabItem.getHeight());
                tabItem.setScaleX(1F);
                tabItem.setScaleY(1F);

                if (tabStyle == TAB_STYLE_NORMAL) {
                    if (i == 3) {
                        if (centerButtonResId == 0) {
                            tabItem.setVisibility(View.GONE);
                        } else {
                            tabItem.setVisibility(View.VISIBLE);
                        }
                        continue;
                    }

                    visible = false;
                    if (i >= 3) {
                        if (i <= 3 + mTabPageInfoList.length / 2) {
                            visible = true;
                        }
                    } else {
                        if (i <= (mTabPageInfoList.length - 1) / 2) {
                            visible = true;
                        }
                    }
                } else if (tabStyle == TAB_STYLE_ALL_TOP) {
                    if (i >= TAB_PAGE_MAX)
                        break;
                    if (i >= mTabPageInfoList.length)
                        visible = false;
                } else {
                    if (i >= mTabPageInfoList.length)
                        visible = false;
                }
            }

            log("-- i " + i);
            log("-- index " + index);
            log("-- visible " + visible);

            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                View tabItemLay = navLay.getChildAt((offset + i * plus));
                ImageView tabIcon = (ImageView)navLay.getChildAt((offset + i * plus) + 1);
                TextView tabText = (TextView)navLay.getChildAt((offset + i * plus) + 2);

                if (visible) {
                    tabItemLay.setVisibility(View.VISIBLE);

                    tabIcon.setVisibility(View.VISIBLE);
                    tabText.setVisibility(View.VISIBLE);

                    setupTabItems(tabIcon, tabText, mTabPageInfoList[i], i);
                } else {
                    tabItemLay.setVisibility(View.GONE);

                    tabIcon.setVisibility(View.GONE);
                    tabText.setVisibility(View.GONE);
                }
            } else {
                LinearLayout tabItem = (LinearLayout) navLay.getChildAt(i);
                if (visible) {
                    setupTabItems((ImageView) tabItem.getChildAt(0), (TextView) tabItem.getChildAt(1), mTabPageInfoList[index], index);
                }
            }
        }
    }

    /**
     * Positions the shared red-dot view, or hides it when have is false or no anchor applies. If
     * the nav has not been laid out yet (zero width or height), the dot stays hidden and the
     * method retries every 10ms until the nav has a size.
     */
    private void updateRedDot(boolean have) {
        View view = findViewById(R.id.slib_avt_iv_red_dot);
        if (view == null)
            return;

        if (!have) {
            view.setVisibility(View.INVISIBLE);
            return;
        }

        ViewGroup navLay = findViewById(R.id.slib_avt_lay_nav);

        int index;
        // Converts a page index to its normal-style nav slot, inverting setupNav's mapping. With 5
        // pages, page 3 is past (5-1)/2 = 2, so its slot is 3 + 4 - (5+1)/2 = 4. Pages in the
        // first half keep their own index as the slot.
        if (showTabIcons && tabStyle == TAB_STYLE_NORMAL && faqRedDotPageIndex >= 0) {
            index = faqRedDotPageIndex;
            if (index > (mTabPageInfoList.length - 1) / 2) {
                index += 4;
                index -= (mTabPageInfoList.length + 1) / 2;
            }

            if (index < 0 || index >= navLay.getChildCount()) {
                view.setVisibility(View.INVISIBLE);
                return;
            }

            LinearLayout tabItem = (LinearLayout) navLay.getChildAt(index);
            if (navLay.getWidth() <= 0 || navLay.getHeight() <= 0) {
                view.setVisibility(View.INVISIBLE);
                view.postDelayed(() -> updateRedDot(true), 10);
            } else {
                view.setVisibility(View.VISIBLE);
                float navX = navLay.getX();
                float navY = navLay.getY();
                float navItemX = navX + tabItem.getX();
                float navItemY = navY + tabItem.getY();
                View iconView = tabItem.getChildAt(0);
                // The dot's centre sits at the icon's horizontal centre, shifted by half of
                // tabIconWidthDp toward the end side: right in LTR, left in RTL. It is raised by
                // 30% of its own height above the icon's top.
                float newX = navItemX + iconView.getX();
                float iconWidth = mIsRtl ?
                        iconView.getWidth() - SScreen.dp2Px(tabIconWidthDp) :
                        iconView.getWidth() + SScreen.dp2Px(tabIconWidthDp);
                newX += iconWidth / 2;
                newX -= view.getWidth() * 0.5f;
                float newY = navItemY + iconView.getY();
                newY -= view.getHeight() * 0.3f;
                view.setX(newX);
                view.setY(newY);
            }
            return;
        }

        if (tabStyle == TAB_STYLE_NORMAL || tabStyle == TAB_STYLE_CENTER_TOP) {
            if (faqRedDotButtonIndex < 0) {
                view.setVisibility(View.INVISIBLE);
                return;
            }

            if (navLay.getWidth() <= 0 || navLay.getHeight() <= 0) {
                view.setVisibility(View.INVISIBLE);
                view.postDelayed(() -> updateRedDot(true), 10);
            } else {
                view.setVisibility(View.VISIBLE);
                View btnView;
                if (faqRedDotButtonIndex == 0) {
                    btnView = findViewById(R.id.slib_avt_sib_button_left);
                } else {
                    btnView = findViewById(R.id.slib_avt_sib_button);
                }
                // Header button positions are offset by the origin of the layout holding them: the
                // title bar in the normal style, the nav layout in the centre-top style. The dot
                // is anchored at the button's right edge plus the configurable dp offsets.
                View btnLay = (View) btnView.getParent();
                float navItemX = btnLay.getX() + btnView.getX();
                float navItemY = btnLay.getY() + btnView.getY();
                float newX = navItemX + btnView.getWidth();
                newX += SScreen.dpToPx(faqRedDotButtonOffsetDpX);
                float newY = navItemY;
                newY += SScreen.dpToPx(faqRedDotButtonOffsetDpY);

                view.setX(newX);
                view.setY(newY);
            }
            return;
        }

        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Called on every settled page change to ask the red-dot source to refresh.
     */
    public void onRdmUpdate() {
        rdm.onResume();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_avt_lay_password_protect;
        adNotifyBarResId = R.id.slib_avt_anb_bar;

        log("onCreate");

        mIsRtl = SScreen.isRTL();

        // The page list and style flags must come first, because tabStyle picks the layout below
        // and the list length sizes mPageFragments. An unknown tabStyle falls back to the normal
        // layout.
        mTabPageInfoList = onFrameworkCreate(savedInstanceState);

        log("tabStyle " + tabStyle);

        int resId = R.layout.slib_activity_tab;
        switch (tabStyle) {
            case TAB_STYLE_NORMAL:
                resId = R.layout.slib_activity_tab;
                break;
            case TAB_STYLE_ALL_TOP:
                resId = R.layout.slib_activity_tab_all_top;
                break;
            case TAB_STYLE_CENTER_TOP:
                resId = R.layout.slib_activity_tab_center_top;
                break;
        }
        // Allocated before init sets the adapter, because getItemCount and createFragment read
        // this array.
        mPageFragments = new SPageFragmentBase[mTabPageInfoList.length];
        setContentView(resId);

        // The callback forwards each red-dot state change to updateRedDot for the two codes
        // combined here.
        rdm.registerMenu(SRedDotManager.RED_DOT_MENU_TAB, SRedDotManager.RED_DOT_CODE_FAQ | SRedDotManager.RED_DOT_CODE_AUTH_WORK, have -> {
            log("SRedDotManager onUpdate " + have);
            updateRedDot(have);
        });

        // Set just before init, which selects this page once setup is done.
        mCurPageIndex = homePageIndex;
        init();
    }

    @Override
    public void onDestroy() {
        // Unregisters the page callback first so no scroll events reach the pages while they are
        // released. getTab is used instead of the raw array so that fragments found through the
        // fragment manager are released too.
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        for (int i = 0; i < getTabCount(); i++) {
            SFragment tab = getTab(i);
            if (tab != null) {
                tab.onRelease();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops any pending pop-up and stops a running animation. mHandler is set to null so
        // onPageScrolled creates a new one after resume.
        if (mHandler != null) {
            mHandler.removeCallbacks(mAnimRunnable);
            mHandler = null;
        }

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**
     * Unlike selectPage, this leaves nav scaling on so the nav follows the scroll. Negative pages
     * are not filtered here. Index bookkeeping happens when the scroll settles.
     */
    public void scrollToPage(int page) {
        if (mTabPageInfoList != null && page < mTabPageInfoList.length) {
            mDoNotScroll = false;
            mViewPager.setCurrentItem(page);
        }
    }

    /**
     * Out-of-range indexes are ignored. Before init finishes, the request is only remembered in
     * mToSelectPageIndex, and init applies it. The last such call wins.
     */
    public void selectPage(int pageIndex) {
        if (mTabPageInfoList != null && pageIndex >= 0 && pageIndex < mTabPageInfoList.length) {
            log("selectPage out " + pageIndex);

            if (!mUpdateFinished) {
                mToSelectPageIndex = pageIndex;
                return;
            }

            mToSelectPageIndex = -1;
            log("selectPage in " + pageIndex);
            mDoNotScroll = true;
            mViewPager.setCurrentItem(pageIndex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed when it is disabled, or when the current page handles it.
        // Otherwise default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBackKey)
                return true;

            SFragment pageFragment = getCurTab();
            if (pageFragment != null && pageFragment.onBackPressed())
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the system-bar setup on every resume using this activity's status and
        // navigation bar views.
        setupSystemBars(this, R.id.slib_avt_lay_status_bar, R.id.slib_avt_lay_navigation_bar);
    }

    @SuppressWarnings("unused")
    public void setStatusBarColor(int color) {
        View statusBar = findViewById(R.id.slib_avt_lay_status_bar);
        statusBar.setBackgroundColor(color);
    }

    @SuppressWarnings("unused")
    public void clrStatusBarColor() {
        // Restores the status-bar background that updateTitle uses for the current page, or
        // transparent when the header is hidden. It is the counterpart of setStatusBarColor.
        View statusBar = findViewById(R.id.slib_avt_lay_status_bar);
        if (showHeader) {
            if (gradientHeader) {
                statusBar.setBackgroundResource(R.drawable.xml_tab_header_bg);
            } else {
                statusBar.setBackgroundColor(ContextCompat.getColor(this, mTabPageInfoList[mCurPageIndex].titleColorResId));
            }
        } else {
            statusBar.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @SuppressWarnings("unused")
    public void setBgColor(int color) {
        View body = findViewById(R.id.slib_avt_lay_body);
        body.setBackgroundColor(color);
    }

    @SuppressWarnings("unused")
    public void updateCurrentPage() {
        // Posted so the update runs after the current call returns. The page is looked up when the
        // runnable runs.
        new SHandler().post(() -> {
            SFragment pageFragment = getCurTab();
            if (pageFragment != null) {
                pageFragment.update();
            }
        });
    }

    /**
     * Stores the icon in the page info. The view is refreshed only if that page is current; other
     * pages pick it up when updateTopButton runs on their page change. A resource id of 0 hides
     * the button unless the page has a URL.
     */
    @SuppressWarnings("unused")
    public void setTopButton(int tabIndex, int resId) {
        if (tabIndex < 0 || tabIndex >= mTabPageInfoList.length)
            return;

        mTabPageInfoList[tabIndex].pageTopBtnResId = resId;

        if (tabIndex == mCurPageIndex) {
            updateTopButton();
        }
    }

    @SuppressWarnings("unused")
    public void setTopButton(int tabIndex, int resId, int leftResId, String url, String leftUrl) {
        if (tabIndex < 0 || tabIndex >= mTabPageInfoList.length)
            return;

        STabPageInfo tabPageInfo = mTabPageInfoList[tabIndex];
        tabPageInfo.pageTopBtnResId = resId;
        tabPageInfo.pageTopBtnUrl = url;
        tabPageInfo.pageTopBtnLeftResId = leftResId;
        tabPageInfo.pageTopBtnLeftUrl = leftUrl;

        if (tabIndex == mCurPageIndex) {
            updateTopButton();
        }
    }

    @SuppressWarnings("unused")
    public void setTitleDrawables(int tabIndex, int leftResId, int rightResId) {
        // Ignored when the header is hidden. Otherwise the drawables are stored and, for the
        // current page, applied directly to the title view.
        if (!showHeader || tabIndex < 0 || tabIndex >= mTabPageInfoList.length)
            return;

        STabPageInfo tabPageInfo = mTabPageInfoList[tabIndex];
        tabPageInfo.titleDrawableLeftResId = leftResId;
        tabPageInfo.titleDrawableRightResId = rightResId;

        if (tabIndex == mCurPageIndex) {
            STextView title = findViewById(R.id.slib_avt_stv_title);
            if (tabPageInfo.titleDrawableLeftResId != 0 || tabPageInfo.titleDrawableRightResId != 0) {
                title.setDrawables(tabPageInfo.titleDrawableLeftResId, tabPageInfo.titleDrawableRightResId);
            } else {
                title.setDrawables(0, 0);
            }
        }
    }

    @SuppressWarnings("unused")
    public void setTitle(int pageIndex, String title) {
        if (!showHeader || pageIndex < 0 || pageIndex >= mTabPageInfoList.length)
            return;

        mTabPageInfoList[pageIndex].title = title;
        TextView titleTv = findViewById(R.id.slib_avt_stv_title);
        if (titleTv != null && pageIndex == mCurPageIndex) {
            STabPageInfo pageInfo = mTabPageInfoList[pageIndex];
            String strTitle = pageInfo.title;
            if (strTitle == null) {
                if (pageInfo.titleResId != 0) {
                    strTitle = getString(pageInfo.titleResId);
                } else {
                    strTitle = "";
                }
            }
            titleTv.setText(strTitle);
        }
    }

    /**
     * Inner class, so it reads the activity's mPageFragments and createPage. The item count is the
     * page count fixed in onCreate.
     */
    public class STabPagerAdapter extends FragmentStateAdapter {
        public STabPagerAdapter(@NonNull SActivityBase fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position);
            // Each created page is recorded in its slot so getTab can find it. A position outside
            // the array is still returned to the pager but not cached.
            SPageFragmentBase pageFragment = createPage(position);
            if (position >= 0 && position < mPageFragments.length) {
                mPageFragments[position] = pageFragment;
            }
            return pageFragment;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            return mPageFragments.length;
        }
    }
}
