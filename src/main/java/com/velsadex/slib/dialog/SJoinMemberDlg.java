/*
 * Shows a membership offer that loads two shop items and lets a logged-in, non-VIP user either buy
 * the second one directly or open a fuller purchase dialog, mirroring state from the shared
 * SPayController singleton. showDialog records a show timestamp and marks ad dialog slot 0 as
 * opened; onDismiss clears that flag, cancels any pending reset and calls the caller's onDismiss.
 * Loading fills mShopItems, reads platform prices when an item asks for them, then refreshes the
 * purchase button. After a payment ends, mRunnable is posted to clear the controller and restore
 * the idle buttons.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SAccApi;
import com.velsadex.slib.account.SLogin;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SBuzApi;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;

public class SJoinMemberDlg extends SDialogBase {
    public interface EventHandler {
        void onDismiss();
    }

    private static final String TAG = "SJoinMemberDlg";
    private static final boolean DEBUG = false;

    private EventHandler mEventHandler;
    /**
     * Non-null only while an mRunnable reset is scheduled. Each place that schedules one cancels
     * the previous first, so at most one reset is pending.
     */
    private SHandler mHandler;
    /**
     * Slot 1 backs the direct purchase button, while the whole pair goes to price reading and
     * SBuyMemberDlg. Slots may hold empty items.
     */
    private final SShopItem[] mShopItems = new SShopItem[2];

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    private void setEventHandler(EventHandler handler) {mEventHandler = handler;}

    public static void showDialog(SActivityBase activity, EventHandler handler) {
        // With payments unavailable no dialog appears, but the handler still receives onDismiss,
        // so callers get the same end signal either way.
        if (!SPayController.getInstance().available()) {
            if (handler != null) handler.onDismiss();
            return;
        }

        SConfigsBase.setMemDlgShowTimestamp(STimestamp.getCurEpoch());

        SDialogBase.showDialog(activity, new SDialogBase.OnShowDialogListener() {
            @Override
            public String tag() {
                return SJoinMemberDlg.TAG;
            }

            @Override
            public SJoinMemberDlg newInstance() {
                return new SJoinMemberDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                // Paired with setDialogOpened(0, false) in onDismiss.
                SAdController.getInstance().setDialogOpened(0, true);
                SJoinMemberDlg theDlg = (SJoinMemberDlg)dlg;
                theDlg.setEventHandler(handler);
            }
        });
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_join_member;
    }

    @Override
    public void onDismiss(SDialogBase dlg) {
        super.onDismiss(dlg);
        log("onDismiss");
        SAdController.getInstance().setDialogOpened(0, false);
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        if (mEventHandler != null) mEventHandler.onDismiss();
    }

    @Override
    public void setupViews(Dialog dlg) {
        log("setupViews");
        dlg.setCanceledOnTouchOutside(false);
        dlg.findViewById(R.id.slib_dlg_jm_stb_join_member).setOnClickListener(v -> tryBuyMember(dlg));
        dlg.findViewById(R.id.slib_dlg_jm_lay_join_now).setOnClickListener(v -> tryJoinNow(dlg));
        dlg.findViewById(R.id.slib_dlg_jm_stb_skip).setOnClickListener(view -> dismiss());
        // Empty placeholders keep the purchase button invisible until loading succeeds.
        for (int i = 0; i < mShopItems.length; i++) {
            mShopItems[i] = new SShopItem();
        }
        loadShopItems(dlg);
    }

    private void loadShopItems(Dialog dlg) {
        // Both outcomes end in updateTryBtn. On success, it first waits for platform prices if any
        // item needs them.
        SBuzApi.getInstance().memberItems((items, msg) -> {
            log("memberItems load OK (" + msg + ") ");
            setShopItems(items);
            boolean needReadPlatformPrice = false;
            for (SShopItem item : mShopItems) {
                if (item.needReadPlatformPrice) {
                    needReadPlatformPrice = true;
                    break;
                }
            }
            if (needReadPlatformPrice) {
                readPlatformPrices(dlg);
            } else {
                updateTryBtn(dlg);
            }
        }, (code, msg) -> {
            log("memberItems load failed: (" + code + ") " + msg);
            updateTryBtn(dlg);
        });
    }

    private void readPlatformPrices(Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) return;

        SPayController.getInstance().readPlatformPrices(activity, mShopItems, (code, msg, items) -> {
            log("Platform price read done: (" + code + ") " + msg);
            if (code == 0 && items != null) {
                for (int i = 0; i < items.length; i++) {
                    // Only the price string is copied, by index, and entries past the two slots
                    // are ignored. On a nonzero code the loaded prices stay.
                    if (i < mShopItems.length) mShopItems[i].priceString = items[i].priceString;
                }
            }
            updateTryBtn(dlg);
        });
    }

    private void setShopItems(SShopItem[] items) {
        // All-or-nothing: a null array, fewer than two items, or any empty item (even past the
        // second) leaves both slots empty. For example, a one-item reply hides the purchase button
        // rather than showing a partial offer.
        boolean invalid = items == null || items.length < mShopItems.length;
        if (!invalid) {
            for (SShopItem item : items) {
                if (item.isEmpty()) {
                    invalid = true;
                    break;
                }
            }
        }

        for (int i = 0; i < mShopItems.length; i++) {
            // Slots are replaced rather than reused, so copy always fills a fresh item.
            mShopItems[i] = new SShopItem();
            if (!invalid) mShopItems[i].copy(items[i]);
        }
    }

    @Override
    public void update(Dialog dlg) {
        log("update");
        TextView tvText = dlg.findViewById(R.id.slib_dlg_jm_tv_text);
        String tvStr = dlg.getContext().getString(R.string.slib_ad_dlg_text);
        // The text resource holds an XXX placeholder, which is replaced by the name of the current
        // ad type.
        tvStr = tvStr.replace("XXX", dlg.getContext().getString(SAdController.getInstance().getTypeNameRes()));
        tvText.setText(tvStr);

        updateTryBtn(dlg);
        updateButtons(dlg);

        // If a payment has already finished, its result stays on screen for one second before
        // mRunnable clears it.
        if (SPayController.getInstance().paymentFinished()) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    private void updateTryBtn(Dialog dlg) {
        TextView vTry = dlg.findViewById(R.id.slib_dlg_jm_stb_join_member);
        SShopItem item = mShopItems[1];
        if (item == null || item.isEmpty()) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            vTry.setVisibility(View.INVISIBLE);
            return;
        }
        vTry.setVisibility(View.VISIBLE);
        vTry.setText(item.getMainSalesString(dlg.getContext()));
    }

    private void tryBuyMember(Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        SShopItem item = mShopItems[1];
        if (activity == null || item == null || item.isEmpty()) return;

        SLogin.verify(activity, () -> {
            // An empty account after verification leaves the dialog unchanged. An account that is
            // already VIP needs no purchase, so the dialog closes.
            if (!SUsrAcc.current().isEmpty()) {
                if (SUsrAcc.current().isVip()) {
                    dismiss();
                    return;
                }

                buyMember(dlg);
            }
        });
    }

    private void tryJoinNow(Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) return;

        SLogin.verify(activity, () -> {
            if (!SUsrAcc.current().isEmpty()) {
                if (SUsrAcc.current().isVip()) {
                    dismiss();
                    return;
                }

                joinNow(dlg);
            }
        });
    }

    private void buyMember(Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        SShopItem item = mShopItems[1];
        if (activity == null || item == null || item.isEmpty()) return;

        SPayment payment = item.makePayment();
        SPayController.getInstance().start(activity, payment, result -> {
            View body = dlg.findViewById(R.id.slib_dlg_jm_lay_body);
            // 5: paid
            if (result == 5) {
                SPaymentResultDlg.showDialog(activity, payment, this::paidDismiss);
                body.setVisibility(View.INVISIBLE);
                return;
            }

            // 6, 7: payment failed or cancelled
            if (result == 6 ||
                    result == 7) {
                // On failure or cancellation the message is shown, and three seconds later
                // mRunnable clears the controller and returns to the idle buttons.
                updateButtons(dlg);

                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler = null;
                }
                mHandler = new SHandler();
                mHandler.postDelayed(mRunnable, 3000);
            }
        });
        // Runs right after start, so the buttons switch to the controller's new state without
        // waiting for a result.
        updateButtons(dlg);
    }

    private void paidDismiss() {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            dismiss();
            return;
        }

        // Dismisses whether or not the check-in succeeds. With no activity, the dialog closes at
        // once.
        SAccApi.getInstance().checkIn(success -> {
            dismiss();
        });
    }

    private void joinNow(Dialog dlg) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) return;

        View body = dlg.findViewById(R.id.slib_dlg_jm_lay_body);
        // The body stays hidden while SBuyMemberDlg is up. A finished purchase closes this dialog;
        // otherwise the body returns and the buttons follow the controller's state.
        SBuyMemberDlg.showDialog(activity, mShopItems, finished -> {
            if (finished) {
                dismiss();
            } else {
                body.setVisibility(View.VISIBLE);
                log("PayController state: " + SPayController.getInstance().getState());
                updateButtons(dlg);
            }
        });
        body.setVisibility(View.INVISIBLE);
    }

    /**
     * Three states come from SPayController: idle shows Skip and join-now; paying shows the
     * progress row; any other state shows a cancelled or failed message. Outside idle, Skip and
     * join-now stay hidden.
     */
    private void updateButtons(Dialog dlg) {
        log("updateButtons");
        if (SPayController.getInstance().isIdle()) {
            log("updateButtons 1");
            dlg.findViewById(R.id.slib_dlg_jm_stb_skip).setVisibility(View.VISIBLE);
            dlg.findViewById(R.id.slib_dlg_jm_tv_pay_fail).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_jm_lay_join_now).setVisibility(View.VISIBLE);
        } else {
            log("updateButtons 2");
            dlg.findViewById(R.id.slib_dlg_jm_stb_skip).setVisibility(View.INVISIBLE);
            TextView tvPayFail = dlg.findViewById(R.id.slib_dlg_jm_tv_pay_fail);
            if (SPayController.getInstance().isPaying()) {
                tvPayFail.setVisibility(View.GONE);
                TextView tvPaying = dlg.findViewById(R.id.slib_dlg_jm_tv_paying);
                tvPaying.setText(dlg.getContext().getString(R.string.slib_pay_paying));
                dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.VISIBLE);
            } else {
                log("updateButtons 3");
                int msg_res = SPayController.getInstance().paymentCancelled() ? R.string.slib_pay_payment_cancelled:R.string.slib_pay_payment_failed;
                tvPayFail.setText(dlg.getContext().getString(msg_res));
                tvPayFail.setVisibility(View.VISIBLE);
                dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.GONE);
            }
            dlg.findViewById(R.id.slib_dlg_jm_lay_join_now).setVisibility(View.GONE);
        }
    }

    /**
     * The controller is always cleared, and the button refresh is skipped when getDialog returns
     * null.
     */
    private final Runnable mRunnable = () -> {
        SPayController.getInstance().clear();
        Dialog dlg = getDialog();
        if (dlg != null) updateButtons(dlg);
    };
}
