/*
 * Base for list rows: a subclass fills its row view in setupView and may override update to apply
 * a String payload. ViewType selects the row layout, and the adapter writes position before each
 * bind.
 */
package com.velsadex.slib.widget.listview;

import android.util.Log;
import android.view.View;

public abstract class SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "SListViewItem";

    public static final int ITEM_TYPE_BLANK = -1;
    public static final int ITEM_TYPE_DEFAULT = 0;

    public static final int ITEM_TYPE_LOAD_MORE = -2;
    public static final int ITEM_TYPE_EMPTY_ITEM = -100;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public int ViewType = ITEM_TYPE_DEFAULT;
    public int position;

    protected abstract void setupView(View v);

    public void update(View view, String diffBody) {

    }
}
