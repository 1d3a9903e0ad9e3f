package com.velsadex.qcountdays;

import com.velsadex.slib.ad.android.SApplication;
import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.ad.business.SPaySdk;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;

/**
 * Configures the widgets and hands the ad and payment SDKs to their controllers before any
 * activity or widget update runs.
 */
public class MainApplication extends SApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        WidgetConfigures.init();

        SAdSdk adSdk = new SAdSdk();
        adSdk.onAppCreate(this);
        SAdController.getInstance().setSdk(adSdk);
        SPayController.getInstance().setSdk(new SPaySdk(), this);
    }
}
