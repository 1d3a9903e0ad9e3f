/*
 * Tests the record screens, EditActivity and ViewActivity, against the AppServer stub, with
 * configs loaded and record types prepared as in the app. Records are saved and read back through
 * DataController, whose callbacks arrive asynchronously and are polled with waitFor. UI steps are
 * real clicks on views, dialogs are reached by their fragment tags, and the main looper is idled
 * so posted work runs. The expected result codes are 4 after adding, 5 after editing and 6 after
 * deleting.
 */
package com.velsadex.qcountdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velsadex.qcountdays.StartTest.clickText;
import static com.velsadex.qcountdays.StartTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SText;
import com.velsadex.stubserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/**
 * The record jobs: add, edit, view, pin, archive and delete a record, and the count method,
 * pattern and repeat choices of the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    private Context mContext;
    /**
     * Shared by the helpers below to save and query records outside the UI.
     */
    private DataController mDc;

    @Before
    public void setUp() throws Exception {
        StartTest.newProcess();
        AppServer.start(0);
        System.setProperty("slib.server", AppServer.url());
        mContext = RuntimeEnvironment.getApplication();
        // As MainActivity.onCreate does before any record is read or written.
        SConfigsBase.load(mContext);
        mDc = DataController.major(mContext);
        boolean[] ready = {false};
        // The flag turns true once prepareData calls back, and setUp waits for it before any test
        // runs.
        mDc.prepareData(null, (id, obj) -> ready[0] = true);
        waitFor(() -> ready[0]);
    }

    @After
    public void tearDown() {
        AppServer.stop();
        // The property is cleared with the server stopped, so no later test reaches this server's
        // URL.
        System.clearProperty("slib.server");
    }

    /** A title and a picked date, saved, give a new listed record and result 4. */
    @Test
    public void addRecord() throws Exception {
        // ID_TO_CREATE_NEW opens a blank editor, not an existing record.
        EditActivity edit = startEditor(EditActivity.ID_TO_CREATE_NEW);
        ((EditText) edit.findViewById(R.id.et_edit_title)).setText("Trip");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 12);
        pickDate(edit, day);
        edit.findViewById(R.id.stb_edit_save).performClick();
        waitFor(edit::isFinishing);

        assertEquals(4, shadowOf(edit).getResultCode());
        List<Record> records = records(false);
        assertEquals(1, records.size());
        assertEquals("Trip", records.get(0).title);
        // The picked calendar day is saved as a day number: today plus 12.
        assertEquals(STimestamp.getDepoch() + 12, records.get(0).depoch);
    }

    /** Saving without a title shows the tip and writes nothing. */
    @Test
    public void saveWithoutTitleShowsTipAndSavesNothing() throws Exception {
        EditActivity edit = startEditor(EditActivity.ID_TO_CREATE_NEW);
        // A date is set but the title is left empty.
        pickDate(edit, Calendar.getInstance());
        edit.findViewById(R.id.stb_edit_save).performClick();

        TextView tip = edit.findViewById(R.id.ttv_edit_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // Compares with the literal English text, so the test expects the default locale's
        // strings.
        assertEquals("Please enter a title and set a date", tip.getText().toString());
        // Runs posted work, so a late finish would still show up in the check below.
        idle();
        assertFalse(edit.isFinishing());
        assertTrue(records(false).isEmpty());
    }

    /** The record page's edit button opens the editor; a new title is saved with result 5. */
    @Test
    public void editRecord() throws Exception {
        Record rcd = addRecord("Trip", 12);
        ViewActivity view = startView(rcd.id);
        view.findViewById(R.id.sib_view_edit).performClick();
        Intent next = shadowOf(view).getNextStartedActivity();
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, next).setup().get();
        EditText title = edit.findViewById(R.id.et_edit_title);
        // Waits until the loaded title appears, so the edit is made on the loaded record.
        waitFor(() -> title.getText().toString().equals("Trip"));

        title.setText("Holiday");
        edit.findViewById(R.id.stb_edit_save).performClick();
        waitFor(edit::isFinishing);

        assertEquals(5, shadowOf(edit).getResultCode());
        assertEquals("Holiday", query(rcd.id).title);
        // Editing changes the existing record and adds no second one.
        assertEquals(1, records(false).size());
    }

    /** The record page shows the title and the day count, and counts the view. */
    @Test
    public void viewRecord() throws Exception {
        Record rcd = addRecord("Exam", 30);
        assertEquals(0, rcd.count);
        ViewActivity view = startView(rcd.id);

        String drawn = cardText(view.findViewById(R.id.ibv_view_detail));
        // Card texts are joined with spaces, so " 30 " matches the day count as a whole word; the
        // title must be the last text.
        assertTrue(drawn, drawn.contains(" 30 ") && drawn.endsWith("Exam"));
        // Opening the record page raises its view count from 0 to 1, written asynchronously.
        waitFor(() -> query(rcd.id).count == 1);
        assertEquals(1, query(rcd.id).count);
    }

    /** The left button pins a record to the top, and pressed again unpins it. */
    @Test
    public void pinAndUnpin() throws Exception {
        Record near = addRecord("Near", 5);
        Record far = addRecord("Far", 10);
        // Before pinning, Near, 5 days away, is the top record.
        assertEquals(near.id, topRecord().id);

        ViewActivity view = startView(far.id);
        view.findViewById(R.id.sib_view_left).performClick();
        waitFor(() -> ((TextView) view.findViewById(R.id.ttv_view_tip)).getText().length() > 0);
        assertEquals(view.getString(R.string.pinned_to_top),
                ((TextView) view.findViewById(R.id.ttv_view_tip)).getText().toString());
        // Advances the clock 3 seconds so the tip runs out; by then the page must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(view.isFinishing());
        assertEquals(far.id, topRecord().id);
        assertTrue(query(far.id).atTop);

        ViewActivity again = startView(far.id);
        again.findViewById(R.id.sib_view_left).performClick();
        waitFor(() -> !query(far.id).atTop);
        // Pressing left again on a pinned record clears atTop, and Near becomes the top record
        // again.
        assertEquals(near.id, topRecord().id);
    }

    /** The middle button archives a record, and on the archived record restores it. */
    @Test
    public void archiveAndUnarchive() throws Exception {
        Record rcd = addRecord("Exam", 30);
        ViewActivity view = startView(rcd.id);
        view.findViewById(R.id.sib_view_middle).performClick();
        // On an ongoing record the middle button archives it; the record moves from the unarchived
        // list to the archived one.
        waitFor(() -> query(rcd.id).archived);
        assertTrue(records(false).isEmpty());
        assertEquals(1, records(true).size());

        ViewActivity again = startView(rcd.id);
        // On an archived record the same button restores it.
        again.findViewById(R.id.sib_view_middle).performClick();
        waitFor(() -> !query(rcd.id).archived);
        assertTrue(records(true).isEmpty());
        assertEquals(1, records(false).size());
    }

    /** From the editor: Cancel in the prompt keeps the record, OK deletes it with result 6. */
    @Test
    public void deleteFromEditor() throws Exception {
        Record rcd = addRecord("Trip", 12);
        EditActivity edit = startEditor(rcd.id);
        waitFor(() -> ((EditText) edit.findViewById(R.id.et_edit_title)).getText().length() > 0);

        edit.findViewById(R.id.sib_edit_del).performClick();
        // Cancel in the delete prompt must leave the editor open and the record in place.
        clickText(edit, edit.getString(R.string.slib_cancel));
        idle();
        assertFalse(edit.isFinishing());
        assertNotNull(query(rcd.id));

        edit.findViewById(R.id.sib_edit_del).performClick();
        // OK deletes the record; query returns null for it and the editor ends with 6.
        clickText(edit, edit.getString(R.string.slib_ok));
        waitFor(edit::isFinishing);
        assertEquals(6, shadowOf(edit).getResultCode());
        assertNull(query(rcd.id));
    }

    /** With no record loaded (still loading, or gone), a tap on the type row does nothing. */
    @Test
    public void typeTapWithNoRecordLoadedDoesNothing() throws Exception {
        // No record has id 9999, so the editor never has a record loaded.
        EditActivity edit = startEditor(9999);
        edit.findViewById(R.id.lay_edit_cont_type).performClick();
        idle();
        assertNull(edit.getSupportFragmentManager().findFragmentByTag("RecordTypesDialog"));
    }

    /** From the record page: the left button of an archived record deletes it after OK. */
    @Test
    public void deleteArchivedFromRecordPage() throws Exception {
        Record rcd = addRecord("Exam", 30);
        boolean[] done = {false};
        // Archives the record directly, so the page below opens it as archived, where the left
        // button means delete.
        mDc.toggleArchive(rcd, () -> done[0] = true);
        waitFor(() -> done[0]);

        ViewActivity view = startView(rcd.id);
        view.findViewById(R.id.sib_view_left).performClick();
        clickText(view, view.getString(R.string.slib_ok));
        waitFor(view::isFinishing);
        assertEquals(6, shadowOf(view).getResultCode());
        assertNull(query(rcd.id));
    }

    /**
     * Repeat, pattern and count method picked in their dialogs are saved with the record;
     * count-up hides the repeat row, and the weeks pattern shows weeks and days.
     */
    @Test
    public void countChoicesAreSaved() throws Exception {
        EditActivity edit = startEditor(EditActivity.ID_TO_CREATE_NEW);
        ((EditText) edit.findViewById(R.id.et_edit_title)).setText("Gym");
        Calendar day = Calendar.getInstance();
        // 17 days in the past, which the weeks pattern splits into 2 weeks and 3 days.
        day.add(Calendar.DAY_OF_MONTH, -17);
        pickDate(edit, day);

        edit.findViewById(R.id.lay_edit_cont_repeat).performClick();
        // The second repeat option is saved as repeat 2.
        clickInDialog(edit, "SelRepeatDialog", R.id.srp_dlg_tv_2);
        edit.findViewById(R.id.lay_edit_cont_pattern).performClick();
        // The option saved as pattern 1, the weeks pattern.
        clickInDialog(edit, "SelPatternDialog", R.id.spt_dlg_tv_1);
        edit.findViewById(R.id.lay_edit_cont_method).performClick();
        // The option saved as method 1; choosing it hides the repeat row, yet the repeat picked
        // earlier is still saved.
        clickInDialog(edit, "CountMethodDialog", R.id.scm_dlg_tv_1);
        assertEquals(edit.getString(R.string.pattern_week),
                ((TextView) edit.findViewById(R.id.tv_edit_cont_pattern)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.lay_edit_cont_repeat).getVisibility());

        edit.findViewById(R.id.stb_edit_save).performClick();
        waitFor(edit::isFinishing);
        Record rcd = records(false).get(0);
        assertEquals(1, rcd.method);
        assertEquals(1, rcd.pattern);
        assertEquals(2, rcd.repeat);

        String drawn = cardText(startView(rcd.id).findViewById(R.id.ibv_view_detail));
        // 17 days make 2 weeks (14 days) plus 3 days; the unit word and separator come from SText,
        // so the match does not depend on the wording.
        String weeks = " 2 " + SText.getWeekUnitFromNumber(2) + SText.timeUnitSeparator(true) + " 3 ";
        assertTrue(drawn, drawn.contains(weeks));
    }

    private EditActivity startEditor(int id) {
        // As MainActivity.addNewRecord and ViewActivity's edit button start it.
        Intent intent = new Intent(mContext, EditActivity.class);
        intent.putExtra("EXTRA_ID", id);
        intent.putExtra("EXTRA_TYPE", 0);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // Idles once, so the editor's posted start-up work runs before the test touches it.
        idle();
        return edit;
    }

    private ViewActivity startView(int id) {
        Intent intent = new Intent(mContext, ViewActivity.class);
        intent.putExtra("EXTRA_ID", id);
        ActivityController<ViewActivity> vc = Robolectric.buildActivity(ViewActivity.class, intent).setup();
        ViewActivity view = vc.get();
        // Returns only after the card has drawn text, that is, after the record is loaded.
        waitFor(() -> !cardText(view.findViewById(R.id.ibv_view_detail)).isEmpty());
        return view;
    }

    /** Opens the date row's picker and sets the given day with its positive button. */
    private static void pickDate(EditActivity edit, Calendar day) {
        edit.findViewById(R.id.lay_edit_cont_date).performClick();
        idle();
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog and Calendar both number months from 0, so the month is passed on
        // unchanged.
        dlg.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dlg.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickInDialog(EditActivity edit, String tag, int id) {
        idle();
        // Finds the dialog by its fragment tag; if it is not shown, the lookup is null and the
        // test fails here.
        Dialog dlg = ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        dlg.findViewById(id).performClick();
        idle();
    }

    private static String cardText(InfoBlockView card) {
        return String.join(" ", StartTest.cardTexts(card));
    }

    /** Saves a record as the editor does, dated days from today. */
    private Record addRecord(String title, int days) {
        Record rcd = new Record();
        rcd.title = title;
        rcd.depoch = STimestamp.getDepoch() + days;
        boolean[] done = {false};
        mDc.addRecord(rcd, () -> done[0] = true);
        waitFor(() -> done[0]);
        return rcd;
    }

    private Record query(int id) {
        // The second slot marks that the callback ran, because a deleted record answers null, and
        // a null answer must not look like no answer yet.
        Object[] got = {null, null};
        mDc.queryRecord(id, r -> {
            got[0] = r;
            got[1] = true;
        });
        waitFor(() -> got[1] != null);
        return (Record) got[0];
    }

    private Record topRecord() {
        Object[] got = {null, null};
        mDc.queryTopRecord(0, false, r -> {
            got[0] = r;
            got[1] = true;
        });
        waitFor(() -> got[1] != null);
        return (Record) got[0];
    }

    private List<Record> records(boolean archived) {
        Object[] got = {null};
        mDc.queryRecords(0, archived, -1, 0, r -> got[0] = r);
        // got[0] stays null until the callback delivers a list, which may be empty.
        waitFor(() -> got[0] != null);
        @SuppressWarnings("unchecked") List<Record> list = (List<Record>) got[0];
        return list;
    }

    private static void idle() {
        // Runs every main-looper task already due, without moving the clock, so delayed tasks
        // still wait.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
