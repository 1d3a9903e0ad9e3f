/*
 * Singleton that sits between activities and a pluggable SAdSdkBase: most public calls check that
 * an SDK is set and, where ads are gated, that forbidden() is false, then delegate to it. Activity
 * lifecycle hooks drive the flow: beforeResume starts SDK initialization and fetches ads once the
 * trial period is over, onResume chooses between a member dialog, polling for an inter-open ad or
 * a pop ad, and onPause stops polling. Polling posts mChkInterOpenAdRunnable on an SHandler every
 * 2 seconds with up to 10 retries. The flags mAdShownAlready, mAdJustShown and
 * mMemDlgAfterAdSkipOnce carry state from showing an ad, through the next resume, to the member
 * dialog.
 */
package com.velsadex.slib.business;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPrivacySetActivity;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SAdsPermissionDlg;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.dialog.SJoinMemberDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.strategy.SSplashStrategy;
import com.velsadex.slib.widget.SAdNotifyBar;

public class SAdController {
    static final boolean DEBUG = false;
    private static final String TAG = "SAdController";

    /**
     * Dialog ids double as bit positions in SAdSdkBase's dialog mask; DIALOG_ID_MAX bounds the
     * valid ids to 0..3.
     */
    public static final int DIALOG_JOIN_MEMBER = 0;
    public static final int DIALOG_BUY_MEMBER = 1;
    public static final int DIALOG_DONATE = 2;
    public static final int DIALOG_PAY_RESULT = 3;
    public static final int DIALOG_ID_MAX = 4;

    /**
     * 86400 seconds; toShowMemDlg adds it to the stored member-dialog timestamp, which is compared
     * with the current epoch.
     */
    private static final int SHOW_MEM_DLG_INTERVAL = 24 * 60 * 60;
    /**
     * 7200 seconds after the initiate time, during which beforeResume skips fetching ads.
     */
    private static final int NO_ADS_TRIAL_PERIOD = 2 * 60 * 60;
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static SAdController sAc = null;
    private SAdSdkBase mAdSdk = null;

    /**
     * mInitStarted makes init run the SDK initialization only once, and mInitFinished keeps the
     * success value the SDK reported; setSdk resets both.
     */
    private boolean mInitStarted = false;
    private boolean mInitFinished = false;
    private boolean mAdsPermissionDlgShowing = false;

    private boolean mToShow = false;

    private SHandler mHandler = null;
    private SActivityBase mHost = null;
    private boolean mJustShowCnLaunchDlg = false;

    /**
     * Set through setAdsAlreayDisplayed and consumed by the next onResume, which then tells the
     * SDK the inter-open ad finished.
     */
    private boolean mAdsAlreayDisplayed = false;
    private boolean mPaused = false;
    
    private boolean mInterOpenEnabled = true;
    /**
     * When true, the next post-ad onResume skips the join-member dialog, because askJoinMember
     * already showed it right before the ad.
     */
    private boolean mMemDlgAfterAdSkipOnce = false;
    /**
     * True once showInterOpenAd has started an ad; makes the polling runnable stop and is cleared
     * by stopCheckRunnable.
     */
    private boolean mAdShownAlready = false;
    /**
     * Set by onAdJustShown and read once by onResume to ask about membership after an ad.
     */
    private boolean mAdJustShown = false;
    /**
     * Retry counter for polling: the first check plus at most 10 retries 2000 ms apart, so polling
     * gives up about 20 seconds after it starts.
     */
    private int mCheckCnt = 0;
    private String mConfigString = null;
    private static final int CHK_INTER_OPEN_AD_INTERVAL = 2000;
    private static final int CHK_INTER_OPEN_AD_COUNT_MAX = 10;
    /**
     * Each run either stops polling, shows the inter-open ad (directly or through the notify bar),
     * or reschedules itself while the ad is not ready yet.
     */
    private final Runnable mChkInterOpenAdRunnable = () -> {
        if (!mInterOpenEnabled) {
            stopCheckRunnable();
            return;
        }

        if (mAdShownAlready || mAdSdk == null) {
            stopCheckRunnable();
            return;
        }

        // no server flags or ads forbidden: stop polling without resetting
        if (SConfigsBase.getServerFlags().isEmpty() || mAdSdk.forbidden()) {
            return;
        }

        // If the host, its notify bar id or the bar itself is missing, the run returns without
        // rescheduling, so polling ends there.
        if (!mPaused && mAdSdk.isInterOpenAdAvailable()) {
            if (mHost == null) {
                log("luvqinqin mHost == null");
                return;
            }
            int rid = mHost.adNotifyBarResId();
            if (rid == 0) {
                log("luvqinqin adNotifyBarResId == 0");
                return;
            }
            SAdNotifyBar anb = mHost.findViewById(rid);
            if (anb != null) {
                // The SDK can opt out of the notify bar, in which case the ad is shown right away.
                if (mAdSdk != null && !mAdSdk.needShowAnb()) {
                    showInterOpenAd(mHost);
                    return;
                }
                // When the bar reports back as true, the member dialog opens with
                // interstitialAdTrigger set, so the ad still follows after that dialog closes;
                // otherwise the ad is shown now.
                anb.show((back) -> {
                    if (back) {
                        askJoinMember(mHost, true);
                    } else {
                        showInterOpenAd(mHost);
                    }
                });
            } else {
                log("luvqinqin anb == null");
            }
        } else if (mCheckCnt < CHK_INTER_OPEN_AD_COUNT_MAX) {
            mCheckCnt++;
            log("luvqinqin check not yet ready");
            mHandler.postDelayed(this.mChkInterOpenAdRunnable, CHK_INTER_OPEN_AD_INTERVAL);
        }
    };

