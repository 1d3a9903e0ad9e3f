/*
 * Shows a pick-one list of counting methods and reports a changed choice through a callback.
 * showDialog hands the base dialog machinery a listener that creates the instance and then pushes
 * in the starting index and handler. setupViews fills and highlights the rows, and each row's
 * click goes to onItemClicked. That method moves the highlight and notifies the handler, or
 * dismisses when the already-selected row is tapped again.
 */
package com.velsadex.qcountdays;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;

public class CountMethodDialog extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "CountMethodDialog";

    /**
     * Called only when the selection moves to a different row, with the new index.
     */
    public interface EventHandler {
        void onSelChanged(int sel);
    }

    /**
     * Parallel to TYPE_NOTE_TV_ID: index i in both arrays addresses the title and note views of
     * the same row.
     */
    private static final int[] TYPE_TV_ID = {
            R.id.scm_dlg_tv_0,
            R.id.scm_dlg_tv_1,
    };

    private static final int[] TYPE_NOTE_TV_ID = {
            R.id.scm_dlg_tv_0n,
            R.id.scm_dlg_tv_1n,
    };

    private static final int COLOR_BG_NORMAL = Color.TRANSPARENT;

    /**
     * Used directly as an index into the view-id arrays, so it must stay below TYPE_TV_ID.length.
     */
    private int mCurIndex = 0;
    private int mColorMaskHighlight;
    private EventHandler mEventHandler = null;


    public static void showDialog(SActivityBase activity, int curIndex, EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public CountMethodDialog newInstance() {
                return new CountMethodDialog();
            }

            @Override
            public String tag() {
                return CountMethodDialog.TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                CountMethodDialog d = (CountMethodDialog) dialog;
                d.setIndex(curIndex);
                d.setEventHandler(handler);
            }
        });
    }
    @Override
    protected int layoutResId() {
        return R.layout.dialog_count_method;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        mColorMaskHighlight = ContextCompat.getColor(dialog.getContext(), R.color.colorAccentMaskLight);

        // Rows at or beyond Record.METHOD_COUNT_MAX are hidden and get no click listener.
        for (int i = 0; i < TYPE_TV_ID.length; i ++) {
            TextView tv = dialog.findViewById(TYPE_TV_ID[i]);
            TextView tvNote = dialog.findViewById(TYPE_NOTE_TV_ID[i]);
            if (i < Record.METHOD_COUNT_MAX) {
                tv.setVisibility(View.VISIBLE);
                tvNote.setVisibility(View.VISIBLE);

                tv.setText(Record.countMethodName(dialog.getContext(), i));
                tvNote.setText(Record.countMethodNote(dialog.getContext(), i));

                if (i == mCurIndex) {
                    tv.setBackgroundColor(mColorMaskHighlight);
                    tvNote.setBackgroundColor(mColorMaskHighlight);
                }
                else {
                    tv.setBackgroundColor(COLOR_BG_NORMAL);
                    tvNote.setBackgroundColor(COLOR_BG_NORMAL);
                }
                // The loop variable is not effectively final, so a per-iteration copy is captured
                // by the lambdas.
                final int index = i;
                tv.setOnClickListener(view -> onItemClicked(dialog, index));
                tvNote.setOnClickListener(view -> onItemClicked(dialog, index));
            }
            else {
                // INVISIBLE rather than GONE keeps the hidden rows' space in the layout.
                tv.setVisibility(View.INVISIBLE);
                tvNote.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * For example, with mCurIndex 0, tapping row 1 clears row 0, highlights row 1, sets mCurIndex
     * to 1 and calls onSelChanged(1) without closing. Tapping row 1 again then dismisses.
     */
    private void onItemClicked(Dialog dialog, int index) {
        if (mCurIndex == index) {
            dismiss();
        }
        else {
            // The old row is looked up before mCurIndex is overwritten, so this must run before
            // the assignment below.
            TextView lastTv = dialog.findViewById(TYPE_TV_ID[mCurIndex]);
            TextView lastTvNote = dialog.findViewById(TYPE_NOTE_TV_ID[mCurIndex]);
            lastTv.setBackgroundColor(COLOR_BG_NORMAL);
            lastTvNote.setBackgroundColor(COLOR_BG_NORMAL);
            TextView tv = dialog.findViewById(TYPE_TV_ID[index]);
            TextView tvNote = dialog.findViewById(TYPE_NOTE_TV_ID[index]);
            tv.setBackgroundColor(mColorMaskHighlight);
            tvNote.setBackgroundColor(mColorMaskHighlight);
            // Updated before the callback so the handler and any reentrant click see the new
            // selection.
            mCurIndex = index;
            if (mEventHandler != null) {
                mEventHandler.onSelChanged(mCurIndex);
            }
        }
    }

    private void setIndex(int index) {
        mCurIndex = index;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private static void log(String msg) {
    }

}
