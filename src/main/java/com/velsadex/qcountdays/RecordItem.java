/*
 * Row for one Record in a list, with normal, archived and margin view types. The owner creates it
 * with a view type, sets the record field and attaches an EventHandler. setupView then fills the
 * inflated view with the record's title, date and day count, and forwards taps on the item layout
 * to the handler. When record is null, only the click listener is bound.
 */
package com.velsadex.qcountdays;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.widget.listview.SListViewItem;

class RecordItem extends SListViewItem {
    private static final String TAG = "RecordItem";
    private static final boolean DEBUG = false;

    static final int ITEM_TYPE_NORMAL = 1;
    static final int ITEM_TYPE_ARCHIVED = 2;
    static final int ITEM_TYPE_MARGIN = 3;

    /**
     * Set by the owner after construction; setupView skips every text field while it is null.
     */
    Record record;

    private EventHandler mEventHandler;

    interface EventHandler {
        void onClick(RecordItem item, View view);
    }

    RecordItem(int viewType) {
        // Any value other than margin or archived falls back to normal, so 0 and 7 both give
        // ITEM_TYPE_NORMAL.
        if (viewType == ITEM_TYPE_MARGIN) {
            ViewType = ITEM_TYPE_MARGIN;
        } else if (viewType == ITEM_TYPE_ARCHIVED) {
            ViewType = ITEM_TYPE_ARCHIVED;
        } else {
            ViewType = ITEM_TYPE_NORMAL;
        }
    }

    /**
     * The three keys match the view types the constructor can choose.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray layouts = new SparseIntArray();
        layouts.put(ITEM_TYPE_NORMAL, R.layout.item_record_unit);
        layouts.put(ITEM_TYPE_ARCHIVED, R.layout.item_record_archived);
        layouts.put(ITEM_TYPE_MARGIN, R.layout.item_record_margin);
        return layouts;
    }

    @Override
    protected void setupView(View view) {
        if (view != null) {
            // Every layout bound here must contain item_lay_item; otherwise findViewById returns
            // null and the next line throws.
            View lay = view.findViewById(R.id.item_lay_item);
            lay.setOnClickListener(v -> {
                if (mEventHandler != null) {
                    mEventHandler.onClick(RecordItem.this, view);
                }
            });
            if (record != null) {
                View ivTop = view.findViewById(R.id.item_iv_top);
                if (ivTop != null) {
                    // The top marker shows only when atTop is set; both branches set visibility,
                    // so a view bound before to another record keeps no stale marker.
                    if (record.atTop) {
                        ivTop.setVisibility(View.VISIBLE);
                    } else {
                        ivTop.setVisibility(View.GONE);
                    }
                }
                // The title and date views are used without null checks, so any layout that binds
                // a record must contain them.
                TextView tvTitle = view.findViewById(R.id.item_tv_title);
                tvTitle.setText(record.title);
                TextView tvDate = view.findViewById(R.id.item_tv_date);
                tvDate.setText(record.getDateString(true));

                TextView tvD1 = view.findViewById(R.id.item_tv_days1);
                TextView tvD2 = view.findViewById(R.id.item_tv_days2);
                TextView tvD3 = view.findViewById(R.id.item_tv_days3);
                TextView tvU1 = view.findViewById(R.id.item_tv_u1);
                TextView tvU2 = view.findViewById(R.id.item_tv_u2);
                TextView tvUnit = view.findViewById(R.id.item_tv_unit);
                // Record.showDays fills the three digit views, the two unit labels and the unit
                // view itself, with PLACE_NORMAL_ITEM naming where it is drawn.
                record.showDays(Record.PLACE_NORMAL_ITEM, tvD1, tvD2, tvD3, tvU1, tvU2, tvUnit);
            }
        }
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private static void log(String msg) {
    }
}
