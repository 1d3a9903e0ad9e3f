/*
 * Launch activity whose only app-specific part is giving the SLaunchActivityBase base class
 * MainActivity as the main activity class.
 */
package com.velsadex.qcountdays;

import android.util.Log;

import com.velsadex.slib.activity.SLaunchActivityBase;

public class LaunchActivity extends SLaunchActivityBase {
    private static final String TAG = "LaunchActivity";
    private static final boolean DEBUG = false;

    @Override
    public Class<?> mainActivityClass() {
        return MainActivity.class;
    }

    private static void log(String info) {
        if (DEBUG) Log.d(TAG, info);
    }
}
