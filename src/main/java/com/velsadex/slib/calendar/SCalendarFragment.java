/*
 * Shows one calendar page, either a six-by-seven month grid or a single week row with weekday
 * header cells above day cells, chosen by the arguments given to newInstance and read in onCreate.
 * onCreateView inflates the layout, and init then sizes the visible rows from the UiCallback's
 * dims and binds each cell to its depoch, day of month and today value. Cells draw through lambdas
 * that call back into UiCallback, and clicks go to EventCallback. Callbacks must be set through
 * setCallbacks before the view is built, or later through resetIfCallbacksLost, because initCells
 * does nothing without a UiCallback. checkToday, update and updateCell let the owner rebind or
 * redraw after the day, the week start or one day's data changes.
 */
package com.velsadex.slib.calendar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SCalendarFragment extends Fragment {
    private static final String TAG = SCalendarFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Receives the clicked cell's depoch with its row and column; month padding cells send
     * depNull, and week header cells send row 0 with their column index.
     */
    public interface EventCallback {
        void onClick(int depoch, int r, int c);
    }

    public interface UiCallback {
        SCalendarView.Dims getDims();
        float getWeekCellTxtMarginTop();
        float getDayCellTxtMarginBottom();
        void updateWeekCellPaints(Paint p, int depoch, int date, int today);
        void updateDayCellPaints(Paint p, int depoch, int date, int today);
        void drawWeekCellBg(Canvas c, float cw, float ch, int depoch, int date, int today);
        void drawWeekCellFg(Canvas c, float cw, float ch, int depoch, int date, int today);
        void drawDayCellBg(Canvas c, float cw, float ch, int depoch, int date, int today);
        void drawDayCellFg(Canvas c, float cw, float ch, int depoch, int date, int today);
    }

    public interface UpdPaintsCallback {
        void updatePaints(Paint p);
    }

    public interface DrawCallback {
        void draw(Canvas c, float w, float h);
    }

    private static final String ARG_DEPOCH = "arg_depoch";
    private static final String ARG_WEEK_MODE = "arg_week_mod";

    /**
     * Month grid is COL_TOTAL columns by ROW_TOTAL rows, 42 cells, matching the length of
     * DAY_CELL_IDS.
     */
    static final int COL_TOTAL = 7;
    static final int ROW_TOTAL = 6;

    private static final int[] WEEK_CELL_IDS = {
            R.id.slib_fgcl_cwc_lab0, R.id.slib_fgcl_cwc_lab1, R.id.slib_fgcl_cwc_lab2, R.id.slib_fgcl_cwc_lab3,
            R.id.slib_fgcl_cwc_lab4, R.id.slib_fgcl_cwc_lab5, R.id.slib_fgcl_cwc_lab6
    };

    private static final int[] WK_DAY_CELL_IDS = {
            R.id.slib_fgcl_cdc_lab0, R.id.slib_fgcl_cdc_lab1, R.id.slib_fgcl_cdc_lab2, R.id.slib_fgcl_cdc_lab3,
            R.id.slib_fgcl_cdc_lab4, R.id.slib_fgcl_cdc_lab5, R.id.slib_fgcl_cdc_lab6
    };

    /**
     * Row-major order, so index i is the cell for grid start plus i days, and i / COL_TOTAL and i
     * % COL_TOTAL give its row and column.
     */
    private static final int[] DAY_CELL_IDS = {
        R.id.slib_fgcl_cdc_lab00, R.id.slib_fgcl_cdc_lab01, R.id.slib_fgcl_cdc_lab02, R.id.slib_fgcl_cdc_lab03,
        R.id.slib_fgcl_cdc_lab04, R.id.slib_fgcl_cdc_lab05, R.id.slib_fgcl_cdc_lab06,
        R.id.slib_fgcl_cdc_lab07, R.id.slib_fgcl_cdc_lab08, R.id.slib_fgcl_cdc_lab09,
        R.id.slib_fgcl_cdc_lab10, R.id.slib_fgcl_cdc_lab11, R.id.slib_fgcl_cdc_lab12, R.id.slib_fgcl_cdc_lab13,
        R.id.slib_fgcl_cdc_lab14, R.id.slib_fgcl_cdc_lab15, R.id.slib_fgcl_cdc_lab16, R.id.slib_fgcl_cdc_lab17,
        R.id.slib_fgcl_cdc_lab18, R.id.slib_fgcl_cdc_lab19, R.id.slib_fgcl_cdc_lab20, R.id.slib_fgcl_cdc_lab21,
        R.id.slib_fgcl_cdc_lab22, R.id.slib_fgcl_cdc_lab23, R.id.slib_fgcl_cdc_lab24, R.id.slib_fgcl_cdc_lab25,
        R.id.slib_fgcl_cdc_lab26, R.id.slib_fgcl_cdc_lab27, R.id.slib_fgcl_cdc_lab28, R.id.slib_fgcl_cdc_lab29,
        R.id.slib_fgcl_cdc_lab30, R.id.slib_fgcl_cdc_lab31, R.id.slib_fgcl_cdc_lab32, R.id.slib_fgcl_cdc_lab33,
        R.id.slib_fgcl_cdc_lab34, R.id.slib_fgcl_cdc_lab35, R.id.slib_fgcl_cdc_lab36, R.id.slib_fgcl_cdc_lab37,
        R.id.slib_fgcl_cdc_lab38, R.id.slib_fgcl_cdc_lab39, R.id.slib_fgcl_cdc_lab40, R.id.slib_fgcl_cdc_lab41,
    };

    private UiCallback mUiCallback;
    private EventCallback mEventCallback;

    /**
     * True while the view has no size yet; the layout listener clears it on the first layout with
     * a positive size, so setupViews runs once.
     */
    private boolean mLayoutPending;
    private int mDepoch = STimestamp.depNull();
    private boolean mWeekMode = false;

    /**
     * Day the cells were last bound for; checkToday compares it with the current day to decide
     * whether to rebind.
     */
    private int mToday = STimestamp.depNull();
    /**
     * Copy of SCalendarView.sWeekStartDay taken at bind time, so a later change to the shared
     * setting can be detected and the grid offset recomputed.
     */
    private int mWeekStartDay = 0;

    public SCalendarFragment() {
    }

    private void init(View view) {
        if (view == null) return;

        mWeekStartDay = SCalendarView.sWeekStartDay;

        if (view.getWidth() > 0 && view.getHeight() > 0) {
            mLayoutPending = false;
            setupViews(view);
        } else {
            mLayoutPending = true;
        }

        // The listener stays registered, but it only acts while a layout is still pending and the
        // view has a positive size.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && view.getWidth() > 0 && view.getHeight() > 0) {
                mLayoutPending = false;
                setupViews(view);
            }
        });

        initCells(view);
    }

    private void initCells(View view) {
        log("initCells");

        if (view == null || mUiCallback == null) return;

        // Today is refreshed at every bind and captured into each cell's lambdas.
        mToday = STimestamp.getDepoch();

        SCalendarView.Dims dims = mUiCallback.getDims();
        View wkLay = view.findViewById(R.id.slib_fgcl_lay_weeks);
        View wkDayLay = view.findViewById(R.id.slib_fgcl_lay_wk_days);
        View dayLay = view.findViewById(R.id.slib_fgcl_lay_days);

        if (mWeekMode) {
            wkLay.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams wkLp = wkLay.getLayoutParams();
            // Week mode: the header row uses weekHeightDp, the day row one cellHeightDp, and the
            // month grid is hidden.
            wkLp.height = SScreen.dp2Px(dims.weekHeightDp);
            wkLay.setLayoutParams(wkLp);

            wkDayLay.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams dwLp = wkDayLay.getLayoutParams();
            dwLp.height = SScreen.dp2Px(dims.cellHeightDp);
            wkDayLay.setLayoutParams(dwLp);

            dayLay.setVisibility(View.GONE);

            setupWkDays(view, mToday);
        } else {
            wkLay.setVisibility(View.GONE);
            wkDayLay.setVisibility(View.GONE);
            dayLay.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams dLp = dayLay.getLayoutParams();
            // Month mode: the height is six cell rows, with dp converted once and then multiplied
            // by ROW_TOTAL.
            dLp.height = SScreen.dp2Px(dims.cellHeightDp) * ROW_TOTAL;
            dayLay.setLayoutParams(dLp);

            setupDays(view, mToday);
        }
    }

    public static SCalendarFragment newInstance(int depoch, boolean weekMod) {
        SCalendarFragment fragment = new SCalendarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DEPOCH, depoch);
        args.putBoolean(ARG_WEEK_MODE, weekMod);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupDayCell(SCalendarDayCell view, int idx, int date, float txtMrgBtm, int cellDepoch, int today) {
        if (view == null) return;

        view.setDate(date);
        view.setTxtMarginBottom(txtMrgBtm);
        // The lambdas capture cellDepoch, date and today as of this bind, so the cell keeps
        // drawing with these values until it is bound again; they read mUiCallback only at draw
        // time.
        view.setDrawCallbacks(
            p -> mUiCallback.updateDayCellPaints(p, cellDepoch, date, today),
            (c, cw, ch) -> mUiCallback.drawDayCellBg(c, cw, ch, cellDepoch, date, today),
            (c, cw, ch) -> mUiCallback.drawDayCellFg(c, cw, ch, cellDepoch, date, today)
        );

        // Row and column come from the index; idx 16 gives row 2, column 2.
        int _r = idx / COL_TOTAL;
        int _c = idx % COL_TOTAL;
        view.setOnClickListener(v -> {
            if (mEventCallback != null) {
                // Padding cells (date 0) report depNull instead of their own depoch.
                mEventCallback.onClick(date > 0 ? cellDepoch : STimestamp.depNull(), _r, _c);
            }
        });
    }

    private void setupDays(View view, int today) {
        if (view == null || mUiCallback == null) return;

        float dayTxtMrgBtm = mUiCallback.getDayCellTxtMarginBottom();
        // The offset of the month's first day's weekday from the week start wraps into 0..6;
        // weekday 1 with start day 3 gives -2, then 5, so the grid begins five days earlier.
        int monthBegin = STimestamp.getMonthBeginDepoch(mDepoch);
        int startWeekday = STimestamp.getDepochWeekday(monthBegin) - mWeekStartDay;
        if (startWeekday < 0) startWeekday += 7;
        // The grid's first cell is startWeekday days before the first of the month.
        int startDepoch = monthBegin - startWeekday;
        int monthEnd = STimestamp.getMonthEndDepoch(mDepoch);

        for (int i = 0; i < DAY_CELL_IDS.length; i++) {
            int cd = startDepoch + i;

            // Cells inside mDepoch's month get a 1-based day of month and the rest get 0; with
            // monthBegin 100, cd 104 gives date 5.
            int date = (cd >= monthBegin && cd <= monthEnd) ? (cd - monthBegin + 1) : 0;
            SCalendarDayCell dayCell1 = view.findViewById(DAY_CELL_IDS[i]);
            setupDayCell(dayCell1, i, date, dayTxtMrgBtm, cd, today);
        }
    }

    private void setupViews(View view) {
        if (view == null) return;

        log("setupViews");
    }

    private void setupWeekCell(SCalendarWeekCell view, int idx, int weekday, float txtMrgTop, int cellDepoch, int cellDate, int today) {
        if (view == null) return;

        view.setWeekday(weekday, mWeekMode);
        view.setTxtMarginTop(txtMrgTop);
        view.setDrawCallbacks(
            p -> mUiCallback.updateWeekCellPaints(p, cellDepoch, cellDate, today),
            (c, cw, ch) -> mUiCallback.drawWeekCellBg(c, cw, ch, cellDepoch, cellDate, today),
            (c, cw, ch) -> mUiCallback.drawWeekCellFg(c, cw, ch, cellDepoch, cellDate, today)
        );
        view.setOnClickListener(v -> {
            if (mEventCallback != null) {
                mEventCallback.onClick(cellDepoch, 0, idx);
            }
        });
    }

    private void setupWkDays(View view, int today) {
        if (view == null || mUiCallback == null) return;

        float weekTxtMrgTop = mUiCallback.getWeekCellTxtMarginTop();
        float dayTxtMrgBtm = mUiCallback.getDayCellTxtMarginBottom();

        int cellDepoch = mDepoch;
        // In week mode mDepoch is the first shown day, and cellDate is its day of month.
        // nextMonthBegin comes from the week's last day, so when the week crosses into the next
        // month cellDate restarts at 1 on that day; when the whole week lies in one month it is at
        // or before mDepoch and is never reached.
        int cellDate = mDepoch - STimestamp.getMonthBeginDepoch(mDepoch) + 1;
        int nextMonthBegin = STimestamp.getMonthBeginDepoch(mDepoch + 6);
        for (int i = 0; i < WEEK_CELL_IDS.length; i++) {
            // The header label for column i comes from SCalendarView.getWeekDay, so it follows the
            // configured week start.
            int cellWeekday = SCalendarView.getWeekDay(i);

            SCalendarWeekCell wkCell = view.findViewById(WEEK_CELL_IDS[i]);
            if (wkCell != null) {
                setupWeekCell(wkCell, i, cellWeekday, weekTxtMrgTop, cellDepoch, cellDate, today);
            }

            if (i < WK_DAY_CELL_IDS.length) {
                int date;
                int cd;
                // only depochs inside the supported range get a date
                if (cellDepoch >= STimestamp.DEPOCH_MIN && cellDepoch <= STimestamp.DEPOCH_MAX) {
                    date = cellDate;
                    cd = cellDepoch;
                } else {
                    date = 0;
                    cd = STimestamp.depNull();
                }
                SCalendarDayCell dc = view.findViewById(WK_DAY_CELL_IDS[i]);
                setupDayCell(dc, i, date, dayTxtMrgBtm, cd, today);

                // cellDate advances only together with a day cell, while cellDepoch advances for
                // every column.
                cellDate++;
            }
            cellDepoch++;
            if (cellDepoch == nextMonthBegin) {
                cellDate = 1;
            }
        }
    }

    /**
     * Rebinds the current mode's cells when the day or the shared week start has changed and
     * returns true in that case; visibility and row heights are left as they are.
     */
    public boolean checkToday() {
        View view = getView();
        if (view == null) return false;

        int cd = STimestamp.getDepoch();
        if (mToday != cd || mWeekStartDay != SCalendarView.sWeekStartDay) {
            mToday = cd;
            mWeekStartDay = SCalendarView.sWeekStartDay;

            if (mWeekMode) {
                setupWkDays(view, cd);
            } else {
                setupDays(view, cd);
            }

            return true;
        }
        return false;
    }

    public int getDepoch() {
        return mDepoch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // With no argument the page has a depNull depoch.
            mDepoch = getArguments().getInt(ARG_DEPOCH, STimestamp.depNull());
            mWeekMode = getArguments().getBoolean(ARG_WEEK_MODE, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slib_fragment_calendar, container, false);
        init(view);
        return view;
    }

    /**
     * The callbacks are plain fields and are not kept in the arguments, so a fragment rebuilt from
     * its arguments starts without them; this restores them only when one is null and then rebinds
     * the cells.
     */
    public void resetIfCallbacksLost(UiCallback uc, EventCallback ec) {
        if (mUiCallback == null || mEventCallback == null) {
            mUiCallback = uc;
            mEventCallback = ec;
            initCells(getView());
        }
    }

    /**
     * Does not rebind; to bind cells it must be called before onCreateView.
     */
    public void setCallbacks(UiCallback uc, EventCallback ec) {
        mUiCallback = uc;
        mEventCallback = ec;
    }

    /**
     * Redraws every cell of the current mode without rebinding; the draw lambdas query UiCallback
     * again, so changed day data shows while each cell's depoch and date stay as bound.
     */
    public void update() {
        View view = getView();
        if (view == null) return;

        if (mWeekMode) {
            for (int i : WEEK_CELL_IDS) {
                SCalendarWeekCell wkc = view.findViewById(i);
                if (wkc != null) {
                    wkc.invalidate();
                }
            }
            for (int i : WK_DAY_CELL_IDS) {
                SCalendarDayCell dc = view.findViewById(i);
                if (dc != null) {
                    dc.invalidate();
                }
            }
        } else {
            for (int i : DAY_CELL_IDS) {
                SCalendarDayCell dc = view.findViewById(i);
                if (dc != null) {
                    dc.invalidate();
                }
            }
        }
    }

    /**
     * Redraws only the cell showing depoch, and all cells for depNull; checkToday runs first so a
     * day change rebinds before the redraw.
     */
    public void updateCell(int depoch) {
        View view = getView();
        if (view == null) return;
        if (STimestamp.isDepNull(depoch)) {
            update();
            return;
        }

        checkToday();

        // Offset of the target day from mDepoch; in week mode it is the column index directly, and
        // out-of-range offsets are ignored.
        int d = depoch - mDepoch;
        if (mWeekMode) {
            if (d < WEEK_CELL_IDS.length && d >= 0) {
                SCalendarWeekCell wkc = view.findViewById(WEEK_CELL_IDS[d]);
                if (wkc != null) {
                    wkc.invalidate();
                }
                SCalendarDayCell dc = view.findViewById(WK_DAY_CELL_IDS[d]);
                if (dc != null) {
                    dc.invalidate();
                }
            }
        } else {
            // Month mode shifts the offset by mDepoch's cell index in the grid, matching the grid
            // start used in setupDays.
            int mb = STimestamp.getMonthBeginDepoch(mDepoch);
            int r = STimestamp.getDepochWeekday(mb) - mWeekStartDay;
            if (r < 0) r += 7;
            // r becomes mDepoch's index in the grid; with a start offset of 5 and mDepoch on day
            // 10, r is 14, so mDepoch + 3 maps to cell 17.
            r += mDepoch - mb;
            if (d + r >= 0 && d + r < DAY_CELL_IDS.length) {
                SCalendarDayCell dc = view.findViewById(DAY_CELL_IDS[d + r]);
                if (dc != null) {
                    dc.invalidate();
                }
            }
        }
    }

    private static void log(String message) {
    }
}
