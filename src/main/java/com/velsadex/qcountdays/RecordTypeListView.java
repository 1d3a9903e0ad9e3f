/*
 * Pick list of record types with two modes, set by mSelIconRes. When it is 0, each row shows its
 * own ItemData icon, and rows with a nonzero icon cannot be selected. When it is set, only the
 * selected row shows that icon, and every row can be selected. Selected rows get a light accent
 * mask background.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.list.SListView;

public class RecordTypeListView extends SListView {
    private final static String TAG = "RecordTypeListView";
    private final static boolean DEBUG = false;

    public RecordTypeListView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
    }

    public RecordTypeListView(Context c) {
        this(c, null);
    }

    public RecordTypeListView(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    /**
     * 0 selects per-item icon mode; any other value is the icon drawn on the selected row only.
     */
    private int mSelIconRes = 0;

    @Override
    protected void init() {
        log("init");

        setDefaultItemType(R.layout.item_type_unit);
    }

    @Override
    protected void itemViewOnUpdate(View v, Item item, String id) {
        log("itemViewOnUpdate");

        if (v == null)
            return;

        ItemData data = null;
        boolean isSelected = false;
        if (item != null) {
            data = item.getData(ItemData.class);
            isSelected = item.isSelected();
        }
        // Unselected rows are set to transparent explicitly, so a recycled view loses an old
        // selection mask.
        int maskColor = Color.TRANSPARENT;
        if (isSelected) {
            maskColor = ContextCompat.getColor(v.getContext(), R.color.colorAccentMaskLight);
        }
        View vMask = v.findViewById(R.id.item_lay_item);
        if (vMask != null) {
            vMask.setBackgroundColor(maskColor);
        }
        TextView tv = v.findViewById(R.id.item_tv_name);
        if (tv != null && data != null && data.rt != null)
            tv.setText(data.rt.name);
        // iconRes stays 0 when nothing applies, and setImageResource(0) clears the icon. Example:
        // with mSelIconRes set, an unselected row gets 0 and shows no icon.
        int iconRes = 0;
        ImageView iv = v.findViewById(R.id.item_iv_icon);
        if (mSelIconRes == 0) {
            if (data != null)
                iconRes = data.iconRes;
        } else {
            if (isSelected)
                iconRes = mSelIconRes;
        }
        if (iv != null) {
            iv.setImageResource(iconRes);
        }
    }

    @Override
    protected boolean selectable(int pos, Item item) {
        // Example: with mSelIconRes 0, a row whose icon is nonzero returns false; a row with no
        // data, or icon 0, returns true.
        ItemData data = getData(item);
        int iconRes = 0;
        if (data != null)
            iconRes = data.iconRes;
        if (mSelIconRes == 0 && iconRes != 0) {
            log("Not selectable");
            return false;
        }
        return true;
    }

    void setSelIconRes(int resId) {
        mSelIconRes = resId;
    }

    ItemData getData(Item item) {
        if (item == null) {
            return null;
        }
        return item.getData(ItemData.class);
    }

    /**
     * Fixed once built; the single-argument constructor gives iconRes 0, so such rows stay
     * selectable in per-item icon mode.
     */
    public static class ItemData {
        final RecordType rt;
        final int iconRes;

        ItemData(RecordType recordType) {
            rt = recordType;
            iconRes = 0;
        }

        ItemData(RecordType recordType, int resId) {
            rt = recordType;
            iconRes = resId;
        }
    }

    private static void log(String info) {
        if (DEBUG) Log.d(TAG, info);
    }
}
