/*
 * A month-paged calendar view. It inflates a header, a weekday row and a ViewPager2, and
 * init(holder) attaches a FragmentStateAdapter whose pages are SCalendarFragment grids, one per
 * month, keyed by the day number of the month's first day in a SparseArray. The adapter grows that
 * key set around the current month in a posted runnable, clamped to an optional min/max range,
 * then notifies the pager so the view can jump back to the current month's new position.
 * Subclasses supply the cell layout, per-cell rendering (itemUpdate) and the selectable rule. A
 * cell click travels from the fragment through the adapter's handler to mPagerEventHandler, then
 * to select() and finally the external EventHandler. Navigation and query methods return early or
 * return defaults until init(holder) has run.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
public abstract class SCalendarView2 extends LinearLayout {
    private static final String TAG = "SCalendarView2";
    /**
     * When false, log() discards every message, so the many log calls only cost their string
     * building.
     */
    private static final boolean DEBUG = false;

    /**
     * Day number of the current selection, or -1 for none; set by select() and reset by
     * unSelect().
     */
    private int mDepochSel = -1;

    /**
     * Stays null until init(holder) succeeds, which is why every public navigation method checks
     * it first.
     */
    private ViewPager2 mViewPager;
    private EventHandler mEventHandler;
    /**
     * True while the view had no width at construction; cleared by the layout listener on the
     * first layout with a positive width, and update() does nothing while it is set.
     */
    private boolean mLayoutPending;

    public SCalendarView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public SCalendarView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SCalendarView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarView2(Context context) {
        this(context, null);
    }

    private void init() {
        // The layout is inflated with this LinearLayout as its parent, so its children become
        // direct children of this view.
        inflate(getContext(), R.layout.slib_lay_calendar_view2, this);
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            //view width is not known yet, wait for the layout to set it up
            mLayoutPending = true;
        }
        // The listener stays registered for the view's lifetime, but the mLayoutPending test makes
        // the deferred setup run at most once.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                   oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    /**
     * The holder becomes the host of the FragmentStateAdapter, so it must be an SActivityBase or a
     * Fragment; any other object is ignored silently and the view is left without pages.
     */
    public void init(Object holder) {
        if (!(holder instanceof SActivityBase || holder instanceof Fragment)) {
            return;
        }

        initHeader();

        mViewPager = findViewById(R.id.slib_cv_vp_pager);
        // Keeps one page on each side of the visible month attached, so a swipe shows an already
        // built grid.
        mViewPager.setOffscreenPageLimit(1);
        // Unregistered only by onRelease(), so the host should call that when it is torn down.
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);

        SCalendarPagerAdapter pagerAdapter;
        if (holder instanceof SActivityBase) {
            pagerAdapter = new SCalendarPagerAdapter(mPagerEventHandler, (SActivityBase) holder);
        } else {
            pagerAdapter = new SCalendarPagerAdapter(mPagerEventHandler, (Fragment) holder);
        }

        // setCurMonthBegin() calls check(0), which posts the key-building runnable instead of
        // running it. The pager therefore starts with zero items, and pages appear only when that
        // runnable notifies the adapter.
        int curMonthBegin = getMonthBegin(SDateTime.getDepoch(0));
        pagerAdapter.setCurMonthBegin(curMonthBegin);
        mViewPager.setAdapter(pagerAdapter);

        // The external handler learns the starting month here, so setEventHandler() must be called
        // before init(holder) to receive it.
        if (mEventHandler != null) {
            mEventHandler.onMonthChanged(curMonthBegin);
        }

        updateHeader();
        updateWeeks();
    }

    /**
     * Whenever this view sits inside a ViewPager2, it asks its ancestors not to intercept the
     * gesture, so horizontal swipes reach the inner month pager instead of the outer one. It
     * returns false so events still go on to the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mViewPager != null) {
            log("onInterceptTouchEvent " + mViewPager.getScrollState());
        }
        ViewPager2 parentViewPager = getParentViewPager();
        if (parentViewPager != null) {
            requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    /**
     * Walks up the parent chain on every intercepted touch and returns the first ViewPager2
     * ancestor. It returns null when the chain ends or reaches a parent that is not a View.
     */
    private ViewPager2 getParentViewPager() {
        log("getParentViewPager IN");

        View v = SCalendarView2.this;
        while (v.getParent() != null) {
            log("================> PARENT check");
            if (v.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return (ViewPager2) v.getParent();
            }

            if (v.getParent() != null && v.getParent() instanceof View) {
                v = (View) v.getParent();
                continue;
            }

            log("getParentViewPager FAIL1");
            return null;
        }

        log("getParentViewPager FAIL2");
        return null;
    }

    /**
     * Each button is optional and is bound only if the layout contains it, so a layout may omit
     * any of them; subclasses can override the click hooks instead.
     */
    protected void initHeader() {
        View btnPrev = findViewById(R.id.slib_cv_sib_prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(v -> onPrevBtnClicked());
        }

        View btnNext = findViewById(R.id.slib_cv_sib_next);
        if (btnNext != null) {
            btnNext.setOnClickListener(v -> onNextBtnClicked());
        }

        View btnBackToday = findViewById(R.id.slib_cv_sib_back_today);
        if (btnBackToday != null) {
            btnBackToday.setOnClickListener(v -> returnToday());
        }
    }

    public void onRelease() {
        if (mViewPager != null) {
            mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        }
    }

    /**
     * Shows the adapter's current month in the month label, and quietly does nothing before init
     * or when the label is absent.
     */
    protected void updateHeader() {
        if (mViewPager == null) {
            return;
        }

        SCalendarPagerAdapter pagerAdapter = (SCalendarPagerAdapter) mViewPager.getAdapter();
        if (pagerAdapter == null) {
            return;
        }

        TextView textView = findViewById(R.id.slib_cv_tv_month);
        if (textView != null) {
            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
            sdf.applyPattern(getContext().getString(R.string.slib_yyyymm_format));
            // A day number times 86400*1000 is midnight UTC, so formatting in UTC keeps the label
            // on that day. In a zone west of UTC, the first day of a month would otherwise render
            // as the previous day and show the previous month.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            textView.setText(sdf.format(pagerAdapter.getCurMonthBegin() * 86400L * 1000L));
        }
    }

    /**
     * One label is written per child of the weeks layout, using locale short weekday names for
     * consecutive days. Column 0 therefore gets the weekday of the fixed reference date.
     */
    private void updateWeeks() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
        ViewGroup weeksLay = findViewById(R.id.slib_cv_lay_weeks);
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, Calendar.MARCH, 1);
        for (int i = 0; i < weeksLay.getChildCount(); i++) {
            TextView textView = (TextView) weeksLay.getChildAt(i);
            textView.setText(sdf.format(calendar.getTimeInMillis()));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Maps a day number to the day number of the first day of its month by round-tripping through
     * SDateTime epoch values. Callers rely on this: the day before a month begin maps to the
     * previous month, and month begin + 31 maps to the next month.
     */
    private static int getMonthBegin(int depoch) {
        int epoch = SDateTime.getDayBeginEpoch(depoch);
        epoch = SDateTime.getMonthBegin(epoch);
        log("epoch " + epoch);
        depoch = SDateTime.getDepoch(epoch);
        return depoch;
    }

    public void returnToday() {
        if (mViewPager == null) {
            return;
        }

        SCalendarPagerAdapter pagerAdapter = (SCalendarPagerAdapter) mViewPager.getAdapter();
        if (pagerAdapter == null) {
            return;
        }

        int depochBegin = getMonthBegin(SDateTime.getDepoch(0));
        // SparseArray.indexOfKey is negative when today's month has not been keyed yet, for
        // example after paging far away, and then the pager does not move.
        int index = pagerAdapter.getPositionOf(depochBegin);
        if (index >= 0) {
            mViewPager.setCurrentItem(index, true);
        }
    }

    public void nextMonth() {
        if (mViewPager == null) {
            return;
        }

        SCalendarPagerAdapter pagerAdapter = (SCalendarPagerAdapter) mViewPager.getAdapter();
        if (pagerAdapter == null) {
            return;
        }

        // Positions index the SparseArray keys, which are kept in ascending order, so position + 1
        // is the next loaded month; on the last loaded page nothing happens until checkAt() adds
        // more keys.
        int index = pagerAdapter.getNextPosition(mViewPager.getCurrentItem());
        if (index >= 0) {
            mViewPager.setCurrentItem(index, true);
        }
    }

    public void prevMonth() {
        if (mViewPager == null) {
            return;
        }

        SCalendarPagerAdapter pagerAdapter = (SCalendarPagerAdapter) mViewPager.getAdapter();
        if (pagerAdapter == null) {
            return;
        }

        int index = pagerAdapter.getPreviousPosition(mViewPager.getCurrentItem());
        if (index >= 0) {
            mViewPager.setCurrentItem(index, true);
        }
    }

    /**
     * Refreshes the header and only the fragment of the visible page. Other built pages refresh
     * themselves from onStart/onResume.
     */
    public void update() {
        if (mLayoutPending) return;

        updateHeader();

        if (mViewPager == null) {
            return;
        }

        SCalendarPagerAdapter pagerAdapter = (SCalendarPagerAdapter) mViewPager.getAdapter();
        if (pagerAdapter == null) {
            return;
        }

        // This can be null when the adapter has a key for the position but createFragment has not
        // yet filled its slot.
        SCalendarFragment fragment = pagerAdapter.getFragmentAt(mViewPager.getCurrentItem());
        if (fragment != null) {
            fragment.update();
        }
    }

    /**
     * Only stores the bounds and does not trigger a rebuild; they take effect on the next run of
     * the adapter's runnable. A value of 0 or less disables that side, and keys created earlier
     * are kept.
     */
    public void setRange(int minDepoch, int maxDepoch) {
        if (mViewPager == null) {
            return;
        }

        SCalendarPagerAdapter pagerAdapter = (SCalendarPagerAdapter) mViewPager.getAdapter();
        if (pagerAdapter == null) {
            return;
        }

        pagerAdapter.setRange(minDepoch, maxDepoch);
    }

    public void select(int depoch) {
        // Row and column -1 tell the handler that no grid cell is involved.
        select(depoch, -1, -1);
    }

    /**
     * Returns the subclass's selectable() verdict. On true, the selection is stored before the
     * handler runs, and the handler's return value decides whether update() redraws. It returns
     * true even with no handler, and false lets callers treat the click as a blank click.
     */
    private boolean select(int depoch, int row, int col) {
        log("===>select " + depoch + ": " + row + "," + col);

        if (selectable(depoch)) {
            mDepochSel = depoch;
            if (mEventHandler != null) {
                boolean needUpdate = mEventHandler.onSelected(depoch, row, col);
                if (needUpdate) {
                    update();
                }
            }
            return true;
        }

        return false;
    }

    public void unSelect(boolean needUpdate) {
        mDepochSel = -1;

        if (needUpdate) {
            update();
        }
    }

    /**
     * Returns the selected day number, or -1 when nothing is selected.
     */
    public int getSelectedMonthBegin() {
        return mDepochSel;
    }

    /**
     * Converts the cell centre computed by the visible fragment from page coordinates into this
     * view's coordinates by adding the pager's offset. It returns null when any link in the chain
     * is missing.
     */
    public PointF getCenterPoint(int row, int col) {
        if (mViewPager == null) {
            return null;
        }

        SCalendarPagerAdapter pagerAdapter = (SCalendarPagerAdapter) mViewPager.getAdapter();
        if (pagerAdapter == null) {
            return null;
        }

        SCalendarFragment fragment = pagerAdapter.getFragmentAt(mViewPager.getCurrentItem());
        if (fragment == null) {
            return null;
        }

        PointF pt = fragment.getCenterPoint(row, col);
        if (pt != null) {
            pt.x += mViewPager.getLeft();
            pt.y += mViewPager.getTop();
        }
        return pt;
    }

    public int getCurMonthBegin() {
        if (mViewPager != null) {
            SCalendarPagerAdapter pagerAdapter = (SCalendarPagerAdapter) mViewPager.getAdapter();
            if (pagerAdapter != null) {
                return pagerAdapter.getCurMonthBegin();
            }
        }
        // 0 is returned before init(holder) has installed an adapter.
        return 0;
    }

    protected void onPrevBtnClicked() {
        prevMonth();
    }

    protected void onNextBtnClicked() {
        nextMonth();
    }

    /**
     * When selectable() refuses the day, the click is reported as a blank click instead.
     */
    protected void onSelected(int depoch, int row, int col) {
        if (!select(depoch, row, col)) {
            onBlankClicked(depoch, row, col);
        }
    }

    protected void onBlankClicked(int depoch, int row, int col) {
        if (mEventHandler != null) {
            mEventHandler.onBlankClicked(depoch, row, col);
        }
    }

    protected boolean isSelected(int depoch) {
        return mDepochSel == depoch;
    }

    /**
     * Compares against the month shown by the adapter, which is the key of the selected page.
     */
    protected boolean isMonthBeginDay(int depoch) {
        if (mViewPager == null) {
            return false;
        }

        SCalendarPagerAdapter pagerAdapter = (SCalendarPagerAdapter) mViewPager.getAdapter();
        return pagerAdapter != null && pagerAdapter.getCurMonthBegin() == depoch;
    }

    protected boolean isToday(int depoch) {
        // These three helpers compare against SDateTime.getDepoch(0), the same value returnToday()
        // and init(holder) use as today; inFuture and inPast are strict, so today is neither.
        return SDateTime.getDepoch(0) == depoch;
    }

    protected boolean inFuture(int depoch) {
        return SDateTime.getDepoch(0) < depoch;
    }

    protected boolean inPast(int depoch) {
        return SDateTime.getDepoch(0) > depoch;
    }

    /**
     * Gate for select(); a false result turns cell clicks into onBlankClicked callbacks.
     */
    protected abstract boolean selectable(int depoch);

    /**
     * Layout resource inflated once into every cell container of every page.
     */
    protected abstract int getItemLayout();

    /**
     * Called for each cell on every page update. monthOfDayBegin is the page's month begin and
     * type is the month begin of the month the cell's day belongs to. A true result makes the cell
     * a selection target; false sends its clicks to onBlankClicked.
     */
    protected abstract boolean itemUpdate(ViewGroup item, int monthOfDayBegin, int depoch, int row,
                                          int col, int type);

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private void setupViews() {
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    /**
     * One month page. Its six row layouts hold the cell containers, and it maps each (row, col)
     * cell to a day number relative to the month's first day.
     */
    public static class SCalendarFragment extends Fragment {
        private static final String ARG_DEPOCH_BEGIN = "ARG_DEPOCH_BEGIN";

        private boolean mIsRtl;
        private int mDepochBegin;
        private boolean mItemsInflated;

        /**
         * Set only through setEventHandler(), which the adapter calls in createFragment; until
         * then init() and update() return without touching the views.
         */
        private EventHandler mEventHandler;

        interface EventHandler {
            int getItemLayout();

            boolean itemUpdate(ViewGroup item, int monthBegin, int depoch, int row,
                               int col, int type);

            boolean onSelected(int depoch, int row, int col);

            void onBlankClicked(int depoch, int row, int col);
        }

        private static final int ROW_TOTAL = 6;
        private static final int COL_TOTAL = 7;

        /**
         * Row layout ids from top to bottom; the array index is the row number passed to
         * callbacks.
         */
        private static final int[] ROW_LAY_ID = new int[]{R.id.slib_cv_lay_row1,
                R.id.slib_cv_lay_row2, R.id.slib_cv_lay_row3, R.id.slib_cv_lay_row4,
                R.id.slib_cv_lay_row5, R.id.slib_cv_lay_row6};

        /**
         * The month begin goes into the arguments, so a recreated fragment reads it back in
         * onCreate.
         */
        public static SCalendarFragment newInstance(int depochBegin) {
            SCalendarFragment fragment = new SCalendarFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_DEPOCH_BEGIN, depochBegin);
            fragment.setArguments(args);
            return fragment;
        }

        public SCalendarFragment() {
            super(R.layout.slib_fragment_calendar_page);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Cached for getCenterPoint(), which mirrors columns in right-to-left layouts.
            mIsRtl = SScreen.isRTL();

            Bundle args = getArguments();
            if (args != null) {
                mDepochBegin = args.getInt(ARG_DEPOCH_BEGIN);
            }
        }

        @Override
        public void onStart() {
            log("onStart");
            super.onStart();

            // init() inflates the cells once per view and update() fills them; the order matters
            // because update() expects the item layouts to be in place.
            init();
            update();
        }

        @Override
        public void onResume() {
            log("onResume");
            super.onResume();
            update();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // A new view will have empty cell containers, so the flag is cleared to let init()
            // inflate them again.
            mItemsInflated = false;
        }

        private void init() {
            log("init");

            if (mEventHandler == null) {
                return;
            }

            View view = getView();
            if (view == null || mItemsInflated) {
                return;
            }

            log("setupViews");
            for (int rowId : ROW_LAY_ID) {
                ViewGroup layRow = view.findViewById(rowId);

                for (int i = 0; i < layRow.getChildCount(); i++) {
                    ViewGroup layItem = (ViewGroup) layRow.getChildAt(i);
                    // Passing layItem as the root attaches the inflated item inside the cell
                    // container.
                    View.inflate(getContext(), mEventHandler.getItemLayout(), layItem);
                }
            }
            mItemsInflated = true;
        }

        void update() {
            log("update");

            View view = getView();
            if (view == null || mEventHandler == null) {
                log("===== update delayed  " + (view == null) + " " + (mEventHandler == null));
                return;
            }

            // A month has at most 31 days, so month begin + 31 always falls in the next month, and
            // month begin - 1 in the previous one.
            int monthBeginNext = getMonthBegin(mDepochBegin + 31);
            int monthBeginPrev = getMonthBegin(mDepochBegin - 1);
            log("update " + mDepochBegin + " p" + monthBeginPrev + " n" + monthBeginNext);

            for (int row = 0; row < ROW_LAY_ID.length; row++) {
                ViewGroup layRow = view.findViewById(ROW_LAY_ID[row]);
                int totalCol = (layRow).getChildCount();
                for (int col = 0; col < totalCol; col++) {
                    ViewGroup layItem = (ViewGroup) layRow.getChildAt(col);
                    int firstWeekday = SDateTime.getDepochWeekday(mDepochBegin);
                    // Example: with month begin 1000, firstWeekday 3 and 7 columns, cell (0,0) is
                    // day 997, cell (0,3) is day 1000, cell (1,0) is 1004 and cell (5,6) is 1038.
                    int depoch = mDepochBegin + row * totalCol + col - firstWeekday;
                    int monthBegin;
                    // Leading cells get the previous month's begin, cells from the next month's
                    // first day on get the next month's begin, and the rest get this month's
                    // begin.
                    if (depoch < mDepochBegin) {
                        monthBegin = monthBeginPrev;
                    } else  if (depoch >= monthBeginNext) {
                        monthBegin = monthBeginNext;
                    } else {
                        monthBegin = mDepochBegin;
                    }

                    log("(" + row + "," + col + ") depoch " + depoch);
                    final boolean inCurMonth = mEventHandler.itemUpdate(layItem, mDepochBegin,
                            depoch, row, col, monthBegin);
                    log("==== inCurMon? " + inCurMonth);

                    final int depochFinal = depoch;
                    final int rowFinal = row;
                    final int colFinal = col;

                    // Listeners are replaced on every update, so each captures the current day and
                    // cell through the final copies above.
                    if (inCurMonth) {
                        layItem.setOnClickListener(v -> {
                            log("select (depoch, row, col) " + depochFinal + ", " + rowFinal + ", " + colFinal);
                            log("===>select4 " + depochFinal + ": " + rowFinal + "," +
                                    colFinal);
                            if (mEventHandler != null) {
                                boolean needUpdate =
                                        mEventHandler.onSelected(depochFinal, rowFinal,
                                                colFinal);
                                log("OnSelected needUpdate: " + needUpdate);
                                // The adapter chain ends in SCalendarView2.select(), so false here
                                // means the day was not selectable, and the click is reported as
                                // blank.
                                if (!needUpdate) {
                                    mEventHandler.onBlankClicked(depochFinal, rowFinal, colFinal);
                                }
                            }
                        });
                    } else {
                        layItem.setOnClickListener(v -> {
                            if (mEventHandler != null) {
                                mEventHandler.onBlankClicked(depochFinal, rowFinal, colFinal);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Retargets the page to another month and redraws it if the view exists.
         */
        void update(int depochBegin) {
            mDepochBegin = depochBegin;
            update();
        }

        void setEventHandler(EventHandler eventHandler) {
            mEventHandler = eventHandler;
        }

        int getBeginDepoch() {
            return mDepochBegin;
        }

        private int getMonthBegin(int depoch) {
            int epoch = SDateTime.getDayBeginEpoch(depoch);
            epoch = SDateTime.getMonthBegin(epoch);
            log("epoch " + epoch);
            depoch = SDateTime.getDepoch(epoch);
            return depoch;
        }

        /**
         * Returns the centre of cell (row, col) in page coordinates, or null without a view.
         */
        PointF getCenterPoint(int row, int col) {
            View v = getView();
            if (v == null) {
                return null;
            }

            if (mIsRtl) {
                // Mirrors the column for right-to-left layouts, so column 0 maps to slot 6.
                col = COL_TOTAL - 1 - col;
            }

            float w = v.getWidth();
            log("getCenterPoint w " + w);

            float pd = v.getContext().getResources().getDimension(R.dimen.calendar_row_padding);
            log("getCenterPoint padding " + pd);

            float w2 = 0;
            // If the width does not exceed twice the padding, w2 stays 0 and every x comes out as
            // 0.
            if (w > pd * 2) {
                w2 = w - pd * 2;
            }

            float cw = w2 / COL_TOTAL;
            log("getCenterPoint cw " + cw);

            float rh = v.getContext().getResources().getDimension(R.dimen.calendar_row_height);
            log("getCenterPoint rh " + rh);

            // Example: width 700 and padding 14 give w2 672 and cw 96, so column 2 has x = 192 +
            // 48 = 240; with rh 100, row 1 has y = 150.
            float x = col * cw + cw / 2;
            log("getCenterPoint x " + x);
            float y = row * rh + rh / 2;
            log("getCenterPoint y " + y);

            return new PointF(x, y);
        }
    }

    /**
     * The pages are the keys of mFragments, which are month-begin day numbers in ascending order.
     * Fragments are stored in the values lazily by createFragment. Keys are only ever added, never
     * removed.
     */
    private static class SCalendarPagerAdapter extends FragmentStateAdapter {
        /**
         * Number of months the runnable reaches forward from the current month; backward it
         * reaches one fewer.
         */
        private static final int PAGE_PRELOAD_SPAN = 6;
        private static final int PAGE_PRELOAD_EDGE = 2;

        /**
         * Milliseconds to wait after a page change before growing the key set.
         */
        private static final int CHECK_FRAGMENTS_DELAY = 200;

        private int mMinDepoch;
        private int mMaxDepoch;
        private int mCurMonthBegin;
        private EventHandler mEventHandler;

        private final SHandler mCreateHandler = new SHandler();

        private final SparseArray<SCalendarFragment> mFragments = new SparseArray<>();
        private final boolean mIsRtl;

        /**
         * True from check() until the runnable starts. Further checks in between are dropped
         * rather than rescheduled, so the runnable uses whatever mCurMonthBegin holds when it
         * runs.
         */
        private boolean mFetching = false;

        interface EventHandler {
            int getItemLayout();

            boolean itemUpdate(ViewGroup item, int monthBegin, int depoch, int row,
                               int col, int type);

            void onDataSetChanged(int index);

            boolean onSelected(int depoch, int row, int col);

            void onBlankClicked(int depoch, int row, int col);
        }

        /**
         * Forwards fragment callbacks to the view's handler, falling back to layout 0 and false
         * when none is set.
         */
        private final SCalendarFragment.EventHandler mFragmentEventHandler
                = new SCalendarFragment.EventHandler() {
            @Override
            public int getItemLayout() {
                if (mEventHandler != null) {
                    return mEventHandler.getItemLayout();
                }
                return 0;
            }

            @Override
            public boolean itemUpdate(ViewGroup item, int monthBegin, int depoch, int row,
                                      int col,
                                      int type) {
                if (mEventHandler != null) {
                    return mEventHandler.itemUpdate(item, monthBegin, depoch, row, col, type);
                }
                return false;
            }

            @Override
            public boolean onSelected(int depoch, int row, int col) {
                log("===>select3 " + depoch + ": " + row + "," + col);
                if (mEventHandler != null) {
                    return mEventHandler.onSelected(depoch, row, col);
                }
                return false;
            }

            @Override
            public void onBlankClicked(int depoch, int row, int col) {
                if (mEventHandler != null) {
                    mEventHandler.onBlankClicked(depoch, row, col);
                }
            }
        };

        private final Runnable mCreateRunnable = () -> {
            log("==========================");
            log("mMinDepoch " + mMinDepoch);
            log("mMaxDepoch " + mMaxDepoch);

            mFetching = false;

            int minBegin = 0;
            int maxBegin = 0;
            boolean changed = false;

            // Bounds of 0 or less are ignored; otherwise the current month is clamped to the
            // months holding the min and max days.
            if (mMinDepoch > 0) {
                minBegin = getMonthBegin(mMinDepoch);
                if (mCurMonthBegin < minBegin) {
                    mCurMonthBegin = minBegin;
                    changed = true;
                }
            }

            if (mMaxDepoch > 0) {
                maxBegin = getMonthBegin(mMaxDepoch);
                if (mCurMonthBegin > maxBegin) {
                    mCurMonthBegin = maxBegin;
                    changed = true;
                }
            }

            log("minBegin " + minBegin);
            log("maxBegin " + maxBegin);

            int startMon = mCurMonthBegin;
            int endMon = startMon;

            if (mFragments.indexOfKey(mCurMonthBegin) < 0) {
                boolean ret = createFragmentKey(mCurMonthBegin, minBegin, maxBegin);
                if (ret) {
                    changed = true;
                }
            }
            log("changed 1 " + changed);

            // Each pass creates the previous-side key endMon before stepping it back, and the
            // next-side key startMon after stepping it forward. For current month M, the key set
            // ends up covering M-5 through M+6, minus months outside the range.
            for (int i = 0; i < PAGE_PRELOAD_SPAN; i++) {
                //next month
                startMon += 31;
                startMon = getMonthBegin(startMon);
                log("[i] " + i);
                log("nextBegin " + startMon);
                if (mFragments.indexOfKey(endMon) < 0) { //YES, endMon
                    if (createFragmentKey(endMon, minBegin, maxBegin)) {
                        changed = true;
                    }
                }
                log("changed 2 " + changed);

                //prev month
                endMon -= 1; //last day of the month before
                endMon = getMonthBegin(endMon);
                if (mFragments.indexOfKey(startMon) < 0) {
                    if (createFragmentKey(startMon, minBegin, maxBegin)) {
                        changed = true;
                    }
                }
                log("changed 3 " + changed);
            }

            log("mCreateRunnable " + changed);
            log("==========================");

            // Adding earlier months shifts positions, so the current month's new index is
            // reported. Example: with M at position 0, adding five earlier months moves it to
            // position 5.
            if (changed) {
                log("ZZZ notifyDataSetChanged 1");
                notifyDataSetChanged();
                int pos = mFragments.indexOfKey(mCurMonthBegin);
                if (mEventHandler != null) {
                    mEventHandler.onDataSetChanged(pos);
                }
            }
        };

        public SCalendarPagerAdapter(EventHandler eventHandler, Fragment fragment) {
            super(fragment);

            mEventHandler = eventHandler;

            mIsRtl = SScreen.isRTL();
        }

        public SCalendarPagerAdapter(EventHandler eventHandler, SActivityBase activity) {
            super(activity);

            mEventHandler = eventHandler;

            mIsRtl = SScreen.isRTL();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position + " in " + mFragments.size());
            SCalendarFragment fragment;
            // The position indexes the sorted keys; the new fragment is stored in its slot so
            // getFragmentAt() can reach it later.
            if (position >= 0 && position < mFragments.size()) {
                int key = mFragments.keyAt(position);
                fragment = mFragments.get(key);
                if (fragment == null) {
                    fragment = SCalendarFragment.newInstance(key);
                    mFragments.put(key, fragment);
                }
            } else {
                log("ERROR: NOT FOUND position: " + position + " at Fragments ("
                        + mFragments.size() + ")");
                // An out-of-range position gets a fragment for the SDateTime.getDepoch(0) day that
                // is not stored in mFragments.
                int depoch = SDateTime.getDepoch(0);
                fragment = SCalendarFragment.newInstance(depoch);
            }
            fragment.setEventHandler(mFragmentEventHandler);
            return fragment;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            return mFragments.size();
        }

        /**
         * Using the month key as the item id lets FragmentStateAdapter keep existing fragments
         * when keys are inserted before them.
         */
        @Override
        public long getItemId(int position) {
            if (position >= 0 && position < mFragments.size()) {
                return mFragments.keyAt(position);
            } else {
                return -1;
            }
        }

        @Override
        public boolean containsItem(long itemId) {
            // -1 is the id getItemId() returns for invalid positions, so it never counts as
            // present.
            if (itemId == -1) {
                return false;
            }
            return mFragments.indexOfKey((int)itemId) >= 0;
        }

        /**
         * Posts the runnable without a delay, which init(holder) relies on to build the first
         * pages.
         */
        void setCurMonthBegin(int monthBegin) {
            mCurMonthBegin = monthBegin;
            check(0);
        }

        int getCurMonthBegin() {
            return mCurMonthBegin;
        }

        void setRange(int minDepoch, int maxDepoch) {
            mMinDepoch = minDepoch;
            mMaxDepoch = maxDepoch;
        }

        /**
         * Negative when the key is absent, following SparseArray.indexOfKey.
         */
        int getPositionOf(int depoch) {
            return mFragments.indexOfKey(depoch);
        }

        int getNextPosition(int pos) {
            if (pos < mFragments.size() - 1) {
                return pos + 1;
            } else {
                return -1;
            }
        }

        int getPreviousPosition(int pos) {
            if (pos > 0) {
                return pos - 1;
            } else {
                return -1;
            }
        }

        SCalendarFragment getFragmentAt(int pos) {
            if (pos >= 0 && pos < mFragments.size()) {
                return mFragments.valueAt(pos);
            }

            return null;
        }

        /**
         * Records the selected page's month as current, then schedules a delayed rebuild around
         * it.
         */
        void checkAt(int pos) {
            log("ZZZ checkAt: " + pos);
            if (pos >= 0 && pos < mFragments.size()) {
                mCurMonthBegin = mFragments.keyAt(pos);
            }
            check(CHECK_FRAGMENTS_DELAY);
        }

        void check() {
            log("ZZZ check");
            check(CHECK_FRAGMENTS_DELAY);
        }

        private void check(int delayed) {
            log("ZZZ check + " + delayed);
            if (mFetching) {
                return;
            }
            log("ZZZ check IN + " + delayed);
            mFetching = true;

            // Posting cancels any pending run first, so at most one run of mCreateRunnable is
            // queued on this handler.
            mCreateHandler.removeCallbacks(mCreateRunnable);
            if (delayed <= 0) {
                mCreateHandler.post(mCreateRunnable);
            } else {
                mCreateHandler.postDelayed(mCreateRunnable, delayed);
            }
        }

        /**
         * Adds a null placeholder key, which becomes a page immediately and gets its fragment in
         * createFragment.
         */
        private boolean createFragmentKey(int depoch, int minMonth, int maxMonth) {
            log("createFragmentKey => " + minMonth + " ~ " + maxMonth);
            if (beginDayInRange(depoch, minMonth, maxMonth)) {
                log("createFragmentKey " + depoch);
                mFragments.put(depoch, null);
                return true;
            }
            log("createFragmentKey FAILED " + depoch);
            return false;
        }

        /**
         * Both bounds are inclusive, and a bound of 0 or less imposes no limit.
         */
        private boolean beginDayInRange(int depochBegin, int minDepoch, int maxDepoch) {
            if (minDepoch > 0 && depochBegin < minDepoch) {
                return false;
            } else {
                return !(maxDepoch > 0 && depochBegin > maxDepoch);
            }
        }
    }

    /**
     * Bridges adapter callbacks to the view's abstract methods, select() and the external handler.
     */
    private final SCalendarPagerAdapter.EventHandler mPagerEventHandler
            = new SCalendarPagerAdapter.EventHandler() {
        @Override
        public void onDataSetChanged(int index) {
            if (index >= 0 && mViewPager != null) {
                // Installs SImTransformer, which leaves pages untouched, then jumps to the index
                // without scrolling. The resulting onPageSelected schedules one more run, and that
                // run finds every needed key present and does not notify again.
                mViewPager.setPageTransformer(new SImTransformer());
                mViewPager.setCurrentItem(index, false);
            }
        }

        @Override
        public int getItemLayout() {
            return SCalendarView2.this.getItemLayout();
        }

        @Override
        public boolean itemUpdate(ViewGroup item, int monthBegin, int depoch, int row,
                                  int col,
                                  int type) {
            return SCalendarView2.this.itemUpdate(item, monthBegin, depoch, row, col, type);
        }

        @Override
        public boolean onSelected(int depoch, int row, int col) {
            log("===>select2 " + depoch + ": " + row + "," + col);
            return select(depoch, row, col);
        }

        @Override
        public void onBlankClicked(int depoch, int row, int col) {
            if (mEventHandler != null) {
                mEventHandler.onBlankClicked(depoch, row, col);
            }
        }
    };

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
        }

        // checkAt() updates the adapter's current month before updateHeader() and the month
        // callback read it.
        @Override
        public void onPageSelected(int position) {
            log("onPageSelected: " + position);

            SCalendarPagerAdapter pagerAdapter =
                    (SCalendarPagerAdapter) mViewPager.getAdapter();
            if (pagerAdapter != null) {
                pagerAdapter.checkAt(position);
                int curMonthBegin = pagerAdapter.getCurMonthBegin();
                log("onPageSelected -> " + curMonthBegin + " @ " + position);
                updateHeader();
                if (mEventHandler != null) {
                    mEventHandler.onMonthChanged(curMonthBegin);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            log("onPageScrollStateChanged: " + state);

            if (mEventHandler != null) {
                // Any non-idle state (dragging or settling) is reported as scrolling.
                mEventHandler.onScrollStatusChanged(state > 0);
            }

            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                //toggle user input once the pager settles
                mViewPager.setUserInputEnabled(false);
                log("setUserInputEnabled false");
                mViewPager.setUserInputEnabled(true);
                log("setUserInputEnabled reset");
            }
        }
    };

    /**
     * onSelected returns whether update() should redraw; onMonthChanged receives the month begin
     * day number; onBlankClicked covers non-selectable days and cells outside the page's month.
     */
    public interface EventHandler {
        boolean onSelected(int depoch, int row, int col);

        void onMonthChanged(int depoch);

        void onScrollStatusChanged(boolean scrolling);

        void onBlankClicked(int depoch, int row, int col);
    }

    /**
     * Its transformPage leaves every page exactly as laid out.
     */
    private static class SImTransformer implements ViewPager2.PageTransformer {

        @Override
        public void transformPage(@NonNull View page, float position) {
        }
    }
}
