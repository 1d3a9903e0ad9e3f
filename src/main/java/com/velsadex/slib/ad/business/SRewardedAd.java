/*
 * Keeps one AdMob rewarded ad, loads it on demand and shows it, with optional automatic showing
 * and a bounded retry when no ad is ready. fetchAd starts a load unless one is running or a fresh
 * ad is held. fetchAndShow sets mAutoPlay, so either a completed load or a fresh held ad goes
 * straight to showAd. When showAd finds no ad, it refetches and schedules a CheckShowRunnable five
 * seconds later to try again, counting misses in mRetryCnt. clear resets the ad, auto-play, the
 * retry budget and any pending delayed check, and runs after each dismissal, show failure and
 * exhausted retry.
 */
package com.velsadex.slib.ad.business;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;

import java.lang.ref.WeakReference;

public class SRewardedAd {
    private static final String TAG = "SRewardedAd";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public interface EventHandler {
        void onNotReadyToShow();
        void onLoadFail();
        void onUserEarnedReward();
        void onShowAdComplete();
    }

    /**
     * Freshness window for a loaded ad against STimestamp.getCurEpoch; a load at epoch 500 stays
     * usable while the current epoch is below 4100.
     */
    private static final int PRELOAD_AD_AVAILABLE_TIME = 3600;
    /**
     * In-progress window for a load; after it passes with no callback, fetchAd may start another
     * load.
     */
    private static final int MAX_FETCHING_TIME = 60;
    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.rewarded";
    /**
     * Number of showAd calls that may find no ad: with 2, the first miss retries and the second
     * gives up with onNotReadyToShow.
     */
    private static final int SHOW_RETRY_MAX = 2;

    private static SRewardedAd sInstance = null;

    private long mLoadEpoch;
    private long mFetchEpoch;
    private RewardedAd mRewardedAd;
    /**
     * When true, a successful load, or a fetchAd call that finds a fresh ad, shows the ad
     * immediately.
     */
    private boolean mAutoPlay;
    /**
     * Remaining showAd misses before giving up; clear resets it to SHOW_RETRY_MAX.
     */
    private int mRetryCnt;
    /**
     * Handler and runnable of the delayed re-check that showAd posts after a miss.
     */
    private SHandler mHandler;
    private Runnable mCheckShowRunnable;
    private EventHandler mEventHandler;

    private SRewardedAd() {
        mFetchEpoch = mLoadEpoch = STimestamp.NULL();
        mRewardedAd = null;
        mRetryCnt = SHOW_RETRY_MAX;
        mAutoPlay = false;
    }

    public static SRewardedAd getInstance() {
        if (sInstance == null) sInstance = new SRewardedAd();
        return sInstance;
    }

    /**
     * The pending re-check is cancelled before the handler reference is dropped; otherwise the
     * runnable could still fire and call showAd.
     */
    public void clear() {
        mAutoPlay = false;
        mRewardedAd = null;
        mRetryCnt = SHOW_RETRY_MAX;
        if (null != mHandler && null != mCheckShowRunnable) mHandler.removeCallbacks(mCheckShowRunnable);
        mHandler = null;
        mCheckShowRunnable = null;
    }

