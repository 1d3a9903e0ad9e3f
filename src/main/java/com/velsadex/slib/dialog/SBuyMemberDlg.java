/*
 * Shows a membership purchase dialog with two selectable item cards, loads the items from the
 * business API, and starts a payment for the selected card. When an item asks for it, prices are
 * first refreshed from the payment platform. mState (init, loading, ready, load failed, paying)
 * works with the shared SPayController's idle, paying and finished flags. Together they decide
 * what updateCards and updateButtons draw, and both are re-run after every change. A delayed
 * mRunnable returns the dialog to ready after a payment ends. On dismiss, the event handler is
 * told through mPaid whether a purchase or donation succeeded.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SAccApi;
import com.velsadex.slib.account.SLogin;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SBuzApi;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.widget.business.SPayButton;
import com.velsadex.slib.widget.business.SPriceView;

public class SBuyMemberDlg extends SDialogBase {
    private static final String TAG = "SBuyMemberDlg";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Values of mState. Only STATE_READY lets the user select a card, pay or donate. STATE_LOADING
     * and STATE_LOAD_FAILED pick the message that updateButtons shows.
     */
    private static final int STATE_INIT         = 0;
    private static final int STATE_LOADING      = 1;
    private static final int STATE_READY        = 2;
    private static final int STATE_LOAD_FAILED  = 3;
    private static final int STATE_PAYING       = 4;

    /**
     * Resource ids of one card's views: the selection background and marker, the clickable card,
     * its name text and its price view. Entry i of layoutIds pairs with mShopItems[i].
     */
    public static final class LayoutIds {
        int selBg;
        int selFg;
        int card;
        int name;
        int price;

        public LayoutIds(int selBg, int selFg, int card, int name, int price) {
            this.selBg = selBg;
            this.selFg = selFg;
            this.card = card;
            this.name = name;
            this.price = price;
        }
    }
    /**
     * Two card slots. Their count sets the length of mShopItems and how many items a load must
     * deliver.
     */
    private static final LayoutIds[] layoutIds = new LayoutIds[] {
            new LayoutIds(
                    R.id.slib_dlg_bm_v_card1_sel,
                    R.id.slib_dlg_bm_iv_sel1,
                    R.id.slib_dlg_bm_v_card1,
                    R.id.slib_dlg_bm_tv_name1,
                    R.id.slib_dlg_bm_bpv_price1),
            new LayoutIds(
                    R.id.slib_dlg_bm_v_card2_sel,
                    R.id.slib_dlg_bm_iv_sel2,
                    R.id.slib_dlg_bm_v_card2,
                    R.id.slib_dlg_bm_tv_name2,
                    R.id.slib_dlg_bm_bpv_price2),
    };

    private int mState;
    private boolean mPaid;
    private EventHandler mEventHandler;
    private SHandler mHandler;
    /**
     * One item per card. A slot stays null until setShopItems or setupViews fills it, and an empty
     * item marks data that still has to be loaded.
     */
    private final SShopItem[] mShopItems = new SShopItem[layoutIds.length];
    /**
     * Index of the selected card, -1 while nothing is selected. Both setupViews and
     * updateAfterLoadDone default it to 1, the second card.
     */
    private int mSelIndex = -1;
    /**
     * Posted with a delay once a payment ends. It resets the shared payment controller and redraws
     * the views if the dialog still exists.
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

    public interface EventHandler {
        void onDismiss(boolean paid);
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Copies items only when at least as many are given as there are cards and no given item,
     * extras included, is empty. Otherwise every slot becomes a new empty SShopItem. Returns true
     * in that fallback case, for example for null or a one-element array. Items beyond the card
     * count are checked but not copied.
     */
    private boolean setShopItems(SShopItem[] items) {
        boolean toUseDefault = true;
        if (items != null && items.length >= mShopItems.length) {
            toUseDefault = false;
            for (SShopItem i : items) {
                if (i.isEmpty()) {
                    toUseDefault = true;
                    break;
                }
            }
        }

        for (int i = 0; i < mShopItems.length; i++) {
            mShopItems[i] = new SShopItem();
            if (!toUseDefault) mShopItems[i].copy(items[i]);
        }

        return toUseDefault;
    }

    public static void showDialog(SActivityBase activity, SShopItem[] shopItems, EventHandler handler) {
        SDialogBase.showDialog(activity, new OnShowDialogListener() {
            @Override
            public void onShowDialog(SDialogBase dlg) {
                // Flags dialog slot 1 as open for the ad controller; onDismiss clears the same
                // slot.
                SAdController.getInstance().setDialogOpened(1, true);
                SBuyMemberDlg d = (SBuyMemberDlg) dlg;
                // If this falls back to empty items, setupViews sees them and starts a server
                // load.
                d.setShopItems(shopItems);
                d.setEventHandler(handler);
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SBuyMemberDlg newInstance() {
                return new SBuyMemberDlg();
            }
        });
    }

    @Override
    public int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_buy_member;
    }

    @Override
    public boolean onBackPressed() {
        return SPayController.getInstance().isPaying();
    }

    @Override
    public void onDismiss(SDialogBase dlg) {
        super.onDismiss(dlg);
        log("onDismiss");
        SAdController.getInstance().setDialogOpened(1, false);
        // Removes any pending return-to-ready step, so mRunnable cannot run after the dialog is
        // gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        // mPaid is true only after a payment result of 5 or a successful donation.
        if (mEventHandler != null) mEventHandler.onDismiss(mPaid);
    }

    @Override
    public void setupViews(Dialog dialog) {
        boolean toRead = false;
        log("setupViews");
        dialog.setCanceledOnTouchOutside(false);

        // Each view setup starts unpaid and in the initial state.
        mState = STATE_INIT;
        mPaid = false;

        dialog.findViewById(R.id.slib_dlg_bm_sib_back).setOnClickListener(v -> dismiss());
        dialog.findViewById(R.id.slib_dlg_bm_sib_support_authors).setOnClickListener(v -> supportAuthors(dialog));
        dialog.findViewById(R.id.slib_dlg_bm_bpb_pay_now).setOnClickListener(v -> tryBuyNow(dialog));

        // Any slot that is null (showDialog was not called first) or empty triggers a load. Filled
        // slots from showDialog are used as they are.
        for (int i = 0; i < mShopItems.length; i++) {
            SShopItem item = mShopItems[i];
            if (item == null) {
                mShopItems[i] = new SShopItem();
                toRead = true;
            } else if (item.isEmpty()) toRead = true;
        }

        if (toRead) {
            mSelIndex = -1;
            loadShopItems(dialog);
        } else {
            // With items already present, the second card is preselected and no load happens.
            mSelIndex = 1;
            mState = STATE_READY;
        }
    }

    @Override
    public void update(Dialog dialog) {
        updateCards(dialog);
        updateButtons(dialog);

        TextView tvNote = dialog.findViewById(R.id.slib_dlg_bm_tv_service_note);
        TextView tvGoCheck = dialog.findViewById(R.id.slib_dlg_bm_tv_service_go_check);
        String channel = SAppInfo.getChannel(dialog.getContext());
        // The "Play" channel clears the terms note and hides the link. Other channels show the
        // note and an underlined link, and tapping either opens the terms page.
        if (channel.equals("Play")) {
            tvNote.setText("");
            tvGoCheck.setVisibility(View.GONE);
        } else {
            tvNote.setText(dialog.getContext().getString(R.string.slib_user_terms_notify));
            tvNote.setOnClickListener(v -> goCheck());

            tvGoCheck.setVisibility(View.VISIBLE);
            String goCheckText = dialog.getContext().getString(R.string.slib_go_check);
            SpannableString spannableString = new SpannableString(goCheckText);
            // Underlines the whole link text, from 0 to its length.
            spannableString.setSpan(new UnderlineSpan(), 0, goCheckText.length(), 0);
            tvGoCheck.setText(spannableString);
            tvGoCheck.setOnClickListener(v -> goCheck());
        }

        // A finished payment restores the ready state one second later. Any earlier pending
        // runnable is removed first, so only one is queued.
        if (SPayController.getInstance().paymentFinished()) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    /**
     * Actions are allowed only in STATE_READY and while the shared payment controller is idle.
     */
    private boolean ready() {
        boolean ready = mState == STATE_READY && SPayController.getInstance().isIdle();
        log("ready: " + ready);
        return ready;
    }

    private void paidDismiss() {
        SActivityBase activity = (SActivityBase) getActivity();
        // Without an activity the dialog closes at once; otherwise it checks in with the account
        // API first and closes in its callback.
        if (activity == null) dismiss();
        else {
            SAccApi.getInstance().checkIn(i -> dismiss());
        }
    }

    private void billLog(String msg) {
        msg = "[Bill0]" + msg;
        log(msg);
        // Also sends the prefixed message to the core API's wlog, with the fixed value 33.
        SCoreApi.getInstance().wlog(msg, 33);
    }

    private void buyNow(Dialog dialog) {
        SActivityBase activity = (SActivityBase) getActivity();
        // Does nothing without an activity or without a valid selection, for example while
        // mSelIndex is still -1.
        if (activity == null || mSelIndex < 0 || mSelIndex >= mShopItems.length) return;

        SPayment pm = mShopItems[mSelIndex].makePayment();
        // The result code picks the path. 5 marks the purchase paid, shows the result dialog
        // (which calls paidDismiss) and hides the body. 6 or 7 redraw the buttons and schedule the
        // return to ready after three seconds. Other codes change nothing here.
        SPayController.getInstance().start(activity, pm, result -> {
            View vBody = dialog.findViewById(R.id.slib_dlg_bm_lay_body);
            if (result == 5) {
                mState = STATE_READY;
                mPaid = true;
                SPaymentResultDlg.showDialog(activity, pm, this::paidDismiss);
                vBody.setVisibility(View.INVISIBLE);
            } else if (result == 6 || result == 7) {
                updateButtons(dialog);
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler = null;
                }
                mHandler = new SHandler();
                mHandler.postDelayed(mRunnable, 3000);
            }
        });
        // Redraws straight after start, so the cards and buttons reflect whatever state the
        // controller is now in.
        updateCards(dialog);
        updateButtons(dialog);
    }

    private void tryBuyNow(Dialog dialog) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (!ready() || activity == null) return;
        // Setting STATE_PAYING before login verification makes ready() false, so repeated taps are
        // ignored.
        mState = STATE_PAYING;
        SLogin.verify(activity, () -> {
            // Buys only if an account is logged in after verification.
            if (!SUsrAcc.current().isEmpty()) buyNow(dialog);
        });
    }

    private void supportAuthors(Dialog dialog) {
        if (!ready()) return;

        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) return;
        // A successful donation counts as paid and closes this dialog; otherwise only the buttons
        // are redrawn.
        SDonateDlg.showDialog(activity, success -> {
            if (success) {
                mPaid = true;
                dismiss();
            } else {
                updateButtons(dialog);
            }
        });
    }

    private void goCheck() {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) return;
        // Opens the terms page in an in-app browser dialog. The URL is built from the API prefix
        // plus the activity's URL parameters, and closing the browser needs no follow-up.
        SBrowserDlg.showDialog(activity,
                activity.getString(R.string.slib_user_terms),
                SAppInfo.getApiUrlPrefix(activity) + "groups/web?page=tos" + STermsOfUseActivity.urlParams(activity),
                () -> {});
    }

    private void selectItem(Dialog dialog, int index) {
        // Ignored unless ready, so the selection cannot change during loading or payment.
        if (!ready()) return;

        mSelIndex = index;
        updateCards(dialog);
        updateButtons(dialog);
    }

    private void updateCards(Dialog dialog) {
        // Cards are enabled only while the payment controller is idle. When it is not idle,
        // unselected cards show the disabled background.
        boolean checkable = SPayController.getInstance().isIdle();
        String desc = "";

        for (int i = 0; i < layoutIds.length; i++) {
            LayoutIds ids = layoutIds[i];
            SShopItem item = mShopItems[i];

            View vSelBg = dialog.findViewById(ids.selBg);
            View vSelFg = dialog.findViewById(ids.selFg);
            int bgResId;
            if (i == mSelIndex) {
                bgResId = R.drawable.xml_pay_card_bg_h;
                if (vSelBg != null) vSelBg.setVisibility(View.VISIBLE);
                if (vSelFg != null) vSelFg.setVisibility(View.VISIBLE);
                // The description comes from the selected card only; with no selection it stays
                // empty.
                desc = item.getDescString(dialog.getContext());
            } else {
                bgResId = checkable ? R.drawable.xml_pay_card_bg : R.drawable.xml_pay_card_bg_d;
                if (vSelBg != null) vSelBg.setVisibility(View.INVISIBLE);
                if (vSelFg != null) vSelFg.setVisibility(View.INVISIBLE);
            }
            View vCard = dialog.findViewById(ids.card);
            if (vCard != null) {
                vCard.setBackgroundResource(bgResId);
                vCard.setEnabled(checkable);
                int index = i;
                // Only cards that hold a loaded item respond to taps. index is copied into a local
                // variable so the lambda can capture it.
                if (item != null && !item.isEmpty()) vCard.setOnClickListener(v -> selectItem(dialog, index));
                else vCard.setOnClickListener(null);
            }
            TextView tvName = dialog.findViewById(ids.name);
            if (tvName != null) {
                String name = "";
                if (item != null && !item.isEmpty()) {
                    name = item.getNameString(dialog.getContext());
                }
                // Falls back to the generic member label when the item has no name.
                if (name.isEmpty()) name = dialog.getContext().getString(R.string.slib_pay_vip_member);
                tvName.setText(name);
            }
            SPriceView pv = dialog.findViewById(ids.price);
            pv.setItem(item);
        }

        TextView tvDesc = dialog.findViewById(R.id.slib_dlg_bm_tv_desc);
        // With a description, the first note is formatted with it. On the Global channel with
        // language zh-cn, a fixed Chinese sentence is appended to it. The second note is shown in
        // every case.
        if (desc != null && !desc.isEmpty()) {
            String note1 = dialog.getContext().getString(R.string.slib_pay_item_note1, desc);
            if (SAppInfo.getChannel(dialog.getContext()).equals("Global") &&
                    SAppInfo.getLang().equals("zh-cn")) {
                note1 += "，免除广告干扰。";
            }
            desc = note1 + "\n";
        } else {
            desc = "";
        }
        tvDesc.setText(desc + dialog.getContext().getString(R.string.slib_pay_item_note2));
    }

    private void updateButtons(Dialog dialog) {
        View vBack = dialog.findViewById(R.id.slib_dlg_bm_sib_back);
        TextView tvMsg = dialog.findViewById(R.id.slib_dlg_bm_tv_pay_msg);
        View vPaying = dialog.findViewById(R.id.slib_dlg_bm_lay_paying);
        View vSa = dialog.findViewById(R.id.slib_dlg_bm_sib_support_authors);
        SPayButton pb = dialog.findViewById(R.id.slib_dlg_bm_bpb_pay_now);

        // Three layouts. Ready shows the back, support and pay buttons. Paying shows only the
        // progress view and hides back. Any other case shows a message in tvMsg.
        if (ready()) {
            vBack.setVisibility(View.VISIBLE);
            tvMsg.setVisibility(View.GONE);
            vPaying.setVisibility(View.GONE);
            vSa.setVisibility(View.VISIBLE);
            if (mSelIndex >= 0 && mSelIndex < mShopItems.length) pb.setItem(mShopItems[mSelIndex]);
            pb.setVisibility(View.VISIBLE);
        } else if (SPayController.getInstance().isPaying()) {
            vBack.setVisibility(View.INVISIBLE);
            tvMsg.setVisibility(View.GONE);
            vPaying.setVisibility(View.VISIBLE);
            vSa.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
        } else {
            tvMsg.setVisibility(View.VISIBLE);
            vPaying.setVisibility(View.GONE);
            vSa.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
            // Starts from the payment-failed text and colour. Loading, load-failed and cancelled
            // override it; the remaining case keeps the failed text.
            int colorId = R.color.colorPmtFailedText;
            int messageId = R.string.slib_pay_payment_failed;
            if (mState == STATE_LOADING) {
                vBack.setVisibility(View.INVISIBLE);
                colorId = R.color.colorPmtMajorText;
                messageId = R.string.slib_loading;
            } else if (mState == STATE_LOAD_FAILED) {
                vBack.setVisibility(View.VISIBLE);
                colorId = R.color.colorPmtFailedText;
                messageId = R.string.slib_load_fail_retry;
            } else {
                if (SPayController.getInstance().paymentCancelled()) {
                    vBack.setVisibility(View.VISIBLE);
                    colorId = R.color.colorPmtFailedText;
                    messageId = R.string.slib_pay_payment_cancelled;
                } else {
                    vBack.setVisibility(View.VISIBLE);
                }
            }
            int color = ContextCompat.getColor(dialog.getContext(), colorId);
            String message = dialog.getContext().getString(messageId);
            tvMsg.setTextColor(color);
            tvMsg.setText(message);
            // A tap retries the load only in STATE_LOAD_FAILED. loadShopItems sets STATE_LOADING
            // first, so the following redraw shows the loading message.
            tvMsg.setOnClickListener(v -> {
                if (mState == STATE_LOAD_FAILED) {
                    mSelIndex = -1;
                    loadShopItems(dialog);
                    updateCards(dialog);
                    updateButtons(dialog);
                }
            });
        }
    }

    private void loadShopItems(Dialog dialog) {
        mState = STATE_LOADING;
        // On success, a fallback from setShopItems counts as a load failure. Otherwise platform
        // prices are read if any item asks for them, and if none does the dialog becomes ready.
        SBuzApi.getInstance().memberItems((items, msg) -> {  // load OK
            boolean toTryPlatformPrice = false;
            log("memberItems load OK (" + msg + ") ");
            if (setShopItems(items)) {
                mState = STATE_LOAD_FAILED;
                updateButtons(dialog);
            } else {
                for (SShopItem i : mShopItems) {
                    if (i.needReadPlatformPrice) {
                        toTryPlatformPrice = true;
                        break;
                    }
                }
                if (toTryPlatformPrice) readPlatformPrices(dialog);
                else updateAfterLoadDone(dialog);
            }
        }, (result, msg) -> {  // loadShopItems failed
            // The failure callback moves to STATE_LOAD_FAILED, which shows the retry message.
            mState = STATE_LOAD_FAILED;
            log("memberItems load failed: (" + result + ") " + msg);
            updateButtons(dialog);
        });
    }

    private void readPlatformPrices(Dialog dialog) {
        SActivityBase activity = (SActivityBase) getActivity();
        // Without an activity this returns early and leaves mState unchanged.
        if (activity == null) return;
        mState = STATE_LOADING;
        SPayController.getInstance().readPlatformPrices(activity, mShopItems, (result, msg, items) -> {
            billLog("Platform price read done: (" + result + ") " + msg);
            // Only a result of 0 with items copies the price strings, by position and only up to
            // the card count. Any other result keeps the loaded prices, and the load still
            // finishes.
            if (result == 0 && items != null) {
                for (int i = 0; i < items.length; i++) {
                    if (i < mShopItems.length) {
                        billLog("Check platform price: " + items[i].priceString);
                        mShopItems[i].priceString = items[i].priceString;
                    }
                }
            }
            updateAfterLoadDone(dialog);
        });
    }

    /**
     * Ends each successful load: the state becomes ready, the second card is selected, and both
     * views are redrawn.
     */
    private void updateAfterLoadDone(Dialog dialog) {
        mState = STATE_READY;
        mSelIndex = 1;
        log("to updateCards");
        updateCards(dialog);
        log("to updateButtons");
        updateButtons(dialog);
    }
}
