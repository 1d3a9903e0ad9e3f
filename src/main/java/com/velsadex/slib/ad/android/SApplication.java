/*
 * Application subclass that runs the base setup and then stores itself in a static field, so
 * getInstance can return the running application object.
 */
package com.velsadex.slib.ad.android;

import android.util.Log;

import com.velsadex.slib.android.SApplicationBase;

public class SApplication extends SApplicationBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SAdApplication";

    private static SApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static SApplication getInstance() {
        return instance;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
