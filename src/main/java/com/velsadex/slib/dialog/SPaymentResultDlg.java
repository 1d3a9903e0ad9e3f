/*
 * Shows the result of a completed purchase or donation, picking the title, note text, ring
 * backgrounds and logo from the SKU of the payment's shop item. showDialog stores the payment and
 * handler and calls SAdController.setDialogOpened with 3 and true. onDismiss makes the matching
 * call with false and then calls the handler. Taps outside the window do not close it, and the OK
 * text closes it.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayment;

public class SPaymentResultDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPaymentResultDlg";

    public interface EventHandler {
        void onDismiss();
    }

    private SPayment mPayment;
    private EventHandler mEventHandler;

    private void setPayment(SPayment payment) {
        mPayment = payment;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public static void showDialog(SActivityBase activity, SPayment payment, EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SPaymentResultDlg newInstance() {
                return new SPaymentResultDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                // Paired with the false call in onDismiss, so the two ids must stay the same.
                SAdController.getInstance().setDialogOpened(3, true);
                ((SPaymentResultDlg)dialog).setPayment(payment);
                ((SPaymentResultDlg)dialog).setEventHandler(handler);
            }
        });
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_payment_result;
    }

    @Override
    public int windowAt() {
        // Overrides the base's bottom placement: the window is placed anywhere.
        return AT_ANYWHERE;
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        // The base dismissal runs first, then the ad controller flag is cleared, and only then is
        // the caller's handler told.
        super.onDismiss(dialog);
        log("onDismiss");
        SAdController.getInstance().setDialogOpened(3, false);
        if (mEventHandler != null) {
            mEventHandler.onDismiss();
        }
    }

    @Override
    public void setupViews(Dialog dialog) {
        log("setupViews");
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.slib_dlg_pmi_tv_ok).setOnClickListener((v) -> {
            dismiss();
        });

        // Without a payment or a shop item, the layout's default texts and images stay.
        if (mPayment != null && mPayment.shopItem != null) {
            String title = "", note = "", donorName = "";
            // A zero id means the matching view keeps its layout default; an SKU not listed below
            // leaves every id at 0.
            int titleResId = 0, noteResId = 0, bgRingOutResId = 0, bgRingInResId = 0, imgResId = 0;
            switch (mPayment.shopItem.sku) {
                case "WEEKMEMBER": {
                    titleResId = R.string.slib_pay_Congratulations;
                    noteResId = R.string.slib_pay_payment_succeeded;
                    bgRingOutResId = R.drawable.xml_pay_wk_pad_out;
                    bgRingInResId = R.drawable.xml_pay_wk_pad_in;
                    imgResId = R.drawable.img_pay_vip_logo_wk;
                    break;
                }
                // Monthly reuses the weekly ring and logo resources.
                case "MONTHLYMEMBER": {
                    titleResId = R.string.slib_pay_Congratulations;
                    noteResId = R.string.slib_pay_payment_succeeded;
                    bgRingOutResId = R.drawable.xml_pay_wk_pad_out;
                    bgRingInResId = R.drawable.xml_pay_wk_pad_in;
                    imgResId = R.drawable.img_pay_vip_logo_wk;
                    break;
                }
                case "ANNUALMEMBER": {
                    titleResId = R.string.slib_pay_Congratulations;
                    noteResId = R.string.slib_pay_payment_succeeded;
                    bgRingOutResId = R.drawable.xml_pay_yr_pad_out;
                    bgRingInResId = R.drawable.xml_pay_yr_pad_in;
                    imgResId = R.drawable.img_pay_vip_logo;
                    break;
                }
                case "DONATIONA":
                case "DONATIONB": {
                    // The donor is the current account's uname, or the anonymous string when
                    // SUsrAcc.current() reports empty.
                    donorName = SUsrAcc.current().isEmpty() ? dialog.getContext().getString(R.string.slib_pay_anonymous) : SUsrAcc.current().uname;
                    titleResId = R.string.slib_pay_thank_you;
                    noteResId = R.string.slib_pay_donate_succeeded;
                    bgRingOutResId = R.drawable.xml_pay_yr_pad_out;
                    bgRingInResId = R.drawable.xml_pay_yr_pad_in;
                    imgResId = R.drawable.img_pay_donate_logo;
                    break;
                }
            }

            if (titleResId != 0) {
                title = dialog.getContext().getString(titleResId);
                final TextView tvTitle = dialog.findViewById(R.id.slib_dlg_pmi_tv_title);
                tvTitle.setText(title);
            }
            if (noteResId != 0) {
                note = dialog.getContext().getString(noteResId);
                final TextView tvNote = dialog.findViewById(R.id.slib_dlg_pmi_tv_note);
                String noteStr;
                // Purchases replace each "XX" in the note with the payment's name; donations
                // replace each single "X" with the donor. An empty uname takes the purchase
                // branch.
                if (donorName.isEmpty()) {
                    noteStr = note.replace("XX", mPayment.name(dialog.getContext()));
                } else {
                    noteStr = note.replace("X", donorName);
                }
                tvNote.setText(noteStr);
            }
            if (bgRingOutResId != 0) {
                final View vgRingOut = dialog.findViewById(R.id.slib_dlg_pmi_v_pad_out);
                vgRingOut.setBackgroundResource(bgRingOutResId);
            }
            if (bgRingInResId != 0) {
                final View vgRingIn = dialog.findViewById(R.id.slib_dlg_pmi_v_pad_in);
                vgRingIn.setBackgroundResource(bgRingInResId);
            }
            if (imgResId != 0) {
                final ImageView ivImg = dialog.findViewById(R.id.slib_dlg_pmi_siv_logo);
                ivImg.setImageResource(imgResId);
            }
        }
    }

    private static void log(String msg) {
    }
}
