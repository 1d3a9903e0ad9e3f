package com.velsadex.qcountdays;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SWidgetPickerDlgBase;

/**
 * Lists the three widget types a user can add.
 */
public class WidgetPickerDlg extends SWidgetPickerDlgBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "WidgetPickerDlg";

    @Override
    protected void loadWidgetInfoList() {
        appendWidgetInfo(1, R.string.widget_name_item_bar, R.drawable.img_wgt_demo_item_bar, null);
        appendWidgetInfo(2, R.string.widget_name_item_blk, R.drawable.img_wgt_demo_item_blk, null);
        // Only the picture widget gets a preview image, and only the first URI is used; an empty
        // or null array gives none.
        String[] imageUris = getImageUris();
        appendWidgetInfo(3, R.string.widget_name_item_pic, R.drawable.img_wgt_demo_item_pic,
                imageUris != null && imageUris.length > 0 ? imageUris[0] : null);
    }

    public static void showDialog(SActivityBase base, int widgetId, String jsonData) {
        // The single JSON string is passed as a one-element array.
        SWidgetPickerDlgBase.showDialog(WidgetPickerDlg.class, base, widgetId, new String[] {jsonData});
    }

    private static void log(String content) {
    }
}
