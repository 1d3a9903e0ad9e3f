/*
 * Drives the program's start under Robolectric as the launcher would, checks the main screen, and
 * provides helpers other tests reuse. newProcess resets static singletons by reflection. start
 * walks LaunchActivity into MainActivity and through the splash and permission question via
 * passStartScreens. waitFor pumps the main looper until a condition holds. Each test resets the
 * singletons, starts the local AppServer and points slib.server at it before starting the program,
 * and tearDown undoes both. cardTexts reads what a custom-drawn card paints from Robolectric's
 * canvas record, and findText and clickText locate views by their text.
 */
package com.velsadex.qcountdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.account.SAccApi;
import com.velsadex.slib.account.SAccDc;
import com.velsadex.slib.activity.SSplashActivity;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.business.SBuzApi;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SDataTask;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.platform.SDataController;
import com.velsadex.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start path: LaunchActivity hands off to MainActivity, whose resume runs the splash and the
 * notification question, and the main screen lists the records of the database.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        // The reset must come before the program starts, so the singletons it rebuilds read the
        // new slib.server value.
        newProcess();
        AppServer.start(0);
        System.setProperty("slib.server", AppServer.url());
    }

    @After
    public void tearDown() {
        AppServer.stop();
        System.clearProperty("slib.server");
    }

    /**
     * Clears the process-wide singletons that hold the database, the preferences, the data task
     * queue and the server address, as a new start of the process does.
     */
    public static void newProcess() throws Exception {
        // Each entry pairs a class with a static field name. A renamed field makes
        // getDeclaredField throw NoSuchFieldException, failing setup rather than silently keeping
        // old state.
        Object[][] statics = {
                {DataController.class, "sInstance"}, {SDataController.class, "sInstance"},
                {SAccDc.class, "sInstance"}, {SDataTask.class, "sInstance"},
                {SDataTask.class, "sDbInstance"}, {SDataTask.class, "sImgInstance"},
                {SConfigsBase.class, "sSp"}, {SCoreApi.class, "sInstance"},
                {SAccApi.class, "sInstance"}, {SBuzApi.class, "sInstance"}};
        for (Object[] s : statics) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            // The receiver is null because every listed field is static.
            f.set(null, null);
        }
        // This static flag would otherwise carry over from an earlier test.
        SPermissions.askingNotificationPermission = false;
    }

    /** Runs the main looper until done holds; fails after 10 s. Data tasks and server replies call back through it. */
    public static void waitFor(BooleanSupplier done) {
        // The deadline uses the wall clock, not Robolectric's clock, so it bounds real time spent
        // waiting on worker threads.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The condition is checked before any idle, so one that already holds returns without
            // running the looper.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs whatever is queued on the main looper, and the sleep then gives worker
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked so callers need no throws clause for it.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Starts the program as the launcher does: LaunchActivity, then the MainActivity it starts,
     * then what MainActivity's resume opens in turn, until it opens nothing more: the splash
     * (closed by its own timer) and the system's notification permission question (answered no).
     */
    static ActivityController<MainActivity> start() {
        ActivityController<LaunchActivity> lc = Robolectric.buildActivity(LaunchActivity.class).setup();
        // The intent LaunchActivity started is reused, so MainActivity receives the same component
        // and extras.
        Intent next = shadowOf(lc.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(lc.get().isFinishing());
        // LaunchActivity has already finished, so its lifecycle is closed before MainActivity is
        // built.
        lc.pause().stop().destroy();

        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Null means the start opened nothing beyond the splash and the permission question.
        assertNull(passStartScreens(mc));
        MainActivity main = mc.get();
        // Loading is asynchronous; the wait ends once the empty view leaves GONE or the list has
        // more than one child.
        waitFor(() -> main.findViewById(R.id.tv_main_empty).getVisibility() != View.GONE
                || ((RecordListView) main.findViewById(R.id.slv_main_list)).getChildCount() > 1);
        return mc;
    }

    /**
     * Passes through what a started MainActivity's resumes open first: the splash (closed by its
     * own timer) and the system's notification permission question (answered no). Returns the
     * first other activity it starts, or null.
     */
    static Intent passStartScreens(ActivityController<MainActivity> mc) {
        Intent next;
        // There are at most five rounds, so a resume that keeps reopening a screen ends the loop
        // instead of hanging. Each round consumes the next started intent.
        for (int n = 0; n < 5 && (next = shadowOf(mc.get()).getNextStartedActivity()) != null; n++) {
            // A permission request carries only the action and no component. Pausing and resuming
            // replays MainActivity's return from the system dialog with no grant recorded.
            if (next.getComponent() == null) {
                assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction());
                mc.pause().resume();
            } else if (SSplashActivity.class.getName().equals(next.getComponent().getClassName())) {
                // MainActivity is paused and stopped first, as it would be under the full-screen
                // splash.
                mc.pause().stop();
                ActivityController<SSplashActivity> sc = Robolectric.buildActivity(SSplashActivity.class, next).setup();
                // Advancing Robolectric's clock three seconds lets the splash's timer fire and the
                // splash finish itself.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                assertTrue(sc.get().isFinishing());
                sc.pause();
                // The splash's result is delivered before the restart, so MainActivity sees it
                // when it comes back.
                shadowOf(mc.get()).receiveResult(next, shadowOf(sc.get()).getResultCode(), null);
                mc.restart().resume();
                // The splash is torn down only after MainActivity resumes, the order Android uses
                // when returning to the previous activity.
                sc.stop().destroy();
            } else {
                return next;
            }
        }
        return null;
    }

    /** The texts a record card draws, in drawing order (it draws them twice, with two shadows). */
    static List<String> cardTexts(InfoBlockView card) {
        List<String> texts = new ArrayList<>();
        // A card that is not laid out has zero width, and createBitmap rejects a zero size, so the
        // list is returned empty.
        if (card.getWidth() <= 0) {
            return texts;
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888));
        card.draw(canvas);
        ShadowCanvas sc = shadowOf(canvas);
        // Only the first half of the history is kept, because every text is drawn twice; for
        // example, 8 draw events give 4 texts.
        for (int i = 0; i < sc.getTextHistoryCount() / 2; i++) {
            texts.add(sc.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The shown text view under v with this text, or null. */
    public static TextView findText(View v, String text) {
        // isShown requires the view and all its ancestors to be visible.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        // The search is depth-first and the first match wins. The loop condition also stops on
        // views that are not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text, e.g. a button of the prompt window, which has no ids. */
    public static void clickText(Activity activity, String text) {
        View v = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
    }

    @Test
    public void emptyDatabaseShowsTheEmptyView() throws Exception {
        MainActivity main = start().get();
        // With no records, the empty view shows and the title reads the "all" string.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_main_empty).getVisibility());
        assertEquals(main.getString(R.string.all),
                ((TextView) main.findViewById(R.id.tv_main_title)).getText().toString());
    }

    @Test
    public void savedRecordsShowOnTheCardAndInTheList() throws Exception {
        // The first start prepares the database (the built-in types); records are then saved as
        // EditActivity saves them, and the program is closed and started again.
        ActivityController<MainActivity> first = start();
        // The counter is an array so the callback lambda can increment it; waitFor pumps the
        // looper until both saves report.
        int[] saved = {0};
        for (String title : new String[]{"Trip", "Exam"}) {
            Record rcd = new Record();
            rcd.title = title;
            // depoch is today's day number plus the offset, so Trip is 12 days ahead and Exam is
            // 30.
            rcd.depoch = STimestamp.getDepoch() + (title.equals("Trip") ? 12 : 30);
            DataController.major(first.get()).addRecord(rcd, () -> saved[0]++);
        }
        waitFor(() -> saved[0] == 2);
        // No newProcess call follows, so the second start runs in the same process state and reads
        // the two saved records.
        first.pause().stop().destroy();

        MainActivity main = start().get();
        assertEquals(View.GONE, main.findViewById(R.id.tv_main_empty).getVisibility());
        // The nearest record is the top card, the others are the list rows.
        // The card draws the date, the day count, its unit and the title.
        assertEquals(Arrays.asList("12", "days to go", "Trip"), cardTexts(main.findViewById(R.id.ibv_main_detail)).subList(1, 4));
        View row = ((RecordListView) main.findViewById(R.id.slv_main_list)).getChildAt(0);
        assertEquals("Exam", ((TextView) row.findViewById(R.id.item_tv_title)).getText().toString());
        // Exam's count of 30 is shown in the first days view.
        assertEquals("30", ((TextView) row.findViewById(R.id.item_tv_days1)).getText().toString());
    }
}
