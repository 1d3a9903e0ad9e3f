/*
 * Vibrates the device through the system Vibrator service. It uses VibrationEffect when
 * SBuild.isOreo() holds and the older duration or pattern overloads otherwise.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

@SuppressWarnings("SpellCheckingInspection")
public class SVibrate {
    private static final boolean DEBUG = false;
    private static final String TAG = "SVibrate";

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Preset durations in milliseconds for vibrate(Context, long).
     */
    public static final long SHORT_VIB = 50;
    public static final long NORMAL_VIB = 100;
    public static final long LONG_VIB = 200;

    public static void vibrate(Context context, long duration) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (SBuild.isOreo()) {
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(duration);
        }
    }

    /**
     * pattern alternates off and on durations in milliseconds, starting with a delay; repeat is
     * the index to loop from, or -1 to play once.
     */
    public static void vibrate(Context context, long[] pattern, int repeat) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (SBuild.isOreo()) {
            v.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        } else {
            v.vibrate(pattern, repeat);
        }
    }
}
