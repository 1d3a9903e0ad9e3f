/*
 * Shows a dialog for choosing a pattern. Each pattern takes a slot made of a name TextView and a
 * note TextView, and the current slot is highlighted. setupViews fills the slots below
 * Record.PATTERN_MAX and hides the rest. A click on either view of a slot goes to onItemClicked.
 * That method moves the highlight and reports the new index through the EventHandler, or closes
 * the dialog when the slot is already current. showDialog creates the instance and sets the
 * starting index and handler through the private setters.
 */
package com.velsadex.qcountdays;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;

public class SelPatternDialog extends SDialogBase {
    private static final String TAG = "SelPatternDialog";
    private static final boolean DEBUG = false;
    private static final int COLOR_BG_NORMAL = Color.TRANSPARENT;
    /**
     * Name view ids, in step with TYPE_NOTE_TV_ID: slot i uses element i of both arrays. The array
     * length of four limits how many patterns can be shown.
     */
    private static final int[] TYPE_TV_ID = {
            R.id.spt_dlg_tv_0,
            R.id.spt_dlg_tv_1,
            R.id.spt_dlg_tv_2,
            R.id.spt_dlg_tv_3,
    };

    private static final int[] TYPE_NOTE_TV_ID = {
            R.id.spt_dlg_tv_0n,
            R.id.spt_dlg_tv_1n,
            R.id.spt_dlg_tv_2n,
            R.id.spt_dlg_tv_3n,
    };

    /**
     * Resolved in setupViews and reused by onItemClicked, so highlights set later match those
     * drawn at setup.
     */
    private int mColorMaskHighlight;
    /**
     * Index of the highlighted slot; it stays 0 unless setIndex sets another value.
     */
    private int mCurIndex = 0;
    private EventHandler mEventHandler;

    @Override
    protected int layoutResId() {
        return R.layout.dialog_sel_pattern;
    }
    
    @Override
    protected void setupViews(Dialog dialog) {
        mColorMaskHighlight = ContextCompat.getColor(dialog.getContext(), R.color.colorAccentMaskLight);
        for (int i = 0; i < TYPE_TV_ID.length; i++) {
            final TextView tv = dialog.findViewById(TYPE_TV_ID[i]);
            final TextView tvNote = dialog.findViewById(TYPE_NOTE_TV_ID[i]);
            // Slots at or beyond PATTERN_MAX are made invisible, keeping their layout space, and
            // get no listener. This means only indices below both PATTERN_MAX and four can be
            // chosen.
            if (i < Record.PATTERN_MAX) {
                tv.setVisibility(View.VISIBLE);
                tvNote.setVisibility(View.VISIBLE);
                tv.setText(Record.patternName(dialog.getContext(), i));
                tvNote.setText(Record.patternNote(dialog.getContext(), i));
                if (i == mCurIndex) {
                    tv.setBackgroundColor(mColorMaskHighlight);
                    tvNote.setBackgroundColor(mColorMaskHighlight);
                } else {
                    tv.setBackgroundColor(COLOR_BG_NORMAL);
                    tvNote.setBackgroundColor(COLOR_BG_NORMAL);
                }

                // Final copy of the loop index so that each slot's listeners report their own
                // slot.
                final int index = i;
                tv.setOnClickListener(v -> {
                    onItemClicked(dialog, index);
                });
                tvNote.setOnClickListener(v -> {
                    onItemClicked(dialog, index);
                });
            } else {
                tv.setVisibility(View.INVISIBLE);
                tvNote.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void onItemClicked(Dialog dialog, int index) {
        // Choosing the current slot again closes the dialog. A new slot is highlighted and
        // reported while the dialog stays open.
        if (mCurIndex == index) {
            dismiss();
        } else { //update UI
            ((TextView) dialog.findViewById(TYPE_TV_ID[mCurIndex])).setBackgroundColor(COLOR_BG_NORMAL);
            ((TextView) dialog.findViewById(TYPE_NOTE_TV_ID[mCurIndex])).setBackgroundColor(COLOR_BG_NORMAL);
            ((TextView) dialog.findViewById(TYPE_TV_ID[index])).setBackgroundColor(mColorMaskHighlight);
            ((TextView) dialog.findViewById(TYPE_NOTE_TV_ID[index])).setBackgroundColor(mColorMaskHighlight);
            // Updated only after the old highlight has been cleared, because the lines above read
            // the previous slot from mCurIndex.
            mCurIndex = index;
            if (mEventHandler != null) {
                mEventHandler.onSelChanged(mCurIndex);
            }
        }
    }

    public interface EventHandler {
        void onSelChanged(int index);
    }

    /**
     * The setters are private and are called only from the showDialog listener.
     */
    private void setIndex(int index) {
        mCurIndex = index;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase act, int curIndex, EventHandler eventHandler) {
        showDialog(act, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SelPatternDialog newInstance() {
                return new SelPatternDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SelPatternDialog) dialog).setIndex(curIndex);
                ((SelPatternDialog) dialog).setEventHandler(eventHandler);
            }
        });
    }

    private static void log(String message) {
    }

}
