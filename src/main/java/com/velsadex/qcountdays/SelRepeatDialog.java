/*
 * Shows a dialog for choosing a repeat mode. Each mode takes one TextView slot, and the current
 * slot is highlighted. setupViews labels the slots below Record.REPEAT_MAX and hides the others. A
 * tap on the current slot closes the dialog; a tap on any other slot goes to updateCont, which
 * moves the highlight and reports the new index through the EventHandler. showDialog creates the
 * instance and sets the starting index and handler.
 */
package com.velsadex.qcountdays;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;

public class SelRepeatDialog extends SDialogBase {
    private static final String TAG = "SelRepeatDialog";
    private static final boolean DEBUG = false;
    private static final int COLOR_BG_NORMAL = Color.TRANSPARENT;
    /**
     * Three slots, so at most three repeat modes can be shown, whatever REPEAT_MAX is.
     */
    private static final int[] TYPE_TV_ID = {
        R.id.srp_dlg_tv_0,
        R.id.srp_dlg_tv_1,
        R.id.srp_dlg_tv_2,
    };

    /**
     * Resolved in setupViews and reused by updateCont for later highlight changes.
     */
    private int mColorMaskHightlight;
    private int mCurIndex = 0;
    private EventHandler mEventHandler;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_sel_repeat;
    }
    
    @Override
    protected void setupViews(Dialog dialog) {
        mColorMaskHightlight = ContextCompat.getColor(dialog.getContext(), R.color.colorAccentMaskLight);
        for (int i = 0; i < TYPE_TV_ID.length; i++) {
            final TextView tv = dialog.findViewById(TYPE_TV_ID[i]);
            // Slots at or beyond REPEAT_MAX stay in the layout but are invisible and get no click
            // listener.
            if (i < Record.REPEAT_MAX) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(Record.repeatName(dialog.getContext(), i));
                if (i != mCurIndex) {
                    tv.setBackgroundColor(COLOR_BG_NORMAL);
                } else {
                    tv.setBackgroundColor(mColorMaskHightlight);
                }

                final int index = i;
                tv.setOnClickListener(v -> {
                    // Tapping the already selected mode closes the dialog without reporting a
                    // change.
                    if (mCurIndex == index) {
                        dismiss();
                    } else { //update UI
                        updateCont(dialog, index);
                    }
                });
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * For example, with slot 0 current and slot 2 tapped: slot 0 is cleared, slot 2 is
     * highlighted, mCurIndex becomes 2 and onSelChanged(2) is called. The dialog stays open. The
     * old highlight must be cleared before mCurIndex is overwritten.
     */
    private void updateCont(Dialog dialog, int index) {
        ((TextView) dialog.findViewById(TYPE_TV_ID[mCurIndex])).setBackgroundColor(COLOR_BG_NORMAL);
        ((TextView) dialog.findViewById(TYPE_TV_ID[index])).setBackgroundColor(mColorMaskHightlight);
        mCurIndex = index;
        if (mEventHandler != null) {
            mEventHandler.onSelChanged(mCurIndex);
        }
    }

    public interface EventHandler {
        void onSelChanged(int index);
    }

    private void setIndex(int index) {
        mCurIndex = index;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Entry point: the listener creates the dialog and copies curIndex and the handler into it.
     */
    public static void showDialog(SActivityBase act, int curIndex, EventHandler eventHandler) {
        showDialog(act, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SelRepeatDialog newInstance() {
                return new SelRepeatDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SelRepeatDialog) dialog).setIndex(curIndex);
                ((SelRepeatDialog) dialog).setEventHandler(eventHandler);
            }
        });
    }

    private static void log(String message) {
    }

}