    private SAdController() {
    }

    public static SAdController getInstance() {
        if (sAc == null)
            sAc = new SAdController();
        return sAc;
    }

    /**
     * A meta-data value of zero or one character is treated as absent and reported as an empty
     * string.
     */
    public static String getUnitId(Context context, String property) {
        String unitId = SAppInfo.getMetaData(context, property);
        if (unitId.length() > 1) {
            log("unitId: ***");
            return unitId;
        }
        return "";
    }

    public String getConfigString() {
        return mConfigString;
    }

    public void setConfigString(String s) {
        mConfigString = s;
    }

    /**
     * Replacing the SDK clears the init and permission-dialog state so the next init call
     * initializes the new SDK.
     */
    public void setSdk(SAdSdkBase sdk) {
        mAdSdk = sdk;
        mInitStarted = false;
        mInitFinished = false;
        mAdsPermissionDlgShowing = false;
    }

    public SAdSdkBase getSdk() {
        return mAdSdk;
    }

    public void setJustShowCnLaunchDlg() {
        mJustShowCnLaunchDlg = true;
    }

    /**
     * No callback fires when the SDK is missing or forbidden. A repeat call gets the current
     * mInitFinished at once, which is still false while the first SDK init is pending.
     */
    public void init(SActivityBase self, AdInitCallback callback) {
        if (mAdSdk == null || mAdSdk.forbidden()) {
            return;
        }

        if (mInitStarted) {
            if (callback != null)
                callback.onDone(mInitFinished);
            return;
        }

        mInitFinished = false;
        mInitStarted = true;
        mAdsPermissionDlgShowing = false;

        // The result is stored before the callback runs, so initSuccess already reflects it inside
        // the callback.
        mAdSdk.init(self, success -> {
            mInitFinished = success;
            if (callback != null)
                callback.onDone(mInitFinished);
        });
    }

    public void requestPermissionIfNecessary(SActivityBase self) {
        if (mAdSdk == null || mAdSdk.forbidden())
            return;

        mAdSdk.requestPermissionIfNecessary(self);
    }

    /**
     * The stored asked flag limits the dialog to one completed showing, and
     * mAdsPermissionDlgShowing keeps a second one from opening while the first is still up.
     */
    public void askPermission(SActivityBase self) {
        if (mAdSdk == null || !mAdSdk.needAskPermission() ||
                SConfigsBase.getServerFlags().isEmpty() ||
                mAdSdk.forbidden() ||
                mAdsPermissionDlgShowing)
            return;

        if (SConfigsBase.isAdsPermissionsAsked()) {
            return;
        }

        // Set before the dialog opens and cleared only in its completion callback, after the asked
        // flag is stored and permissions are requested.
        mAdsPermissionDlgShowing = true;
        SAdsPermissionDlg.showDialog(self, () -> {
            SConfigsBase.setAdsPermissionsAsked(true);
            mAdSdk.requestPermissionIfNecessary(self);
            mAdsPermissionDlgShowing = false;
        });
    }

