/*
 * Base for ad SDK adapters driven by SAdController. Most hooks are no-ops or return false, so a
 * subclass enables only what it overrides, while fetch, show, askMemberOrWatchVideo,
 * askMemberOnFinished and playRewardedAd must be implemented. It keeps a bit mask of open dialogs,
 * which ready() checks. forbidden() decides from the account's VIP state and from server flag
 * letters matched to the app channel.
 */
package com.velsadex.slib.business;

import android.app.Application;
import android.util.Log;
import android.widget.FrameLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;

public abstract class SAdSdkBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SAdSdkBase";

    /**
     * Read from the app in onAppCreate; adCtrlForbidden switches on it, so onAppCreate must run
     * before that switch is reached.
     */
    private static String sChannel;
    //in seconds, ads postponed after the member dialog is shown
    private static final int ADS_DELAY_AFTER_MEM_DLG = 20;

    //为 0，不是正在显示的对话框，否则有正在显示的对话框
    private int mDialogMask = 0;

    public void onAppCreate(Application app) {
        sChannel = SAppInfo.getChannel(app);
    }

    /**
     * Clears every dialog bit at app start.
     */
    public void onAppStart() {
        mDialogMask = 0;
    }

    public void init(SActivityBase self, SAdController.AdInitCallback callback) {}

    public boolean needAskPermission() {
        return false;
    }

    public void requestPermissionIfNecessary(SActivityBase self) {}

    //初始化后立即调用一次该函数，以便提前拉取广告
    public abstract void fetch(SActivityBase self);

    public abstract void show(SActivityBase self);

    public void setInterOpenAdFinished() {};

    public void showInterOpenAd(SActivityBase self) {};

    public boolean isInterOpenAdAvailable() { return false; };

    public boolean needShowAnb() {
        return true;
    }

    public abstract boolean askMemberOrWatchVideo();
    public abstract void askMemberOnFinished();

    public boolean allowRoutineMemDlg() {
        return false;
    }

    /**
     * Keeps only the low four bits (ids 0..3) and is ready when none of them is set.
     */
    public boolean ready(SActivityBase self) { // by whether dialogs are displayed
        mDialogMask &= 0x0f;
        return mDialogMask == 0;
    }

    /**
     * Ids outside 0..3 are ignored. Example: opening id 2 sets bit 4, and closing it clears that
     * bit only.
     */
    public final void setDialogOpened(int id, boolean opened) {
        log("misqinqin setDialogOpened " + id + " -> " + opened);
        if (id >= 0 && id < SAdController.DIALOG_ID_MAX) {
            int bit = 1 << id;
            if (opened)
                mDialogMask |= bit;
            else
                mDialogMask &= ~bit;
        }
        log("misqinqin mask " + mDialogMask);
    }

    /**
     * Empty flags or a "T" allow ads. Otherwise the channel needs its letter, H for Huawei, Y for
     * Play and G for Global or any other channel; for example Play with flags "GH" is forbidden.
     */
    public boolean adCtrlForbidden() {
        String flags = SConfigsBase.getServerFlags();
        if (flags.isEmpty()) {
            return false;
        } else {
            log("flags: " + flags);
            if (flags.contains("T")) {
                return false;
            }

            switch (sChannel) {
                case "Huawei": {
                    if (flags.contains("H"))
                        return false;
                } break;

                case "Global": {
                    if (flags.contains("G"))
                        return false;
                } break;

                case "Play": {
                    if (flags.contains("Y"))
                        return false;
                } break;

                default: {
                    if (flags.contains("G"))
                        return false;
                } break;
            }

            return true;
        }
    }

    /**
     * Example: 3 used days returns 50; up to 2 days returns 100, and 5 or more returns 20.
     */
    public int adIntervalPercent() {
        int usedDays = SConfigsBase.getUsedDays();
        log("luvqinqin USED DAYS: " + usedDays);
        if (usedDays <= 2) {
            return 100;
        }
        if (usedDays <= 4) {
            return 50;
        }
        return 20;
    }

    /**
     * VIP accounts are forbidden ads before any server flag is checked.
     */
    public boolean forbidden() {
        SUsrAcc account = SUsrAcc.current();
        if (account.isVip()) {
            log("Skip ads for VIP -------------");
            return true;
        }

        return adCtrlForbidden();
    }

    public boolean showPrivacySettingsMenu() { return false; }

    public boolean forceRecommendedAdsOptionOff() { return false; }

    public void setRecommendedAdsOn(boolean on) {}

    /**
     * False inside the window from the member-dialog time to 20 seconds later, inclusive. Example:
     * stored 1000 gives false for 1000..1020 and true for 1021 or 999.
     */
    public boolean notAtAdPostponePeriod(long curTime) {
        long timeAndDelay = SConfigsBase.getMemDlgShowTimestamp();
        if (!STimestamp.ISNULL(timeAndDelay)) {
            timeAndDelay += ADS_DELAY_AFTER_MEM_DLG;
        }
        return curTime > timeAndDelay ||
                curTime < timeAndDelay - ADS_DELAY_AFTER_MEM_DLG;
    }

    public int getTypeNameRes() {
        return R.string.slib_ad_dlg_ad;
    }

    public boolean openAdsAllowed() {
        return false;
    }

    public boolean popAdsEnabled() {
        return false;
    }

    public boolean splashOpenAdEnabled(SActivityBase self) {return false;}

    public void fetchOpenAd(SActivityBase self) {}

    public boolean openAdAvailable() {
        return false;
    }

    public void openAdOnRelease(FrameLayout adsContainer) {}

    public interface RewardedAdEventHandler {
        void onDone(boolean rewarded);
    }

    public abstract void playRewardedAd(SActivityBase self, RewardedAdEventHandler handler);

    /**
     * The default finishes at once, so callers waiting on the callback are not left hanging.
     */
    public void showOpenAd(SActivityBase self, FrameLayout adsContainer, SAdController.ShowOpenAdCallback callback) {
        if (callback != null)
            callback.finished();
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    public void release(SActivityBase self) {}
}
