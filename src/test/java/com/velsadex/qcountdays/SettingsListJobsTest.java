/*
 * Exercises the settings rows that change the record lists, using the data controller and server
 * that ListJobsTest.startData sets up and tearDown stops. Dialogs are found by fragment tag once
 * shown. The text input screen is answered by building it from the requested intent and handing
 * its result back to settings. Stored records are read back through queryRecord. For the sort mode
 * and counting from one, the effect is checked on a main screen stopped before the change and
 * resumed after it.
 */
package com.velsadex.qcountdays;

import static com.velsadex.qcountdays.StartTest.findText;
import static com.velsadex.qcountdays.ListJobsTest.assertTitles;
import static com.velsadex.qcountdays.ListJobsTest.rcd;
import static com.velsadex.qcountdays.ListJobsTest.rowTexts;
import static com.velsadex.qcountdays.ListJobsTest.rowWithText;
import static com.velsadex.qcountdays.ListJobsTest.save;
import static com.velsadex.qcountdays.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.list.SListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The Settings rows that change the lists: record types, sharing the app, the sort
 * mode and counting from 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsListJobsTest {
    /**
     * The controller from startData; tests add records to it, read types from it and query records
     * back through it.
     */
    private DataController mDc;

    @Before
    public void setUp() throws Exception {
        mDc = ListJobsTest.startData();
    }

    @After
    public void tearDown() {
        ListJobsTest.stopServer();
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Opens the dialog behind a Settings row and returns its window. */
    private static Dialog openDialog(SettingsActivity set, int rowId, String tag) throws Exception {
        set.findViewById(rowId).performClick();
        DialogFragment[] f = {null};
        // Each poll assigns the fragment found by tag into f[0]; the dialog is null until the
        // fragment has created it. An array is used because the lambda cannot assign a local.
        waitFor(() -> (f[0] = (DialogFragment) set.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && f[0].getDialog() != null);
        return f[0].getDialog();
    }

    /** Answers the text input screen the host was asked to open, as the user does. */
    private static void enterText(SettingsActivity set, String text) throws Exception {
        // The dialog asked its host, the settings screen, to open the input screen, so the request
        // is taken from the settings shadow.
        Intent req = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(STextInputActivity.class.getName(), req.getComponent().getClassName());
        STextInputActivity in = Robolectric.buildActivity(STextInputActivity.class, req).setup().get();
        ((TextView) in.findViewById(R.id.slib_tia_ste_text_input)).setText(text);
        in.findViewById(R.id.slib_tia_sib_done).performClick();
        // receiveResult matches the request intent to the pending request and delivers the input
        // screen's result to settings.
        shadowOf(set).receiveResult(req, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
    }

    private Record query(int id) throws Exception {
        Record[] r = {null};
        // The query answers through a callback, so the result is polled for.
        mDc.queryRecord(id, rcd -> r[0] = rcd);
        waitFor(() -> r[0] != null);
        return r[0];
    }

    @Test
    public void manageTypesAddsRenamesAndDeletes() throws Exception {
        Record project = save(mDc, rcd("Project", 9, 3))[0];
        SettingsActivity set = settings();
        Dialog dlg = openDialog(set, R.id.lay_set_types, "RtManageDialog");
        SListView rows = dlg.findViewById(R.id.mgt_dlg_slv_list);
        String life = set.getString(R.string.type_life);
        String work = set.getString(R.string.type_work);
        // The types load asynchronously; the test waits for the last expected name before
        // comparing the whole list.
        waitFor(() -> rowTexts(rows, R.id.item_tv_name).contains(work));
        // The default type (index 0) is not offered.
        assertEquals(Arrays.asList(life, set.getString(R.string.type_study), work,
                set.getString(R.string.type_anniversary)), rowTexts(rows, R.id.item_tv_name));

        dlg.findViewById(R.id.mgt_dlg_lay_add).performClick();
        enterText(set, "Travel");
        waitFor(() -> rowTexts(rows, R.id.item_tv_name).contains("Travel"));
        assertTrue(rowTexts(rows, R.id.item_tv_name).contains("Travel"));
        // Five types exist at the start (index 0 to 4), so the first added type gets index 5.
        assertEquals("Travel", mDc.getRecordType(5).name);

        rowWithText(rows, R.id.item_tv_name, work).performClick();
        enterText(set, "Job");
        waitFor(() -> rowTexts(rows, R.id.item_tv_name).contains("Job"));
        assertFalse(rowTexts(rows, R.id.item_tv_name).contains(work));
        // The record on the renamed type now reads Job, so renaming keeps the type index.
        assertEquals("Job", mDc.getRecordType(query(project.id).type).name);

        // Long press, then OK in the prompt: the records move to the type at index 1.
        rowWithText(rows, R.id.item_tv_name, "Job").performLongClick();
        View body = dlg.findViewById(R.id.mgt_dlg_lay_body);
        assertNotNull(findText(body, set.getString(R.string.del_type_question)));
        findText(body, set.getString(R.string.slib_ok)).performClick();
        waitFor(() -> !rowTexts(rows, R.id.item_tv_name).contains("Job"));
        assertEquals(Arrays.asList(life, set.getString(R.string.type_study),
                set.getString(R.string.type_anniversary), "Travel"), rowTexts(rows, R.id.item_tv_name));
        // The deleted type's record now has type index 1.
        assertEquals(1, query(project.id).type);
    }

    @Test
    public void duplicateTypeNameShowsThePromptAndAddsNothing() throws Exception {
        SettingsActivity set = settings();
        Dialog dlg = openDialog(set, R.id.lay_set_types, "RtManageDialog");
        dlg.findViewById(R.id.mgt_dlg_lay_add).performClick();
        enterText(set, set.getString(R.string.type_life));
        waitFor(() -> findText(dlg.findViewById(R.id.mgt_dlg_lay_body), set.getString(R.string.prompt_name_exists)) != null);
        assertNotNull(findText(dlg.findViewById(R.id.mgt_dlg_lay_body), set.getString(R.string.prompt_name_exists)));
        // Still five types, so the duplicate name was not added.
        assertEquals(5, mDc.getRecordTypes().size());
    }

    @Test
    public void cancelledTypeDeleteKeepsTheType() throws Exception {
        Record essay = save(mDc, rcd("Essay", 9, 2))[0];
        SettingsActivity set = settings();
        Dialog dlg = openDialog(set, R.id.lay_set_types, "RtManageDialog");
        SListView rows = dlg.findViewById(R.id.mgt_dlg_slv_list);
        String study = set.getString(R.string.type_study);
        waitFor(() -> rowTexts(rows, R.id.item_tv_name).contains(study));
        rowWithText(rows, R.id.item_tv_name, study).performLongClick();
        View body = dlg.findViewById(R.id.mgt_dlg_lay_body);
        findText(body, set.getString(R.string.slib_cancel)).performClick();
        // The query runs after anything the cancel might have queued.
        assertEquals(2, query(essay.id).type);
        assertEquals(5, mDc.getRecordTypes().size());
        assertTrue(rowTexts(rows, R.id.item_tv_name).contains(study));
    }

    @Test
    public void shareRowOffersTheAppAsText() throws Exception {
        SettingsActivity set = settings();
        set.findViewById(R.id.lay_set_share).performClick();
        Intent chooser = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(set.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The send intent the chooser wraps.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(set.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sortModeByTitleOrdersTheMainList() throws Exception {
        save(mDc, rcd("Cherry", 1, 0), rcd("Apple", 2, 0), rcd("Banana", 3, 0));
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        SListView list = mc.get().findViewById(R.id.slv_main_list);
        // By date: Cherry on the top card.
        assertTitles(list, "Apple", "Banana");
        // The main screen is stopped while settings changes the sort mode, as when the user leaves
        // it.
        mc.pause().stop();

        SettingsActivity set = settings();
        Dialog dlg = openDialog(set, R.id.lay_set_sort_mode, "SortTypeDialog");
        // The first option sets sort by title ascending, both in Configs and in the row's text.
        dlg.findViewById(R.id.sts_dlg_tv_1).performClick();
        assertEquals(SortType.SORT_BY_TITLE_ASC, Configs.getSortMethod());
        assertEquals(set.getString(R.string.sort_by_title_asc),
                ((TextView) set.findViewById(R.id.tv_set_sort_mode_cont)).getText().toString());

        // Back on the main screen: Apple on the top card.
        mc.restart().resume();
        // With Apple on the top card, the list holds the other two in title order.
        assertTitles(list, "Banana", "Cherry");
    }

    @Test
    public void countFromOneAddsADayToCountUpRecords() throws Exception {
        Record born = rcd("Born", -10, 0);
        Record quit = rcd("Quit", -5, 0);
        // Both records count up from past dates.
        born.method = quit.method = Record.METHOD_COUNT_UP;
        save(mDc, born, quit);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        SListView list = mc.get().findViewById(R.id.slv_main_list);
        // Born takes the top card, so only Quit is in the list, at 5 days.
        assertTitles(list, "Quit");
        assertEquals(Arrays.asList("5"), rowTexts(list, R.id.item_tv_days1));
        mc.pause().stop();

        SettingsActivity set = settings();
        // Turns on counting from one, and the row text changes to the counting-from-X string with
        // X replaced by 1.
        set.findViewById(R.id.sis_set_from_one).performClick();
        assertTrue(Configs.isCountFromOne());
        assertEquals(set.getString(R.string.count_from_x).replace("X", "1"),
                ((TextView) set.findViewById(R.id.tv_set_from_one)).getText().toString());

        mc.restart().resume();
        // After the return, Quit's 5 days become 6: counting from one adds one day.
        waitFor(() -> rowTexts(list, R.id.item_tv_days1).equals(Arrays.asList("6")));
        assertEquals(Arrays.asList("6"), rowTexts(list, R.id.item_tv_days1));
    }
}
