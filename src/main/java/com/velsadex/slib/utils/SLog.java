/*
 * A thin wrapper over Log.i, named iv, so the slib.utils classes log through one place.
 */
package com.velsadex.slib.utils;

import android.util.Log;

/**
 * Debug log of the slib.utils classes; callers gate on their own DEBUG flag.
 */
public final class SLog {
    private SLog() {}

    public static void iv(String tag, String msg) {
        Log.i(tag, msg);
    }
}