    /**
     * o may be an activity, whose own views are searched, or an SDialogBase, whose dialog views
     * are searched and whose host becomes the activity; any other object, or a missing view,
     * leaves things unchanged.
     */
    public void privacySettingsUpdate(Object o, int privacyBtnId, int privacyDivId) {
        if (mAdSdk == null || privacyBtnId == 0 || privacyDivId == 0)
            return;

        final SActivityBase self;
        View privacyBtn = null;
        View privacyDiv = null;

        if (o instanceof SActivityBase) {
            self = (SActivityBase)o;
            privacyBtn = self.findViewById(privacyBtnId);
            privacyDiv = self.findViewById(privacyDivId);
        } else if (o instanceof SDialogBase) {
            SDialogBase dlg = (SDialogBase)o;
            self = (SActivityBase)dlg.getHost();
            Dialog dialog = dlg.getDialog();
            if (dialog != null) {
                privacyBtn = dialog.findViewById(privacyBtnId);
                privacyDiv = dialog.findViewById(privacyDivId);
            }
        } else {
            return;
        }

        if (privacyBtn == null || privacyDiv == null)
            return;

        if (!mAdSdk.showPrivacySettingsMenu()) {
            privacyBtn.setVisibility(View.GONE);
            privacyDiv.setVisibility(View.GONE);
        } else {
            privacyBtn.setVisibility(View.VISIBLE);
            privacyDiv.setVisibility(View.VISIBLE);
            privacyBtn.setOnClickListener(v -> SPrivacySetActivity.startActivityForResult(self));
        }
    }

    //return: initialized
    public boolean initSuccess() {
        return mInitFinished;
    }

    public void toShow() {
        mToShow = true;
    }

    public void show(SActivityBase self) {
        if (mAdSdk == null || mAdSdk.forbidden())
            return;

        mAdSdk.show(self);
    }

    public void setDialogOpened(int id, boolean opened) {
        if (mAdSdk == null)
            return;

        mAdSdk.setDialogOpened(id, opened);
    }

    public boolean ready(SActivityBase self) {
        if (mAdSdk == null)
            return false;
        return mAdSdk.ready(self);
    }

    /**
     * With no SDK this reports true; a forced-off SDK overrides the stored user preference.
     */
    public boolean isRecommendedAdsOn() {
        if (mAdSdk == null)
            return true;

        if (mAdSdk.forceRecommendedAdsOptionOff()) {
            log("forced OFF");
            return false;
        }

        return SConfigsBase.isRecommendedAdsOn();
    }

    public void setRecommendedAdsOn(boolean on) {
        if (mAdSdk == null)
            return;

        mAdSdk.setRecommendedAdsOn(on);
    }

    public boolean forceRecommendedAdsOptionOff() {
        if (mAdSdk == null)
            return false;

        return mAdSdk.forceRecommendedAdsOptionOff();
    }

    public void fetchOpenAd(SActivityBase self) {
        if (mAdSdk == null || mAdSdk.forbidden())
            return;

        if (mAdSdk.splashOpenAdEnabled(self)) {
            mAdSdk.fetchOpenAd(self);
        }
    }

    public boolean openAdAvailable() {
        if (mAdSdk == null)
            return false;
        return mAdSdk.openAdAvailable();
    }

    /**
     * Falls back to SSplashStrategy.pass() when ads are unavailable or the splash open ad is
     * disabled; otherwise the SDK's openAdsAllowed decides.
     */
    public boolean toShowSplash(SActivityBase self) {
        if (mAdSdk == null || mAdSdk.forbidden())
            return SSplashStrategy.pass();

        if (mAdSdk.splashOpenAdEnabled(self)) {
            return mAdSdk.openAdsAllowed();
        }

        return SSplashStrategy.pass();
    }

    /**
     * The callback is called here when no ad can be shown, so the caller's splash flow can
     * continue.
     */
    public void showOpenAd(SActivityBase self, FrameLayout adsContainer, ShowOpenAdCallback callback) {
        if (self == null || mAdSdk == null || mAdSdk.forbidden()) {
            if (callback != null)
                callback.finished();
        } else {
            mAdSdk.showOpenAd(self, adsContainer, callback);
        }
    }

    public void openAdOnRelease(FrameLayout adsContainer) {
        if (mAdSdk == null)
            return;

        mAdSdk.openAdOnRelease(adsContainer);
    }

    public int getTypeNameRes() {
        if (mAdSdk != null) {
            return mAdSdk.getTypeNameRes();
        }
        return R.string.slib_ad_dlg_ad;
    }

    /**
     * The handler gets the rewarded value only after the watch is reported to SCoreApi, whatever
     * that report returns; nothing is called when ads are forbidden.
     */
    public void playRewardedAd(SActivityBase self, SAdSdkBase.RewardedAdEventHandler handler) {
        if (mAdSdk == null || mAdSdk.forbidden()) {
            return;
        }

        mAdSdk.playRewardedAd(self, (rewarded) -> {
            SCoreApi.getInstance().reportWatchedRewardedAd(self, ((result, msg) -> {
                if (handler != null) {
                    handler.onDone(rewarded);
                }
            }));
        });
    }

