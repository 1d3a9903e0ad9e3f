/*
 * Provides a RecyclerView subclass that owns its own adapter and layout manager and shows wrapped
 * Item objects whose view type picks a registered layout and update hook. Data comes in through
 * setItems/setData or through a LoadCallback: setDataCallback fetches the first page, then
 * scrolling near the end calls loadMoreData, and each result goes back through a DataCallback into
 * the adapter. The adapter keeps the items plus a list of selected positions, bounded by
 * selectMax(), and pushes selection changes to item views as a "selChanged" payload. An
 * empty-placeholder item stands in for no data, and an optional tail-margin item is kept last.
 * Subclasses shape behaviour by overriding the hooks at the end of the class.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.platform.SFont;
import com.velsadex.slib.platform.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses configure it by overriding selectMax, singleSelCanClear, selectable, gridNum,
 * isVertical, emptyUIConfig and the item update hooks, rather than by passing a layout manager or
 * adapter from outside.
 */
public class SListView extends RecyclerView{
    private static final String TAG = "SListView";
    private static final boolean DEBUG = false;

    /**
     * Values for setEnterAnim. Any other value reaches the default branch in setAnimation, which
     * returns without animating.
     */
    public static final int ENTER_ANIM_DISABLED       = 0;
    public static final int ENTER_ANIM_EN_SLIDE_IN_BOTTOM    = 1;
    public static final int ENTER_ANIM_EN_FADE_IN            = 2;

    /**
     * View types share one key space with those registered through addItemType, so a custom type
     * of 0, -1 or -100 would be routed to the built-in branch in updateItemView instead of its
     * LayoutCallback.
     */
    private static final int ITEM_TYPE_DEFAULT        = 0;
    private static final int ITEM_TYPE_TAIL_MARGIN    = -1;
    private static final int ITEM_TYPE_LOAD_MORE      = -2;
    private static final int ITEM_TYPE_EMPTY_ITEM     = -100;

    /**
     * Sent as the notifyItemChanged payload whenever an item's selected flag flips. The payload
     * bind passes it on as cmd, so update hooks can refresh only the selection look; cmdSelChanged
     * tests for it.
     */
    private static final String CMD_SEL_CHANGED = "selChanged";

    /**
     * setupLayoutManager builds a grid only when gridNum() is greater than this, so both 0 and 1
     * give a linear list.
     */
    private static final int GRID_NUM_MIN = 1;    // 0 represents linearLayoutManager
    private static final int GRID_NUM_MAX = 6;

    public interface ItemClickCallback {
        void onClick(int index, Item item);
    }
    /**
     * Called from performItemOnClick only after the click has passed the selectable/checkSelected
     * rules.
     */
    private ItemClickCallback mItemClickCallback;
    public void setItemClickCallback(ItemClickCallback callback) {
        mItemClickCallback = callback;
    }

    /**
     * The returned boolean becomes the item view's long-click result. The listener is attached
     * during a bind only if this callback is set at that moment.
     */
    public interface ItemLongClickCallback {
        boolean onLongClick(int index, Item item);
    }
    private ItemLongClickCallback mItemLongClickCallback;
    public void setItemLongClickCallback(ItemLongClickCallback callback) {
        mItemLongClickCallback = callback;
    }

    /**
     * The loader hands its page of items to this. setDataCallback routes the first page to
     * initDataOnLoad, and loadMoreData routes later pages to autoLoadDataOnLoad.
     */
    public interface DataCallback {
        void onDataLoad(List<Item> items);
    }

    /**
     * start is the item index where the page begins and count is how many items are wanted. The
     * page is delivered asynchronously or synchronously through dataCallback.
     */
    public interface LoadCallback {
        void load(int start, int count, DataCallback dataCallback);
    }
    private LoadCallback mLoadCallback;

    /**
     * Receives the adapter's live item list and returns the start index for the next load. A
     * negative value cancels that load.
     */
    public interface PreloadCallback {
        int preload(List<Item> totalItems);
    }
    private PreloadCallback mPreloadCallback;

    /**
     * cmd is "" on a full bind, or the non-empty payload string on a partial bind.
     */
    public interface LayoutCallback {
        void onUpdate(View itemView, Item item, String cmd);
    }

    public interface ScrollPositionCallback {
        void onScrolled(int dx, int dy);
    }
    private ScrollPositionCallback mScrollPositionCallback;

    /**
     * scrolling is true for every RecyclerView scroll state except SCROLL_STATE_IDLE, so settling
     * after a fling also counts.
     */
    public interface ScrollStateCallback {
        void onScrollStateChanged(boolean scrolling);
    }
    private ScrollStateCallback mScrollStateCallback;

    /**
     * The size reported is the height for a vertical list and the width otherwise.
     */
    public interface SizeChangedCallback {
        void onSizeChanged(int size);
    }
    private SizeChangedCallback mSizeChangedCallback;
    public void setSizeChangedCallback(SizeChangedCallback callback) {
        mSizeChangedCallback = callback;
    }

    /**
     * Maps view type to layout resource. SparseIntArray.get returns 0 for a missing key, so 0
     * means "not registered": onCreateViewHolder throws for it, and setItems adds a tail only when
     * the tail type maps to a non-zero value.
     */
    private final SparseIntArray mLayoutResMap = new SparseIntArray();
    private final SparseArray<LayoutCallback> mLayoutCallbackMap = new SparseArray<>();
    /**
     * Distance, in items, from the last visible position at which the next page is requested.
     * Values of 0 or below fall back to 5 in onScrolled.
     */
    private int mAutoLoadBufSize;
    /**
     * Set just before LoadCallback.load and cleared by the data callback. While set, scrolling
     * triggers no new load and setSelected is deferred into mToSelList.
     */
    private boolean mIsLoading;
    /**
     * True from setDataCallback until the first page arrives. While it is true, the empty
     * placeholder shows the loading message instead of the empty message.
     */
    private boolean mInitLoading;
    private int mEnterAnim;

