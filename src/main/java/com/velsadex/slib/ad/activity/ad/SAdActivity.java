/*
 * Full-screen ad activity whose loadAd and showAd choose the ad source from server flags. "P"
 * blocks ads, "O" uses the app-open ad singleton, and anything else uses the interstitial
 * singleton. When an ad is dismissed, or is not ready when showAd runs, the activity closes itself
 * through the handler it registered on that singleton.
 */
package com.velsadex.slib.ad.activity.ad;

import android.os.Bundle;
import android.util.Log;

import com.velsadex.slib.activity.SAdActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SAdActivity extends SAdActivityBase {
    private static final boolean DEBUG = true;
    private static final String TAG = "SAdActivity";
    private static void log(String log) {if (DEBUG) Log.i(TAG, log);}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadAd(String unitId) {
        String flags = SConfigsBase.getServerFlags();
        if (flags != null && !flags.isEmpty()) {
            log("flags: " + flags);
            if (flags.contains("P")) {
                // not allow play ads
                return;
            }
            if (flags.contains("O")) {
                SAppOpenAd.getInstance().fetchAd(this);
                SAppOpenAd.getInstance().setAdEventHandler(new SAppOpenAd.AdEventHandler() {
                    @Override
                    public void done() {
                        log("done");
                        close();
                    }

                    @Override
                    public void fail(String code) {
                        log("ERR: " + code);
                        if (code.equals(SAppOpenAd.ERR_NOT_READY_YET)) {
                            close();
                        }
                    }
                });
                return;
            }
        }
        // The interstitial singleton holds a single handler, so this replaces any handler
        // registered earlier, for example by SAdController.
        SInterstitialAd.getInstance().setAdEventHandler(new SInterstitialAd.AdEventHandler() {
            @Override
            public void done() {
                log("done");
                close();
            }

            @Override
            public void fail(String code) {
                log("ERR: " + code);
                if (code.equals(SInterstitialAd.ERR_NOT_READY_YET)) {
                    close();
                }
            }
        });
        SInterstitialAd.getInstance().fetchAd(this);
    }

    @Override
    protected void showAd() {
        super.showAd();
        String flags = SConfigsBase.getServerFlags();
        if (flags != null && !flags.isEmpty()) {
            log("flags: " + flags);
            if (flags.contains("P")) {
                // not allow play ads
                log("SAdActivity SYS Not allow PLAY ads");
                SHandler handler = new SHandler();
                handler.postDelayed(mRunnableNotAllow, 1000);
                return;
            }
            if (flags.contains("O")) {
                SAppOpenAd.getInstance().showAd(this);
                return;
            }
        }
        SInterstitialAd.getInstance().showAd(this);
    }

    /**
     * Records the last ad time as if an ad had been shown, then closes the activity.
     */
    private final Runnable mRunnableNotAllow = () -> {
        // not allow play ads
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
        close();
    };

    @Override
    protected String getMetaAdUnitId() {
        return null;
    }
}
