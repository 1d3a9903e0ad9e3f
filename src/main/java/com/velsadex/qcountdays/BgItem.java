/*
 * A selectable background thumbnail row for an SListViewItem list; the no-argument constructor
 * makes a margin row, and the others make a normal row holding either a built-in image id or an
 * image URI. getLayoutResMap tells the list which layout goes with each ViewType. setupView then
 * fills an inflated view from mImageId, mImageUri and mSelected, and forwards taps on the item
 * layout to the EventHandler. setSelected and setImageUri only store values, so a change shows
 * only the next time setupView runs.
 */
package com.velsadex.qcountdays;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.widget.listview.SListViewItem;

class BgItem extends SListViewItem {
    private static final String TAG = "BgItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_NORMAL = 1;
    private static final int ITEM_TYPE_MARGIN = 2;
    /**
     * Fixed from Record.bgListSize() when the class loads; an item built with this id shows the
     * "more" tile instead of a thumbnail and icon.
     */
    static final int ID_MORE_BG = Record.bgListSize();

    private final int mImageId;
    private String mImageUri;
    private boolean mSelected;

    private EventHandler mEventHandler;

    interface EventHandler {
        void onClick(BgItem item, View view);
    }

    /**
     * Margin row: an mImageId of -1 and an empty URI mean it carries no image.
     */
    BgItem() {
        ViewType = ITEM_TYPE_MARGIN;
        mImageId = -1;
        mImageUri = "";
    }

    BgItem(int imageId) {
        ViewType = ITEM_TYPE_NORMAL;
        mImageId = imageId;
        mImageUri = "";
    }

    /**
     * A URI item keeps mImageId at -1, and setupView uses that negative id to show the gallery
     * icon.
     */
    BgItem(String imageUri) {
        ViewType = ITEM_TYPE_NORMAL;
        mImageId = -1;
        mImageUri = imageUri;
    }

    /**
     * Keys are the ViewType values set by the constructors: ITEM_TYPE_NORMAL maps to the unit
     * layout and ITEM_TYPE_MARGIN to the margin layout.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray layouts = new SparseIntArray();
        layouts.put(ITEM_TYPE_NORMAL, R.layout.item_bg_unit);
        layouts.put(ITEM_TYPE_MARGIN, R.layout.item_bg_margin);
        return layouts;
    }

    @Override
    protected void setupView(View view) {
        if (view != null) {
            View lay = view.findViewById(R.id.item_lay_item);
            // A view without the item layout stops here, so it gets no click handler, image or
            // selection state.
            if (lay == null) {
                return;
            }

            // The listener captures this item and the bound view, so the handler receives both on
            // every tap.
            lay.setOnClickListener(v -> {
                if (mEventHandler != null) {
                    mEventHandler.onClick(BgItem.this, view);
                }
            });

            ImageView ivBg = view.findViewById(R.id.item_iv_bg);
            if (ivBg != null) {
                // The "more" tile clears any image resource left from an earlier binding and shows
                // a drawable background instead.
                if (mImageId == ID_MORE_BG) {
                    ivBg.setImageResource(0);
                    ivBg.setBackgroundResource(R.drawable.xml_more_pic_bg);
                } else {
                    Record.showBgSmallImage(ivBg, mImageId, mImageUri);
                }
            }

            ImageView ivIcon = view.findViewById(R.id.item_iv_icon);
            ImageView ivSel = view.findViewById(R.id.item_iv_sel);

            if (ivIcon != null && ivSel != null) {
                if (mImageId == ID_MORE_BG) {
                    ivIcon.setImageResource(R.drawable.img_more_bg);
                } else if (mImageId < 0) {
                    ivIcon.setImageResource(R.drawable.img_gallery);
                } else {
                    ivIcon.setImageResource(0);
                }
                // Both branches set the icon background and the check visibility, so a view bound
                // before to another item keeps none of its selection marks.
                if (mSelected) {
                    ivIcon.setBackgroundResource(R.drawable.xml_sel_pic);
                    ivSel.setVisibility(View.VISIBLE);
                } else {
                    ivIcon.setBackgroundResource(0);
                    ivSel.setVisibility(View.GONE);
                }
            }
        }
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    int getImageId() {
        return mImageId;
    }

    String getImageUri() {
        return mImageUri;
    }

    void setImageUri(String uri) {
        mImageUri = uri;
    }

    void setSelected(boolean selected) {
        mSelected = selected;
    }

    private static void log(String msg) {
    }
}
