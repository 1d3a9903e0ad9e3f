/*
 * Shows a list of SListViewItem objects in a RecyclerView that builds its own adapter and layout
 * manager; callers pass the items and a map from view type to layout resource through init or
 * setItemList. The layout manager is linear or grid depending on gridNum and orientation, and it
 * is replaced only when that choice changes. The adapter is attached the first time init,
 * setItemList or a notify method runs, or else once tryInitLayout (from the constructor or a
 * layout-change listener) sees a nonzero width or height. After that, calls only notify it. Touch
 * handling adds a single-tap callback, a disabled-scroll mode that sends events to the caller's
 * touch listener, and, for horizontal lists inside a ViewPager2, stops the pager from intercepting
 * until the gesture ends.
 */
package com.velsadex.slib.widget.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.platform.SFont;
import com.velsadex.slib.platform.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SLinearLayoutManager;

import java.util.List;

public class SListView extends RecyclerView {
    private static final boolean DEBUG = false;
    private static final String TAG = "SListView";

    /**
     * Passed to setLoopedCnt; the adapter treats any negative count as unlimited and then reports
     * Integer.MAX_VALUE items for a non-empty list.
     */
    public static final int LOOP_UNLIMITED = -1;

    /**
     * Read by the adapter's setAnimation; a value other than these three is not disabled but finds
     * no animation resource, so nothing plays.
     */
    public static final int ENTER_ANIM_DISABLED = 0;
    public static final int ENTER_ANIM_EN_SLIDE_IN_BOTTOM = 1;
    public static final int ENTER_ANIM_EN_FADE_IN = 2;

    /**
     * Clamp range for the gridNum attribute; 1 selects a linear layout manager, 2 to 6 a grid with
     * that many spans.
     */
    private static final int GRID_NUM_MIN = 1;
    private static final int GRID_NUM_MAX = 6;

    private SListViewAdapter mAdapter;
    private List<SListViewItem> mItemList;
    /**
     * Maps each item's ViewType to the layout resource the adapter inflates for it.
     */
    private SparseIntArray mLayoutResMap;
    private int mLoopedCnt;
    private int mEnterAnim;
    private ScrollHandler mScrollHandler;
    private int mGridNum;

    private View.OnTouchListener mOnTouchListener;
    private View.OnClickListener mOnBlankClickListener;
    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;
    /**
     * Height for a vertical list, width for a horizontal one; stored at any time but applied only
     * after the first nonzero layout.
     */
    private int mSizeDp;

    /**
     * Stays true until tryInitLayout sees a nonzero size; while true, setSizeDp only stores the
     * value and the layout-change listener keeps retrying.
     */
    private boolean mLayoutPending = true;
    /**
     * Encodes the installed manager as 0 for linear or 1 for grid, plus 10 when vertical, so a
     * vertical 3-span grid is 11; -1 makes the first setup always install one.
     */
    private int mLayoutManagerId = -1;
    private boolean mVertical = true;
    /**
     * Whether super.setAdapter has run; until then the notify methods attach the adapter instead
     * of notifying it.
     */
    private boolean mAdapterAlreadySet = false;
    private boolean mScrollEnabled = true;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public SListView(Context context) {
        this(context, null);
    }

