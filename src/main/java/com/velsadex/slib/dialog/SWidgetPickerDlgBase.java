/*
 * Shows a dialog that lists widget choices supplied by a subclass and lets the user put the
 * selected one on the desktop. showDialog creates the subclass instance by reflection and hands it
 * the item id and image URIs. setupViews then clears the list and calls loadWidgetInfoList so the
 * subclass can fill it through appendWidgetInfo, and it either shows an error view or builds the
 * list. Item clicks update mSelIndex, refresh the selection flags and rebind the button, whose
 * click passes the chosen entry's id to SWidgets.putOnDesktop; the waiting window made in
 * setupViews is closed in onDismiss.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SWaitingWindow;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses need a no-argument constructor for showDialog and override loadWidgetInfoList to add
 * entries; the base version adds none.
 */
public abstract class SWidgetPickerDlgBase extends SDialogBase {
    private static final String TAG = "SWidgetPickerDlgBase";
    private static final boolean DEBUG = false;

    /**
     * The body height in dp is BODY_FRAME_H_DP plus ITEM_UNIT_H_DP for each counted entry; see
     * setupViews.
     */
    private static final int BODY_FRAME_H_DP = 111;
    private static final int ITEM_UNIT_H_DP = 140;

    private int mItemId;
    private String[] mImageUris;
    private final List<WidgetInfo> mWidgetInfoList = new ArrayList<>();
    /**
     * Index into mWidgetInfoList; as an int field it starts at 0, so the first entry is selected
     * until the user picks another.
     */
    private int mSelIndex;
    private SWaitingWindow mWaitingWindow;

    /**
     * One picker entry: id is passed to SWidgets.putOnDesktop, and nameRes and imgRes feed the
     * list item.
     */
    public static final class WidgetInfo {
        int id;
        int nameRes;
        int imgRes;
        String imageUri;

        private WidgetInfo() {
        }
    }

    /**
     * Returned when reflective construction fails; it adds no entries, so setupViews shows the
     * error view.
     */
    public static class fakeWidgetPickerDlg extends SWidgetPickerDlgBase {
        private fakeWidgetPickerDlg() {
        }
    }

