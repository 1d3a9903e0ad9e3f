/*
 * Keeps one preloaded AdMob interstitial ad and shows it on request. fetchAd starts a load unless
 * one is already running or a fresh ad is held. The load callback stores the ad and its load time,
 * and showAd later shows that ad or reports that none is ready. The shared state is the held ad
 * plus two timestamps: mFetchEpoch marks an outstanding load and mLoadEpoch dates the held ad.
 * Callers register an EventHandler with setEventHandler to hear of load failures and of a show
 * starting and ending.
 */
package com.velsadex.slib.ad.business;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.calendar.STimestamp;

public class SInterstitialAd {
    private static final String TAG = "SInterstitialAd";
    private static final boolean DEBUG = true;

    /**
     * How long a loaded ad counts as usable, measured against STimestamp.getCurEpoch; with a load
     * at epoch 1000, isAdAvailable holds while the current epoch is below 4600.
     */
    private static final int PRELOAD_AD_AVAILABLE_TIME = 3600;
    /**
     * Window after a load starts during which isFetching reports a load in progress; once it
     * passes, fetchAd may start another load even if the first never called back.
     */
    private static final int MAX_FETCHING_TIME = 30;
    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.interstitial";

    public interface EventHandler {
        void onNotReadyToShow();
        void onLoadFail();
        void onShowAdStart();
        void onShowAdComplete();
    }

    /**
     * Created on the first getInstance call, without locking.
     */
    private static SInterstitialAd sInstance = null;

    /**
     * Epoch at which the held ad finished loading; it only matters while mInterstitialAd is
     * non-null.
     */
    private long mLoadEpoch;
    /**
     * Epoch at which the current load began, or STimestamp.NULL() when no load is outstanding.
     */
    private long mFetchEpoch;
    private InterstitialAd mInterstitialAd;
    private EventHandler mEventHandler;

    private SInterstitialAd() {
        mFetchEpoch = mLoadEpoch = STimestamp.NULL();
        mInterstitialAd = null;
    }

    public static SInterstitialAd getInstance() {
        if (sInstance == null) sInstance = new SInterstitialAd();
        return sInstance;
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Starts an asynchronous load; the result arrives through the callback, which updates the held
     * ad and both timestamps.
     */
    public void fetchAd(Context context) {
        if (isFetching()) {
            log("Fetching...");
            return;
        }
        // A fresh held ad makes a new request unnecessary; an expired one falls through and is
        // replaced when the load succeeds.
        if (isAdAvailable()) return;

        log("to fetch ad");

        // Stamped before the request, so a second fetchAd call during the load returns early
        // through isFetching.
        mFetchEpoch = STimestamp.getCurEpoch();

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, SAdController.getUnitId(context, AD_UNIT_ID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        log("OK. InterstitialAd loaded.");
                        mInterstitialAd = interstitialAd;
                        mLoadEpoch = STimestamp.getCurEpoch();
                        // Clearing the fetch mark ends the in-progress window at once instead of
                        // waiting out MAX_FETCHING_TIME.
                        mFetchEpoch = STimestamp.NULL();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        log("Load InterstitialAd Error: " + loadAdError.getMessage());
                        // The handler runs before the fetch mark is reset, so a handler that calls
                        // fetchAd here still sees isFetching as true and its call returns early.
                        if (null != mEventHandler) mEventHandler.onLoadFail();
                        mInterstitialAd = null;
                        mFetchEpoch = STimestamp.NULL();
                    }
                });
    }

    public boolean isAdAvailable() {
        long curEpoch = STimestamp.getCurEpoch();
        // Both conditions are needed: with a load at epoch 1000 and a current epoch of 4600, the
        // ad is still non-null but counts as expired.
        return (mInterstitialAd != null) && (curEpoch < mLoadEpoch + PRELOAD_AD_AVAILABLE_TIME);
    }

    public boolean isFetching() {
        long curEpoch = STimestamp.getCurEpoch();
        // A fetch at epoch 1000 counts as in progress for epochs 1000 through 1029; a fetch mark
        // later than the current epoch is not treated as fetching.
        return !STimestamp.ISNULL(mFetchEpoch) && (curEpoch >= mFetchEpoch) && (curEpoch < mFetchEpoch + MAX_FETCHING_TIME);
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public void showAd(Activity activity) {
        // Only null is checked here, not isAdAvailable, so an expired but non-null ad is still
        // shown.
        if (mInterstitialAd != null) {
            log("Will show ad.");
            mInterstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            log("onAdDismissedFullScreenContent");
                            // Dropping the ad after dismissal means the next showAd reports
                            // onNotReadyToShow until fetchAd loads a new one.
                            mInterstitialAd = null;
                            if (null != mEventHandler) mEventHandler.onShowAdComplete();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            log("onAdFailedToShowFullScreenContent");
                            // A show failure is reported through the same onLoadFail callback as a
                            // load failure.
                            if (null != mEventHandler) mEventHandler.onLoadFail();
                        }

                        @Override
                        public void onAdImpression() {
                            log("Ad recorded an impression.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            log("onAdShowedFullScreenContent");
                            if (null != mEventHandler) mEventHandler.onShowAdStart();
                        }
                    });

            // The callback is attached before show so that every full-screen event of this display
            // reaches it.
            mInterstitialAd.show(activity);
        } else {
            log("Can not show ad.");
            if (null != mEventHandler) mEventHandler.onNotReadyToShow();
        }
    }
}
