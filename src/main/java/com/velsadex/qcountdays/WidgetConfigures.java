/*
 * Registers the app's widget setup with SWidgets: the activity class, a callback for the standard
 * widget layout, and three extra providers with three callbacks listed in the same order. The
 * standard callback's loadJson gets the widget record list from DataController and turns it into
 * JSON. onUpdate parses that JSON and fills up to three unit rows of the RemoteViews, using the
 * view ids in ITEM_BAR_ELEMENTS. It shows an info panel instead when widgets are
 * password-protected or there is nothing to list.
 */
package com.velsadex.qcountdays;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SWidgets;

import java.util.List;

public class WidgetConfigures {
    private static final boolean DEBUG = false;
    private static final String TAG = "WidgetConfigures";

    /**
     * Holds the view ids for rows a, b and c in display order; its length of three caps how many
     * items onUpdate draws, so any items after the third are not shown.
     */
    private static final ItemBarElements[] ITEM_BAR_ELEMENTS = {
        new ItemBarElements(R.id.wdg_std_lay_unit_a,
                            R.id.wdg_std_tv_title_a,
                            R.id.wdg_std_tv_date_a,
                            R.id.wdg_std_tv_days1_a,
                            R.id.wdg_std_tv_days2_a,
                            R.id.wdg_std_tv_days3_a,
                            R.id.wdg_std_tv_u1_a,
                            R.id.wdg_std_tv_u2_a,
                            R.id.wdg_std_tv_u3_a),
        new ItemBarElements(R.id.wdg_std_lay_unit_b,
                            R.id.wdg_std_tv_title_b,
                            R.id.wdg_std_tv_date_b,
                            R.id.wdg_std_tv_days1_b,
                            R.id.wdg_std_tv_days2_b,
                            R.id.wdg_std_tv_days3_b,
                            R.id.wdg_std_tv_u1_b,
                            R.id.wdg_std_tv_u2_b,
                            R.id.wdg_std_tv_u3_b),
        new ItemBarElements(R.id.wdg_std_lay_unit_c,
                            R.id.wdg_std_tv_title_c,
                            R.id.wdg_std_tv_date_c,
                            R.id.wdg_std_tv_days1_c,
                            R.id.wdg_std_tv_days2_c,
                            R.id.wdg_std_tv_days3_c,
                            R.id.wdg_std_tv_u1_c,
                            R.id.wdg_std_tv_u2_c,
                            R.id.wdg_std_tv_u3_c),
    };

