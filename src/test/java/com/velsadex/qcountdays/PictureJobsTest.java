/*
 * Tests the local picture library that the background picker opens from its gallery tile. Pictures
 * are plain files in the app's external Pictures directory, so each test writes small PNGs there,
 * opens the library, and counts the rows it lists. The picker is started for a result from
 * BgSelActivity, and the test carries results between activities itself with receiveResult,
 * keeping the request intent in mPickerReq for that. The SImageManager static instance is cleared
 * before each test so no state from an earlier test carries over.
 */
package com.velsadex.qcountdays;

import static com.velsadex.qcountdays.StartTest.newProcess;
import static com.velsadex.qcountdays.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.provider.MediaStore;

import com.velsadex.slib.activity.SImagePickerActivity;
import com.velsadex.slib.list.SImagePickerListView;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.platform.SImageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * The local picture library behind the background picker's gallery tile: choosing a picture,
 * adding one from the system photo picker, and deleting one.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureJobsTest {
    /**
     * The external Pictures directory whose files the library lists.
     */
    private File mDir;
    private BgSelActivity mBgs;
    /**
     * The request BgSelActivity made for the picker, used to route the picker's result back to it.
     */
    private ShadowActivity.IntentForResult mPickerReq;

    @Before
    public void setUp() throws Exception {
        newProcess();
        Field f = SImageManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        // Sets the private static sInstance to null through reflection, so SImageManager does not
        // start from a value left by an earlier test.
        f.set(null, null);
        mDir = RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures");
    }

    /** Writes a small PNG to file. */
    private static File png(File file) throws Exception {
        // Try-with-resources closes the file even if compression fails.
        try (FileOutputStream os = new FileOutputStream(file)) {
            // A 4x4 bitmap gives a small but valid PNG; PNG is lossless, so quality 100 has no
            // effect.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }

    /** Opens the background picker and taps its gallery tile; returns the picture library it opens. */
    private SImagePickerActivity openLibrary() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BgSelActivity.class);
        intent.putExtra("EXTRA_IMAGE_ID", 0);
        intent.putExtra("EXTRA_IMAGE_URI", "");
        mBgs = Robolectric.buildActivity(BgSelActivity.class, intent).setup().get();
        SListView tiles = mBgs.findViewById(R.id.slv_bgs_list);
        // Position of the gallery tile in the tile list.
        int gallery = Record.bgListSize() + 1;
        // Rows off screen have no view holder, so the list is scrolled to the tile and the test
        // waits until that position is bound.
        tiles.scrollToPosition(gallery);
        waitFor(() -> tiles.findViewHolderForAdapterPosition(gallery) != null);
        tiles.findViewHolderForAdapterPosition(gallery).itemView.performClick();

        mPickerReq = shadowOf(mBgs).getNextStartedActivityForResult();
        assertEquals(SImagePickerActivity.class.getName(), mPickerReq.intent.getComponent().getClassName());
        SImagePickerActivity picker = Robolectric.buildActivity(SImagePickerActivity.class, mPickerReq.intent).setup().get();
        // Waits until the rows match the files; an empty directory gives 0 files, and rows returns
        // -1 until the first load, so the wait cannot pass before loading.
        waitFor(() -> rows(picker) == mDir.list().length);
        return picker;
    }

    /** The picture rows the library shows (-1 before its first load). */
    private static int rows(SImagePickerActivity picker) {
        List<SListView.Item> items = ((SListView.ListViewAdapter) list(picker).getAdapter()).getItems();
        int n = 0;
        for (SListView.Item item : items) {
            // Items without picture data are not counted, so a list holding only such items gives
            // 0 rather than -1.
            if (SImagePickerListView.getData(item) != null) n++;
        }
        return items.isEmpty() ? -1 : n;
    }

    private static SListView list(SImagePickerActivity picker) {
        return picker.findViewById(R.id.slib_ipa_slv_list);
    }

    /** Presses a button of the shown pad, as the user does. */
    private static void press(SImagePickerActivity picker, int id) {
        View v = picker.findViewById(id);
        // isShown is true only if the view and all its parents are visible, so pressing a button
        // on a hidden pad fails here instead of clicking it quietly.
        assertTrue(v.isShown());
        v.performClick();
    }

    @Test
    public void choosingAPictureMakesItTheBackground() throws Exception {
        png(new File(mDir, "beach"));
        SImagePickerActivity picker = openLibrary();
        assertEquals(1, rows(picker));

        list(picker).getChildAt(0).performClick();
        picker.findViewById(R.id.slib_ipa_lay_sel_ok).performClick();
        assertTrue(picker.isFinishing());
        // The picker's code and data are passed by hand to the background picker as the result of
        // the saved request.
        shadowOf(mBgs).receiveResult(mPickerReq.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());

        mBgs.findViewById(R.id.sib_bgs_ok).performClick();
        assertTrue(mBgs.isFinishing());
        assertEquals(1, shadowOf(mBgs).getResultCode());
        Intent data = shadowOf(mBgs).getResultIntent();
        // A library picture comes back as image id -1, with its file name, beach, as the URI.
        assertEquals(-1, data.getIntExtra(BgSelActivity.EXTRA_RESULT_IMAGE_ID, 0));
        assertEquals("beach", data.getStringExtra(BgSelActivity.EXTRA_RESULT_IMAGE_URI));
    }

    @Test
    public void addingFromPhotosCopiesThePictureIntoTheLibrary() throws Exception {
        SImagePickerActivity picker = openLibrary();
        assertEquals(0, rows(picker));

        // "Add from photos" opens the system photo picker, which answers with the chosen photo.
        picker.findViewById(R.id.slib_ipa_lay_btn).performClick();
        ShadowActivity.IntentForResult req = shadowOf(picker).getNextStartedActivityForResult();
        assertNotNull(req);
        // The add button must open the system photo picker through MediaStore.ACTION_PICK_IMAGES.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, req.intent.getAction());
        File photo = png(File.createTempFile("photo", ".png"));
        // Answers as the photo picker would, with RESULT_OK and the file URI of a fresh temporary
        // PNG.
        shadowOf(picker).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        waitFor(() -> rows(picker) == 1);
        assertEquals(1, rows(picker));
        File[] copies = mDir.listFiles();
        assertEquals(1, copies.length);
        // The library holds a byte-for-byte copy of the chosen photo as its only file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copies[0].toPath()));
    }

    @Test
    public void deletingAPictureRemovesItsFileAndRow() throws Exception {
        png(new File(mDir, "beach"));
        png(new File(mDir, "snow"));
        SImagePickerActivity picker = openLibrary();
        assertEquals(2, rows(picker));

        // The pad with the clean-up button shows once a picture is selected; clean up, mark a
        // picture, delete, confirm.
        View pad = picker.findViewById(R.id.slib_ipa_lay_info_pad);
        // The pad is hidden until a picture is selected.
        assertFalse(pad.isShown());
        waitFor(() -> list(picker).getChildCount() > 0);
        list(picker).getChildAt(0).performClick();
        waitFor(pad::isShown);
        press(picker, R.id.slib_ipa_lay_del);
        list(picker).getChildAt(1).performClick();
        press(picker, R.id.slib_ipa_lay_del);
        press(picker, R.id.slib_ipa_lay_sel_ok);

        // One of the two files and its row are gone, and the picker stays open after the delete.
        waitFor(() -> mDir.list().length == 1 && rows(picker) == 1);
        assertEquals(1, mDir.list().length);
        assertEquals(1, rows(picker));
        assertFalse(picker.isFinishing());
    }
}
