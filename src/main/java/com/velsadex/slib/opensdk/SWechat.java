/*
 * Drives one WeChat OAuth sign-in at a time for the whole process. signIn records a random state
 * and the caller's callbacks, then sends the request. The entry activity later passes WeChat's
 * answer to onResp, which checks the answer's type and state before calling done. onResume and
 * onPause start and stop a timer that fails a sign-in WeChat never answers. Every way a sign-in
 * can end goes through clearAuth, so afterwards no callback is held and a new sign-in can start.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velsadex.slib.account.SSignIn;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;

import java.util.UUID;

/**
 * WeChat sign-in through the WeChat OpenSDK. The app id is the manifest meta-data
 * "slightfun.WX_APPID"; without it WeChat sign-in is not offered. The answer of WeChat arrives in
 * the app's wxapi.WXEntryActivity (SWxEntryActivityBase), which hands it to onResp().
 */
public class SWechat {
    private static final String TAG = "SWechat";
    private static final boolean DEBUG = false;

    static final String META_APP_ID = "slightfun.WX_APPID";

    /**
     * How long after the login screen is back a started sign-in may wait for WeChat's answer.
     */
    private static final int AUTH_TIMEOUT = 10 * 1000;

    private static SWechat sInstance = null;

    private IWXAPI mApi;
    private String mAppId;
    /**
     * mAuthStarted, mState, mDone and mFail describe the one pending sign-in. They are set
     * together in signIn and cleared together in clearAuth.
     */
    private boolean mAuthStarted;
    private String mState;
    private SSignIn.DoneCallback mDone;
    private SSignIn.FailCallback mFail;
    /**
     * Created on the first onResume that finds a sign-in pending, so it can be null and every use
     * checks it.
     */
    private SHandler mHandler;

    private final Runnable mAuthTimeout = () -> {
        log("auth timeout");
        authFailed(SSignIn.ERR_WX_SIGNIN_FAILED, "no answer from WeChat");
    };

    private SWechat() {
    }

    public static SWechat getInstance() {
        if (sInstance == null) {
            sInstance = new SWechat();
        }
        return sInstance;
    }

    /**
     * Only the first call that finds an app id takes effect: it creates the WeChat API object and
     * registers the app with WeChat.
     */
    public void enable(Context context) {
        // Returns silently when already enabled or when no context is given.
        if (mApi != null || context == null) return;

        String appId = SAppInfo.getMetaData(context, META_APP_ID);
        if (appId.isEmpty()) return;

        mAppId = appId;
        // The application context keeps the API object from holding the activity passed in. The
        // true argument asks the SDK to check app signatures.
        mApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), mAppId, true);
        boolean registered = mApi.registerApp(mAppId);
        log("registerApp " + registered);
    }

    /**
     * True when this build has a WeChat app id, so third-party sign-in is offered.
     */
    public boolean available() {
        return mApi != null;
    }

    public boolean comingSoon() {
        return mApi == null;
    }

    public boolean authStarted() {
        return mAuthStarted;
    }

    public void signIn(SSignIn.DoneCallback done, SSignIn.FailCallback fail) {
        if (mApi == null) {
            if (fail != null) {
                fail.onFail(SSignIn.ERR_WX_SIGNIN_FAILED, "WeChat sign-in not available");
            }
            return;
        }

        if (!mApi.isWXAppInstalled()) {
            log("WeChat not installed");
            if (fail != null) {
                fail.onFail(SSignIn.ERR_WX_NOT_INSTALLED, "WeChat not installed");
            }
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // A new random state for each request lets onResp reject an answer that belongs to an
        // older or foreign request.
        req.state = UUID.randomUUID().toString();
        mState = req.state;
        mDone = done;
        mFail = fail;
        // Set before sendReq, so a failed send goes through authFailed and reaches fail.
        mAuthStarted = true;
        if (!mApi.sendReq(req)) {
            authFailed(SSignIn.ERR_WX_SIGNIN_FAILED, "sendReq failed");
        }
    }

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (mApi == null) return false;
        return mApi.handleIntent(intent, handler);
    }

    /**
     * Called by the entry activity with WeChat's answer. A successful sign-in gives an SSignIn of
     * type "wx" whose sitoken is the OAuth code for the server to redeem.
     */
    void onResp(BaseResp resp) {
        log("onResp type " + resp.getType() + " err " + resp.errCode + " " + resp.errStr);
        // Other answer types are ignored, and so is an auth answer arriving after a timeout or
        // logout has cleared mAuthStarted.
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH || !mAuthStarted) return;

        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        // A sign-in the user declined and an answer with a wrong state both fail here. The message
        // is errCode and errStr joined by ":", with a null errStr written as empty; code 3 with no
        // errStr reads "3:".
        if (authResp.errCode != BaseResp.ErrCode.ERR_OK || mState == null || !mState.equals(authResp.state)) {
            authFailed(SSignIn.ERR_WX_SIGNIN_FAILED, authResp.errCode + ":" + (authResp.errStr != null ? authResp.errStr : ""));
            return;
        }

        SSignIn info = new SSignIn();
        info.type = "wx";
        info.siid = (authResp.openId != null) ? authResp.openId : "";
        info.sitoken = authResp.code;
        // The callback is copied out before clearAuth wipes it. done then runs with no sign-in
        // pending, so it may start another one.
        SSignIn.DoneCallback done = mDone;
        clearAuth();
        if (done != null) {
            done.onDone(info);
        }
    }

    private void authFailed(int code, String msg) {
        SSignIn.FailCallback fail = mFail;
        clearAuth();
        if (fail != null) {
            fail.onFail(code, msg);
        }
    }

    private void clearAuth() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mAuthTimeout);
        }
        mAuthStarted = false;
        mState = null;
        mDone = null;
        mFail = null;
    }

    /**
     * Nothing to register: the entry activity hands the answer in directly.
     */
    public void onStart() {
    }

    public void onPause() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mAuthTimeout);
        }
    }

    /**
     * Back on the login screen with a sign-in still pending: WeChat's answer comes before or just
     * after this, so a sign-in with no answer by the timeout has been dropped by WeChat.
     */
    public void onResume() {
        if (!mAuthStarted) return;

        if (mHandler == null) {
            mHandler = new SHandler();
        }
        // Removing the timer first keeps only one timeout queued when onResume runs repeatedly.
        mHandler.removeCallbacks(mAuthTimeout);
        // The 10 s count starts over on every resume while a sign-in is pending.
        mHandler.postDelayed(mAuthTimeout, AUTH_TIMEOUT);
    }

    /**
     * WeChat keeps no session in the app: only a pending sign-in is dropped.
     */
    public void logout() {
        clearAuth();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