    public void fetchAd(Activity activity) {
        if (isFetching()) {
            log("Fetching...");
            return;
        }
        if (isAdAvailable()) {
            // With auto-play pending, an already loaded fresh ad is shown at once instead of
            // waiting for a load.
            if (mAutoPlay) showAd(activity);
            return;
        }

        log("to fetch ad");

        mFetchEpoch = STimestamp.getCurEpoch();

        AdRequest adRequest = new AdRequest.Builder().build();
        String unitId = SAdController.getUnitId(activity, AD_UNIT_ID);
        log("unitId: " + unitId);
        RewardedAd.load(activity, unitId, adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        log("OK. RewardedAd loaded.");
                        mRewardedAd = rewardedAd;
                        mLoadEpoch = STimestamp.getCurEpoch();
                        mFetchEpoch = STimestamp.NULL();
                        // Shows on the activity that was passed to fetchAd when this load started.
                        if (mAutoPlay) showAd(activity);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        log("Load RewardedAd Error: " + loadAdError.getMessage());
                        // Turning auto-play off means a later load only preloads and does not show
                        // automatically.
                        mAutoPlay = false;
                        if (null != mEventHandler) mEventHandler.onLoadFail();
                        mRewardedAd = null;
                        mFetchEpoch = STimestamp.NULL();
                    }
                });
    }

    /**
     * Auto-play is set first, so whichever path fetchAd takes, a fresh held ad or a completed
     * load, ends in showAd.
     */
    public void fetchAndShow(SActivityBase activity) {
        mAutoPlay = true;
        fetchAd(activity);
    }

    public boolean isAdAvailable() {
        long curEpoch = STimestamp.getCurEpoch();
        return (mRewardedAd != null) && (curEpoch < mLoadEpoch + PRELOAD_AD_AVAILABLE_TIME);
    }

    public boolean isFetching() {
        long curEpoch = STimestamp.getCurEpoch();
        // A fetch at epoch 1000 counts as in progress for epochs 1000 through 1059.
        return !STimestamp.ISNULL(mFetchEpoch) && (curEpoch >= mFetchEpoch) && (curEpoch < mFetchEpoch + MAX_FETCHING_TIME);
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Holds weak references, so a pending delayed check keeps neither the ad manager nor the
     * activity alive; if either has been collected when it runs, it does nothing.
     */
    public static class CheckShowRunnable implements Runnable {
        private final WeakReference<SRewardedAd> mRef;
        private final WeakReference<Activity> mRefActivity;

        public CheckShowRunnable(SRewardedAd t, Activity a) {
            mRef = new WeakReference<SRewardedAd>(t);
            mRefActivity = new WeakReference<Activity>(a);
        }

        @Override
        public void run() {
            SRewardedAd t = mRef.get();
            if (null != t) {
                Activity activity = mRefActivity.get();
                if (null != activity) {
                    t.showAd(activity);
                    t.mHandler = null;
                }
            }
        }
    }

    public void showAd(Activity activity) {
        // Auto-play is cleared and any pending delayed check is cancelled first, so a direct call
        // and a scheduled one do not both run.
        mAutoPlay = false;
        if (null != mHandler && null != mCheckShowRunnable) mHandler.removeCallbacks(mCheckShowRunnable);
        if (mRewardedAd != null) {
            log("Will show ad.");
            mRewardedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // clear turns auto-play off, so this reload only preloads an ad for
                            // the next show; the handler is told last.
                            clear();
                            fetchAd(activity);
                            if (null != mEventHandler) mEventHandler.onShowAdComplete();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            clear();
                            if (null != mEventHandler) mEventHandler.onLoadFail();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            log("onAdShowedFullScreenContent");
                        }
                    });

            // The reward lambda reports the reward to the handler; the amount and type are only
            // logged.
            mRewardedAd.show(activity, rewardItem -> {
                log("onUserEarnedReward: (" + rewardItem.getAmount() + ") " + rewardItem.getType());
                if (null != mEventHandler) mEventHandler.onUserEarnedReward();
            });
        } else {
            // The pre-decrement counts this miss; reaching zero resets state through clear and
            // reports onNotReadyToShow.
            if (--mRetryCnt <= 0) {
                clear();
                log("Can not show ad.");
                if (null != mEventHandler) mEventHandler.onNotReadyToShow();
                return;
            }
            // Retry: fetch again and re-check after a delay
            mAutoPlay = true;
            // With auto-play on, the load callback shows the ad as soon as it arrives, which may
            // be before the delayed check runs.
            fetchAd(activity);
            // An earlier pending check is cancelled, so only one delayed re-check is queued at a
            // time.
            if (null != mHandler && null != mCheckShowRunnable) {
                mHandler.removeCallbacks(mCheckShowRunnable);
                mHandler = null;
            }
            mCheckShowRunnable = new CheckShowRunnable(this, activity);
            mHandler = new SHandler();
            // The re-check calls showAd again, which either shows a loaded ad or spends another
            // retry.
            mHandler.postDelayed(mCheckShowRunnable, 5000);
        }
    }
}
