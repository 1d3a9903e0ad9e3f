/*
 * Gives the app a job service that SJobServiceBase can schedule. The schedule call passes the
 * caller's EventHandler and one fixed job ID.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.android.SJobServiceBase;

public class NotifyJobService extends SJobServiceBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "NotifyJobService";

    /**
     * Every call to schedule passes this same job ID.
     */
    private static final int NOTIFY_JOB_ID = 100016;

    public static boolean schedule(Context context, EventHandler eventHandler) {
        return schedule(context, NOTIFY_JOB_ID, NotifyJobService.class, eventHandler);
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
