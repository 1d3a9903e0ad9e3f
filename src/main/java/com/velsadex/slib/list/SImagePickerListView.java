/*
 * Runs a four-column image picker grid whose items hold image file paths, plus an optional bottom
 * item with its own layout. itemViewOnUpdate does a full bind only when the command is none: it
 * loads the thumbnail through SImageManager and Glide and wires the click handlers. After that it
 * always calls updateSel, which repaints the selection mask, the icon, the 1-based order number
 * and the delete marker. The limit mSelMax decides numbering and whether the selection is full.
 * Delete mode raises that limit to Integer.MAX_VALUE and blocks setSelMax. The wrapped item click
 * callback redraws every row when the selection moves between full and not full.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SImgPkrViewFragment;
import com.velsadex.slib.platform.SImageManager;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SImagePickerListView extends SListView {
    private final static String TAG = "SImagePickerListView";
    private static final boolean DEBUG = false;

    private static void log(String str) {
        if (DEBUG) {
            Log.d(TAG, str);
        }
    }

    /**
     * Item type id for the bottom row, registered with its own layout in init.
     */
    private static final int ITEM_TYPE_BOTTOM = 1;
    private static final int CORNER_RADIUS_DP = 2;

    /**
     * Selection limit; the default of one means single selection without numbering.
     */
    private int mSelMax = 1;
    /**
     * Body view from the latest full bind; it receives this image's transition name.
     */
    private View mTransitionView;

    public static class ItemData {
        final String imgFile;

        public ItemData(String imgFile) {
            this.imgFile = imgFile;
        }
    }

    public interface ImageClickCallback{
        void onClick(View view, String imgFile);
    }

    /**
     * Receives image taps outside delete mode, together with the row view and the image path.
     */
    private ImageClickCallback mImageClickCallback;
    /**
     * When true, image taps toggle selection, the selection limit is unlimited and selected rows
     * show the delete marker.
     */
    private boolean mDelMode;
    /**
     * Full state last seen by the click wrapper, so all rows are redrawn only when that state
     * changes.
     */
    private boolean mSelFullAlready;

    public SImagePickerListView(Context context) {
        this(context, null);
    }

    public SImagePickerListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImagePickerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static ItemData getData(Item item) {
        if (item == null) {
            return null;
        }
        return item.getData(ItemData.class);
    }

    public static Item newItem(String path) {
        return new Item(new ItemData(path));
    }

    public static Item newBottomItem() {
        return new Item(ITEM_TYPE_BOTTOM, null);
    }

    @Override
    public EmptyUIConfig emptyUIConfig() {
        String note = getContext().getString(R.string.slib_img_pkr_empty_note);
        EmptyUIConfig config = new EmptyUIConfig(0, note);
        // The empty note uses the picker's empty text colour and a value of 16 dp converted to
        // pixels.
        config.setup(ContextCompat.getColor(getContext(), R.color.colorImgPkrEmptyText), SScreen.dpToPx(16.0f));
        return config;
    }

    @Override
    public int gridNum() {
        return 4;
    }

    @Override
    public boolean singleSelCanClear() {
        return true;
    }

    @Override
    public int selectMax() {
        return mSelMax;
    }

    /**
     * Ignored while delete mode is on, so the unlimited value set by setDelMode stays in force.
     * setDelMode(false) does not change the limit.
     */
    public void setSelMax(int max) {
        if (mDelMode) {
            return;
        }
        mSelMax = max;
    }

    /**
     * Paths come in the order getSelItems returns them; selected items without data or without a
     * path are skipped.
     */
    public List<String> getSelImgFileList() {
        List<String> result = new ArrayList<>();
        for (Item item : getSelItems()) {
            ItemData data = getData(item);
            if (data != null && data.imgFile != null) {
                result.add(data.imgFile);
            }
        }
        return result;
    }

    public void setImageClickCallback(ImageClickCallback cb) {
        mImageClickCallback = cb;
    }

    public void setDelMode(boolean delMode) {
        mDelMode = delMode;
        if (mDelMode) {
            mSelMax = Integer.MAX_VALUE;
        }
    }

    @Override
    public void init() {
        // Reset on each init, so the first click that fills the selection always triggers a full
        // redraw.
        mSelFullAlready = false;
        setDefaultItemType(R.layout.slib_item_image_picker_unit);
        addItemType(ITEM_TYPE_BOTTOM, R.layout.slib_item_image_picker_bottom, null);
    }

    @Override
    public void itemViewOnUpdate(View view, Item item, String cmd) {
        boolean isSel = item != null && item.isSelected();
        ItemData data = getData(item);
        String imgFile = data == null ? null : data.imgFile;
        // Rows with no image path are not bound.
        if (view == null || imgFile == null || imgFile.isEmpty()) {
            return;
        }

        // Other commands only repaint the selection marks, so the thumbnail is not loaded again on
        // every selection change.
        if (cmdNone(cmd)) {
            View v = view.findViewById(R.id.item_lay_body);
            if (v != null) {
                // If this row has no body view, the field keeps the body from an earlier row.
                mTransitionView = v;
            }
            TextView numTv = view.findViewById(R.id.item_tv_num);
            if (numTv != null) {
                numTv.setOnClickListener(v1 -> performItemOnClick(item));
            }

            Uri uri = SImageManager.getInstance().getUri(imgFile);
            ImageView iv = view.findViewById(R.id.item_iv_img);
            if (iv != null) {
                if (uri != null) {
                    // In delete mode an image tap toggles selection, like a tap on the number
                    // badge; otherwise it goes to the image callback.
                    iv.setOnClickListener(v1 -> {
                        if (mDelMode) {
                            performItemOnClick(item);
                            return;
                        }
                        if (mImageClickCallback != null) {
                            mImageClickCallback.onClick(view, imgFile);
                        }
                    });

                    // The name comes from SImgPkrViewFragment for this path, so the viewer can
                    // match it to this thumbnail.
                    ViewCompat.
                            setTransitionName(mTransitionView, SImgPkrViewFragment.getTransitionName(view.getContext(), imgFile));

                    RequestOptions options = new RequestOptions();
                    List<Transformation<Bitmap>> transList = new ArrayList<>();
                    // Cropping runs before the 2 dp rounding, so the corners are cut from the
                    // cropped tile and not from the full image.
                    transList.add(new CenterCrop());
                    transList.add(new RoundedCorners(SScreen.dp2Px(CORNER_RADIUS_DP)));
                    MultiTransformation<Bitmap> trans = new MultiTransformation<>(transList);
                    options = options.transform(trans);

                    // The signature is part of Glide's cache key, so a new key from SImageManager
                    // forces a reload for the same URI instead of reusing the cached bitmap.
                    String signatureKey = SImageManager.getInstance().getSignatureKey(uri);
                    Key key = new ObjectKey(signatureKey);
                    options = options.signature(key);

                    Glide.with(view.getContext())
                            .load(uri)
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(iv);
                }
            }
        }
        updateSel(view, isSel, imgFile);
    }

    /**
     * Repaints only the selection marks for one row, using the current selection list and mode.
     */
    private void updateSel(View view, boolean isSel, String imgFile) {
        if (view == null || imgFile == null) {
            return;
        }

        List<Item> selItems = getSelItems();
        // 1-based position of this image in the selection, 0 if not numbered
        int selIdx = 0;
        // Only multi-select numbers its items. selIdx is one plus the position of the first
        // selected item with the same path; for example, the third image picked shows 3.
        if (mSelMax > 1) {
            for (int i = 0; i < selItems.size(); i++) {
                ItemData data = getData(selItems.get(i));
                if (data != null && imgFile.equals(data.imgFile)) {
                    selIdx = i + 1;
                    break;
                }
            }
        }

        int maskColorResId = 0;
        int iconResId = 0;
        int bgResId = 0;
        // In delete mode only selected rows get the delete mask; no icon or background is set.
        if (mDelMode) {
            if (isSel) {
                maskColorResId = R.color.colorImgPkrItemDelMask;
            }
        } else {
            // While not full, or in single select, selected rows get the mask and background, and
            // a check icon only when they have no number; unselected rows get the unselected icon.
            // When full (for example, max 3 with 3 picked), unselected rows get no icon and
            // numbered rows keep the mask and background.
            if (mSelMax <= 1 || selItems.size() < mSelMax) {
                if (isSel) {
                    maskColorResId = R.color.colorImgPkrItemSelMask;
                    bgResId = R.drawable.xml_img_pkr_sel_bg;
                    iconResId = selIdx <= 0 ? R.drawable.img_pkr_check : 0;
                } else {
                    iconResId = R.drawable.xml_img_pkr_unsel;
                }
            } else {
                if (selIdx > 0) {
                    maskColorResId = R.color.colorImgPkrItemSelMask;
                    bgResId = R.drawable.xml_img_pkr_sel_bg;
                }
            }
        }

        View maskView = view.findViewById(R.id.item_v_sel_mask);
        if (maskView != null) {
            // A resource id of 0 means no mask, painted as transparent.
            maskView.setBackgroundColor(maskColorResId != 0 ? ContextCompat.getColor(maskView.getContext(), maskColorResId) : Color.TRANSPARENT);
        }

        View delIv = view.findViewById(R.id.item_iv_del);
        if (delIv != null) {
            if (mDelMode && isSel) {
                delIv.setVisibility(View.VISIBLE);
            } else {
                delIv.setVisibility(View.GONE);
            }
        }

        ImageView selIv = view.findViewById(R.id.item_iv_sel);
        if (selIv != null) {
            // An id of 0 clears the icon or the background.
            selIv.setImageResource(iconResId);
            selIv.setBackgroundResource(bgResId);
        }

        TextView numTv = view.findViewById(R.id.item_tv_num);
        if (numTv != null) {
            // Blank in delete mode or when the row has no number.
            numTv.setText(mDelMode || selIdx <= 0 ? "" : "" + selIdx);
        }
    }

    @Override
    public void setItemClickCallback(ItemClickCallback cb) {
        // The limit counts as full only in multi-select with at least mSelMax items picked. When
        // that state flips, notifyAllSelChanged redraws every row so unselected rows show or hide
        // their icon. After that the caller's callback runs.
        super.setItemClickCallback((index, item) -> {
            List<Item> selItems = getSelItems();
            boolean isSelFull = mSelMax > 1 && selItems.size() >= mSelMax;
            if (mSelFullAlready != isSelFull) {
                mSelFullAlready = isSelFull;
                notifyAllSelChanged();
            }
            if (cb != null) {
                cb.onClick(index, item);
            }
        });
    }
}
