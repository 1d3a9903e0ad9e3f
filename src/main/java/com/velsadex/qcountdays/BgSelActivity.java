/*
 * Lets the user pick a background from built-in images, a gallery image or a color, previews it
 * live and returns the choice to the caller. mCurImageId and mCurImageUri hold the current choice:
 * an id of zero or more is a built-in index or color id, and a negative id means the URI is used.
 * Picking in one list clears the other list's selection. OK returns the id and URI; any other exit
 * leaves the RESULT_CODE_CLOSE set during onCreate.
 */
package com.velsadex.qcountdays;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SImagePickerActivity;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class BgSelActivity extends SActivityBase {

    private static final String TAG = "BgSelActivity";
    private static final boolean DEBUG = false;

    private static void log(String log) {
    }

    private static final String EXTRA_IMAGE_ID = "EXTRA_IMAGE_ID";
    private static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
    public static final String EXTRA_RESULT_IMAGE_ID = "EXTRA_RESULT_IMAGE_ID";
    public static final String EXTRA_RESULT_IMAGE_URI = "EXTRA_RESULT_IMAGE_URI";

    private static final int SCOLL_BACK_DP = 20;
    private static final int ITEM_0_WIDTH_DP = 12;
    private static final int ITEM_UNIT_WIDTH_DP = 94;

    private int mCurImageId = 0;
    private String mCurImageUri = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.lay_bgs_password_protect;
        overrideOpenTransition(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_stay_put);
        setContentView(R.layout.activity_sel_bg);

        parseIntentExtra();

        findViewById(R.id.sib_bgs_cancel).setOnClickListener(v -> finish());
        // The URI is returned only for a negative id, so a built-in or color choice sends an empty
        // URI even if a gallery image was picked earlier.
        findViewById(R.id.sib_bgs_ok).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_RESULT_IMAGE_ID, mCurImageId);
            String uri = mCurImageUri;
            if (mCurImageId >= 0) { //not image URI
                uri = "";
            }
            intent.putExtra(EXTRA_RESULT_IMAGE_URI, uri);
            setResult(RESULT_CODE_OK, intent);
            finish();
        });

        setupBgList();
        setupColorList();

        updatePreview();
        updateBg();

        // Default result for cancel or back; the OK handler overwrites it before finishing.
        setResult(RESULT_CODE_CLOSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupSystemBars(this, R.id.lay_bgs_status_bar,
                R.id.lay_bgs_navigation_bar);
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_zoom_exit);
    }

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        // Without extras the fields keep 0 and ""; a missing URI extra leaves the URI null, which
        // the gallery tile treats like empty.
        mCurImageId = bundle.getInt(EXTRA_IMAGE_ID, 0);
        mCurImageUri = bundle.getString(EXTRA_IMAGE_URI);
    }

    /**
     * Index 0 is the margin, 1..N the built-ins (N = Record.bgListSize()) and N+1 the gallery
     * tile. With N 10, id 3 selects index 4 and id -1 selects 11; an id matching no built-in
     * leaves nothing selected.
     */
    private void setupBgList() {
        List<SListView.Item> items = new ArrayList<>();
        items.add(BgListView.newItem());
        int selIndex = -1;
        for (int i = 0; i < Record.bgListSize(); i++) {
            items.add(BgListView.newItem(i));
            if (i == mCurImageId) {
                selIndex = i + 1;
            }
        }
        items.add(BgListView.newItem(mCurImageUri));
        if (mCurImageId < 0) {
            selIndex = Record.bgListSize() + 1;
        }

        BgListView slv = findViewById(R.id.slv_bgs_list);
        slv.setItems(items);

        if (selIndex >= 0) {
            slv.setSelected(selIndex);
        }

        slv.setItemClickCallback((position, item) -> {
            // Position 0 is the margin; the last position opens the picker instead of choosing a
            // built-in.
            if (position > 0) {
                if (position == (Record.bgListSize() + 1)) {
                    openGallery();
                } else {
                    BgListView.ItemData itemData = BgListView.getData(item);
                    if (itemData != null) {
                        // Only the id changes; the URI is kept so the gallery tile still shows the
                        // earlier image.
                        mCurImageId = itemData.imageId;

                        updateBg();
                        ((BgColorListView) findViewById(R.id.slv_bgs_colors)).clrSelected();
                    }
                }
            }
        });

        final int s = selIndex;
        // Posted so scrolling happens after layout. For s 4 it scrolls (3*94 - (20-12)) = 274dp,
        // bringing the tile into view.
        slv.post(() -> {
            if (s <= (1)) {
                slv.scrollToPosition(0);
            } else {
                slv.scrollBy(SScreen.dp2Px((s - 1) * ITEM_UNIT_WIDTH_DP - (SCOLL_BACK_DP - ITEM_0_WIDTH_DP)), 0);
            }
        });
    }

    /**
     * The last item is the gallery tile: its data is replaced with the new URI, then it is
     * selected and scrolled to, and the color selection is cleared.
     */
    private void selectImgUriItem() {
        BgListView bgListView = findViewById(R.id.slv_bgs_list);
        int n = bgListView.size();
        if (n > 0) {
            n -= 1;
            BgListView.ItemData itemData = new BgListView.ItemData(mCurImageUri);
            bgListView.setSelected(n);
            bgListView.updateItemData(n, itemData);
            bgListView.scrollToPosition(n);
        }
        BgColorListView bgColorListView = findViewById(R.id.slv_bgs_colors);
        bgColorListView.clrSelected();
    }

    /**
     * Selects the color whose id equals mCurImageId; no match leaves the list unselected.
     */
    private void setupColorList() {
        List<BgColorListView.ItemData> items = new ArrayList<>();
        int selIndex = -1;
        for (int i = 0; i < Record.colorListSize(); i++) {
            int colorId = Record.getColorId(i);
            items.add(new BgColorListView.ItemData(colorId));
            if (colorId == mCurImageId) selIndex = i;
        }

        BgColorListView slv = findViewById(R.id.slv_bgs_colors);
        slv.setData(items);

        if (selIndex >= 0) {
            slv.setSelected(selIndex);
        }

        slv.setItemClickCallback((position, item) -> {
            // The color list has no margin tile, so every position is a color.
            if (position >= 0) {
                BgColorListView.ItemData itemData = BgColorListView.getData(item);
                if (itemData != null) {
                    mCurImageId = itemData.colorId;

                    updateBg();
                    ((BgListView) findViewById(R.id.slv_bgs_list)).clrSelected();
                }
            }
        });

        if (selIndex >= 0) {
            final int s = selIndex;
            // Posted so the scroll happens after the list has laid out.
            slv.post(() -> slv.scrollToPosition(s));
        }
    }

    private void updateBg() {
        Record.showBgImage((ImageView) findViewById(R.id.iv_bgs_bg),
                mCurImageId, mCurImageUri, false);
    }

    private void updatePreview() {
        // Fills the preview with a sample record so the chosen background can be judged with
        // content over it.
        Record rcd = Record.getSample(this);
        ((InfoBlockView)findViewById(R.id.ibv_bgs_detail)).update(rcd, true);
        ((TextView)findViewById(R.id.tv_bgs_note)).setText(rcd.something);
    }

    private void openGallery() {
        log("mCurImageUri " + mCurImageUri);
        // The current URI is sent as a one-element JSON array string, and the first returned URI
        // is used.
        SImagePickerActivity.startActivityForResult(this, 1,
                "[\"" + mCurImageUri + "\"]",
                (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK && data != null) {
                        List<String> uriList = data.getStringArrayListExtra(SImagePickerActivity.EXTRA_RESULT_LIST);
                        if (uriList == null) return;
                        mCurImageUri = uriList.get(0);
                        if (mCurImageUri == null) mCurImageUri = "";
                        // Only a non-empty URI switches to URI mode; an empty result keeps the
                        // previous id.
                        if (!mCurImageUri.isEmpty()) mCurImageId = -1;
                        selectImgUriItem();
                        updateBg();
                    } else {
                        // On cancel the list is rebuilt from the unchanged state, restoring the
                        // earlier selection.
                        setupBgList();
                    }
                });
    }

    /**
     * Passes the current choice so the screen opens with it preselected; a null caller does
     * nothing.
     */
    public static void startActivityForResult(SActivityBase callerAct, int imageId, String uri,
                                              SResultCallback resultCb) {
        if (callerAct == null) return;
        Intent intent = new Intent(callerAct, BgSelActivity.class);
        intent.putExtra(EXTRA_IMAGE_ID, imageId);
        intent.putExtra(EXTRA_IMAGE_URI, uri);
        callerAct.startActivityForResult(intent, resultCb);
    }

}
