/*
 * A scrollable month or week calendar widget. It inflates a layout holding a header, a row of
 * seven weekday cells and a ViewPager2 whose pages are SCalendarFragment instances, one per month
 * or one per week. Page positions and "depoch" day numbers are converted both ways by
 * getBeginDepoch, getPosition and getPageCount, bounded by the optional mMinTime and mMaxTime. The
 * overridable hook methods return defaults here and are passed to the weekday cells and, through a
 * UiCallback, to every fragment. The pager, header and weekday row are built in
 * onAttachedToWindow; later selection, range or mode changes refresh pages through adapter
 * notifications.
 */
package com.velsadex.slib.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.adapter.FragmentViewHolder;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;

import java.util.List;

public class SCalendarView extends FrameLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarView";
    /**
     * View ids of the seven weekday header cells in display order; the cell at index i shows
     * weekday getWeekDay(i).
     */
    private final static int[] WEEK_CELL_IDS = {
            R.id.slib_cv_cwc_lab0,
            R.id.slib_cv_cwc_lab1,
            R.id.slib_cv_cwc_lab2,
            R.id.slib_cv_cwc_lab3,
            R.id.slib_cv_cwc_lab4,
            R.id.slib_cv_cwc_lab5,
            R.id.slib_cv_cwc_lab6,
    };
    /**
     * Static, so it is shared by every instance; init reads it from SConfigsBase and
     * setWeekStartDay changes it for all views at once.
     */
    static int sWeekStartDay;
    private boolean mIsRtl;
    private EventHandler mEventHandler;
    /**
     * Selected day as a depoch, or STimestamp.depNull() when nothing is selected;
     * onAttachedToWindow resets it to today.
     */
    private int mDepochSel;
    private ViewPager2 mCalendarPager;
    /**
     * A null-valued STime means no bound; the position maths then falls back to
     * YEAR_MIN/DEPOCH_MIN and YEAR_MAX/DEPOCH_MAX.
     */
    private STime mMinTime;
    private STime mMaxTime;
    /**
     * False shows one month per page, true one week per page; positions, page count and pager
     * height all change meaning with this flag.
     */
    private boolean mWeekMode = false;
    private Dims mDims;
    private boolean mLayoutPending;
    /**
     * Kept so setupPager can unregister the previous callback before registering a new one, since
     * it runs on every attach.
     */
    private ViewPager2.OnPageChangeCallback mPageChangeCallback;

    public SCalendarView(Context context) {
        super(context);
        init(context);
    }

    public SCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Maps a display column to a weekday index, e.g. sWeekStartDay 1 and pos 6 give (1 + 6) % 7 =
     * 0; for non-negative inputs the result is 0 to 6.
     */
    public static int getWeekDay(int pos) {
        int index = (sWeekStartDay + pos) % 7;
        if (index < 0) index = -index;
        return index;
    }

    private static void log(String msg) {
    }

    /**
     * Turns a missing or null-valued STime into depNull so callers can test both cases with
     * isDepNull.
     */
    private static int getTimeDepoch(STime tm) {
        return tm == null || tm.isNull() ? STimestamp.depNull() : STimestamp.getDepoch(tm.getEpoch());
    }

    /**
     * Runs from every constructor. dims() is called here, before any subclass field initializers
     * have run, so an override must not depend on its own instance fields. A non-null result
     * replaces the default Dims once and is not read again.
     */
    private void init(Context ctx) {
        mMinTime = new STime();
        mMaxTime = new STime();
        mDims = new Dims();
        mDepochSel = STimestamp.depNull();
        sWeekStartDay = SConfigsBase.getWeekStartDay();
        mIsRtl = SScreen.isRTL();
        inflate(getContext(), R.layout.slib_lay_calendar_view, this);
        // A view is normally unsized during construction, so setupViews usually runs later from
        // onSizeChanged.
        if (getWidth() > 0 && getHeight() > 0) setupViews();
        Dims dims = dims();
        if (dims != null) mDims = dims;
        mCalendarPager = findViewById(R.id.slib_cv_vp_pager);
    }

    /**
     * Sizes in dp. initWeeks and initPager fall back to the defaults only for negative values,
     * while getCalendarPagerHeight also replaces zero, so a weekHeightDp of 0 hides the weekday
     * row but still leaves the default height in week mode.
     */
    public static class Dims {
        public static final float DEFAULT_WEEK_HEIGHT_DP = 34f;
        public static final float DEFAULT_CELL_HEIGHT_DP = 55f;
        public static final float DEFAULT_W_PADDING_DP = 5f;
        public float weekHeightDp;
        public float cellHeightDp;
        public float wPaddingDp;

        public Dims() {
            weekHeightDp = Dims.DEFAULT_WEEK_HEIGHT_DP;
            cellHeightDp = Dims.DEFAULT_CELL_HEIGHT_DP;
            wPaddingDp   = Dims.DEFAULT_W_PADDING_DP;
        }
    }

    /**
     * Payload for partial updates: onBindViewHolder calls updateCell with its depoch instead of
     * doing a full rebind; every use in this class passes depNull.
     */
    public static class UpdCellPayload {
        int depoch;
        public UpdCellPayload(int dep) {
            depoch = dep;
        }
    }

    private void setupViews() {

    }

    /* Callbacks Start */
    public Dims dims() {
        // Returning null keeps the defaults set in init.
        return null;
    }

    /**
     * Default top text margin of 4 dp in pixels, given to each weekday header cell and to the
     * fragments through UiCallback.getWeekCellTxtMarginTop.
     */
    public float weekCellTxtMarginTop() {
        return SScreen.dpToPx(4);
    }

    /**
     * Called with a cell's paint before it draws; weekday header cells always pass 0 for depoch,
     * date and today. The default leaves the paint unchanged.
     */
    public void updateWeekCellPaints(Paint paint, @SuppressWarnings("unused") int depoch,
                                     @SuppressWarnings("unused") int date, @SuppressWarnings("unused") int today) {

    }

    /**
     * Background drawing hook for weekday cells, reached both from the header row and through
     * UiCallback; the default draws nothing.
     */
    public void drawWeekCellBg(@SuppressWarnings("unused") Canvas canvas, @SuppressWarnings("unused") float clipX,
                               @SuppressWarnings("unused") float clipY, @SuppressWarnings("unused") int depoch,
                               @SuppressWarnings("unused") int date, @SuppressWarnings("unused") int today) {

    }

    public void drawWeekCellFg(@SuppressWarnings("unused") Canvas canvas, @SuppressWarnings("unused") float clipX,
                               @SuppressWarnings("unused") float clipY, @SuppressWarnings("unused") int depoch,
                               @SuppressWarnings("unused") int date, @SuppressWarnings("unused") int today) {

    }

    /**
     * Default bottom text margin for day cells, 0 px, read by fragments through UiCallback.
     */
    public float dayCellTxtMarginBottom() {
        return SScreen.dpToPx(0);
    }

    /**
     * Paint hook for day cells, forwarded to the fragments by the UiCallback built in setupPager.
     */
    public void updateDayCellPaints(Paint paint, @SuppressWarnings("unused") int depoch,
                                    @SuppressWarnings("unused") int date, @SuppressWarnings("unused") int today) {

    }

    public void drawDayCellBg(@SuppressWarnings("unused") Canvas canvas, @SuppressWarnings("unused") float clipX,
                              @SuppressWarnings("unused") float clipY, @SuppressWarnings("unused") int depoch,
                              @SuppressWarnings("unused") int date, @SuppressWarnings("unused") int today) {

    }

    /**
     * Gate used by onCellClick, the public select and returnToday: a day that returns false turns
     * a tap into onBlankClicked and is never selected.
     */
    public boolean cellSelectable(@SuppressWarnings("unused") int depoch,
                                  @SuppressWarnings("unused") int today) {
        return true;
    }

    public void drawDayCellFg(@SuppressWarnings("unused") Canvas canvas, @SuppressWarnings("unused") float clipX,
                              @SuppressWarnings("unused") float clipY, @SuppressWarnings("unused") int depoch,
                              @SuppressWarnings("unused") int date, @SuppressWarnings("unused") int today) {

    }

    /**
     * Called from onDetachedFromWindow; the default does nothing.
     */
    public void release() {

    }
    /* Callbacks End */

    private void initWeeks() {
        View v = findViewById(R.id.slib_cv_lay_weeks);
        // In week mode this separate weekday row is hidden, and getCalendarPagerHeight adds a
        // week-row height to the pager instead.
        if (mWeekMode) {
            v.setVisibility(GONE);
        } else {
            v.setVisibility(VISIBLE);
            // A negative padding falls back to the default 5 dp, applied equally on the left and
            // right.
            float dp = mDims.wPaddingDp >= 0 ? mDims.wPaddingDp : Dims.DEFAULT_W_PADDING_DP;
            int p = SScreen.dp2Px(dp);
            v.setPadding(p, 0, p, 0);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            dp = mDims.weekHeightDp >= 0 ? mDims.weekHeightDp : Dims.DEFAULT_WEEK_HEIGHT_DP;
            lp.height = SScreen.dp2Px(dp);
            v.setLayoutParams(lp);
            // Re-run after setWeekStartDay, so each column is relabelled to match the new start
            // day.
            for (int i = 0; i < WEEK_CELL_IDS.length; i++) {
                int wd = getWeekDay(i);
                SCalendarWeekCell cell = findViewById(WEEK_CELL_IDS[i]);
                if (cell != null) setupWeekCell(cell, wd);
            }
        }
    }

    private void setupWeekCell(SCalendarWeekCell cell, int wd) {
        if (cell == null) return;
        cell.setWeekday(wd);
        cell.setTxtMarginTop(weekCellTxtMarginTop());
        // Weekday header cells have no date, so 0 is passed for depoch, date and today.
        cell.setDrawCallbacks(paint -> updateWeekCellPaints(paint, 0, 0, 0),
                (canvas, clipX, clipY) -> drawWeekCellBg(canvas, clipX, clipY, 0, 0, 0),
                (canvas, clipX, clipY) -> drawWeekCellFg(canvas, clipX, clipY, 0, 0, 0));
        // Registering a listener makes the header cell clickable, so a tap on it is consumed here
        // and nothing happens.
        cell.setOnClickListener(view -> {
        });
    }

    /**
     * Order matters: initPager sizes the pager, the adapter is attached, and the start page is
     * chosen before the page callback is registered; onAttachedToWindow sets the header
     * afterwards. Each call builds a fresh adapter.
     */
    private void setupPager() {
        initPager();
        // Forwards every drawing and size query to this view's overridable methods, so subclass
        // overrides reach the cells inside the fragments.
        SCalendarFragment.UiCallback uiCallback = new SCalendarFragment.UiCallback() {
            @Override
            public void drawDayCellBg(Canvas canvas, float clipX, float clipY, int depoch, int date, int today) {
                SCalendarView.this.drawDayCellBg(canvas, clipX, clipY, depoch, date, today);
            }

            @Override
            public void drawDayCellFg(Canvas canvas, float clipX, float clipY, int depoch, int date, int today) {
                SCalendarView.this.drawDayCellFg(canvas, clipX, clipY, depoch, date, today);
            }

            @Override
            public void drawWeekCellBg(Canvas canvas, float clipX, float clipY, int depoch, int date, int today) {
                SCalendarView.this.drawWeekCellBg(canvas, clipX, clipY, depoch, date, today);
            }

            @Override
            public void drawWeekCellFg(Canvas canvas, float clipX, float clipY, int depoch, int date, int today) {
                SCalendarView.this.drawWeekCellFg(canvas, clipX, clipY, depoch, date, today);
            }

            @Override
            public float getDayCellTxtMarginBottom() {
                return SCalendarView.this.dayCellTxtMarginBottom();
            }

            @Override
            public Dims getDims() {
                // Returns the live mDims reference, not a copy.
                return mDims;
            }

            @Override
            public float getWeekCellTxtMarginTop() {
                return SCalendarView.this.weekCellTxtMarginTop();
            }

            @Override
            public void updateDayCellPaints(Paint paint, int depoch, int date, int today) {
                SCalendarView.this.updateDayCellPaints(paint, depoch, date, today);
            }

            @Override
            public void updateWeekCellPaints(Paint paint, int depoch, int date, int today) {
                SCalendarView.this.updateWeekCellPaints(paint, depoch, date, today);
            }
        };
        // If this view sits inside a fragment's view, the adapter is tied to that fragment;
        // otherwise the context is cast to SActivityBase and used, so another kind of context
        // fails with a ClassCastException.
        Fragment hostF = getHostFragment();
        CalendarPagerAdapter adapter =  hostF == null ?
                new CalendarPagerAdapter((SActivityBase) getContext(), uiCallback, this::onCellClick):
                new CalendarPagerAdapter(hostF, uiCallback, this::onCellClick);
        mCalendarPager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive, so neighbouring months or weeks
        // are ready before a swipe.
        mCalendarPager.setOffscreenPageLimit(2);
        setupStartupPosition();
        if (mPageChangeCallback != null) mCalendarPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
                // ViewPager2 uses 0 for idle, so any dragging or settling state is reported as
                // scrolling.
                if (mEventHandler != null) mEventHandler.onScrollStatusChanged(state > 0);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The header uses the raw page begin, while the handler receives it raised to at
                // least DEPOCH_MIN.
                int dep = getBeginDepoch(position);
                updateHeader(dep);
                if (mEventHandler != null) {
                    if (dep < STimestamp.DEPOCH_MIN) dep = STimestamp.DEPOCH_MIN;
                    mEventHandler.onPageChanged(dep);
                }
            }
        };
        mCalendarPager.registerOnPageChangeCallback(mPageChangeCallback);
    }

    /**
     * The target day is the selection if one exists; otherwise it is today, clamped into [min,
     * max]. An existing selection is not clamped here, e.g. with no selection and today before
     * min, the pager opens on min's page.
     */
    private void setupStartupPosition() {
        int min = getTimeDepoch(mMinTime);
        int max = getTimeDepoch(mMaxTime);
        int cur = STimestamp.isDepNull(mDepochSel)?
                STimestamp.getDepoch():
                mDepochSel;
        if (STimestamp.isDepNull(mDepochSel) && (!STimestamp.isDepNull(min) && cur < min)) cur = min;
        else if (STimestamp.isDepNull(mDepochSel) && (!STimestamp.isDepNull(max) && cur > max)) cur = max;
        int pos = getPosition(cur);
        // Jumps without animation, so opening the view shows no scroll.
        mCalendarPager.setCurrentItem(pos, false);
    }

    /**
     * Sets the pager height from the current mode and gives it the same side spacing as the
     * weekday row's padding.
     */
    private void initPager() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mCalendarPager.getLayoutParams();
        lp.height = getCalendarPagerHeight();
        float dp = mDims.wPaddingDp >= 0 ? mDims.wPaddingDp : Dims.DEFAULT_W_PADDING_DP;
        lp.leftMargin = SScreen.dp2Px(dp);
        lp.rightMargin = SScreen.dp2Px(dp);
        mCalendarPager.setLayoutParams(lp);
    }

    /**
     * With default dims, month mode gives 55 dp × ROW_TOTAL, and week mode gives one 55 dp row
     * plus a 34 dp weekday row, 89 dp.
     */
    private int getCalendarPagerHeight() {
        float dp = mDims.cellHeightDp > 0 ? mDims.cellHeightDp : Dims.DEFAULT_CELL_HEIGHT_DP;
        int height = SScreen.dp2Px(dp);
        if (mWeekMode) {
            dp = mDims.weekHeightDp > 0 ? mDims.weekHeightDp : Dims.DEFAULT_WEEK_HEIGHT_DP;
            height += SScreen.dp2Px(dp);
        } else {
            height *= SCalendarFragment.ROW_TOTAL;
        }
        return height;
    }

    public interface EventHandler {
        /**
         * @return true if the cell state was updated, false otherwise
         */
        boolean onSelected(int depoch, int row, int col);

        /**
         * Called when a tapped cell has no day or cellSelectable rejects it.
         */
        void onBlankClicked();

        /**
         * Receives the begin depoch of the newly selected page, never below DEPOCH_MIN.
         */
        void onPageChanged(int depoch);

        /**
         * True while the pager state is not idle.
         */
        void onScrollStatusChanged(boolean scrolling);
    }

    /**
     * Passed to every fragment as its EventCallback and receives taps on day cells; today is
     * computed per tap for the cellSelectable check.
     */
    private void onCellClick(int depoch, int row, int col) {
        int today = STimestamp.getDepoch();
        if (!STimestamp.isDepNull(depoch) && cellSelectable(depoch, today)) {
            select(depoch, row, col);
        } else {
            if (mEventHandler != null) mEventHandler.onBlankClicked();
        }
    }

    private void onPrevBtnClicked() {
        prevMonth();
    }

    private void onNextBtnClicked() {
        nextMonth();
    }

    /**
     * mDepochSel is updated before the handler is asked and keeps the new value even when the
     * handler returns false; only a true result redraws the pages holding the old and new days.
     */
    private void select(int depoch, int row, int col) {
        int prev = mDepochSel;
        mDepochSel = depoch;
        if (mEventHandler != null && mEventHandler.onSelected(mDepochSel, row, col)) {
            updateCalCell(prev);
            updateCalCell(mDepochSel);
        }
    }

    /**
     * Position 0 is the month of min, or January of YEAR_MIN when unbounded, always its first day.
     * Example: min in March 2020 and pos 11 give y 2020 and m 14, which rolls over to February
     * 2021, so the page starts on 1 February 2021. Week mode steps back from the min day by its
     * getDepochWeekday offset and then adds 7 days per page.
     */
    private int getBeginDepoch(int pos) {
        int depoch;
        int y = STimestamp.YEAR_MIN, m = 1;
        int startDepoch = STimestamp.DEPOCH_MIN;
        if (!mMinTime.isNull()) {
            y = mMinTime.year;
            m = mMinTime.month;
            startDepoch = STimestamp.getDepoch(mMinTime.getEpoch());
        }
        if (mWeekMode) {
            depoch = startDepoch - STimestamp.getDepochWeekday(startDepoch);
            depoch += pos * 7;
        } else {
            int startYear = y;
            y += pos / 12;
            m += pos % 12;
            if (m > 12) {
                y++;
                m -= 12;
            }
            // there is no year 0, so skip it when crossing from negative years
            if (y >= 0 && startYear < 0) y++;
            depoch = STimestamp.getDepoch(y, m, 1);
            log("calc -> depoch is " + depoch);
        }
        return depoch;
    }

    /**
     * Month mode counts whole months from start to end inclusive. Example: March 2020 to February
     * 2021 gives 13 − 3 + 12 × 1 − (12 − 2) = 12 pages.
     */
    private int getPageCount() {
        int startYear = STimestamp.YEAR_MIN, startMonth = 1, startDepoch = STimestamp.DEPOCH_MIN;
        if (!mMinTime.isNull()) {
            startYear = mMinTime.year;
            startMonth = mMinTime.month;
            startDepoch = STimestamp.getDepoch(mMinTime.getEpoch());
        }
        int endYear = STimestamp.YEAR_MAX, endMonth = 12, endDepoch = STimestamp.DEPOCH_MAX;
        if (!mMaxTime.isNull()) {
            endYear = mMaxTime.year;
            endMonth = mMaxTime.month;
            endDepoch = STimestamp.getDepoch(mMaxTime.getEpoch());
        }
        if (mWeekMode) {
            // Counting from the aligned first week start makes the week holding the end day a page.
            int alignedStart = startDepoch - STimestamp.getDepochWeekday(startDepoch);
            return (endDepoch - alignedStart) / 7 + 1;
        } else {
            int ydiff = endYear - startYear;
            // Removes the missing year 0 when the span runs from negative to positive years,
            // matching getBeginDepoch and getPosition.
            if (endYear > 0 && startYear < 0) ydiff --;
            return 13 - startMonth + 12 * ydiff - (12 - endMonth);
        }
    }

    /**
     * Inverse of getBeginDepoch, returning -1 for a null depoch. Example: with min in March 2020,
     * a day in February 2021 gives 12 × 1 + 2 − 3 = 11, and getBeginDepoch(11) is 1 February 2021.
     */
    private int getPosition(int depoch) {
        if (STimestamp.isDepNull(depoch)) return -1;
        int startYear = STimestamp.YEAR_MIN, startMonth = 1, startDepoch = STimestamp.DEPOCH_MIN;
        if (!mMinTime.isNull()) {
            startYear = mMinTime.year;
            startMonth = mMinTime.month;
            startDepoch = STimestamp.getDepoch(mMinTime.getEpoch());
        }
        int pos;
        if (mWeekMode) {
            pos = (depoch - (startDepoch - STimestamp.getDepochWeekday(startDepoch))) / 7;
        } else {
            STime t = STimestamp.getDepTime(depoch);
            // An unconvertible depoch maps to the first page.
            if (t.isNull()) return 0;
            int ydiff = t.year - startYear;
            if (t.year > 0 && startYear < 0) ydiff --;
            pos = 12 * ydiff + t.month - startMonth;
            log("calc -> pos is " + pos);
        }
        return pos;
    }

    /**
     * Refreshes only fragments that already exist in the adapter's fragment manager, calling them
     * directly without any adapter notification. Null ends become open bounds and reversed ends
     * are swapped.
     */
    private void updateExistedPages(int startDepoch, int endDepoch) {
        CalendarPagerAdapter adapter = (CalendarPagerAdapter) mCalendarPager.getAdapter();
        if (adapter != null) {
            List<Fragment> fragments = adapter.mFragmentManager.getFragments();
            if (STimestamp.isDepNull(startDepoch)) startDepoch = Integer.MIN_VALUE;
            if (STimestamp.isDepNull(endDepoch)) endDepoch = Integer.MAX_VALUE;
            if (startDepoch > endDepoch) {
                int tmp = endDepoch;
                endDepoch = startDepoch;
                startDepoch = tmp;
            }
            if (startDepoch > Integer.MIN_VALUE) {
                // Fragments are keyed by their page begin, so the start is moved back to its month
                // start; a range starting on the 15th then still matches the fragment for the 1st
                // of that month.
                startDepoch = STimestamp.getMonthBeginDepoch(startDepoch);
            }
            for (Fragment f : fragments) {
                if ((f instanceof SCalendarFragment)) {
                    SCalendarFragment calendarFragment = (SCalendarFragment) f;
                    int dep = calendarFragment.getDepoch();
                    if (!STimestamp.isDepNull(dep) && dep >= startDepoch && dep <= endDepoch) {
                        adapter.updateFragment(calendarFragment);
                    }
                }
            }
        }
    }

    /**
     * Four cases: both ends null rebuild everything; equal ends update a single page in place
     * through a payload; a range maps both ends to positions, with null or unknown ends taken as 0
     * or getPageCount(). Example: start 3, end 7, current 5 gives a payload update on 5 and full
     * rebinds of 3–4 and 6–7.
     */
    private void updatePages(int startDepoch, int endDepoch) {
        FragmentStateAdapter adapter = (CalendarPagerAdapter) mCalendarPager.getAdapter();
        if (adapter != null) {
            if (STimestamp.isDepNull(startDepoch) && STimestamp.isDepNull(endDepoch)) {
                adapter.notifyDataSetChanged();
            } else if (startDepoch != endDepoch) {
                int start = STimestamp.isDepNull(startDepoch)? 0: getPosition(startDepoch);
                if (start < 0) start = 0;
                int end = STimestamp.isDepNull(endDepoch)? getPageCount(): getPosition(endDepoch);
                if (end < 0) end = getPageCount();
                if (start > end) {
                    int tmp = end;
                    end = start;
                    start = tmp;
                }
                int count = end - start + 1;
                if (count == 1) {
                    adapter.notifyItemChanged(start, new UpdCellPayload(STimestamp.depNull()));
                } else {
                    // The visible page is updated through a payload instead of a full rebind,
                    // while the other pages in the range are rebound fully.
                    int current = mCalendarPager.getCurrentItem();
                    if (start > current || end < current) {
                        adapter.notifyItemRangeChanged(start, count);
                    } else {
                        adapter.notifyItemChanged(current, new UpdCellPayload(STimestamp.depNull()));
                        int before = current - start;
                        if (before > 0) adapter.notifyItemRangeChanged(start, before);
                        int after = end - current;
                        if (after > 0) adapter.notifyItemRangeChanged(current + 1, after);
                    }
                }
            } else {
                int item = getPosition(startDepoch);
                if (item >= 0) adapter.notifyItemChanged(item, new UpdCellPayload(STimestamp.depNull()));
            }
        } else {
            log("Apdater Lost <<<<<<");
        }
    }

    private void updateAllPages() {
        updatePages(STimestamp.depNull(), STimestamp.depNull());
    }

    /**
     * Refreshes the whole page holding this day, since the payload carries depNull rather than the
     * day itself.
     */
    private void updateCalCell(int depoch) {
        updatePages(depoch, depoch);
    }

    /* Public functions Start */
    public int getPageBeginDepoch() {
        // The begin depoch of the page currently shown.
        return getBeginDepoch(mCalendarPager.getCurrentItem());
    }

    public int getPageBeginDepoch(int depoch) {
        // The begin depoch of the page that contains the given day.
        return getBeginDepoch(getPosition(depoch));
    }

    public void returnToday() {
        returnToday(true);
    }

    public void returnToday(boolean select) {
        // Row and column -1 tell the handler the selection did not come from a tap.
        int d = STimestamp.getDepoch();
        scrollTo(d);
        if (select && cellSelectable(d, d)) select(d, -1, -1);
    }

    /**
     * Steps back one page with animation, one week in week mode; nothing happens on the first
     * page.
     */
    public void prevMonth() {
        if (mCalendarPager != null) {
            int current = mCalendarPager.getCurrentItem();
            if (current > 0) {
                mCalendarPager.setCurrentItem(current - 1, true);
            }
        }
    }

    public void nextMonth() {
        if (mCalendarPager != null) {
            int current = mCalendarPager.getCurrentItem();
            // The forward step is bounded by getPageCount.
            if (current < getPageCount()) {
                mCalendarPager.setCurrentItem(current + 1, true);
            }
        }
    }

    public void update() {
        updateAllPages();
    }

    /**
     * Refreshes only pages whose fragments already exist, unlike update(int, int), which goes
     * through adapter notifications.
     */
    public void updateExisted(int startDepoch, int endDepoch) {
        updateExistedPages(startDepoch, endDepoch);
    }

    public void update(int depoch) {
        updateCalCell(depoch);
    }

    public void update(int startDepoch, int endDepoch) {
        updatePages(startDepoch, endDepoch);
    }

    public void updateCurPage() {
        updatePage(getPageBeginDepoch());
    }

    public void updatePage(int beginDepoch) {
        updatePages(beginDepoch, beginDepoch);
    }

    public void scrollTo(int depoch) {
        // A null day is ignored; otherwise the pager scrolls with animation to the page holding
        // it.
        if (STimestamp.isDepNull(depoch)) return;
        int pos = getPosition(depoch);
        mCalendarPager.setCurrentItem(pos, true);
    }

    /**
     * Positions mean months in one mode and weeks in the other, so after resizing and rebuilding
     * the pages the view must re-run setupStartupPosition to land on the right page again.
     */
    public void setWeekMode(boolean weekMode) {
        if (mWeekMode == weekMode) return;
        mWeekMode = weekMode;
        initWeeks();
        initPager();
        updateAllPages();
        setupStartupPosition();
    }

    /**
     * Invalid or unchanged weekdays are ignored; a new value is saved in SConfigsBase as well as
     * the static field, and the weekday row, pages and position are rebuilt.
     */
    public void setWeekStartDay(int weekday) {
        if (STimestamp.validWeekday(weekday) && SConfigsBase.getWeekStartDay() != weekday) {
            SConfigsBase.setWeekStartDay(weekday);
            sWeekStartDay = weekday;
            initWeeks();
            updateAllPages();
            setupStartupPosition();
        }
    }

    /**
     * Both bounds are inclusive, and a null bound counts as open.
     */
    public boolean inDepochRange(int depoch) {
        boolean small = false, big = false;
        int min = getTimeDepoch(mMinTime);
        int max = getTimeDepoch(mMaxTime);

        if (STimestamp.isDepNull(min) || depoch >= min) small = true;
        if (STimestamp.isDepNull(max) || depoch <= max) big = true;

        return (small && big);
    }

    public boolean isTodayInCurPage() {
        return getPosition(STimestamp.getDepoch()) == mCalendarPager.getCurrentItem();
    }

    public boolean isSelDepochInCurPage() {
        return getPosition(mDepochSel) == mCalendarPager.getCurrentItem();
    }

    public boolean isWeekMode() {
        return mWeekMode;
    }

    /**
     * The bounds are stored as STime values. A selection outside the new range is cleared, e.g.
     * selection 100 with min 120 becomes depNull, before the pages are rebuilt and the position
     * reset.
     */
    public void setDepochRange(int min, int max) {
        if (STimestamp.isDepNull(min)) mMinTime = new STime();
        else mMinTime = STimestamp.getDepTime(min);
        if (STimestamp.isDepNull(max)) mMaxTime = new STime();
        else mMaxTime = STimestamp.getDepTime(max);
        if (!STimestamp.isDepNull(mDepochSel) &&
                ((!STimestamp.isDepNull(min) && mDepochSel < min) ||
                        (!STimestamp.isDepNull(max) && mDepochSel > max))) mDepochSel = STimestamp.depNull();
        updateAllPages();
        setupStartupPosition();
    }

    public int getSelectedDepoch() {
        return mDepochSel;
    }

    /**
     * Unlike a tap, a null or unselectable day is ignored here without calling onBlankClicked.
     */
    public void select(int depoch) {
        int today = STimestamp.getDepoch();
        if (!STimestamp.isDepNull(depoch) && cellSelectable(depoch, today)) {
            select(depoch, -1, -1);
        }
    }

    /**
     * Each header button is optional; only buttons present in the layout get listeners.
     */
    public void initHeader() {
        View sibPrev = findViewById(R.id.slib_cv_sib_prev);
        if (sibPrev != null) {
            sibPrev.setOnClickListener(v -> {
                log("onPrevBtnClicked");
                onPrevBtnClicked();
            });
        }
        View sibNext = findViewById(R.id.slib_cv_sib_next);
        if (sibNext != null) {
            sibNext.setOnClickListener(v -> {
                log("onNextBtnClicked");
                onNextBtnClicked();
            });
        }
        View sibReturn = findViewById(R.id.slib_cv_sib_back_today);
        if (sibReturn != null) sibReturn.setOnClickListener(v -> returnToday());
    }

    public PointF getCenterPoint(int row, int col) {
        // In RTL layouts the column is mirrored, so col = 0 maps to the rightmost column 6.
        int realX = mIsRtl? SCalendarFragment.COL_TOTAL - 1 - col: col;
        // Coordinates are in this view's space, because the pager's left and top are added.
        // Example: pager width 700 and col 2 in LTR give cellWidth 100 and centerX 250 + left;
        // week mode uses one row for the full height.
        float cellWidth = mCalendarPager.getWidth() / (float) SCalendarFragment.COL_TOTAL;
        float cellHeight = mCalendarPager.getHeight() / (mWeekMode? 1f: SCalendarFragment.ROW_TOTAL);
        float centerX = (realX * cellWidth) + (cellWidth / 2) + mCalendarPager.getLeft();
        float centerY = (row * cellHeight) + (cellHeight / 2) + mCalendarPager.getTop();
        return new PointF(centerX, centerY);
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public void updateHeader(int depoch) {
        TextView tvMonth = findViewById(R.id.slib_cv_tv_month);
        if (tvMonth != null) {
            // The month title format comes from the slib_yyyymmm_format string resource.
            tvMonth.setText(STimestamp.getDepDateStringWithPattern(depoch, getContext().getString(R.string.slib_yyyymmm_format)));
        }
    }
    /* Public functions End */

    /* Other Methods */
    private boolean isRootView(View view) {
        // Walks from this view up through its parents and returns true if the given view is this
        // view or an ancestor; the loop stops before a view with no parent, so the topmost view is
        // never matched.
        if (view == null) return false;
        View v = this;
        while (v.getParent() != null) {
            if (v == view) return true;
            if (v.getParent() != null && (v.getParent() instanceof View)) {
                v = (View)v.getParent();
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Checks only the fragments held by the activity's support fragment manager and returns the
     * first one whose view contains this calendar; fragments nested in child managers are not
     * searched.
     */
    private Fragment getHostFragment() {
        Fragment ret = null;
        SActivityBase a = (SActivityBase) getContext();
        List<Fragment> fl = a.getSupportFragmentManager().getFragments();
        for (Fragment f: fl) {
            if (isRootView(f.getView())) {
                ret = f;
                break;
            }
        }
        return ret;
    }

    /**
     * Finds the nearest ViewPager2 ancestor, or null if there is none.
     */
    private ViewPager2 getParentViewPager() {
        ViewPager2 vp = null;
        View v = this;
        while (v.getParent() != null) {
            if ((v.getParent() instanceof ViewPager2)) {
                vp = (ViewPager2) v.getParent();
                break;
            }
            if (v.getParent() != null && (v.getParent() instanceof View)) {
                v = (View)v.getParent();
            } else {
                break;
            }
        }
        return vp;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        log("onAttachedToWindow");
        // Every attach resets the selection to today and rebuilds the pager, header listeners and
        // weekday row in that order.
        mDepochSel = STimestamp.getDepoch();
        setupPager();
        initHeader();
        initWeeks();
        if (mCalendarPager != null) {
            updateHeader(getBeginDepoch(mCalendarPager.getCurrentItem()));
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        log("onDetachedFromWindow");
        // Hands cleanup to the overridable release hook.
        release();
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // setupViews runs only once the view has a real size.
        if (w > 0 && h > 0) {
            setupViews();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        log("onInterceptTouchEvent");
        // When nested in another ViewPager2, asks ancestors not to intercept, so horizontal swipes
        // page this calendar; returning false still lets the events reach the children.
        if (getParentViewPager() != null) requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /* Inner Classes */
    public class CalendarPagerAdapter extends FragmentStateAdapter {
        /**
         * The manager FragmentStateAdapter itself uses, the activity's support manager or the host
         * fragment's child manager, so page fragments can be looked up here by depoch.
         */
        private final FragmentManager mFragmentManager;
        private final SCalendarFragment.UiCallback mUiCallback;
        private final SCalendarFragment.EventCallback mEventCallback;

        public CalendarPagerAdapter(SActivityBase fragmentActivity, SCalendarFragment.UiCallback uiCallback, SCalendarFragment.EventCallback eventCallback) {
            super(fragmentActivity);
            mUiCallback = uiCallback;
            mEventCallback = eventCallback;
            mFragmentManager = fragmentActivity.getSupportFragmentManager();
        }

        public CalendarPagerAdapter(Fragment fragment, SCalendarFragment.UiCallback uiCallback, SCalendarFragment.EventCallback eventCallback) {
            super(fragment);
            mUiCallback = uiCallback;
            mEventCallback = eventCallback;
            mFragmentManager = fragment.getChildFragmentManager();
        }

        @Override
        public Fragment createFragment(int position) {
            // Each page fragment is built from its begin depoch and the current mode, and given
            // the shared callbacks.
            SCalendarFragment f = SCalendarFragment.newInstance(getBeginDepoch(position), mWeekMode);
            f.setCallbacks(mUiCallback, mEventCallback);
            return f;
        }

        @Override
        public int getItemCount() {
            return getPageCount();
        }

        @Override
        public long getItemId(int position) {
            // The stable id is the page begin depoch, so changing the mode or range changes the
            // ids and lets notifyDataSetChanged replace the old fragments.
            return getBeginDepoch(position);
        }

        @Override
        public boolean containsItem(long itemId) {
            // An id is accepted only if it maps back to the same page begin within the current
            // page count, so ids left over from a previous mode or range are rejected and their
            // fragments removed.
            int pos = getPosition((int) itemId);
            return pos >= 0 && pos < getItemCount() && getBeginDepoch(pos) == itemId;
        }

        public void updateFragment(SCalendarFragment fragment) {
            if (fragment != null) {
                // Restores missing callbacks before redrawing, then refreshes today's marker and
                // the page contents.
                fragment.resetIfCallbacksLost(mUiCallback, mEventCallback);
                fragment.checkToday();
                fragment.update();
            }
        }

        @Override
        public void onBindViewHolder(FragmentViewHolder holder, int position, List<Object> payloads) {
            // The holder's item id is the page begin depoch set by getItemId.
            int d = (int)holder.getItemId();
            List<Fragment> fs = mFragmentManager.getFragments();
            SCalendarFragment calendarFragment = null;
            for (Fragment f: fs) {
                if (!(f instanceof SCalendarFragment)) continue;
                calendarFragment = (SCalendarFragment)f;
                if (calendarFragment.getDepoch() == d) break;
                // Reset on a mismatch, so only a fragment whose depoch equals the id survives the
                // loop.
                calendarFragment = null;
            }
            if (calendarFragment != null) {
                calendarFragment.resetIfCallbacksLost(mUiCallback, mEventCallback);
                calendarFragment.checkToday();
                if (!payloads.isEmpty()) {
                    boolean updateCellsOnly = true;
                    for (Object payload: payloads) {
                        if (payload instanceof UpdCellPayload) {
                            calendarFragment.updateCell(((UpdCellPayload) payload).depoch);
                        } else {
                            updateCellsOnly = false;
                        }
                    }
                    // Skips the full bind only when every payload was an UpdCellPayload; any other
                    // payload, or an empty list, falls through to super.
                    if (updateCellsOnly) return;
                }
            }
            super.onBindViewHolder(holder, position, payloads);
        }
    }
}