    /**
     * Acts only on the first call after an ad; onResume clears mAdJustShown again. It also stops
     * polling if an inter-open ad had been started.
     */
    public void onAdJustShown() {
        if (!mAdJustShown) {
            mAdJustShown = true;
            mAdsAlreayDisplayed = false;
            if (mAdShownAlready) {
                stopCheckRunnable();
            }
        }
    }

    public void setAdsAlreayDisplayed() {
        mAdsAlreayDisplayed = true;
    }

    /**
     * Disabling stops any running poll immediately.
     */
    public void setInterOpenEnabled(boolean b) {
        mInterOpenEnabled = b;
        if (!mInterOpenEnabled) {
            stopCheckRunnable();
        }
    }

    /**
     * Polling stops even when the ad is not shown; mAdShownAlready is set only after
     * stopCheckRunnable, which would otherwise clear it.
     */
    public void showInterOpenAd(SActivityBase self) {
        if (mAdSdk != null) {
            stopCheckRunnable();
            if (mInterOpenEnabled && !mAdSdk.forbidden()) {
                mAdShownAlready = true;
                mAdSdk.showInterOpenAd(self);
            }
        }
    }

    public void onDestroy(SActivityBase self) {
        if (mAdSdk == null)
            return;

        mAdSdk.release(self);
    }

    //返回是否为有效的调用
    public boolean onBackPressed(SActivityBase self) {
        if (self == null)
            return false;

        int rid = self.adNotifyBarResId();
        if (rid == 0)
            return false;

        SAdNotifyBar anb = self.findViewById(rid);
        if (anb != null && anb.isShowing()) {
            anb.dismiss();
            return true;
        }

        return false;
    }

    /**
     * A missing SDK counts as forbidden.
     */
    public boolean adCtrlForbidden() {
        return mAdSdk == null || mAdSdk.adCtrlForbidden();
    }

