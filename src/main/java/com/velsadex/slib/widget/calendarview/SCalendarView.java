/*
 * Builds a calendar widget from an inflated layout: a header with the month title and prev, next
 * and today buttons, a row of seven weekday labels, and an SCalendarViewPager holding the pages.
 * Construction inflates the views but sizes nothing until the view has a width and height; at that
 * point setupViews draws the header and weekday row and scrolls to the selection.
 * init(EventHandler) must then be called to size the pager and wire its callbacks. Page changes
 * and selections from the pager come back through that wiring, refresh the header and weekday
 * labels, and are forwarded to the caller's handler. Subclasses can supply dims, cell views and
 * weekday views by overriding dims, newCellView and newWeekView.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SCalendarView extends LinearLayout {
    private static final String TAG = "SCalendarView";
    private static final boolean DEBUG = false;

    /**
     * Caller's callbacks; the return value of onSelected decides whether the view redraws after a
     * selection.
     */
    public interface EventHandler {
        void onPageChanged(int depochBegin);
        void onScrollStatusChanged(boolean scrolling);
        boolean onSelected(int depoch, int row, int col);
        void onBlankClicked(int depoch, int row, int col);
    }

    /**
     * Sizes in dp. Wherever the view reads them, a negative value falls back to the matching
     * DEFAULT constant, and for the heights updateViewPagerSize also treats zero as unset.
     */
    public static class Dims {
        public float weekHeightDp = DEFAULT_WEEK_HEIGHT_DP;
        public float cellHeightDp = DEFAULT_CELL_HEIGHT_DP;
        public float wPaddingDp = DEFAULT_W_PADDING_DP;

        public static final float DEFAULT_WEEK_HEIGHT_DP = 34f;
        public static final float DEFAULT_CELL_HEIGHT_DP = 55f;
        public static final float DEFAULT_W_PADDING_DP = 5f;
    }

    private Dims mDims;
    private boolean mWeekMode = false;
    private SCalendarViewPager mCalendarViewPager;
    /**
     * -1 means no selection; getSelectedMonthBegin passes negative values through.
     */
    private int mDepochSel = -1;
    /**
     * Begin depoch of the page currently shown, set from the pager's onPageChanged and read by the
     * header, weekday labels and page checks.
     */
    private int mPageBeginDepoch = 0;
    private EventHandler mEventHandler;
    private boolean mIsRtl;

    /**
     * True until the view first has a non-zero size; while it is set, update does nothing.
     */
    private boolean mLayoutPending;

    public SCalendarView(Context context) {
        this(context, null);
    }

    public SCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private static void log(String msg) {
    }

    /**
     * Goes from depoch to the epoch at the start of that day, then to the start of its month, and
     * back to a depoch.
     */
    private static int getMonthBegin(int depoch) {
        int epoch = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(depoch));
        log("epoch " + epoch);
        return SDateTime.getDepoch(epoch);
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        inflate(getContext(), R.layout.slib_lay_calendar_view, this);

        // During construction the view normally has no size yet, so setupViews waits for the first
        // layout that gives a width and height, and it runs only once.
        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0 && getHeight() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });

        // dims runs inside the constructor, so an override cannot read fields of its own subclass,
        // which are not initialized yet; the base returns null, which gives the defaults.
        mDims = dims();
        if (mDims == null) {
            mDims = new Dims();
        }

        mCalendarViewPager = findViewById(R.id.slib_cv_cvp_pager);
        mCalendarViewPager.setDims(mDims);

        initHeader();

        initWeeks();
    }

    /**
     * The pager learns the selection first. The redraw happens only if the handler's onSelected
     * returns true, and with no handler there is no redraw.
     */
    private void select(int depoch, int row, int col) {
        mDepochSel = depoch;
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setDepochSel(depoch);
        }

        if (mEventHandler != null) {
            if (mEventHandler.onSelected(depoch, row, col)) {
                update();
            }
        }
    }

    public void init(EventHandler handler) {
        // Sizes the pager before wiring, using the week mode in effect now; setWeekMode resizes it
        // again.
        updateViewPagerSize();

        mEventHandler = handler;
        if (mCalendarViewPager != null) {
            mCalendarViewPager.init(new SCalendarViewPager.EventHandler() {
                @Override
                public SCalendarCellView newCellView(Context ctx) {
                    return SCalendarView.this.newCellView(ctx);
                }
                @Override
                public SCalendarWeekView newWeekView(Context ctx) {
                    return SCalendarView.this.newWeekView(ctx);
                }
                @Override
                public void onBlankClicked(int depoch, int row, int col) {
                    if (mEventHandler != null) {
                        mEventHandler.onBlankClicked(depoch, row, col);
                    }
                }
                @Override
                public void onPageChanged(int depochBegin) {
                    // The page begin is stored first because updateHeader, updateWeeks and update
                    // all read it.
                    mPageBeginDepoch = depochBegin;
                    updateHeader(mPageBeginDepoch);
                    updateWeeks();
                    if (mEventHandler != null) {
                        mEventHandler.onPageChanged(depochBegin);
                    }
                    update();
                }
                @Override
                public void onScrollStatusChanged(boolean isScrolling) {
                    if (mEventHandler != null) {
                        mEventHandler.onScrollStatusChanged(isScrolling);
                    }
                }
                @Override
                public void onSelected(int depoch, int row, int col) {
                    select(depoch, row, col);
                }
            });
        }
    }

    public void returnToday() {
        returnToday(true);
    }

    public void returnToday(boolean notify) {
        // The selection becomes SDateTime.getDepoch(0) and the pager scrolls there even if the
        // handler then rejects it; a false from onSelected only skips the redraw.
        mDepochSel = SDateTime.getDepoch(0);
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setDepochSel(mDepochSel);
            mCalendarViewPager.scrollToDepoch(mDepochSel);
        }

        if (notify) {
            if (mEventHandler != null) {
                if (!mEventHandler.onSelected(mDepochSel, -1, -1)) {
                    return;
                }
            }
        }
        update();
    }

    public void select(int depoch) {
        select(depoch, -1, -1);
    }

    @SuppressWarnings("unused")
    public void unSelect(boolean update) {
        mDepochSel = -1;
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setDepochSel(-1);
        }
        if (update) {
            update();
        }
    }

    public boolean isSelDateInCurPage() {
        boolean res;
        if (mWeekMode) {
            // A week page spans seven days from its begin; e.g. begin 100 covers 100 through 106,
            // so 107 is outside.
            res = mDepochSel >= mPageBeginDepoch && mDepochSel < mPageBeginDepoch + 7;
        } else {
            // In month mode both days are reduced to their month begins and compared.
            res = SCalendarViewPager.getMonthBegin(mPageBeginDepoch) == SCalendarViewPager.getMonthBegin(mDepochSel);
        }
        return res;
    }

    public boolean isTodayInCurPage() {
        int today = SDateTime.getDepoch(0);

        boolean res;
        if (mWeekMode) {
            res = today >= mPageBeginDepoch && today < mPageBeginDepoch + 7;
        } else {
            res = SCalendarViewPager.getMonthBegin(mPageBeginDepoch) == SCalendarViewPager.getMonthBegin(today);
        }
        return res;
    }

    public boolean isWeekMode() {
        return mWeekMode;
    }

    @SuppressWarnings("unused")
    public PointF getCenterPoint(int row, int col) {
        if (mCalendarViewPager != null) {
            // The pager's point is relative to the pager, so adding its left and top offsets
            // places it in this view's coordinates.
            PointF res = mCalendarViewPager.getCenterPoint(row, col);
            res.x += mCalendarViewPager.getLeft();
            res.y += mCalendarViewPager.getTop();
            return res;
        } else {
            return null;
        }
    }

    @SuppressWarnings("unused")
    public int getCurMonthBegin() {
        if (mCalendarViewPager == null) {
            return 0;
        }
        return mCalendarViewPager.getCurMonthBegin();
    }

    public int getSelectedMonthBegin() {
        // Negative values, such as -1 for no selection, pass through unchanged instead of being
        // turned into a month.
        return mDepochSel < 0 ? mDepochSel : getMonthBegin(mDepochSel);
    }

    public void initHeader() {
        View btn = findViewById(R.id.slib_cv_sib_prev);
        if (btn != null) {
            btn.setOnClickListener(view -> {
                log("onPrevBtnClicked");
                onPrevBtnClicked();
            });
        }
        btn = findViewById(R.id.slib_cv_sib_next);
        if (btn != null) {
            btn.setOnClickListener(view -> {
                log("onNextBtnClicked");
                onNextBtnClicked();
            });
        }
        btn = findViewById(R.id.slib_cv_sib_back_today);
        if (btn != null) {
            btn.setOnClickListener(view -> returnToday());
        }
    }

    public void nextMonth() {
        if (mCalendarViewPager != null) {
            // Next uses FOCUS_RIGHT in left-to-right layout and FOCUS_LEFT in right-to-left;
            // prevMonth uses the opposite pair.
            mCalendarViewPager.arrowScroll(mIsRtl? FOCUS_LEFT : FOCUS_RIGHT);
        }
    }

    public void onNextBtnClicked() {
        nextMonth();
    }

    public void onPrevBtnClicked() {
        prevMonth();
    }

    public void prevMonth() {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.arrowScroll(mIsRtl? FOCUS_RIGHT : FOCUS_LEFT);
        }
    }

    public void scrollTo(int depoch) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.scrollToDepoch(depoch);
        }
    }

    public void setRange(int minDepoch, int maxDepoch) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setRange(minDepoch, maxDepoch);
        }
    }

    public void setWeekMode(boolean isWeekMode) {
        mWeekMode = isWeekMode;
        if (mCalendarViewPager == null) {
            return;
        }
        // The weekday row is rebuilt or hidden and the pager resized before the pager switches
        // mode.
        initWeeks();
        updateViewPagerSize();
        mCalendarViewPager.setWeekMode(isWeekMode);
    }

    public void update() {
        // Skipped until the first sized layout, when setupViews performs it.
        if (mLayoutPending) {
            return;
        }

        log("update");
        updateHeader(mPageBeginDepoch);
        if (mCalendarViewPager != null) {
            mCalendarViewPager.updateCurPage();
        }
    }

    public void updateHeader(int depoch) {
        TextView textView = findViewById(R.id.slib_cv_tv_month);
        if (textView != null) {
            SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getInstance();
            dateFormat.applyPattern(getContext().getString(R.string.slib_yyyymm_format));
            // UTC keeps the day count from being shifted by the device's offset. In zones west of
            // UTC that shift would show the previous day, and at a month start the previous month.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // depoch counts days, the formatter expects milliseconds
            textView.setText(dateFormat.format(depoch * 86400000L));
        }
    }

    public Dims dims() {
        // Hook for subclasses; null makes init use a default Dims.
        return null;
    }

    private void setupViews() {
        // Runs once after first sizing, because updateWeeks needs the width to divide into seven
        // columns.
        updateHeader(mPageBeginDepoch);
        updateWeeks();
        update();
        // Scrolls to the selection, which is still -1 unless something was selected before the
        // first layout.
        scrollTo(mDepochSel);
    }

    private void initWeeks() {
        ViewGroup layout = findViewById(R.id.slib_cv_lay_weeks);
        int visibility;
        // Week mode hides the weekday row and leaves any existing label views in place.
        if (mWeekMode) {
            visibility = GONE;
        } else {
            visibility = VISIBLE;
        }

        layout.setVisibility(visibility);

        if (mWeekMode) {
            return;
        }

        float wPaddingDp = mDims.wPaddingDp;
        if (wPaddingDp < 0) {
            wPaddingDp = Dims.DEFAULT_W_PADDING_DP;
        }
        // The row's horizontal padding equals the pager's side margins from updateViewPagerSize,
        // so the labels line up with the cell columns.
        int wPadding = SScreen.dp2Px(wPaddingDp);
        layout.setPadding(wPadding, 0, wPadding, 0);

        // Old labels are removed so that repeated calls keep exactly seven.
        layout.removeAllViews();
        for (int i = 0; i < 7; i++) {
            SCalendarWeekView week = newWeekView(getContext());
            week.setWeekMode(mWeekMode);
            week.setDepochSel(mDepochSel);
            // Labels get an empty handler, so taps on them do nothing.
            week.setEventHandler((row, col) -> {
            });
            layout.addView(week);
        }
    }

    private void updateViewPagerSize() {
        MarginLayoutParams layoutParams = (MarginLayoutParams)mCalendarViewPager.getLayoutParams();
        float cellHeightDp = mDims.cellHeightDp;
        if (cellHeightDp <= 0) {
            cellHeightDp = Dims.DEFAULT_CELL_HEIGHT_DP;
        }
        int cellHeight = SScreen.dp2Px(cellHeightDp);
        // Week mode holds one cell row plus the week height, while month mode holds six rows; e.g.
        // the default 55 dp cell gives 6 × dp2Px(55).
        if (mWeekMode) {
            float weekHeightDp = mDims.weekHeightDp;
            if (weekHeightDp <= 0) {
                weekHeightDp = Dims.DEFAULT_WEEK_HEIGHT_DP;
            }
            layoutParams.height = cellHeight + SScreen.dp2Px(weekHeightDp);
        } else {
            layoutParams.height = 6 * cellHeight;
        }

        float wPaddingDp = mDims.wPaddingDp;
        if (wPaddingDp < 0) {
            wPaddingDp = Dims.DEFAULT_W_PADDING_DP;
        }
        layoutParams.leftMargin = SScreen.dp2Px(wPaddingDp);
        layoutParams.rightMargin = layoutParams.leftMargin;

        mCalendarViewPager.setLayoutParams(layoutParams);
    }

    private void updateWeeks() {
        ViewGroup parent = findViewById(R.id.slib_cv_lay_weeks);
        // Returns when fewer than seven labels exist, as before initWeeks has filled the row.
        if (parent.getChildCount() < 7) {
            return;
        }

        float wPaddingDp = mDims.wPaddingDp;
        if (wPaddingDp < 0) {
            wPaddingDp = Dims.DEFAULT_W_PADDING_DP;
        }
        int wPadding = SScreen.dp2Px(wPaddingDp);
        // Each label gets an equal integer share of the width inside the padding; e.g. 1080 px
        // wide with 14 px padding gives (1080 − 28) / 7 = 150 px, and the remainder stays unused.
        int width = (getWidth() - wPadding * 2) / 7;
        float weekHeightDp = mDims.weekHeightDp;
        if (weekHeightDp < 0) {
            weekHeightDp = Dims.DEFAULT_WEEK_HEIGHT_DP;
        }
        int weekHeight = SScreen.dp2Px(weekHeightDp);
        for (int i = 0; i < 7; i ++) {
            SCalendarWeekView weekView = (SCalendarWeekView)parent.getChildAt(i);
            if (weekView == null) {
                continue;
            }
            ViewGroup.LayoutParams layoutParams = weekView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = weekHeight;
            weekView.setLayoutParams(layoutParams);
            // Each label is refreshed for the shown page begin and its column index.
            weekView.update(mPageBeginDepoch, i);
        }
    }

    public SCalendarCellView newCellView(Context ctx) {
        return new SCalendarCellView(ctx);
    }

    public SCalendarWeekView newWeekView(Context ctx) {
        return new SCalendarWeekView(ctx);
    }

    /**
     * Walks up through View parents until it finds a ViewPager2, and returns null at the root or
     * at a parent that is not a View.
     */
    private ViewPager2 getParentViewPager() {
        log("getParentViewPager IN");
        View view = this;
        for (;;) {
            if (view.getParent() == null) {
                log("getParentViewPager FAIL2");
                break;
            } else {
                log("================> PARENT check");
            }

            if (view.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return (ViewPager2) view.getParent();
            }

            if (view.getParent() != null && view.getParent() instanceof View) {
                view = (View) view.getParent();
            } else {
                log("getParentViewPager FAIL1");
                break;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        log("onInterceptTouchEvent");

        // When this view sits inside a ViewPager2, asking ancestors not to intercept keeps the
        // outer pager from taking the calendar's swipes. The method returns false, so events still
        // go on to the children.
        ViewPager2 vp = getParentViewPager();
        if (vp != null) {
            requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }
}
