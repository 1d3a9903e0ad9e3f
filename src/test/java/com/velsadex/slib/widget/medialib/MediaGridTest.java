/*
 * Checks that the media grid adapter stops adding to its selection at its limit. Three JPEG items
 * are built, and for each one a view holder is created, bound to that position and its selector
 * clicked, so the adapter's selection list is filled through the same path a tap would use.
 */
package com.velsadex.slib.widget.medialib;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.widget.FrameLayout;

import com.velsadex.qcountdays.SettingsActivity;
import com.velsadex.qcountdays.StartTest;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The media grid of the old gallery screen (started on systems before Android 13): picking
 * pictures with the selectors.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaGridTest {
    @Test
    public void selectionStopsAtItsMaximum() throws Exception {
        StartTest.newProcess();
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<SMediaInfo> media = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            SMediaInfo info = new SMediaInfo(i);
            info.uri = Uri.parse("file:///sdcard/p" + i + ".jpg");
            info.mimeType = "image/jpeg";
            media.add(info);
        }
        // With 2 passed as the last argument, three clicks should leave only two items selected.
        SMediaLibViewAdapter adapter = new SMediaLibViewAdapter(host, media, 0, 2);
        FrameLayout parent = new FrameLayout(host);
        for (int i = 0; i < media.size(); i++) {
            SMediaLibViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            // Each holder is bound before its selector is clicked, so the click refers to that
            // position's item.
            holder.getItemView().findViewById(R.id.item_v_sel).performClick();
        }
        assertEquals(2, adapter.getSelectedItems().size());
    }
}
