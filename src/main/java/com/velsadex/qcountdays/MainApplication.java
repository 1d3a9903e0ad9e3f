/*
 * Sets up process-wide state once, when the app process starts: the widget configuration, the ad
 * and payment controllers, the notification resources and the periodic reminder job. The resource
 * loader is installed before the job is scheduled, so any reminder the job builds can find its
 * icons and strings. Each controller receives its SDK here, so nothing that reaches a controller
 * later sees it without one.
 */
package com.velsadex.qcountdays;

import android.content.Context;

import com.velsadex.slib.ad.android.SApplication;
import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.ad.business.SPaySdk;
import com.velsadex.slib.android.SJobServiceBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.core.SNotifyController;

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
        // The SDK receives the application first and is only then handed to the controller.
        adSdk.onAppCreate(this);
        SAdController.getInstance().setSdk(adSdk);
        SPayController.getInstance().setSdk(new SPaySdk(), this);

        // The reminders DataController saves carry a content key ("0" on the day, "1" the day
        // before, "a" records to archive, none for "XX days before"), read here.
        SNotifyController.setResLoader(new SNotifyController.ResLoader() {
            @Override
            public int getSmallIconId() {
                return R.drawable.ic_notification;
            }

            @Override
            public int getLargeIconId() {
                return R.drawable.ic_notification;
            }

            @Override
            public int getDefaultTitleStrId() {
                return R.string.app_name;
            }

            @Override
            public int getDefaultContentStrId(String identifier) {
                // Any key not listed, including the "XX days before" reminders, falls back to the
                // days-before text. Switching on a String throws for null, so every saved reminder
                // needs a key.
                switch (identifier) {
                    case "0":
                        return R.string.notify_on_the_day;
                    case "1":
                        return R.string.notify_one_day_before;
                    case "a":
                        return R.string.notify_records_to_archive;
                    default:
                        return R.string.notify_days_before;
                }
            }
        });

        // Reminders are also checked by a periodic job, not only while MainActivity runs.
        NotifyJobService.schedule(this, new SJobServiceBase.EventHandler() {
            @Override
            public void onStart(Context context) {
                // The check needs only the context the job passes in, so it runs with no activity
                // open.
                DataController.checkForNotification(context);
            }

            @Override
            public void onStop() {
            }
        });
    }
}
