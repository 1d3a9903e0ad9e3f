/*
 * Base Application that installs MultiDex when the base context is attached, and then, in
 * onCreate, passes the application to SConfigsBase.load.
 */
package com.velsadex.slib.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.velsadex.slib.info.SConfigsBase;

public class SApplicationBase extends Application {
    private static final boolean DEBUG = false;
    private static final String TAG = "SApplication";

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install needs the attached base context, so it must come after
        // super.attachBaseContext.
        super.attachBaseContext(base);

        // multi dex
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Configs
        SConfigsBase.load(this);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
