/*
 * Plain holder for one tab page's settings: its name, background and highlight icons, tab name,
 * resources and urls for the top buttons, and title resources. Both title drawable ids default to
 * 0, and the title text field is package-private.
 */
package com.velsadex.slib.activity.tab;

import android.util.Log;

public class STabPageInfo {
    private static final String TAG = "STabPageInfo";
    private static final boolean DEBUG = false;

    public String name;
    public int pageBgIconResId;
    public int pageHiIconResId;
    public int tabNameResId;
    public int pageTopBtnResId;
    public int pageTopBtnLeftResId;
    public String pageTopBtnUrl;
    public String pageTopBtnLeftUrl;
    public int titleResId;
    public int titleColorResId;
    public int titleDrawableLeftResId = 0;
    public int titleDrawableRightResId = 0;
    String title;

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s == null ? "null" : s);
        }
    }
}
