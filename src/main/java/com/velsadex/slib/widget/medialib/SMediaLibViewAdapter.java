/*
 * Shows media thumbnails in a RecyclerView and tracks which items the user picks. Each bind loads
 * the item's uri through Glide with a center crop, rounded corners and a MediaStoreSignature. It
 * also wires click, long-click and touch handlers that read the listener fields only when an event
 * fires, so listeners set later still take effect. The selection is a list of adapter positions in
 * pick order, changed by selectItem, setSelectedItems and each item's selector view.
 * getSelectedItems maps that list back to SMediaInfo entries.
 */
package com.velsadex.slib.widget.medialib;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SMediaLibViewAdapter extends RecyclerView.Adapter<SMediaLibViewAdapter.ViewHolder>
        implements ListPreloader.PreloadSizeProvider<SMediaInfo>,
        ListPreloader.PreloadModelProvider<SMediaInfo> {
    private static final String TAG = "SMediaLibViewAdapter";
    private static final boolean DEBUG = false;

    private static final int VIEW_TYPE_PICTURE = 1;

    /**
     * Converted to pixels with SScreen.dp2Px on every bind and applied by RoundedCorners after
     * CenterCrop, so the corners are cut from the already cropped bitmap.
     */
    private static final int CORNER_RADIUS_DP = 2;//dp

    private final SActivityBase mOwner;
    private final List<SMediaInfo> mMediaInfoList;
    /**
     * Pixel margin set on all four sides of each thumbnail's image view when its holder is
     * created.
     */
    private final int mMarginSize;
    /**
     * Upper bound on the selection size; a value of 1 or less hides every selector view, since
     * onBindViewHolder shows them only when this is above 1.
     */
    private final int mSelMax;

    /**
     * Positions of selected items in the order they were picked, never holding duplicates; picking
     * stops at the selection maximum, and a list set by setSelectedItems at 99 entries.
     */
    private final List<Integer> mSelItemIndexList = new ArrayList<>();

    /**
     * Item height for a vertical list or width for a horizontal one, in pixels; zero or less keeps
     * the layout's own size. It is read only in onCreateViewHolder, so holders already built keep
     * the size they were created with.
     */
    private float mViewSize;
    private boolean mVertical = true;

    private SMediaLibView.OnClickListener mOnClickListener = null;
    private SMediaLibView.OnLongClickListener mOnLongClickListener = null;
    private View.OnTouchListener mOnTouchListener = null;

    public SMediaLibViewAdapter(SActivityBase owner, List<SMediaInfo> mediaInfoList, int marginSize,
                                int selMax) {
        mOwner = owner;
        mMediaInfoList = mediaInfoList;
        mMarginSize = marginSize;
        mSelMax = selMax;

        mSelItemIndexList.clear();

        // Ids come from getItemId, which uses each item's raw id, and RecyclerView expects these
        // to be unique across the list.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_PICTURE;
    }

    @Override
    public int getItemCount() {
        return mMediaInfoList.size();
    }

    @Override
    public long getItemId(int position) {
        return mMediaInfoList.get(position).getRawId();
    }

    @Override
    public List<SMediaInfo> getPreloadItems(int position) {
        // Gives the preloader the entry one before the given position, so position 0 yields
        // nothing; for example, position 5 preloads the entry at index 4.
        if (position == 0) {
            return new ArrayList<>();
        } else {
            return Collections.singletonList(mMediaInfoList.get(position - 1));
        }
    }

    @Override
    public RequestBuilder<Drawable> getPreloadRequestBuilder(SMediaInfo item) {
        // The signature changes when the file's mime type, modification date or orientation
        // changes, so Glide does not reuse an image cached for an older version of the file.
        MediaStoreSignature signature = new MediaStoreSignature(item.mimeType, item.dateModified,
                item.orientation);
        return Glide.with(mOwner).load(item.uri).centerCrop().signature(signature);
    }

    @Override
    public int[] getPreloadSize(SMediaInfo item, int adapterPosition, int perItemPosition) {
        return null;
    }

    /**
     * Returns entries in pick order. Stored positions outside the current list, which selectItem
     * can add because it does no range check, are skipped instead of failing.
     */
    public List<SMediaInfo> getSelectedItems() {
        List<SMediaInfo> items = new ArrayList<>();
        for (int index : mSelItemIndexList) {
            if (index >= 0 && index < mMediaInfoList.size()) {
                items.add(mMediaInfoList.get(index));
            }
        }
        return items;
    }

    /**
     * Takes an adapter position without checking it against the list size. A successful add
     * rebinds every item, because the new count can change which selectors are visible.
     */
    public void selectItem(int index) {
        log("selectItem " + index);
        int pos = mSelItemIndexList.indexOf(index);
        log("index " + pos);
        if (pos < 0) {
            // Adding is ignored once the selection maximum is reached; indexes already selected are
            // left as they are.
            if (mSelItemIndexList.size() < mSelMax) {
                mSelItemIndexList.add(index);
                notifyDataSetChanged();
            }
        }
    }

    public void setOnClickListener(SMediaLibView.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setOnLongClickListener(SMediaLibView.OnLongClickListener onLongClickListener) {
        mOnLongClickListener = onLongClickListener;
    }

    public void setOnTouchListener(View.OnTouchListener l) {
        mOnTouchListener = l;
    }

    public void setSelectedItems(List<Uri> items) {
        // A null or empty list keeps the current selection instead of clearing it; any non-empty
        // list replaces it.
        if (items == null || items.size() <= 0) {
            return;
        }
        mSelItemIndexList.clear();
        for (Uri uri : items) {
            if (uri == null) {
                continue;
            }
            log("uri " + uri.toString());
            for (int i = 0; i < mMediaInfoList.size(); i++) {
                SMediaInfo info = mMediaInfoList.get(i);
                if (info != null) {
                    // Matches on the uri path alone, ignoring scheme and authority, so one uri
                    // selects every entry with an equal path, each at most once. Null entries in
                    // the media list are skipped.
                    if (uri.getPath().equals(info.uri.getPath())) {
                        if (mSelItemIndexList.indexOf(i) < 0) {
                            if (mSelItemIndexList.size() < 99) {
                                mSelItemIndexList.add(i);
                            }
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setupViewSize(boolean vertical, float viewSize) {
        mVertical = vertical;
        mViewSize = viewSize;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        final View itemView = LayoutInflater.from(mOwner).inflate(R.layout
                .slib_item_media_lib_recycle_view, viewGroup, false);
        ViewHolder holder = new ViewHolder(itemView);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
        // These are the image view's own params, so the holder built again below keeps the
        // margins, since it wraps the same item view.
        layoutParams.setMargins(mMarginSize, mMarginSize, mMarginSize, mMarginSize);
        holder.imageView.setLayoutParams(layoutParams);
        if (mViewSize > 0) {
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            if (mVertical) {
                // Adding 0.5 before the cast rounds a positive size to the nearest pixel, so 120.6
                // becomes 121 rather than 120.
                lp.height = (int)(mViewSize + 0.5f);
            } else {
                lp.width = (int)(mViewSize + 0.5f);
            }
            itemView.setLayoutParams(lp);
        }

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Positions past the end of the list are left unbound.
        if (position < mMediaInfoList.size()) {
            final View itemView = holder.getItemView();
            SMediaInfo info = mMediaInfoList.get(position);
            MediaStoreSignature signature = new MediaStoreSignature(info.mimeType, info.dateModified,
                    info.orientation);
            List<Transformation<Bitmap>> transformations = new ArrayList<>();
            transformations.add(new CenterCrop());
            transformations.add(new RoundedCorners(SScreen.dp2Px(CORNER_RADIUS_DP)));
            Glide.with(mOwner)
                    .load(info.uri)
                    .transform(new MultiTransformation<>(transformations))
                    .signature(signature)
                    .into(holder.imageView);

            // The handlers capture the position passed to this bind and look the item up again
            // when they fire.
            itemView.setOnLongClickListener(
                    v -> {
                        SMediaLibView.OnLongClickListener l = mOnLongClickListener;
                        if (l != null) {
                            return l.onLongClick(mMediaInfoList.get(position), false);
                        }
                        return false;
                    });
            itemView.setOnClickListener(
                    v -> {
                        SMediaLibView.OnClickListener l = mOnClickListener;
                        if (l != null) {
                            l.onClick(mMediaInfoList.get(position), position);
                        }
                    });

            View vSel = itemView.findViewById(R.id.item_v_sel);
            View vSelMask = itemView.findViewById(R.id.item_v_sel_mask);
            ImageView ivSel = itemView.findViewById(R.id.item_iv_sel);
            // Place of this position in the pick order, or -1 when it is not selected.
            int index = mSelItemIndexList.indexOf(position);
            if (ivSel != null && vSel != null && vSelMask != null) {
                // The selector is shown only in multi-select mode. Once the maximum is chosen,
                // unselected items hide it so no more can be added, while selected items keep it
                // so they can be unselected.
                if (mSelMax > 1 && (mSelItemIndexList.size() < mSelMax || index >= 0)) {
                    vSel.setVisibility(View.VISIBLE);
                    ivSel.setVisibility(View.VISIBLE);
                    if (index >= 0) {
                        vSelMask.setVisibility(View.VISIBLE);
                        ivSel.setImageResource(R.drawable.img_pkr_check);
                        ivSel.setBackgroundResource(R.drawable.xml_img_pkr_sel_bg);
                    } else {
                        vSelMask.setVisibility(View.GONE);
                        ivSel.setImageResource(R.drawable.xml_img_pkr_unsel);
                        ivSel.setBackgroundResource(0);
                    }
                } else {
                    vSel.setVisibility(View.GONE);
                    ivSel.setVisibility(View.GONE);
                    vSelMask.setVisibility(View.GONE);
                }

                // Tapping the selector toggles this position. Example with mSelMax 3 and picks [4,
                // 7]: tapping 9 adds it, the size reaches 3 and every item rebinds. Tapping 4 then
                // removes it, the size drops to 2, which equals mSelMax - 1, and every item
                // rebinds again.
                vSel.setOnClickListener(v -> {
                    int i = mSelItemIndexList.indexOf(position);
                    if (i < 0) {
                        if (mSelItemIndexList.size() < mSelMax) {
                            mSelItemIndexList.add(position);
                            // Reaching the limit changes every item's selector visibility
                            if (mSelItemIndexList.size() >= mSelMax) {
                                notifyDataSetChanged();
                                return;
                            }
                        }
                    } else {
                        mSelItemIndexList.remove(i);
                        // Dropping back below the limit shows the other items' selectors again
                        if (mSelItemIndexList.size() == mSelMax - 1) {
                            notifyDataSetChanged();
                            return;
                        }
                    }
                    // Only this item is rebound for a plain toggle; reaching or leaving the limit
                    // rebinds every item above.
                    notifyItemChanged(position);
                });

                // Touches anywhere on the item are passed to the listener with the selector view,
                // not the item view, as their target. They are consumed only when that listener
                // returns true.
                itemView.setOnTouchListener((v, event) -> {
                    View.OnTouchListener l = mOnTouchListener;
                    if (l != null) {
                        return l.onTouch(vSel, event);
                    }
                    return false;
                });
            }
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Created once per item view; imageView is found from item_iv_img at construction and reused
     * on every bind.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final View mItemView;

        public ViewHolder( View itemView) {
            super(itemView);
            mItemView = itemView;
            imageView = itemView.findViewById(R.id.item_iv_img);
        }

        public View getItemView() {
            return mItemView;
        }
    }
}
