/*
 * Singleton that keeps at most one preloaded app-open ad, valid for four hours after it loads.
 * fetchAd loads a new ad only when none is valid. showAd either shows the ad and records the show
 * time, or starts a fetch and reports NOT_READY_YET. Show results go to the single registered
 * handler, and each dismissal triggers a fetch for the next ad.
 */
package com.velsadex.slib.ad.activity.ad;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SAppOpenAd {
    private static final boolean DEBUG = true;
    private static final String TAG = "SAppOpenAd";
    private static void log(String log) {if (DEBUG) Log.i(TAG, log);}

    public static final String ERR_LOAD_FAIL = "LOAD_FAIL";
    public static final String ERR_NOT_READY_YET = "NOT_READY_YET";

    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.open.unitid";
    /**
     * 14400 seconds, measured from mLoadEpoch.
     */
    private static final int PRELOAD_AD_AVAILABLE_TIME = 4 * 3600;

    private static SAppOpenAd sAppOpenAdInstance;
    private AppOpenAd mAppOpenAd = null;
    private int mLoadEpoch = 0;
    /**
     * Only one handler is kept; setAdEventHandler overwrites the previous one.
     */
    private AdEventHandler mAdEventHandler;

    public interface AdEventHandler {
        void done();
        void fail(String code);
    }

    public static SAppOpenAd getInstance() {
        if (sAppOpenAdInstance == null) {
            sAppOpenAdInstance = new SAppOpenAd();
        }

        return sAppOpenAdInstance;
    }

    private SAppOpenAd() {
    }

    /**
     * A load failure here is only logged and is never passed to the handler.
     */
    public void fetchAd(Context host) {
        if (isAdAvailable()) {
            return;
        }

        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(host, SAdController.getUnitId(host, AD_UNIT_ID), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        mAppOpenAd = ad;
                        mLoadEpoch = SDateTime.getEpochTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        String msg = loadAdError.getMessage();
                        log("Load AppOpenAd Error: " + msg);
                    }
                });
    }

    /**
     * For an ad loaded at epoch 1000, this returns true up to 15399 and false from 15400 on.
     */
    public boolean isAdAvailable() {
        int nowEpoch = SDateTime.getEpochTime();
        if (mAppOpenAd == null
                || nowEpoch >= mLoadEpoch + PRELOAD_AD_AVAILABLE_TIME) {
            return false;
        }
        return true;
    }

    public void showAd(SActivityBase host) {
        if (isAdAvailable()) {
            log("Will show ad.");
            // onAdShowedFullScreenContent already clears the reference, so the dismissal callback
            // only notifies and refetches. A failure to show reports LOAD_FAIL and does not
            // refetch.
            mAppOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Set the reference to null so isAdAvailable() returns false.
                    mAppOpenAd = null;
                    if (mAdEventHandler != null) {
                        mAdEventHandler.done();
                    }
                    fetchAd(host);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    if (mAdEventHandler != null) {
                        mAdEventHandler.fail(ERR_LOAD_FAIL);
                    }
                    mAppOpenAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Set the reference to null so isAdAvailable() returns false.
                    mAppOpenAd = null;
                    log("onAdShowedFullScreenContent");
                }
            });
            // The show time is stored before show() is called, so it is recorded even if showing
            // later fails.
            SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
            mAppOpenAd.show(host);
        } else {
            log("Can not show ad.");
            // The fetch starts before the handler hears NOT_READY_YET; SAdActivity closes on that
            // code.
            fetchAd(host);
            if (mAdEventHandler != null) {
                mAdEventHandler.fail(ERR_NOT_READY_YET);
            }
        }
    }

    public void setAdEventHandler(AdEventHandler adEventHandler) {
        this.mAdEventHandler = adEventHandler;
    }
}
