/*
 * Holds only a logging helper, gated by DEBUG, that writes under its own tag.
 */
package com.velsadex.slib.ad.activity.ad;

import android.util.Log;

public class SRewardVideoAd {
    private static final boolean DEBUG = false;
    private static final String TAG = "SRewardVideoAd";
    private static void log(String log) {if (DEBUG) Log.i(TAG, log);}
}
