/*
 * A trampoline activity for WeChat callbacks. Each incoming intent goes to the SDK, the SDK's
 * answer is routed to the SWechat singleton, and the activity finishes. onCreate and onNewIntent
 * take the same path, so a reused instance behaves like a fresh one.
 */
package com.velsadex.slib.opensdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Base of the app's wxapi.WXEntryActivity and wxapi.WXPayEntryActivity, the components WeChat
 * calls back. It passes WeChat's intent to the SDK, hands the answer to SWechat and closes at once;
 * it shows nothing (declare it with a translucent theme).
 */
public class SWxEntryActivityBase extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "SWxEntryActivityBase";
    private static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WeChat may start this activity in a fresh process, before any SActivityBase has run.
        SWechat.getInstance().enable(this);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent WeChat delivered.
        setIntent(intent);
        handle(intent);
    }

    /**
     * The SDK calls onReq or onResp from inside handleIntent, so the activity closes right after.
     */
    private void handle(Intent intent) {
        SWechat.getInstance().handleIntent(intent, this);
        // finish runs even when handleIntent returns false, so a stray intent also just closes the
        // screen.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        log("onReq " + req.getType());
    }

    /**
     * Pay answers are only logged: the app has no WeChat payment.
     */
    @Override
    public void onResp(BaseResp resp) {
        log("onResp " + resp.getType() + " " + resp.errCode);
        // Every answer type is forwarded; SWechat itself ignores anything other than an auth
        // answer.
        SWechat.getInstance().onResp(resp);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
