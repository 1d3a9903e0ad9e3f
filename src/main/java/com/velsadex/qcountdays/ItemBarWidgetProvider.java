/*
 * Declares the bar widget's kind through id(); its callback passes ID when building the refresh
 * intent.
 */
package com.velsadex.qcountdays;

import com.velsadex.slib.android.SWidgetProvider;

public class ItemBarWidgetProvider extends SWidgetProvider {
    private static final boolean DEBUG = false;
    private static final String TAG = "ItemBarWidgetProvider";

    public static final int ID = 1;

    @Override
    public int id() {
        return ID;
    }

    private static void log(String str) {
    }
}
