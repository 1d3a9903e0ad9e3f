/*
 * One swatch row in a color list, built on SListViewItem with a single normal view type. The list
 * inflates the layout from getLayoutResMap, and setupView then paints the swatch from mColorId. It
 * shows or hides the selection marks from mSelected and passes taps on the item layout to the
 * EventHandler.
 */
package com.velsadex.qcountdays;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.widget.listview.SListViewItem;

/**
 * A swatch in the color picker list; mColorId is passed to Record.getColorBgResId to pick the
 * swatch background.
 */
class ColorItem extends SListViewItem {
    private static final String TAG = "ColorItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_NORMAL = 1;

    private final int mColorId;
    private boolean mSelected;

    private EventHandler mEventHandler;

    interface EventHandler {
        void onClick(ColorItem item, View view);
    }

    /**
     * The color id is final, so only the selection flag can change after construction.
     */
    ColorItem(int imageId) {
        ViewType = ITEM_TYPE_NORMAL;
        mColorId = imageId;
    }

    /**
     * There is only one entry, because every ColorItem uses ITEM_TYPE_NORMAL.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray layouts = new SparseIntArray();
        layouts.put(ITEM_TYPE_NORMAL, R.layout.item_color_unit);
        return layouts;
    }

    @Override
    protected void setupView(View view) {
        if (view != null) {
            View lay = view.findViewById(R.id.item_lay_item);
            // Without the item layout the method returns before setting the swatch or the
            // selection marks, so such a view gets nothing bound.
            if (lay == null) {
                return;
            }

            // The handler receives this item and the bound view; taps are dropped while no handler
            // is set.
            lay.setOnClickListener(v -> {
                if (mEventHandler != null) {
                    mEventHandler.onClick(ColorItem.this, view);
                }
            });

            View ivBg = view.findViewById(R.id.item_v_item);
            if (ivBg != null) {
                ivBg.setBackgroundResource(Record.getColorBgResId(mColorId));
            }

            View vSel = view.findViewById(R.id.item_v_sel);
            ImageView ivSel = view.findViewById(R.id.item_iv_sel);

            if (vSel != null && ivSel != null) {
                // Both branches set the frame background and the check visibility, so a view bound
                // before to another item keeps none of its selection marks.
                if (mSelected) {
                    vSel.setBackgroundResource(R.drawable.xml_sel_pic);
                    ivSel.setVisibility(View.VISIBLE);
                } else {
                    vSel.setBackgroundResource(0);
                    ivSel.setVisibility(View.GONE);
                }
            }
        }
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    int getColorId() {
        return mColorId;
    }

    /**
     * Only stores the flag; the view reflects it the next time setupView runs.
     */
    void setSelected(boolean selected) {
        mSelected = selected;
    }

    private static void log(String msg) {
    }
}
