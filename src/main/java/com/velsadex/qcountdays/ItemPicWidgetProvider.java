/*
 * Registers the picture-item widget type with the SWidgetProvider base under the fixed ID 3, which
 * ItemPicWidgetCallback also uses for its refresh intent.
 */
package com.velsadex.qcountdays;

import android.util.Log;

import com.velsadex.slib.android.SWidgetProvider;

public class ItemPicWidgetProvider extends SWidgetProvider {
    private final static String TAG = "ItemPicWidgetProvider";
    private final static boolean DEBUG = false;

    public static final int ID = 3;

    @Override
    public int id() {
        return ID;
    }

    private static void log(String info) {
        if (DEBUG) Log.d(TAG, info);
    }
}
