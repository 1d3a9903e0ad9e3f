/*
 * Binds one row of the option menu list: a clickable row with an optional icon, a title text and a
 * divider line, sized and styled from its dp and color fields when setupView runs on an inflated
 * view. getLayoutResMap ties the single view type to its layout, and clicks are forwarded to the
 * EventHandler that the owning menu sets.
 */
package com.velsadex.slib.dialog;

import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

class SOptionItem extends SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "SOptionItem";

    static final float ITEM_HEIGHT_DP = 48f;
    private static final int ITEM_TYPE_OPTION = 1;

    public interface EventHandler {
        void onClick(SOptionItem item);
    }

    /**
     * Drawable resource id; 0 hides the icon view.
     */
    int icon;
    /**
     * String resource id; when nonzero it is shown instead of cont.
     */
    int title;
    String cont;
    int fontSizeDp = 14;
    int fontColor = 0xFF666666;
    float lineSizeDp = 0.5f;
    int lineMarginDp = 15;
    boolean centerText = false;
    private EventHandler mEventHandler;

    public static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_OPTION, R.layout.slib_item_option);
        return map;
    }

    public SOptionItem() {
        ViewType = ITEM_TYPE_OPTION;
    }

    public void setEventHandler(EventHandler handler) {
        log("setEventHandler");
        mEventHandler = handler;
    }

    @Override
    public void setupView(View view) {
        log("setupView");
        if (view == null) {
            return;
        }

        // The handler is read at click time, so one set after binding still takes effect; with no
        // handler the click does nothing.
        view.findViewById(R.id.slib_item_option).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onClick(this);
            }
        });

        final View lineView = view.findViewById(R.id.slib_lay_item_line);
        final ViewGroup.MarginLayoutParams lineViewParams = (ViewGroup.MarginLayoutParams) lineView.getLayoutParams();
        lineViewParams.height = SScreen.dp2Px(lineSizeDp);
        lineViewParams.leftMargin = SScreen.dp2Px(lineMarginDp);
        lineViewParams.rightMargin = SScreen.dp2Px(lineMarginDp);
        lineView.setLayoutParams(lineViewParams);

        final TextView textView = view.findViewById(R.id.slib_iv_item_title);
        final ViewGroup.MarginLayoutParams textViewParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        // Text height is the row height minus the line, e.g. 48 - 0.5 = 47.5 dp, so text and
        // divider together fill the 48 dp that SOptionMenu.getItemsHeightDp counts per row.
        textViewParams.height = SScreen.dp2Px(ITEM_HEIGHT_DP - lineSizeDp);
        textViewParams.leftMargin = SScreen.dp2Px(lineMarginDp);
        textViewParams.rightMargin = SScreen.dp2Px(lineMarginDp);
        textView.setLayoutParams(textViewParams);

        final String titleStr = title != 0 ?
                view.getContext().getString(title) :
                cont;

        // Centered text is used for title-only rows; other rows keep text at the start edge,
        // centered vertically.
        textView.setGravity(centerText ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
        textView.setTextColor(fontColor);
        textView.setText(titleStr);

        final ImageView iconView = view.findViewById(R.id.slib_iv_item_icon);
        if (icon == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(icon);
        }
    }

    private static void log(String msg) {
    }
}
