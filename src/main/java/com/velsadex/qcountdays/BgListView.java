/*
 * Horizontal list of background choices built from three item kinds. A margin spacer can never be
 * selected, default tiles show built-in images by imageId, and a PIC tile shows a gallery image by
 * URI. init registers a layout for each kind and a separate binder for the PIC tile; the static
 * newItem overloads build each kind. BgSelActivity arranges them as the spacer, then the
 * built-ins, then one gallery tile at the end.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.list.SListView;

public class BgListView extends SListView {

    private static final String TAG = "BgListView";
    private static final boolean DEBUG = false;

    private static void log(String log) {
    }

    static private final int ITEM_TYPE_MARGIN = 1;
    static private final int ITEM_TYPE_PIC = 2;

    static public class ItemData {
        final int imageId;
        final String imageUri;
        public ItemData(int imageId, String imageUri) {
            this.imageId = imageId;
            this.imageUri = imageUri;
        }
        /**
         * An imageId of -1 marks a tile that is drawn from its URI alone.
         */
        public ItemData(String imageUri) {
            this.imageId = -1;
            this.imageUri = imageUri;
        }
    }

    public BgListView(Context context) {
        this(context, null);
    }

    public BgListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BgListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        log("init");
        addItemType(ITEM_TYPE_MARGIN, R.layout.item_bg_margin, null);
        setDefaultItemType(R.layout.item_bg_unit);
        // The PIC type reuses the default tile layout but binds through picItemViewOnUpdate.
        addItemType(ITEM_TYPE_PIC, R.layout.item_bg_unit, this::picItemViewOnUpdate);
    }

    /**
     * Binds default tiles: the image is loaded only on a full bind (command none), while the
     * selection frame and check icon follow the item's state on every command.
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
            ImageView ivBg = itemView.findViewById(R.id.item_iv_bg);
            if (ivBg != null && itemData != null) {
                Record.showBgSmallImage(ivBg, itemData.imageId, itemData.imageUri);
            }
        }

        ImageView ivSel = itemView.findViewById(R.id.item_iv_sel);
        ImageView ivIcon = itemView.findViewById(R.id.item_iv_icon);

        if (ivIcon == null || ivSel == null) return;
        if (selected) {
            ivIcon.setBackgroundResource(R.drawable.xml_sel_pic);
            ivSel.setVisibility(VISIBLE);
        } else {
            ivIcon.setBackgroundResource(0);
            ivSel.setVisibility(GONE);
        }
    }

    /**
     * Treats a null or empty URI as no image: the tile shows the gallery placeholder and never
     * shows selection, even when the item is selected. The gallery icon is set on every pass.
     */
    protected void picItemViewOnUpdate(View itemView, Item item, String command) {
        if (itemView == null) return;

        ItemData itemData = null;
        boolean selected = false;
        if (item != null) {
            itemData = item.getData(ItemData.class);
            selected = item.isSelected();
        }
        boolean isNull = false;
        if (itemData == null || itemData.imageUri == null || itemData.imageUri.isEmpty()) isNull = true;

        if (cmdNone(command)) {
            ImageView ivBg = itemView.findViewById(R.id.item_iv_bg);
            if (ivBg != null) {
                if (isNull) {
                    ivBg.setImageResource(R.drawable.xml_gallery_bg);
                } else {
                    Record.showBgSmallImage(ivBg, itemData.imageId, itemData.imageUri);
                }
            }
        }

        ImageView ivSel = itemView.findViewById(R.id.item_iv_sel);
        ImageView ivIcon = itemView.findViewById(R.id.item_iv_icon);

        if (ivIcon == null || ivSel == null) return;
        ivIcon.setImageResource(R.drawable.img_gallery);
        // With the item selected but its URI "", isNull makes this false, so the frame is cleared
        // and the check hidden.
        if (selected && !isNull) {
            ivIcon.setBackgroundResource(R.drawable.xml_sel_pic);
            ivSel.setVisibility(VISIBLE);
        } else {
            ivIcon.setBackgroundResource(0);
            ivSel.setVisibility(GONE);
        }
    }

    /**
     * Margin items refuse selection; null items and every other type are allowed.
     */
    @Override
    protected boolean selectable(int n, Item item) {
        if (item == null) return true;
        if (item.typeIs(ITEM_TYPE_MARGIN)) {
            log("ITEM_TYPE_MARGIN");
            return false;
        }
        return true;
    }

    int size() {
        return getItemListSize();
    }

    static Item newItem() {
        return new Item(ITEM_TYPE_MARGIN, null);
    }

    static Item newItem(String uri) {
        BgListView.ItemData data = new BgListView.ItemData(uri);
        return new Item(ITEM_TYPE_PIC, data);
    }

    /**
     * Built-in tiles get an empty URI and the default type, so they bind through itemViewOnUpdate.
     */
    static Item newItem(int imageId) {
        BgListView.ItemData data = new BgListView.ItemData(imageId, "");
        return new Item(data);
    }

    static ItemData getData(Item item) {
        if (item == null) return null;
        return item.getData(ItemData.class);
    }

    /**
     * Returning false lays the list out horizontally.
     */
    @Override
    protected boolean isVertical() {
        return false;
    }

}
