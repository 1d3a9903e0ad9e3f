/*
 * Shows a list of product entries from SAuthorsWorksActivity. Each item wraps one SPdtInfo in
 * ItemData, and itemViewOnUpdate reads it back through getData to bind the row. Binding sets the
 * name and brief text and loads the logo through Glide with rounded corners. It also shows one of
 * two action buttons, picked by the app channel, and both buttons are wired to the same item
 * click.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SAuthorsWorksListView extends SListView {
    private final static String TAG = "SAuthorsWorksListView";
    private static final boolean DEBUG = false;

    private static void log(String str) {
        if (DEBUG) {
            Log.d(TAG, str);
        }
    }

    /**
     * Holds one product record so it can be stored in a list item and read back by class in
     * getData.
     */
    public static class ItemData {
        final SAuthorsWorksActivity.SPdtInfo info;

        public ItemData(SAuthorsWorksActivity.SPdtInfo info) {
            this.info = info;
        }

        public SAuthorsWorksActivity.SPdtInfo getInfo() {
            return info;
        }
    }

    public SAuthorsWorksListView(Context context) {
        this(context, null);
    }

    public SAuthorsWorksListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SAuthorsWorksListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns null for a null item; otherwise whatever the item holds under ItemData.class.
     */
    public ItemData getData(Item item) {
        if (item == null) {
            return null;
        }
        return item.getData(ItemData.class);
    }

    @Override
    public void init() {
        setDefaultItemType(R.layout.slib_item_authors_works);
    }

    @Override
    public int selectMax() {
        return 0;
    }

    @Override
    public void itemViewOnUpdate(View view, Item item, String cmd) {
        ItemData data = getData(item);
        SAuthorsWorksActivity.SPdtInfo info = data != null ? data.info : null;
        // Rows without a view or without a product record are left as they are.
        if (view == null || info == null) {
            return;
        }
        View stbBtn = view.findViewById(R.id.slib_stb_item_btn);
        View sibBtn = view.findViewById(R.id.slib_sib_item_btn);
        if (stbBtn != null && sibBtn != null) {
            // If SAppInfo reports the channel "Play", the stb button is shown and the sib button
            // hidden; any other channel swaps them. Both buttons call performItemOnClick with this
            // item, so the row acts the same whichever button is visible.
            if (SAppInfo.getChannel(view.getContext()).equals("Play")) {
                stbBtn.setVisibility(View.VISIBLE);
                sibBtn.setVisibility(View.GONE);
            } else {
                stbBtn.setVisibility(View.GONE);
                sibBtn.setVisibility(View.VISIBLE);
            }
            stbBtn.setOnClickListener(v -> performItemOnClick(item));
            sibBtn.setOnClickListener(v -> performItemOnClick(item));
        }
        TextView nameTv = view.findViewById(R.id.slib_tv_item_name);
        if (nameTv != null) {
            nameTv.setText(info.name);
        }
        TextView briefTv = view.findViewById(R.id.slib_tv_item_brief);
        if (briefTv != null) {
            briefTv.setText(info.brief);
        }
        ImageView logoView = view.findViewById(R.id.slib_iv_item_logo);
        // The URL is the prefix that getResUrl returns for this logo, with the logo value
        // appended.
        String url = SAppInfo.getResUrl(view.getContext(), info.logo) + info.logo;

        RequestOptions options = new RequestOptions();
        List<Transformation<Bitmap>> transList = new ArrayList<>();
        // Corner radius is 10 dp converted to pixels for the current screen.
        transList.add(new RoundedCorners(SScreen.dp2Px(10)));
        MultiTransformation<Bitmap> trans = new MultiTransformation<>(transList);

        options = options.transform(trans);
        // Exceptions thrown while starting the load are caught, so a failed logo leaves the rest
        // of the row bound; they are logged only when DEBUG is on.
        try {
            Glide.with(view.getContext()).load(url).apply(options).into(logoView);
        } catch (Exception e) {
            log("Glide Exception: " + e);
        }
    }
}
