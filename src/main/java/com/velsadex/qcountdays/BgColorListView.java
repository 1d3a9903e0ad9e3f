/*
 * Shows color tiles with one layout per item. Each item's ItemData holds a color id that Record
 * maps to a background resource. The item's selection state drives a highlight frame and a check
 * icon.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.list.SListView;

public class BgColorListView extends SListView {

    private static final String TAG = "BgColorListView";
    private static final boolean DEBUG = false;

    private static void log(String log) {
    }

    public BgColorListView(Context context) {
        this(context, null);
    }

    public BgColorListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BgColorListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        log("init");
        setDefaultItemType(R.layout.item_color_unit);
    }

    /**
     * The color is applied only when the command is none, but the selection views are refreshed on
     * every command, so a selection change updates the highlight without redrawing the color. A
     * missing selection view skips that part.
     */
    @Override
    protected void itemViewOnUpdate(View itemView, Item item, String command) {
        log("itemViewOnUpdate");
        if (itemView == null) return;

        ItemData itemData = null;
        boolean selected = false;
        if (item != null) {
            itemData = item.getData(ItemData.class);
            selected = item.isSelected();
        }

        if (cmdNone(command)) {
            View v = itemView.findViewById(R.id.item_v_item);
            if (v != null && itemData != null) {
                v.setBackgroundResource(Record.getColorBgResId(itemData.colorId));
            }
        }

        View viewSel = itemView.findViewById(R.id.item_v_sel);
        ImageView ivSel = itemView.findViewById(R.id.item_iv_sel);
        if (viewSel == null || ivSel == null) return;
        if (selected) {
            viewSel.setBackgroundResource(R.drawable.xml_sel_pic);
            ivSel.setVisibility(VISIBLE);
        } else {
            // Resource 0 removes the highlight background.
            viewSel.setBackgroundResource(0);
            ivSel.setVisibility(GONE);
        }
    }

    static public class ItemData {
        final int colorId;
        public ItemData(int colorId) {
            this.colorId = colorId;
        }
    }

    /**
     * Returns null for a null item or one without color data.
     */
    static ItemData getData(Item item) {
        if (item == null) return null;
        return item.getData(ItemData.class);
    }

}
