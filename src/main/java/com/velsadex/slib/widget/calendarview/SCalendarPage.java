/*
 * Lays out one calendar page, either a 6 by 7 month grid or, in week mode, a row of seven week
 * views above seven day cells. Children come from the EventHandler factories and are rebuilt from
 * scratch in a posted task once both dims and handler are set, then placed by explicit size and
 * position. update pushes the selected day, range and each cell's date into the children, and
 * clicks from children are forwarded to the same handler. Selection and range setters only store
 * values, which take effect on the next update.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

public class SCalendarPage extends RelativeLayout {
    private static final String TAG = "SCalendarPage";
    private static final boolean DEBUG = false;

    /**
     * Six weeks of seven cells cover any month whatever weekday it starts on.
     */
    static final int ROW_TOTAL = 6;
    private static final int COL_TOTAL = 7;

    private boolean mLayoutPending;
    private boolean mIsRtl;
    /**
     * False until the first rebuild adds children; update does nothing before then.
     */
    private boolean mViewsReady;
    private boolean mWeekMode = false;
    private int mDepochSel = -1;
    /**
     * Day number where the page starts; month mode expects a month's first day, week mode the
     * first day of the row.
     */
    private int mBeginDepoch;
    private int mMinDepoch = 0;
    private int mMaxDepoch = 0;

    private SCalendarView.Dims mDims;
    private EventHandler mEventHandler;

    public SCalendarPage(Context context) {
        this(context, null, 0);
    }

    public SCalendarPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarPage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        mViewsReady = false;
        if ((getWidth() > 0) && (getHeight() > 0)) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, l, t, r, b, l1, t1, r1, b1) -> {
            if (mLayoutPending && (getWidth() > 0) && (getHeight() > 0)) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    /**
     * Converts a day number to an epoch, takes that month's start and converts back, giving the
     * day number of the 1st of the month holding depoch.
     */
    private int getMonthBegin(int depoch) {
        int epoch = SDateTime.getDayBeginEpoch(depoch);
        epoch = SDateTime.getMonthBegin(epoch);
        int depochMonthBegin = SDateTime.getDepoch(epoch);
        log("epoch " + epoch + " -> " + depochMonthBegin);
        return depochMonthBegin;
    }

    public PointF getCenterPoint(int row, int col) {
        // Mirrors the column so column 0 is the rightmost; e.g. col 2 becomes 4.
        if (mIsRtl) {
            col = COL_TOTAL - 1 - col;
        }
        float cw = ((float) getWidth()) / COL_TOTAL;
        log("getCenterPoint cw " + cw);
        // Week mode has one row of cells below the week row, so the remaining height is a single row.
        float top = (mWeekMode && mDims != null) ? SScreen.dp2Px(mDims.weekHeightDp) : 0;
        float rh = ((float) getHeight() - top) / (mWeekMode ? 1 : ROW_TOTAL);
        log("getCenterPoint rh " + rh);
        // E.g. width 700 gives cw 100, so col 2 is at x 250; month mode with height 600 gives rh
        // 100 and row 1 at y 150.
        float x = cw / 2 + cw * col;
        log("getCenterPoint x " + x);
        float y = top + rh / 2 + rh * row;
        log("getCenterPoint y " + y);
        return new PointF(x, y);
    }

    public int getBeginDepoch() {
        return mBeginDepoch;
    }

    private static void log(String txt) {
        if (DEBUG) Log.d(TAG, txt);
    }

    /**
     * Builds immediately only when already sized; otherwise the layout listener or setDims starts
     * the build.
     */
    public void init(int depochBegin, EventHandler eh) {
        mBeginDepoch = depochBegin;
        mEventHandler = eh;

        if ((getWidth() > 0) && (getHeight() > 0)) {
            mLayoutPending = false;
            setupViews();
        }
    }

    private void setupViews() {
        // The handler creates the children and dims give row heights, so both must be set before
        // building.
        if ((mDims == null) || (mEventHandler == null)) return;

        // The rebuild runs later on the view's message queue; each run first removes all children,
        // so repeated calls leave only the last run's views.
        postDelayed(() -> {
            int cw;
            int rh;
            int rows;

            removeAllViews();
            rows = ROW_TOTAL;
            if (mWeekMode) {
                //week
                rows = 1;
                for (int col = 0; col < COL_TOTAL; col++) {
                    SCalendarWeekView view = mEventHandler.newWeekView(getContext());
                    view.setWeekMode(mWeekMode);
                    view.setDepochSel(mDepochSel);
                    view.setEventHandler((w, depochBegin) -> {
                        if (mEventHandler != null)
                            mEventHandler.onSelected(depochBegin, 0, w);
                    });
                    addView(view);
                }
            }
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < COL_TOTAL; col++) {
                    SCalendarCellView view = mEventHandler.newCellView(getContext());
                    view.setWeekMode(mWeekMode);
                    view.setDepochSel(mDepochSel);
                    view.setEventHandler(new SCalendarCellView.EventHandler() {
                        @Override
                        public void onSelected(int depoch, int row, int col) {
                            if (mEventHandler != null)
                                mEventHandler.onSelected(depoch, row, col);
                        }

                        @Override
                        public void onBlankClicked(int depoch, int row, int col) {
                            if (mEventHandler != null)
                                mEventHandler.onBlankClicked(depoch, row, col);
                        }
                    });
                    addView(view);
                }
            }

            mViewsReady = true;

            // Integer division: width 703 gives 100 px columns, leaving 3 pixels unused.
            cw = getWidth() / COL_TOTAL;
            rh = 0;
            if (mWeekMode) {
                rh = SScreen.dp2Px(mDims.weekHeightDp);
                for (int w = 0; w < COL_TOTAL; w++) {
                    SCalendarWeekView view = (SCalendarWeekView) getChildAt(w);
                    if (view == null) continue;
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.width = cw;
                    layoutParams.height = rh;
                    view.setLayoutParams(layoutParams);
                    int x = cw * w;
                    if (mIsRtl)
                        x = -x;
                    view.setX(x);
                    view.setY(0);
                }
            }

            // Cell height comes from dims, not from the page height; in week mode cells start
            // below the week row of height rh.
            int ch = SScreen.dp2Px(mDims.cellHeightDp);
            for (int row = 0; row < rows; row++) {
                int y = ch * row + rh;
                for (int col = 0; col < COL_TOTAL; col++) {
                    // The index skips the seven week views in week mode: row 0 col 3 maps to 7 + 3
                    // = 10, while in month mode row 2 col 3 maps to 17.
                    SCalendarCellView view = (SCalendarCellView) getChildAt((mWeekMode ? 1 : 0) * COL_TOTAL + row * COL_TOTAL + col);
                    if (view == null) break;
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.width = cw;
                    layoutParams.height = ch;
                    view.setLayoutParams(layoutParams);
                    int x = cw * col;
                    if (mIsRtl)
                        x = -x;
                    view.setX(x);
                    view.setY(y);
                }
            }

            // Fills the new children with dates at once, since mViewsReady is now true.
            update();
        }, 10);
    }

    /**
     * Stored only; children receive it on the next update or rebuild.
     */
    public void setDepochSel(int depoch) {
        mDepochSel = depoch;
    }

    public void setDims(SCalendarView.Dims dims) {
        mDims = dims;
        setupViews();
    }

    public void setRange(int depochMin, int depochMax) {
        mMinDepoch = depochMin;
        mMaxDepoch = depochMax;
    }

    /**
     * Switching modes needs a rebuild because the child set and layout differ; before the first
     * layout the listener builds with the new mode.
     */
    public void setWeekMode(boolean mode) {
        mWeekMode = mode;
        if (!mLayoutPending) {
            setupViews();
        }
    }

    public void update() {
        if (!mViewsReady) return;
        if (mWeekMode) {
            updateWeekMode();
        } else {
            updateMonthMode();
        }
    }

    private void updateMonthMode() {
        // When mBeginDepoch is a month's first day, adding 31 always lands in the next month
        // because months have 28 to 31 days, and subtracting 1 lands in the previous one.
        int monthBeginNext = getMonthBegin(mBeginDepoch + 31);
        int monthBeginPrev = getMonthBegin(mBeginDepoch - 1);
        log("SCalendarPage update " + mBeginDepoch + " p" + monthBeginPrev + " n" + monthBeginNext);

        for (int r = 0; r < ROW_TOTAL; r++) {
            for (int c = 0; c < COL_TOTAL; c++) {
                int i = r * COL_TOTAL + c;
                SCalendarCellView view = (SCalendarCellView) getChildAt(i);
                if (view == null) continue;
                int weekday = SDateTime.getDepochWeekday(mBeginDepoch);
                // The grid starts on the week holding mBeginDepoch: with weekday 3, cell 0 is
                // three days earlier and cell 3 is the 1st.
                int d = mBeginDepoch + i - weekday;
                int depoch = d;
                int pageMonthBegin;
                // Days before the 1st take the previous month, days from the next month's 1st take
                // that month, and the rest take mBeginDepoch; a cell shows a number only when its
                // last argument equals mBeginDepoch, so only this month's days are labelled.
                if (depoch < mBeginDepoch)
                    pageMonthBegin = monthBeginPrev;
                else if (depoch >= monthBeginNext)
                    pageMonthBegin = monthBeginNext;
                else
                    pageMonthBegin = mBeginDepoch;
                log("(" + r + "," + c + ") depoch " + depoch);
                view.setDepochSel(mDepochSel);
                view.setRange(mMinDepoch, mMaxDepoch);
                view.update(mBeginDepoch, depoch, r, c, pageMonthBegin);
            }
        }
    }

    private void updateWeekMode() {
        // The row is compared against the month of its first day, while each cell numbers itself
        // from its own month start, so a week crossing into a new month restarts at 1.
        int monthBeginOfBeginDepoch = getMonthBegin(mBeginDepoch);

        for (int col = 0; col < COL_TOTAL; col++) {
            SCalendarWeekView view = (SCalendarWeekView) getChildAt(col);
            if (view == null) continue;
            view.setDepochSel(mDepochSel);
            view.update(mBeginDepoch, col);
        }
        for (int col = 0; col < COL_TOTAL; col++) {
            SCalendarCellView view = (SCalendarCellView) getChildAt(COL_TOTAL + col);
            if (view == null) continue;
            int depoch = mBeginDepoch + col;
            int pageMonthBegin = getMonthBegin(depoch);
            log("(w0," + col + ") depoch " + depoch);
            view.setDepochSel(mDepochSel);
            view.setRange(mMinDepoch, mMaxDepoch);
            view.update(monthBeginOfBeginDepoch, depoch, 0, col, pageMonthBegin);
        }
    }

    public interface EventHandler {
        void onSelected(int depoch, int row, int col);

        void onBlankClicked(int depoch, int row, int col);

        SCalendarWeekView newWeekView(Context context);
        SCalendarCellView newCellView(Context context);
    }
}
