/*
 * Binds SListViewItem objects to views for its SListView. Each item's ViewType picks a layout
 * through the layout resource map, and an empty list is shown as a single placeholder row with the
 * library's empty layout. A nonzero looped count multiplies the reported count, and positions are
 * reduced modulo the list size so the same items repeat. When an item layout has zero size on the
 * scroll axis, it gets the list's cross dimension divided by the grid count. Each bind installs
 * touch forwarding, runs the font updater and may start an enter animation.
 */
package com.velsadex.slib.widget.listview;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

class SListViewAdapter extends RecyclerView.Adapter<SListViewAdapter.ViewHolder> {
    private static final boolean DEBUG = false;
    private static final String TAG = "SListViewAdapter";

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * Used for grid count, orientation and size when sizing new item views, and for the context
     * when loading animations.
     */
    private final SListView mListView;

    private List<SListViewItem> mItemList;
    private SparseIntArray mLayoutResMap;
    private int mLoopedCnt;
    private View.OnTouchListener mOnTouchListener = null;
    /**
     * Highest position that has played an enter animation; only higher positions animate, so
     * scrolling back does not replay them.
     */
    private int mLastAnimPosition = -1;
    private int mEnterAnim = SListView.ENTER_ANIM_DISABLED;
    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;
    private Updater mUpdater;

    public SListViewAdapter(SListView listView, int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        this.mListView = listView;
        mEmptyResId = emptyResId;
        mEmptyPhrase = emptyPhrase;
        mEmptyPhraseColor = emptyPhraseColor;
        mEmptyPhraseSize = emptyPhraseSize;
        mLoopedCnt = 0;
    }

    public void init(List<SListViewItem> itemList, SparseIntArray layoutResMap) {
        mItemList = itemList;
        mLayoutResMap = layoutResMap;
    }

    @Override
    public int getItemCount() {
        // Unlimited looping reports Integer.MAX_VALUE for a non-empty list; a looped count of 1
        // falls through to the normal size.
        if (mLoopedCnt < 0 && mItemList != null && !mItemList.isEmpty()) return Integer.MAX_VALUE;
        else if (mLoopedCnt > 1) return mLoopedCnt * mItemList.size();

        // A null list is replaced by an empty one, and an empty list reports one row for the
        // placeholder; with a looped count such as 3, a 5-item list reports 3 * 5 = 15.
        if (mItemList == null) mItemList = new ArrayList<>();
        if (!mItemList.isEmpty()) return mItemList.size();
        else return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (mItemList != null) {
            int size = mItemList.size();
            if (isLooped() && !mItemList.isEmpty()) {
                position = position % size;
            }
            if (position < size) return mItemList.get(position).ViewType;
            if (position == 0) return SListViewItem.ITEM_TYPE_EMPTY_ITEM;
            log("getItemViewType error");
            throw new IllegalArgumentException("[getItemViewType] position is out of bounds. ("
                    + position + "/" + size + ").");
        } else return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        log("onCreateViewHolder: viewType " + viewType);
        // A resId of 0 means no layout is known, which also happens when the map lacks the type,
        // because SparseIntArray.get returns 0 for missing keys; that case throws below.
        int resId = 0;
        if (viewType == SListViewItem.ITEM_TYPE_EMPTY_ITEM) resId = R.layout.slib_item_list_empty;
        else if (mLayoutResMap != null) {
            resId = mLayoutResMap.get(viewType);
        }
        if (resId != 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
            if (viewType != SListViewItem.ITEM_TYPE_EMPTY_ITEM) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                int gridNum = mListView.getGridNum();
                // Grid count 0 or less is treated as 1 to avoid dividing by zero.
                if (gridNum <= 0) gridNum = 1;
                if (mListView.isVertical()) {
                    // Only layouts declared with zero size on the scroll axis are resized.
                    // Example: a vertical list 1080px wide with gridNum 3 gives rows 360px high,
                    // making square cells.
                    if (layoutParams.height == 0) {
                        layoutParams.height = mListView.getWidth() / gridNum;
                        v.setLayoutParams(layoutParams);
                    }
                } else {
                    if (layoutParams.width == 0) {
                        layoutParams.width = mListView.getHeight() / gridNum;
                        v.setLayoutParams(layoutParams);
                    }
                }
            }
            return new ViewHolder(v);
        }
        log("onCreateViewHolder error.");
        throw new IllegalArgumentException("[onCreateViewHolder] UNKNOWN viewType. (" + viewType + ").");
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // An empty list binds its only row to the placeholder view instead of an item.
        if (position == 0 && mItemList.isEmpty()) {
            setupEmptyItemView(holder.itemView);
            return;
        }

