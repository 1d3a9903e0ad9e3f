/*
 * Shows a paged list of the records that DataController returns for queryRecords with a true flag,
 * and opens ViewActivity for a tapped record. onCreate sets up the password layout, the
 * transitions and the click handlers. Each onResume installs the list's data callbacks again. The
 * list then calls rcdListLoad to fetch pages, which also toggles the empty-state text, and calls
 * rcdListPreload to count the items it already holds that carry a record.
 */
package com.velsadex.qcountdays;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.list.SListView;

import java.util.ArrayList;
import java.util.List;

public class ArchivedActivity extends SActivityBase {

    private static final String TAG = "ArchivedActivity";
    private static final boolean DEBUG = false;

    private static void log(String log) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // autoQueryStatInterval is a base-class field that nothing reads, so it plays no part in
        // the lock; the base class covers the screen with the password layout below.
        autoQueryStatInterval = 120;
        passwordProtectLayResId = R.id.lay_arch_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_left, R.anim.anim_activity_out_to_right);
        setContentView(R.layout.activity_archived);

        findViewById(R.id.sib_arch_back).setOnClickListener(v -> finish());

        RecordListView slv = findViewById(R.id.slv_arch_list);
        // Only items whose ItemData holds a record open the viewer; other taps are ignored.
        slv.setItemClickCallback((position, item) -> {
            RecordListView.ItemData data = RecordListView.getData(item);
            if (data != null && data.rcd != null) {
                ViewActivity.startActivityForResult(ArchivedActivity.this, data.rcd.id);
            }
        });
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
        // Runs on every resume, including the return from ViewActivity, so the list callbacks are
        // set up again each time the screen comes back.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set in onPause so the closing animation runs in the opposite direction to the opening
        // one.
        overrideCloseTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_out_to_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void update() {
        log("update");
        updateList();
    }

    /**
     * Reinstalls rcdListLoad as the page loader and rcdListPreload as the counter each time update
     * runs; the numbers are passed through to SListView as given.
     */
    private void updateList() {
        ((RecordListView) findViewById(R.id.slv_arch_list))
                .setDataCallback(20, 5, this::rcdListLoad,
                        this::rcdListPreload);
    }

    /**
     * The result is handed to dataCallback, converted by makeCardItems; a null result becomes an
     * empty item list.
     */
    private void rcdListLoad(int dataSize, int loadSize, SListView.DataCallback dataCallback) {
        DataController.major(this).queryRecords(0, true,
                dataSize, loadSize, recordList -> {
                    // Counting the rows already loaded keeps the empty text hidden once any page
                    // has arrived: first page, dataSize 0 with no records gives n 0 and shows it,
                    // while dataSize 20 with an empty page gives n 20 and hides it.
                    int n = dataSize;
                    if (recordList != null) n += recordList.size();
                    View viewEmpty = findViewById(R.id.tv_arch_empty);
                    if (n > 0) {
                        viewEmpty.setVisibility(View.GONE);
                    } else {
                        viewEmpty.setVisibility(View.VISIBLE);
                    }
                    if (dataCallback != null) dataCallback.onDataLoad(makeCardItems(recordList));
                });
    }

    /**
     * Returns -1 for a null list; otherwise counts items holding a record, skipping null items, so
     * three items with one null give 2.
     */
    private int rcdListPreload(List<SListView.Item> items) {
        int n = 0;
        if (items == null) return -1;
        for (SListView.Item item : items) {
            if (item == null) continue;
            RecordListView.ItemData data = item.getData(RecordListView.ItemData.class);
            if (data != null && data.rcd != null) {
                n++;
            }
        }
        return n;
    }

    /**
     * Null records are skipped and a null list yields an empty list; every item gets the
     * ITEM_TYPE_ARCHIVED type.
     */
    private List<SListView.Item> makeCardItems(List<Record> records) {
        List<SListView.Item> items = new ArrayList<>();
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                Record rcd = records.get(i);
                if (rcd == null) continue;
                RecordListView.ItemData data = new RecordListView.ItemData(rcd);
                items.add(new SListView.Item(RecordListView.ITEM_TYPE_ARCHIVED, data));
            }
        }
        return items;
    }

    /**
     * Does nothing for a null caller and passes no result callback.
     */
    public static void startActivityForResult(SActivityBase callerAct) {
        if (callerAct == null) return;
        Intent intent = new Intent(callerAct, ArchivedActivity.class);
        callerAct.startActivityForResult(intent, null);
    }

}
