/*
 * Base class for dialogs that bind a chosen item to a home-screen widget. showDialog builds the
 * subclass from cls through its declared no-argument constructor, uses fakeWidgetBindDlg when that
 * fails, and passes in the id and widget id. setupViews sizes the body, creates a waiting window,
 * wires the cancel and bind buttons, and gives the list to the subclass. Binding asks the subclass
 * for the selected item; a positive id is recorded in SWidgetItems and sent to SWidgets, and then
 * the dialog closes.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SWidgetItems;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.list.SWidgetBindListView;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SWaitingWindow;

import java.lang.reflect.Constructor;

public abstract class SWidgetBindDlgBase extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWidgetBindDlgBase";
    /**
     * Used whenever bodyHeightDp() returns 0 or less, which the default implementation always
     * does.
     */
    private static final int DEFAULT_BODY_HEIGHT_DP = 500;

    private int mId;
    private int mWidgetId;
    private SWaitingWindow mWaitingWindow;

    private void setId(int id) {
        mId = id;
    }

    private void setWidgetId(int widgetId) {
        mWidgetId = widgetId;
    }

    /**
     * Any failure of the reflective creation, such as a constructor the caller may not access or a
     * class that is not an SWidgetBindDlgBase, is caught and replaced with the fallback dialog.
     */
    public static void showDialog(final Class<?> cls, final SActivityBase activity, final int id, final int widgetId) {
        SDialogBase.showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SWidgetBindDlgBase newInstance() {
                try {
                    Constructor<?> construct = cls.getDeclaredConstructor();
                    return (SWidgetBindDlgBase)construct.newInstance();
                } catch (Exception e) {
                    log("Exception: " + e);
                }
                // The fallback's getItemId returns 0, so its bind button never binds anything.
                return new fakeWidgetBindDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SWidgetBindDlgBase dlg = (SWidgetBindDlgBase) dialog;
                dlg.setId(id);
                dlg.setWidgetId(widgetId);
            }
        });
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_widget_bind;
    }

    protected abstract String getImageUri(int itemId);
    protected abstract int getItemId();

    /**
     * Subclasses return a positive height in dp to override DEFAULT_BODY_HEIGHT_DP.
     */
    public int bodyHeightDp() {
        return 0;
    }

    /**
     * Hook for subclasses to fill the list; by default it does nothing.
     */
    protected void setupList(Dialog dialog, SWidgetBindListView slvList) {}

    private void bindWidget(final SActivityBase activity, final int itemId) {
        log("mId: " + mId);
        log("mWidgetId: " + mWidgetId);
        // The item is added under mId first and then updated with the widget id, before the
        // widgets are told to refresh.
        SWidgetItems.getInstance().add(mId, itemId);
        SWidgetItems.getInstance().update(mId, 0, mWidgetId, itemId);
        log("mWidgetId: " + mWidgetId);
        SWidgets.notifyUpdate(activity, mId, itemId);
    }

    private void startBind() {
        int itemId;
        SActivityBase activity = (SActivityBase) getHost();
        if (activity != null) {
            itemId = getItemId();
            log("itemId: " + itemId);
            // An item id of zero or less means nothing is selected: nothing is stored and the
            // dialog stays open.
            if (itemId > 0) {
                bindWidget(activity, itemId);
                dismiss();
            }
        }
    }

    @Override
    public void setupViews(Dialog dialog) {
        ViewGroup layBody = dialog.findViewById(R.id.slib_dlg_wdbd_lay_body);
        // Without the body view the method returns before wiring any button, and mWaitingWindow
        // stays null.
        if (layBody == null)
            return;

        int height = bodyHeightDp();
        if (height <= 0)
            height = DEFAULT_BODY_HEIGHT_DP;
        ViewGroup.LayoutParams lp = layBody.getLayoutParams();
        // The dp height is converted to pixels, so the default is 500 dp at the current screen
        // density.
        lp.height = SScreen.dp2Px(height);
        layBody.setLayoutParams(lp);

        mWaitingWindow = new SWaitingWindow(layBody, 1);

        dialog.findViewById(R.id.slib_dlg_wdbd_stb_cancel).setOnClickListener((v) -> dismiss());
        dialog.findViewById(R.id.slib_dlg_wdbd_stb_btn).setOnClickListener((v) -> startBind());

        SWidgetBindListView slvList = dialog.findViewById(R.id.slib_dlg_wdbd_slv_list);
        setupList(dialog, slvList);
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        // The null check covers the case where setupViews returned early and no waiting window was
        // created.
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public static class fakeWidgetBindDlg extends SWidgetBindDlgBase {
        private fakeWidgetBindDlg() {}

        @Override
        public String getImageUri(int itemId) {
            return null;
        }

        @Override
        public int getItemId() {
            return 0;
        }
    }
}
