/*
 * Holds the slib.core DEBUG switch, which is off, and an info-level log helper.
 */
package com.velsadex.slib.core;

import android.util.Log;

/**
 * Debug switch and log of the slib.core classes.
 */
public final class Env {
    public static final boolean DEBUG = false;

    private Env() {}

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
