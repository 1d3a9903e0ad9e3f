/*
 * Shows a paged calendar in which each page is keyed by the depoch on which its month, or in week
 * mode its week, begins, and keeps a window of pages loaded around the visible one. Range,
 * selection, dims and week mode are kept in fields and copied into a fresh SCalendarPagerAdapter
 * by doInit, so init(EventHandler) must run before anything is shown, and reset can rebuild from
 * the fields at any time. A page selection goes through pageChanged, which records the new begin,
 * reports it through EventHandler.onPageChanged and, near either end, schedules tryCreatePage to
 * add pages. Calls that make the current page one that is not loaded fall back to reset.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SDateTime;

public class SCalendarViewPager extends ViewPager {
    private static final String TAG = "SCalendarViewPager";
    private static final boolean DEBUG = false;
    /**
     * Number of loop passes in tryCreatePage; each pass adds at most one earlier and one later
     * page, which gives up to 5 pages before the current one and 6 after it.
     */
    private static final int PAGE_PRELOAD_SPAN = 6;
    /**
     * pageChanged schedules more preloading once the current position is fewer than this many
     * pages from either end of the adapter.
     */
    private static final int PAGE_PRELOAD_EDGE = 4;

    /**
     * Callbacks to the host: view factories used by every page, plus scroll state, page changes,
     * and cell or blank-area taps with the tapped depoch and coordinates.
     */
    public interface EventHandler {
        SCalendarCellView newCellView(Context context);
        SCalendarWeekView newWeekView(Context context);
        void onScrollStatusChanged(boolean scrolling);
        void onPageChanged(int depoch);
        void onSelected(int depoch, int x, int y);
        void onBlankClicked(int depoch, int x, int y);
    }

    private EventHandler mEventHandler;
    /**
     * Begin of the page treated as current; it is set only from getPageBegin results, range bounds
     * or adapter keys.
     */
    private int mDepochBegin;
    /**
     * Selected day, copied into each new adapter; it starts at zero, and setWeekMode only uses it
     * for entering week mode when it is above zero.
     */
    private int mDepochSel;
    /**
     * Range bounds as depochs; zero, the default, leaves that side unbounded, because notInRange
     * and the clamping in tryCreatePage and setRange only apply a bound above zero.
     */
    private int mMinDepoch;
    private int mMaxDepoch;
    private boolean mWeekMode = false;
    private boolean mHandlingPages;
    private SCalendarView.Dims mDims;

    public SCalendarViewPager(Context context) {
        this(context, null);
    }

    public SCalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private static void log(String txt) {
    }

    /**
     * Puts the page unless it lies outside the page-begin bounds, where zero means no bound. It
     * returns true only when a page was put, so callers can OR the results into a single
     * notifyDataSetChanged; it never notifies by itself.
     */
    private boolean createPage(int depoch, int minBegin, int maxBegin) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return false;
        }

        log("createPage within " + minBegin + " ~ " + maxBegin);

        if (!notInRange(depoch, minBegin, maxBegin)) {
            log("createPage " + depoch);
            adapter.put(depoch);
            return true;
        } else {
            log("createPage FAILED " + depoch);
        }
        return false;
    }

    /**
     * Round trip through SDateTime: depoch to the epoch at which that day begins, then to the
     * epoch of its month's start, then back to a depoch.
     */
    public static int getMonthBegin(int depoch) {
        int epoch = SDateTime.getDayBeginEpoch(depoch);
        int epochBegin = SDateTime.getMonthBegin(epoch);
        log("epoch " + epochBegin);
        return SDateTime.getDepoch(epochBegin);
    }

    private void init() {
        mHandlingPages = false;

        // No adapter exists yet and week mode is still false, so the first page is the month
        // holding SDateTime.getDepoch(0).
        mDepochBegin = getPageBegin(SDateTime.getDepoch(0));
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
                if (mHandlingPages) {
                    return;
                }

                pageChanged();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
                if (mEventHandler != null) {
                    // ViewPager reports idle as 0 and dragging or settling as positive states, so
                    // any non-idle state counts as scrolling.
                    mEventHandler.onScrollStatusChanged(state > 0);
                }
            }
        });
    }

    public void init(EventHandler eventHandler) {
        log("init");
        mEventHandler = eventHandler;

        doInit();
    }

    /**
     * Builds a new adapter from the stored fields, seeds it with only the current page, attaches
     * it and jumps to that page. The neighbouring pages arrive later through the delayed
     * tryCreatePage, which then notifies the adapter.
     */
    private void doInit() {
        // Page callbacks go to the host handler, with the base cell and week views used when no
        // handler is set.
        SCalendarPagerAdapter adapter = new SCalendarPagerAdapter(new SCalendarPage.EventHandler() {
            @Override
            public SCalendarCellView newCellView(Context context) {
                if (mEventHandler != null) {
                    return mEventHandler.newCellView(context);
                }
                return new SCalendarCellView(context);
            }

            @Override
            public SCalendarWeekView newWeekView(Context context) {
                if (mEventHandler != null) {
                    return mEventHandler.newWeekView(context);
                }
                return new SCalendarWeekView(context);
            }

            @Override
            public void onSelected(int depoch, int x, int y) {
                if (mEventHandler != null) {
                    mEventHandler.onSelected(depoch, x, y);
                }
            }

            @Override
            public void onBlankClicked(int depoch, int x, int y) {
                if (mEventHandler != null) {
                    mEventHandler.onBlankClicked(depoch, x, y);
                }
            }
        });
        // Settings are applied before the adapter is attached, so the first pages are built with
        // them.
        adapter.setDims(mDims);
        adapter.setRange(mMinDepoch, mMaxDepoch);
        adapter.setWeekMode(mWeekMode);
        adapter.setDepochSel(mDepochSel);

        adapter.put(mDepochBegin);

        setAdapter(adapter);

        if (mEventHandler != null) {
            mEventHandler.onPageChanged(mDepochBegin);
        }

        tryCreatePage();

        // getItemIndex turns the page key into its position in the adapter.
        setCurrentItem(adapter.getItemIndex(mDepochBegin));
    }

    /**
     * Adding 7 days to a week begin lands in the next week. Adding 31 days to a month's first day
     * lands in the next month whatever its length: from the first of a 28-day month it reaches the
     * 4th of the following month.
     */
    private int getNextPageBegin(int depoch) {
        return getPageBegin(depoch + (mWeekMode ? 7 : 31));
    }

    private int getPageBegin(int depoch) {
        if (mWeekMode) {
            return SDateTime.getWeekBeginDepoch(depoch);
        }
        return getMonthBegin(depoch);
    }

    private int getPageCount() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return 0;
        }

        return adapter.getCount();
    }

    /**
     * The day before a page begin belongs to the previous week or month, whose begin is returned.
     */
    private int getPrevPageBegin(int depoch) {
        return getPageBegin(depoch - 1);
    }

    /**
     * True when depoch lies before a positive min or after a positive max; zero bounds are
     * ignored, so notInRange(x, 0, 0) is false for every x.
     */
    private static boolean notInRange(int depoch, int min, int max) {
        return ((min > 0) && (depoch < min)) || ((max > 0) && (depoch > max));
    }

    private void pageChanged() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }


        int pos = getCurrentItem();
        // A key of zero or below is not taken as the new begin and is not reported.
        int depoch = adapter.keyAt(pos);
        if (depoch > 0) {
            mDepochBegin = depoch;
            if (mEventHandler != null) {
                mEventHandler.onPageChanged(mDepochBegin);
            }
        }

        // With 12 pages loaded, positions 0 to 3 and 8 to 11 schedule more pages, while 4 to 7 do
        // not.
        if ((pos < PAGE_PRELOAD_EDGE) || (pos >= getPageCount() - PAGE_PRELOAD_EDGE)) {
            tryCreatePage();
        }
    }

    private void removePage(int depoch) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }

        adapter.remove(depoch);
    }

    /**
     * Runs 10 ms later through SHandler, so the adapter and mDepochBegin are read when it fires,
     * not when it is scheduled; repeated calls queue repeated runs, and pages already present are
     * skipped through indexOfKey.
     */
    private void tryCreatePage() {
        new SHandler().postDelayed(() -> {
            SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
            if (adapter == null) {
                return;
            }

            log("==========================");
            log("mMinDepoch " + mMinDepoch);
            log("mMaxDepoch " + mMaxDepoch);
            boolean change = false;
            int curBegin = mDepochBegin;
            int minBegin = 0;
            int maxBegin = 0;
            // Clamps the current begin to the page begins of the range; the bounds computed here
            // also limit which pages createPage may add.
            if (mMinDepoch > 0) {
                minBegin = getPageBegin(mMinDepoch);
                if (mDepochBegin < minBegin) {
                    mDepochBegin = minBegin;
                    change = true;
                }
            }
            if (mMaxDepoch > 0) {
                maxBegin = getPageBegin(mMaxDepoch);
                if (mDepochBegin > maxBegin) {
                    mDepochBegin = maxBegin;
                    change = true;
                }
            }

            // The page that was current before clamping is removed, and the host is told the
            // clamped begin.
            if (change) {
                removePage(curBegin);
                if (mEventHandler != null) {
                    mEventHandler.onPageChanged(mDepochBegin);
                }
            }

            log("minBegin " + minBegin);
            log("maxBegin " + maxBegin);
            log("getPageCount " + getPageCount());
            if (adapter.indexOfKey(mDepochBegin) < 0) {
                change = createPage(mDepochBegin, minBegin, maxBegin) || change;
            }

            log("changed 1 " + change);
            // Preload pages on both sides of the current page
            int idx = 0;
            int prevEp = mDepochBegin;
            int nextEp = prevEp;
            // Trace with begin B: pass 1 checks B itself and next page 1, pass 2 checks previous
            // page 1 and next page 2, and pass 6 checks previous page 5 and next page 6, so
            // previous page 6 is computed but never added.
            while (idx++ < PAGE_PRELOAD_SPAN) {
                nextEp = getNextPageBegin(nextEp);
                log("[i] " + idx);
                log("nextBegin " + nextEp);
                if (adapter.indexOfKey(prevEp) < 0) {
                    change = createPage(prevEp, minBegin, maxBegin) || change;
                }
                log("changed 2 " + change);
                // getPrevPageBegin(prevEp - 1) looks two days before the begin, which still falls
                // in the preceding page.
                prevEp = getPrevPageBegin(prevEp - 1);
                if (adapter.indexOfKey(nextEp) < 0) {
                    change = createPage(nextEp, minBegin, maxBegin) || change;
                }
                log("changed 3 " + change);
            }

            log("mCreateRunnable " + change);
            log("==========================");
            // A single notify covers every page added or removed in this run.
            if (change) {
                log("notifyDataSetChanged 1");
                adapter.notifyDataSetChanged();
            }
        }, 10);
    }

    public PointF getCenterPoint(int x, int y) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            return adapter.getCenterPoint(getCurrentItem(), x, y);
        }
        return null;
    }

    /**
     * Returns the key of the current item, which is a week begin when week mode is on, or 0
     * without an adapter.
     */
    public int getCurMonthBegin() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            return adapter.keyAt(getCurrentItem());
        }
        return 0;
    }

    /**
     * The old adapter is detached before it is cleared, and doInit then rebuilds from the fields,
     * including mDepochBegin. Without an adapter nothing happens, so reset cannot take the place
     * of init(EventHandler).
     */
    public void reset() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }

        setAdapter(null);
        adapter.clear();

        doInit();
    }

    public void scrollToDepoch(int depoch) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }

        mDepochBegin = getPageBegin(depoch);
        // A page beyond the preloaded ones does not exist yet, so the pages are rebuilt around it.
        if (adapter.indexOfKey(mDepochBegin) < 0) {
            reset();
            return;
        }
        setCurrentItem(adapter.getItemIndex(mDepochBegin));
    }

    public void setDepochSel(int depochSel) {
        this.mDepochSel = depochSel;
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            adapter.setDepochSel(depochSel);
        }
    }

    public void setDims(SCalendarView.Dims dims) {
        mDims = dims;
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }

        adapter.setDims(mDims);
    }

    /**
     * The bounds are stored even without an adapter, so the next doInit applies them.
     */
    public void setRange(int min, int max) {
        mMinDepoch = min;
        mMaxDepoch = max;
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }

        adapter.setRange(min, max);

        boolean change = false;
        int minBegin = 0;
        int maxBegin = 0;
        if (mMinDepoch > 0) {
            minBegin = getPageBegin(mMinDepoch);
            if (mDepochBegin < minBegin) {
                mDepochBegin = minBegin;
                change = true;
            }
        }
        if (mMaxDepoch > 0) {
            maxBegin = getPageBegin(mMaxDepoch);
            if (mDepochBegin > maxBegin) {
                mDepochBegin = maxBegin;
                change = true;
            }
        }

        // Walks from the end, so removing an entry does not shift the indexes still to be visited.
        for (int i = getPageCount() - 1; i >= 0; i--) {
            int depoch = adapter.keyAt(i);
            if (notInRange(depoch, minBegin, maxBegin)) {
                adapter.remove(depoch);
                change = true;
            } else {
                log("begin: " + depoch);
            }
        }

        // When the clamped page was never loaded, the pages are rebuilt around it.
        if (adapter.indexOfKey(mDepochBegin) < 0) {
            reset();
            return;
        }

        // Removals and clamping are published together in one notify.
        if (change) {
            log("notifyDataSetChanged 2");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Picks the day whose page becomes current in the new mode, then rebuilds. Entering week mode
     * from a month page keeps the selected day's week when that day is in the shown month, and
     * otherwise uses the week holding the month's first day. Leaving week mode keeps the selected
     * day's month when it is in the shown week; otherwise weekBegin + 6, the week's last day,
     * picks the month, so a week that ends in the next month opens that month.
     */
    public void setWeekMode(boolean week) {
        if (mWeekMode == week) {
            return;
        }

        mWeekMode = week;

        int depoch = mDepochBegin;
        if (mWeekMode) {
            if ((mDepochSel > 0) && (getMonthBegin(depoch) == getMonthBegin(mDepochSel))) {
                depoch = mDepochSel;
            }
        } else {
            depoch = mDepochSel;
            int weekBegin = SDateTime.getWeekBeginDepoch(mDepochBegin);
            if (weekBegin != SDateTime.getWeekBeginDepoch(mDepochSel)) {
                depoch = weekBegin + 6;
            }
        }

        mDepochBegin = getPageBegin(depoch);

        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            // Without an adapter reset returns early, and the new mode comes from the field at the
            // next doInit.
            adapter.setWeekMode(mWeekMode);
        }

        reset();
    }

    public void updateCurPage() {
        log("updateCurPage");
        update(getCurrentItem());
    }

    /**
     * Ignores positions outside the adapter, and does nothing without an adapter.
     */
    private void update(int pos) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if ((adapter == null) || (pos < 0) || (pos >= adapter.getCount())) {
            return;
        }

        log("update: " + pos);
        adapter.updatePage(pos);
    }
}
