/*
 * Models one row of the sync list: an id, a description, a selection flag and a click handler,
 * which setupView binds onto the row's views each time it is called. The owner decides what a
 * click does through EventHandler. The item only stores and displays its selected state.
 */
package com.velsadex.slib.platform;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

public class SSyncItem extends SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "SSyncItem";

    private static final int ITEM_TYPE_RECORD = 1;

    private final long mId;
    private String mDesc;
    private boolean mSelected;
    private EventHandler mEventHandler;

    /**
     * The int id is widened into the long mId that the activity's selection tracking compares.
     */
    public SSyncItem(int id) {
        mId = id;
        mDesc = "";
        mSelected = false;
        ViewType = ITEM_TYPE_RECORD;
    }

    /**
     * Maps the single view type set in the constructor to its row layout; the activity passes it
     * with the items to SListView.init.
     */
    public static SparseIntArray getLayoutResMap() {
        SparseIntArray res = new SparseIntArray();
        res.put(ITEM_TYPE_RECORD, R.layout.slib_item_sync_recrod);
        return res;
    }

    public long getId() {
        return mId;
    }

    private static void log(final String msg) {
    }

    /**
     * Null is stored as an empty string, so setupView never sets null text.
     */
    public void setDesc(String desc) {
        mDesc = desc;
        if (mDesc == null) {
            mDesc = "";
        }
        log("setDesc: " + mDesc);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        log("setSelected: " + mSelected);
    }

    @Override
    public void setupView(View itemView) {
        if (itemView == null) {
            return;
        }

        View body = itemView.findViewById(R.id.item_lay_body);
        if (body != null) {
            // The listener reads mEventHandler at click time, so a handler set after the row was
            // bound still receives clicks.
            body.setOnClickListener(v -> {
                if (mEventHandler != null) {
                    mEventHandler.onClick(SSyncItem.this);
                }
            });
        }

        TextView tvDesc = itemView.findViewById(R.id.item_tv_desc);
        if (tvDesc != null) {
            tvDesc.setText(mDesc);
        }

        ImageView ivSelected = itemView.findViewById(R.id.item_iv_selected);
        if (ivSelected != null) {
            ivSelected.setImageResource(mSelected ? R.drawable.img_sync_selected : R.drawable.img_sync_unselected);
        }
    }

    public interface EventHandler {
        void onClick(SSyncItem syncItem);
    }
}
