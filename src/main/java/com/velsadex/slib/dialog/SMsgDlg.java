/*
 * Shows a message dialog with an optional icon, a message and up to two buttons, and reports which
 * button was tapped. The showDialog listener passes the caller's values to setup and stores the
 * handler. setupViews then hides each element whose value is absent and shows the rest. Either
 * button notifies the handler, true for left and false for right, then dismisses.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SMsgDlg extends SDialogBase {
    public interface EventHandler {
        void onClick(boolean left);
    }

    private static final String TAG = "SMsgDlg";
    private static final boolean DEBUG = false;

    private int mIconResId;
    private String mMsg;
    private String mLeftBtn;
    private String mRightBtn;
    private EventHandler mEventHandler;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    private void setEventHandler(EventHandler handler) {mEventHandler = handler;}

    private void setup(int iconResId, String msg, String leftBtn, String rightBtn) {
        mIconResId = iconResId;
        mMsg = msg;
        mLeftBtn = leftBtn;
        mRightBtn = rightBtn;
    }

    public static void showDialog(SActivityBase activity, int iconResId, String msg, String leftBtn, String rightBtn, EventHandler handler) {
        SDialogBase.showDialog(activity, new SDialogBase.OnShowDialogListener() {
            @Override
            public String tag() {
                return SMsgDlg.TAG;
            }

            @Override
            public SMsgDlg newInstance() {
                return new SMsgDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                SMsgDlg theDlg = (SMsgDlg)dlg;
                theDlg.setup(iconResId, msg, leftBtn, rightBtn);
                theDlg.setEventHandler(handler);
            }
        });
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_msg;
    }

    @Override
    public void setupViews(Dialog dlg) {
        final ImageView ivIcon = dlg.findViewById(R.id.slib_dlg_msg_iv_icon);
        // A resource id of 0 means no icon, so the image view is removed from the layout.
        if (mIconResId == 0) ivIcon.setVisibility(View.GONE);
        else {
            ivIcon.setImageResource(mIconResId);
            ivIcon.setVisibility(View.VISIBLE);
        }
        final TextView tvMsg = dlg.findViewById(R.id.slib_dlg_msg_tv_msg);
        if (mMsg == null || mMsg.isEmpty()) tvMsg.setVisibility(View.GONE);
        else {
            tvMsg.setText(mMsg);
            tvMsg.setVisibility(View.VISIBLE);
        }
        final TextView tvLeft = dlg.findViewById(R.id.slib_dlg_msg_stb_btn_left);
        // A null or empty label hides the button, but its click listener is still attached below.
        if (mLeftBtn == null || mLeftBtn.isEmpty()) tvLeft.setVisibility(View.GONE);
        else {
            tvLeft.setText(mLeftBtn);
            tvLeft.setVisibility(View.VISIBLE);
        }
        // The handler runs before dismissal; with a null handler, a tap just closes the dialog.
        tvLeft.setOnClickListener(view -> {
            if (mEventHandler != null) mEventHandler.onClick(true);
            dismiss();
        });
        final TextView tvRight = dlg.findViewById(R.id.slib_dlg_msg_stb_btn_right);
        if (mRightBtn == null || mRightBtn.isEmpty()) tvRight.setVisibility(View.GONE);
        else {
            tvRight.setText(mRightBtn);
            tvRight.setVisibility(View.VISIBLE);
        }
        tvRight.setOnClickListener(view -> {
            if (mEventHandler != null) mEventHandler.onClick(false);
            dismiss();
        });
        // Outside touches do not cancel, so a tap outside the window never closes the dialog
        // without a handler call.
        dlg.setCanceledOnTouchOutside(false);
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }
}