    public static void init() {
        SWidgets.configure.mainClass = MainActivity.class;
        SWidgets.configure.callback = new SWidgets.Callback() {
            @Override public int getLayoutId() {
                return R.layout.widget_layout_standard;
            }

            @Override public int getBodyResId() {
                return android.R.id.background;
            }

            @Override
            public List<SWidgets.MappingLayout> getMappingLayouts() {
                // Returning null supplies no mapping layouts for this widget.
                return null;
            }

            @Override
            public void onClick(Context context, long extra) {
                log("luvqinqin onClick: " + extra);
            }

            @Override
            public void loadJson(Context context, int appWidgetId, int itemId, SWidgets.LoadJsonCallback callback) {
                DataController.major(context).queryWidgetRecordList((records) -> {
                    // A null record list becomes "[]", so the callback always receives a JSON
                    // array string.
                    String json = (records != null) ? Record.getWidgetListJson(context, records) : "[]";
                    if (callback != null)
                        callback.onDone(json);
                });
            }

            @Override
            public void onLoadFinished(Context context) {
                DataController.checkForNotification(context);
            }

            @Override
            public void onUpdate(RemoteViews views, Context context, int appWidgetId, String json) {
                log("luvqinqin STD onUpdate: " + appWidgetId);

                if (views == null || context == null) return;

                // Settings are loaded first so the password checks further down read current
                // values.
                Configs.load(context);

                Record.WidgetListData listData = null;
                // A null or empty JSON string leaves listData null, which leads to the empty-list
                // panel below.
                if (json != null && !json.isEmpty())
                    listData = Record.getWidgetListData(json);

                if (listData != null) {
                    // The "X" in the string resource is replaced with the timestamp in "M-d H:mm"
                    // form, for example 7 March at 09:05 shows as "3-7 9:05".
                    views.setTextViewText(R.id.wdg_std_tv_upd, context.getString(R.string.slib_updated_at_x)
                            .replace("X", Record.getTimeString(listData.timestamp, "M-d H:mm")));
                    // One pending intent serves both the update-time text and the refresh icon, so
                    // tapping either has the same effect.
                    PendingIntent pi = SWidgets.makeNotifyPendingIntent(context, 0, 0);
                    views.setOnClickPendingIntent(R.id.wdg_std_tv_upd, pi);
                    views.setOnClickPendingIntent(R.id.wdg_std_iv_refresh, pi);
                }

                // This check comes after the update time is set, so a protected widget still shows
                // the time and refresh tap while hiding all three rows; newlines are stripped so
                // the message fits one line.
                if (Configs.needPasswordProtection() && Configs.needProtectWidgets()) {
                    views.setViewVisibility(R.id.wdg_std_lay_info, View.VISIBLE);

                    views.setViewVisibility(R.id.wdg_std_lay_unit_a, View.GONE);
                    views.setViewVisibility(R.id.wdg_std_lay_unit_b, View.GONE);
                    views.setViewVisibility(R.id.wdg_std_lay_unit_c, View.GONE);

                    views.setTextViewText(R.id.wdg_std_tv_info, context.getString(R.string.slib_password_protecting).replace("\n", ""));
                    views.setImageViewResource(R.id.wdg_std_iv_info, R.drawable.img_me_password);

                    return;
                }

                // A missing list, missing items or zero items all show the empty panel with its
                // hint image; otherwise the panel is hidden before the rows are filled.
                if (listData == null || listData.items == null || listData.items.length <= 0) {
                    views.setViewVisibility(R.id.wdg_std_lay_info, View.VISIBLE);

                    views.setViewVisibility(R.id.wdg_std_lay_unit_a, View.GONE);
                    views.setViewVisibility(R.id.wdg_std_lay_unit_b, View.GONE);
                    views.setViewVisibility(R.id.wdg_std_lay_unit_c, View.GONE);

                    views.setTextViewText(R.id.wdg_std_tv_info, context.getString(R.string.widget_empty));
                    views.setImageViewResource(R.id.wdg_std_iv_info, R.drawable.img_widget_click);

                    return;
                } else {
                    views.setViewVisibility(R.id.wdg_std_lay_info, View.GONE);
                }

                // A row without an item is made INVISIBLE, not GONE, so it keeps its space; for
                // example, two items fill rows a and b, and row c stays blank but laid out.
                for (int i = 0; i < ITEM_BAR_ELEMENTS.length; i++) {
                    Record.WidgetData itemData = null;
                    if (i < listData.items.length) {
                        itemData = listData.items[i];
                    }
                    ItemBarElements elements = ITEM_BAR_ELEMENTS[i];

                    if (itemData != null) {
                        views.setViewVisibility(elements.item, View.VISIBLE);
                        views.setTextViewText(elements.title, itemData.title);
                        views.setTextViewText(elements.date, itemData.date);

                        // Days and units take three text views each, and the Record.showDays
                        // helper fills them from the item.
                        Record.showDays(views, itemData, elements.days1, elements.days2, elements.days3,
                                                elements.unit1, elements.unit2, elements.unit3);
                    } else {
                        views.setViewVisibility(elements.item, View.INVISIBLE);
                    }
                }
            }
        };

        SWidgets.configure.extProviders = new Class[] {
                ItemBarWidgetProvider.class,
                ItemBlkWidgetProvider.class,
                ItemPicWidgetProvider.class,
        };

        SWidgets.configure.extCallbacks = new SWidgets.Callback[] {
                new ItemBarWidgetCallback(),
                new ItemBlkWidgetCallback(),
                new ItemPicWidgetCallback(),
        };
    }

    private static void log(String content) {
    }

    /**
     * Holds the view ids of one unit row: its container, title, date, and three day and unit text
     * views.
     */
    static final class ItemBarElements {
        int item;
        int title;
        int date;
        int days1;
        int days2;
        int days3;
        int unit1;
        int unit2;
        int unit3;

        ItemBarElements(int item, int title, int date, int days1, int days2, int days3, int unit1, int unit2, int unit3) {
            this.item = item;
            this.title = title;
            this.date = date;
            this.days1 = days1;
            this.days2 = days2;
            this.days3 = days3;
            this.unit1 = unit1;
            this.unit2 = unit2;
            this.unit3 = unit3;
        }
    }
}
