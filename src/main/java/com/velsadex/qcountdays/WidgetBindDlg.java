/*
 * Runs a dialog for choosing which record a home-screen widget shows, and holds the choice in
 * mSelRecord, which the getItemId and getImageUri overrides report. The list fetches pages through
 * rcdListLoad, which asks DataController for records and wraps each one as a list item. A click on
 * an item, or the first non-empty page when nothing is chosen yet, sets mSelRecord. Each time it
 * is set, updateBg redraws the dialog's background from that record.
 */
package com.velsadex.qcountdays;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SWidgetBindDlgBase;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.list.SWidgetBindListView;

import java.util.ArrayList;
import java.util.List;

public class WidgetBindDlg extends SWidgetBindDlgBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "WidgetBindDlg";

    /**
     * Stays null until a click or the first non-empty page sets it; until then getItemId reports 0
     * and getImageUri reports null.
     */
    private Record mSelRecord;

    @Override
    protected int getItemId() {
        return (mSelRecord == null) ? 0 : mSelRecord.id;
    }

    @Override
    protected String getImageUri(int width) {
        // Only width 3 gets an image URI; any other width, or no selection, gets null.
        if (width == 3) return (mSelRecord == null) ? null : mSelRecord.imageUri;
        return null;
    }

    @Override
    protected void setupList(Dialog dlg, SWidgetBindListView listView) {
        if (listView == null) return;

        SActivityBase base = (SActivityBase) getHost();
        if (base == null) return;

        listView.setDefaultItemType(R.layout.item_record_sel_unit, this::itemViewOnUpdate);
        listView.setItemClickCallback((pos, item) -> {
            RecordListView.ItemData image_item = RecordListView.getData(item);
            if (image_item != null) {
                mSelRecord = image_item.rcd;
                updateBg(base, dlg);
            }
        });

        // Each page request is passed on to rcdListLoad with the offset and limit the list asks
        // for.
        listView.setDataCallback(20, 5, (offset, limit, callback) -> {
            rcdListLoad(dlg, listView, offset, limit, callback);
        }, null);
    }

    public void itemViewOnUpdate(View view, SListView.Item data, String payload) {
        RecordListView.itemViewOnUpdate(view, data, true);
    }

    private void rcdListLoad(Dialog dlg, SWidgetBindListView listView, int offset, int limit, final SListView.DataCallback callback) {
        SActivityBase base = (SActivityBase) getHost();
        if (base == null) return;

        // queryRecords skips the first ongoing record, which the main screen shows on its card;
        // one less offset lists it here too.
        DataController.major(base).queryRecords(0,false, offset - 1, limit, (records) -> {
            // The first record is auto-selected only while nothing is chosen, so later pages never
            // replace a record the user has clicked.
            if (mSelRecord == null) {
                if (records != null && !records.isEmpty()) {
                    listView.setSelected(0);
                    mSelRecord = new Record(records.get(0));
                    updateBg(base, dlg);
                }
            }

            // Null records still produce a list, just an empty one, and null entries are dropped
            // by makeRecordItems.
            if (callback != null) callback.onDataLoad(makeRecordItems(records));
        });
    }

    private List<SListView.Item> makeRecordItems(List<Record> records) {
        List<SListView.Item> items = new ArrayList<>();
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                if (record != null) {
                    RecordListView.ItemData itemData = new RecordListView.ItemData(record);
                    items.add(new SListView.Item(itemData));
                }
            }
        }
        return items;
    }

    private void updateBg(SActivityBase base, Dialog dlg) {
        if (base == null || dlg == null) return;

        ImageView iv_bg = dlg.findViewById(R.id.wbd_bg_iv_bg);
        View v_mask = dlg.findViewById(R.id.wbd_bg_v_mask);

        // With no selection, both the background image and its mask are hidden rather than left
        // showing an old picture.
        if (mSelRecord == null) {
            iv_bg.setVisibility(View.GONE);
            v_mask.setVisibility(View.GONE);
        } else {
            iv_bg.setVisibility(View.VISIBLE);
            v_mask.setVisibility(View.VISIBLE);
            mSelRecord.showBgImage(iv_bg, false);
        }
    }

    public static void showDialog(SActivityBase base, int widgetId, int itemWidgetType) {
        SWidgetBindDlgBase.showDialog(WidgetBindDlg.class, base, widgetId, itemWidgetType);
    }

    private static void log(String content) {
    }
}
