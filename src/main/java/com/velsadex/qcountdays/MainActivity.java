/*
 * Main screen that lists count-day records filtered by a record type, with a highlighted top
 * record above the list. onCreate configures base-class flags, registers a time broadcast
 * receiver, refreshes widgets and wires the click handlers. update() is the common refresh path:
 * it sets the title, fetches the top record asynchronously for the detail card and background, and
 * reinstalls the paged list callbacks. mCurTypeIndex selects the type (0 shows "all"), and
 * mCurDepoch holds the last depoch seen, so onResume and BasicReceiver rerun the repeating-record
 * check only when that value changes. Most taps close the type bubble, which the title toggles.
 */
package com.velsadex.qcountdays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.core.SMain;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.widget.STextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SActivityBase {
    private static final String TAG = "MainActivity";
    private static final boolean DEBUG = false;

    private DataController mDc;
    private SAlarmService mAlarmService;
    /**
     * Starts as STimestamp.depNull(); onResume and BasicReceiver compare it with
     * STimestamp.getDepoch() and store the new value whenever the two differ.
     */
    private int mCurDepoch = STimestamp.depNull();
    /**
     * Index into the record types; it starts at 0, which titles the screen "all", and the bubble
     * changes it only to indexes that validTypeIndex accepts.
     */
    private int mCurTypeIndex;
    private TextView mEmptyView;
    private STextView mStvTitle;
    private RecordTypesBubble mRecordTypesBubble;
    /**
     * Set by queryTopRecord in update(); it drives the detail card and background, and adds one to
     * the total that rcdListLoad uses for the empty view and bar colors.
     */
    private Record mTopRecord;
    private BasicReceiver mBasicReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These base-class fields set a light theme, the ad callback, an interval of 60 for stat
        // queries, main-activity status, the password and ad bar views, and the
        // notification-permission request.
        sLightTheme = true;
        sMainCb = SMain.getInstance();
        autoQueryStatInterval = 60;
        isMainActivity = true;
        passwordProtectLayResId = R.id.lay_main_password_protect;
        adNotifyBarResId = R.id.anb_main_bar;
        needNotificationPermission = true;
        Configs.sDefNotificationWindowOn = false;

        initServices();
        registerBasicReceiver();
        mDc = DataController.major(this);
        // Widget info is rebuilt only when the first widget title is still empty; every widget is
        // then refreshed either way.
        if (Configs.getWidget1Title().isEmpty()) {
            DataController.updateWidgetInfo(this);
        }
        DataController.updateAllWidgets(this);

        setContentView(R.layout.activity_main);

        mRecordTypesBubble = findViewById(R.id.tpb_main_type_sel);
        // An invalid index keeps the previous type, but the bubble still closes and the screen
        // refreshes.
        mRecordTypesBubble.setEventHandler(curTypeIndex -> {
            if (DataController.major(MainActivity.this).validTypeIndex(curTypeIndex)) {
                mCurTypeIndex = curTypeIndex;
            }
            closeBubble();
            update();
        });

        // The menu dot tracks the FAQ and auth-work codes OR-ed together; hiding it uses
        // INVISIBLE, so it keeps its space in the layout.
        rdm.registerMenu(SRedDotManager.RED_DOT_MENU_1, SRedDotManager.RED_DOT_CODE_FAQ | SRedDotManager.RED_DOT_CODE_AUTH_WORK, show -> {
            log("show: "+show);
            View dotV = findViewById(R.id.lay_main_red_dot);
            if (show) {
                dotV.setVisibility(View.VISIBLE);
            } else {
                dotV.setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.lay_main_header).setOnClickListener((View v) -> {
            closeBubble();
        });

        findViewById(R.id.sib_main_archive).setOnClickListener((View v) -> {
            ArchivedActivity.startActivityForResult(MainActivity.this);
        });

        findViewById(R.id.sib_main_setting).setOnClickListener((View v) -> {
            closeBubble();
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        });

        findViewById(R.id.sib_main_add).setOnClickListener((View v) -> {
            closeBubble();
            addNewRecord();
        });

        mStvTitle = findViewById(R.id.tv_main_title);
        // The title toggles the type bubble, and the arrow icon is switched inside openBubble and
        // closeBubble.
        mStvTitle.setOnClickListener((View v) -> {
            if (mRecordTypesBubble == null)
                return;
            if(mRecordTypesBubble.isShowing()) {
                closeBubble();
            } else {
                openBubble();
            }
        });

        final RecordListView rlv = findViewById(R.id.slv_main_list);
        // Clicks on items without record data are ignored; otherwise the record opens by id in
        // ViewActivity.
        rlv.setItemClickCallback((int pos, SListView.Item item)-> {
            closeBubble();
            RecordListView.ItemData data = RecordListView.getData(item);
            if (data == null || data.rcd == null)
                return;
            ViewActivity.startActivityForResult(MainActivity.this, data.rcd.id);
        });
        rlv.setOnBlankClickListener((View v) -> {
            closeBubble();
        });
        rlv.setScrollStateCallback(state -> closeBubble());

        mEmptyView = findViewById(R.id.tv_main_empty);
        mEmptyView.setOnClickListener((View v)->{
            closeBubble();
            addNewRecord();
        });

        // Data preparation starts with no completion callback, so screen content comes from the
        // update() call in onResume.
        DataController.major(this).prepareData(this, null);
    }

    @Override
    protected void onStart() {
        log("onStart");

        super.onStart();
    }

    @Override
    protected void onResume() {
        log("onResume");

        // The repeating-record check runs only when the depoch differs from the last one seen, and
        // update() runs again once that check completes.
        int dep = STimestamp.getDepoch();
        if (dep != mCurDepoch) {
            mCurDepoch = dep;
            DataController.major(this).launchRptRcdsChecking(dep, ()-> update());
        }

        // Started on every resume and stopped in onDestroy.
        mAlarmService.start(this);

        super.onResume();

        setupSystemBars(this, R.id.lay_main_status_bar, R.id.lay_main_navigation_bar);

        update();
        // The widget home-enter check below runs only while the base flag isOnResumeFinished is
        // still false.
        if (isOnResumeFinished) return;

        // For a widget binding, an available record is refreshed in its widget and opened;
        // otherwise a positive bind id opens the bind dialog with the binding type.
        SWidgets.homeEnterCheck(this, (int bid, int bt, int ws)-> {
            DataController.major(MainActivity.this).chkRecordAvailable(bid, ws, (int bindId, int recordId)-> {
                if (recordId > 0) {
                    DataController.updateWidget(MainActivity.this, recordId);
                    ViewActivity.startActivityForResult(MainActivity.this, recordId);
                } else {
                    if (bindId > 0) WidgetBindDlg.showDialog(MainActivity.this, bindId, bt);
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate and onResume: the receiver registered in onCreate is removed and the
        // alarm service started in onResume is stopped.
        unregisterBasicReceiver();
        mAlarmService.stop();

        super.onDestroy();
    }

    /**
     * The list is reinstalled right away while the top record arrives asynchronously, so
     * rcdListLoad counts whichever mTopRecord is set when its own query returns.
     */
    private void update() {
        log("update");
        updateTitle();
        DataController.major(this).queryTopRecord(mCurTypeIndex, false, (Record rcd)-> {
            mTopRecord = rcd;
            updateTopItem();
            updateBg();
        });
        updateList();
    }

    private void updateTitle() {
        ImageView archiveView = findViewById(R.id.sib_main_archive);
        RecordType rt = mDc.getRecordType(mCurTypeIndex);
        String title;

        // Index 0 always uses the "all" string; other indexes use the name of the type returned by
        // DataController.
        if (mCurTypeIndex == 0) {
            title = getString(R.string.all);
        } else {
            title = rt.name;
        }
        archiveView.setImageResource(R.drawable.img_main_archive);
        mStvTitle.setText(title);
    }

    private void updateList() {
        final RecordListView rlv = findViewById(R.id.slv_main_list);
        // Paging is handed to rcdListLoad for loading and rcdListPreload for counting loaded
        // items.
        rlv.setDataCallback(20, 5,
                this::rcdListLoad, this::rcdListPreload);
    }

    /**
     * total is the start index plus the records returned, plus one for a top record. Example:
     * index 0, no records and a top record gives 1, so the empty view is hidden, the navigation
     * bar stays transparent and the header is transparent. Index 0, three records and no top
     * record gives 3, so the navigation mask color is applied. With 0 the empty view shows, and
     * the header and status bar take colorPrimary.
     */
    private void rcdListLoad(int index, int num, SListView.DataCallback dcb) {
        DataController.major(this).queryRecords(mCurTypeIndex, false, index, num, (List<Record> rcds)->{
            int total = index;
            int color;
            if (rcds != null)
                total += rcds.size();
            if (mTopRecord != null) total++;
            if (total > 0) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
            if (total > 1) {
                color = ContextCompat.getColor(this, R.color.colorNavMask);
            } else {
                color = Color.TRANSPARENT;
            }
            findViewById(R.id.lay_main_navigation_bar).setBackgroundColor(color);
            // The header is only painted when there is nothing to show behind it
            if (total <= 0) {
                color = ContextCompat.getColor(this, R.color.colorPrimary);
            } else {
                color = Color.TRANSPARENT;
            }
            findViewById(R.id.lay_main_header).setBackgroundColor(color);
            findViewById(R.id.lay_main_status_bar).setBackgroundColor(color);

            // The data callback gets card items built from the records, with null entries dropped.
            if (dcb != null) dcb.onDataLoad(makeCardItems(rcds));
        });
    }

    /**
     * Counts only items carrying a Record; a null list returns -1 instead of a count.
     */
    private int rcdListPreload(List<SListView.Item> items) {
        if (items == null) return -1;

        int count = 0;
        for (SListView.Item item : items) {
            if (item == null) continue;
            final RecordListView.ItemData data = item.getData(RecordListView.ItemData.class);
            if (data == null || data.rcd == null) continue;
            count++;
        }

        return count;
    }

    /**
     * A null list gives an empty item list, and null records are skipped.
     */
    private List<SListView.Item> makeCardItems(List<Record> rcds) {
        List<SListView.Item> items = new ArrayList<>();

        if (rcds != null) {
            for (int i = 0; i < rcds.size(); i++) {
                Record rcd = rcds.get(i);
                if (rcd == null) continue;
                RecordListView.ItemData rd = new RecordListView.ItemData(rcd);
                SListView.Item item = new SListView.Item(rd);
                items.add(item);
            }
        }

        return items;
    }

    private void updateTopItem() {
        final InfoBlockView ibv = findViewById(R.id.ibv_main_detail);
        // With no top record the card is hidden, so it does not keep the old record's texts.
        ibv.setVisibility(mTopRecord == null ? View.INVISIBLE : View.VISIBLE);
        if (mTopRecord == null)
            return;
        ibv.update(mTopRecord, false);

        View v = findViewById(R.id.lay_main_cont);
        // The click handler checks mTopRecord again at tap time, because a later update() may have
        // cleared it.
        v.setOnClickListener((View view)-> {
            if (mTopRecord == null) return;
            ViewActivity.startActivityForResult(MainActivity.this, mTopRecord.id);
        });
    }

    /**
     * With no top record, the image is cleared with resource 0 and the background made
     * transparent, so the previous record's picture does not remain.
     */
    private void updateBg() {
        ImageView iv = findViewById(R.id.iv_main_bg);
        if (mTopRecord == null) {
            iv.setImageResource(0);
            iv.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        mTopRecord.showBgImage(iv, false);
    }

    /**
     * The up arrow marks the bubble as open; the bubble is anchored to the content layout and
     * shows the current type index.
     */
    private void openBubble() {
        View v = findViewById(R.id.lay_main_cont);

        mStvTitle.setDrawables(0, R.drawable.img_more_up);
        mRecordTypesBubble.show(v, mCurTypeIndex);
    }

    private void closeBubble() {
        mStvTitle.setDrawables(0, R.drawable.img_more_down);
        mRecordTypesBubble.hide();
    }

    private void addNewRecord() {
        EditActivity.startActivityForResult(MainActivity.this, EditActivity.ID_TO_CREATE_NEW, mCurTypeIndex, null);
    }

    /**
     * The receiver is created once and hears time ticks, time and date changes, and the
     * SAlarmService minute tick; RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
     */
    private void registerBasicReceiver() {
        if (mBasicReceiver == null)
            mBasicReceiver = new BasicReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        ContextCompat.registerReceiver(this, mBasicReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The field is cleared after unregistering, so a later registerBasicReceiver creates a fresh
     * receiver.
     */
    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    private void initServices() {
        mAlarmService = new SAlarmService();
    }

    /**
     * A weak reference keeps a pending broadcast from holding the activity alive; once the
     * activity is collected, broadcasts are ignored.
     */
    private static class BasicReceiver extends BroadcastReceiver {
        private final WeakReference<MainActivity> mRef;

        BasicReceiver(MainActivity a) {
            mRef = new WeakReference<>(a);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            final MainActivity a = mRef.get();
            if (a == null)
                return;

            // All four actions are handled the same way. On a new depoch, the screen updates at
            // once and again after the repeating-record check. Notifications are checked and the
            // alarm service restarted on every broadcast.
            switch (intent.getAction()) {
                case Intent.ACTION_TIME_TICK:
                case Intent.ACTION_TIME_CHANGED:
                case SAlarmService.ACTION_MINUTE_TICK:
                case Intent.ACTION_DATE_CHANGED:
                    int dep = STimestamp.getDepoch();
                    if (dep != a.mCurDepoch) {
                        a.mCurDepoch = dep;
                        a.update();
                        DataController.major(a).launchRptRcdsChecking(dep, a::update);
                    }

                    DataController.checkForNotification(a);
                    a.mAlarmService.start(a);

                    break;
            }
        }
    }

    private static void log(String info) {
        if (DEBUG) Log.d(TAG, info);
    }
}