        int size = mItemList.size();
        if (isLooped() && !mItemList.isEmpty()) {
            position = position % size;
        }

        if (position < size) {
            // The reduced position is written into the item, so in looped mode it always lies
            // within 0..size-1.
            mItemList.get(position).position = position;
            // The lambda reads mOnTouchListener when an event arrives, so a listener set later
            // also applies to rows already bound.
            holder.itemView.setOnTouchListener((view, motionEvent) -> mOnTouchListener != null && mOnTouchListener.onTouch(view, motionEvent));
            mItemList.get(position).setupView(holder.itemView);
            // Runs after setupView so that font resizing applies to the views the item has just
            // filled.
            if (mUpdater != null) mUpdater.onUpdate(holder.itemView);

            setAnimation(holder.itemView, position);
        } else {
            throw new IllegalArgumentException("[onBindViewHolder] position is out of bounds. ("
                    + position + "/" + size + ").");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) onBindViewHolder(holder, position);
        else {
            position = holder.getAdapterPosition(); // for the proper and actual position
            for (Object o : payloads) {
                if (o instanceof String) {
                    String diffBody = (String) o;
                    if (position < mItemList.size()) {
                        mItemList.get(position).position = position;
                        mItemList.get(position).update(holder.itemView, diffBody);
                    }
                }
            }
        }
    }

    private void setAnimation(View v, int position) {
        // Example: on first display rows 0 to 5 animate in and the mark becomes 5; scrolling back
        // to row 2 does not animate. A type with no animation resource leaves the mark unchanged.
        if (mEnterAnim == SListView.ENTER_ANIM_DISABLED) return;
        if (position > mLastAnimPosition) {
            int resId = 0;
            switch (mEnterAnim) {
                case SListView.ENTER_ANIM_EN_SLIDE_IN_BOTTOM:
                    resId = R.anim.anim_slide_in_bottom;
                    break;
                case SListView.ENTER_ANIM_EN_FADE_IN:
                    resId = R.anim.anim_fade_in;
                    break;
            }
            if (resId != 0) {
                Animation animation = AnimationUtils.loadAnimation(mListView.getContext(), resId);
                v.startAnimation(animation);
                mLastAnimPosition = position;
            }
        }
    }

    private void setupEmptyItemView(View v) {
        if (v == null) return;
        ImageView iv = v.findViewById(R.id.slib_iv_list_empty);
        TextView tv = v.findViewById(R.id.slib_tv_list_empty);
        if (iv != null) iv.setImageResource(mEmptyResId);
        if (tv != null) {
            tv.setText(mEmptyPhrase);
            tv.setTextColor(mEmptyPhraseColor);
            // The stored size is in pixels and is converted with SScreen.pxToDp before
            // setTextSize, whose one-argument form takes sp units.
            tv.setTextSize(SScreen.pxToDp(mEmptyPhraseSize));
        }
    }

    public void setEnterAnim(int type) {
        mEnterAnim = type;
    }

    public void setLoopedCnt(int loopedCnt) {
        mLoopedCnt = loopedCnt;
    }

    public boolean isLooped() {
        // Any nonzero count turns on modulo positions, including 1, where the reported count stays
        // the plain list size.
        return mLoopedCnt != 0;
    }

    public void setItemList(List<SListViewItem> itemList) {
        mItemList = itemList;
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    /**
     * Values are stored without a notify; the placeholder shows them when it is next bound.
     */
    public void updateEmptyUi(int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        mEmptyResId = emptyResId;
        mEmptyPhrase = emptyPhrase;
        mEmptyPhraseColor = emptyPhraseColor;
        mEmptyPhraseSize = emptyPhraseSize;
    }

    public void setUpdater(Updater updater) {
        mUpdater = updater;
    }

    public interface Updater {
        void onUpdate(View view);
    }
}
