/*
 * Exercises library parts directly against a settings screen built under Robolectric: a database
 * insert that hits a unique constraint, the sync option dialog's picker range in each sync mode,
 * and the layout and drawing of the background and dashed-line views. Each test starts from a
 * freshly built host activity, and posted work is run by advancing the main looper through the
 * shared idle helper.
 */
package com.velsadex.slib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.velsadex.qcountdays.SettingsActivity;
import com.velsadex.qcountdays.StartTest;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.platform.SSync;
import com.velsadex.slib.widget.SBgView;
import com.velsadex.slib.widget.SDashLine;
import com.velsadex.slib.widget.SNumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Library parts that no screen of the app shows today: the database's single insert, the sync
 * option picker and the background and dashed-line views.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SettingsActivity mHost;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so every test starts from the same state.
        StartTest.newProcess();
        mHost = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
    }

    /**
     * Advances simulated time by 100 ms so that tasks posted to the main thread, such as layout or
     * dialog updates, run before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void failedSingleInsertReturnsItsError() {
        SDbQuery db = new SDbQuery(mApp, "parts.db", 1, null);
        db.raw("CREATE TABLE names (name TEXT UNIQUE)");
        HashMap<String, String> item = new HashMap<>();
        item.put("name", "a");
        // The first insert into the empty table returns "1"; inserting the same name again breaks
        // the UNIQUE column and returns a string that contains the word instead.
        assertEquals("1", db.table("names").insert(item));
        String second = db.table("names").insert(item);
        assertTrue(second, second.contains("UNIQUE"));
    }

    @Test
    public void syncPickerOffersTheModesOptions() {
        // The finally block puts the mode back to full so that later tests see it whatever happens
        // here.
        try {
            SSync.setSyncMode(SSync.SYNC_MODE_SIMPLE);
            assertEquals(2, syncPickerMax());
            SSync.setSyncMode(SSync.SYNC_MODE_FULL);
            assertEquals(3, syncPickerMax());
        } finally {
            SSync.setSyncMode(SSync.SYNC_MODE_FULL);
        }
    }

    /**
     * Opens the sync option dialog, reads the picker from the newest dialog and dismisses it; the
     * picker reference stays readable after dismissal, so its maximum is returned last.
     */
    private int syncPickerMax() {
        SSync.openSyncOptionDlg(mHost, null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SNumberPicker picker = dialog.findViewById(R.id.slib_dlg_np_snp_picker1);
        dialog.dismiss();
        idle();
        return picker.getMaxValue();
    }

    @Test
    public void bgViewWithoutShapeFollowsItsTarget() {
        FrameLayout parent = new FrameLayout(mHost);
        mHost.setContentView(parent);
        View target = new View(mHost);
        parent.addView(target, new FrameLayout.LayoutParams(40, 20));
        SBgView bg = new SBgView(mHost);
        // The 1 by 1 size is deliberately wrong, so after setTarget and idling the width can only
        // be 40 if the view copied it from the target.
        parent.addView(bg, new FrameLayout.LayoutParams(1, 1));
        bg.setTarget(target);
        idle();
        assertEquals(40, bg.getLayoutParams().width);
        // Drawing with no shape set only has to finish without throwing.
        bg.draw(new Canvas(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void dashLineDrawsANewShadowAtOnce() {
        SDashLine line = new SDashLine(mHost);
        // Gives the view a 100 by 4 size without a parent, so draw has bounds to work with.
        line.layout(0, 0, 100, 4);
        line.setShadow(2, Color.BLACK);
        List<Float> radii = new ArrayList<>();
        // The canvas subclass records the shadow radius of each paint passed to drawRect, showing
        // whether the shadow set just before took effect on this first draw.
        line.draw(new Canvas(Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                radii.add(shadowOf(paint).getShadowRadius());
            }
        });
        assertFalse(radii.isEmpty());
        for (float r : radii)
            assertTrue("radius " + r, r > 0);
    }
}
