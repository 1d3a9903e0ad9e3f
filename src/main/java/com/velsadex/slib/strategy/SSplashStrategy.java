/*
 * Gates splash display on elapsed time: pass() compares the current epoch from STimestamp with the
 * stored last-splash time from SConfigsBase, using the static sMinInterval, which starts at 1800
 * and can be replaced through setup().
 */
package com.velsadex.slib.strategy;

import android.util.Log;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

public class SSplashStrategy {
    private static final String TAG = "SSplashStrategy";
    static final boolean DEBUG = false;

    private static final int DEFAULT_MIN_INTERVAL = 1800;

    private static int sMinInterval = DEFAULT_MIN_INTERVAL;

    private static void log(String str) {
        if (DEBUG) {
            Log.i(TAG, "[SYS] " + str);
        }
    }

    public static boolean pass() {
        long curTime = STimestamp.getCurEpoch();
        long last = SConfigsBase.getLastShowSplashTime();
        Log.i(TAG, "[SYS] SPLASH last: " + last);
        // Denied only inside the closed window [last, last + sMinInterval]: with last 1000 and
        // interval 1800, times 1000 through 2800 are denied, 2801 passes, and a current time below
        // last (clock moved back) also passes.
        if (curTime <= (last + sMinInterval) && curTime >= last) {
            Log.i(TAG, "[SYS] SPLASH DENIED");
            return false;
        }

        Log.i(TAG, "[SYS] SPLASH interval PASS curTime" + curTime + " last" + last + " interval" + sMinInterval);
        return true;
    }

    public static void setup(int minInterval) {
        sMinInterval = minInterval;
    }
}