    public SListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * mGridNum and the empty-state fields must be read from attributes before init, because init
     * builds the layout manager from mGridNum and passes the empty-state values to the new
     * adapter.
     */
    public SListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGridNum = 0;
        initStyleable(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mLayoutPending = true;
        // A null list keeps the configured gridNum; only an empty list forces a linear manager.
        setupLayoutManager(null);
        mAdapterAlreadySet = false;
        initRecycleView();
        // A freshly built view usually has zero size, so this call often does nothing and the
        // layout-change listener below retries.
        tryInitLayout();
        addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            log("onLayoutChange " + getWidth() + "," + getHeight());
            // Runs only until the first successful tryInitLayout; after that mLayoutPending is
            // false and later layout changes are ignored here.
            if (mLayoutPending && (getWidth() > 0 || getHeight() > 0)) {
                log("onLayoutChange in");
                tryInitLayout();
            }
        });
    }

    private void initRecycleView() {
        log("initRecycleView");
        mAdapter = new SListViewAdapter(this, mEmptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);
        // Each bound item view is passed to the font manager with the current font level, after
        // the item has filled it.
        mAdapter.setUpdater((view) -> {
            int level = SFont.getLevel();
            SResizableFontManager.getInstance().update(view, level);
        });
        // Clearing both listener lists leaves the forwarding listener added below as the only
        // scroll listener.
        super.clearOnChildAttachStateChangeListeners();
        super.clearOnScrollListeners();
        super.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                log("onScrollStateChanged " + newState);
                super.onScrollStateChanged(recyclerView, newState);

                if (mScrollHandler != null) {
                    // Any non-idle state, dragging or settling, reports a start, so one fling can
                    // call onStartScroll twice (drag, then settle) before a single onEndScroll.
                    if (newState == SCROLL_STATE_IDLE) {
                        mScrollHandler.onEndScroll((SListView) recyclerView);
                    } else mScrollHandler.onStartScroll((SListView) recyclerView);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                log("onScrolled " + dx + "," + dy);
                super.onScrolled(recyclerView, dx, dy);

                if (mScrollHandler != null) mScrollHandler.onScrolled((SListView) recyclerView, dx, dy);
            }
        });

        // Hands a touch listener stored earlier to the newly created adapter, which installs it on
        // each bound item view.
        if (mOnTouchListener != null) mAdapter.setOnTouchListener(mOnTouchListener);
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SListView, defStyleAttr, 0);
        // The value is clamped into 1..6, so 0 becomes 1 and 9 becomes 6; a missing attribute
        // gives 1.
        mGridNum = ta.getInt(R.styleable.SListView_gridNum, GRID_NUM_MIN);
        if (mGridNum <= GRID_NUM_MIN) mGridNum = GRID_NUM_MIN;
        if (mGridNum >= GRID_NUM_MAX) mGridNum = GRID_NUM_MAX;

        mEmptyResId = ta.getResourceId(R.styleable.SListView_srcEmpty, 0);
        mEmptyPhrase = ta.getString(R.styleable.SListView_textEmpty);
        // Without the attribute, the library's default empty-list phrase is used.
        if (mEmptyPhrase == null) mEmptyPhrase = getContext().getString(R.string.slib_list_empty_phrase);
        // Defaults are an opaque gray text color and a 14dp size converted to pixels; the adapter
        // converts it back when styling the text.
        mEmptyPhraseColor = ta.getColor(R.styleable.SListView_textEmptyColor, 0xff666666);
        mEmptyPhraseSize = ta.getDimension(R.styleable.SListView_textEmptySize, SScreen.dp2Px(14));
        ta.recycle();
    }

    /**
     * init data models
     * @param itemList       the list of items to show
     * @param layoutResMap   the res map for ITEM_VIEW
     */
    public void init(List<SListViewItem> itemList, SparseIntArray layoutResMap) {
        // Replaces both data models, rebuilds the layout manager for the new list (an empty list
        // switches to linear), and either attaches the adapter or notifies it. If this runs before
        // the first layout, the adapter is attached here, and update later only notifies it.
        log("init");
        mItemList = itemList;
        mLayoutResMap = layoutResMap;
        log("init in");
        setupLayoutManager(mItemList);
        mAdapter.init(mItemList, mLayoutResMap);
        notifyDataChange();
    }

    /**
     * Example: gridNum 3, vertical, non-empty list gives a GridLayoutManager with id 11; the same
     * call with an empty list gives a linear manager with id 10. When the id is unchanged, the
     * existing manager and its scroll state are kept.
     */
    private void setupLayoutManager(List<SListViewItem> list) {
        int gridNum = mGridNum;
        // An empty list shows one placeholder row, which a linear manager lays out rather than
        // placing it in one grid cell.
        if (list != null && list.isEmpty()) {
            gridNum = GRID_NUM_MIN;
        }
        LinearLayoutManager layoutManager;
        int id = 0;
        if (gridNum > GRID_NUM_MIN) {
            layoutManager = new GridLayoutManager(getContext(), gridNum);
            id = 1;
        } else layoutManager = new SLinearLayoutManager(getContext());

        if (mVertical) {
            layoutManager.setOrientation(VERTICAL);
            id += 10;
        } else layoutManager.setOrientation(HORIZONTAL);

        if (mLayoutManagerId != id) {
            mLayoutManagerId = id;
            super.setLayoutManager(layoutManager);
        }
    }

    /**
     * Needs either dimension above zero. It then clears the pending flag before setSizeDp, because
     * setSizeDp applies a size only when nothing is pending.
     */
    private void tryInitLayout() {
        log("tryInitLayout");
        if (getWidth() > 0 || getHeight() > 0) {
            log("tryInitLayout in");
            mLayoutPending = false;
            setSizeDp(mSizeDp);
            update();
        }
    }

    /**
     * Does nothing until an item list exists. The first time, it configures and attaches the
     * adapter, including the looped count and enter animation; later calls only notify.
     */
    private void update() {
        if (mItemList != null) {
            if (!mAdapterAlreadySet) {
                setupLayoutManager(mItemList);
                mAdapter.init(mItemList, mLayoutResMap);
                mAdapter.setLoopedCnt(mLoopedCnt);
                mAdapter.setEnterAnim(mEnterAnim);
                super.setAdapter(mAdapter);

                mAdapter.notifyDataSetChanged();

                // The flag is set before notifyDataChange, so that call takes its notify branch
                // instead of attaching again.
                mAdapterAlreadySet = true;
                notifyDataChange();
            } else mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignores external layout managers; only setupLayoutManager installs one, through
     * super.setLayoutManager.
     */
    @Override
    public final void setLayoutManager(@Nullable LayoutManager layout) {
        log("Forbidden setLayoutManager");
    }

    /**
     * set the size of the list view; the unit is device-independent pixel (dp)
     * @param sizeDp         the size
     */
    public void setSizeDp(int sizeDp) {
        // Example: 120 on a vertical list sets the height to dp2Px(120); zero or a negative value
        // is stored but never applied.
        log("setSizeDp");
        mSizeDp = sizeDp;
        if (sizeDp > 0 && !mLayoutPending) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (mVertical) params.height = SScreen.dp2Px(mSizeDp);
            else params.width = SScreen.dp2Px(mSizeDp);
            setLayoutParams(params);
        }
    }

    /**
     * set list orientation.
     * @param isVertical     true: VERTICAL; false: HORIZONTAL
     */
    public void setOrientation(boolean isVertical) {
        // Only stores the flag; the layout manager takes the new orientation the next time init,
        // setItemList or the first update rebuilds it.
        mVertical = isVertical;
    }

    public boolean isVertical() {
        return mVertical;
    }

    /**
     * set the looped count
     * @param loopedCnt      looped count number; LOOP_UNLIMITED means unlimited looped
     */
    public void setLoopedCnt(int loopedCnt) {
        // No notify is issued here, so the new item count shows after the next notify call or
        // update.
        mLoopedCnt = loopedCnt;
        mAdapter.setLoopedCnt(loopedCnt);
    }

    /**
     * set the scroll handler
     */
    public void setScrollHandler(ScrollHandler handler) {
        mScrollHandler = handler;
    }

    /**
     * set enter animation
     * @param type           type of enter-animation, currently supported:
     *                       ENTER_ANIM_DISABLED(0), ENTER_ANIM_EN_SLIDE_IN_BOTTOM(1), ENTER_ANIM_EN_FADE_IN(2)
     */
    public void setEnterAnim(int type) {
        // Stored here for the first update and forwarded to the adapter, which uses it when it
        // next binds a row.
        mEnterAnim = type;
        mAdapter.setEnterAnim(mEnterAnim);
    }

    /**
     * register a view for resizable-font; it is ONLY a wrapper
     * @param viewId         the view id
     */
    public void addResizableFontItem(int viewId) {
        // Delegates to the shared font manager, whose items the adapter's updater resizes on each
        // bind.
        SResizableFontManager.getInstance().addItem(viewId);
    }

    /**
     * support self adaptive resizable-font; it is ONLY a wrapper
     * @param viewId         the view id
     * @param min            the min font size for current view
     * @param max            the max font size for current view
     * @param nrm            the normal font size for current view
     * @param minLevel       the min level in use
     * @param maxLevel       the max level in use
     */
    public void addResizableFontItem(int viewId, int min, int max, int nrm, int minLevel, int maxLevel) {
        SResizableFontManager.getInstance().addItem(viewId, min, max, nrm, minLevel, maxLevel);
    }

    /**
     * The listener is not registered on the view itself. It is given to the adapter, which
     * installs it on bound items, and kept for the disabled-scroll path in onTouchEvent and for an
     * adapter created later.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        if (mAdapter != null) mAdapter.setOnTouchListener(listener);
        mOnTouchListener = listener;
    }

    public void setOnBlankClickListener(View.OnClickListener listener) {
        mOnBlankClickListener = listener;
    }

    /**
     * Initialized after the RecyclerView constructor returns, so getContext is available. Any
     * completed single tap reports a blank click and counts as handled.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnBlankClickListener != null) mOnBlankClickListener.onClick(SListView.this);
            return true;
        }
    });

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With scrolling disabled, RecyclerView's own handling is skipped entirely, so no drag
        // scrolls the list. Events go only to the caller's touch listener, and without one they
        // are not consumed.
        if (mScrollEnabled) {
            // RecyclerView's own handling always runs, even when onSingleTapUp consumes a tap.
            boolean tapped = mGestureDetector.onTouchEvent(event);
            return super.onTouchEvent(event) || tapped;
        } else return mOnTouchListener != null && mOnTouchListener.onTouch(this, event);
    }

    /**
     * Sentinels keep earlier values: a null phrase, color 0 or a size of zero or less leaves that
     * field unchanged. The image resource is always replaced, even by 0. No notify is sent, so a
     * visible placeholder changes only when it is next bound.
     */
    public void setEmptyUi(int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        mEmptyResId = emptyResId;
        if (emptyPhrase != null) mEmptyPhrase = emptyPhrase;
        if (emptyPhraseColor != 0) mEmptyPhraseColor = emptyPhraseColor;
        if (emptyPhraseSize > 0) mEmptyPhraseSize = emptyPhraseSize;
        if (mAdapter != null) mAdapter.updateEmptyUi(mEmptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!isEnabled()) {
            // ignore any touch event if not enabled
            return true;
        }

        // Skips ViewGroup dispatch, so item views receive no touches while scrolling is disabled;
        // only onTouchEvent and the caller's listener see them.
        if (!mScrollEnabled) return onTouchEvent(e);

        ViewPager2 viewPager = getParentViewPager();
        // Vertical lists, and horizontal lists without a ViewPager2 ancestor, use normal dispatch.
        if (viewPager == null) return super.dispatchTouchEvent(e);

        int action = e.getAction();
        // Every event except up or cancel asks the parents not to intercept, so the pager cannot
        // take over a horizontal swipe in mid-gesture; the request is released when the gesture
        // ends.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
        } else getParent().requestDisallowInterceptTouchEvent(true);

        return super.dispatchTouchEvent(e);
    }

    private ViewPager2 getParentViewPager() {
        // Returns at once for vertical lists; horizontal lists walk the parent chain on every
        // touch event.
        if (mVertical) return null;
        log("getParentViewPager IN");
        View v = this;
        while (v.getParent() != null) {
            log("================> PARENT check");
            if (v.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return (ViewPager2) v.getParent();
            } else if (v.getParent() != null && v.getParent() instanceof View) {
                v = (View) v.getParent();
            } else {
                log("getParentViewPager FAIL1");
                return null;
            }
        }
        log("getParentViewPager FAIL2");
        return null;
    }

    /**
     * determine whether this view can be scrolled vertically
     */
    public boolean canScrollVertically() {
        LayoutManager lm = getLayoutManager();
        return lm != null && lm.canScrollVertically();
    }

    /**
     * get the number of child views currently attached
     */
    public int getVisibleCount() {
        // The cast holds for managers from setupLayoutManager, which installs only
        // LinearLayoutManager subclasses.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager != null) return layoutManager.getChildCount();
        return 0;
    }

    /**
     * get current view position
     */
    public int getPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        // Returns the raw adapter position, so in looped mode it can exceed the item list size,
        // and it is NO_POSITION when nothing is laid out.
        if (layoutManager != null) return layoutManager.findFirstVisibleItemPosition();
        return 0;
    }

    /**
     * get view position by view
     */
    public int getPosition(View view) {
        if (view != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            if (layoutManager != null) return layoutManager.getPosition(view);
        }
        return RecyclerView.NO_POSITION;
    }

    public int getGridNum() {
        return mGridNum;
    }

    public boolean isLooped() {
        // True for any nonzero looped count, including 1.
        return mAdapter.isLooped();
    }

    /**
     * get the data list
     */
    public List<SListViewItem> getItemList() {
        return mItemList;
    }

    /**
     * set the data list
     */
    public void setItemList(List<SListViewItem> itemList) {
        mItemList = itemList;
        setupLayoutManager(itemList);
        mAdapter.setItemList(mItemList);
        notifyDataChange();
    }

    /**
     * Before the first attach, setAdapter alone loads the current data, so no notify is needed;
     * afterwards a full data-set notify is sent.
     */
    public void notifyDataChange() {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else mAdapter.notifyDataSetChanged();
    }

    /**
     * Same as notifyDataChange, plus a drawable-state refresh after notifying.
     */
    public void notifyDataChanged() {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyDataSetChanged();
            super.refreshDrawableState();
        }
    }

    /**
     * Once attached, only the row at this adapter position is rebound.
     */
    public void notifyDataChanged(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemChanged(position);
            super.refreshDrawableState();
        }
    }

    public void notifyDataChanged(int position, String diffBody) {
        // Before the adapter is attached, the change is dropped. After that, the string reaches
        // SListViewItem.update through the adapter's payload bind instead of a full setupView.
        if (!mAdapterAlreadySet) return;
        mAdapter.notifyItemChanged(position, diffBody);
    }

    /**
     * The first call only attaches, which already shows the inserted row; later calls announce a
     * single insertion at this adapter position.
     */
    public void notifyDataInserted(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemInserted(position);
            super.refreshDrawableState();
        }
    }

    /**
     * Like notifyDataInserted, but announces a removal at this adapter position.
     */
    public void notifyDataRemoved(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        } else {
            mAdapter.notifyItemRemoved(position);
            super.refreshDrawableState();
        }
    }

    /**
     * Determines if scrolling is enabled for this list view.
     */
    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    /**
     * Sets whether scrolling is enabled for this list view.
     *
     * @param enabled Whether or not to enable scrolling. If false, the list view should not scroll.
     */
    public void setScrollEnabled(boolean enabled) {
        // Checked on each touch event in dispatchTouchEvent and onTouchEvent; scrolling started
        // from code does not pass through those checks.
        this.mScrollEnabled = enabled;
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // The adapter is always the internal SListViewAdapter; external adapters are dropped with
        // a warning.
        Log.w(TAG, "No need to setAdapter anymore.");
    }

    /**
     * Called by the internal scroll listener: onStartScroll on each change to a non-idle state,
     * onEndScroll on reaching idle, and onScrolled with each pixel delta.
     */
    public interface ScrollHandler {
        void onStartScroll(SListView sListView);
        void onEndScroll(SListView sListView);
        void onScrolled(SListView sListView, int dx, int dy);
    }
}
