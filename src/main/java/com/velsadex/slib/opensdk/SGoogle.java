/*
 * Keeps one SSignIn.SignInCb in a static field shared by the whole process. setSignInCb has to run
 * before the login screen asks isSignInEnabled, and a later call replaces the earlier callback.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.account.SSignIn;
import com.velsadex.slib.activity.SActivityBase;

/**
 * Google sign-in as the login screen sees it: holds the SSignIn.SignInCb that the app hands in
 * (null when the app offers no Google sign-in) and forwards to it; every call is a no-op while it
 * is null.
 */
public final class SGoogle {
    private static final String TAG = "SGoogle";
    private static final boolean DEBUG = false;

    private static SSignIn.SignInCb sSignInCb = null;

    private SGoogle() {
    }

    public static void setSignInCb(SSignIn.SignInCb cb) {
        // Passing null switches Google sign-in off again.
        sSignInCb = cb;
    }

    public static boolean isSignInEnabled() {
        return sSignInCb != null;
    }

    public static void onStart(Context context) {
        if (sSignInCb != null) {
            sSignInCb.onStart(context);
        }
    }

    public static void signIn(SActivityBase activity, SSignIn.DoneCallback done, SSignIn.FailCallback fail) {
        // done and fail are passed on unchanged. When no callback is set, neither of them is ever
        // called.
        log("signIn " + (sSignInCb != null));
        if (sSignInCb != null) {
            sSignInCb.signIn(activity, done, fail);
        }
    }

    public static void logout(SActivityBase activity) {
        if (sSignInCb != null) {
            sSignInCb.logout(activity);
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
