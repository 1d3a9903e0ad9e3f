/*
 * Models one row of the type lists and binds it to a view from item_type_unit. The owner sets
 * type, selected and icon, then installs an EventHandler. setupView reads those fields each time
 * the row is drawn and forwards taps on the row body together with this item.
 */
package com.velsadex.qcountdays;

import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.widget.listview.SListViewItem;

class TypeItem extends SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "TypeItem";

    static final int ITEM_TYPE_NORMAL = 1;

    private final RecordType mRecordType;

    private EventHandler mEventHandler;

    /**
     * List index set by the owner and passed back in click events.
     */
    int type;
    boolean selected;
    int icon;

    TypeItem(RecordType type) {
        super();
        mRecordType = type;
        ViewType = ITEM_TYPE_NORMAL;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray layouts = new SparseIntArray();
        layouts.put(ITEM_TYPE_NORMAL, R.layout.item_type_unit);
        return layouts;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) return;
        View layBody = view.findViewById(R.id.item_lay_item);
        if (layBody == null) return;
        // selected gives the row background an accent tint; otherwise the background is
        // transparent.
        if (selected) {
            layBody.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorAccentMaskLight));
        } else {
            layBody.setBackgroundColor(Color.TRANSPARENT);
        }
        // The listeners are replaced on every bind, so a reused view always reports the item it
        // was bound to last.
        layBody.setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onClick(this, view);
        });
        layBody.setOnLongClickListener(v -> {
            // The handler's return value decides whether the long press counts as consumed.
            if (mEventHandler != null) return mEventHandler.onLongClick(this);
            return false;
        });
        TextView tvName = view.findViewById(R.id.item_tv_name);
        if (tvName != null && mRecordType != null) {
            tvName.setText(mRecordType.name);
        }
        ImageView ivIcon = view.findViewById(R.id.item_iv_icon);
        if (ivIcon != null) {
            // icon is a drawable resource id; 0 leaves the image empty.
            ivIcon.setImageResource(icon);
        }
    }

    RecordType getRecordType() {
        return mRecordType;
    }

    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String log) {
    }

    interface EventHandler {
        abstract void onClick(TypeItem item, View image);
        abstract boolean onLongClick(TypeItem item);
    }
}
