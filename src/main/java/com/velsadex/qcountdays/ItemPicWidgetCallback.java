/*
 * Fills a picture-style home-screen widget for one record, working under the SWidgets.Callback
 * contract. loadJson asks DataController for the record bound to a widget and returns that
 * record's widget JSON through the given callback. onUpdate parses a JSON string with
 * Record.getWidgetData and sets the RemoteViews to one of three states: a password-lock notice, an
 * empty-widget prompt, or the record's title, date, background and days. When parsing succeeds,
 * the refresh button gets a notify intent keyed by ItemPicWidgetProvider.ID and the widget id.
 */
package com.velsadex.qcountdays;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SWidgets;

import java.util.List;

public class ItemPicWidgetCallback implements SWidgets.Callback {
    private final static String TAG = "ItemPicWidgetCallback";
    private final static boolean DEBUG = false;

    @Override
    public int getLayoutId() {
        return R.layout.widget_layout_item_pic;
    }

    @Override
    public int getBodyResId() {
        return android.R.id.background;
    }

    @Override
    public List<SWidgets.MappingLayout> getMappingLayouts() {
        // No mapping layouts are supplied for this widget.
        return null;
    }

    @Override
    public void onUpdate(RemoteViews v, Context c, final int wid, String json) {
        log("wdgdbg PIC onUpdate: " + wid);
        // Without views or a context there is nothing to draw, so the update is skipped.
        if (v == null || c == null) return;

        // Settings are loaded here so the protection checks below read them from this context.
        Configs.load(c);
        Record.WidgetData wdata = null;
        // A null or empty JSON leaves wdata null, which leads to the empty-state branch unless
        // protection is on.
        if (json != null && !json.isEmpty()) {
            wdata = Record.getWidgetData(json);
        }
        if (wdata != null) {
            // The refresh tap is wired only when data parsed, so the empty and locked states get
            // no refresh intent from here.
            v.setOnClickPendingIntent(R.id.wdg_pic_iv_refresh, SWidgets.makeNotifyPendingIntent(c, ItemPicWidgetProvider.ID, wid));
        }
        // Protection takes precedence over data: even a valid record is hidden and only the lock
        // message and icon show. The line breaks in the string are removed so the notice reads as
        // one line.
        if (Configs.needPasswordProtection() && Configs.needProtectWidgets()) {
            v.setViewVisibility(R.id.wdg_pic_lay_info, View.VISIBLE);
            v.setViewVisibility(R.id.wdg_pic_lay_content, View.INVISIBLE);
            v.setViewVisibility(R.id.wdg_pic_iv_refresh, View.INVISIBLE);
            v.setViewVisibility(R.id.wdg_pic_iv_bg, View.INVISIBLE);
            v.setViewVisibility(R.id.wdg_pic_lay_mask, View.INVISIBLE);
            v.setTextViewText(R.id.wdg_pic_tv_info, c.getString(R.string.slib_password_protecting).replace("\n", ""));
            v.setImageViewResource(R.id.wdg_pic_iv_info, R.drawable.img_me_password_b);
        } else {
            // Empty state: the same five views as the lock state are toggled, but the text and
            // icon prompt the user to tap the widget.
            if (wdata == null) {
                v.setViewVisibility(R.id.wdg_pic_lay_info, View.VISIBLE);
                v.setViewVisibility(R.id.wdg_pic_lay_content, View.INVISIBLE);
                v.setViewVisibility(R.id.wdg_pic_iv_refresh, View.INVISIBLE);
                v.setViewVisibility(R.id.wdg_pic_iv_bg, View.INVISIBLE);
                v.setViewVisibility(R.id.wdg_pic_lay_mask, View.INVISIBLE);
                v.setTextViewText(R.id.wdg_pic_tv_info, c.getString(R.string.widget_empty));
                v.setImageViewResource(R.id.wdg_pic_iv_info, R.drawable.img_widget_click_b);
            } else {
                // Content state is the exact inverse of the info state: the info layout is hidden
                // and the content, refresh, background and mask views are shown.
                v.setViewVisibility(R.id.wdg_pic_lay_info, View.INVISIBLE);
                v.setViewVisibility(R.id.wdg_pic_lay_content, View.VISIBLE);
                v.setViewVisibility(R.id.wdg_pic_iv_refresh, View.VISIBLE);
                v.setViewVisibility(R.id.wdg_pic_iv_bg, View.VISIBLE);
                v.setViewVisibility(R.id.wdg_pic_lay_mask, View.VISIBLE);
                v.setTextViewText(R.id.wdg_pic_tv_title, wdata.title);
                v.setTextViewText(R.id.wdg_pic_tv_date, wdata.date);
                Record.showBgImage(v, c, wdata, R.id.wdg_pic_iv_bg, 960, 500);
                // The day count is spread over three number views and three unit views, which
                // Record.showDays fills from the parsed data.
                Record.showDays(v, wdata, R.id.wdg_pic_tv_days1, R.id.wdg_pic_tv_days2, R.id.wdg_pic_tv_days3,
                        R.id.wdg_pic_tv_u1, R.id.wdg_pic_tv_u2, R.id.wdg_pic_tv_u3);
            }
        }
    }

    @Override
    public void loadJson(final Context c, final int appWidgetId, int rid, final SWidgets.LoadJsonCallback cb) {
        log("wdgdbg loadJson ----- " + appWidgetId + " and " + rid);
        // A missing record still reports an empty string rather than null, which onUpdate maps to
        // the empty state; the callback is skipped only when cb itself is null.
        DataController.major(c).queryWidgetRecord(rid, (Record rcd) -> {
            String json = "";
            if (rcd != null)
                json = rcd.getWidgetJson(c, Record.PLACE_WIDGET_BLOCK);
            if (cb != null)
                cb.onDone(json);
        });
    }

    @Override
    public void onLoadFinished(Context c) {
        // Each completed load is followed by a notification check in DataController.
        DataController.checkForNotification(c);
    }

    @Override
    public void onClick(Context c, long wid) {
        // Taps are only logged; the refresh action comes from the pending intent set in onUpdate.
        log("wdgdbg onClick: " + wid);
    }

    private static void log(String info) {
        if (DEBUG) Log.d(TAG, info);
    }
}
