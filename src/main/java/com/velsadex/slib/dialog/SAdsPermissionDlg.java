/*
 * Shows the ads-permission notice as a dialog whose only wired button dismisses it. showDialog
 * hands the base class a tag, a factory for new instances and a callback that attaches the
 * caller's handler to the created dialog. When the dialog is dismissed, the handler, if attached,
 * receives onDismiss.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velsadex.slib.R;

public class SAdsPermissionDlg extends SDialogBase {
    private final static boolean DEBUG = false;
    private static final String TAG = "SAdsPermissionDlg";

    private static void log(String txt) {
        if (!DEBUG) return;
        Log.d(TAG, txt);
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_ads_permission;
    }

    public interface EventHandler {
        void onDismiss();
    }

    private EventHandler mEventHandler;

    /**
     * The only caller is the showDialog callback; without it, dismissals notify nobody.
     */
    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public static void showDialog(final AppCompatActivity activity, final EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SAdsPermissionDlg newInstance() {
                return new SAdsPermissionDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                ((SAdsPermissionDlg) dlg).setEventHandler(handler);
            }
        });
    }

    @Override
    public void setupViews(final Dialog dialog) {

        View okButton = dialog.findViewById(R.id.slib_dlg_adpm_stb_btn_ok);
        okButton.setOnClickListener(view -> dismiss());
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    /**
     * The base behaviour runs first, then the attached handler is told.
     */
    @Override
    public void onDismiss(SDialogBase dlg) {
        super.onDismiss(dlg);
        if (mEventHandler != null)
            mEventHandler.onDismiss();
    }
}
