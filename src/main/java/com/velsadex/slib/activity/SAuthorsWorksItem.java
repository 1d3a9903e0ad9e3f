/*
 * Models one row of a works list and binds an SAuthorsWorksActivity.SPdtInfo to a view from
 * slib_item_authors_works_unit. setupView wires the row body and both buttons to the same
 * EventHandler call and shows only one of the two buttons, chosen by the app channel. It also
 * fills in the name and brief texts and loads the logo through Glide with rounded corners. When a
 * click arrives, the owner reaches the bound data through getInfo.
 */
package com.velsadex.slib.activity;

import android.graphics.Bitmap;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

class SAuthorsWorksItem extends SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "SAuthorsWorksItem";

    static final int ITEM_TYPE_NORMAL = 1;

    /**
     * Data shown by the row; setupView skips the text and image binding when it is null.
     */
    private final SAuthorsWorksActivity.SPdtInfo mInfo;

    private EventHandler mEventHandler;

    public SAuthorsWorksItem(SAuthorsWorksActivity.SPdtInfo info) {
        super();
        mInfo = info;
        ViewType = ITEM_TYPE_NORMAL;
    }

    public static SparseIntArray getLayoutResMap() {
        SparseIntArray layouts = new SparseIntArray();
        layouts.put(ITEM_TYPE_NORMAL, R.layout.slib_item_authors_works_unit);
        return layouts;
    }

    @Override
    public void setupView(View view) {
        if (view == null) return;

        View layBody = view.findViewById(R.id.slib_lay_item_body);
        if (layBody != null) {
            // The body and both buttons report the same click, so the handler cannot tell which
            // one was tapped.
            layBody.setOnClickListener(v -> {
                if (mEventHandler != null) mEventHandler.onClick(this);
            });
        }
        View stbItemBtn = view.findViewById(R.id.slib_stb_item_btn);
        if (stbItemBtn != null) {
            stbItemBtn.setOnClickListener(v -> {
                if (mEventHandler != null) mEventHandler.onClick(this);
            });
        }
        View sibItemBtn = view.findViewById(R.id.slib_sib_item_btn);
        if (sibItemBtn != null) {
            sibItemBtn.setOnClickListener(v -> {
                if (mEventHandler != null) mEventHandler.onClick(this);
            });
        }
        // When the channel equals "Play", stbItemBtn is visible and sibItemBtn is hidden; any
        // other channel shows the opposite pair.
        if (SAppInfo.getChannel(view.getContext()).equals("Play")) {
            stbItemBtn.setVisibility(View.VISIBLE);
            sibItemBtn.setVisibility(View.GONE);
        } else {
            stbItemBtn.setVisibility(View.GONE);
            sibItemBtn.setVisibility(View.VISIBLE);
        }

        if (mInfo != null) {
            TextView tvName = view.findViewById(R.id.slib_tv_item_name);
            if (tvName != null) {
                tvName.setText(mInfo.name);
            }
            TextView tvBrief = view.findViewById(R.id.slib_tv_item_brief);
            if (tvBrief != null) {
                tvBrief.setText(mInfo.brief);
            }

            ImageView ivLogo = view.findViewById(R.id.slib_iv_item_logo);
            // The final URL is the base that getResUrl returns for the logo, with the logo value
            // appended to it.
            String imgUrl = SAppInfo.getResUrl(view.getContext(), mInfo.logo);
            imgUrl += mInfo.logo;

            RequestOptions options = new RequestOptions();
            List<Transformation<Bitmap>> transforms = new ArrayList<>();
            // Corners are rounded by 10 dp converted to pixels, and this is the only
            // transformation applied.
            transforms.add(new RoundedCorners(SScreen.dp2Px(10)));
            options = options.transform(new MultiTransformation(transforms));
            // A failure while starting the load is passed to log, and the rest of the row stays
            // bound.
            try {
                Glide.with(view.getContext())
                        .load(imgUrl)
                        .apply(options)
                        .into(ivLogo);
            } catch (Exception e) {
                log("Glide Exception: " + e);
            }
        }
    }

    public SAuthorsWorksActivity.SPdtInfo getInfo() {
        return mInfo;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String log) {
    }

    public interface EventHandler {
        abstract void onClick(SAuthorsWorksItem item);
    }
}
