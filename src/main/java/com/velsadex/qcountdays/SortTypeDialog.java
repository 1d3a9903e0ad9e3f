/*
 * Dialog that lists the sort modes and reports the user's choice. showDialog supplies a factory
 * and, in onShowDialog, passes the starting index and handler to the new instance; setupViews
 * fills the fixed rows, highlights mCurIndex and wires the clicks. Tapping the highlighted row
 * dismisses the dialog, while tapping another moves the highlight through updateCont and notifies
 * the handler, leaving the dialog open.
 */
package com.velsadex.qcountdays;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;

public class SortTypeDialog extends SDialogBase {
    /**
     * Fully transparent: the alpha byte is zero, so unselected rows show the layout behind them.
     */
    private static final int COLOR_BG_NORMAL = 0x00000000;

    private final static boolean DEBUG = false;
    private final static String TAG = "SortTypeDialog";

    /**
     * One view id per row; the loop in setupViews runs over this array, so a sort type past its
     * length would get no row.
     */
    private final static int[] TYPE_TV_ID = {
            R.id.sts_dlg_tv_0,
            R.id.sts_dlg_tv_1,
            R.id.sts_dlg_tv_2,
            R.id.sts_dlg_tv_3,
            R.id.sts_dlg_tv_4,
    };

    /**
     * Defaults to 0 until setIndex runs; it is both the highlighted row and the value reported to
     * the handler.
     */
    private int mCurIndex = 0;
    private int mColorMaskHightlight;
    private SortTypeDialog.EventHandler mEventHandler;

    public interface EventHandler {
        void onSelChanged(int index);
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_sort_type;
    }

    @Override
    protected void setupViews(final Dialog dlg) {
        mColorMaskHightlight = ContextCompat.getColor(dlg.getContext(), R.color.colorAccentMaskLight);

        for (int i = 0; i < TYPE_TV_ID.length; i++) {
            TextView tv = dlg.findViewById(TYPE_TV_ID[i]);

            // Rows past SortType.size() are made INVISIBLE, not GONE, so they still take up space.
            if (i < SortType.size()) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(SortType.getName(dlg.getContext(), i));
                if (i == mCurIndex) {
                    tv.setBackgroundColor(mColorMaskHightlight);
                } else {
                    tv.setBackgroundColor(COLOR_BG_NORMAL);
                }
                final int index = i;
                tv.setOnClickListener(v -> {
                    // Re-selecting the current mode closes the dialog without calling the handler.
                    if (mCurIndex == index) {
                        dismiss();
                        return;
                    }

                    updateCont(dlg, index);
                });
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The old highlight is cleared through mCurIndex before it is overwritten; choosing 3 while 0
     * is current resets row 0, tints row 3, stores 3 and reports 3.
     */
    private void updateCont(Dialog dlg, int newIndex) {
        TextView tvNew;
        TextView tvOld = dlg.findViewById(TYPE_TV_ID[mCurIndex]);
        tvOld.setBackgroundColor(COLOR_BG_NORMAL);

        tvNew = dlg.findViewById(TYPE_TV_ID[newIndex]);
        tvNew.setBackgroundColor(mColorMaskHightlight);

        mCurIndex = newIndex;

        if (mEventHandler != null) {
            mEventHandler.onSelChanged(mCurIndex);
        }
    }

    private void setIndex(int index) {
        mCurIndex = index;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase activity, int index, EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SortTypeDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                if(DEBUG) log("onShowDialog");
                SortTypeDialog std = (SortTypeDialog) dialog;
                std.setIndex(index);
                std.setEventHandler(eventHandler);
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
