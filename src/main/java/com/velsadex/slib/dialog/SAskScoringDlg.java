/*
 * Prompts the user to rate the app and records the answer in the shared configuration. check()
 * shows the dialog only when the app is not yet rated and the whole days since the stored initiate
 * time reach a stored threshold. Its handler then marks the app as rated or moves the threshold
 * forward. Each button reports its choice and sets mDismissed, so onDismiss reports onCancel only
 * for dismissals that did not come from a button.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SNet;

public class SAskScoringDlg extends SDialogBase {
    private final static boolean DEBUG = false;
    private static final String TAG = "SAskScoringDlg";

    private static void log(String txt) {
        if (!DEBUG) return;
        Log.d(TAG, txt);
    }

    @Override
    public int layoutResId() { return R.layout.slib_dialog_ask_scoring; }

    private EventHandler mEventHandler;
    /**
     * True once a button has reported a choice, which stops onDismiss from also reporting a
     * cancel.
     */
    private boolean mDismissed;

    public interface EventHandler {
        void onGoScore();
        void onCancel();
        void onAskLater();
    }

    private void setEventHandler(EventHandler handler) { mEventHandler = handler; }

    public static void showDialog(final SActivityBase activity, final EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SAskScoringDlg newInstance() {
                return new SAskScoringDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                ((SAskScoringDlg) dlg).setEventHandler(handler);
            }
        });
    }

    @Override
    public void setupViews(final Dialog dialog) {
        // Reset on every view setup, so a recreated dialog starts unanswered.
        mDismissed = false;

        dialog.findViewById(R.id.slib_dlg_as_stb_go_score).setOnClickListener(view -> {
            if (mEventHandler != null)
                mEventHandler.onGoScore();
            mDismissed = true;
            dismiss();
        });

        dialog.findViewById(R.id.slib_dlg_as_stb_cancel).setOnClickListener(view -> {
            if (mEventHandler != null)
                mEventHandler.onCancel();
            mDismissed = true;
            dismiss();
        });

        dialog.findViewById(R.id.slib_dlg_as_stb_ask_later).setOnClickListener(view -> {
            if (mEventHandler != null)
                mEventHandler.onAskLater();
            mDismissed = true;
            dismiss();
        });

        // Touching outside the dialog does not close it; a dismissal without a button still counts
        // as cancel in onDismiss.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public int windowAt() { return AT_ANYWHERE; }

    @Override
    public void onDismiss(SDialogBase dlg) {
        super.onDismiss(dlg);
        // Covers closing without a button, for example with the back key, which is treated the
        // same as the cancel button.
        if (!mDismissed && mEventHandler != null)
            mEventHandler.onCancel();
    }

    /**
     * The threshold counts days from the initiate time, not from the last prompt. Example: with a
     * stored count of 0 the threshold becomes 3; at day 4 the dialog shows. Cancel stores 7 (4+3)
     * and ask-later stores 19 (4+15), so the next check() shows it again only from that day on.
     */
    public static void check(
            final SActivityBase activity
    ) {
        if (SConfigsBase.isAlreadyScored()) return;

        final long ts = SConfigsBase.getInitiateTime(),
                curTs = STimestamp.getCurEpoch();
        if (STimestamp.ISNULL(ts)) return;

        // days elapsed since first launch
        final long curDays = (curTs - ts) / STimestamp.DAY_SECOND;
        long checkDays = SConfigsBase.getScoreCheckCount();
        if (checkDays <= 0)
            checkDays = 3;

        if ((curDays < checkDays)) return;

        SAdController.getInstance().passOnce(curTs);
        showDialog(activity, new EventHandler() {
            @Override
            public void onGoScore() {
                SNet.visitMarketDetail(activity);
                SConfigsBase.setAlreadyScored(true);
            }

            @Override
            public void onCancel() {
                SConfigsBase.setScoreCheckCount(curDays + 3);
            }

            @Override
            public void onAskLater() {
                SConfigsBase.setScoreCheckCount(curDays + 15);
            }
        });
    }
}
