/*
 * Standard widget provider that reports id 0 to its SWidgetProvider base and keeps a disabled
 * logging helper.
 */
package com.velsadex.slib.android;

public class SStdWidgetProvider extends SWidgetProvider {
    private static final boolean DEBUG = false;
    private static final String TAG = "SStdWidgetProvider";

    private static void log(String msg) {
        if (DEBUG) {
            SLog.d(TAG, msg);
        }
    }

    @Override
    public int id() {
        return 0;
    }
}
