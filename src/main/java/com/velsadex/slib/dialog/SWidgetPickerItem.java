/*
 * Represents one row of the widget picker list: it holds the entry's name and preview resources,
 * binds them into the row view, and reports clicks on the row body to an EventHandler together
 * with the row position. The owning dialog sets the selected flag before the list redraws, and
 * setupView uses that flag to choose the background and to show or hide the marker and the name.
 */
package com.velsadex.slib.dialog;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

class SWidgetPickerItem extends SListViewItem {
    private static final String TAG = "SWidgetPickerItem";
    private static final boolean DEBUG = false;

    /**
     * The only view type; the constructor assigns it and getLayoutResMap maps it to the row
     * layout, so both must use the same key.
     */
    private static final int ITEM_TYPE_UNIT = 1;

    private final int mId;
    private final int mNameRes;
    private final int mImgRes;
    private boolean mSelected;
    private EventHandler mEventHandler;

    /**
     * Receives the clicked item and its position in the list.
     */
    public interface EventHandler {
        void onClick(SWidgetPickerItem item, int position);
    }

    public SWidgetPickerItem(final int id, final int nameRes, final int imgRes) {
        ViewType = ITEM_TYPE_UNIT;
        mId = id;
        mNameRes = nameRes;
        mImgRes = imgRes;
    }

    public static SparseIntArray getLayoutResMap() {
        final SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_UNIT, R.layout.slib_item_widget_picker);
        return map;
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Each call sets the text, visibility, background, click listener and image, so the row
     * matches the current flags; any view missing from the layout is skipped.
     */
    @Override
    public void setupView(View item) {
        if (item == null) {
            return;
        }
        View ivSel = item.findViewById(R.id.item_iv_sel);
        //noinspection ConstantConditions
        TextView tvName = item.findViewById(R.id.item_tv_name);
        if (tvName != null) {
            tvName.setText(mNameRes);
        }

        int bgRes;
        if (mSelected) {
            if (ivSel != null) {
                ivSel.setVisibility(View.VISIBLE);
            }
            if (tvName != null) {
                tvName.setVisibility(View.VISIBLE);
            }
            bgRes = R.drawable.xml_wpd_item_sel;
        } else {
            if (ivSel != null) {
                // INVISIBLE rather than GONE keeps the row the same size whether it is selected or
                // not.
                ivSel.setVisibility(View.INVISIBLE);
            }
            if (tvName != null) {
                tvName.setVisibility(View.INVISIBLE);
            }
            bgRes = R.drawable.xml_wpd_item_bg;
        }

        View layBody = item.findViewById(R.id.item_lay_body);
        if (layBody != null) {
            // position is read when the row is clicked, not when it is bound; with no handler set
            // the click is ignored.
            layBody.setOnClickListener(v -> {
                //noinspection ConstantConditions
                if  (mEventHandler != null) {
                    //noinspection ConstantConditions
                    mEventHandler.onClick(this, position);
                }
            });

            layBody.setBackgroundResource(bgRes);
        }

        ImageView ivPreview = item.findViewById(R.id.item_iv_preview);
        if (ivPreview != null) {
            ivPreview.setImageResource(mImgRes);
        }
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
