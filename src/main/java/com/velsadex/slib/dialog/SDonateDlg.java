/*
 * Shows a donation dialog with two selectable price cards and a pay button, driven by an integer
 * state in mState. setupViews resets that state and calls loadShopItems, which fetches items from
 * SBuzApi, may read platform prices, and then selects the second card. Tapping pay goes through
 * tryPayNow, then SLogin.checkAnonymous, then payNow, which starts SPayController. Result code 5
 * marks the dialog paid and opens SPaymentResultDlg, while codes 6 and 7 schedule mRunnable to
 * reset to ready. updateCards and updateButtons redraw from mState and the controller status after
 * each change, and onDismiss passes mPaid to the EventHandler.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.widget.business.SPayButton;
import com.velsadex.slib.widget.business.SPriceView;

import java.util.Arrays;

public class SDonateDlg extends SDialogBase {
    private static final String TAG = "SDonateDlg";
    private static final boolean DEBUG = false;

    /**
     * STATE_PAYING, set by tryPayNow, makes ready() false so that cards and the pay button ignore
     * input. Result code 5 or mRunnable later sets STATE_READY again.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_LOAD_FAILED = 3;
    private static final int STATE_PAYING = 4;

    private EventHandler mEventHandler;
    private int mState;
    /**
     * Set only on result code 5 and reset in setupViews; handed to EventHandler.onDismiss.
     */
    private boolean mPaid;

    public interface EventHandler {
        void onDismiss(boolean paySucceed);
    }

    private SHandler mHandler;

    /**
     * View ids for one card: the selection background and foreground markers shown only on the
     * selected card, the card itself, and its price view.
     */
    public static final class LayoutIds {
        int selBg;
        int selFg;
        int card;
        int price;

        public LayoutIds(int selBg, int selFg, int card, int price) {
            this.selBg = selBg;
            this.selFg = selFg;
            this.card = card;
            this.price = price;
        }
    }

    /**
     * Entry i maps to mShopItems[i] and to item i from donateItems; the array's length fixes how
     * many items the dialog shows.
     */
    private static final LayoutIds[] layoutIds = new LayoutIds[] {
            new LayoutIds(R.id.slib_dlg_dnt_v_card1_sel, R.id.slib_dlg_dnt_iv_sel1, R.id.slib_dlg_dnt_v_card1, R.id.slib_dlg_dnt_bpv_price1),
            new LayoutIds(R.id.slib_dlg_dnt_v_card2_sel, R.id.slib_dlg_dnt_iv_sel2, R.id.slib_dlg_dnt_v_card2, R.id.slib_dlg_dnt_bpv_price2),
    };

    private final SShopItem[] mShopItems = new SShopItem[layoutIds.length];
    /**
     * -1 means no selection; payNow and updateButtons ignore out-of-range values.
     */
    private int mSelIndex = -1;

    /**
     * Requires both an available pay controller and a non-empty current account.
     */
    public static boolean available() {
        return SPayController.getInstance().available() && !SUsrAcc.current().isEmpty();
    }
    
    /**
     * When payments are unavailable, the handler hears false at once and no dialog is shown. The
     * listener also runs for a reused dialog, replacing its handler.
     */
    public static void showDialog(SActivityBase activity, EventHandler handler) {
        if (!SPayController.getInstance().available()) {
            if (handler != null) handler.onDismiss(false);
            return;
        }

        showDialog(activity, new OnShowDialogListener() {
            @Override
            public void onShowDialog(SDialogBase dialog) {
                SAdController.getInstance().setDialogOpened(2, true);
                ((SDonateDlg)dialog).setEventHandler(handler);
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SDonateDlg newInstance() {
                return new SDonateDlg();
            }
        });
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Returns true when the input is null, has fewer entries than there are cards, or contains any
     * empty entry, including ones beyond the card count; every slot is then left blank. Example:
     * three items with the third empty return true, while three non-empty items fill both slots
     * and return false.
     */
    private boolean setShopItems(SShopItem[] shopItems) {
        boolean empty = true;

        if (shopItems != null && shopItems.length >= mShopItems.length) {
            empty = Arrays.stream(shopItems).anyMatch(SShopItem::isEmpty);
        }

        for (int i = 0; i < mShopItems.length; i++) {
            // Each slot gets a fresh item, so data from an earlier load never lingers in it.
            mShopItems[i] = new SShopItem();
            if (!empty) mShopItems[i].copy(shopItems[i]);
        }

        return empty;
    }
    
    private void loadShopItems(Dialog dialog) {
        mState = STATE_LOADING;
        // If any item needs its platform price, the ready state and selection wait for
        // readPlatformPrices; the early return skips updateButtons, so the loading message stays
        // shown.
        SBuzApi.getInstance().donateItems((shopItems, msgHead) -> {
            log("memberItems load OK (" + msgHead + ") ");
            if (setShopItems(shopItems)) {
                mState = STATE_LOAD_FAILED;
            } else {
                boolean localItems = Arrays.stream(mShopItems).anyMatch(shopItem -> shopItem.needReadPlatformPrice);
                if (localItems) {
                    readPlatformPrices(dialog);
                    return;
                }
                mState = STATE_READY;
                mSelIndex = 1;
                updateCards(dialog);
            }
            updateButtons(dialog);
        }, (code, msg) -> {
            mState = STATE_LOAD_FAILED;
            log("memberItems load failed: (" + code + ") " + msg);
            updateButtons(dialog);
        });
    }
    
    /**
     * Needs both a loaded state and an idle controller; a payment already running keeps the dialog
     * locked.
     */
    private boolean ready() {
        return mState == STATE_READY && SPayController.getInstance().isIdle();
    }

    private void selectItem(Dialog dialog, int index) {
        if (!ready()) return;
        mSelIndex = index;
        updateCards(dialog);
        updateButtons(dialog);
    }

    /**
     * STATE_PAYING is set before the login check so that repeated taps are rejected by ready();
     * payNow runs whatever code the check returns.
     */
    private void tryPayNow(Dialog dialog) {
        if (!ready()) return;
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) return;

        mState = STATE_PAYING;
        SLogin.checkAnonymous(activity, (code, msg) -> {
            log("Result: (" + code + ") " + ((msg != null) ? msg : ""));
            payNow(dialog);
        });
    }

    /**
     * With a current account, dismissal waits for SAccApi.checkIn to answer; otherwise the dialog
     * is dismissed at once.
     */
    private void paidDismiss() {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null || SUsrAcc.current().isEmpty()) {
            dismiss();
        } else {
            SAccApi.getInstance().checkIn(code -> dismiss());
        }
    }

    private void payNow(Dialog dialog) {
        SActivityBase activity = (SActivityBase) getActivity();
        // The bounds check covers a cleared selection, such as the -1 set by a retry.
        if (activity == null || mSelIndex < 0 || mSelIndex >= mShopItems.length) return;
        SPayment payment = mShopItems[mSelIndex].makePayment();
        SPayController.getInstance().start(
                activity,
                payment,
                code -> {
                    View layoutBody = dialog.findViewById(R.id.slib_dlg_dnt_lay_body);
                    View layoutTop = dialog.findViewById(R.id.slib_dlg_dnt_lay_top);
                    // Code 5 hides the body and top so that only the result dialog shows, and its
                    // completion runs paidDismiss. Codes 6 and 7 schedule a reset after 3000 ms;
                    // any other code changes nothing here.
                    if (code == 5) {
                        mState = STATE_READY;
                        mPaid = true;
                        SPaymentResultDlg.showDialog(activity, payment, this::paidDismiss);
                        layoutBody.setVisibility(View.INVISIBLE);
                        layoutTop.setVisibility(View.INVISIBLE);
                    } else if (code == 6 || code == 7) {
                        updateButtons(dialog);
                        // Removing the previous callback first keeps at most one reset pending.
                        if (mHandler != null) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler = null;
                        }
                        mHandler = new SHandler();
                        mHandler.postDelayed(mRunnable, 3000);
                    }
                }
        );
        // Redraws right after start so the cards and buttons reflect the controller status that
        // start has left.
        updateCards(dialog);
        updateButtons(dialog);
    }

    /**
     * Sends each price message to the debug log and also to SCoreApi.wlog with the value 38.
     */
    private void priceLog(String logStr) {
        logStr = "[Price0]" + logStr;
        log(logStr);
        SCoreApi.getInstance().wlog(logStr, 38);
    }
    
    private void readPlatformPrices(Dialog dialog) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) return;
        mState = STATE_LOADING;
        SPayController.getInstance().readPlatformPrices(
                activity,
                mShopItems,
                (code, msg, itemsDetail) -> {
                    priceLog("Platform price read done: (" + code + ") " + msg);
                    // Prices are overwritten only on code 0 with details present, and details past
                    // the card count are ignored; on failure the state still becomes STATE_READY
                    // with the prices already copied.
                    if (code == 0 && itemsDetail != null) {
                        for (int i = 0; i < itemsDetail.length; i++) {
                            if (i < mShopItems.length) {
                                priceLog("Check platform price: " + itemsDetail[i].priceString);
                                mShopItems[i].priceString = itemsDetail[i].priceString;
                            }
                        }
                    }
                    mState = STATE_READY;
                    mSelIndex = 1;
                    updateCards(dialog);
                    updateButtons(dialog);
                }
        );
    }

    /**
     * When ready, shows the back button and the pay button for the selected item. While paying, it
     * hides back and shows the progress layout. Otherwise it shows a message whose text and color
     * follow the state, with back visible only after a failed load.
     */
    private void updateButtons(Dialog dialog) {
        View back = dialog.findViewById(R.id.slib_dlg_dnt_sib_back);
        TextView tvPayMsg = dialog.findViewById(R.id.slib_dlg_dnt_tv_pay_msg);
        View layoutPaying = dialog.findViewById(R.id.slib_dlg_dnt_lay_paying);
        SPayButton bpvPay = dialog.findViewById(R.id.slib_dlg_dnt_bpb_pay_now);

        if (ready()) {
            back.setVisibility(View.VISIBLE);
            tvPayMsg.setVisibility(View.GONE);
            layoutPaying.setVisibility(View.GONE);
            if (mSelIndex >= 0 && mSelIndex < mShopItems.length)
                bpvPay.setItem(mShopItems[mSelIndex]);
            bpvPay.setVisibility(View.VISIBLE);
        } else {
            if (SPayController.getInstance().isPaying()) {
                back.setVisibility(View.INVISIBLE);
                tvPayMsg.setVisibility(View.GONE);
                layoutPaying.setVisibility(View.VISIBLE);
                bpvPay.setVisibility(View.GONE);
            } else {
                back.setVisibility(mState == STATE_LOAD_FAILED ? View.VISIBLE : View.INVISIBLE);
                tvPayMsg.setVisibility(View.VISIBLE);
                layoutPaying.setVisibility(View.GONE);
                bpvPay.setVisibility(View.GONE);

                int color;
                int msg;
                if (mState == STATE_LOADING) {
                    color = R.color.colorPmtMajorText;
                    msg = R.string.slib_loading;
                } else if (mState == STATE_LOAD_FAILED) {
                    color = R.color.colorPmtFailedText;
                    msg = R.string.slib_load_fail_retry;
                } else if (SPayController.getInstance().paymentCancelled()) {
                    color = R.color.colorPmtFailedText;
                    msg = R.string.slib_pay_payment_cancelled;
                } else {
                    color = R.color.colorPmtFailedText;
                    msg = R.string.slib_pay_payment_failed;
                }

                color = ContextCompat.getColor(dialog.getContext(), color);
                String strMsg = dialog.getContext().getString(msg);

                tvPayMsg.setTextColor(color);
                tvPayMsg.setText(strMsg);

                // The message acts as a retry only after a failed load: it clears the selection,
                // reloads, and redraws.
                tvPayMsg.setOnClickListener(v -> {
                    if (mState == STATE_LOAD_FAILED) {
                        mSelIndex = -1;
                        loadShopItems(dialog);
                        updateCards(dialog);
                        updateButtons(dialog);
                    }
                });
            }
        }
    }

    /**
     * The selected card gets the highlighted background and visible markers even while the
     * controller is busy. Other cards get a normal or disabled background depending on whether the
     * controller is idle. Cards with an empty item get no click listener, so they cannot be
     * selected.
     */
    private void updateCards(Dialog dialog) {
        boolean enabled = SPayController.getInstance().isIdle();
        for (int i = 0; i < layoutIds.length; i ++) {
            LayoutIds ids = layoutIds[i];
            SShopItem shopItem = mShopItems[i];

            View vSelBg = dialog.findViewById(ids.selBg);
            View vSelFg = dialog.findViewById(ids.selFg);

            int bgId;
            if (i == mSelIndex) {
                bgId = R.drawable.xml_pay_card_bg_h;
                if (vSelBg != null) vSelBg.setVisibility(View.VISIBLE);
                if (vSelFg != null) vSelFg.setVisibility(View.VISIBLE);
            } else {
                bgId = enabled ? R.drawable.xml_pay_card_bg : R.drawable.xml_pay_card_bg_d;
                if (vSelBg != null) vSelBg.setVisibility(View.INVISIBLE);
                if (vSelFg != null) vSelFg.setVisibility(View.INVISIBLE);
            }

            View v = dialog.findViewById(ids.card);
            if (v != null) {
                v.setBackgroundResource(bgId);
                v.setEnabled(enabled);
                if (shopItem != null && !shopItem.isEmpty()) {
                    final int idx = i;
                    v.setOnClickListener(v_ -> selectItem(dialog, idx));
                } else {
                    v.setOnClickListener(null);
                }
            }

            SPriceView bpvPrice = dialog.findViewById(ids.price);
            bpvPrice.setItem(shopItem);
        }
    }

    /**
     * Returns to STATE_READY and clears the controller, then redraws only if the dialog still
     * exists; onDismiss and each rescheduling remove this callback from the handler.
     */
    private final Runnable mRunnable = () -> {
        mState = STATE_READY;
        SPayController.getInstance().clear();

        Dialog dialog = getDialog();
        if (dialog != null) {
            updateCards(dialog);
            updateButtons(dialog);
        }
    };

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_donate;
    }

    @Override
    public int windowAt() {
        // Keeps the base class from forcing the window to the bottom.
        return AT_ANYWHERE;
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back key while paying, so the dialog cannot close mid-payment.
        if (SPayController.getInstance().isPaying()) return true;
        return super.onBackPressed();
    }

    /**
     * Clears the flag set in showDialog, drops any pending reset, and reports mPaid.
     */
    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);
        log("onDismiss");
        SAdController.getInstance().setDialogOpened(2, false);
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        if (mEventHandler != null) mEventHandler.onDismiss(mPaid);
    }

    @Override
    public void setupViews(Dialog dialog) {
        log("setupViews");
        // Touches outside do not close this dialog, overriding the base default.
        dialog.setCanceledOnTouchOutside(false);
        mState = STATE_INIT;
        mPaid = false;
        dialog.findViewById(R.id.slib_dlg_dnt_sib_back).setOnClickListener(v -> dismiss());
        dialog.findViewById(R.id.slib_dlg_dnt_bpb_pay_now).setOnClickListener(v -> tryPayNow(dialog));

        // Blank items let updateCards and the pay button run safely before loading finishes.
        for (int i = 0; i < mShopItems.length; i++) {
            mShopItems[i] = new SShopItem();
        }
        mSelIndex = -1;
        loadShopItems(dialog);
    }

    @Override
    public void update(Dialog dialog) {
        updateCards(dialog);
        updateButtons(dialog);
        // If the controller reports a finished payment on resume, a reset is scheduled after 1000
        // ms, replacing any pending one.
        if (SPayController.getInstance().paymentFinished()) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    private static void log(String log) {
        if (DEBUG) Log.e(TAG, log);
    }
}
