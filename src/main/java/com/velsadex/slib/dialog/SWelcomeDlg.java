/*
 * Shows a welcome and consent dialog that the user must answer with agree or decline. showDialog
 * passes an optional message and a callback to a new instance. The message and an underlined link
 * both open the privacy policy in an SBrowserDlg and close this dialog. The agree and decline
 * buttons report onClick(true) or onClick(false) before dismissing. The back key is consumed, and
 * touches outside the dialog do not close it.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.info.SAppInfo;

public class SWelcomeDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWelcomeDlg";

    /**
     * onClick comes from the two buttons; onDismiss is called only through the callback given to
     * the policy browser dialog.
     */
    public interface EventHandler {
        void onClick(boolean agreed);
        void onDismiss();
    }

    private String mMsg;
    private EventHandler mEventHandler;

    private void setup(String msg) {
        mMsg = msg;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(AppCompatActivity activity, final String msg, final EventHandler eventHandler) {
        SDialogBase.showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SWelcomeDlg newInstance() {
                return new SWelcomeDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SWelcomeDlg dlg = (SWelcomeDlg)dialog;
                dlg.setup(msg);
                dlg.setEventHandler(eventHandler);
            }
        });
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    public boolean onBackPressed() {
        // The back key is always consumed; the hint toast is shown only when an activity is
        // attached and the channel matches one specific value.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) // force user to agree or disagree
            if (SAppInfo.getChannel(activity).equals("Huawei"))
                Toast.makeText(activity, "请选择同意或者不同意", Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_welcome;
    }

    /**
     * Builds the policy URL from the API prefix, a fixed privacy page query and the parameters
     * from STermsOfUseActivity.urlParams. It then closes this dialog right away without calling
     * onClick, so answering is left to the browser dialog's callback.
     */
    private void goCheck() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity == null)
            return;

        SBrowserDlg.showDialog(activity,
                activity.getString(R.string.slib_privacy_policy),
                SAppInfo.getApiUrlPrefix(activity) + "groups/web?page=privacy" + STermsOfUseActivity.urlParams(activity),
                () -> {
                    if (mEventHandler != null)
                        mEventHandler.onDismiss();
                });

        dismiss();
    }

    @Override
    public void setupViews(Dialog dialog) {
        TextView tvMsg = dialog.findViewById(R.id.slib_dlg_wlc_tv_msg);
        // A null or empty message hides the view, but it still receives the click listener below.
        if (mMsg == null || mMsg.isEmpty())
            tvMsg.setVisibility(View.GONE);
        else {
            tvMsg.setText(mMsg);
            tvMsg.setVisibility(View.VISIBLE);
        }
        tvMsg.setOnClickListener((v) -> goCheck());

        tvMsg = dialog.findViewById(R.id.slib_dlg_wlc_tv_go_check);
        String string = tvMsg.getContext().getString(R.string.slib_go_check);
        SpannableString spanString = new SpannableString(string);
        // The underline spans the whole string, from 0 to its length, with no span flags.
        spanString.setSpan(new UnderlineSpan(), 0, string.length(), 0);
        tvMsg.setText(spanString);
        tvMsg.setOnClickListener((v) -> goCheck());

        dialog.findViewById(R.id.slib_dlg_wlc_stb_btn_decline).setOnClickListener((v) -> {
            if (mEventHandler != null)
                mEventHandler.onClick(false);
            dismiss();
        });
        dialog.findViewById(R.id.slib_dlg_wlc_stb_btn_agree).setOnClickListener((v) -> {
            if (mEventHandler != null)
                mEventHandler.onClick(true);
            dismiss();
        });
        dialog.setCanceledOnTouchOutside(false);
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
