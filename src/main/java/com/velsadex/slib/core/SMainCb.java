/*
 * Base set of app hooks for activity lifecycle, sign-in and consent. Every method is an empty
 * default, returning a null sign-in callback and reporting consent as not obtained, for subclasses
 * to override.
 */
package com.velsadex.slib.core;

import android.util.Log;

import com.velsadex.slib.account.SSignIn;
import com.velsadex.slib.activity.SActivityBase;

public abstract class SMainCb {
    private static final String TAG = "SMainCb";
    static final boolean DEBUG = false;

    public SSignIn.SignInCb getGoogleSignInCb() {
        return null;
    }

    public boolean isConsentFormObtained(SActivityBase activity) {
        return false;
    }

    public void onCreate(SActivityBase activity) {
    }

    public void onDestroy(SActivityBase activity) {
    }

    public void showConsentForm(SActivityBase activity) {
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
