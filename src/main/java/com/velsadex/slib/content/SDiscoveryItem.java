/*
 * One row of the discovery list, in one of three kinds chosen by constructor: article card,
 * timestamp header or bottom status line. getLayoutResMap maps each kind's ViewType to its layout,
 * and setupView binds whatever views the inflated layout contains. Names come from the article or
 * from text, a body tap goes to the EventHandler, and cards load their cover via
 * SArticle.showCover.
 */
package com.velsadex.slib.content;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

class SDiscoveryItem extends SListViewItem {
    private static final String TAG = "SDiscoveryItem";
    private static final boolean DEBUG = false;

    /**
     * Extra top margin in dp, given only to the row at position 0.
     */
    private static final int TOP_MARGIN_DP = 14;

    private static final int ITEM_TYPE_CARD = 1;
    private static final int ITEM_TYPE_TIMESTAMP = 2;
    private static final int ITEM_TYPE_BOTTOM = 3;

    public interface EventHandler {
        void onClick(SDiscoveryItem item);
    }

    /**
     * Set only for card rows; SDiscoveryActivity counts cards by checking it for null.
     */
    SArticle article;
    private String text;
    private EventHandler mEventHandler;

    /**
     * Keys must match the ViewType values the constructors set.
     */
    public static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_CARD, R.layout.slib_item_dsc_card);
        map.put(ITEM_TYPE_TIMESTAMP, R.layout.slib_item_dsc_timestamp);
        map.put(ITEM_TYPE_BOTTOM, R.layout.slib_item_dsc_bottom);
        return map;
    }

    public SDiscoveryItem(SArticle article) {
        this.article = article;
        ViewType = ITEM_TYPE_CARD;
    }

    /**
     * Timestamp header row showing the given label.
     */
    public SDiscoveryItem(String text) {
        this.text = text;
        ViewType = ITEM_TYPE_TIMESTAMP;
    }

    /**
     * Bottom status row; its text is set later with setText.
     */
    public SDiscoveryItem() {
        ViewType = ITEM_TYPE_BOTTOM;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Each lookup is null-checked, so this one method serves all three layouts.
     */
    @Override
    public void setupView(View view) {
        if (view == null) {
            return;
        }
        if (position == 0) {
            // The row's layout params must be MarginLayoutParams, or the cast throws.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.topMargin = SScreen.dp2Px(TOP_MARGIN_DP);
            view.setLayoutParams(lp);
        }
        View layBody = view.findViewById(R.id.item_lay_body);
        if (layBody != null) {
            // mEventHandler is read at click time, so a handler set or cleared after binding takes
            // effect without rebinding.
            layBody.setOnClickListener(v -> {
                if (mEventHandler != null) {
                    mEventHandler.onClick(this);
                }
            });
        }
        TextView tvName = view.findViewById(R.id.item_tv_name);
        if (tvName != null) {
            if (article != null) {
                tvName.setText(article.name);
            } else {
                tvName.setText(text);
            }
        }
        ImageView ivCover = view.findViewById(R.id.item_iv_cover);
        // Only cards load a cover; showCover returns early if the layout has no item_iv_cover
        // view.
        if (article != null) {
            article.showCover(view.getContext(), ivCover);
        }
    }

    private static void log(String content) {
        if (DEBUG) Log.d(TAG, content);
    }
}
