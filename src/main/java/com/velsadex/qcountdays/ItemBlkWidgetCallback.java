/*
 * Renders the block-shaped home-screen widget for one record, with the same flow as the bar
 * widget. loadJson() turns the queried record into JSON, using an empty string when there is none.
 * onUpdate() reloads settings and picks one of three exclusive states: a lock message when widgets
 * are password-protected, an empty prompt when no data parsed, or the title, date and day pieces.
 * The refresh tap is attached only when data exists. On builds where SBuild.isS() is true, two
 * layouts keyed by size are offered, so a smaller size can use the compact layout.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SWidgets;

import java.util.ArrayList;
import java.util.List;

public class ItemBlkWidgetCallback implements SWidgets.Callback {
    private static final boolean DEBUG = false;
    private static final String TAG = "ItemBlkWidgetCallback";

    @Override
    public void onUpdate(RemoteViews views, Context context, int id, String json) {
        log("dbgtrace BLK onUpdate: " + id);
        if (views == null || context == null) return;

        // Settings load first so the protection check below sees current values.
        Configs.load(context);
        Record.WidgetData data = null;
        if (json != null && !json.isEmpty()) data = Record.getWidgetData(json);

        if (data != null) {
            // The refresh intent combines this kind's ID with the instance id so the library can
            // route the tap back to this widget.
            views.setOnClickPendingIntent(R.id.wdg_blk_iv_refresh, SWidgets.makeNotifyPendingIntent(context, ItemBlkWidgetProvider.ID, id));
        }
        // The lock state wins over both other states, so record content stays hidden whenever
        // widget protection is on.
        if (Configs.needPasswordProtection() && Configs.needProtectWidgets()) {
            views.setViewVisibility(R.id.wdg_blk_lay_info, View.VISIBLE);
            views.setViewVisibility(R.id.wdg_blk_lay_content, View.INVISIBLE);
            views.setViewVisibility(R.id.wdg_blk_iv_refresh, View.INVISIBLE);
            views.setTextViewText(R.id.wdg_blk_tv_info, context.getString(R.string.slib_password_protecting).replace("\n", ""));
            views.setImageViewResource(R.id.wdg_blk_iv_info, R.drawable.img_me_password_b);
        } else if (data == null) {
            views.setViewVisibility(R.id.wdg_blk_lay_info, View.VISIBLE);
            views.setViewVisibility(R.id.wdg_blk_lay_content, View.INVISIBLE);
            views.setViewVisibility(R.id.wdg_blk_iv_refresh, View.INVISIBLE);
            views.setTextViewText(R.id.wdg_blk_tv_info, context.getString(R.string.widget_empty));
            views.setImageViewResource(R.id.wdg_blk_iv_info, R.drawable.img_widget_click_b);
        } else {
            views.setViewVisibility(R.id.wdg_blk_lay_info, View.INVISIBLE);
            views.setViewVisibility(R.id.wdg_blk_lay_content, View.VISIBLE);
            views.setViewVisibility(R.id.wdg_blk_iv_refresh, View.VISIBLE);
            views.setTextViewText(R.id.wdg_blk_tv_title, data.title);
            views.setTextViewText(R.id.wdg_blk_tv_date, data.date);
            // Fills the three number and three unit text views of the content layout from the
            // parsed record.
            Record.showDays(views, data,
                    R.id.wdg_blk_tv_days1, R.id.wdg_blk_tv_days2, R.id.wdg_blk_tv_days3,
                    R.id.wdg_blk_tv_u1, R.id.wdg_blk_tv_u2, R.id.wdg_blk_tv_u3);
        }
    }

    @Override
    public void loadJson(Context context, int appWidgetId, int itemId, SWidgets.LoadJsonCallback callback) {
        log("dbgtrace loadJson ----- " + appWidgetId + " and " + itemId);
        DataController.major(context).queryWidgetRecord(itemId, (record) -> {
            // Passes PLACE_WIDGET_BLOCK to getWidgetJson where the bar widget passes
            // PLACE_NORMAL_ITEM; empty string on no records means empty state.
            String json = record != null ? record.getWidgetJson(context, Record.PLACE_WIDGET_BLOCK) : "";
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
        return R.layout.widget_layout_item_blk;
    }

    @Override
    public int getBodyResId() {
        // Unlike the bar widget, which uses the platform background id, this layout names its own
        // body view.
        return R.id.wdg_blk_lay_body;
    }

    @Override
    public List<SWidgets.MappingLayout> getMappingLayouts() {
        // Before that build level, null keeps the single layout from getLayoutId().
        if (!SBuild.isS()) return null;

        List<SWidgets.MappingLayout> layouts = new ArrayList<>();
        // The two entries map a 100x136 size to the compact layout and a 100x180 size to the full
        // layout.
        layouts.add(new SWidgets.MappingLayout(100.0f, 136.0f, R.layout.widget_layout_item_blk_min));
        layouts.add(new SWidgets.MappingLayout(100.0f, 180.0f, R.layout.widget_layout_item_blk));

        return layouts;
    }

    private static void log(String str) {
    }
}
