/*
 * Keeps one process-wide interval, set by setup, and advances a counter that the caller holds and
 * passes back in on each call.
 */
package com.velsadex.slib.ad.strategy;

import android.util.Log;

public class SInterstitialAdStrategy {
    private static final boolean DEBUG = false;
    private static final String TAG = "SInterstitialAdStrategy";

    private static final int DEFAULT_INTERVAL = 5;

    private static int sInterval = DEFAULT_INTERVAL;

    public static void setup(int interval) {
        sInterval = interval;
    }

    /**
     * The caller must store the result. With interval 5, inputs 0 to 4 return 1 to 5 and input 5
     * returns 0.
     */
    public static int tick(int counter) {
        counter++;
        if (counter > sInterval) {
            counter = 0;
        }

        return counter;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
