/*
 * Keeps at most one loaded app-open ad in a process-wide singleton and shows it full screen.
 * fetchAd() starts a load unless an ad is usable or a load is already running; mLoadCallback
 * stores the ad and writes the load time to SConfigsBase. isAdAvailable() requires both a held ad
 * and a persisted load time within PRELOAD_AD_AVAILABLE_TIME of now. showAd() either shows the ad
 * and reports its end through EventHandler, or starts a fetch and reports onNotReadyToShow.
 */
package com.velsadex.slib.ad.business;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

class SAppOpenAd {
    private static final String TAG = "SAppOpenAd";
    private static final boolean DEBUG = false;

    /**
     * Passed through SAdController.getUnitId() before loading, rather than used as the ad unit
     * directly.
     */
    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.open";

    private static SAppOpenAd sInstance;
    private AppOpenAd mAppOpenAd = null;
    /**
     * Blocks duplicate loads until mLoadCallback clears it on success or failure.
     */
    private boolean mIsLoadingAd = false;
    private boolean mIsShowingAd = false;
    private EventHandler mEventHandler;

    /**
     * 14400 in the units of STimestamp.getCurEpoch(); a held ad older than this counts as
     * unavailable, and the next fetch replaces it.
     */
    private static final int PRELOAD_AD_AVAILABLE_TIME = 60 * 60 * 4;

    private SAppOpenAd() {
    }

    public interface EventHandler {
        void onShowAdComplete();

        void onNotReadyToShow();

        void onLoadFail();
    }

    /**
     * Created on first call and kept for the life of the process.
     */
    public static SAppOpenAd getInstance() {
        if (sInstance == null) {
            sInstance = new SAppOpenAd();
        }
        return sInstance;
    }

    private static void log(String s) {
    }

    public void fetchAd(final Context context) {
        if (isAdAvailable() || mIsLoadingAd) {
            return;
        }
        mIsLoadingAd = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(context, SAdController.getUnitId(context, AD_UNIT_ID), request, mLoadCallback);
    }

    public boolean isAdAvailable() {
        long now = STimestamp.getCurEpoch();
        long lastLoad = SConfigsBase.getLastOpenAdFetchTime();
        // The load time is persisted but the ad is held only in memory, so after a restart
        // mAppOpenAd is null and this returns false until a new load finishes.
        return mAppOpenAd != null && now < lastLoad + PRELOAD_AD_AVAILABLE_TIME;
    }

    public boolean isShowingAd() {
        return mIsShowingAd;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public void showAd(final Activity activity) {
        // A call while an ad is already on screen, or one without an activity, does nothing and
        // calls no handler.
        if (mIsShowingAd || activity == null) {
            return;
        }

        if (isAdAvailable()) {
            log("Will show ad.");
            mAppOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            // Dropping the ad after dismissal makes isAdAvailable() false, so the
                            // next show needs a new fetch.
                            SAppOpenAd.this.mAppOpenAd = null;
                            SAppOpenAd.this.mIsShowingAd = false;

                            if (mEventHandler != null) {
                                mEventHandler.onShowAdComplete();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(
                                @NonNull AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            // A failure to show resets the showing flag and reports onLoadFail;
                            // the held ad is kept.
                            SAppOpenAd.this.mIsShowingAd = false;
                            if (mEventHandler != null) {
                                mEventHandler.onLoadFail();
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            log("onAdShowedFullScreenContent");
                        }
                    });
            mIsShowingAd = true;
            mAppOpenAd.show(activity);
        } else {
            log("Can not show ad.");
            // A missing or expired ad starts a load for next time, and the caller is told now that
            // nothing was shown.
            fetchAd(activity);
            if (mEventHandler != null) {
                mEventHandler.onNotReadyToShow();
            }
        }
    }

    private final AppOpenAd.AppOpenAdLoadCallback mLoadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull final AppOpenAd appOpenAd) {
            super.onAdLoaded(appOpenAd);
            mAppOpenAd = appOpenAd;
            SConfigsBase.setLastOpenAdFetchTime(STimestamp.getCurEpoch());
            mIsLoadingAd = false;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // Clearing the flag lets the next fetchAd() try again.
            mIsLoadingAd = false;
            log("Load AppOpenAd Error: " + loadAdError.getMessage());
        }
    };
}
