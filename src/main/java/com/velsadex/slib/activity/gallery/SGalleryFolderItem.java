/*
 * A folder row in the gallery's folder list: it holds one folder's index, path, display name, item
 * count and cover URI, and binds them into the folder layout. A click on the row is reported
 * through EventHandler, and the owning fragment sets the selected flag and asks the list to redraw
 * the row.
 */
package com.velsadex.slib.activity.gallery;

import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

class SGalleryFolderItem extends SListViewItem {
    private static final String TAG = "SGalleryFolderItem";
    private static final boolean DEBUG = false;

    /**
     * The one view type, which getLayoutResMap maps to the folder row layout.
     */
    private static final int ITEM_TYPE_NORMAL = 1;

    public interface EventHandler {
        void onClick(SGalleryFolderItem item);
    }

    /**
     * Must equal the item's position in the owner's list, because the click handler uses it to
     * look up and redraw the previously selected row.
     */
    int index;
    String path;
    String name;
    int num;
    Uri uri;
    boolean selected;

    private EventHandler mEventHandler;

    public static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_NORMAL, R.layout.slib_item_gal_folder);
        return map;
    }

    public SGalleryFolderItem(int index, String path, String name, int num, Uri uri) {
        super();
        this.index = index;
        this.path = path;
        this.name = name;
        this.num = num;
        this.uri = uri;
        selected = false;
        this.ViewType = ITEM_TYPE_NORMAL;
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public void setEventHandler(EventHandler eventHandler) {
        log("setEventHandler");
        mEventHandler = eventHandler;
    }

    @Override
    public void setupView(View view) {
        if (view == null) {
            return;
        }
        log("setupView");

        View layBg = view.findViewById(R.id.item_lay_item);
        layBg.setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onClick(this);
            }
        });

        ImageView ivImg = view.findViewById(R.id.slib_aga_iv_folder_img);
        // For the all-pictures row, uri stays null until the loaded library supplies a cover.
        Glide.with(view.getContext()).load(uri).into(ivImg);
        TextView tvName = view.findViewById(R.id.slib_aga_tv_folder_name);
        tvName.setText(name);
        String numFormat;
        // A count above one takes the plural unit string; counts of 0 and 1 take the singular one.
        // For example, 5 is shown as "5" followed by the plural unit.
        if (num > 1) {
            numFormat = "%d" + view.getContext().getString(R.string.slib_aga_pic_unit_s);
        } else {
            numFormat = "%d" + view.getContext().getString(R.string.slib_aga_pic_unit);
        }
        String txt = String.format(numFormat, num);
        TextView tvNum = view.findViewById(R.id.slib_aga_tv_folder_num);
        tvNum.setText(txt);

        if (selected) {
            // Keeps the RGB of the primary color and replaces its alpha with 0x18, giving a faint
            // tint. For example, 0xFF3F51B5 becomes 0x183F51B5.
            int bgColor = ContextCompat.getColor(view.getContext(), R.color.colorPrimary) & 0x00ffffff | 0x18000000;
            view.setBackgroundColor(bgColor);
        } else {
            // Clears the tint explicitly, because a reused row view may still carry the selected
            // background.
            view.setBackgroundColor(0);
        }
    }
}
