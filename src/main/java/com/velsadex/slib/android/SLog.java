/*
 * A thin wrapper over Log.d, so the slib.android classes write debug output through one place.
 */
package com.velsadex.slib.android;

import android.util.Log;

/**
 * Debug log of the slib.android classes; callers gate on their own DEBUG flag.
 */
public final class SLog {
    private SLog() {}

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
