/*
 * Drives the main screen and the screens it opens through Robolectric against the AppServer stub,
 * whose URL is published in the slib.server system property. Each test resets process state, loads
 * the record types through DataController.prepareData, saves records with the app's own insert,
 * and then builds real activities. Data callbacks arrive asynchronously, so every check first
 * polls with waitFor until the views or the callback flags reach the expected state. Activity
 * results and started intents are read from Robolectric shadows, not delivered between activities.
 * The static helpers are package-visible so other tests can reuse this setup.
 */
package com.velsadex.qcountdays;

import static com.velsadex.qcountdays.StartTest.cardTexts;
import static com.velsadex.qcountdays.StartTest.newProcess;
import static com.velsadex.qcountdays.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs of the main screen and the screens it opens for lists, backgrounds and sharing: the type
 * filter, the archive, the repeat roll-forward, the background picker and
 * sharing a record as an image.
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * The controller built in setUp, used to save and query records directly, apart from the UI.
     */
    private DataController mDc;

    @Before
    public void setUp() throws Exception {
        mDc = startData();
    }

    @After
    public void tearDown() {
        // Stops the server and removes the property after every test, so no later test reaches the
        // URL of a stopped server.
        stopServer();
    }

    /** A fresh process with the server stand-in and the record types loaded, as MainActivity does. */
    static DataController startData() throws Exception {
        // Runs first, so the server, property and controller below all come after the reset.
        newProcess();
        AppServer.start(0);
        // The URL is published before DataController.major is called, so the controller is created
        // only after it is set.
        System.setProperty("slib.server", AppServer.url());
        DataController dc = DataController.major(RuntimeEnvironment.getApplication());
        // The one-element array is a mutable flag that the lambda can set; waitFor polls it until
        // the prepare callback has run.
        boolean[] ready = {false};
        dc.prepareData(null, (code, result) -> ready[0] = true);
        waitFor(() -> ready[0]);
        return dc;
    }

    static void stopServer() {
        AppServer.stop();
        System.clearProperty("slib.server");
    }

    /** Saves records through the app's own insert; returns them with their new ids. */
    static Record[] save(DataController dc, Record... rcds) throws InterruptedException {
        // Counts callbacks rather than waiting on each insert, so the inserts may finish in any
        // order.
        int[] saved = {0};
        for (Record rcd : rcds) {
            dc.addRecord(rcd, () -> saved[0]++);
        }
        waitFor(() -> saved[0] == rcds.length);
        // The same array is returned; per the contract above, its records now carry the ids their
        // insert gave them.
        return rcds;
    }

    /** A record dated days from today, of the given type index. */
    static Record rcd(String title, int days, int type) {
        Record rcd = new Record();
        rcd.title = title;
        // getDepoch() is today's day number, so a negative days argument dates the record in the
        // past; for example, -3 is three days ago.
        rcd.depoch = STimestamp.getDepoch() + days;
        rcd.type = type;
        return rcd;
    }

    /** The texts of the given view in each shown row of a list, in row order. */
    static List<String> rowTexts(SListView lv, int textId) {
        List<String> texts = new ArrayList<>();
        // Only the rows currently laid out are children, so rows scrolled off screen are not seen.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView tv = lv.getChildAt(i).findViewById(textId);
            // Rows without that view are skipped rather than failing.
            if (tv != null) texts.add(tv.getText().toString());
        }
        return texts;
    }

    static View rowWithText(SListView lv, int textId, String text) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView tv = lv.getChildAt(i).findViewById(textId);
            if (tv != null && text.equals(tv.getText().toString())) return lv.getChildAt(i);
        }
        // The failure message lists the texts that were shown, to make a wrong list easy to spot.
        throw new AssertionError("no row " + text + " in " + rowTexts(lv, textId));
    }

    /** Waits until the list shows these titles, then checks it. */
    static void assertTitles(SListView lv, String... titles) throws InterruptedException {
        List<String> expected = Arrays.asList(titles);
        // Compares the whole ordered list, so an extra, missing or reordered row all fail.
        waitFor(() -> rowTexts(lv, R.id.item_tv_title).equals(expected));
        assertEquals(expected, rowTexts(lv, R.id.item_tv_title));
    }

    @Test
    public void typeFilterListsOnlyThatTypeAndAllListsAll() throws Exception {
        // Gym and Swim are type 1, Exam and Essay are type 2, dated 1 to 4 days ahead.
        save(mDc, rcd("Gym", 1, 1), rcd("Exam", 2, 2), rcd("Swim", 3, 1), rcd("Essay", 4, 2));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SListView list = main.findViewById(R.id.slv_main_list);
        // The nearest record is on the top card; the list holds the rest.
        InfoBlockView card = main.findViewById(R.id.ibv_main_detail);
        // Gym, one day away, is the nearest, so it is on the card and not in the list.
        assertTitles(list, "Exam", "Swim", "Essay");
        assertTrue(cardTexts(card).contains("Gym"));

        TextView title = main.findViewById(R.id.tv_main_title);
        RecordTypesBubble bubble = main.findViewById(R.id.tpb_main_type_sel);
        // The first click opens the type bubble and the second closes it; the third reopens it
        // while it is still closing.
        title.performClick();
        // Closed and opened again while it still fades out, it stays open.
        title.performClick();
        title.performClick();
        // Advancing the main clock by a second lets any pending fade finish before the bubble's
        // state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bubble.isShowing());
        assertEquals(View.VISIBLE, bubble.getVisibility());
        SListView types = bubble.findViewById(R.id.tpb_slv_list);
        String study = main.getString(R.string.type_study);
        waitFor(() -> rowTexts(types, R.id.item_tv_name).contains(study));
        // After this pick, only the type 2 records remain: Exam on the card and Essay in the list.
        rowWithText(types, R.id.item_tv_name, study).performClick();
        assertEquals(study, title.getText().toString());
        assertTitles(list, "Essay");
        assertTrue(cardTexts(card).contains("Exam"));

        // A type with no records: the empty view, and no card left over from the last type.
        title.performClick();
        String work = main.getString(R.string.type_work);
        waitFor(() -> rowTexts(types, R.id.item_tv_name).contains(work));
        rowWithText(types, R.id.item_tv_name, work).performClick();
        // Both waits are needed because the list and the card update separately after the type
        // changes.
        waitFor(() -> main.findViewById(R.id.tv_main_empty).getVisibility() == View.VISIBLE);
        waitFor(() -> card.getVisibility() != View.VISIBLE);

        title.performClick();
        waitFor(() -> rowTexts(types, R.id.item_tv_name).contains(main.getString(R.string.all)));
        rowWithText(types, R.id.item_tv_name, main.getString(R.string.all)).performClick();
        assertEquals(main.getString(R.string.all), title.getText().toString());
        assertTitles(list, "Exam", "Swim", "Essay");
        // Choosing All brings back the full list and the card with the nearest record, Gym.
        waitFor(() -> card.getVisibility() == View.VISIBLE && cardTexts(card).contains("Gym"));
    }

    @Test
    public void archiveButtonListsArchivedRecordsOnly() throws Exception {
        Record old1 = rcd("Old trip", -30, 1);
        Record old2 = rcd("Old exam", -10, 2);
        old1.archived = old2.archived = true;
        // Two ongoing type 0 records and two archived ones; the archive screen must show only the
        // archived pair.
        save(mDc, rcd("Coming", 5, 0), rcd("Later", 9, 0), old1, old2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.sib_main_archive).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Skips any other activity the main screen started on setup until the ArchivedActivity
        // intent turns up; the intent is null if none was started.
        while (next != null && !ArchivedActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(next);
        ArchivedActivity arch = Robolectric.buildActivity(ArchivedActivity.class, next).setup().get();
        // Newest first, and no ongoing record.
        assertTitles(arch.findViewById(R.id.slv_arch_list), "Old exam", "Old trip");
        assertEquals(View.GONE, arch.findViewById(R.id.tv_arch_empty).getVisibility());
    }

    @Test
    public void overdueYearlyRepeatMovesForwardAndLeavesAnArchivedCopy() throws Exception {
        int today = STimestamp.getDepoch();
        // One year before today plus 3 days: the last occurrence is about 362 days past, and the
        // next one falls 3 days from now.
        int due = STimestamp.addDepochYearMonths(today, -1, 0) + 3;
        Record yearly = rcd("Birthday", 0, 0);
        yearly.depoch = due;
        // Repeat value 2 is the repeat this test steps by whole years, per the check further down.
        yearly.repeat = 2;
        // Three days past and not repeating; it must not be archived or moved.
        Record once = rcd("Deadline", -3, 0);
        save(mDc, yearly, once);

        // The first resume of the main screen runs the repeat check.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTitles(main.findViewById(R.id.slv_main_list), "Birthday");
        Record[] now = {null};
        mDc.queryRecord(yearly.id, r -> now[0] = r);
        waitFor(() -> now[0] != null);
        // The record keeps its id and moves forward by exactly one year, to 3 days from today,
        // staying unarchived.
        assertEquals(STimestamp.addDepochYearMonths(due, 1, 0), now[0].depoch);
        assertFalse(now[0].archived);

        // The past occurrence is kept as an archived copy; the non-repeating record is left alone.
        List<Record> archived = new ArrayList<>();
        boolean[] done = {false};
        // The second argument true asks for archived records; exactly one must come back, the copy
        // with the old date.
        mDc.queryRecords(0, true, 0, 0, rs -> { archived.addAll(rs); done[0] = true; });
        waitFor(() -> done[0]);
        assertEquals(1, archived.size());
        assertEquals("Birthday", archived.get(0).title);
        assertEquals(due, archived.get(0).depoch);
    }

    @Test
    public void backgroundPickerReturnsTheChosenImageOrColour() throws Exception {
        // A built-in image: the list starts with a margin tile, so image 2 is at position 3.
        BgSelActivity bgs = Robolectric.buildActivity(BgSelActivity.class, bgIntent()).setup().get();
        SListView images = bgs.findViewById(R.id.slv_bgs_list);
        waitFor(() -> images.getChildCount() > 3);
        // Child 3 is the tile for image 2, because child 0 is the margin tile.
        images.getChildAt(3).performClick();
        bgs.findViewById(R.id.sib_bgs_ok).performClick();
        // Confirming returns result code 1, with the picked image id in EXTRA_RESULT_IMAGE_ID; -9
        // is only the default for a missing extra.
        assertEquals(2, result(bgs, 1).getIntExtra(BgSelActivity.EXTRA_RESULT_IMAGE_ID, -9));

        // The first colour.
        bgs = Robolectric.buildActivity(BgSelActivity.class, bgIntent()).setup().get();
        SListView colours = bgs.findViewById(R.id.slv_bgs_colors);
        waitFor(() -> colours.getChildCount() > 0);
        colours.getChildAt(0).performClick();
        bgs.findViewById(R.id.sib_bgs_ok).performClick();
        Intent data = result(bgs, 1);
        // A colour comes back in the same image-id extra, as Record.getColorId(0), with an empty
        // URI.
        assertEquals(Record.getColorId(0), data.getIntExtra(BgSelActivity.EXTRA_RESULT_IMAGE_ID, -9));
        assertEquals("", data.getStringExtra(BgSelActivity.EXTRA_RESULT_IMAGE_URI));
    }

    @Test
    public void cancellingTheBackgroundPickerReturnsNoChoice() throws Exception {
        BgSelActivity bgs = Robolectric.buildActivity(BgSelActivity.class, bgIntent()).setup().get();
        SListView colours = bgs.findViewById(R.id.slv_bgs_colors);
        waitFor(() -> colours.getChildCount() > 0);
        colours.getChildAt(0).performClick();
        bgs.findViewById(R.id.sib_bgs_cancel).performClick();
        assertTrue(bgs.isFinishing());
        // Cancel finishes with result code 3 and no data intent, even though a colour had been
        // picked.
        assertEquals(3, shadowOf(bgs).getResultCode());
        assertEquals(null, shadowOf(bgs).getResultIntent());
    }

    private static Intent bgIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BgSelActivity.class);
        // The starting background is image id 0 with an empty URI.
        intent.putExtra("EXTRA_IMAGE_ID", 0);
        intent.putExtra("EXTRA_IMAGE_URI", "");
        return intent;
    }

    private static Intent result(Activity act, int code) {
        // Asserts that the activity is finishing and set the expected code, then returns its data
        // intent.
        assertTrue(act.isFinishing());
        assertEquals(code, shadowOf(act).getResultCode());
        return shadowOf(act).getResultIntent();
    }

    @Test
    public void shareButtonOffersTheRecordAsAnImage() throws Exception {
        Record trip = save(mDc, rcd("Trip", 12, 0))[0];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.putExtra("EXTRA_ID", trip.id);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        View body = share.findViewById(com.velsadex.slib.R.id.slib_sha_lay_body);
        // Waits until the share body is laid out before pressing share.
        waitFor(() -> body.getHeight() > 0);

        share.findViewById(com.velsadex.slib.R.id.slib_sha_stb_share).performClick();
        Intent[] chooser = {null};
        // The assignment inside the lambda keeps the intent found; peek leaves it queued for later
        // calls.
        waitFor(() -> (chooser[0] = shadowOf(share).peekNextStartedActivity()) != null);
        assertNotNull(chooser[0]);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The image is offered as a content URI from the app's own FileProvider authority, the
        // package name plus ".fileprovider".
        assertEquals(share.getPackageName() + ".fileprovider", uri.getAuthority());
    }
}
