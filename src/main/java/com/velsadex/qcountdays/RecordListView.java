/*
 * List view for records with three item kinds: the default unit row, a tail-margin row and an
 * archived row. Both record layouts are bound by the static itemViewOnUpdate, which fills the
 * selection marker, pin icon, title, date and day count from the Record held in ItemData. With
 * isMask set, the title and date switch to the colorSelUnitText color.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.list.SListView;

public class RecordListView extends SListView {
    private static final String TAG = "RecordListView";
    private static final boolean DEBUG = false;

    /**
     * Item type key for archived rows, registered in init with its own layout.
     */
    static final int ITEM_TYPE_ARCHIVED = 1;

    public RecordListView(Context c) {
        this(c, null);
    }

    public RecordListView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public RecordListView(Context c, AttributeSet attrs, int defStype) {
        super(c, attrs, defStype);
    }

    @Override
    protected void init() {
        setDefaultItemType(R.layout.item_record_unit);
        setTailMarginItemType(R.layout.item_record_tail_margin);
        // Archived rows use a different layout but the same itemViewOnUpdate binding as normal
        // rows.
        addItemType(ITEM_TYPE_ARCHIVED, R.layout.item_record_archived, this::itemViewOnUpdate);
    }

    @Override
    protected EmptyUIConfig emptyUIConfig() {
        return new EmptyUIConfig(0, "");
    }

    @Override
    protected void itemViewOnUpdate(View v, Item item, String selectionId) {
        // Rows bound through the list itself never use the mask colors.
        itemViewOnUpdate(v, item, false);
    }

    /**
     * Static so other code can bind a row with or without the mask colors. Without a view or a
     * Record it returns early and leaves the view's old content.
     */
    static void itemViewOnUpdate(View v, Item item, boolean isMask) {
        log("itemViewOnUpdate");

        ItemData data = getData(item);
        Record rcd = null;
        if (data != null) {
            rcd = data.rcd;
        }
        if (v == null || rcd == null)
            return;

        // The selection and pin views are optional per layout, but title and date are not
        // null-checked, so every layout bound here must contain item_tv_title and item_tv_date.
        View vSel = v.findViewById(R.id.item_v_sel);
        if (vSel != null) {
            if (item != null && item.isSelected()) {
                vSel.setVisibility(VISIBLE);
            } else {
                vSel.setVisibility(GONE);
            }
        }
        View vTop = v.findViewById(R.id.item_iv_top);
        if (vTop != null) {
            if (rcd.atTop) {
                vTop.setVisibility(VISIBLE);
            } else {
                vTop.setVisibility(GONE);
            }
        }
        // Text colors are changed only when isMask is set; otherwise the white default is never
        // applied and the layout's colors remain.
        int maskColor = Color.WHITE;
        if (isMask) {
            maskColor = ContextCompat.getColor(v.getContext(), R.color.colorSelUnitText);
        }
        TextView tv = v.findViewById(R.id.item_tv_title);
        tv.setText(rcd.title);
        if (isMask) {
            tv.setTextColor(maskColor);
        }
        tv = v.findViewById(R.id.item_tv_date);
        tv.setText(rcd.getDateString(true));
        if (isMask) {
            tv.setTextColor(maskColor);
        }

        // The days use the normal-item placement and are split over three number views and three
        // unit views.
        rcd.showDays(Record.PLACE_NORMAL_ITEM,
                v.findViewById(R.id.item_tv_days1),
                v.findViewById(R.id.item_tv_days2),
                v.findViewById(R.id.item_tv_days3),
                v.findViewById(R.id.item_tv_u1),
                v.findViewById(R.id.item_tv_u2),
                v.findViewById(R.id.item_tv_unit));
    }

    @Override
    protected void tailMarginItemViewOnUpdate(View v, Item item) {
        // Tail-margin rows carry no data to bind, so only a log is written.
        log("tailMarginItemViewOnUpdate");
    }

    /**
     * Null-safe accessor for the record wrapper attached to a list item.
     */
    static ItemData getData(Item item) {
        if (item == null) {
            return null;
        }
        return item.getData(ItemData.class);
    }

    public static class ItemData {
        Record rcd;

        public ItemData(Record r) {
            rcd = r;
        }
    }

    private static void log(String info) {
        if (DEBUG) Log.d(TAG, info);
    }
}
