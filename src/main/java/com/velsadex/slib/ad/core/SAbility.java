/*
 * Lazily creates one shared instance that reports a Play services availability flag and offers
 * activity lifecycle hooks. The flag starts false and the hooks have empty bodies.
 */
package com.velsadex.slib.ad.core;

import android.app.Activity;
import android.util.Log;

public class SAbility {
    private static final String TAG = "SAbility";
    static final boolean DEBUG = false;

    private static SAbility sInstance = null;

    private boolean mGooglePlayServiceAvailable = false;

    private SAbility() {
    }

    public static SAbility getInstance() {
        if (sInstance == null) {
            sInstance = new SAbility();
        }
        return sInstance;
    }

    public boolean isGmsAvailable() {
        return mGooglePlayServiceAvailable;
    }

    /**
     * Logs only when DEBUG is true; with DEBUG false every call is silent.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public void onCreate(Activity activity) {}

    public void onResume(Activity activity) {}
}
