/*
 * Sends the app's own requests under core/ through one SApi. Every request fills a params object
 * and sends it with ipost, which adds the signed-in identity. Only the check-in reply is kept: its
 * values are copied into SConfigsBase. Channel and build number are read once in enable, so every
 * request reports the same values.
 */
package com.velsadex.slib.core;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.platform.SApi;

/**
 * Client for the app's own server calls: the stat check-in that brings the server settings, remote
 * logs and the rewarded-ad report. Shared as one lazily created instance; every request returns
 * silently until enable() has run.
 */
public class SCoreApi {
    private static final String TAG = "SCoreApi";
    private static final boolean DEBUG = false;
    /**
     * Created on the first getInstance call. Nothing here clears mApi, so once enabled the client
     * stays enabled for the life of the process.
     */
    private static SCoreApi sInstance = null;

    private SCoreApi() {}

    public static SCoreApi getInstance() {
        if (sInstance == null) {
            sInstance = new SCoreApi();
        }
        return sInstance;
    }

    private SApi mApi;
    private String mChn;
    private int mBn;

    public interface ReportCallback {
        void onDone(int result, String msg);
    }

    /**
     * Only the first call with a non-empty domain and an activity takes effect. It also hands the
     * application context to SWechat, which reads its app id from the manifest.
     */
    public void enable(String domain, SActivityBase activity) {
        if (domain == null || domain.isEmpty() || activity == null) return;

        // A second enable, even with another domain, keeps the first SApi.
        if (mApi == null) {
            mApi = new SApi(activity, domain);
            mChn = SAppInfo.getChannel(activity);
            mBn = SAppInfo.getBuildNumber(activity);
            SWechat.getInstance().enable(activity);
        }
    }

    /**
     * 状态登记请求
     */
    public static class StatParams extends SApi.IPostParams {
        /**
         * Gson writes these fields as the keys chn, lang and ver, next to the id and token
         * inherited from IPostParams.
         */
        String chn;
        String lang;
        int ver;

        private StatParams() {
        }
    }

    /**
     * Field names mirror the JSON keys of the check-in reply; times are epoch seconds and the ad
     * intervals are seconds.
     */
    public static class StatResp {
        String flags;
        long privacy_ts;
        int store_ver;
        long store_ts;
        int act_ad_itv;
        int open_ad_itv;
        int pop_ad_itv;

        private StatResp() {
        }
    }

    /**
     * The server settings are stored only from a reply that decodes; onDone runs on the main
     * thread after success and after failure alike.
     */
    public void statCheckIn(Runnable onDone) {
        if (mApi == null) return;

        StatParams params = new StatParams();
        params.chn = mChn;
        params.lang = SAppInfo.getLang();
        params.ver = mBn;
        mApi.ipost("core/ckn", params, json -> {
            log("json: " + json);
            StatResp resp = null;
            try {
                // SApi passes the text null when the body is missing, Gson returns null for it,
                // and nothing is stored, yet onDone still runs. A reply that lacks a numeric key
                // decodes it as 0, and that 0 replaces the stored value.
                resp = new Gson().fromJson(json, StatResp.class);
            } catch (Exception e) {
                log("Exception: " + e);
            }
            if (resp != null) {
                // A missing flags key is stored as the empty string, never as null.
                SConfigsBase.setServerFlags(resp.flags != null ? resp.flags : "");
                SConfigsBase.setServerPrivacyTimestamp(resp.privacy_ts);
                SConfigsBase.setStoreVerNo(resp.store_ver);
                SConfigsBase.setStoreVerTime(resp.store_ts);
                SConfigsBase.setActAdInterval(resp.act_ad_itv);
                SConfigsBase.setOpenAdInterval(resp.open_ad_itv);
                SConfigsBase.setPopAdInterval(resp.pop_ad_itv);
            }
            if (onDone != null) {
                onDone.run();
            }
        }, (code, msg) -> {
            // On failure the stored settings are left exactly as they were.
            log("statCheckIn err " + code + " " + msg);
            if (onDone != null) {
                onDone.run();
            }
        });
    }

    /**
     * 远程日志请求
     */
    public static class LogParams extends SApi.IPostParams {
        String msg;
        int level;

        private LogParams() {
        }
    }

    /**
     * Fire and forget: the reply is not read.
     */
    public void wlog(String msg, int level) {
        if (mApi == null) return;

        LogParams params = new LogParams();
        params.msg = msg;
        params.level = level;
        // With both callbacks null, failures are dropped as well.
        mApi.ipost("core/wlg", params, null, null);
    }

    public void shopLog(String msg) {
        if (mApi == null) return;

        // level keeps its int default, so shop logs always carry level 0.
        LogParams params = new LogParams();
        params.msg = msg;
        mApi.ipost("core/slg", params, null, null);
    }

    /**
     * 激励广告观看上报
     */
    public static class RewardParams extends SApi.IPostParams {
        String chn;

        private RewardParams() {
        }
    }

    /**
     * cb gets 0 after the server accepts the report, the error code when it does not, and -1 at
     * once when the client is not enabled, so the caller always goes on.
     */
    public void reportWatchedRewardedAd(SActivityBase activity, ReportCallback cb) {
        if (mApi == null) {
            if (cb != null) {
                cb.onDone(-1, "not enabled");
            }
            return;
        }

        RewardParams params = new RewardParams();
        params.chn = mChn;
        // The reply body is not read; any code-0 answer counts as accepted.
        mApi.ipost("core/rwd", params, json -> {
            if (cb != null) {
                cb.onDone(0, "");
            }
        }, (code, msg) -> {
            if (cb != null) {
                cb.onDone(code, msg);
            }
        });
    }

    /**
     * Debug hook run on every resume: only a DEBUG build sends the test request and logs its
     * reply.
     */
    public void doTest() {
        // DEBUG is the constant false, so this returns at once here.
        if (!DEBUG || mApi == null) return;

        mApi.ipost("core/tst", new SApi.IPostParams(),
                json -> log("doTest: " + json),
                (code, msg) -> log("doTest err " + code + " " + msg));
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
