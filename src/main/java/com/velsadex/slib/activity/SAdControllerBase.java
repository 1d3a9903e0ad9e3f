/*
 * Decides when and how an ad is offered on a host SActivityBase. The host forwards onResume, which
 * preloads via loadAd, and onPause and onBackPressed. readyToShow starts a poll that repeats every
 * two seconds until an ad is available while the host is not paused. It then shows the ad
 * directly, through a confirmation dialog, or after an SAdNotifyBar. Subclasses supply showAd,
 * isAdAvailable and loadAd.
 */
package com.velsadex.slib.activity;

import android.util.Log;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SAdNotifyBar;

public abstract class SAdControllerBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SAdControllerBase";

    public static String sChannel = "";

    private static final int CHECK_TICK_TIME = 2000;

    private SActivityBase mHost;
    private int mAdNotifyBarResId;

    private boolean mPaused;
    private boolean mAdShownAlready;

    private static void log(String msg) {
        if(DEBUG) Log.i(TAG, "--->" + msg);
    }

    public void setup(SActivityBase host, int adNotifyBarResId) {
        mHost = host;
        mAdNotifyBarResId = adNotifyBarResId;

        mPaused = false;
        mAdShownAlready = false;
    }

    public abstract void init();

    public void onResume() {
        mPaused = false;

        if (mHost != null) loadAd(mHost);
    }

    public void onPause() {
        mPaused = true;

        if (mHost != null && mAdNotifyBarResId != 0) {
            SAdNotifyBar notifyBar = mHost.findViewById(mAdNotifyBarResId);
            if (notifyBar != null) notifyBar.release();
        }
    }

    public void release() {
    }

    /**
     * Returns true only when the press was used to dismiss a visible notify bar.
     */
    public boolean onBackPressed() {
        if (mHost != null && mAdNotifyBarResId != 0) {
            SAdNotifyBar notifyBar = mHost.findViewById(mAdNotifyBarResId);
            if (notifyBar != null && notifyBar.isShowing()) {
                notifyBar.dismiss();
                return true;
            }
        }
        return false;
    }

    private void stopCheckRunnable() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCheckReadyRunnable);
            mHandler = null;

            mAdShownAlready = false;
        }
    }

    private SHandler mHandler;

    /**
     * One poll step. While paused or with no ad ready, it reposts itself after CHECK_TICK_TIME.
     * Once an ad is ready it does not repost, and with no host or bar ID it returns at once,
     * ending the poll.
     */
    private final Runnable mCheckReadyRunnable = () -> {
        if (mAdShownAlready) {
            stopCheckRunnable();
        } else if (!mPaused && isAdAvailable()) {
            if (mHost == null || mAdNotifyBarResId == 0) return;
            String specialReq = SAppInfo.getSpecialReq(mHost);

            log("Special_Req is " + specialReq);
            // The CHNGVN special request skips both bar and dialog. Otherwise, with adDlgDoNotAsk
            // set, the bar is shown first and its answer chooses dialog or direct show. Without
            // it, the dialog appears at once.
            if (specialReq.equals("CHNGVN")) {
                toShowAd();
            } else {
                SAdNotifyBar notifyBar = mHost.findViewById(mAdNotifyBarResId);
                if (notifyBar != null) {
                    if (SConfigsBase.adDlgDoNotAsk()) {
                        notifyBar.show(confirmed -> {
                            if (confirmed) showAdDlg();
                            else toShowAd();
                        });
                    } else {
                        showAdDlg();
                    }
                }
            }
        } else {
            log("check no");
            mHandler.postDelayed(this.mCheckReadyRunnable, CHECK_TICK_TIME);
        }
    };

    public void readyToShow() {
        log("readyToShow");
        // Cancels any earlier poll so only one runnable stays pending. It then checks immediately
        // instead of after the first tick.
        stopCheckRunnable();

        mHandler = new SHandler();
        mHandler.post(mCheckReadyRunnable);
    }

    protected void finish() {
        stopCheckRunnable();
    }

    private void showAdDlg() {
        SAdDlg.showDialog(mHost, this::toShowAd);
    }

    private void toShowAd() {
        if (mHost != null) {
            // Tags the host's intent with its own package name under EXTRA_START_ACTIVITY_FROM
            // before showing, then stops the poll.
            mHost.getIntent().putExtra(SActivityBase.EXTRA_START_ACTIVITY_FROM, mHost.getApplicationInfo().packageName);
            showAd(mHost);
            stopCheckRunnable();

            mAdShownAlready = false;
        }
    }

    public abstract void showAd(SActivityBase host);

    public abstract boolean isAdAvailable();

    public abstract void loadAd(SActivityBase context);
}