    // This parameter exists because the item data to be selected may not be available at the beginning
    private List<Integer> mToSelList;

    private boolean mScrollEnabled = true;
    private OnClickListener mOnBlankClickListener;
    /**
     * Fed from onTouchEvent while scrolling is enabled. A single tap that reaches the list's own
     * touch handling fires the blank-click listener, and the tap is always reported as consumed.
     */
    private final GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnBlankClickListener != null) {
                mOnBlankClickListener.onClick(SListView.this);
            }
            return true;
        }
    });
    /**
     * Holds the listener given to setOnTouchListener instead of the View's own listener slot. It
     * is forwarded to every bound item view and is the sole handler while scrolling is disabled.
     */
    private OnTouchListener mOnTouchListener;
    /**
     * Encodes the installed layout manager kind: 0 empty/linear, 1 linear horizontal, 2 grid
     * horizontal, 11 linear vertical, 12 grid vertical. Starting at -1 guarantees the first
     * setupLayoutManager call installs one.
     */
    private int mLayoutManagerId = -1;

    /**
     * Image, text, colour and size applied to the empty-placeholder item by emptyUiUpdate.
     */
    public static class EmptyUIConfig {
        int imgResId;
        String msg;
        int msgColor;
        float msgSize;
        static int defMsgColor = 0xFF666666;
        /**
         * Stored in pixels. emptyUiUpdate converts it back with SScreen.pxToDp before calling
         * setTextSize.
         */
        static float defMsgSizes = SScreen.dpToPx(14);

        /**
         * Copies the static defaults as they are at construction time, so later changes to
         * defMsgColor/defMsgSizes do not reach configs that already exist.
         */
        public EmptyUIConfig(int _imgResId, String _msg) {
            imgResId = _imgResId;
            msg = _msg;
            msgColor = defMsgColor;
            msgSize = defMsgSizes;
        }

        /**
         * Zero colour and non-positive size mean "keep current", so a colour value of exactly 0
         * cannot be set through this method.
         */
        public void setup(int msgClr, float msgSz) {
            if (msgClr != 0) {
                msgColor = msgClr;
            }
            if (msgSz > 0) {
                msgSize = msgSz;
            }
        }

        private static EmptyUIConfig sDefEmptyUIConfig = null;
        /**
         * Lazily created shared instance. init rewrites its msg, so every caller sees the same
         * text.
         */
        public static EmptyUIConfig def() {
            if (sDefEmptyUIConfig == null) {
                sDefEmptyUIConfig = new EmptyUIConfig(0, "");
            }
            return sDefEmptyUIConfig;
        }

        private static EmptyUIConfig sLoadingEmptyUIConfig = null;
        /**
         * Shared instance used by emptyUiUpdate while the first page is loading.
         */
        public static EmptyUIConfig loading() {
            if (sLoadingEmptyUIConfig == null) {
                 sLoadingEmptyUIConfig = new EmptyUIConfig(0, "");
            }
            return sLoadingEmptyUIConfig;
        }

        /**
         * Runs in every SListView constructor. The default colour and size are assigned before
         * def() and loading() are first created here, so those shared configs take the resource
         * values on creation. Later calls only refresh their messages.
         */
        public static void init(Context context) {
            defMsgColor = ContextCompat.getColor(context, R.color.colorListViewEmptyText);
            defMsgSizes = context.getResources().getDimension(R.dimen.list_view_empty_font_size);
            def().msg = context.getString(R.string.slib_list_empty_phrase);
            loading().msg = context.getString(R.string.slib_loading);
        }
    }

    /**
     * selected is written only by the adapter's setItemSelected, so it mirrors mSelIndexList for
     * the positions that have been notified.
     */
    public static class Item {
        int viewType = ITEM_TYPE_DEFAULT;
        Object data;
        boolean selected;

        public Item(int _viewType, Object _data) {
            viewType = _viewType;
            data = _data;
        }

        /**
         * Creates an item of the default type, which uses the layout from setDefaultItemType and
         * the itemViewOnUpdate hook.
         */
        public Item(Object _data) {
            data = _data;
        }

        /**
         * Placeholder shown for "no data". onCreateViewHolder inflates lay_item_empty for it
         * without needing a registration.
         */
        public static Item emptyItem() {
            return new Item(ITEM_TYPE_EMPTY_ITEM, null);
        }

        /**
         * Appended by SListView.setItems when a tail layout is registered. By default selectable()
         * rejects it.
         */
        public static Item tailMarginItem() {
            return new Item(ITEM_TYPE_TAIL_MARGIN, null);
        }

        public boolean isDefaultType() {
            return viewType == ITEM_TYPE_DEFAULT;
        }

        public boolean typeIs(int type) {
            return viewType == type;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Returns null both when data is null and when it is of another type; it never throws a
         * ClassCastException.
         */
        public <T> T getData(Class <T> type) {
            if (type.isInstance(data)) {
                return type.cast(data);
            }
            return null;
        }
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Reaches its list view through a weak reference. Every method that needs it returns early, or
     * returns false, once the reference has been cleared.
     */
    public static class ListViewAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final List<Item> mItems = new ArrayList<>();
        /**
         * Stores positions, not Item objects. insertItems shifts them, addItems appends past them,
         * and setItems clears them; any other reordering of mItems leaves them pointing at the old
         * positions.
         */
        private final List<Integer> mSelIndexList = new ArrayList<>();
        /**
         * Highest position animated so far. Only setAnimation changes it, and it only grows.
         */
        private int mLastAnimPosition = -1;

        private final WeakReference<SListView> mRef;

        public ListViewAdapter(SListView listView) {
            mRef = new WeakReference<>(listView);
        }

        /**
         * Example: scrolling down binds 5 and 6, which animate, and mLastAnimPosition becomes 6.
         * Scrolling back binds 3, which is not greater than 6, so it does not animate again.
         */
        private void setAnimation(View view, int position) {
            SListView listView = mRef.get();
            if (listView == null) return;

            if (listView.mEnterAnim == ENTER_ANIM_DISABLED) return;

            if (position > mLastAnimPosition) {       //--- don't repeat while scroll up and down
                int animLay;
                switch (listView.mEnterAnim) {
                    case ENTER_ANIM_EN_SLIDE_IN_BOTTOM:
                        animLay = R.anim.anim_slide_in_bottom;
                        break;
                    case ENTER_ANIM_EN_FADE_IN:
                        animLay = R.anim.anim_fade_in;
                        break;
                    default:
                        return;
                }
                Animation animation = AnimationUtils.loadAnimation(listView.getContext(), animLay);
                view.startAnimation(animation);
                mLastAnimPosition = position;
            }
        }
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (DEBUG) log("onCreateViewHolder: viewType "+viewType);
            SListView listView = mRef.get();
            int layoutRes = 0;
            if (viewType == ITEM_TYPE_EMPTY_ITEM) {
                layoutRes = R.layout.lay_item_empty;
            } else if (listView != null){
                layoutRes = listView.mLayoutResMap.get(viewType);
            }
            if (layoutRes == 0) {
                if (DEBUG) log("onCreateViewHolder error.");
                throw new IllegalArgumentException("[onCreateViewHolder] UNKNOWN viewType. (" + viewType+").");
            }

            View item = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            if (viewType != ITEM_TYPE_EMPTY_ITEM) {
                // a zero-sized item gets the list's cross size divided by the grid number
                ViewGroup.LayoutParams lp = item.getLayoutParams();
                // Example: a vertical list 1080 px wide with gridNum 3 gives a height of 360. A
                // linear list, where gridNum is 0 and is treated as 1, gives an item as tall as
                // the list is wide.
                int gridNum = listView.gridNum();
                if (gridNum <= 0) gridNum = 1;
                if (listView.isVertical()) {
                    if (lp.height == 0) {
                        lp.height = listView.getWidth() / gridNum;
                        item.setLayoutParams(lp);
                    }
                } else {
                    if (lp.width == 0) {
                        lp.width = listView.getHeight() / gridNum;
                        item.setLayoutParams(lp);
                    }
                }
            }
            return new ViewHolder(item);
        }

        /**
         * Non-selectable items report the click straight away. Selectable ones report it only if
         * checkSelected accepts the toggle, for example not when the multi-select list is already
         * full. With selectMax() <= 0, checkSelected returns true without selecting. Clearing
         * mToSelList drops a selection queued during loading so initDataOnLoad will not apply it
         * later.
         */
        public void performItemOnClick(final SListView listView, int position, Item item) {
            if (listView == null || item == null) return;

            if (!listView.selectable(position, item)) {
                listView.clrToSelList();
                if (listView.mItemClickCallback != null) {
                    listView.mItemClickCallback.onClick(position, item);
                }
            } else if (checkSelected(position)) {
                listView.clrToSelList();
                if (listView.mItemClickCallback != null) {
                    listView.mItemClickCallback.onClick(position, item);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            SListView listView = mRef.get();
            final View itemView = holder.itemView;
            if (listView == null) return;

            if (mItems.isEmpty()) {
                listView.updateItemView(itemView, new Item(ITEM_TYPE_EMPTY_ITEM, null), "");
            }else if (position >= 0 && position < mItems.size()) {
                Item item = mItems.get(position);
                // If the forwarded listener returns true, the item view's own touch handling, and
                // with it the click, does not run.
                itemView.setOnTouchListener((v, event) -> {
                    return listView.mOnTouchListener != null && listView.mOnTouchListener.onTouch(v, event);
                });
                listView.updateItemView(itemView, item, "");
                itemView.setOnClickListener(v -> performItemOnClick(listView, position, item));

                if (listView.mItemLongClickCallback != null) {
                    itemView.setOnLongClickListener(v -> listView.mItemLongClickCallback.onLongClick(position, item));
                }
                setAnimation(holder.itemView, position);
            }

            int level = SFont.getLevel();
            SResizableFontManager.getInstance().update(itemView, level);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                SListView listView = mRef.get();
                final View view = holder.itemView;
                if (listView != null) {
                    int index = holder.getAdapterPosition();
                    for (Object payload : payloads) {
                        if (!(payload instanceof String)) continue;

                        String cmd = (String) payload;
                        if (!cmd.isEmpty() && index >= 0 && index < mItems.size()) {
                            listView.updateItemView(view, mItems.get(index), cmd);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A null item is reported as the default item type.
            if (position >= 0 && position < mItems.size()) {
                Item item = mItems.get(position);
                if (item != null) {
                    return item.viewType;
                }
                return ITEM_TYPE_DEFAULT;
            }
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * True for an empty list or one holding only placeholders. A tail-margin item alone counts
         * as not empty.
         */
        public boolean isItemsEmpty() {
            for (Item item : mItems) {
                if (!item.typeIs(ITEM_TYPE_EMPTY_ITEM)) return false;
            }
            return true;
        }

        public Item getItem(int position) {
            if (position >= 0 && position < mItems.size()) {
                return mItems.get(position);
            }
            return null;
        }

        /**
         * Follows the order of mSelIndexList and silently skips indices that no longer point
         * inside the list.
         */
        public List<Item> getSelItems() {
            List<Item> list = new ArrayList<>();
            for (int i=0;i<mSelIndexList.size();i++) {
                int selIndex = mSelIndexList.get(i);
                if (selIndex >= 0 && selIndex < mItems.size()) {
                    list.add(mItems.get(selIndex));
                }
            }
            return list;
        }

        /**
         * Does not notify RecyclerView; the caller must follow with a notify such as
         * notifyDataInserted.
         */
        public void addItem(Item item) {
            if (item == null) return;

            mItems.add(item);
        }

        //--- add a list of items to the tail
        public void addItems(List<Item> list) {
            // Appends after every existing position, so no selection index needs shifting.
            if (list != null && list.size() > 0) {
                int curEnd = mItems.size();
                int addSize = list.size();
                mItems.addAll(list);
                notifyItemRangeInserted(curEnd, addSize);
            }
        }

        /**
         * A null or empty list is ignored and the current items stay. SListView.setItems never
         * passes an empty list because it adds a placeholder first.
         */
        public void setItems(List<Item> items) {
            if (items != null && items.size() > 0) {
                mItems.clear();
                mSelIndexList.clear();
                mItems.addAll(items);
                this.notifyDataSetChanged();
            }
        }

        public void insertItems(int index, List<Item> list) {
            if (list == null || list.size() <= 0) return;

            // An index equal to the size appends; any other out-of-range index does nothing.
            if (index < 0 || index >= mItems.size()) {
                if (index == mItems.size()) {
                    addItems(list);
                }
                return;
            }
            int addSize = list.size();
            mItems.addAll(index, list);
            notifyItemRangeInserted(index, addSize);
            /*--- change Selected - range[index, +addSize) */
            for (int i=0;i<mSelIndexList.size();i++) {
                int selIndex = mSelIndexList.get(i);
                if (selIndex >= index) {
                    mSelIndexList.set(i, (selIndex+addSize));
                }
            }
        }

        /**
         * Replaces the data in place and triggers a full rebind of that position.
         */
        public void updateItemData(int index, final Object data) {
            if (index >= 0 && index < mItems.size()) {
                Item item = mItems.get(index);
                item.data = data;
                this.notifyItemChanged(index);
            }
        }

        /**
         * Item does not override equals, so indexOf matches by identity.
         */
        public int getPosition(Item item) {
            if (item == null) return -1;

            return mItems.indexOf(item);
        }

        /**
         * Returns the live list. Changes made through it need a matching notify call, and
         * loadMoreData hands this same list to the PreloadCallback.
         */
        public List<Item> getItems() {
            return mItems;
        }

        /**
         * Out-of-range indices, including the -1 used for "nothing selected", are ignored, so
         * callers can pass the previous selection unchecked.
         */
        private void setItemSelected(int index, boolean sel) {
            if (index < 0 || index >= mItems.size()) return;

            Item item = mItems.get(index);
            if (item != null) {
                item.selected = sel;
                this.notifyItemChanged(index, CMD_SEL_CHANGED);
            }
        }

        /**
         * Single mode example with [2] selected: a request for [5] clears 2, stores 5, selects 5
         * and returns true. A request for [2] returns true with no change. An empty request clears
         * 2 and returns true only if singleSelCanClear(). An index past the end returns false.
         */
        public boolean setSelected(List<Integer> selList) {
            SListView listView = mRef.get();
            if (listView == null || listView.selectMax() <= 0) return false;

            int selMax = listView.selectMax();
            if (selMax == 1) {
                int toSel = (selList == null || selList.isEmpty()) ? -1 : selList.get(0);
                int selected = mSelIndexList.isEmpty() ? -1 : mSelIndexList.get(0);
                if (toSel >= 0 && toSel < mItems.size()) {
                    if (toSel != selected) {
                        setItemSelected(selected, false);
                        if (mSelIndexList.isEmpty()) {
                            mSelIndexList.add(toSel);
                        } else {
                            mSelIndexList.set(0, toSel);
                        }
                        setItemSelected(toSel, true);
                    }
                    return true;
                }
                if (listView.singleSelCanClear() && selected >=0 && selected < mItems.size()) {
                    setItemSelected(selected, false);
                    mSelIndexList.clear();
                    return true;
                }
                if (toSel < 0) {
                    setItemSelected(selected, false);
                }
                return false;
            }

            // Snapshot of the previous selection. Each requested index is removed from it, so what
            // remains at the end is deselected.
            List<Integer> sets = new ArrayList<>(mSelIndexList);
            /*--- remove possible exist items if sel max reduced */
            for (int i=mSelIndexList.size()-1;i>=selMax;i--) {
                Integer idxValue = mSelIndexList.get(i);
                mSelIndexList.remove(idxValue);
            }
            // Example with selMax 3, stored [1, 4, 6] and request [4, 8]: retainAll leaves [4]; 8
            // is added and selected; 1 and 6 remain in sets and are deselected; the result is [4,
            // 8].
            mSelIndexList.retainAll(selList);
            List<Integer> adds = new ArrayList<>();
            for (Integer idx : selList) {
                if (idx < 0 || idx >= mItems.size()) continue;

                if (!mSelIndexList.contains(idx)) {
                    if (mSelIndexList.size() >= selMax) continue;  //--- full
                    mSelIndexList.add(idx);
                    adds.add(idx);
                }
                // idx is an Integer, so this calls remove(Object) and removes by value, not by
                // position.
                sets.remove(idx);   //--- now are selected
            }
            /*--- change selected */
            for (Integer idx : adds) {
                setItemSelected(idx, true);
            }
            for (Integer idx : sets) {
                mSelIndexList.remove(idx);
                setItemSelected(idx, false);
            }
            return true;
        }

        /**
         * Toggles one clicked position and reports whether the click counts. With
         * singleSelCanClear(), clicking the selected item sends an empty request, which clears it.
         * Otherwise the clicked index is always requested, so a single-mode click on a valid item
         * returns true.
         */
        private boolean checkSelected(int index) {
            SListView listView = mRef.get();
            if (listView == null) return false;

            if (listView.selectMax() <= 0) return true;

            int selMax = listView.selectMax();
            if (selMax == 1) {
                List<Integer> tmp = new ArrayList<>();
                if (listView.singleSelCanClear() && !mSelIndexList.isEmpty()) {
                    if (mSelIndexList.get(0) != index) {
                        tmp.add(index);
                    }
                } else {
                    tmp.add(index);
                }
                return setSelected(tmp);
            }
            /*--- remove possible exist items */
            for (int i=mSelIndexList.size()-1;i>=selMax;i--) {
                Integer idxValue = mSelIndexList.get(i);
                mSelIndexList.remove(idxValue);
            }
            if (mSelIndexList.contains(index)) {    //--- remove
                // The Integer cast forces removal by value. An int argument would remove by
                // position instead.
                mSelIndexList.remove((Integer)index);
                setItemSelected(index, false);
                // Re-sending the selected flag to every remaining selection makes each bound view
                // refresh its selection look.
                for (Integer idx : mSelIndexList) {
                    if (idx != index) {
                        setItemSelected(idx, true);
                    }
                }
                return true;
            } else {
                // When the list is full, clicking an unselected item changes nothing and returns
                // false, so performItemOnClick fires no click callback.
                if (mSelIndexList.size() >= selMax) {   //--- quit
                    return false;
                }
                mSelIndexList.add(index);
                setItemSelected(index, true);
                for (Integer idx : mSelIndexList) {
                    if (idx != index) {
                        setItemSelected(idx, true);
                    }
                }
                return true;
            }
        }

        /**
         * Returns 0 both for "no tail" and for an empty list. Callers treat only a positive value
         * as the tail's position, which works because setItems adds a tail only to a non-empty
         * list.
         */
        public int getTailMarginIndex() {
            if (mItems.isEmpty()) return 0;

            int lastIndex = mItems.size() - 1;
            Item item = mItems.get(lastIndex);
            if (item != null && item.typeIs(ITEM_TYPE_TAIL_MARGIN)) {
                return lastIndex;
            }

            return 0;
        }
    }

    public SListView(Context context) {
        this(context, null);
    }

    public SListView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: init() runs before the adapter exists, and setupLayoutManager sees a null
     * adapter and installs a linear manager with id 0. Because init() runs inside this
     * constructor, a subclass override of it runs before that subclass's own field initializers.
     */
    public SListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        EmptyUIConfig.init(context);

        init();
        setupLayoutManager();
        setupRecycleView();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (DEBUG) log("onAttachedToWindow");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (DEBUG) log("onDetachedFromWindow");
        release();
    }

    @Override
    public final void setLayoutManager(@Nullable LayoutManager layout) {
        // Forbidden to set layout manager just in use of this derived list view
        if (DEBUG) log("Forbidden setLayoutManager");
    }

    /**
     * Asks for two items more than the buffer, so a buffer of 5 requests 7. A PreloadCallback
     * replaces the computed start, and a negative result returns before mIsLoading is set.
     */
    private void loadMoreData(int start, int loadCount) {
        int buff = 2;
        loadCount += buff;

        ListViewAdapter adapter = (ListViewAdapter) getAdapter();
        if (mPreloadCallback != null && adapter != null) {
            start = mPreloadCallback.preload(adapter.getItems());
            if (start < 0) {
                if (DEBUG) log("preload start error.");
                return;
            }
        }
        mIsLoading = true;
        mLoadCallback.load(start, loadCount, this::autoLoadDataOnLoad);
    }

    /**
     * New items go in front of the tail margin item so that it stays last. An index of 0 means
     * there is no tail item, and the items are appended instead. A list holding no items or only
     * the empty placeholder is replaced by the loaded items.
     */
    private void autoLoadDataOnLoad(List<Item> itemList) {
        ListViewAdapter adapter = (ListViewAdapter) getAdapter();
        if (adapter != null) {
            int tailIndex = adapter.getTailMarginIndex();
            // A list holding only the placeholder goes through setItems, which adds the tail again
            // and re-chooses the layout manager. An empty page is ignored by insertItems/addItems,
            // but here it is turned into a placeholder.
            if (adapter.isItemsEmpty()) {
                setItems(itemList);
            } else if (tailIndex > 0) {
                adapter.insertItems(tailIndex, itemList);
            } else {
                adapter.addItems(itemList);
            }
        }
        // Cleared only after the items are in place, so the next scroll may request the following
        // page.
        mIsLoading = false;
    }

    /***
     * A public method for upper level calling to get a certain number of data items
     * @param initLoadCount (int) the normal loading items when initializeing the recycler view
     * @param autoLoadBufSize (int) the buffer size used to load more items automatically
     * @param loadCallback  (LoadCallback) callback used to get certain list of items
     * @param preloadCallback (PreloadCallback) callback used as entrance to loading more items (optional)
     */
    public void setDataCallback(int initLoadCount, int autoLoadBufSize, LoadCallback loadCallback, PreloadCallback preloadCallback) {
        // mInitLoading is set before the placeholder is bound, so that placeholder shows the
        // loading message. An initLoadCount of 0 or below becomes 10.
        mAutoLoadBufSize = autoLoadBufSize;
        mLoadCallback = loadCallback;
        mPreloadCallback = preloadCallback;
        mInitLoading = true;

        ListViewAdapter adapter = (ListViewAdapter) getAdapter();
        if (adapter != null && adapter.getItems().size() <= 0) {
            List<Item> list = new ArrayList<>();
            list.add(Item.emptyItem());
            setItems(list);
        }

        if (mLoadCallback != null) {
            if (initLoadCount <= 0) {
                initLoadCount = 10;
            }
            mIsLoading = true;
            mLoadCallback.load(0, initLoadCount, this::initDataOnLoad);
        }
    }

    /**
     * mIsLoading is cleared before the deferred selection is applied, because setSelected would
     * otherwise queue it again.
     */
    private void initDataOnLoad(List<Item> list) {
        mInitLoading = false;
        setItems(list);
        mIsLoading = false;
        if (mToSelList != null) {
            setSelected(mToSelList);
            mToSelList = null;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w > 0 && h > 0) {
            setupViews();
        }
        if (mSizeChangedCallback != null) {
            int size = isVertical() ? h : w;
            mSizeChangedCallback.onSizeChanged(size);
        }
    }

    public void addResizableFontItem(int textViewResId) {
        SResizableFontManager.getInstance().addItem(textViewResId);
    }

    public void addResizableFontItem(int lgTextSzDimResId, int mTextSzDimResId, int sTextSzDimResId, int xSTextSzDimResId, int xlgTextSzDimResId, int xxlgTextSzDimResId) {
        SResizableFontManager.getInstance().addItem(lgTextSzDimResId, mTextSzDimResId, sTextSzDimResId, xSTextSzDimResId, xlgTextSzDimResId, xxlgTextSzDimResId);
    }

    /**
     * Reports whether the installed layout manager scrolls vertically at all, unlike
     * RecyclerView's direction-based canScrollVertically(int).
     */
    public boolean canScrollVertically() {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null) {
            return layoutManager.canScrollVertically();
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!isEnabled()) return true;
        if (!mScrollEnabled) return onTouchEvent(event);

        ViewPager2 viewPager2 = getParentViewPager();
        if (viewPager2 == null) return super.dispatchTouchEvent(event);

        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            viewPager2.setUserInputEnabled(true);
            viewPager2.requestDisallowInterceptTouchEvent(false);
        } else {
            viewPager2.setUserInputEnabled(false);
            viewPager2.requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    private void setupRecycleView() {
        if (DEBUG) log("setupRecycleView");
        // Removes every earlier listener so only the one added below drives loading and the scroll
        // callbacks.
        super.clearOnChildAttachStateChangeListeners();
        super.clearOnScrollListeners();
        super.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (DEBUG) log("onScrollStateChanged " + newState);
                super.onScrollStateChanged(recyclerView, newState);
                if (mScrollStateCallback != null) {
                    mScrollStateCallback.onScrollStateChanged(newState != RecyclerView.SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (DEBUG) log("onScrolled " + dx + "," + dy);
                super.onScrolled(recyclerView, dx, dy);
                if (mLoadCallback != null) {
                    // The cast also covers GridLayoutManager, which extends LinearLayoutManager.
                    LinearLayoutManager layoutManager = (LinearLayoutManager)getLayoutManager();
                    if (layoutManager != null) {
                        int totalItemCount = layoutManager.getItemCount();
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                        int bufSize = mAutoLoadBufSize;
                        if (bufSize <= 0) bufSize = 5;
                        // Example: 20 items, last visible 16 and a buffer of 5 give 20 <= 21, so a
                        // load starts. With real items at 0 to 19 and a tail at 20, the next page
                        // starts at 20; with only the placeholder it starts at 0.
                        if (!mIsLoading && totalItemCount <= (lastVisibleItem+bufSize)) {
                            int dataCount = totalItemCount;
                            ListViewAdapter adapter = (ListViewAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                if (adapter.isItemsEmpty()) {
                                    dataCount = 0;
                                } else if (adapter.getTailMarginIndex() > 0) {
                                    dataCount = adapter.getTailMarginIndex();
                                }
                            }
                            loadMoreData(dataCount, bufSize);
                        }
                    }
                }
                if (mScrollPositionCallback != null) {
                    mScrollPositionCallback.onScrolled(dx, dy);
                }
            }
        });

        ListViewAdapter adapter = new ListViewAdapter(this);
        setAdapter(adapter);
    }

    /**
     * Custom types, and the load-more type that has no branch here, go to their LayoutCallback and
     * are not updated if none is registered.
     */
    private void updateItemView(View view, Item item, String cmd) {
        if (view == null || item == null) return;

        switch (item.viewType) {
            case ITEM_TYPE_DEFAULT:
                itemViewOnUpdate(view, item, cmd);
                break;
            case ITEM_TYPE_TAIL_MARGIN:
                tailMarginItemViewOnUpdate(view, item);
                break;
            case ITEM_TYPE_EMPTY_ITEM:
                emptyUiUpdate(view);
                break;
            default:
                LayoutCallback callback = mLayoutCallbackMap.get(item.viewType);
                if (callback != null) {
                    callback.onUpdate(view, item, cmd);
                }
                break;
        }
    }

    /**
     * Registering the same type again replaces both entries. A layoutRes of 0 leaves the type
     * effectively unregistered.
     */
    public void addItemType(int viewType, int layoutRes, LayoutCallback updateCallback) {
        mLayoutResMap.put(viewType, layoutRes);
        mLayoutCallbackMap.put(viewType, updateCallback);
    }

    public void setDefaultItemType(int layoutRes) {
        mLayoutResMap.put(ITEM_TYPE_DEFAULT, layoutRes);
    }

    /**
     * Must be called before setItems, because the tail is added only while items are being set.
     */
    public void setTailMarginItemType(int layoutRes) {
        mLayoutResMap.put(ITEM_TYPE_TAIL_MARGIN, layoutRes);
    }

    /**
     * Modifies the caller's list by appending the tail or the placeholder, so the list must be
     * mutable; an unmodifiable list throws UnsupportedOperationException. Afterwards the layout
     * manager is re-chosen, since switching between empty and filled may change it.
     */
    public void setItems(List<Item> itemList) {
        if (itemList != null) {
            if (mLayoutResMap.get(ITEM_TYPE_TAIL_MARGIN) != 0 && !itemList.isEmpty()) {
                itemList.add(Item.tailMarginItem());
            }
            if (itemList.isEmpty()) {
                itemList.add(Item.emptyItem());
            }
            ListViewAdapter adapter = (ListViewAdapter) getAdapter();
            if (adapter != null) {
                adapter.setItems(itemList);
                setupLayoutManager();
            }
        }
    }

    /**
     * Wraps each element as a default-type item. Null or empty input ends up as the placeholder.
     */
    public <T> void setData(List<T> dataList) {
        List<Item> itemList = new ArrayList<>();
        if (dataList != null) {
            for (T data : dataList) {
                itemList.add(new Item(data));
            }
        }
        setItems(itemList);
    }

    public int getItemListSize() {
        ListViewAdapter adapter = (ListViewAdapter)getAdapter();
        if (adapter != null) {
            return adapter.getItems().size();
        }
        return 0;
    }

    /**
     * Simulates a click. If the item is not in the list, the adapter receives position -1.
     */
    public void performItemOnClick(Item item) {
        ListViewAdapter adapter = (ListViewAdapter)getAdapter();
        if (adapter != null) {
            adapter.performItemOnClick(this, getPosition(item), item);
        }
    }

    public int getPosition(Item item) {
        ListViewAdapter adapter = (ListViewAdapter)getAdapter();
        if (adapter != null && item != null) {
            return adapter.getPosition(item);
        }
        return -1;
    }

    /**
     * Returns the layout manager's adapter position for a child view that is currently attached.
     */
    public int getPosition(View child) {
        if (child != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            if (layoutManager != null) {
                return layoutManager.getPosition(child);
            }
        }
        return -1;
    }

    public void notifyDataInserted(int index) {
        notifyDataInserted(index, index);
    }

    /**
     * The range is inclusive, and a start at or after the end counts as a single position.
     * Example: 3 to 5 notifies three insertions at 3. These methods only notify, so getItems()
     * must already reflect the change.
     */
    public void notifyDataInserted(int indexStart, int indexEnd) {
        ListViewAdapter adapter = (ListViewAdapter) getAdapter();
        if (adapter != null) {
            if (indexStart >= indexEnd) {
                adapter.notifyItemInserted(indexStart);
            } else {
                adapter.notifyItemRangeInserted(indexStart, indexEnd - indexStart + 1);
            }
            refreshDrawableState();
        }
    }

    public void notifyDataChanged() {
        ListViewAdapter adapter = (ListViewAdapter) getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void notifyDataChanged(int position) {
        notifyDataChanged(position, position);
    }

    public void notifyDataChanged(int indexStart, int indexEnd) {
        ListViewAdapter adapter = (ListViewAdapter) getAdapter();
        if (adapter != null) {
            if (indexStart >= indexEnd) {
                adapter.notifyItemChanged(indexStart);
            } else {
                adapter.notifyItemRangeChanged(indexStart, indexEnd - indexStart + 1);
            }
            refreshDrawableState();
        }
    }

    /**
     * Delivers cmd as a payload for a partial bind. An empty cmd reaches the payload branch and is
     * skipped, so nothing is updated.
     */
    public void notifyDataChanged(int position, String cmd) {
        ListViewAdapter adapter = (ListViewAdapter) getAdapter();
        if (adapter != null) {
            adapter.notifyItemChanged(position, cmd);
        }
    }

    public void notifyDataRemoved(int index) {
        notifyDataRemoved(index, index);
    }

    public void notifyDataRemoved(int indexStart, int indexEnd) {
        ListViewAdapter adapter = (ListViewAdapter) getAdapter();
        if (adapter != null) {
            if (indexStart >= indexEnd) {
                adapter.notifyItemRemoved(indexStart);
            } else {
                adapter.notifyItemRangeRemoved(indexStart, indexEnd - indexStart + 1);
            }
            refreshDrawableState();
        }
    }

    public void updateItemData(int index, final Object data) {
        ListViewAdapter adapter = (ListViewAdapter)getAdapter();
        if (adapter != null) {
            adapter.updateItemData(index, data);
        }
    }

    public List<Item> getSelItems() {
        List<Item> list = new ArrayList<>();
        ListViewAdapter adapter = (ListViewAdapter)getAdapter();
        if (adapter != null) {
            return adapter.getSelItems();
        }
        return list;
    }

    public void setSelected(int itemIndex) {
        List<Integer> vals = new ArrayList<>();
        vals.add(itemIndex);
        setSelected(vals);
    }

    /**
     * While a load is running, the request replaces any earlier pending one and waits for
     * initDataOnLoad.
     */
    public void setSelected(List<Integer> vals) {
        if (mIsLoading) {
            mToSelList = vals;
            return;
        }

        mToSelList = null;
        ListViewAdapter adapter = (ListViewAdapter)getAdapter();
        if (adapter != null) {
            adapter.setSelected(vals);
        }
    }

    private void clrToSelList() {
        mToSelList = null;
    }

    /**
     * In multi mode this deselects everything. In single mode the outcome follows the
     * empty-request case of the adapter's setSelected.
     */
    public void clrSelected() {
        setSelected(new ArrayList<>());
    }

    /**
     * Uses the loading config until the first page arrives, then the subclass config or the shared
     * default. The size is converted from pixels before setTextSize.
     */
    public void emptyUiUpdate(View empty) {
        if (DEBUG) log("emptyUiUpdate -> mLayoutManagerId "+mLayoutManagerId);
        EmptyUIConfig cfg;
        if (mInitLoading) {
            cfg = EmptyUIConfig.loading();
        } else {
            cfg = emptyUIConfig();
            if (cfg == null) {    // for not override this function
                cfg = EmptyUIConfig.def();
            }
        }

        ImageView img = empty.findViewById(R.id.iv_item_img);
        TextView msg = empty.findViewById(R.id.iv_item_msg);
        if (img != null) img.setImageResource(cfg.imgResId);
        if (msg != null) {
            msg.setText(cfg.msg);
            msg.setTextColor(cfg.msgColor);
            msg.setTextSize(SScreen.pxToDp(cfg.msgSize));
        }
    }

    /**
     * Placeholder-only lists count as empty, and so does a list with no adapter.
     */
    public boolean isEmpty() {
        ListViewAdapter adapter = (ListViewAdapter)getAdapter();
        if (adapter != null) {
            return adapter.isItemsEmpty();
        }
        return true;
    }

    public int getVisibleCount() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager != null) {
            return layoutManager.getChildCount();
        }
        return 0;
    }

    public int getFirstPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager != null) {
            return layoutManager.findFirstVisibleItemPosition();
        }
        return 0;
    }

    /**
     * Sends the selection payload to every position, so bound views refresh selection without a
     * full rebind.
     */
    public void notifyAllSelChanged() {
        ListViewAdapter adapter = (ListViewAdapter)getAdapter();
        if (adapter != null) {
            int size = adapter.getItems().size();
            if (size > 0) {
                adapter.notifyItemRangeChanged(0, size, CMD_SEL_CHANGED);
            }
        }
    }

    /**
     * True for the full-bind case, where cmd is "" or null.
     */
    public static boolean cmdNone(String cmd) {
        return cmd == null || cmd.isEmpty();
    }

    public static boolean cmdSelChanged(String cmd) {
        return cmd != null && (cmd.equals(CMD_SEL_CHANGED));
    }

    /**
     * Override to return a custom config. The null returned here selects EmptyUIConfig.def().
     */
    protected EmptyUIConfig emptyUIConfig() {
        return null;    // return null to use default empty ui configuration
    }

    /**
     * Called from the constructor before the layout manager and adapter are set up.
     */
    protected void init() {
    }

    private void setupViews() {
    }

    public void release() {
    }

    protected void itemViewOnUpdate(View view, Item item, String cmd) {
    }

    protected void tailMarginItemViewOnUpdate(View view, Item item) {
    }

    /**
     * Read by the layout-manager choice, zero-size item sizing, the size callback and the
     * ViewPager2 search.
     */
    protected boolean isVertical() {
        return true;
    }

    /**
     * 0 or below turns selection off, 1 gives single selection, and more gives a capped
     * multi-selection.
     */
    public int selectMax() {
        return 1;
    }

    /**
     * Only affects single mode, where it lets a click on the selected item, or an empty request,
     * clear it.
     */
    public boolean singleSelCanClear() {
        return false;
    }

    /**
     * The default makes the tail-margin item non-selectable, so clicking it reports the click
     * without touching the selection.
     */
    protected boolean selectable(int position, Item item) {
        if (item != null && item.typeIs(ITEM_TYPE_TAIL_MARGIN)) {
            log("selectable false");
            return false;
        }
        return true;
    }

    /**
     * 0 means linear; any value above 1 builds a grid.
     */
    public int gridNum() {
        return 0;
    }

    /**
     * Turning this off also stops item views from receiving touches, because dispatchTouchEvent no
     * longer passes events to children.
     */
    public void setScrollEnabled(boolean enable) {
        mScrollEnabled = enable;
    }

    public void setEnterAnim(int type) {
        mEnterAnim = type;
    }

    public void setScrollPositionCallback(ScrollPositionCallback scrollPositionCallback) {
        this.mScrollPositionCallback = scrollPositionCallback;
    }

    public void setScrollStateCallback(ScrollStateCallback scrollStateCallback) {
        this.mScrollStateCallback = scrollStateCallback;
    }

    public void setOnBlankClickListener(OnClickListener onClickListener) {
        mOnBlankClickListener = onClickListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    /**
     * With scrolling on, the gesture detector runs first, and a single tap ends in the blank-click
     * listener; RecyclerView's own handling runs after it for every event. With scrolling off,
     * only the registered touch listener sees the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mScrollEnabled) {
            // super.onTouchEvent runs whether or not a tap was detected, so dragging and flinging
            // keep working.
            boolean tapped = mGestureDetector.onTouchEvent(e);
            return super.onTouchEvent(e) || tapped;
        }
        return mOnTouchListener != null && mOnTouchListener.onTouch(this, e);
    }

    /**
     * Only horizontal lists search. The walk goes up the parent chain until it finds a ViewPager2
     * or reaches a parent that is not a View.
     */
    private ViewPager2 getParentViewPager() {
        if (isVertical()) return null;

        if (DEBUG) log("getParentViewPager IN");
        ViewPager2 viewPager2 = null;
        View parent = this;
        while (parent != null) {
            if (DEBUG) log("================> PARENT check");
            if (parent.getParent() instanceof ViewPager2) {
                viewPager2 = (ViewPager2) parent.getParent();
                break;
            }
            if (parent.getParent() == null || !(parent.getParent() instanceof View)) {
                if (DEBUG) log("getParentViewPager FAIL1");
                return null;
            }
            parent = (View) parent.getParent();
        }
        if (viewPager2 == null) {
            if (DEBUG) log("getParentViewPager FAIL2");
            return null;
        }
        if (DEBUG) log("getParentViewPager FOUND");
        return viewPager2;
    }

    private void setupLayoutManager() {
        ListViewAdapter adapter = (ListViewAdapter) getAdapter();
        LayoutManager layoutManager;
        int layoutId = 0;
        // An empty or placeholder-only list always gets a linear manager with id 0, whatever
        // gridNum() returns.
        if (adapter == null || adapter.isItemsEmpty()) {
            layoutManager = new SLinearLayoutManager(getContext());
        } else {
            int gridNum = gridNum();
            if (gridNum > GRID_NUM_MIN) {
                layoutManager = new GridLayoutManager(getContext(), gridNum);
                layoutId = 2;
            } else {
                layoutManager = new SLinearLayoutManager(getContext());
                layoutId = 1;
            }

            if (isVertical()) {
                ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
                // Example: a vertical grid of 3 gives 2 + 10 = 12, and a horizontal linear list
                // stays at 1.
                layoutId += 10;
            } else {
                ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            }
        }

        // The manager is installed only when the kind changes, so repeated setItems calls with the
        // same shape keep the current manager.
        if (mLayoutManagerId != layoutId) {
            mLayoutManagerId = layoutId;
            super.setLayoutManager(layoutManager);
        }
    }

    /**
     * The body is empty, so every message passed here goes nowhere, including the unconditional
     * one in selectable.
     */
    private static void log(String content) {
    }
}
