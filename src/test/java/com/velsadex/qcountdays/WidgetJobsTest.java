/*
 * Tests the home-screen widget providers against Robolectric's AppWidgetManager shadow. Records
 * are saved through DataController, widgets are created through the shadow, and waitForWidget
 * pumps the main looper until the provider's asynchronous update shows the expected text. setUp
 * resets the process singletons plus SWidgetItems, starts the local AppServer, loads Configs and
 * prepares the record types, so each test starts with no records and no bound widgets. Helpers
 * reproduce system steps that Robolectric lacks or handles differently. onlyProvider narrows
 * broadcast delivery, and systemUpdate sends the placement update. tap and openMain follow a
 * widget click into MainActivity and keep what it starts next.
 */
package com.velsadex.qcountdays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SStdWidgetProvider;
import com.velsadex.slib.android.SWidgetItems;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Home-screen widgets: the standard widget's records, adding a bar widget for a record,
 * tapping a widget, widget protection, and putting the standard widget on the desktop.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private Application mApp;
    private AppWidgetManager mAwm;
    private ShadowAppWidgetManager mShadowAwm;
    /**
     * This is the intent captured by openMain, or later by started().
     */
    private Intent mStarted;

    @Before
    public void setUp() throws Exception {
        StartTest.newProcess();
        // SWidgetItems keeps the widget-to-record bindings in a static instance that newProcess
        // does not clear, so it is reset here.
        Field f = SWidgetItems.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        AppServer.start(0);
        System.setProperty("slib.server", AppServer.url());
        mApp = RuntimeEnvironment.getApplication();
        // Configs is loaded before anything reads the widget or protection settings.
        Configs.load(mApp);
        mAwm = AppWidgetManager.getInstance(mApp);
        mShadowAwm = shadowOf(mAwm);
        // The record types the editor saves with, loaded as MainActivity does on creation.
        boolean[] ready = {false};
        // prepareData reports through its callback; waitFor pumps the looper until the flag is
        // set.
        DataController.major(mApp).prepareData(null, (code, result) -> ready[0] = true);
        StartTest.waitFor(() -> ready[0]);
    }

    @After
    public void tearDown() {
        AppServer.stop();
        System.clearProperty("slib.server");
    }

    /** Saves ongoing records, each counting down the given days. */
    private Record[] addRecords(Object... titleDays) throws InterruptedException {
        // Arguments alternate title and day offset, so ("Trip", 12, "Exam", 30) gives two records.
        // A trailing odd argument is dropped by the integer division.
        Record[] rcds = new Record[titleDays.length / 2];
        int[] saved = {0};
        for (int i = 0; i < rcds.length; i++) {
            rcds[i] = new Record();
            rcds[i].title = (String) titleDays[2 * i];
            // The cast throws ClassCastException if an offset is not an Integer.
            rcds[i].depoch = STimestamp.getDepoch() + (Integer) titleDays[2 * i + 1];
            DataController.major(mApp).addRecord(rcds[i], () -> saved[0]++);
        }
        // The method returns only after every save callback has run.
        StartTest.waitFor(() -> saved[0] == rcds.length);
        return rcds;
    }

    private String text(View root, int id) {
        // A missing id gives a NullPointerException, which ends a surrounding waitFor at once
        // instead of waiting.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the widget's applied view shows the text in the view with the given id. */
    private View waitForWidget(int widgetId, int viewId, String expected) throws InterruptedException {
        // The view is re-read on each round, so text applied by a later update is seen.
        StartTest.waitFor(() -> expected.equals(text(mShadowAwm.getViewFor(widgetId), viewId)));
        assertEquals(expected, text(mShadowAwm.getViewFor(widgetId), viewId));
        return mShadowAwm.getViewFor(widgetId);
    }

    private Dialog dialog(SActivityBase act, String tag) {
        Fragment f = act.getSupportFragmentManager().findFragmentByTag(tag);
        // The result is null if no fragment has this tag. Otherwise it is that fragment's dialog,
        // which is also null until the fragment has made it.
        return f == null ? null : ((DialogFragment) f).getDialog();
    }

    /**
     * Robolectric hands a broadcast to every receiver whose filter takes its action, whatever
     * component the intent names, while Android hands it to the named provider only. Keeps the
     * provider under test as the only registered widget receiver, so the app's explicit refresh
     * broadcasts reach what they reach on a device.
     */
    private void onlyProvider(Class<?> cls) {
        List<BroadcastReceiver> others = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(mApp).getRegisteredReceivers()) {
            // Only other AppWidgetProvider receivers are collected; non-widget receivers stay
            // registered.
            if (w.broadcastReceiver instanceof AppWidgetProvider && w.broadcastReceiver.getClass() != cls)
                others.add(w.broadcastReceiver);
        }
        // Unregistering happens after the scan, so the list being iterated is not changed during
        // it.
        for (BroadcastReceiver r : others) mApp.unregisterReceiver(r);
    }

    /** Starts MainActivity with the given intent as the system does; keeps what it starts after its start-up screens. */
    private MainActivity openMain(Intent intent) {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // passStartScreens returns null if MainActivity had not yet started anything else;
        // started() then picks it up later.
        mStarted = StartTest.passStartScreens(mc);
        return mc.get();
    }

    /** The first activity MainActivity started after its own start-up screens, or null. */
    private Intent started(MainActivity main) {
        // The first call after a late start reads the shadow and caches the intent, because
        // getNextStartedActivity consumes it.
        if (mStarted == null) mStarted = shadowOf(main).getNextStartedActivity();
        return mStarted;
    }

    /** (a) The standard widget lists the ongoing records with their day counts. */
    @Test
    public void standardWidgetShowsOngoingRecords() throws Exception {
        addRecords("Trip", 12, "Exam", 30);

        // The shadow creates the widget id and the provider's update runs; the records then load
        // asynchronously.
        int wid = mShadowAwm.createWidget(SStdWidgetProvider.class, R.layout.widget_layout_standard);

        View v = waitForWidget(wid, R.id.wdg_std_tv_title_a, "Trip");
        assertEquals("12", text(v, R.id.wdg_std_tv_days1_a));
        assertEquals("Exam", text(v, R.id.wdg_std_tv_title_b));
        assertEquals("30", text(v, R.id.wdg_std_tv_days1_b));
        // With only two records, the third slot's unit is INVISIBLE and keeps its space. The info
        // layout stays GONE because protection is off.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.wdg_std_lay_unit_c).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.wdg_std_lay_info).getVisibility());
    }

    /**
     * (b) The record screen's widget button, the bar widget chosen in the picker: the pin request
     * leaves the record pending for the bar provider, and the bar widget then created shows it.
     */
    @Test
    public void barWidgetAddedFromRecordShowsThatRecord() throws Exception {
        Record exam = addRecords("Trip", 12, "Exam", 30)[1];
        // Without this, the shadow reports pin requests as unsupported.
        mShadowAwm.setRequestPinAppWidgetSupported(true);

        Intent intent = new Intent(mApp, ViewActivity.class).putExtra("EXTRA_ID", exam.id);
        ViewActivity view = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
        // The click is repeated on every round until the picker fragment has a dialog.
        StartTest.waitFor(() -> {
            view.findViewById(R.id.sib_view_widget).performClick();
            return dialog(view, "SWidgetPickerDlgBase") != null;
        });
        Dialog picker = dialog(view, "SWidgetPickerDlgBase");
        ViewGroup list = picker.findViewById(R.id.slib_dlg_wdpk_slv_list);
        // The picker lists three widget kinds; the wait ensures all rows are present before
        // searching them.
        StartTest.waitFor(() -> list.getChildCount() == 3);
        String barName = view.getString(R.string.widget_name_item_bar);
        // The bar row is found by its shown name and selected by clicking its body; the picker's
        // button then confirms.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (barName.equals(text(list.getChildAt(i), R.id.item_tv_name)))
                list.getChildAt(i).findViewById(R.id.item_lay_body).performClick();
        }
        picker.findViewById(R.id.slib_dlg_wdpk_stb_btn).performClick();

        ComponentName bar = new ComponentName(mApp, ItemBarWidgetProvider.class);
        // Confirming the picker made exactly one bar widget through the pin request.
        assertEquals(1, mAwm.getAppWidgetIds(bar).length);
        // Before placement, SWidgetItems lists the record for the bar provider only under widget
        // id 0.
        assertArrayEquals(new int[] {0}, SWidgetItems.getInstance().getWidgetIds(ItemBarWidgetProvider.ID, exam.id));

        // The launcher places the widget and the system asks the provider for its views.
        int wid = mShadowAwm.createWidget(ItemBarWidgetProvider.class, R.layout.widget_layout_item_bar);
        View v = waitForWidget(wid, R.id.wdg_sgi_tv_title, "Exam");
        assertEquals("30", text(v, R.id.wdg_sgi_tv_days1));
        // Once the widget exists, the record is bound to its real id.
        assertEquals(exam.id, SWidgetItems.getInstance().getItemId(ItemBarWidgetProvider.ID, wid));
    }

    /** Creates a bar widget bound to the record, as (b) leaves it, and returns its id. */
    private int barWidgetFor(Record rcd) throws InterruptedException {
        // Adds the record for the bar provider as the picker does, so the widget created next
        // takes it.
        SWidgetItems.getInstance().add(ItemBarWidgetProvider.ID, rcd.id);
        int wid = mShadowAwm.createWidget(ItemBarWidgetProvider.class, R.layout.widget_layout_item_bar);
        waitForWidget(wid, R.id.wdg_sgi_tv_title, rcd.title);
        return wid;
    }

    /** The intent a tap on the widget starts. */
    private Intent tap(int widgetId) {
        // Clicking the applied view runs its click intent; Robolectric records the started
        // activity on the application.
        mShadowAwm.getViewFor(widgetId).performClick();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** (c) Tapping a widget of an ongoing record opens that record. */
    @Test
    public void tappingWidgetOpensItsRecord() throws Exception {
        onlyProvider(ItemBarWidgetProvider.class);
        Record exam = addRecords("Trip", 12, "Exam", 30)[1];
        int wid = barWidgetFor(exam);

        MainActivity main = openMain(tap(wid));
        StartTest.waitFor(() -> started(main) != null);
        assertEquals(ViewActivity.class.getName(), started(main).getComponent().getClassName());
        // The default of 0 makes a missing extra fail the comparison.
        assertEquals(exam.id, started(main).getIntExtra("EXTRA_ID", 0));
    }

    /**
     * (c) Tapping a widget whose record is gone offers the ongoing records to bind; binding one
     * makes the widget show it.
     */
    @Test
    public void tappingWidgetOfGoneRecordOffersBinding() throws Exception {
        onlyProvider(ItemBarWidgetProvider.class);
        Record[] rcds = addRecords("Trip", 12, "Exam", 30, "Gone", 40);
        int wid = barWidgetFor(rcds[2]);
        boolean[] deleted = {false};
        // Deleting after binding leaves the widget pointing at a record that no longer exists.
        DataController.major(mApp).delRecord(rcds[2], () -> deleted[0] = true);
        StartTest.waitFor(() -> deleted[0]);

        MainActivity main = openMain(tap(wid));
        StartTest.waitFor(() -> dialog(main, "SWidgetBindDlgBase") != null);
        Dialog bind = dialog(main, "SWidgetBindDlgBase");
        assertNotNull(bind);
        ViewGroup list = bind.findViewById(R.id.slib_dlg_wdbd_slv_list);
        // Only the two remaining records are expected, listed Trip then Exam.
        StartTest.waitFor(() -> list.getChildCount() >= 2);
        assertEquals("Trip", text(list.getChildAt(0), R.id.item_tv_title));
        assertEquals("Exam", text(list.getChildAt(1), R.id.item_tv_title));

        // Selects Exam; the confirm button then binds it to the widget.
        list.getChildAt(1).performClick();
        bind.findViewById(R.id.slib_dlg_wdbd_stb_btn).performClick();
        waitForWidget(wid, R.id.wdg_sgi_tv_title, "Exam");
        // The binding moved from the deleted record to Exam.
        assertEquals(rcds[1].id, SWidgetItems.getInstance().getItemId(ItemBarWidgetProvider.ID, wid));
    }

    /**
     * (d) With password protection on, a protected widget shows the lock notice instead of the
     * records; once widget protection is turned off, the refreshed widget shows them again.
     */
    @Test
    public void protectedWidgetHidesRecords() throws Exception {
        onlyProvider(SStdWidgetProvider.class);
        addRecords("Trip", 12);
        // Both the global password protection and the widget option are turned on.
        SConfigsBase.setPasswordProtection(true, false);
        Configs.setProtectWidgets(true);

        int wid = mShadowAwm.createWidget(SStdWidgetProvider.class, R.layout.widget_layout_standard);
        // The wait is on the info text, because a protected widget hides the record layouts.
        View v = waitForWidget(wid, R.id.wdg_std_tv_info, "Password protected");
        assertEquals(View.VISIBLE, v.findViewById(R.id.wdg_std_lay_info).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.wdg_std_lay_unit_a).getVisibility());

        Configs.setProtectWidgets(false);
        // Changing the setting alone does not redraw the widget. updateAllWidgets sends the
        // refresh, which onlyProvider lets reach only SStdWidgetProvider.
        DataController.updateAllWidgets(mApp);
        v = waitForWidget(wid, R.id.wdg_std_tv_title_a, "Trip");
        assertEquals(View.VISIBLE, v.findViewById(R.id.wdg_std_lay_unit_a).getVisibility());
    }

    /**
     * The single-record widget: placed by the launcher after a save, it shows the record the save
     * made widget 1 (title, day count, date); with password protection on, the lock instead.
     */
    @Test
    public void singleRecordWidgetShowsSavedRecordOrLock() throws Exception {
        onlyProvider(StandardWidgetProvider.class);
        Record trip = addRecords("Trip", 12)[0];
        // updateWidgetInfo stores the widget-1 record in Configs asynchronously, so the title is
        // awaited before the widget is created.
        DataController.updateWidgetInfo(mApp); // as the editor does after a save
        StartTest.waitFor(() -> "Trip".equals(Configs.getWidget1Title()));
        // The widget starts with the no-record layout; systemUpdate's update then supplies its
        // views.
        int wid = mShadowAwm.createWidget(StandardWidgetProvider.class, R.layout.widget_no_record);
        View v = systemUpdate(wid);
        assertEquals("Trip", text(v, R.id.wdg_std_tv_title));
        assertEquals("12", text(v, R.id.wdg_std_tv_days1));
        assertEquals(trip.getDateString(true), text(v, R.id.wdg_std_tv_date));

        SConfigsBase.setPasswordProtection(true, false);
        v = systemUpdate(wid);
        // The locked view has no title view at all, so the lock is found by its text, and exactly
        // one view must carry it.
        assertNull(v.findViewById(R.id.wdg_std_tv_title));
        ArrayList<View> lock = new ArrayList<>();
        v.findViewsWithText(lock, mApp.getString(R.string.slib_password_protecting), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, lock.size());
    }

    /** The update the launcher sends the single-record widget when it is placed; returns its view. */
    private View systemUpdate(int widgetId) {
        // The broadcast carries the widget id as a launcher placement does; onlyProvider has left
        // StandardWidgetProvider as its only widget receiver.
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(mApp, StandardWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // idle delivers the broadcast and runs the provider before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return mShadowAwm.getViewFor(widgetId);
    }

    /** Widgets loading at once, each on its own worker, all get their record. */
    @Test
    public void concurrentWidgetLoadsAllAnswer() throws Exception {
        Record trip = addRecords("Trip", 12)[0];
        // One callback object is shared by all threads, so loadJson is called concurrently on the
        // same instance.
        ItemBarWidgetCallback cb = new ItemBarWidgetCallback();
        AtomicInteger answered = new AtomicInteger();
        // The latch holds all 100 threads until they have started, then releases them together so
        // the loads overlap.
        CountDownLatch go = new CountDownLatch(1);
        Thread[] threads = new Thread[100];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    // An interrupted thread returns without loading, which leaves answered short
                    // and makes the wait time out.
                    return;
                }
                cb.loadJson(mApp, 1, trip.id, json -> {
                    // Only answers whose JSON contains the record's title are counted.
                    if (json.contains("Trip")) answered.incrementAndGet();
                });
            });
            threads[i].start();
        }
        go.countDown();
        // join waits only for each loadJson call to return. waitFor then allows for answers that
        // arrive later, pumping the main looper meanwhile.
        for (Thread t : threads) t.join();
        StartTest.waitFor(() -> answered.get() == threads.length);
    }

    /** Settings' desktop-widget row asks the launcher to pin the standard widget. */
    @Test
    public void settingsRowPinsStandardWidget() throws Exception {
        mShadowAwm.setRequestPinAppWidgetSupported(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The row click requests a pin, and idle runs what it posted.
        settings.findViewById(R.id.lay_set_widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The request left exactly one standard widget.
        assertEquals(1, mAwm.getAppWidgetIds(new ComponentName(mApp, SStdWidgetProvider.class)).length);
    }
}
