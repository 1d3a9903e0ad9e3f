package com.velsadex.slib.strategy;

import android.util.Log;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

public class SAdStrategy {
    private static final String TAG = "SAdStrategy";
    static final boolean DEBUG = false;

    private static final int DEFAULT_MIN_INTERVAL = 900;

    private static int sMinInterval = DEFAULT_MIN_INTERVAL;

    private static void log(String str) {
        if (DEBUG) {
            Log.i(TAG, "[SYS] " + str);
        }
    }

    /**
     * Passes only when the last ad was shown sMinInterval seconds ago or more; a shorter interval,
     * or a clock that has gone backwards, is denied.
     */
    public static boolean pass() {
        long curTime = STimestamp.getCurEpoch();
        long last = SConfigsBase.getLastShowAdTime();
        long interval = curTime - last;
        if (interval < sMinInterval) {
            //error may occur if the time has been changed obviously
            if (curTime < last) {
                log("interval DENIED curTime" + curTime + " last" + last + " interval" + interval);
                return false;
            }

            log("interval DENIED curTime" + curTime + " last" + last + " interval" + interval);
            return false;
        }
        log("PASS");
        return true;
    }

    /**
     * Replaces the 900 default for all later calls; the value is compared against epoch
     * differences from STimestamp.
     */
    public static void setup(int minInterval) {
        sMinInterval = minInterval;
    }
}
