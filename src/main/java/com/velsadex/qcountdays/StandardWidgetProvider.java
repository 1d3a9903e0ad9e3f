/*
 * Builds one RemoteViews and applies it to every instance of the home-screen widget. Both the
 * framework's onUpdate and any broadcast reaching onReceive end in the private onUpdate. That
 * method reloads Configs and picks one of three layouts: password-protected, no record, or the
 * standard countdown. Only the standard case fills in title, background, day counts and date from
 * the widget1 settings. Every layout gets a tap action that opens MainActivity.
 */
package com.velsadex.qcountdays;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.platform.SImageManager;

public class StandardWidgetProvider extends AppWidgetProvider {
    private static final boolean DEBUG = false;
    private static final String TAG = "StdWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("onUpdate");

        onUpdate(context, appWidgetManager, appWidgetIds, null);
    }

    /**
     * Any exception while building or applying the views is caught here, so it never leaves the
     * broadcast. The message is logged only when DEBUG is true.
     */
    private void onUpdate(Context context, AppWidgetManager appWidgetManager,
                          int[] appWidgetIds, Bundle extras) {
        try {
            log("extras: " + (extras == null ? "":extras.toString()));

            appWidgetManager.updateAppWidget(appWidgetIds, getRemoteViews(context));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    private RemoteViews getRemoteViews(Context context) {
        Configs.load(context);

        int layId;
        String title = Configs.getWidget1Title();
        // Password protection takes priority over the title check. The title is nulled so the
        // content block below is skipped and no record data reaches the locked layout.
        if (Configs.needPasswordProtection()) {
            layId = R.layout.widget_pass_prot;
            title = null;
        } else if (title == null || title.isEmpty()) {
            layId = R.layout.widget_no_record;
        } else {
            layId = R.layout.widget_standard;
        }
        RemoteViews v = new RemoteViews(context.getPackageName(), layId);
        if (title != null && !title.isEmpty()) {
            int dEpoch = Configs.getWidget1Depoch();
            int method = Configs.getWidget1Method();
            int pattern = Configs.getWidget1Pattern();
            Record.WidgetData wd = Record.makeWidgetData(Record.PLACE_WIDGET_BLOCK, context, dEpoch, method, pattern);
            wd.bg = Configs.getWidget1ImageId();
            // When the stored image ID is not usable, the background falls back to the saved image
            // URI, rotated by the degree SImageManager reports for it.
            if (!Record.imageIdAvailable(wd.bg)) {
                wd.uri = Configs.getWidget1ImageUri();
                wd.degree = SImageManager.getInstance().getImageRotateDegree(context, wd.uri);
            }
            Record.showBgImage(v, context, wd, R.id.wdg_std_iv_bg, 960, 500);
            v.setTextViewText(R.id.wdg_std_tv_title, title);
            Record.showDays(v, wd,
                    R.id.wdg_std_tv_days1, R.id.wdg_std_tv_days2, R.id.wdg_std_tv_days3,
                    R.id.wdg_std_tv_u1, R.id.wdg_std_tv_u2, R.id.wdg_std_tv_unit);
            v.setTextViewText(R.id.wdg_std_tv_date, Record.getDepochString(dEpoch, true));
        }

        Intent intentMain = new Intent(context, MainActivity.class);

        // The tap target uses request code 10401. FLAG_IMMUTABLE is chosen when
        // SBuild.isMarshmallow() is true, otherwise FLAG_UPDATE_CURRENT.
        v.setOnClickPendingIntent(R.id.wdg_std_lay_body,
                PendingIntent.getActivity(context, 10401, intentMain,
                        SBuild.isMarshmallow()?PendingIntent.FLAG_IMMUTABLE:PendingIntent.FLAG_UPDATE_CURRENT));
        return v;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Collects the IDs of all placed widgets of this provider class, so every instance is
        // refreshed whatever action the broadcast carries.
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        onUpdate(context, appWidgetManager, appWidgetIds, intent.getExtras());
        super.onReceive(context, intent);
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