    /**
     * newInstance builds wpdClass through its declared no-argument constructor, and onShowDialog
     * passes itemId and imageUris to whichever instance was made.
     */
    public static void showDialog(final Class<?> wpdClass, SActivityBase activity, final int itemId, final String[] imageUris) {
        SDialogBase.showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SWidgetPickerDlgBase newInstance() {
                try {
                    Constructor<?> c = wpdClass.getDeclaredConstructor();
                    return (SWidgetPickerDlgBase) c.newInstance();
                } catch (Exception e) {
                    // Any exception lands here, including a ClassCastException when wpdClass is
                    // not an SWidgetPickerDlgBase.
                    log("Exception: " + e);
                    return new fakeWidgetPickerDlg();
                }
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                final SWidgetPickerDlgBase dlg = (SWidgetPickerDlgBase) dialog;
                dlg.setItemId(itemId);
                dlg.setImageUris(imageUris);
            }
        });
    }

    /**
     * Entries keep insertion order, which sets both the list order and the index space of
     * mSelIndex; call this from loadWidgetInfoList, since setupViews clears the list first.
     */
    public void appendWidgetInfo(int id, int nameRes, int imgRes, String imageUri) {
        final WidgetInfo info = new WidgetInfo();
        info.id = id;
        info.nameRes = nameRes;
        info.imgRes = imgRes;
        info.imageUri = imageUri;
        mWidgetInfoList.add(info);
    }

    /**
     * Hook for subclasses to add entries with appendWidgetInfo; setupViews calls it right after
     * clearing the list.
     */
    protected void loadWidgetInfoList() {
    }

    /**
     * The range check covers an empty list and a stale index; treatNextPopOutAsInternal is called
     * on the activity just before putOnDesktop.
     */
    private void onBtnClick(SActivityBase activity) {
        if (mSelIndex < 0 || mSelIndex >= mWidgetInfoList.size()) {
            return;
        }
        final WidgetInfo info = mWidgetInfoList.get(mSelIndex);
        if (activity != null && info != null) {
            activity.treatNextPopOutAsInternal();
            SWidgets.putOnDesktop(activity, info.id, mItemId);
        }
    }

    public String[] getImageUris() {
        return mImageUris;
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_widget_picker;
    }

    @Override
    public void setupViews(final Dialog dialog) {
        // Clearing first keeps a repeated setup from duplicating entries.
        mWidgetInfoList.clear();
        loadWidgetInfoList();

        //noinspection ConstantConditions
        ViewGroup layBody = dialog.findViewById(R.id.slib_dlg_wdpk_lay_body);
        //noinspection ConstantConditions
        View tvError = dialog.findViewById(R.id.slib_dlg_wdpk_tv_error);
        //noinspection ConstantConditions
        View tvTitle = dialog.findViewById(R.id.slib_dlg_wdpk_tv_title);
        //noinspection ConstantConditions
        SListView list = dialog.findViewById(R.id.slib_dlg_wdpk_slv_list);
        //noinspection ConstantConditions
        View layBtns = dialog.findViewById(R.id.slib_dlg_wdpk_lay_btns);
        // With no entries only the error text stays visible.
        if (mWidgetInfoList.size() <= 0) {
            tvError.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            layBtns.setVisibility(View.GONE);
        } else {
            tvError.setVisibility(View.GONE);
            tvTitle.setVisibility(View.VISIBLE);
            list.setVisibility(View.VISIBLE);
            layBtns.setVisibility(View.VISIBLE);
            setupList(dialog, list);

            //noinspection ConstantConditions
            dialog.findViewById(R.id.slib_dlg_wdpk_iv_ques).setOnClickListener(v -> {
                if (layBody == null) {
                    return;
                }
                SWidgets.showOnDesktopFaq(layBody);
            });
        }

        // The entry count is clamped to 1..3 for the height: 2 entries give 111 + 2*140 = 391 dp,
        // and 5 entries stop at 111 + 3*140 = 531 dp; with none the height still leaves room for
        // one.
        if (layBody != null) {
            int items = mWidgetInfoList.size();
            if (items <= 1) {
                items = 1;
            } else if (items >= 3) {
                items = 3;
            }
            final ViewGroup.LayoutParams lp = layBody.getLayoutParams();
            lp.height = SScreen.dp2Px(BODY_FRAME_H_DP + items * ITEM_UNIT_H_DP);
            layBody.setLayoutParams(lp);
            // Created only when the body view was found, which is why onDismiss checks it for
            // null.
            mWaitingWindow = new SWaitingWindow(layBody, 1);
        }
    }

    private void setItemId(int itemId) {
        mItemId = itemId;
    }

    private void setImageUris(String[] uris) {
        mImageUris = uris;
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }
    }

    /**
     * The first updateSelection marks entry mSelIndex before list.init, so the first draw already
     * shows a selection; each handler ignores a click on the index already selected.
     */
    private void setupList(final Dialog dialog, final SListView list) {
        if (dialog == null || list == null) {
            return;
        }
        final ArrayList<SListViewItem> itemList = new ArrayList<>();
        for (WidgetInfo info : mWidgetInfoList) {
            final SWidgetPickerItem item = new SWidgetPickerItem(info.id, info.nameRes, info.imgRes);
            item.setEventHandler((selItem, index) -> {
                if (mSelIndex != index) {
                    mSelIndex = index;
                    // Flags are reset on the list's own item list, then the list redraws.
                    updateSelection(list.getItemList());
                    list.notifyDataChanged();
                    updateBtn(dialog);
                }
            });
            itemList.add(item);
        }
        updateSelection(itemList);
        list.init(itemList, SWidgetPickerItem.getLayoutResMap());
        updateBtn(dialog);
    }

    /**
     * Replaces the button's click listener; the listener reads mSelIndex at click time, so it acts
     * on the current selection.
     */
    private void updateBtn(final Dialog dialog) {
        if (dialog == null) {
            return;
        }
        final TextView tv = dialog.findViewById(R.id.slib_dlg_wdpk_stb_btn);
        //noinspection ConstantConditions
        tv.setOnClickListener(v -> {
            log("Put on desktop");
            // A null host leaves the click without effect.
            SActivityBase activity = (SActivityBase) getHost();
            if (activity == null) {
                return;
            }
            onBtnClick(activity);
        });
    }

    /**
     * Marks only the item at mSelIndex, or none if that index is out of range; every item must be
     * an SWidgetPickerItem because of the cast.
     */
    private void updateSelection(List<SListViewItem> itemList) {
        if (itemList == null) {
            return;
        }
        for (int i = 0; i < itemList.size(); i++) {
            SWidgetPickerItem item = (SWidgetPickerItem) itemList.get(i);
            item.setSelected(i == mSelIndex);
        }
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
