/*
 * Connects the app's ad controller to Google Mobile Ads by delegating to the SInterstitialAd,
 * SAppOpenAd and SRewardedAd singletons. The fetch and interstitial show calls return early while
 * SUmp is checking consent. Open ads are throttled by comparing a persisted timestamp with an
 * interval derived from configuration. Each completed ad writes its timestamp back to SConfigsBase
 * and notifies SAdController. actAdAllowed() returns false, so show() returns before touching the
 * interstitial and ready() reports false.
 */
package com.velsadex.slib.ad.business;

import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.core.SUmp;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

public class SAdSdk extends SAdSdkBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SAdSdk";

    /**
     * Set by showOpenAd() and cleared by openAdOnRelease(); events that arrive after the clear
     * call no finished().
     */
    private SAdController.ShowOpenAdCallback mShowOpenAdCallback;
    /**
     * Reset at the start of each rewarded play and set by the reward callback; whichever end event
     * follows passes its value to onDone.
     */
    private boolean mRewardEarned;

    /**
     * Fallback and upper bound for the configured open-ad interval, in the units of
     * STimestamp.getCurEpoch().
     */
    private static final int OPEN_AD_INTERVAL = 300;
    private static final int ACT_AD_INTERVAL = 900;

    private static void log(String s) {
    }

    /**
     * Example: a configured value of 0 becomes 300, times 0.6 gives 180, and an
     * adIntervalPercent() of 50 gives 90. A configured 2000 is capped at 900, which gives 540 at
     * 100 percent. A result below 60, such as 18 at 10 percent, is raised to 60.
     */
    private int getOpenInterval() {
        int interval = SConfigsBase.getOpenAdInterval();
        if (interval <= 0) {
            interval = OPEN_AD_INTERVAL;
        }
        if (interval > ACT_AD_INTERVAL) {
            interval = ACT_AD_INTERVAL;
        }
        interval = (int) (interval * 0.6f);
        int percent = adIntervalPercent();
        interval = (interval * percent) / 100;
        if (interval < 60) {
            interval = 60;
        }
        log("SAdController interval: " + interval + " (" + percent + ")");
        return interval;
    }

    private boolean actAdAllowed() {
        return false;
    }

    /**
     * Not ready while forbidden(), while the last open ad lies within the interval before now, or
     * during the postpone period. Example: last shown at 1000 with an interval of 180; at now
     * 1100, 1180 >= 1100, so not ready; at now 1200 this check passes. A stored timestamp later
     * than now fails the first test and does not block.
     */
    private boolean readyToShowOpenAd() {
        if (forbidden()) {
            return false;
        }

        final long now = STimestamp.getCurEpoch();
        final long lastSaod = SConfigsBase.getOpenAdShowTimestamp();
        int interval = getOpenInterval();
        if ((lastSaod <= now)
                && (lastSaod + interval >= now)) {
            return false;
        }

        if (!notAtAdPostponePeriod(now)) {
            return false;
        }

        log("ready: " + lastSaod + " vs now " + now + " @ " + interval);

        return true;
    }

    @Override
    public boolean askMemberOrWatchVideo() {
        return false;
    }

    @Override
    public boolean forceRecommendedAdsOptionOff() {
        return true;
    }

    @Override
    public boolean isInterOpenAdAvailable() {
        return SInterstitialAd.getInstance().isAdAvailable();
    }

    @Override
    public void askMemberOnFinished() {
        SRewardedAd.getInstance().clear();
    }

    @Override
    public void fetch(SActivityBase host) {
        if (SUmp.getInstance().isChecking()) {
            return;
        }

        SInterstitialAd.getInstance().fetchAd(host);
    }

    @Override
    public void fetchOpenAd(SActivityBase host) {
        if (SUmp.getInstance().isChecking()) {
            return;
        }

        SAppOpenAd.getInstance().fetchAd(host);
    }

    /**
     * Reports success to cb at once rather than waiting for the SDK's completion listener, whose
     * body is empty.
     */
    @Override
    public void init(SActivityBase host, SAdController.AdInitCallback cb) {
        MobileAds.initialize(host, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        if (cb != null) {
            cb.onDone(true);
        }
    }

    @Override
    public boolean openAdAvailable() {
        return SAppOpenAd.getInstance().isAdAvailable();
    }

    @Override
    public void openAdOnRelease(FrameLayout fl) {
        mShowOpenAdCallback = null;
    }

    @Override
    public boolean openAdsAllowed() {
        return readyToShowOpenAd();
    }

    @Override
    public boolean ready(SActivityBase host) {
        return actAdAllowed();
    }

    @Override
    public void setInterOpenAdFinished() {
        SInterstitialAd.getInstance().setEventHandler(null);
    }

    /**
     * One handler covers not-ready, load failure and completion; each calls onDone with whether a
     * reward was earned by that point.
     */
    @Override
    public void playRewardedAd(SActivityBase host, RewardedAdEventHandler eventHandler) {
        mRewardEarned = false;

        SRewardedAd.getInstance().setEventHandler(new SRewardedAd.EventHandler() {
            @Override
            public void onUserEarnedReward() {
                mRewardEarned = true;
                log("onUserEarnedReward");
            }

            @Override
            public void onNotReadyToShow() {
                if (eventHandler != null) {
                    eventHandler.onDone(mRewardEarned);
                }
            }

            @Override
            public void onLoadFail() {
                if (eventHandler != null) {
                    eventHandler.onDone(mRewardEarned);
                }
            }

            @Override
            public void onShowAdComplete() {
                if (eventHandler != null) {
                    eventHandler.onDone(mRewardEarned);
                }
            }
        });
        SRewardedAd.getInstance().fetchAndShow(host);
    }

    @Override
    public void show(SActivityBase host) {
        if (SUmp.getInstance().isChecking()) {
            return;
        }

        if (!actAdAllowed()) {
            return;
        }

        // Completion of this interstitial stamps the activity-ad timestamp, while
        // showInterOpenAd() stamps the open-ad timestamp.
        SInterstitialAd.getInstance().setEventHandler(new SInterstitialAd.EventHandler() {
            @Override
            public void onNotReadyToShow() {

            }

            @Override
            public void onLoadFail() {

            }

            @Override
            public void onShowAdStart() {
                log("SAdController onShowAdStart");
                SAdController.getInstance().setAdsAlreayDisplayed();
            }

            @Override
            public void onShowAdComplete() {
                SConfigsBase.setActAdShowTimestamp(STimestamp.getCurEpoch());
                SAdController.getInstance().onAdJustShown();
            }
        });
        SInterstitialAd.getInstance().showAd(host);
    }

    @Override
    public void showInterOpenAd(SActivityBase host) {
        if (SUmp.getInstance().isChecking()) {
            return;
        }

        // Shows an interstitial in place of an open ad; completion writes the open-ad timestamp,
        // so the ad counts toward the interval checked by readyToShowOpenAd().
        SInterstitialAd.getInstance().setEventHandler(new SInterstitialAd.EventHandler() {
            @Override
            public void onNotReadyToShow() {

            }

            @Override
            public void onLoadFail() {

            }

            @Override
            public void onShowAdStart() {
                log("SAdController onShowAdStart");
                SAdController.getInstance().setAdsAlreayDisplayed();
            }

            @Override
            public void onShowAdComplete() {
                SConfigsBase.setOpenAdShowTimestamp(STimestamp.getCurEpoch());
                SAdController.getInstance().onAdJustShown();
            }
        });
        SInterstitialAd.getInstance().showAd(host);
    }

    @Override
    public void showOpenAd(SActivityBase host, FrameLayout fl, SAdController.ShowOpenAdCallback cb) {
        mShowOpenAdCallback = cb;

        // Every outcome calls finished(); only completion also stamps the open-ad timestamp and
        // notifies SAdController.
        SAppOpenAd.getInstance().setEventHandler(new SAppOpenAd.EventHandler() {
            @Override
            public void onShowAdComplete() {
                log("SAdController onShowAdComplete");
                SConfigsBase.setOpenAdShowTimestamp(STimestamp.getCurEpoch());
                if (mShowOpenAdCallback != null) {
                    mShowOpenAdCallback.finished();
                }
                SAdController.getInstance().onAdJustShown();
            }

            @Override
            public void onNotReadyToShow() {
                if (mShowOpenAdCallback != null) {
                    mShowOpenAdCallback.finished();
                }
            }

            @Override
            public void onLoadFail() {
                if (mShowOpenAdCallback != null) {
                    mShowOpenAdCallback.finished();
                }
            }
        });
        SAppOpenAd.getInstance().showAd(host);
    }
}
