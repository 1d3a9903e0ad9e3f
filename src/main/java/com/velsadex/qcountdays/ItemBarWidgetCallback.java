/*
 * Renders the bar-shaped home-screen widget for one record. loadJson() fetches the record and
 * passes it on as a JSON string, using an empty string when there is no record; onUpdate() later
 * parses that string into RemoteViews. The display has three exclusive states. Password protection
 * of widgets hides the content behind a lock message. Missing or unparsable data shows an empty
 * prompt. Otherwise the title, date and day pieces are shown. After loading, notification checks
 * run, and a null mapping-layout list leaves a single fixed layout.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SWidgets;

import java.util.List;

public class ItemBarWidgetCallback implements SWidgets.Callback {
    private static final boolean DEBUG = false;
    private static final String TAG = "ItemBarWidgetCallback";

    @Override
    public void onUpdate(RemoteViews views, Context context, int id, String json) {
        log("dbgtrace BAR onUpdate: " + id);
        if (views == null || context == null) return;

        // Settings are reloaded on each update because this can run in a fresh process where the
        // protection flags are not yet loaded.
        Configs.load(context);
        Record.WidgetData data = null;
        if (json != null && !json.isEmpty()) data = Record.getWidgetData(json);

        // The refresh tap is attached only when a record parsed. Its intent carries this widget
        // kind's ID and the widget instance id.
        if (data != null) {
            views.setOnClickPendingIntent(R.id.wdg_sgi_iv_refresh, SWidgets.makeNotifyPendingIntent(context, ItemBarWidgetProvider.ID, id));
        }
        // Protection is checked before data, so a protected widget never shows record content even
        // when data is present.
        if (Configs.needPasswordProtection() && Configs.needProtectWidgets()) {
            views.setViewVisibility(R.id.wdg_sgi_lay_info, View.VISIBLE);
            views.setViewVisibility(R.id.wdg_sgi_lay_unit, View.INVISIBLE);
            views.setViewVisibility(R.id.wdg_sgi_iv_refresh, View.INVISIBLE);
            // Line breaks are stripped so the lock message fits on the bar's single text line.
            views.setTextViewText(R.id.wdg_sgi_tv_info, context.getString(R.string.slib_password_protecting).replace("\n", ""));
            views.setImageViewResource(R.id.wdg_sgi_iv_info, R.drawable.img_me_password_b);
        } else if (data == null) {
            views.setViewVisibility(R.id.wdg_sgi_lay_info, View.VISIBLE);
            views.setViewVisibility(R.id.wdg_sgi_lay_unit, View.INVISIBLE);
            views.setViewVisibility(R.id.wdg_sgi_iv_refresh, View.INVISIBLE);
            views.setTextViewText(R.id.wdg_sgi_tv_info, context.getString(R.string.widget_empty));
            views.setImageViewResource(R.id.wdg_sgi_iv_info, R.drawable.img_widget_click_b);
        } else {
            views.setViewVisibility(R.id.wdg_sgi_lay_info, View.INVISIBLE);
            views.setViewVisibility(R.id.wdg_sgi_lay_unit, View.VISIBLE);
            views.setViewVisibility(R.id.wdg_sgi_iv_refresh, View.VISIBLE);
            views.setTextViewText(R.id.wdg_sgi_tv_title, data.title);
            views.setTextViewText(R.id.wdg_sgi_tv_date, data.date);
            // Record.showDays fills the three number and three unit text views from the parsed
            // data.
            Record.showDays(views, data,
                    R.id.wdg_sgi_tv_days1, R.id.wdg_sgi_tv_days2, R.id.wdg_sgi_tv_days3,
                    R.id.wdg_sgi_tv_u1, R.id.wdg_sgi_tv_u2, R.id.wdg_sgi_tv_u3);
        }
    }

    @Override
    public void loadJson(Context context, int appWidgetId, int itemId, SWidgets.LoadJsonCallback callback) {
        log("dbgtrace loadJson ----- " + appWidgetId + " and " + itemId);
        DataController.major(context).queryWidgetRecord(itemId, (record) -> {
            // The record is serialized for normal-item placement. An empty string makes onUpdate()
            // show the empty state.
            String json = record != null ? record.getWidgetJson(context, Record.PLACE_NORMAL_ITEM) : "";
            if (callback != null) callback.onDone(json);
        });
    }

    @Override
    public void onLoadFinished(Context context) {
        DataController.checkForNotification(context);
    }

    @Override
    public void onClick(Context context, long itemId) {
        log("dbgtrace onClick: " + itemId);
    }

    @Override
    public int getLayoutId() {
        return R.layout.widget_layout_item_bar;
    }

    @Override
    public int getBodyResId() {
        // The platform background id serves as the body of this widget layout.
        return android.R.id.background;
    }

    @Override
    public List<SWidgets.MappingLayout> getMappingLayouts() {
        return null;
    }

    private static void log(String str) {
    }
}
