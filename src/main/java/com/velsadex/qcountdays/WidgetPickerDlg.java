/*
 * Lists the three widget kinds offered for adding, each with a name string and a demo drawable.
 * Only the picture widget gets an image, which is the first URI handed to the dialog.
 */
package com.velsadex.qcountdays;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SWidgetPickerDlgBase;

public class WidgetPickerDlg extends SWidgetPickerDlgBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "WidgetPickerDlg";

    @Override
    protected void loadWidgetInfoList() {
        appendWidgetInfo(ItemBarWidgetProvider.ID, R.string.widget_name_item_bar, R.drawable.img_wgt_demo_item_bar, null);
        appendWidgetInfo(ItemBlkWidgetProvider.ID, R.string.widget_name_item_blk, R.drawable.img_wgt_demo_item_blk, null);
        String[] imageUris = getImageUris();
        // A null or empty URI array gives the picture widget no image, and any URIs after the
        // first are ignored.
        appendWidgetInfo(ItemPicWidgetProvider.ID, R.string.widget_name_item_pic, R.drawable.img_wgt_demo_item_pic,
                imageUris != null && imageUris.length > 0 ? imageUris[0] : null);
    }

    public static void showDialog(SActivityBase base, int itemId, String imageUri) {
        // The single image URI is passed as a one-element array.
        SWidgetPickerDlgBase.showDialog(WidgetPickerDlg.class, base, itemId, new String[] {imageUri});
    }

    private static void log(String content) {
    }
}
