/*
 * Handler bound to the main looper, so its messages and posted runnables run on the main thread.
 */
package com.velsadex.slib.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SHandler extends Handler {
    static final boolean DEBUG = false;

    private static final String TAG = "SHandler";

    public SHandler() {
        super(Looper.getMainLooper());
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
