/*
 * Decides whether ads may run and drives interstitial loading and showing for a host activity.
 * init starts the Mobile Ads SDK once, using the application instance. loadAd and showAd both
 * check adForbidden first, then delegate to the shared SInterstitialAd singleton. getUnitId reads
 * ad unit ids from the app manifest's meta-data and is used by both ad classes.
 */
package com.velsadex.slib.ad.activity.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAdControllerBase;
import com.velsadex.slib.ad.android.SApplication;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;

public class SAdController extends SAdControllerBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SAdController";
    private static void log(String log) {if (DEBUG) Log.i(TAG, log);}


    private SApplication mApp = null;

    @Override
    public void init() {
        // mApp being null is the only guard, so initialize runs just on the first init call.
        if (mApp == null) {
            mApp = SApplication.getInstance();
            MobileAds.initialize(mApp, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });
        }
    }

    @Override
    public boolean isAdAvailable() {
        if (adForbidden()) {
            return false;
        }
        return SInterstitialAd.getInstance().isAdAvailable();
    }

    @Override
    public void loadAd(SActivityBase host) {
        if (adForbidden()) {
            return;
        }

        log("loadAd");
        // Replaces whatever handler the singleton held, so later interstitial events call finish
        // here whether they succeed or fail.
        SInterstitialAd.getInstance().setAdEventHandler(new SInterstitialAd.AdEventHandler() {
            @Override
            public void done() {
                log("done");
                finish();
            }

            @Override
            public void fail(String code) {
                log("ERR: " + code);
                finish();
            }
        });
        SInterstitialAd.getInstance().fetchAd(host);
    }

    @Override
    public void showAd(SActivityBase host) {
        if (adForbidden()) {
            return;
        }

        log("showAd");
        SInterstitialAd.getInstance().showAd(host);
    }

    /**
     * Checks run in this order: a VIP account always blocks ads; empty or missing flags allow
     * them; "T" allows every channel; otherwise the channel needs its own letter. For example,
     * flags "G" block ads on "Huawei" but allow them on "Global". The account assets are reloaded
     * on every call.
     */
    private boolean adForbidden() {
        SUserAcc userAcc = new SUserAcc();
        userAcc.loadAssets();
        if (userAcc.isVip()) {
            log("Skip ads for VIP -------------");
            return true;
        }

        String flags = SConfigsBase.getServerFlags();
        if (flags == null || flags.isEmpty()) {
            return false;
        }

        log("flags: " + flags);
        if (flags.contains("T")) {
            // all open
            return false;
        }

        switch (SAdController.sChannel) {
            case "Huawei":
                if (flags.contains("H")) {
                    return false;
                }
                break;
            case "Global":
                if (flags.contains("G")) {
                    return false;
                }
                break;
            default:
                // "Play" and any other channel
                if (flags.contains("Y")) {
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Returns the meta-data value only if it is longer than one character. A shorter value, a
     * missing key or a NameNotFoundException all yield an empty string. The log line masks the id.
     */
    public static String getUnitId(Context host, String metaKey) {
        String unitId;
        try {
            ApplicationInfo ai = host.getPackageManager().getApplicationInfo(host.getPackageName(), PackageManager.GET_META_DATA);
            unitId = ai.metaData.getString(metaKey);
            if (unitId != null && unitId.length() > 1) {
                log("unitId: ***");
                return unitId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }
        return "";
    }
}
