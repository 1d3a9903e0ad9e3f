/*
 * Wraps AlarmManager for a broadcast alarm whose action defaults to ACTION_MINUTE_TICK. start
 * first cancels any pending alarm, then obtains the AlarmManager and an immutable broadcast
 * PendingIntent once each. It then schedules a wake-up at the next whole minute, or at the time
 * TickCallback returns. stop cancels the alarm and does nothing before the first start.
 */
package com.velsadex.slib.android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.AlarmManagerCompat;

/**
 * Schedules a single inexact, idle-allowed broadcast alarm; nothing here repeats it, so the receiver
 * must call start again for the next tick.
 */
public class SAlarmService {
    private static final String TAG = "SAlarmService";
    private static final boolean DEBUG = false;

    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";

    private static final int MINUTE_INTERVAL = 60 * 1000;

    /**
     * Created once on the first start and reused afterwards, so later calls ignore the context
     * they pass for it.
     */
    private PendingIntent mPi;
    private AlarmManager mAlarmManager;
    private final String mActionName;
    private TickCallback mTickCallback;

    public interface TickCallback {
        /**
         * Must return an absolute wall-clock time in milliseconds, because the alarm uses
         * RTC_WAKEUP.
         */
        long next();
    }

    private static void log(String msg) {
        if (SAlarmService.DEBUG) {
            Log.d(SAlarmService.TAG, msg);
        }
    }

    public SAlarmService() {
        this(null);
    }

    @SuppressWarnings({"unused", "consistency"})
    public SAlarmService(String action) {
        // A null or empty action falls back to ACTION_MINUTE_TICK.
        if (action == null || action.isEmpty()) {
            mActionName = ACTION_MINUTE_TICK;
        } else {
            mActionName = action;
        }
    }

    @SuppressWarnings("unused")
    public void setTickCallback(TickCallback cb) {
        mTickCallback = cb;
    }

    @SuppressWarnings("unused")
    @SuppressLint("UnspecifiedImmutableFlag")
    public void start(Context context) {
        // Cancelling first leaves at most one alarm from this instance pending.
        stop();
        log("To start AlarmManager");
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        if (mPi == null) {
            Intent intent = new Intent(mActionName);
            mPi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        if (mPi == null) {
            log("Fail to get mPi.");
            return;
        }
        // next alarm at the start of the next minute, unless the callback supplies the time
        long next = (System.currentTimeMillis() / MINUTE_INTERVAL + 1) * MINUTE_INTERVAL;
        if (mTickCallback != null) {
            // The callback's value replaces the computed minute entirely and is not checked.
            next = mTickCallback.next();
        }
        AlarmManagerCompat.setAndAllowWhileIdle(mAlarmManager, AlarmManager.RTC_WAKEUP, next, mPi);
    }

    @SuppressWarnings({"unused", "consistency"})
    public void stop() {
        // Before the first start there is no manager, so nothing is cancelled.
        if (mAlarmManager != null) {
            mAlarmManager.cancel(mPi);
        }
    }
}
