/*
 * Shows a menu dialog of option rows under an optional title, inside a fixed total height in dp.
 * showDialog hands the title, items, size and listener to the base class. setupViews sizes the
 * title strip and the main container, then the list is initialised once the container has a
 * nonzero size, either at once or from a layout-change callback. Each Item is copied into an
 * SOptionItem whose click reports the row index and title resource to the listener and then
 * dismisses the dialog.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public class SOptionMenu extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SOptionMenu";
    private static final int MIN_TITLE_SIZE_DP = 10;
    private static final int TITLE_SIZE_DP = 50;
    private static final int BOTTOM_SIZE_DP = 10;
    private static final int DEFAULT_SIZE_DP = 340;

    /**
     * Estimates the dp height for a menu: 48 dp per row plus the title strip. Example: 3 rows with
     * a title give 3 * 48 + 50 = 194; without a title 144 + 10 = 154; 0 rows give 0.
     * BOTTOM_SIZE_DP is not included.
     */
    public static float getItemsHeightDp(int itemCount, String title) {
        float sizeDp = 0;
        if (itemCount > 0) {
            sizeDp = itemCount * SOptionItem.ITEM_HEIGHT_DP;
            if (title == null || title.isEmpty()) {
                sizeDp += MIN_TITLE_SIZE_DP;
            } else {
                sizeDp += TITLE_SIZE_DP;
            }
        }
        return sizeDp;
    }

    /**
     * Describes one row; setupItemList copies it field by field into an SOptionItem.
     */
    public static class Item {
        public int icon;
        public int title;
        public String cont;
        public int fontSizeDp = 14;
        public int fontColor = 0xFF666666;
        public float lineSizeDp = 0.5f;
        public int lineMarginDp = 15;
        public boolean centerText = false;

        public void font(int sizeDp) {
            fontSizeDp = sizeDp;
        }

        /**
         * Takes whole dp, so a fractional width such as the 0.5 default can only be set through
         * the field.
         */
        public void line(int sizeDp) {
            lineSizeDp = sizeDp;
        }

        /**
         * Title-only rows are centered with a full-width divider (no side margin), while the icon
         * form keeps start-aligned text and the 15 dp margin.
         */
        public Item(int title) {
            this.title =title;
            centerText = true;
            lineMarginDp = 0;
        }

        public Item (int icon, int title) {
            this.icon = icon;
            this.title = title;
        }

        public Item (String cont) {
            title = 0;
            this.cont = cont;
            centerText = true;
            lineMarginDp = 0;
        }
    }

    public interface OnEventListener {
        /**
         * titleResId is 0 for rows built from a String.
         */
        void onClick(int index, int titleResId);
    }

    private String mTitle;
    private List<Item> mItemList;
    private OnEventListener mOnEventListener;
    private int mSizeDp;
    private int mTitleSizeDp = 0;
    private final List<SListViewItem> mOptionList = new ArrayList<>();

    private TextView mTvTitle;
    private SListView mListView;

    /**
     * Lets tryInitLayout run once per setupViews, even though layout changes can fire repeatedly.
     */
    private boolean mLayoutPending = true;

    private void setItemList(List<Item> itemList) {
        mItemList = itemList;
    }

    private void setOnEventListener(OnEventListener onEventListener) {
        mOnEventListener = onEventListener;
    }

    private void setSizeDp(int sizeDp) {
        mSizeDp = sizeDp;
    }

    private void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Rebuilds mOptionList from mItemList; a null or empty list leaves the previous rows in place.
     * Each row captures its own index for its click callback.
     */
    private void setupItemList() {
        if (mItemList != null && !mItemList.isEmpty()) {
            mOptionList.clear();
            for (int i = 0; i < mItemList.size(); i++) {
                Item oi = mItemList.get(i);
                SOptionItem item = new SOptionItem();
                item.icon = oi.icon;
                item.title = oi.title;
                item.cont = oi.cont;
                item.fontSizeDp = oi.fontSizeDp;
                item.fontColor = oi.fontColor;
                item.lineSizeDp = oi.lineSizeDp;
                item.lineMarginDp = oi.lineMarginDp;
                item.centerText = oi.centerText;
                final int index = i;
                item.setEventHandler(clicked -> {
                    if (mOnEventListener != null) {
                        mOnEventListener.onClick(index, clicked.title);
                    }
                    // Dismisses after every click, whether or not a listener is set.
                    dismiss();
                });
                mOptionList.add(item);
            }
        }
    }

    public static void showDialog(SActivityBase activity, String title, List<Item> itemList, int sizeDp, OnEventListener onEventListener) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SOptionMenu newInstance() {
                return new SOptionMenu();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SOptionMenu)dialog).setTitle(title);
                ((SOptionMenu)dialog).setItemList(itemList);
                ((SOptionMenu)dialog).setSizeDp(sizeDp);
                ((SOptionMenu)dialog).setOnEventListener(onEventListener);
            }
        });
    }

    /**
     * The list gets what remains of mSizeDp after the bottom gap and the title strip, e.g. 340 -
     * 10 - 50 = 280 dp with a title.
     */
    private void tryInitLayout(Dialog dialog) {
        if (DEBUG) log("tryInitLayout");

        // Cleared first, so later layout passes do not initialise the list again.
        mLayoutPending = false;

        mListView = dialog.findViewById(R.id.slib_dlg_om_slv_list);

        mListView.setSizeDp(mSizeDp - BOTTOM_SIZE_DP - mTitleSizeDp);

        if (mItemList != null && !mItemList.isEmpty()) {
            setupItemList();
        }

        mListView.init(mOptionList, SOptionItem.getLayoutResMap());
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_option_menu;
    }

    @Override
    public void setupViews(Dialog dialog) {
        mTvTitle = dialog.findViewById(R.id.slib_dlg_om_tv_title);

        if (mTitle != null && !mTitle.isEmpty()) {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText(mTitle);
            // mTitleSizeDp must be set here, before the size check and before tryInitLayout
            // subtracts it.
            mTitleSizeDp = TITLE_SIZE_DP;
        } else {
            mTvTitle.setVisibility(View.VISIBLE);
            mTvTitle.setText("");
            mTitleSizeDp = MIN_TITLE_SIZE_DP;
        }
        final ViewGroup.LayoutParams params = mTvTitle.getLayoutParams();
        params.height = SScreen.dp2Px(mTitleSizeDp);
        mTvTitle.setLayoutParams(params);

        final ViewGroup vgMain = dialog.findViewById(R.id.slib_opd_lay_main);
        // A size that leaves no room for the list falls back to 340 dp; e.g. 60 with a title (10 +
        // 50) is replaced.
        if (mSizeDp <= (BOTTOM_SIZE_DP + mTitleSizeDp)) {
            mSizeDp = DEFAULT_SIZE_DP;
        }
        final ViewGroup.LayoutParams paramsMain = vgMain.getLayoutParams();
        paramsMain.height = SScreen.dp2Px(mSizeDp);
        vgMain.setLayoutParams(paramsMain);

        mLayoutPending = true;
        vgMain.addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (mLayoutPending && view.getWidth() > 0 && view.getHeight() > 0) {
                if (DEBUG) {
                    log("vgMain.onLayout: " + view.getWidth() + "," + view.getHeight());
                }
                tryInitLayout(dialog);
            }
        });
        //in case of onLayout() will never be called
        if (vgMain.getWidth() > 0 && vgMain.getHeight() > 0) {
            tryInitLayout(dialog);
        }
    }

    /**
     * Rows are rebuilt at once; if the list view does not exist yet, tryInitLayout later rebuilds
     * them again from mItemList.
     */
    public void updateItemList(List<Item> itemList) {
        mItemList = itemList;

        setupItemList();

        if (mListView != null) {
            mListView.setItemList(mOptionList);
        }
    }

    /**
     * Only the text changes; the strip height chosen in setupViews stays as it was.
     */
    public void updateTitle(String title) {
        mTitle = title;
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }

    private static void log(String msg) {
    }
}
