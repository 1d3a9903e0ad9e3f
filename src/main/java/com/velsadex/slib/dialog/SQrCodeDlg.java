/*
 * Shows a QR code dialog to Chinese-language users on a schedule, and lets them share the QR image
 * or close the dialog. check gates on language, on how long ago the app was first started and on
 * when the dialog was last shown. It then records the current depoch, tells the ad controller to
 * pass once, and shows the dialog through SDialogBase's showDialog with a listener that creates
 * the instance and supplies its tag.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SQrCodeDlg extends SDialogBase {

    private static final String TAG = "SQrCodeDlg";
    private static final boolean DEBUG = false;
    private static void log(String msg) {}

    private boolean mDismissed;

    public static void check(SActivityBase activity) {
        String lang = SAppInfo.getLang();
        if (!lang.equals("zh-cn") && !lang.equals("zh-tw")) {
            return;
        }
        // A non-positive initiate time means none is recorded, and the dialog is skipped.
        int initiateTime = (int) SConfigsBase.getInitiateTime();
        if (initiateTime <= 0) {
            return;
        }
        int initiateDepoch = SDateTime.getDepoch(initiateTime);

        int now = SDateTime.getEpochTime();

        int nowDepoch = SDateTime.getDepoch(now);
        // With an initiate depoch of 100, a depoch of 101 returns here and 102 passes on.
        if (nowDepoch < initiateDepoch + 2) {
            return;
        }

        int lastDepoch = SConfigsBase.getShowQrCodeDepoch();
        // With a last shown depoch of 100, the dialog can appear again from depoch 130.
        if (nowDepoch < lastDepoch + 30) {
            return;
        }
        // The depoch is recorded before showing, so the 30-step wait applies even if the show does
        // not happen.
        SConfigsBase.setShowQrCodeDepoch(nowDepoch);

        SAdController.getInstance().passOnce(now);
        showDialog(activity);
    }

    public static void showDialog(SActivityBase activity) {
        showDialog(activity, new OnShowDialogListener() {

            @Override
            public SDialogBase newInstance() {
                return new SQrCodeDlg();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
            }

        });
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_qr_code;
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);
        // mDismissed is set only by the close button, so other dismissals are not logged.
        if (mDismissed) {
            log("dismissed");
        }
    }

    @Override
    public void setupViews(Dialog d) {
        log("setupViews");
        mDismissed = false;
        d.findViewById(R.id.slib_dlg_qc_iv_qrcode).setOnClickListener(view -> {
            if (getContext() != null) {
                String share = getContext().getString(R.string.slib_share_qrcode);
                SShare.shareImage((SActivityBase) getActivity(), share, R.drawable.img_slfview_qrcode);
            }
        });
        d.findViewById(R.id.slib_dlg_qc_sib_close).setOnClickListener(view -> {
            mDismissed = true;
            dismiss();
        });
        // Taps outside the dialog do not close it, which leaves the close button as the way out.
        d.setCanceledOnTouchOutside(false);
    }
}
