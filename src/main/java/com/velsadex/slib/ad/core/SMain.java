/*
 * Singleton that connects the library's main callback base to consent and Google sign-in. onCreate
 * starts the consent check in the shared SUmp instance, and the later consent status and form
 * requests go to that same instance. The sign-in callback is SGoogleSignIn's one static object.
 */
package com.velsadex.slib.ad.core;

import android.util.Log;

import com.velsadex.slib.account.SSignIn;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.opensdk.SGoogleSignIn;
import com.velsadex.slib.core.SMainCb;

public class SMain extends SMainCb {
    private static final String TAG = "SMain";
    static final boolean DEBUG = false;

    private static SMain sInstance = null;

    private SMain() {
    }

    public static SMain getInstance() {
        if (sInstance == null) {
            sInstance = new SMain();
        }
        return sInstance;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
    @Override
    public SSignIn.SignInCb getGoogleSignInCb() {
        // Every call returns the same static callback object, so all sign-ins share
        // SGoogleSignIn's single CredentialManager.
        return SGoogleSignIn.signInCb;
    }

    @Override
    public boolean isConsentFormObtained(SActivityBase a) {
        // Stays false until SUmp.check has fetched the consent info, and afterwards is true only
        // while the status is OBTAINED.
        return SUmp.getInstance().isConsentFormObtained(a);
    }

    @Override
    public void onCreate(SActivityBase a) {
        log("onCreate");
        SUmp.getInstance().check(a);
    }

    @Override
    public void onDestroy(SActivityBase a) {
        log("onDestroy");
    }

    @Override
    public void showConsentForm(SActivityBase a) {
        // Throws unless onCreate has already run check, because SUmp.showForm reads the
        // consent info that check sets.
        SUmp.getInstance().showForm(a);
    }
}
