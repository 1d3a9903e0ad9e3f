/*
 * Supplies calendar pages to a ViewPager, one page per begin depoch stored as a key in mBegins.
 * The keys' ascending order gives the page order, and getPos mirrors it when the screen is
 * right-to-left. instantiateItem builds an SCalendarPage lazily, caches it in mPages under the
 * same depoch, and returns that depoch as the pager's key object; isViewFromObject,
 * getItemPosition and destroyItem then resolve that key back to the page. Dims, week mode, range
 * and selection are kept here so new pages start with them. The setters for the first three also
 * push the values to cached pages, while the selection reaches a page only through instantiateItem
 * or updatePage. put and remove do not notify the pager; clear notifies it itself.
 */
package com.velsadex.slib.widget.calendarview;

import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.velsadex.slib.utils.SScreen;

class SCalendarPagerAdapter extends PagerAdapter {
    private static final String TAG = "SCalendarPagerAdapter";
    private static final boolean DEBUG = false;
    /**
     * Begin depochs of all pages. Only the keys matter, since each value equals its key, and their
     * sorted order is the page order in left-to-right layout.
     */
    private final SparseIntArray mBegins;
    /**
     * Pages built so far, keyed by begin depoch. Entries are dropped only by remove and clear, not
     * when the pager destroys a page, so a revisited page is reused.
     */
    private final SparseArray<SCalendarPage> mPages;
    private SCalendarView.Dims mDims;
    private boolean mWeekMode = false;
    private final SCalendarPage.EventHandler mEventHandler;
    /**
     * -1 when nothing is selected; handed to new pages and to the page refreshed by updatePage.
     */
    private int mDepochSel = -1;
    private int mMinDepoch = 0;
    private int mMaxDepoch = 0;
    /**
     * Read once at construction, so a later change of layout direction does not reorder pages.
     */
    private final boolean mIsRtl;

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        log("destroyItem position " + position);
        // The page object is the depoch key returned by instantiateItem, so the page is found by
        // that key rather than by a position that may have shifted.
        if (object instanceof Integer) {
            int depoch = (int) object;
            // Only positive depochs ever get a page in instantiateItem, so other keys have nothing
            // to detach.
            if (depoch > 0) {
                SCalendarPage page = mPages.get(depoch);
                if (page != null) {
                    container.removeView(page);
                } else {
                    // The cached page was dropped by remove or clear, so detach pages no longer cached.
                    for (int i = container.getChildCount() - 1; i >= 0; i--) {
                        View child = container.getChildAt(i);
                        if (child instanceof SCalendarPage && mPages.indexOfValue((SCalendarPage) child) < 0) {
                            container.removeView(child);
                        }
                    }
                }
            }
        } else {
            log("devuser pos: " + position);
            log("devuser mBegins.size(): " + mBegins.size());
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (object instanceof Integer) {
            int depoch = (int) object;
            // A key no longer in mBegins yields POSITION_NONE, which makes the pager destroy that
            // page. Otherwise the index is turned back into a position by getPos, which is its own
            // inverse.
            int position = mBegins.indexOfKey(depoch);
            if (position >= 0) {
                log("getItemPosition " + position);
                return getPos(position);
            } else {
                log("getItemPosition NONE ");
                return POSITION_NONE;
            }
        }
        return super.getItemPosition(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        log("instantiateItem position " + position);
        // The position becomes an index into mBegins; e.g. with five pages in right-to-left
        // layout, position 0 reads index 4, the latest begin.
        position = getPos(position);
        int depoch = mBegins.keyAt(position);
        if (depoch > 0) {
            SCalendarPage page = mPages.get(depoch);
            if (page == null) {
                page = new SCalendarPage(container.getContext());
                page.setDims(mDims);
                page.setWeekMode(mWeekMode);
                page.init(depoch, mEventHandler);
                page.setRange(mMinDepoch, mMaxDepoch);
                page.setDepochSel(mDepochSel);
                mPages.put(depoch, page);
            }
            // A cached page is attached again as it is; its selection is not refreshed here, since
            // updatePage does that.
            container.addView(page);
        }
        // The depoch, not the view, is the key object the pager hands back to the other callbacks.
        return depoch;
    }

    public SCalendarPagerAdapter(SCalendarPage.EventHandler handler) {
        mBegins = new SparseIntArray();
        mBegins.clear();

        mPages = new SparseArray<>();
        mPages.clear();

        mEventHandler = handler;

        mIsRtl = SScreen.isRTL();
    }

    private int getPos(int pos) {
        // With no pages, every position maps to index 0.
        if (mBegins.size() <= 0) {
            return 0;
        }
        if (mIsRtl) {
            // Mirrors the index so that in right-to-left layout the latest begin comes first;
            // applying it twice gives back the original value.
            return mBegins.size() - 1 - pos;
        }

        return pos;
    }

    private static void log(String msg) {
    }

    public void clear() {
        mBegins.clear();
        mPages.clear();

        // Unlike put and remove, clear notifies the pager itself.
        notifyDataSetChanged();
    }

    public PointF getCenterPoint(int pos, int row, int col) {
        pos = getPos(pos);
        int depochBegin = mBegins.keyAt(pos);
        if (depochBegin > 0) {
            SCalendarPage page = mPages.get(depochBegin);
            if (page != null) {
                return page.getCenterPoint(row, col);
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mBegins.size();
    }

    /**
     * Converts a begin depoch to a pager position; in left-to-right layout a missing key returns
     * the negative result of indexOfKey unchanged.
     */
    public int getItemIndex(int depochBegin) {
        int pos = mBegins.indexOfKey(depochBegin);
        if (mIsRtl) {
            pos = mBegins.size() - 1 - pos;
        }
        return pos;
    }

    public int indexOfKey(int key) {
        return mBegins.indexOfKey(key);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        if (object instanceof Integer) {
            int depoch = (int) object;
            return (view == mPages.get(depoch));
        } else {
            return false;
        }
    }

    /**
     * The argument is a pager position, mirrored by getPos; -1 signals that there are no pages.
     */
    public int keyAt(int depoch) {
        if (mBegins.size() <= 0) {
            return -1;
        }
        int pos = getPos(depoch);
        return mBegins.keyAt(pos);
    }

    public void put(int depochBegin) {
        // append is cheapest when keys arrive in ascending order but still keeps them sorted
        // otherwise, and an existing key is only overwritten. The pager is not notified here.
        mBegins.append(depochBegin, depochBegin);
    }

    public void remove(int depochBegin) {
        // Drops the cached page as well, so a later instantiateItem for this depoch builds a fresh
        // one.
        mBegins.delete(depochBegin);
        mPages.delete(depochBegin);
    }

    public void setDepochSel(int depochSel) {
        // Stored only; pages see the new value on their next instantiateItem or updatePage.
        mDepochSel = depochSel;
    }

    public void setDims(SCalendarView.Dims dims) {
        mDims = dims;
        for (int i = 0; i < mPages.size(); i++) {
            SCalendarPage page = mPages.valueAt(i);
            if (page != null) {
                page.setDims(mDims);
            }
        }
    }

    public void setRange(int minDepoch, int maxDepoch) {
        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;

        for (int i = 0; i < mPages.size(); i++) {
            SCalendarPage page = mPages.valueAt(i);
            if (page != null) {
                page.setRange(mMinDepoch, mMaxDepoch);
            }
        }
    }

    public void setWeekMode(boolean weekMode) {
        mWeekMode = weekMode;

        for (int i = 0; i < mPages.size(); i++) {
            SCalendarPage page = mPages.valueAt(i);
            if (page != null) {
                page.setWeekMode(mWeekMode);
            }
        }
    }

    /**
     * Refreshes the page at a pager position with the current selection. A page not built yet is
     * skipped, because instantiateItem will give it the selection.
     */
    public void updatePage(int position) {
        position = getPos(position);
        int depoch = mBegins.keyAt(position);
        if (depoch > 0) {
            SCalendarPage page = mPages.get(depoch);
            if (page != null) {
                log("update page");
                page.setDepochSel(mDepochSel);
                page.update();
            }
        }
    }
}