    /**
     * Any earlier handler is cancelled first so two polls never run at once; the host is kept for
     * the runnable and the first check is posted immediately.
     */
    private void startCheckInterOpenAds(SActivityBase self) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mChkInterOpenAdRunnable);
            mHandler = null;
        }

        if (!mInterOpenEnabled) {
            return;
        }

        log("luvqinqin startCheckInterOpenAds");
        mHost = self;
        mCheckCnt = 0;
        mHandler = new SHandler();
        mHandler.post(mChkInterOpenAdRunnable);
    }

    /**
     * Also resets mAdShownAlready and mCheckCnt, so the next startCheckInterOpenAds starts from a
     * clean state.
     */
    private void stopCheckRunnable() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mChkInterOpenAdRunnable);
            mHandler = null;
        }

        mAdShownAlready = false;
        mCheckCnt = 0;
    }

    //准备显示时调用
    public void beforeResume(SActivityBase self) {
        if (mAdSdk == null || self == null)
            return;

        if (mAdSdk.forbidden()) {
            return;
        }

        // setJustShowCnLaunchDlg makes the main activity skip this setup once; the flag is cleared
        // on that skip.
        if (self.isMainActivity() && mJustShowCnLaunchDlg) {
            mJustShowCnLaunchDlg = false;
            return;
        }

        // Ads are fetched only after a successful init, on an activity with a notify bar, and
        // after the no-ads trial period.
        init(self, (success) -> {
            if (!success || self.adNotifyBarResId() == 0)
                return;

            //正常进行广告拉取
            if (withinNoAdsTrialPeriod()) {
                log("...... withinNoAdsTrialPeriod ......");
            } else {
                mAdSdk.fetch(self);
            }
        });

        // Runs right after init is started, without waiting for its callback.
        askPermission(self);
    }

    //不可见但没有消除时调用
    public void onPause(SActivityBase self) {
        // The paused flag keeps any later poll from showing an ad; the notify bar is released as
        // well.
        mPaused = true;
        stopCheckRunnable();

        if (self != null) {
            int rid = self.adNotifyBarResId();
            if (rid != 0) {
                SAdNotifyBar anb = self.findViewById(rid);
                if (anb != null) {
                    anb.release();
                }
            }

        }
    }

    //可见时调用
    public void onResume(SActivityBase self) {
        // An ad displayed before this resume is reported to the SDK and marks mAdJustShown for the
        // member-dialog step below.
        if (mAdsAlreayDisplayed) {
            mAdsAlreayDisplayed = false;
            if (mAdSdk != null) {
                mAdSdk.setInterOpenAdFinished();
            }
            onAdJustShown();
        }

        mPaused = false;
        if (mAdSdk == null)
            return;

        log("luvqinqin onResume: " + mAdJustShown);
        // Stops here for eligible SNoAds activities, activities whose resume is already finished,
        // or forbidden ads.
        if ((self instanceof SNoAds && ((SNoAds)self).eligible()) ||
                self.resumeFinished() || mAdSdk.forbidden())
            return;

        log("luvqinqin onResume: 2");
        //示无广告的会员提示
        if (mAdSdk != null && mAdSdk.allowRoutineMemDlg() && toShowMemDlg(self))
            {
                mAdJustShown = false;
                return;
            }

        log("luvqinqin mAdJustShown: " + mAdJustShown);
        // Shows the post-ad member dialog unless askJoinMember already showed one before this ad;
        // the skip flag applies only once.
        if (mAdJustShown) {
            mAdJustShown = false;
            if (!mMemDlgAfterAdSkipOnce) {
                askJoinMember(self, false);
            }
            mMemDlgAfterAdSkipOnce = false;
            return;
        }

        log("luvqinqin onResume: 3 mInterOpenEnabled: " + mInterOpenEnabled);
        // Inter-open ad polling is preferred; a pop ad is shown only when open ads are not
        // allowed.
        if (mAdSdk.openAdsAllowed()) {
            startCheckInterOpenAds(self);
            return;
        }

        log("luvqinqin onResume: 4");
        if (mAdSdk.popAdsEnabled()) {
            show(self);
            return;
        }

        log("luvqinqin onResume: 5");
    }

    /**
     * Returns true when a dialog is scheduled. Example: last 1000 and now 50000 gives 1000 + 86400
     * = 87400 >= 50000, so no dialog; now 90000 shows it. A last time later than now also shows
     * it.
     */
    private boolean toShowMemDlg(SActivityBase self) {
        if (SAppInfo.paymentDisallowed(self)) {
            return false;
        }

        if (mAdSdk.forbidden()) {
            return false;
        }

        long lastMemDTime = SConfigsBase.getMemDlgShowTimestamp();
        long nowTime = STimestamp.getCurEpoch();
        if (STimestamp.ISNULL(lastMemDTime))
            return false;

        if (lastMemDTime <= nowTime && lastMemDTime + SHOW_MEM_DLG_INTERVAL >= nowTime)
            return false;

        // The new timestamp is stored inside the 50 ms delayed task, just before the dialog opens.
        new SHandler().postDelayed(() -> {
            SConfigsBase.setMemDlgShowTimestamp(nowTime);
            SJoinMemberDlg.showDialog(self, () -> {
                mAdSdk.askMemberOnFinished();
            });
        }, 50);

        return true;
    }

    /**
     * With interstitialAdTrigger set, closing the dialog marks the skip flag and shows the
     * inter-open ad, so the resume after that ad does not ask again.
     */
    public void askJoinMember(SActivityBase self, boolean interstitialAdTrigger) {
        if (mAdSdk == null || SAppInfo.paymentDisallowed(self))
            return;

        log("askJoinMember");
        mMemDlgAfterAdSkipOnce = false;
        SJoinMemberDlg.showDialog(self, () -> {
            mAdSdk.askMemberOnFinished();
            if (interstitialAdTrigger) {
                mMemDlgAfterAdSkipOnce = true;
                showInterOpenAd(self);
            }
        });
    }

    /**
     * A null initiate time counts as within the trial. Example: init 10000 and now 15000 gives
     * 15000 < 17200, so within; at 17200 it is over.
     */
    private boolean withinNoAdsTrialPeriod() {
        long curTime = STimestamp.getCurEpoch();
        long initTime = SConfigsBase.getInitiateTime();
        boolean within = STimestamp.ISNULL(initTime) || curTime < initTime + NO_ADS_TRIAL_PERIOD;
        Log.i(TAG, "[SYS] IN withinNoAdsTrialPeriod? " + (within ? "YES" : "no"));
        return within;
    }

    /**
     * Stores the same time as the open, pop and act ad show timestamps.
     */
    public void passOnce(long tmpTime) {
        SConfigsBase.setOpenAdShowTimestamp(tmpTime);
        SConfigsBase.setPopAdShowTimestamp(tmpTime);
        SConfigsBase.setActAdShowTimestamp(tmpTime);
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    public interface AdInitCallback {
        void onDone(boolean success);
    }

    public interface SNoAds{
        boolean eligible();
    }

    public interface ShowOpenAdCallback {
        void finished();
    }
}
