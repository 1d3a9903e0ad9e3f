/*
 * Singleton that keeps at most one preloaded interstitial ad, valid for one hour after loading.
 * mFetchEpoch marks a load in progress, so repeat calls within 30 seconds are ignored. Load
 * failures go to the handler as LOAD_FAIL. showAd either shows the ad and records the time, or
 * starts a fetch and reports NOT_READY_YET. Dismissal notifies the handler and then preloads the
 * next ad.
 */
package com.velsadex.slib.ad.activity.ad;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SInterstitialAd {
    private static final boolean DEBUG = true;
    private static final String TAG = "SInterstitialAd";
    private static void log(String log) {if (DEBUG) Log.i(TAG, log);}

    public static final String ERR_LOAD_FAIL = "LOAD_FAIL";
    public static final String ERR_NOT_READY_YET = "NOT_READY_YET";

    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.unitid";
    private static final int MAX_FETCHING_TIME = 30; // 30 seconds max waiting time
    private static final int PRELOAD_AD_AVAILABLE_TIME = 3600;

    private static SInterstitialAd sInterstitialAdInstance;
    private InterstitialAd mInterstitialAd = null;
    private int mLoadEpoch = 0;
    /**
     * Start time of the current load, or 0 when no load is running; both load callbacks reset it
     * to 0.
     */
    private int mFetchEpoch;
    private AdEventHandler mAdEventHandler;

    public interface AdEventHandler {
        void done();
        void fail(String code);
    }

    public static SInterstitialAd getInstance() {
        if (sInterstitialAdInstance == null) {
            sInterstitialAdInstance = new SInterstitialAd();
        }

        return sInterstitialAdInstance;
    }

    private SInterstitialAd() {
    }

    /**
     * The in-progress check comes first, so a second call during a pending load returns before the
     * availability check.
     */
    public void fetchAd(Context host) {
        if (isFetching()) {
            log("Fetching...");
            return;
        }
        if (isAdAvailable()) {
            return;
        }

        log("to fetch ad");
        mFetchEpoch = SDateTime.getEpochTime();
        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(host, SAdController.getUnitId(host, AD_UNIT_ID), request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        log("OK. InterstitialAd loaded.");
                        mInterstitialAd = ad;
                        mLoadEpoch = SDateTime.getEpochTime();
                        mFetchEpoch = 0;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        String msg = loadAdError.getMessage();
                        log("Load InterstitialAd Error: " + msg);
                        // The handler at this moment may belong to SAdActivity or SAdController,
                        // whichever set it last. A fetch started by showAd's not-ready branch can
                        // therefore report LOAD_FAIL after NOT_READY_YET was already sent.
                        if (mAdEventHandler != null) {
                            mAdEventHandler.fail(ERR_LOAD_FAIL);
                        }
                        mInterstitialAd = null;
                        mFetchEpoch = 0;
                    }
                });
    }

    /**
     * A fetch that started at epoch 500 counts as running through 529 and stops counting at 530,
     * even if no callback arrived, which allows a retry. A start time later than now also returns
     * false.
     */
    public boolean isFetching() {
        int nowEpoch = SDateTime.getEpochTime();
        if (mFetchEpoch > 0 && nowEpoch >= mFetchEpoch) {
            if (nowEpoch < (mFetchEpoch + MAX_FETCHING_TIME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For an ad loaded at epoch 2000, this returns true through 5599.
     */
    public boolean isAdAvailable() {
        int nowEpoch = SDateTime.getEpochTime();
        if (mInterstitialAd == null
                || nowEpoch >= mLoadEpoch + PRELOAD_AD_AVAILABLE_TIME) {
            return false;
        }
        return true;
    }

    public void showAd(SActivityBase host) {
        if (isAdAvailable()) {
            log("Will show ad.");
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Set the reference to null so isAdAvailable() returns false.
                    mInterstitialAd = null;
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
                    mInterstitialAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Set the reference to null so isAdAvailable() returns false.
                    mInterstitialAd = null;
                    log("onAdShowedFullScreenContent");
                }
            });
            // The show time is stored before show() is called, so it is recorded even if showing
            // later fails.
            SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
            mInterstitialAd.show(host);
        } else {
            log("Can not show ad.");
            // The fetch starts before the handler hears NOT_READY_YET, so a later show can find a
            // loaded ad.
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
