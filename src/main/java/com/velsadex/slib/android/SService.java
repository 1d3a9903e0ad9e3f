/*
 * Holds only a private logging helper, switched off by the DEBUG flag.
 */
package com.velsadex.slib.android;

public class SService {
    private static final boolean DEBUG = false;
    private static final String TAG = "SService";

    private static void log(String msg) {
        if (DEBUG) {
            SLog.d(TAG, msg);
        }
    }
}
